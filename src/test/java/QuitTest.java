/*
 * In a child JVM, soft key 2 at the title must end the program with code 0, not Game.main's 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuitTest {
	@Test
	public void softKey2OnTheTitleEndsTheGame() throws Exception {
		assertEquals(0, new Game().runChild(true));
	}
}
