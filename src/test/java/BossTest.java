/*
 * Checks the boss fight and a landing left to itself. A save laid at scroll 768 with two targets
 * bombed starts the scene near the boss. beatTheBoss drives the ship through Game.play until the
 * boss's core is bombed. The test then lets the ship fall untouched and expects the score
 * unchanged, the SCENE 2 message and the L readout at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BossTest {
	@Test
	public void theBossComesInAndABombOnItsCoreStartsTheLanding() throws Exception {
		Game game = new Game().laySave(50, 2, 0, 0, 30000, 768 << 16, 10).startToTitle().startScene();
		beatTheBoss(game);
		assertEquals("中断", game.label(0));
		assertEquals(1, Game.playing());
		// left alone, the ship falls onto the mothership too fast: a crash, no bonus, the next scene
		int score = Game.intField("score");
		game.seeMessage("SCENE 2", -8, -3);
		assertEquals(score, Game.intField("score"));
		assertTrue(game.shows("L 0", 155, 179));
	}

	/** Plays to the boss and bombs its core, again from the checkpoint if the ship is lost. */
	static void beatTheBoss(Game game) {
		// Each round plays until the boss appears or sceneState leaves 5; if the ship is lost, it
		// waits for state 5 again from the checkpoint and retries.
		while (true) {
			game.play(() -> Game.intField("bossTimer") != 0 || Game.intField("sceneState") != 5, false);
			if (Game.intField("sceneState") == 5) {
				// the boss on the board, the enemies turned into shooters
				game.waitFor(() -> game.pixel(60 + (Game.intField("bossX") >> 16) - 10, 60 + (Game.intField("bossY") >> 16)) == 0x8000ff, 2000);
				int[] state = (int[]) Game.field("spriteState");
				// Waits until one of the enemy slots 7 to 13 carries, in its low 12 bits, the
				// state this test looks for.
				game.waitFor(() -> Arrays.stream(state, 7, 14).anyMatch(enemy -> (enemy & 0xfff) == 0x304), 5000);
				int score = Game.intField("score");
				game.play(() -> Game.intField("sceneState") != 5, true);
				// A state of 7 or more means the core was hit, worth at least 5000 points; any
				// other state but 5 means the ship was lost, and the loop goes round again.
				if (Game.intField("sceneState") >= 7) {
					assertTrue(Game.intField("score") >= score + 5000);
					game.waitFor(() -> Game.intField("sceneState") == 8, 1000);
					return;
				}
			}
			game.waitFor(() -> Game.intField("sceneState") == 5, 10000);
		}
	}
}
