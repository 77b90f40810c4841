/*
 * Starts 100 points short of the 30000 goal. UP must lower playerY, and key code 7 must raise it
 * and change scrollX. Game.play then bombs until a target is hit and the goal is passed, giving a
 * tenth life, a next goal of 80000, an L count of 1 and a score in whole hundreds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
	@Test
	public void theShipMovesSteersHitsAndBombsTargets() throws Exception {
		Game game = new Game().laySave(9, 0, 0, 29900, 30000, 128 << 16, 0).startToTitle().startScene();
		int ship = Game.intField("playerY");
		game.canvas.key(Game.UP, true);
		game.waitFor(() -> Game.intField("playerY") < ship, 2000);
		game.canvas.key(Game.UP, false);
		game.canvas.key(7, true);
		game.waitFor(() -> Game.intField("playerY") > ship && Game.intField("scrollX") != 0, 2000);
		game.canvas.key(7, false);

		game.play(() -> Game.intField("targetsBombed") > 0 && Game.intField("score") >= 30000, true);
		game.waitFor(() -> game.shows("L 1", 155, 179), 2000);
		// the extra ship at 30000, the next at 80000
		assertEquals(10, Game.intField("lives"));
		assertEquals(80000, Game.intField("scoreGoal"));
		assertTrue(Game.intField("score") % 100 == 0);
	}
}
