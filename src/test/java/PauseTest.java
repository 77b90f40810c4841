/*
 * Soft key 1 toggles the pause. Paused, the label changes, PAUSE shows, the music stops and
 * scrollY holds for half a second. Pressed again, sound 0 plays and scrollY moves within two
 * seconds.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
	@Test
	public void softKey1PausesAndResumesThePlayAndTheMusic() throws Exception {
		Game game = new Game().startToTitle().startScene();
		game.press(Game.SOFT1);
		assertEquals("再開", game.label(0));
		game.seeMessage("PAUSE", -5, -1);
		assertEquals(-1, Game.playing());
		int scroll = Game.intField("scrollY");
		Game.sleep(500);
		assertEquals(scroll, Game.intField("scrollY"));

		game.press(Game.SOFT1);
		assertEquals("中断", game.label(0));
		assertEquals(0, Game.playing());
		game.waitFor(() -> Game.intField("scrollY") != scroll, 2000);
	}
}
