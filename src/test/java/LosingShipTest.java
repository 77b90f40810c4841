/*
 * Starts with one life, a high score of 100 at bytes 2 to 5, and the scene begun. After soft key
 * 2, the first loss shows READY and play resumes, and the last shows GAME OVER and returns to the
 * title. Bytes 2 to 5 then hold the score low byte first, and byte 6 holds 16.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class LosingShipTest {
	@Test
	public void aSpareShipRestartsTheSceneAndTheLastEndsTheGame() throws Exception {
		Game game = new Game().lay(2, 100).laySave(1, 0, 0, 500, 30000, 768 << 16, 10).startToTitle().startScene();
		game.press(Game.SOFT2);
		game.waitFor(() -> game.label(0) == null, 90000);
		game.seeMessage("READY", -5, -1);
		game.waitFor(() -> "中断".equals(game.label(0)), 5000);
		game.waitFor(() -> game.label(0) == null, 90000);
		game.seeMessage("GAME OVER", -9, -1);
		game.awaitTitle();
		// the high score (the score, over 100) and the sound setting (off)
		int score = Game.intField("score");
		assertArrayEquals(new int[] { score & 255, score >> 8 & 255, score >> 16 & 255, score >> 24, 16 }, game.bytes(2, 5));
	}
}
