/*
 * SELECT on the title resumes a save at scene 3 (stage 2) and shows its score and L count. It
 * clears the 'E' mark at byte 10, so the save loads only once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResumeTest {
	@Test
	public void selectResumesTheSavedGameAndClearsTheMark() throws Exception {
		Game game = new Game().laySave(5, 2, 2, 12000, 30000, 256 << 16, 2).startToTitle();
		game.press(Game.SELECT);
		game.seeMessage("SCENE 3", -8, -3);
		assertTrue(game.shows("SCORE 12000", 60, 72));
		assertTrue(game.shows("L 2", 155, 179));
		assertEquals(0, game.bytes(10, 1)[0]);
	}
}
