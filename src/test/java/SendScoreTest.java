/*
 * Soft key 1 on the title sends the high score: first it is accepted, then, with the proxy port
 * changed, the game reports 通信エラー.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SendScoreTest {
	@Test
	public void softKey1SendsTheHighScore() throws Exception {
		// 4321 & 255 is 225 and 4321 >> 8 is 16, so the score is laid low byte first.
		Game game = new Game().lay(2, 4321 & 255, 4321 >> 8, 0, 0).startToTitle();
		game.press(Game.SOFT1);
		game.seeMessage("正常に受け付けました", -20, -1);
		assertTrue(game.printed().contains("server: score 4321"));

		game.waitFor(() -> game.shows("PUSH SELECT", 87, 144), 5000);
		System.setProperty("http.proxyPort", Integer.toString(RegistrationTest.closedPort()));
		game.press(Game.SOFT1);
		game.seeMessage("通信エラー", -10, -1);
	}
}
