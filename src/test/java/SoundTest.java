/*
 * Soft key 2 during a scene toggles the sound, and label 1 and Game.playing() change together: ♪○
 * goes with 0, ♪× with -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {
	@Test
	public void softKey2TurnsTheSoundOffAndOn() throws Exception {
		Game game = new Game().startToTitle().startScene();
		assertEquals("♪○", game.label(1));
		assertEquals(0, Game.playing());
		game.press(Game.SOFT2);
		assertEquals("♪×", game.label(1));
		assertEquals(-1, Game.playing());
		game.press(Game.SOFT2);
		assertEquals("♪○", game.label(1));
		assertEquals(0, Game.playing());
	}
}
