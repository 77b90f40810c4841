/*
 * With byte 1 at 19, a start sends a check request that is answered with 0. It prints no download,
 * keeps byte 1, and checks again on the next start. A proxy on a closed port also ends the game
 * with byte 1 unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

public class RegistrationTest {
	@Test
	public void theTwentiethStartIsRefusedAndEveryStartAfterIt() throws Exception {
		Game game = new Game().lay(1, 19);
		assertEquals(0, game.runChild(false));
		assertTrue(game.printed().contains("/chk/?uid=NULLGWDOCOMO -> '0'"));
		assertFalse(game.printed().contains("bytes"));
		assertEquals(19, game.bytes(1, 1)[0]);
		assertEquals(0, game.runChild(false));
		assertEquals(2, game.printed().split("/chk/").length - 1);
	}

	@Test
	public void noAnswerEndsTheGame() throws Exception {
		Game game = new Game().lay(1, 19);
		assertEquals(0, game.runChild(false, "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + closedPort()));
		assertEquals(19, game.bytes(1, 1)[0]);
	}

	/**
	 * Binds a free port and closes it at once, so connections there are refused unless something
	 * else takes it meanwhile.
	 */
	static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
