/*
 * Starts a game from the title with SELECT and checks the opening screen of scene 1, then waits up
 * to 5 seconds for label 0 to read 中断.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneStartTest {
	@Test
	public void aNewGameShowsTheSceneTheSpareShipsAndReady() throws Exception {
		Game game = new Game().startToTitle();
		game.press(Game.SELECT);
		game.seeMessage("READY", -5, -1);
		assertTrue(game.showsMessage("SCENE 1", -8, -3));
		// two spare ships, 6 pixels apart
		assertEquals(0xffffff, game.pixel(60 + 45 + 2, 60 + 75 + 2));
		assertEquals(0xffffff, game.pixel(60 + 51 + 2, 60 + 75 + 2));
		// x 119 is the next 6-pixel step after 107 and 113, so not white here means exactly two
		// ships are shown.
		assertNotEquals(0xffffff, game.pixel(60 + 57 + 2, 60 + 75 + 2));
		game.waitFor(() -> "中断".equals(game.label(0)), 5000);
		assertEquals(0, Game.playing());
	}
}
