/*
 * Plays three seconds of the first scene and expects sound 0 still playing after its two seconds
 * would have ended, so it has looped.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicTest {
	@Test
	public void theSceneMusicLoopsWhenItEnds() throws Exception {
		Game game = new Game().startToTitle().startScene();
		assertEquals(0, Game.playing());
		// the blank sounds last two seconds
		long end = System.currentTimeMillis() + 3000;
		game.play(() -> System.currentTimeMillis() > end, false);
		assertEquals(0, Game.playing());
	}
}
