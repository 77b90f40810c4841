/*
 * Starting to the title must show the title pictures, PUSH SELECT and the 終了 label, and count the
 * start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void theCanvasPreparesThePicturesAndShowsTheTitle() throws Exception {
		Game game = new Game().startToTitle();
		assertEquals("終了", game.label(1));
		// the title pictures 56 and 57, prepared from the scratchpad, on the board
		assertEquals(0xffc000, game.pixel(60 + 10 + 5, 60 + 28 + 5));
		assertEquals(0xc0c0c0, game.pixel(60 + 11 + 5, 60 + 93 + 5));
		// (87, 144) is also where SendScoreTest waits for PUSH SELECT before its second send.
		assertTrue(game.shows("PUSH SELECT", 87, 144));
		// the start was counted
		assertEquals(1, game.bytes(1, 1)[0]);
	}
}
