/*
 * The title must show score 0 and the laid high score, and once SELECT is pressed, label 1 must
 * show the laid sound setting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
	@Test
	public void theTitleShowsTheStoredHighScoreAndSoundSetting() throws Exception {
		// 12345 is 0x3039, so it is laid as 57 then 48.
		Game game = new Game().lay(2, 12345 & 255, 12345 >> 8, 0, 0, 16).startToTitle();
		assertTrue(game.shows("SCORE 0", 60, 72));
		assertTrue(game.shows("HI    12345", 60, 84));
		assertEquals("終了", game.label(1));
		game.press(Game.SELECT);
		assertEquals("♪×", game.label(1));
	}
}
