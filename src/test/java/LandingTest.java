/*
 * Beats the boss from a save near the scene's end, then lands by hand. It holds scrollX inside
 * 51..53 and holds DOWN only when high up and while playerVelocity stays above -18. It checks the
 * landing sound, the jingle that follows, and the bonus, lives and next goal once scene 2 begins.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LandingTest {
	@Test
	public void aGoodLandingGivesTheTargetBonusAndTheNextScene() throws Exception {
		Game game = new Game().laySave(50, 3, 0, 76000, 80000, 768 << 16, 10).startToTitle().startScene();
		BossTest.beatTheBoss(game);
		int lives = Game.intField("lives");
		int score = Game.intField("score");
		// If the boss's points already passed 80000, the extra ship came then and the goal has
		// moved on; otherwise the landing bonus must earn it.
		int extra = Game.intField("scoreGoal") == 80000 ? 1 : 0;
		long landing = System.currentTimeMillis();
		// steer over the deck, then go down slowly
		while (Game.intField("sceneState") == 8) {
			int x = Game.intField("scrollX") >> 16;
			// From 51 to 53 neither key is held; below 51 or above 100 LEFT is held, and from 54
			// to 100 RIGHT.
			game.canvas.key(Game.LEFT, x < 51 || x > 100);
			game.canvas.key(Game.RIGHT, x > 53 && x <= 100);
			game.canvas.key(Game.DOWN, Game.intField("scrollY") >> 16 >= 195 && Game.intField("playerVelocity") > -18);
			if (landing != 0 && System.currentTimeMillis() - landing > 3000) {
				// the opening sound (two seconds) handed over to its loop
				assertEquals(2, Game.playing());
				landing = 0;
			}
			Game.sleep(20);
		}
		game.seeMessage("L x 1000", -8, -3);
		assertEquals(3, Game.playing());
		// the jingle ends and does not loop
		Game.sleep(2500);
		assertEquals(-1, Game.playing());
		game.seeMessage("SCENE 2", -8, -3);
		// +1000, then 3 targets x 1000; past 80000 an extra ship, the next at 130000
		assertEquals(score + 1000 + 3000, Game.intField("score"));
		assertEquals(lives + extra, Game.intField("lives"));
		assertEquals(130000, Game.intField("scoreGoal"));
	}
}
