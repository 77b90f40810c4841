/*
 * Runs the start class in child JVMs on one scratchpad. The first run stores the bundled data pack
 * from byte 100 on and writes 100 into byte 0. Across both runs the pack's size line is printed
 * only once, so the second run skips the download. A download through a closed proxy port leaves
 * byte 0 at zero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DownloadTest {
	@Test
	public void theFirstStartStoresTheDataPackAndLaterStartsSkipIt() throws Exception {
		byte[] pack = Game.class.getResourceAsStream("/datapack.bin").readAllBytes();
		Game game = new Game();
		assertEquals(0, game.runChild(true));
		assertEquals(100, game.bytes(0, 1)[0]);
		int[] expected = new int[pack.length];
		// Java bytes are signed, while bytes() returns 0 to 255, so each pack byte is masked with
		// 255 before comparing.
		Arrays.setAll(expected, i -> pack[i] & 255);
		assertArrayEquals(expected, game.bytes(100, pack.length));
		assertEquals(0, game.runChild(true));
		assertEquals(1, game.printed().split(pack.length + " bytes").length - 1);
	}

	@Test
	public void aFailedDownloadEndsTheGame() throws Exception {
		Game game = new Game();
		assertEquals(0, game.runChild(false, "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + RegistrationTest.closedPort()));
		assertEquals(0, game.bytes(0, 1)[0]);
	}
}
