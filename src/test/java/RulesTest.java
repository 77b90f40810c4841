/*
 * Calls GameCanvas's private methods and sets its static fields by reflection, on one title-screen
 * game shared by every test. Aimed shots must turn toward the ship and fill at most three of slots
 * 0 to 6. saveProgress and loadProgress must round-trip through bytes 10 to 33. A scene restarted
 * from a save must begin at its checkpoint, capped at 768.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, through the canvas's own methods, with the game on its title screen. */
public class RulesTest {
	private static Game game;

	@BeforeClass
	public static void start() throws Exception {
		game = new Game().startToTitle();
	}

	@Test
	public void enemyShotsAimAtTheShipThreeAtATimeInSceneOne() throws Exception {
		int[] state = (int[]) Game.field("spriteState");
		int[] direction = (int[]) Game.field("spriteDirection");
		// from the left, the right, above and below the ship at (60, 85): right 12, left 4, down 8, up 0
		for (int[] from : new int[][] { { 20, 80, 12 }, { 100, 80, 4 }, { 60, 20, 8 }, { 60, 115, 0 } }) {
			// With every shot slot clear, the new aimed shot is expected in slot 2.
			Arrays.fill(state, 0, 7, 0);
			call("spawnAimedShot", from[0] << 16, from[1] << 16, 60 << 16, 85 << 16);
			// The direction difference is wrapped into -8..7 and may be off by one, so the
			// expected 12 from 20, 80 accepts 11 to 13.
			assertTrue(Math.abs(Math.floorMod(direction[2] - from[2] + 8, 16) - 8) <= 1);
		}
		for (int i = 0; i < 4; i++) {
			call("spawnAimedShot", 0, 0, 60 << 16, 85 << 16);
		}
		assertEquals(3, Arrays.stream(state, 0, 7).filter(shot -> shot != 0).count());
	}

	@Test
	public void theLoadReadsWhatTheSaveWrites() throws Exception {
		String[] names = { "lives", "targetsBombed", "stage", "score", "scoreGoal", "scrollY", "progressCounter" };
		int[] values = { 3, 4, 5, 67890, 80000, 384 << 16, 6 };
		for (int i = 0; i < names.length; i++) {
			set(names[i], values[i]);
		}
		call("saveProgress");
		// Little-endian, as laySave lays them: score 67890 is 0x010932, scoreGoal 80000 is
		// 0x013880 and scrollY 384 << 16 is 0x01800000.
		assertArrayEquals(new int[] { 'E', 3, 0, 4, 5, 0, 0, 0, 0x32, 0x09, 1, 0, 0x80, 0x38, 1, 0, 0, 0, 0x80, 1, 6, 0, 0, 0 },
				game.bytes(10, 24));
		for (String name : names) {
			set(name, 0);
		}
		// loadProgress returns true and clears the 'E' mark, so the second load finds none and
		// returns false.
		assertEquals(true, call("loadProgress"));
		for (int i = 0; i < names.length; i++) {
			assertEquals(values[i], Game.intField(names[i]));
		}
		assertEquals(0, game.bytes(10, 1)[0]);
		assertEquals(false, call("loadProgress"));
	}

	@Test
	public void aSceneStartsFromItsLastCheckpointAndNoLaterThan768() throws Exception {
		// Pairs of saved scrollY and expected checkpoint: 300 restarts from 256, and 900 is held
		// to 768. Soft key 1 at READY goes back to the title, and scrollY is saved at bytes 26 to
		// 29.
		for (int[] checkpoint : new int[][] { { 300, 256 }, { 900, 768 } }) {
			game.laySave(2, 0, 0, 0, 30000, checkpoint[0] << 16, 0);
			game.press(Game.SELECT);
			game.seeMessage("READY", -5, -1);
			game.press(Game.SOFT1);
			game.awaitTitle();
			assertArrayEquals(new int[] { 0, 0, checkpoint[1] & 255, checkpoint[1] >> 8 }, game.bytes(26, 4));
		}
	}

	/**
	 * Takes the first declared method with the name, ignoring overloads, and the boxed arguments
	 * must fit its parameter types.
	 */
	private static Object call(String name, Object... args) throws Exception {
		for (Method method : GameCanvas.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(game.canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static void set(String name, int value) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(null, value);
	}
}
