/*
 * Starts the handset's entry point against a scratchpad file, either in this JVM or in a child
 * JVM, and passes its path through the scratchpad.file property. It drives the game through the
 * canvas's key method. It observes the game through the canvas's screen image, its soft labels
 * and, by reflection, the static fields of GameCanvas. Setup runs in order: lay or laySave writes
 * the scratchpad, then start fills canvas, which every key and screen helper needs. Console output
 * from this JVM and from child runs collects in printed.
 */
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.midi.Sequencer;

import handset.Handset;

/**
 * The game as the start class joins it, headless: the connectors registered, the server
 * stand-in up and LauncherApplication started on a thread of its own. Tests drive it through
 * the canvas's key entry and read what it leaves.
 */
final class Game {
	/**
	 * Key codes as the canvas's key method takes them.
	 */
	static final int LEFT = 16, UP = 17, RIGHT = 18, DOWN = 19, SELECT = 20, SOFT1 = 21, SOFT2 = 22;
	/**
	 * One pixel in the game's 16.16 fixed-point coordinates.
	 */
	private static final int PX = 1 << 16;

	final File scratchpad;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	Canvas canvas;

	/** A game on a new scratchpad, which does not exist until it is laid or the game starts. */
	Game() throws IOException {
		// createTempFile reserves a unique name, and the file is removed at once so that lay, or
		// the game, finds it absent and sizes it first.
		this(File.createTempFile("scratchpad", ".bin"));
		scratchpad.delete();
		scratchpad.deleteOnExit();
	}

	private Game(File scratchpad) {
		this.scratchpad = scratchpad;
	}

