/*
 * Soft key 1 while READY is shown returns to the title and leaves a saved game that bytes(10, 24)
 * must match exactly.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SuspendTest {
	@Test
	public void softKey1WhileReadySavesTheGameAndReturnsToTheTitle() throws Exception {
		Game game = new Game().startToTitle();
		game.press(Game.SELECT);
		game.seeMessage("READY", -5, -1);
		game.press(Game.SOFT1);
		game.awaitTitle();
		// 'E', 2 spare ships, no targets bombed, scene 0, score 0, next extra ship at 30000, course start
		assertArrayEquals(new int[] { 'E', 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x30, 0x75, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				game.bytes(10, 24));
	}
}