	/** Lays bytes into the scratchpad from position pos on, as the canvas stores them. */
	Game lay(int pos, int... bytes) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(scratchpad, "rw")) {
			// A new or empty scratchpad is first grown to the SPsize declared in app.jam, so the
			// game later meets a scratchpad of the declared size.
			if (file.length() == 0) {
				Properties adf = new Properties();
				adf.load(Game.class.getResourceAsStream("/app.jam"));
				file.setLength(Integer.parseInt(adf.getProperty("SPsize").trim()));
			}
			file.seek(pos);
			for (int b : bytes) {
				// write keeps only the low 8 bits of each int, so callers pass shifted values
				// without masking.
				file.write(b);
			}
		}
		return this;
	}

	/** Lays a saved game at 10-33. */
	Game laySave(int lives, int targetsBombed, int stage, int score, int scoreGoal, int scrollY, int progress) throws IOException {
		// Byte 10 holds the 'E' mark, bytes 11 and 12 hold lives low byte first, and byte 13 holds
		// targetsBombed. After that come four bytes each, low byte first: stage at 14, score at
		// 18, scoreGoal at 22, scrollY at 26 and progress at 30, ending at 33.
		lay(10, 'E', lives, lives >> 8, targetsBombed);
		int pos = 14;
		for (int value : new int[] { stage, score, scoreGoal, scrollY, progress }) {
			lay(pos, value, value >> 8, value >> 16, value >> 24);
			pos += 4;
		}
		return this;
	}

	Game start() {
		// The game reads its scratchpad path from this property, so it must be set before the
		// thread starts.
		System.setProperty("scratchpad.file", scratchpad.getPath());
		PrintStream console = System.out;
		// All output lands in printed; println lines are also echoed to the original console.
		System.setOut(new PrintStream(printed, true) {
			public void println(String line) {
				super.println(line);
				console.println(line);
			}
		});
		Thread thread = new Thread(() -> {
			try {
				Handset.main(new String[0]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread, so the JVM can end with the tests whatever the game is doing.
		thread.setDaemon(true);
		thread.start();
		// The canvas is taken once Display has a current one and is kept for every key and screen
		// call.
		waitFor(() -> Display.getCurrent() != null, 10000);
		canvas = Display.getCurrent();
		return this;
	}

	/** Starts the game and waits for the title screen. */
	Game startToTitle() {
		start();
		return awaitTitle();
	}

	Game awaitTitle() {
		// The title is up when soft key 1 carries its title label and PUSH SELECT is drawn.
		waitFor(() -> "送信".equals(label(0)) && shows("PUSH SELECT", 87, 144), 20000);
		return this;
	}

	/** Starts a new game (or resumes) from the title and waits until the scene is in play. */
	Game startScene() {
		press(SELECT);
		waitFor(() -> "中断".equals(label(0)), 10000);
		return this;
	}

	/** Runs the start class (or, with quit, this class) in a child JVM on this scratchpad; returns its exit code. */
	int runChild(boolean quit, String... options) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(Arrays.asList(options));
		// The child runs headless with this scratchpad and class path. With quit, Game.main runs
		// and presses soft key 2 at the title; otherwise the start class runs alone.
		command.addAll(Arrays.asList("-Djava.awt.headless=true", "-Dscratchpad.file=" + scratchpad, "-cp",
				System.getProperty("java.class.path"), quit ? "Game" : "handset.Handset"));
		File output = File.createTempFile("child", ".txt");
		output.deleteOnExit();
		Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		// After 30 seconds the child is killed either way. Its output joins printed before a hang
		// is reported, so a hung child's log is still kept.
		boolean ended = child.waitFor(30, TimeUnit.SECONDS);
		child.destroyForcibly();
		printed.write(Files.readAllBytes(output.toPath()));
		if (!ended) {
			throw new AssertionError("the program did not end");
		}
		return child.exitValue();
	}

	/** The child JVM that quits: the title reached, it presses soft key 2; exit code 3 if the program goes on. */
	public static void main(String[] args) throws Exception {
		Game game = new Game(new File(System.getProperty("scratchpad.file"))).startToTitle();
		game.press(SOFT2);
		// If soft key 2 ends the program, the exit code is the game's own; reaching exit(3) after
		// five seconds means it went on.
		sleep(5000);
		System.exit(3);
	}

	/**
	 * Polls every 10 ms and fails only when the deadline has passed and the condition is still
	 * false.
	 */
	void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(10);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A press is a key-down then a key-up on the canvas, with no pause between them.
	 */
	void press(int code) {
		canvas.key(code, true);
		canvas.key(code, false);
	}

	/**
	 * Plays as a careful player until done: each turn, holds the move and steer keys that keep the
	 * ship clear of the enemies and their shots over the next frames, and keeps the ground targets
	 * (or, at the boss, the boss and the ship) in the bomb's line. With bomb, it drops bombs.
	 */
	void play(BooleanSupplier done, boolean bomb) {
		// sinTable has 16 entries: direction & 15 gives a sprite's x component and direction + 4 &
		// 15 its y component.
		int[] sin = (int[]) field("sinTable");
		long end = System.currentTimeMillis() + 120000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Reread every turn because the game thread keeps changing them; slots 0 to 6 are
			// shots and 7 to 13 are enemies.
			int[] x = (int[]) field("spriteX"), y = (int[]) field("spriteY"), state = (int[]) field("spriteState");
			int[] speed = (int[]) field("spriteSpeed"), direction = (int[]) field("spriteDirection");
			int player = intField("playerY"), bossX = intField("bossX"), scrollX = intField("scrollX");
			boolean boss = intField("bossTimer") != 0;
			// All nine move and steer pairs, each -1, 0 or 1, are scored and the cheapest is kept;
			// a tie keeps the pair tried first.
			int bestMove = 0, bestSteer = 0, bestCost = Integer.MAX_VALUE;
			for (int move = -1; move <= 1; move++) {
				for (int steer = -1; steer <= 1; steer++) {
					int cost = 0;
					for (int i = 0; i < 14; i++) {
						// Hit boxes are 4 pixels for shots and 8 for enemies, in 16.16 units.
						int size = (i >= 7 ? 8 : 4) * PX;
						// Each live sprite, with any of bits 0x700 set, is stepped up to 18 frames
						// ahead. The ship's box stays at x 55 to 64, so steering shifts the
						// sprites by a pixel a frame instead.
						for (int step = 1; step <= 18 && (state[i] & 0x700) != 0; step++) {
							int tx = x[i] + step * ((sin[direction[i] & 15] * speed[i] >> 8) + steer * PX);
							int ty = y[i] + step * (sin[direction[i] + 4 & 15] * speed[i] >> 8);
							// One pixel per frame in the held direction, clamped to 50..109.
							int py = Math.max(50 * PX, Math.min(109 * PX, player + step * move * PX));
							// The ship's box spans x 55 to 64 and y py+3 to py+12. A hit at step s
							// costs 1000 × (19 − s), so a hit next frame (18000) outweighs one 18
							// frames away (1000).
							if (55 * PX < tx + size && 64 * PX > tx && py + 3 * PX < ty + size && py + 12 * PX > ty) {
								cost += 1000 * (19 - step);
								break;
							}
						}
					}
					// A small pull toward height 80, or 63 at the boss, nine frames ahead in
					// pixels: a player at 70 with move 1 costs |79 − 80| = 1.
					cost += Math.abs(player + 9 * move * PX - (boss ? 63 : 80) * PX) / PX;
					if (boss) {
						// At the boss, the cost is how far bossX would lie from 60 after nine
						// frames of steering, plus a 4-pixel nudge toward 60.
						cost += Math.abs(bossX + (9 * steer + 4 * Integer.signum(60 * PX - bossX)) * PX - 60 * PX) / PX;
					} else {
						// Otherwise the cost repeats every 136 pixels of scrollX and is the
						// distance to the nearest multiple after nine frames of steering: an
						// offset of 130 costs 6.
						int offset = Math.floorMod(scrollX + 9 * steer * PX, 136 * PX) / PX;
						cost += Math.min(offset, 136 - offset);
					}
					if (cost < bestCost) {
						bestCost = cost;
						bestMove = move;
						bestSteer = steer;
					}
				}
			}
			// Keys are set to the best pair every turn, and a positive steer is held as LEFT.
			canvas.key(UP, bestMove < 0);
			canvas.key(DOWN, bestMove > 0);
			canvas.key(LEFT, bestSteer > 0);
			canvas.key(RIGHT, bestSteer < 0);
			if (bomb) {
				press(SELECT);
			}
			sleep(30);
		}
		// All direction keys are released on leaving, so the next phase starts with none held.
		for (int key : new int[] { UP, DOWN, LEFT, RIGHT }) {
			canvas.key(key, false);
		}
	}

	String label(int key) {
		return canvas.getSoftLabel(key);
	}

	String printed() {
		return printed.toString();
	}

	/**
	 * Positions past the file's end read as -1.
	 */
	int[] bytes(int pos, int count) throws IOException {
		int[] bytes = new int[count];
		try (RandomAccessFile file = new RandomAccessFile(scratchpad, "r")) {
			file.seek(pos);
			for (int i = 0; i < count; i++) {
				bytes[i] = file.read();
			}
		}
		return bytes;
	}

	/** Whether the screen shows the text in white, drawn in the small font at x and baseline y. */
	boolean shows(String text, int x, int y) {
		// A blank canvas gets the text in colour 7 and font 0x100, and every lit pixel of it must
		// be pure white on the game's screen.
		Canvas expected = new Canvas() {
			public void paint(Graphics g) {
			}
		};
		Graphics g = expected.getGraphics();
		g.setFont(Font.getFont(0x100));
		g.setColor(Graphics.getColorOfName(7));
		g.drawString(text, x, y);
		g.unlock(true);
		BufferedImage want = expected.screen();
		BufferedImage screen = canvas.screen();
		for (int py = 0; py < 240; py++) {
			for (int px = 0; px < 240; px++) {
				// Only the text's own pixels are checked, so anything else drawn nearby does not
				// matter; the scan covers 240 by 240.
				if ((want.getRGB(px, py) & 0xffffff) != 0 && (screen.getRGB(px, py) & 0xffffff) != 0xffffff) {
					return false;
				}
			}
		}
		return true;
	}

	/** Whether the screen shows a message as the canvas places it, at offsetX and offsetY. */
	boolean showsMessage(String text, int offsetX, int offsetY) {
		// Each x unit is 3 pixels and each y unit 6, measured from 120, 120 and two rows down.
		// Offset -8, -3 puts the text at x 96, baseline 114.
		return shows(text, 120 + 3 * offsetX, 120 + 6 * (offsetY + 2));
	}

	/** Waits until the screen shows the message. */
	void seeMessage(String text, int offsetX, int offsetY) {
		waitFor(() -> showsMessage(text, offsetX, offsetY), 60000);
	}

	int pixel(int x, int y) {
		return canvas.screen().getRGB(x, y) & 0xffffff;
	}

	/** Which of the canvas's four sounds the audio presenter is playing, or -1 for none. */
	static int playing() {
		// A presenter whose sequencer is stopped counts as silent, whatever sound it holds.
		Object presenter = field("audioPresenter");
		if (!((Sequencer) member(presenter, presenter.getClass(), "sequencer")).isRunning()) {
			return -1;
		}
		// Returns the held sound's position in the canvas's sounds array, and -1 also when it
		// holds none of them.
		return Arrays.asList((Object[]) field("sounds")).indexOf(member(presenter, presenter.getClass(), "sound"));
	}

	/** A static field of the canvas. */
	static Object field(String name) {
		// Static fields only, so the owner passed is null.
		return member(null, GameCanvas.class, name);
	}

	static int intField(String name) {
		return (Integer) field(name);
	}

	/**
	 * setAccessible opens private fields, and any reflection failure becomes an
	 * IllegalStateException that fails the test.
	 */
	private static Object member(Object owner, Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
