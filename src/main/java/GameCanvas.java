/*
 * Runs a complete scrolling shooter on one canvas. run() first keeps a launch counter and a server
 * check, downloads a resource block into the scratchpad when it is absent, and decodes 58 images
 * and 4 sounds from it. It then loops forever as a state machine over sceneState, taking about 90
 * ms per pass. Positions are 16.16 fixed point, so 65536 is one pixel, on a 120x120 pixel board
 * centred on the canvas. Almost all state is in static fields shared by run(), updateSprites(),
 * paintScene() and processEvent(); key events only set flags or change sceneState, and the loop
 * acts on them on its next pass. Sprites and tiles occupy fixed slot ranges of parallel arrays,
 * where a zero state or kind marks a free slot.
 */
import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaPresenter;
import com.nttdocomo.ui.MediaSound;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;

/**
 * Implements MediaListener so that mediaAction can chain or repeat tracks when the presenter
 * reports an event.
 */
final class GameCanvas extends Canvas implements MediaListener {
	/**
	 * Time at which the previous loop pass ended; the loop sleeps for whatever remains of 90 ms
	 * since then.
	 */
	private static long lastFrameTime;
	private static int canvasWidth;
	private static int canvasHeight;
	/**
	 * Left and top pixel of the centred 120x120 board; for example, a 240-pixel-wide canvas gives
	 * (240 - 120) >> 1 = 60.
	 */
	private static int boardLeft;
	private static int boardTop;
	private static Font smallFont;

	private static Random random;

	/**
	 * Index into sounds of the track currently set on the presenter; mediaAction reads it to
	 * decide what plays next.
	 */
	private static int soundIndex;
	private static AudioPresenter audioPresenter;

	private static MediaSound[] sounds = new MediaSound[4];

	/**
	 * Scene states: 0 loading, 1 reload high score, 2 title, 3 new game, 4 scene start and READY,
	 * 5 flight, 6 player hit, 7 and 8 landing, 9 landing bonus, 10 landing ended without bonus.
	 */
	private static int sceneState;
	
	private static int stage;
	private static int targetsBombed;
	private static int score;
	private static int highScore;
	/**
	 * Each time score reaches this value, one life is added and the goal rises by 50000.
	 */
	private static int scoreGoal;

	/**
	 * Each sprite update adds (scrollSpeed << 16) >> 8 to scrollY; 128 gives 32768, which is half
	 * a pixel.
	 */
	private static int scrollSpeed;
	/**
	 * Index of the next pathTable entry for the current stage; it is saved and restored along with
	 * scrollY.
	 */
	private static int progressCounter = 0;

	private static int sendRequested;
	private static int saveRequested;

	/**
	 * The low nibble is 1 while a track is meant to be playing, and bit 16 means muted; only the
	 * high nibble is stored with the high score.
	 */
	private static int soundFlags;
	private static int sceneTimer;
	private static int paused;

	/**
	 * Horizontal world offset in pixels, wrapped to 0..136 (8912896); scrollY grows as the course
	 * advances.
	 */
	private static int scrollX;
	private static int scrollY;

	/**
	 * Tile slots 0..19; tileDy is stored relative to minus scrollY, so (scrollY + tileDy) >> 16 is
	 * the on-board y. The low 16 bits of tileKind select the image, and 0 marks a free slot.
	 */
	private static int[] tileDx;
	private static int[] tileDy;
	private static int[] tileKind;

	/**
	 * The player is always at x = 60 px (3932160); playerY is clamped to 50..109 px during flight.
	 */
	private static int playerY;
	/**
	 * Landing altitude in fixed point, from 15 px (983040) down to 0, which ends the landing.
	 */
	private static int dropHeight;
	private static int playerVelocity;
	private static int lives;
	private static int fireCooldown;
	private static int fireRequested;

	private static int playerFrame;

	/**
	 * Sprite slots: 0..6 enemy shots, 7..13 enemies, 14..16 player shots, 17 the bomb, 18 the bomb
	 * or boss explosion.
	 */
	private static int[] spriteX;
	private static int[] spriteY;
	private static int[] spriteSpeed;
	private static int[] spriteDirection;
	private static int[] spriteFrameIndex;
	/**
	 * The low byte selects the behaviour in updateSprites. Bits 0xf00 give the class (0x300 enemy,
	 * 0x400 enemy shot, 0x200 player shot, 0x100 landed bomb), bits 0xf000 give points in
	 * hundreds, and 0 means free.
	 */
	private static int[] spriteState;
	private static int[] spriteAge;

	private static int bossX;
	private static int bossY;
	/**
	 * 0 means no boss. Otherwise it counts up from 1 and wraps from 100 back to 60, so after 80
	 * updates the bombable window of 80..99 repeats.
	 */
	private static int bossTimer;

	/**
	 * Sixteen-step direction table scaled by 65536. Direction d moves x by entry d and y by entry
	 * d+4, so 0 is up, 4 is left, 8 is down and 12 is right.
	 */
	private static final int[] sinTable = { 0, -25079, -46340, -60547, -65536, -60547, -46340, -25079, 0, 25079, 46340, 60547,
			65536, 60547, 46340, 25079 };

	/**
	 * Pixel nudge per image index, added when a frame is drawn; every frame index used must stay
	 * below 40.
	 */
	private static final int[][] frameOffsets = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 1 }, { 2, 3 }, { 0, 0 }, { 0, 0 },
			{ 0, 0 }, { -2, -2 }, { -2, -2 }, { 0, 0 }, { 0, 0 }, { 1, 0 }, { 1, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
			{ 0, 0 }, { 0, 0 }, { 0, 1 }, { 0, 0 }, { 2, 0 }, { 0, 0 }, { 3, 0 }, { 1, 0 }, { 1, 0 }, { 1, 2 }, { 1, 0 },
			{ 0, 0 }, { 1, 0 }, { 2, 0 }, { 0, 0 }, { 0, 2 }, { 0, 0 }, { 0, 2 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 0 } };

	/**
	 * One row per stage & 3. Each entry is {x px, scroll px at which it appears, tile kind}. The
	 * {0, -1, 0} terminator never matches scrollY >> 16, so progressCounter stops on it. For kind
	 * 2293804, the low 16 bits give image 44, bit 0x200000 makes it bombable, and 0x30000 in bits
	 * 0xf0000 counts it in targetsBombed.
	 */
	private static final int[][][] pathTable = {
			{ { 52, 128, 2293804 }, { 120, 256, 2293804 }, { 36, 384, 2293804 }, { 68, 384, 2293804 },
					{ 120, 512, 2293804 }, { 52, 640, 2293804 }, { 120, 640, 2293804 }, { 36, 768, 2293804 },
					{ 68, 768, 2293804 }, { 52, 800, 2293804 }, { 0, -1, 0 } },
			{ { 36, 256, 2293804 }, { 68, 256, 2293804 }, { 68, 384, 2293804 }, { 52, 400, 2293804 }, { 36, 416, 2293804 },
					{ 36, 640, 2293804 }, { 52, 656, 2293804 }, { 68, 672, 2293804 }, { 52, 768, 2293804 },
					{ 52, 800, 2293804 }, { 0, -1, 0 } },
			{ { 52, 128, 2293804 }, { 52, 160, 2293804 }, { 52, 384, 2293804 }, { 36, 400, 2293804 }, { 68, 400, 2293804 },
					{ 52, 416, 2293804 }, { 52, 640, 2293804 }, { 52, 768, 2293804 }, { 68, 800, 2293804 },
					{ 36, 800, 2293804 }, { 0, -1, 0 } },
			{ { 52, 128, 2293804 }, { 84, 256, 2293804 }, { 52, 272, 2293804 }, { 20, 288, 2293804 }, { 20, 512, 2293804 },
					{ 52, 528, 2293804 }, { 84, 544, 2293804 }, { 20, 768, 2293804 }, { 52, 768, 2293804 },
					{ 84, 768, 2293804 }, { 0, -1, 0 } } };

	/**
	 * Rows 0..3 give the enemy state for each 128 px of course (scrollY >> 23, 0..7); row 4 is
	 * drawn from at random during the boss. For example, 8980 is 0x2314: type 20, class 0x300,
	 * worth 200 points.
	 */
	private static final int[][] waveStateTable = { { 4880, 8980, 8978, 13078, 8993, 4901, 13087, 21283 },
			{ 8989, 8984, 4901, 13078, 8978, 17179, 8980, 8980 }, { 8980, 8978, 13078, 8993, 4901, 13087, 21283, 17179 },
			{ 4880, 8984, 21283, 8989, 17179, 13087, 8993, 4880 },
			{ 4880, 8978, 8980, 13078, 8984, 17179, 8989, 13087, 8993, 21283, 4901, 4881, 8979, 8981, 13079, 8985, 17179,
					8989, 13087, 8993, 21283, 4901 } };

	/**
	 * Captures the canvas size, centres the board and allocates 20 tile slots and 19 sprite slots;
	 * run() must follow to load media before any drawing.
	 */
	GameCanvas() {
		lastFrameTime = System.currentTimeMillis();

		canvasWidth = super.getWidth();
		canvasHeight = super.getHeight();

		boardLeft = (canvasWidth - 120) >> 1;
		boardTop = (canvasHeight - 120) >> 1;

		// The second font is used when the first is taller than 12 px, since showMessage rows are
		// 12 px apart.
		smallFont = Font.getFont(1912603136);
		if (smallFont.getHeight() > 12) {
			smallFont = Font.getFont(1912602880);
		}

		// Seeded with the start time, so wave positions and shot jitter differ from run to run.
		random = new Random(lastFrameTime);
		audioPresenter = AudioPresenter.getAudioPresenter();
		audioPresenter.setMediaListener(this);

		tileDx = new int[20];
		tileDy = new int[20];
		tileKind = new int[20];

		spriteX = new int[19];
		spriteY = new int[19];
		spriteSpeed = new int[19];
		spriteDirection = new int[19];
		spriteFrameIndex = new int[19];
		spriteState = new int[19];
		spriteAge = new int[19];

		paused = 0;
		sendRequested = 0;
		saveRequested = 0;
		soundFlags = 0;
		sceneState = 0;
	}

	/**
	 * Never returns. Loading failures terminate the application, and after loading each pass of
	 * the loop runs one frame of the current scene.
	 */
	public void run() {
		Image[] images = new Image[58];
		int spawnCooldown = 0;
		int spawnX = 0;
		int spawnPattern = 0;
		Graphics graphics = super.getGraphics();

		graphics.setFont(smallFont);

		try {
			// Scratchpad byte 1 counts launches; the value goes up by one on each start.
			InputStream inputstream = Connector.openInputStream("scratchpad:///0;pos=1");
			int reqCount = inputstream.read();
			inputstream.close();
			// Only from the 20th launch on is the server asked, and the counter is held at 20
			// until a reply of '1' (49) resets it.
			if (++reqCount >= 20) {
				reqCount = 20;

				int statusCode = fetchStatus("http://games.example/chk/?uid=NULLGWDOCOMO");

				// Replies are ASCII digits. 0 is what fetchStatus returns when the connection
				// fails, so a failed check also terminates.
				switch (statusCode) {
				case 0:
					IApplication.getCurrentApp().terminate();
					break;
				case 48:
					showMessage("登録されていません", -18, -1, 1, 2000);
					IApplication.getCurrentApp().terminate();
					break;
				case 49:
					reqCount = 0;
					break;
				case 50:
					showMessage("データベースエラー", -18, -1, 1, 2000);
					IApplication.getCurrentApp().terminate();
					break;
				default:
					break;
				}
			}

			// Only the low 8 bits are written, which is enough for the capped range 0..20.
			OutputStream outputstream = Connector.openOutputStream("scratchpad:///0;pos=1");
			outputstream.write(reqCount);
			outputstream.close();
		} catch (Exception _ex) {
		}

		try {
			// Byte 0 equal to 100 means the resource block is already stored. The marker is
			// written only after the full download, so an interrupted download is retried on the
			// next launch.
			InputStream versionInput = Connector.openInputStream("scratchpad:///0");
			final int version = versionInput.read();
			versionInput.close();

			if (version != 100) {
				showMessage("通信中", -6, -1, 1, 0);

				HttpConnection httpconnection = (HttpConnection) Connector
						.open("http://games.example/vgame/argus/d", Connector.READ, true);
				httpconnection.setRequestMethod("GET");
				httpconnection.connect();
				InputStream response = httpconnection.openInputStream();
				OutputStream dataOutput = Connector.openOutputStream("scratchpad:///0;pos=100");

				int totalReceived = 0;
				int b;
				while ((b = response.read()) >= 0) {
					// The progress text is redrawn every 128 bytes, as a count of 128-byte blocks
					// out of a fixed 66.
					if ((totalReceived & 127) == 0) {
						showMessage(
								"ﾃﾞｰﾀ受信 " + (totalReceived >> 7) + " / " + 66,
								-16, -1, 1, 0);
					}

					dataOutput.write(b);
					totalReceived++;
				}

				dataOutput.flush();
				dataOutput.close();
				response.close();
				httpconnection.close();

				OutputStream versionOutput = Connector.openOutputStream("scratchpad:///0");
				versionOutput.write(100);
				versionOutput.flush();
				versionOutput.close();
			}

			showMessage("準備中", -6, -1, 1, 0);
			// resource offsets: 58 images followed by 4 sounds
			int[] offsets = new int[62];
			InputStream offsetInput = Connector.openInputStream("scratchpad:///0;pos=100");
			for (int i = 0; i < 62; i++) {
				// Each offset is a little-endian 16-bit value relative to the block at position
				// 100; for example, bytes 0x10, 0x02 give 528 + 100 = 628.
				offsets[i] = offsetInput.read() + (offsetInput.read() << 8) + 100;
			}
			offsetInput.close();

			for (int imgIndex = 0; imgIndex < 58; imgIndex++) {
				showMessage(
						"画像準備 " + (imgIndex + 1) + " / " + 58,
						-16, -1, 1, 0);
				// Frees memory before each decode, because every image and sound is held for the
				// whole run.
				System.gc();
				MediaImage mediaimage = MediaManager
						.getImage("scratchpad:///0;pos=" + offsets[imgIndex]);
				mediaimage.use();
				images[imgIndex] = mediaimage.getImage();
			}

			for (int sndIndex = 0; sndIndex < 4; sndIndex++) {
				showMessage("音楽準備 " + (sndIndex + 1) + " / " + 4,
						-15, -1, 1, 0);
				System.gc();
				sounds[sndIndex] = MediaManager.getSound(
						"scratchpad:///0;pos=" + offsets[58 + sndIndex]);
				sounds[sndIndex].use();
			}
		} catch (Exception _ex) {
			// Any exception during download or decode ends the application, since the game cannot
			// run without every resource.
			showMessage("\u901a\u4fe1\u30a8\u30e9\u30fc", -10, -1, 1, 2000);
			IApplication.getCurrentApp().terminate();
		}

		sceneState = 1;

		// Frames run only while paused is 0; otherwise the pause branch at the bottom repeats.
		while (true) {
			if (paused == 0) {
				switch (sceneState) {
				case 1: {
					super.setSoftLabel(0, "送信");
					super.setSoftLabel(1, "終了");

					try {
						InputStream inputstream = Connector.openInputStream("scratchpad:///0;pos=2");
						// Bytes 2..5 hold the high score little-endian and byte 6 holds the stored
						// mute bit. They are reread each time the title is entered, after the
						// game-over write.
						highScore = inputstream.read();
						highScore += inputstream.read() << 8;
						highScore += inputstream.read() << 16;
						highScore += inputstream.read() << 24;
						soundFlags = inputstream.read();
						inputstream.close();
					} catch (Exception _ex) {
					}

					sceneState = 2;
				}
					// fall through to the title screen
				case 2: {
					// Set by processEvent on the title screen and cleared here after one request,
					// so each key press sends at most once.
					if (sendRequested != 0) {
						// Both request parameters are derived from highScore by adding and XORing
						// fixed constants.
						int reqParam1 = (highScore + 8378) ^ 18943;
						int reqParam2 = (highScore + 2094) ^ 10718;
						int statusCode = fetchStatus(
								"http://games.example/sc/?uid=NULLGWDOCOMO&gno=12&hc1=" + reqParam1 + "&hc2=" + reqParam2);

						switch (statusCode) {
						case 48:
							showMessage("受け付けませんでした", -20, -1, 1, 2000);
							break;
						case 49:
							showMessage("正常に受け付けました", -20, -1, 1, 2000);
							break;
						case 50:
							showMessage("接続出来ませんでした", -20, -1, 1, 2000);
							break;
						case 51:
							showMessage("データが不正です", -16, -1, 1, 2000);
							break;
						default:
							break;
						}

						sendRequested = 0;
					}

					// The title is redrawn every frame; score shows the last game's result.
					graphics.lock();
					graphics.setColor(Graphics.getColorOfName(0));
					graphics.fillRect(0, 0, canvasWidth, canvasHeight);
					graphics.setColor(Graphics.getColorOfName(1));
					graphics.fillRect(boardLeft, boardTop, 120, 120);
					graphics.drawImage(images[56], boardLeft + 10, boardTop + 28);
					graphics.drawImage(images[57], boardLeft + 11, boardTop + 93);
					int centerX = canvasWidth / 2;
					int centerY = canvasHeight / 2;
					graphics.setColor(Graphics.getColorOfName(7));
					graphics.drawString("SCORE " + score, boardLeft, boardTop + 12);
					graphics.drawString("HI    " + highScore, boardLeft,
							boardTop + 24);
					graphics.drawString("PUSH SELECT", centerX - 33, centerY + 24);
					graphics.unlock(true);
					break;
				}

				// Sets new-game defaults, then loadProgress overwrites them when a resume save
				// exists.
				case 3: {
					lives = 2;
					targetsBombed = 0;
					stage = 0;
					score = 0;
					scoreGoal = 30000;
					scrollY = 0;
					progressCounter = 0;
					loadProgress();
					sceneState = 4;
				}
					// fall through to the scene setup
				case 4: {
					// Runs on each life lost and each new stage. It clears all tiles and sprites
					// but keeps scrollY, which is rounded below.
					sceneTimer = 0;
					scrollX = 0;
					spawnCooldown = 0;
					fireCooldown = 0;
					fireRequested = 0;
					for (int tileIndex = 19; tileIndex >= 0; tileIndex--) {
						tileKind[tileIndex] = 0;
					}
					for (int spriteIndex = 18; spriteIndex >= 0; spriteIndex--) {
						spriteState[spriteIndex] = 0;
					}
					bossTimer = 0;
					scrollSpeed = 128;
					// restart from the last checkpoint
					scrollY &= ~0x7fffff;
					// Caps the restart at 768 px, so dying past it never restarts nearer to the
					// course end.
					scrollY = scrollY >= 50331648 ? 50331648 : scrollY;
					// Places the player at 98 px.
					playerY = 6422528;
					graphics.lock();
					graphics.setColor(Graphics.getColorOfName(0));
					graphics.fillRect(0, 0, canvasWidth, canvasHeight);
					graphics.setColor(Graphics.getColorOfRGB(35, 59, 239));
					graphics.fillRect(boardLeft, boardTop, 120, 120);
					graphics.setColor(Graphics.getColorOfName(7));
					graphics.drawString("SCORE " + score, boardLeft, boardTop + 12);
					graphics.drawString("L " + targetsBombed, boardLeft + 96 - 1,
							boardTop + 120 - 1);
					int lifeX = boardLeft + 45;
					int lifeY = boardTop + 75;

					// Draws one icon per life, capped at 12 icons.
					for (int life = lives > 12 ? 11 : lives - 1; life >= 0; life--) {
						graphics.drawImage(images[4], lifeX, lifeY);
						lifeX += 6;
					}

					graphics.unlock(true);
					showMessage("SCENE " + (stage + 1), -8, -3, 0, 0);

					// Twenty READY redraws of 100 ms each, about 2 s. A save request received in
					// that time ends the countdown early.
					int readyStep = 19;
					while (readyStep >= 0) {
						if (saveRequested == 0) {
							showMessage("READY", -5, -1, 0, 100);
							readyStep--;
							continue;
						}

						showMessage("セーブ中", -8, -1, 1, 0);
						saveProgress();
						showMessage("次回プレイ時に", -14, -5, 1, 0);
						showMessage("続きから再開します", -18, -3, 0, 0);
						showMessage("このデータは", -12, 1, 0, 0);
						showMessage("再開時に消去されます", -20, 3, 0, 0);
						saveRequested = 0;
						// 100 is a marker value that tells the code after the loop that a save was
						// made, so play does not start.
						readyStep = 100;
						break;
					}

					if (readyStep == 100) {
						sceneState = 1;
						break;
					}

					playSound(0);
					super.setSoftLabel(0, "中断");
					sceneState = 5;
				}
					// fall through to the gameplay
				case 5: {
					// Three updates run per drawn frame, so scrolling at speed 128 moves 1.5 px
					// per 90 ms frame.
					for (int step = 2; step >= 0; step--) {
						int path = stage & 3;
						// Spawns every entry whose trigger equals the current scroll pixel.
						// Entries sharing a pixel, such as two at 384, all spawn in one pass, and
						// tiles start 16 px above the board.
						while (pathTable[path][progressCounter][1] == scrollY >> 16) {
							addTile(16, 3, pathTable[path][progressCounter][0] << 16, -scrollY - 1048576,
									pathTable[path][progressCounter][2]);
							progressCounter++;
						}

						// While spawnCooldown counts down, a wave enemy spawns every fourth
						// update.
						if (spawnCooldown > 0) {
							spawnCooldown--;
							if ((spawnCooldown & 3) == 0) {
								int waveX;
								int waveSide;
								// Bit 2 of the countdown alternates the spawn between x and x + 70
								// px (4587520), with waveSide marking which.
								if ((spawnCooldown >> 2 & 1) == 0) {
									waveX = spawnX + 4587520;
									waveSide = 1;
								} else {
									waveX = spawnX;
									waveSide = 0;
								}
								int waveState = waveStateTable[stage & 3][spawnPattern];
								// Odd wave states spawn only on side 1. Their countdown of 56
								// gives the same 7 spawns as 28 gives even states on both sides.
								if ((waveState & 1) == 0 || waveSide == 1) {
									// State 8980 enters from a side edge at y 32 px, either at x
									// -8 px or 128 px, instead of from the top.
									if (waveState == 8980) {
										addSprite(7, 6, waveSide == 0 ? -524288 : 8388608, 2097152, 512, 8, 0,
												waveState | waveSide);
									} else {
										addSprite(7, 6, waveX, -524288, 512, 8, 0, waveState | waveSide);
									}
								}
							}
						} else if (bossTimer == 0) {
							int busySlot;
							// Scans enemy slots 7..13; busySlot ends at -1 only when all are free.
							for (busySlot = 6; busySlot >= 0 && spriteState[busySlot + 7] == 0; busySlot--) {
							}
							// start a new wave once all enemy slots are empty
							if (busySlot < 0) {
								// Picks a non-negative x of 0..127 px, and a wave row from the
								// current 128 px course section.
								spawnX = (random.nextInt() >>> 1) % 128 << 16;
								spawnPattern = scrollY >> 23;
								if ((waveStateTable[stage & 3][spawnPattern] & 1) == 0) {
									spawnCooldown = 28;
								} else {
									spawnCooldown = 56;
								}
							}
						} else {
							// During the boss, a random enemy from row 4 is attempted every
							// update; addSprite discards it when all enemy slots are full.
							addSprite(7, 6, (random.nextInt() >>> 1) % 128 << 16, -524288, 512, 8, 0,
									waveStateTable[4][(random.nextInt() >>> 1) % 22]);
						}

						sceneTimer++;
						// Auto-fire places a player shot every 5 updates into a free slot 14..16,
						// moving up at 1280, which is 5 px per update.
						if (fireCooldown <= 0) {
							addSprite(14, 2, 3932160, playerY, 1280, 0, 5, 512);
							fireCooldown = 5;
						}
						fireCooldown--;
						// The bomb goes into slot 17 only; a second request while it is active is
						// dropped by addSprite.
						if (fireRequested != 0) {
							addSprite(17, 0, 3932160, playerY, 768, 0, 6, 2);
							fireRequested = 0;
						}

						// Steering of ±16777216 shifts scrollX and every sprite by 1 px per
						// update, so the world moves instead of the player.
						int keypadState = super.getKeypadState();
						int steering;
						if ((keypadState & 0x10092) != 0) {
							steering = 16777216;
							playerFrame = 1;
						} else if ((keypadState & 0x40248) != 0) {
							steering = -16777216;
							playerFrame = 2;
						} else {
							steering = 0;
							playerFrame = 0;
						}
						if ((keypadState & 0x2000e) != 0) {
							playerY -= 65536;
						} else if ((keypadState & 0x80380) != 0) {
							playerY += 65536;
						}
						if (playerY < 3276800) {
							playerY = 3276800;
						} else if (playerY > 7143424) {
							playerY = 7143424;
						}
						updateSprites(steering);

						// enemies and enemy shots hitting the player
						for (int enemyIndex = 13; enemyIndex >= 0; enemyIndex--) {
							if ((spriteState[enemyIndex] & 0x700) != 0) {
								int hitSize;
								if (enemyIndex >= 7) {
									hitSize = 524288;
								} else {
									hitSize = 262144;
								}
								if (3735552 < spriteX[enemyIndex] + hitSize && 4063232 > spriteX[enemyIndex]
										&& playerY + 327680 < spriteY[enemyIndex] + hitSize
										&& playerY + 655360 > spriteY[enemyIndex]) {
									// A live enemy that rams the player still scores and explodes.
									if ((spriteState[enemyIndex] & 0xf00) == 768) {
										score += ((spriteState[enemyIndex] & 0xf000) >> 12) * 100;
										spriteState[enemyIndex] = 1;
										spriteAge[enemyIndex] = 0;
									}
									// Clears slots 14..17, so player shots and the bomb vanish on
									// death.
									for (int shotIndex = 3; shotIndex >= 0; shotIndex--) {
										spriteState[14 + shotIndex] = 0;
									}
									stopSound();
									super.setSoftLabel(0, null);
									sceneTimer = 0;
									sceneState = 6;
									// Leaves only the enemy loop; the rest of this update and any
									// remaining steps still run before scene 6 starts next frame.
									break;
								}
							}
						}

						// player shots hitting enemies
						for (int shotIndex = 2; shotIndex >= 0; shotIndex--) {
							int shot = shotIndex + 14;
							if (spriteState[shot] != 0) {
								int target = 6;
								while (target >= 0) {
									int enemy = target + 7;
									if ((spriteState[enemy] & 0xf00) != 768 || spriteX[shot] >= spriteX[enemy] + 524288
											|| spriteX[shot] + 65536 <= spriteX[enemy]
											|| spriteY[shot] >= spriteY[enemy] + 524288
											|| spriteY[shot] + 196608 <= spriteY[enemy]) {
										target--;
										continue;
									}
									score += ((spriteState[enemy] & 0xf000) >> 12) * 100;
									spriteState[enemy] = 1;
									spriteAge[enemy] = 0;
									spriteState[shot] = 0;
									break;
								}
							}
						}

						// bomb reaching ground targets or the boss
						if ((spriteState[17] & 0xf00) == 256) {
							for (int tileIndex = 3; tileIndex >= 0; tileIndex--) {
								int tile = tileIndex + 16;
								if ((tileKind[tile] & 0x200000) != 0) {
									int tileX = scrollX + tileDx[tile];
									int tileY = scrollY + tileDy[tile];
									// Tiles wrapped past 120 px are drawn 136 px to the left, so
									// the hit test uses the same position.
									if (tileX >= 7864320) {
										tileX -= 8912896;
									}
									// The hit area is the 2..14 px interior of a 16 px tile.
									if (spriteX[17] < tileX + 917504 && spriteX[17] > tileX + 131072
											&& spriteY[17] < tileY + 917504 && spriteY[17] > tileY + 131072) {
										if ((tileKind[tile] & 0xf0000) == 196608) {
											targetsBombed++;
										}
										spriteX[18] = tileX + 262144;
										spriteY[18] = tileY + 262144;
										spriteState[18] = 1;
										spriteAge[18] = 0;
										// Kind 45 shows the crater image and clears bit 0x200000,
										// so the tile cannot be bombed twice.
										tileKind[tile] = 45;
										break;
									}
								}
							}
							// The boss can be hit only while bossTimer is 80 or more, within 8 px
							// of its centre.
							if (bossTimer >= 80 && spriteX[17] < bossX + 524288 && spriteX[17] > bossX - 524288
									&& spriteY[17] < bossY + 524288 && spriteY[17] > bossY - 524288) {
								score += 5000;
								score = score > 99999999 ? 99999999 : score;
								spriteX[18] = bossX - 393216;
								spriteY[18] = bossY - 393216;
								spriteState[18] = 1;
								spriteAge[18] = 0;
								bossTimer = 0;
								sceneState = 7;
								// Leaves the step loop, so no further updates run this frame
								// before scene 7.
								break;
							}
						}

						score = score > 99999999 ? 99999999 : score;
						// Grants at most one life per update; scene 9 uses a while loop because a
						// bonus can cross several goals.
						if (score >= scoreGoal) {
							lives++;
							scoreGoal += 50000;
						}

						// At 887 px, eight tiles 17 px apart are laid out in one row using images
						// 52..55; tiles 0..3 and 4..7 follow the same pattern of -17 and -11 px
						// offsets.
						if (scrollY == 58130432) {
							for (int tileIndex = 7; tileIndex >= 0; tileIndex--) {
								tileDx[tileIndex] = tileIndex * 1114112;
								tileDy[tileIndex] = ((-17 + ((tileIndex + 1 & 3) <= 1 ? 0 : 6)) << 16) - scrollY;
								tileKind[tileIndex] = 52 + (tileIndex & 3);
							}
						} else if (scrollY >= 67108864) {
							// end of the course: the boss appears
							for (int tileIndex = 19; tileIndex >= 0; tileIndex--) {
								tileKind[tileIndex] = 0;
							}
							scrollY = 67108863;
							scrollSpeed = 0;
							bossX = 3932160;
							bossY = -1048576;
							bossTimer = 1;
							break;
						}
					}

					// Paints once per frame, after all three updates.
					paintScene(graphics, images);
					break;
				}

				case 6: {
					// Runs three updates per frame with sceneTimer counting each one, so 25 is
					// reached on the ninth frame.
					for (int k = 2; k >= 0; k--) {
						sceneTimer++;
						updateSprites(0);
					}

					paintScene(graphics, images);
					if (sceneTimer >= 25) {
						// While lives remain, one is spent and the scene restarts from the rounded
						// checkpoint.
						if (lives > 0) {
							lives--;
							sceneState = 4;
						} else {
							showMessage("GAME OVER", -9, -1, 0, 2000);
							highScore = score > highScore ? score : highScore;

							try {
								// Writes the same layout that scene 1 reads, keeping only the mute
								// bit from soundFlags.
								OutputStream outputstream = Connector.openOutputStream("scratchpad:///0;pos=2");
								outputstream.write(highScore);
								outputstream.write(highScore >> 8);
								outputstream.write(highScore >> 16);
								outputstream.write(highScore >> 24);
								outputstream.write(soundFlags & 240);
								outputstream.close();
							} catch (Exception _ex) {
							}

							sceneState = 1;
						}
					}

					break;
				}

				case 7: {
					// Live enemies become explosions and every other sprite in slots 0..17 is
					// cleared; the boss explosion in slot 18 is kept.
					for (int k = 17; k >= 0; k--) {
						if ((spriteState[k] & 0x0f00) == 0x0300) {
							spriteState[k] = 1;
							spriteAge[k] = 0;
						} else {
							spriteState[k] = 0;
						}
					}

					scrollY = 0;
					scrollSpeed = 128;

					for (int resetIndex = 19; resetIndex >= 0; resetIndex--) {
						tileKind[resetIndex] = 0;
					}
					// Builds a strip of tiles at x 0, one every 16 px from -256 px, with distinct
					// end images, plus one extra tile 12 px to the left.
					for (int tileIndex = 9; tileIndex >= 0; tileIndex--) {
						tileDx[tileIndex] = 0;
						tileDy[tileIndex] = -256 + 16 * tileIndex << 16;
						if (tileIndex == 0) {
							tileKind[tileIndex] = 46;
						} else if (tileIndex == 9) {
							tileKind[tileIndex] = 49;
						} else {
							tileKind[tileIndex] = 47;
						}
					}
					tileDx[10] = -786432;
					tileDy[10] = -11534336;
					tileKind[10] = 48;
					dropHeight = 983040;
					playerVelocity = 0;
					stopSound();

					try {
						// A short gap between stopping one track and starting the next.
						Thread.sleep(30L);
					} catch (Exception _ex) {
					}

					playSound(1);
					super.setSoftLabel(0, "中断");
					sceneState = 8;
				}
					// fall through to the landing
				case 8: {
					for (int step = 2; step >= 0; step--) {
						int keypadState = super.getKeypadState();
						int steering = 0;
						playerFrame = 0;
						// Past 328 px the player only loses vertical speed and scrolling holds.
						// Between 195 and 328 px, keys add to or subtract from playerVelocity,
						// capped at 128.
						if (scrollY >= 21495808) {
							playerVelocity -= 2;
							scrollY -= (scrollSpeed << 16) >> 8;
						} else {
							if (scrollY >= 12779520) {
								if ((keypadState & 0x2000e) != 0) {
									playerVelocity += 2;
								} else if ((keypadState & 0x80380) != 0) {
									playerVelocity -= 2;
								}

								playerVelocity = playerVelocity > 128 ? 128 : playerVelocity;
							}

							if ((keypadState & 0x10092) != 0) {
								steering = 16777216;
								playerFrame = 1;
							} else if ((keypadState & 0x40248) != 0) {
								steering = -16777216;
								playerFrame = 2;
							}
						}

						// For example, a velocity of -24 lowers dropHeight by 6144 each update,
						// and the velocity falls by 2 on every update past 328 px.
						dropHeight += playerVelocity << 8;
						dropHeight = dropHeight > 983040 ? 983040 : dropHeight;

						// Moves the player 1 px per update toward 79.5 px (5210112) and stops
						// within one pixel.
						int offset = playerY - 5210112;
						if (offset >= 65536) {
							playerY -= 65536;
						} else if (offset <= -65536) {
							playerY += 65536;
						}

						if (dropHeight <= 327680) {
							playerFrame = 4;
						} else if (dropHeight <= 655360) {
							playerFrame = 3;
						}

						updateSprites(steering);
						// Continues the step loop while airborne; touching down always ends in
						// scene 10 unless the checks below pick scene 9.
						if (dropHeight > 0) {
							continue;
						}

						dropHeight = 0;
						stopSound();
						sceneTimer = 0;
						super.setSoftLabel(0, null);
						sceneState = 10;
						// landingX is the scroll pixel plus 8, and depth maps 195..328 px onto
						// 0..39. For example, scrollX 56 px gives landingX 64, which is within 4
						// of 60; depth must be 25 or more and the final velocity above -24.
						int landingX = (scrollX >> 16) + 8;
						int landingDepth = ((scrollY >> 16) - 195) * 39 / 133;
						if (landingX - 4 <= 60 && landingX + 4 >= 60 && landingDepth >= 25 && playerVelocity > -24) {
							stopSound();

							try {
								Thread.sleep(30L);
							} catch (Exception _ex) {
							}

							playSound(3);
							super.setSoftLabel(0, null);
							sceneState = 9;
						}
						break;
					}

					paintScene(graphics, images);
					break;
				}

				case 9: {
					// The per-target bonus is capped at 6000; for example, stage 2 with 4 targets
					// gives 3000 x 4 = 12000, on top of a flat 1000.
					int bonusBase = (stage + 1) * 1000;
					int targetBonus = bonusBase > 6000 ? 6000 : bonusBase;
					int bonus = targetBonus * targetsBombed;
					score += 1000;
					score = score > 99999999 ? 99999999 : score;
					paintScene(graphics, images);
					showMessage("L x " + targetBonus, -8, -3, 0, 0);
					showMessage(Integer.toString(bonus), -1, -1, 0, 5000);
					score += bonus;
					score = score > 99999999 ? 99999999 : score;

					while (score >= scoreGoal) {
						lives++;
						scoreGoal += 50000;
					}

					stopSound();
					stage++;
					scrollY = 0;
					targetsBombed = 0;
					progressCounter = 0;
					sceneState = 4;
					break;
				}

				case 10: {
					// Counts 3 per frame, so the next stage starts after nine frames without a
					// bonus.
					sceneTimer += 3;
					paintScene(graphics, images);

					if (sceneTimer >= 25) {
						stage++;
						scrollY = 0;
						targetsBombed = 0;
						progressCounter = 0;
						sceneState = 4;
					}
					break;
				}

				default:
					break;
				}

				try {
					// Sleeps out the rest of a 90 ms frame, or only yields when the frame overran.
					long delay = 90L - (System.currentTimeMillis() - lastFrameTime);

					if (delay > 0L) {
						Thread.sleep(delay);
					} else {
						Thread.yield();
					}
				} catch (Exception _ex) {
				}

				lastFrameTime = System.currentTimeMillis();
				continue;
			}

			// Pausing applies only to flight and landing; in any other scene the flag is cleared
			// here and play resumes.
			if (sceneState != 5 && sceneState != 8) {
				paused = 0;
			}

			showMessage("PAUSE", -5, -1, 0, 5);
		}
	}

	/**
	 * Fills the first free slot from baseSlot + slot down to baseSlot; when all are taken, the
	 * tile is dropped.
	 */
	private final void addTile(int baseSlot, int slot, int x, int y, int kind) {
		for (; slot >= 0; slot--) {
			int index = baseSlot + slot;

			if (tileKind[index] == 0) {
				tileDx[index] = x;
				tileDy[index] = y;
				tileKind[index] = kind;
				break;
			}
		}
	}

	/**
	 * Searches from baseSlot + slot down to baseSlot and uses the first zero state, resetting the
	 * age; when every slot is busy, the request is dropped.
	 */
	private final void addSprite(int baseSlot, int slot, int x, int y, int speed, int direction, int frameIndex, int state) {
		for (; slot >= 0; slot--) {
			int index = baseSlot + slot;

			if (spriteState[index] == 0) {
				spriteX[index] = x;
				spriteY[index] = y;
				spriteSpeed[index] = speed;
				spriteDirection[index] = direction;
				spriteFrameIndex[index] = frameIndex;
				spriteState[index] = state;
				spriteAge[index] = 0;
				break;
			}
		}
	}

	/**
	 * The first pass runs each slot's behaviour by the low byte of its state and ages it. The
	 * second pass moves sprites and removes or wraps them at the edges. Then scroll and the boss
	 * advance, and scrollDx is the steering shift also applied to scrollX.
	 */
	private final void updateSprites(int scrollDx) {
		for (int index = 18; index >= 0; index--) {
			int age = spriteAge[index];
			int stateType = spriteState[index] & 255;
			int parity = stateType & 1;

			switch (stateType) {
			case 16:
			case 17:
				// Cycles frames 11..13 every 4 updates. From age 20 it fires at the player every 8
				// updates.
				spriteFrameIndex[index] = 11 + (age >> 2) % 3;

				if (age >= 20 && (age & 7) == 0) {
					spawnAimedShot(spriteX[index] + 131072, spriteY[index] + 131072, 3932160, playerY + 327680);
				}

				if (((age < 30 || age > 45 || age % 5 != 0) && (age < 60 || age > 75 || age % 5 != 0))) {
					break;
				}

				// Parity 0 turns +1 and parity 1 turns -1, so the odd state is a mirror of the
				// even one.
				spriteDirection[index] += 1 - (parity << 1);
				break;

			// The bomb flies 14 updates. At 7 its image changes, and at 14 it stops and becomes
			// 259, class 0x100 with type 3, which the bomb test in run() looks for.
			case 2:
				if (age == 7) {
					spriteFrameIndex[index] = 7;
				}

				if (age >= 14) {
					spriteSpeed[index] = 0;
					spriteState[index] = 259;
					spriteAge[index] = 0;
				}
				break;

			// A landed bomb lasts one extra update and is then freed.
			case 3:
				if (age >= 1) {
					spriteState[index] = 0;
				}
				break;

			// The stationary shooter type set during the boss fight fires every 8 updates.
			case 4:
				if ((age & 7) == 0) {
					spawnAimedShot(spriteX[index] + 131072, spriteY[index] + 131072, 3932160, playerY + 327680);
				}
				break;

			// An explosion drifts down with the ground at scroll speed and shows frames 8 and 9
			// for 8 updates each, then frees its slot.
			case 1:
				if (age == 0) {
					spriteSpeed[index] = scrollSpeed;
					spriteDirection[index] = 8;
				}

				if (age >= 16) {
					spriteState[index] = 0;
				} else {
					spriteFrameIndex[index] = 8 + (age >> 3);
				}
				break;

			case 18:
			case 19:
				spriteFrameIndex[index] = 14 + ((age >> 2) & 3);

				if (age >= 20 && (age & 7) == 0) {
					spawnAimedShot(spriteX[index] + 131072, spriteY[index] + 131072, 3932160, playerY + 327680);
				}

				if (age == 0) {
					// Starts heading 6 or 10, a diagonal mirrored by parity.
					spriteDirection[index] = 6 + (parity << 2);
					break;
				}

				if (((age < 35 || age > 60 || age % 5 != 0) && (age < 70 || age > 95 || age % 5 != 0))) {
					break;
				}

				spriteDirection[index] += 1 - (parity << 1);
				break;

			case 20:
			case 21:
				spriteFrameIndex[index] = 18 + (age >> 2) % 3;

				if (age == 20 || age == 75) {
					spawnAimedShot(spriteX[index] + 131072, spriteY[index] + 131072, 3932160, playerY + 327680);
				}

				if (age == 0) {
					spriteDirection[index] = 5 + parity * 6;
					break;
				}

				// Enters heading 5 or 11, stops at 45, fires at ages 20 and 75, and leaves
				// straight up at 100.
				if (age == 45) {
					spriteSpeed[index] = 0;
					break;
				}

				if (age == 100) {
					spriteSpeed[index] = 512;
					spriteDirection[index] = 0;
				}
				break;

			case 22:
			case 23:
				spriteFrameIndex[index] = 21 + ((age >> 2) & 3);

				if (age != 30 && age != 45) {
					break;
				}

				spawnAimedShot(spriteX[index] + 131072, spriteY[index] + 131072, 3932160, playerY + 327680);
				spriteDirection[index] += 1 - (parity << 1);
				break;

			case 24:
			case 25:
				// Animates only while the heading is a multiple of 4.
				spriteFrameIndex[index] = 25 + (((spriteDirection[index] & 3) == 0 ? (age >> 2) % 3 : 0));

				if (age >= 20 && (age & 7) == 0) {
					spawnAimedShot(spriteX[index] + 131072, spriteY[index] + 131072, 3932160, playerY + 327680);
				}

				if ((age & 3) != 0) {
					break;
				}

				if (((age < 48 || age > 60) && (age < 96 || age > 124) && (age < 148 || age > 176)
						&& (age < 200 || age > 212))) {
					break;
				}

				spriteDirection[index] -= 1 - (parity << 1);
				break;

			case 27:
				spriteFrameIndex[index] = 28 + ((age >> 2) & 3);

				if (age >= 20 && (age & 7) == 0) {
					spawnAimedShot(spriteX[index] + 131072, spriteY[index] + 131072, 3932160, playerY + 327680);
				}

				if (age == 0) {
					spriteDirection[index] = 10;
					break;
				}

				// Turns one step every 4 updates between ages 40 and 100, which is 16 steps, a
				// full circle.
				if ((age & 3) == 0 && age >= 40 && age <= 100) {
					spriteDirection[index]++;
				}
				break;

			case 29:
				if (age >= 50) {
					spriteFrameIndex[index] = 32 + ((age >> 2) & 3);
				}

				if (age >= 20 && (age & 7) == 0) {
					spawnAimedShot(spriteX[index] + 131072, spriteY[index] + 131072, 3932160, playerY + 327680);
				}

				if (age == 0) {
					spriteFrameIndex[index] = 32;
					spriteDirection[index] = 9;
					break;
				}

				if (age == 55) {
					spriteSpeed[index] = 0;
					break;
				}

				if (age == 75) {
					spriteDirection[index] = 0;
					spriteSpeed[index] = 512;
				}
				break;

			case 31:
				if (age >= 20 && (age & 7) == 0) {
					spawnAimedShot(spriteX[index] + 131072, spriteY[index] + 131072, 3932160, playerY + 327680);
				}

				if (age == 0) {
					spriteFrameIndex[index] = 36;
					break;
				}

				if (((age & 7) == 0 && (age >= 24 && age <= 48 || age >= 152 && age <= 176))
						|| ((age & 3) == 0 && (age >= 64 && age <= 92 || age >= 108 && age <= 136))) {
					spriteDirection[index]++;
				}
				break;

			case 33:
				if (age == 0) {
					spriteDirection[index] = 5;
					spriteFrameIndex[index] = 37;
				}

				if (age >= 20 && (age & 7) == 0) {
					spawnAimedShot(spriteX[index] + 131072, spriteY[index] + 131072, 3932160, playerY + 327680);
				}

				if ((age & 1) != 0) {
					break;
				}

				if ((age >= 20 && age <= 30) || (age >= 80 && age <= 90)) {
					spriteDirection[index]++;
					break;
				}

				if ((age >= 50 && age <= 60) || (age >= 110 && age <= 120)) {
					spriteDirection[index]--;
				}
				break;

			case 35:
				if (age >= 20 && (age & 7) == 0) {
					spawnAimedShot(spriteX[index] + 131072, spriteY[index] + 131072, 3932160, playerY + 327680);
				}

				if (age == 0) {
					spriteFrameIndex[index] = 38;
					break;
				}

				if ((age & 1) != 0) {
					break;
				}

				if ((age >= 44 && age <= 54) || (age >= 98 && age <= 108) || (age >= 152 && age <= 162)) {
					spriteDirection[index]--;
					break;
				}

				if (age >= 206 && age <= 208) {
					spriteDirection[index]++;
				}
				break;

			case 37:
				if (age >= 40 && (age & 7) == 0) {
					spawnAimedShot(spriteX[index] + 131072, spriteY[index] + 131072, 3932160, playerY + 327680);
				}

				if (age == 0) {
					spriteDirection[index] = 6;
					spriteFrameIndex[index] = 39;
					break;
				}

				// Changes heading every 60 updates.
				if (age == 38) {
					spriteDirection[index] = 12;
					break;
				}

				if (age == 98) {
					spriteDirection[index] = 3;
					break;
				}

				if (age == 158) {
					spriteDirection[index] = 9;
					break;
				}

				if (age == 218) {
					spriteDirection[index] = 15;
				}
				break;
			}

			int state = spriteState[index];

			// during the boss fight enemies turn into stationary shooters
			if (bossTimer != 0 && ((stage + (sceneTimer >> 10)) < 10) && (state & 3840) == 768) {
				spriteState[index] = (state & -256) | 4;

				if (spriteAge[index] == 0) {
					spriteDirection[index] = 5 + (random.nextInt() >>> 1) % 7;
				}
			}

			spriteAge[index]++;
		}

		for (int index = 18; index >= 0; index--) {
			if (spriteState[index] != 0) {
				int direction = spriteDirection[index];
				int speed = spriteSpeed[index];
				// For example, speed 512 heading 8 adds 65536 x 512 >> 8 = 131072, which is 2 px
				// down per update.
				spriteX[index] += ((sinTable[direction & 15] * speed) + scrollDx) >> 8;
				spriteY[index] += (sinTable[(direction + 4) & 15] * speed) >> 8;

				// Any sprite more than 8 px above or below the board is freed.
				if (spriteY[index] > 7864320 || spriteY[index] < -524288) {
					spriteState[index] = 0;
				}

				// Without a boss, live enemies that leave sideways wrap by 128 px; everything else
				// is freed.
				if (spriteX[index] > 7864320) {
					if (bossTimer == 0 && (spriteState[index] & 3840) == 768) {
						spriteX[index] -= 8388608;
					} else {
						spriteState[index] = 0;
					}
				} else if (spriteX[index] < -524288) {
					if (bossTimer == 0 && (spriteState[index] & 3840) == 768) {
						spriteX[index] += 8388608;
					} else {
						spriteState[index] = 0;
					}
				}
			}
		}

		scrollX += scrollDx >> 8;
		scrollY += (scrollSpeed << 16) >> 8;

		if (scrollX > 8912896) {
			scrollX -= 8912896;
		} else if (scrollX < 0) {
			scrollX += 8912896;
		}

		// The bomb is pushed down with the scroll on top of its own motion, so it lands on the
		// ground under its path.
		spriteY[17] += (scrollSpeed << 16) >> 8;

		// The boss descends to 20 px, eases toward x 60 px at half a pixel per update, follows
		// steering, and is clamped to 24..96 px.
		if (bossTimer != 0) {
			if (bossY <= 1310720) {
				bossY += 65536;
			}

			if (bossX < 3932160) {
				bossX += 32768;
			}

			if (bossX > 3932160) {
				bossX -= 32768;
			}

			bossTimer++;

			if (bossTimer >= 100) {
				bossTimer = 60;
			}

			bossX += scrollDx >> 8;

			if (bossX < 1572864) {
				bossX = 1572864;
			} else if (bossX > 6291456) {
				bossX = 6291456;
			}
		}
	}

	/**
	 * Quantises the direction to a target into the 16 table headings, adds random jitter, and
	 * queues an enemy shot whose slot count and speed grow with stage and time.
	 */
	private final void spawnAimedShot(int srcX, int srcY, int dstX, int dstY) {
		int dx = dstX - srcX;
		int dy = dstY - srcY;
		int absDx = dx >= 0 ? dx : -dx;
		int absDy = dy >= 0 ? dy : -dy;
		int direction;

		// A gap under one pixel on both axes fires straight down. Passing this test also makes the
		// larger axis at least 1 px, so the divisions below never divide by zero.
		if ((absDx >> 16) + (absDy >> 16) == 0) {
			direction = 8;
		} else {
			int spread;

			// The minor-to-major ratio in 16.16 against two thresholds gives 0, 1 or 2 steps off
			// the major axis.
			if (absDx > absDy) {
				int ratio = absDy / (absDx >> 16);

				if (ratio < 13035) {
					spread = 0;
				} else if (ratio < 43789) {
					spread = 1;
				} else {
					spread = 2;
				}
			} else {
				int ratio = absDx / (absDy >> 16);

				if (ratio < 13035) {
					spread = 4;
				} else if (ratio < 43789) {
					spread = 3;
				} else {
					spread = 2;
				}
			}

			// For example, a target 40 px straight below gives ratio 0 and spread 4, so the
			// direction is 12 - 4 = 8, which is down.
			if (dx < 0) {
				direction = 4 + (dy < 0 ? -spread : spread);
			} else {
				direction = 12 + (dy < 0 ? spread : -spread);
			}
		}

		// (2 - r % 5) >> 1 with r from 0 to 4 gives +1, 0, 0, -1, -1, so shots stray one step in
		// three cases out of five.
		int shotDirection = direction + (2 - (random.nextInt() >>> 1) % 5 >> 1);
		// The level rises by one per 1024 updates of flight. Stage 0 uses shot slots 0..2 at speed
		// 292; from level 5, slots 0..6 are used and each further level adds 16 speed, up to 16
		// times.
		int level = stage + (sceneTimer >> 10);
		int slotCount = level + 2;
		int speedBonus;

		if (slotCount >= 7) {
			slotCount = 6;
			level -= 5;
			speedBonus = level > 16 ? 16 : level;
		} else {
			speedBonus = 0;
		}

		addSprite(0, slotCount, srcX, srcY, 292 + 16 * speedBonus, shotDirection, 10, 1024);
	}

	/**
	 * Draws the background, tiles, boss, sprites, player, the landing or bomb marker and the score
	 * into the board, then blanks everything outside it.
	 */
	private final void paintScene(Graphics graphics, Image[] images) {
		graphics.lock();
		graphics.setColor(Graphics.getColorOfRGB(203, 79, 15));
		if (sceneState >= 7) {
			graphics.fillRect(boardLeft, boardTop, 120, 120);
		} else {
			// Past 898 px of course, a band of the first colour grows from the top, one pixel per
			// pixel scrolled.
			int groundHeight = (scrollY >> 16) - 898;
			if (groundHeight > 0) {
				graphics.fillRect(boardLeft, boardTop, 120, groundHeight);
			} else {
				groundHeight = 0;
			}
			if (120 > groundHeight) {
				graphics.setColor(Graphics.getColorOfRGB(35, 59, 239));
				graphics.fillRect(boardLeft, boardTop + groundHeight, 120, 120 - groundHeight);
			}
		}
		for (int index = 19; index >= 0; index--) {
			if (tileKind[index] != 0) {
				int tileY = scrollY + tileDy[index] >> 16;
				// Tiles that have scrolled below the board are freed while drawing, so drawing
				// also recycles tile slots.
				if (tileY >= 120) {
					tileKind[index] = 0;
				} else {
					int tileX = (scrollX + tileDx[index]) >> 16;
					if (tileX >= 120) {
						tileX -= 136;
					}
					graphics.drawImage(images[tileKind[index] & 65535], boardLeft + tileX, boardTop + tileY);
				}
			}
		}
		if (bossTimer != 0) {
			graphics.drawImage(images[50], boardLeft + (bossX >> 16) - 16, boardTop + (bossY >> 16) - 7);
			if (bossTimer >= 80) {
				graphics.drawImage(images[51], boardLeft + (bossX >> 16) - 1, boardTop + (bossY >> 16) - 1);
			}
		}
		for (int index = 18; index >= 0; index--) {
			if (spriteState[index] != 0) {
				int frame = spriteFrameIndex[index];
				// Slot 17 is drawn as two images side by side, with a wider pair while its frame
				// is 6.
				if (index == 17) {
					int drawX = boardLeft + (spriteX[index] >> 16) + frameOffsets[frame][0];
					int drawY = boardTop + (spriteY[index] >> 16) + frameOffsets[frame][1];
					if (frame == 6) {
						graphics.drawImage(images[6], drawX - 6, drawY);
						graphics.drawImage(images[6], drawX + 2, drawY);
					} else {
						graphics.drawImage(images[7], drawX - 1, drawY);
						graphics.drawImage(images[7], drawX + 1, drawY);
					}
				} else {
					graphics.drawImage(images[frame], boardLeft + (spriteX[index] >> 16) + frameOffsets[frame][0], boardTop
							+ (spriteY[index] >> 16) + frameOffsets[frame][1]);
				}
			}
		}
		int playerDrawX = boardLeft + 55;
		int playerDrawY = boardTop + (playerY >> 16);
		// After a hit or an ended landing, frames 8 and 9 play for 8 timer counts each, and then
		// the player is no longer drawn.
		if (sceneState == 6 || sceneState == 10) {
			if (sceneTimer < 16) {
				graphics.drawImage(images[8 + (sceneTimer >> 3)], boardLeft + 55 - 1, boardTop + (playerY >> 16));
			}
		} else {
			graphics.drawImage(images[playerFrame], playerDrawX + frameOffsets[playerFrame][0], playerDrawY + frameOffsets[playerFrame][1]);
		}
		if (sceneState == 8 || sceneState == 10) {
			// Below 128 px of landing scroll, image 42 or 41 shows whether scrollX + 8 px lies
			// within 60..128 px. Later, a marker moves across a gauge by depth (0..39 px) and
			// rises as dropHeight falls.
			if (scrollY < 8388608) {
				int markerX = scrollX + 524288;
				graphics.drawImage(images[markerX <= 8388608 && markerX >= 3932160 ? 42 : 41], boardLeft + 56, boardTop + 40);
			} else {
				graphics.drawImage(images[43], boardLeft + 32, boardTop + 20);
				int depth = scrollY >> 16;
				depth = depth < 195 ? 195 : depth;
				graphics.drawImage(images[6], boardLeft + 32 + 6 + ((depth - 195) * 39) / 133, boardTop + 20 + 3 + (15 - (dropHeight >> 16)));
			}
		} else if (sceneState == 5 && spriteState[17] == 0) {
			graphics.drawImage(images[40], playerDrawX + 1, playerDrawY - 45);
		}
		graphics.setColor(Graphics.getColorOfName(7));
		graphics.drawString("SCORE " + score, boardLeft, boardTop + 12);
		graphics.drawString("L " + targetsBombed, boardLeft + 96 - 1, boardTop + 120 - 1);
		int rightEdge = canvasWidth - boardLeft;
		int bottomEdge = canvasHeight - boardTop;
		// mask everything outside the 120x120 board
		graphics.setColor(Graphics.getColorOfName(0));
		graphics.fillRect(0, 0, rightEdge, boardTop);
		graphics.fillRect(rightEdge, 0, boardLeft, bottomEdge);
		graphics.fillRect(0, boardTop, boardLeft, bottomEdge);
		graphics.fillRect(boardLeft, bottomEdge, rightEdge, boardTop);
		graphics.unlock(true);
	}

	/**
	 * Handles key presses only (event type 0) by setting flags and sceneState, which the run loop
	 * acts on during its next pass.
	 */
	public void processEvent(int eventType, int eventCode) {
		if (eventType == 0) {
			switch (sceneState) {
			case 2:
				switch (eventCode) {
				case 22:
					IApplication.getCurrentApp().terminate();
					break;

				case 20:
					super.setSoftLabel(0, null);

					// The second soft label shows the current mute state.
					if (soundFlags <= 1) {
						super.setSoftLabel(1, "\u266a\u25cb");
					} else {
						super.setSoftLabel(1, "\u266a\u00d7");
					}

					sceneState = 3;
					break;

				case 21:
					sendRequested = 1;
					break;
				}
				break;
			case 4:
				if (eventCode == 21) {
					saveRequested = 1;
				}

				break;
			case 5:
				if (eventCode == 20 || eventCode == 5) {
					fireRequested = 1;
				}

				break;
			}

			// Code 21 toggles pause only in flight or landing; resuming replays the current track
			// through playSound(-1).
			if ((sceneState == 5 || sceneState == 8) && eventCode == 21) {
				paused ^= 1;

				if (paused == 0) {
					super.setSoftLabel(0, "\u4e2d\u65ad");
					playSound(-1);
				} else {
					super.setSoftLabel(0, "\u518d\u958b");
					stopSound();
				}
			}

			// Mute toggles from scene 3 on. A track playing at that moment moves to 17 and stops,
			// so unmuting from 17 restarts it; the low nibble is kept either way.
			if (sceneState >= 3 && eventCode == 22) {
				if (soundFlags <= 1) {
					if (soundFlags == 1) {
						soundFlags = 17;
						audioPresenter.stop();
					}

					soundFlags = 16 | soundFlags & 15;
					super.setSoftLabel(1, "\u266a\u00d7");
				} else {
					if (soundFlags == 17) {
						audioPresenter.play();
					}

					soundFlags = 0 | soundFlags & 15;
					super.setSoftLabel(1, "\u266a\u25cb");
				}
			}
		}
	}

	/**
	 * Writes 23 bytes from position 11 in little-endian order, then writes 'E' at position 10. The
	 * flag is written last, so an interrupted save never looks valid.
	 */
	private static void saveProgress() {
		try {
			OutputStream outputstream = Connector.openOutputStream("scratchpad:///0;pos=11");
			outputstream.write(lives);
			outputstream.write(lives >> 8);
			outputstream.write(targetsBombed);
			outputstream.write(stage);
			outputstream.write(stage >> 8);
			outputstream.write(stage >> 16);
			outputstream.write(stage >> 24);
			outputstream.write(score);
			outputstream.write(score >> 8);
			outputstream.write(score >> 16);
			outputstream.write(score >> 24);
			outputstream.write(scoreGoal);
			outputstream.write(scoreGoal >> 8);
			outputstream.write(scoreGoal >> 16);
			outputstream.write(scoreGoal >> 24);
			outputstream.write(scrollY);
			outputstream.write(scrollY >> 8);
			outputstream.write(scrollY >> 16);
			outputstream.write(scrollY >> 24);
			outputstream.write(progressCounter);
			outputstream.write(progressCounter >> 8);
			outputstream.write(progressCounter >> 16);
			outputstream.write(progressCounter >> 24);
			outputstream.close();
			OutputStream flagOutput = Connector.openOutputStream("scratchpad:///0;pos=10");
			flagOutput.write('E');
			flagOutput.close();
		} catch (Exception _ex) {
		}
	}

	/**
	 * Restores the state only when byte 10 is 'E' (69), then clears the flag, so a save can be
	 * resumed once. The result is ignored by the caller.
	 */
	private static boolean loadProgress() {
		try {
			InputStream inputstream = Connector.openInputStream("scratchpad:///0;pos=10");
			if (inputstream.read() != 69) {
				inputstream.close();
				return false;
			}
			lives = inputstream.read();
			lives += inputstream.read() << 8;
			targetsBombed = inputstream.read();
			stage = inputstream.read();
			stage += inputstream.read() << 8;
			stage += inputstream.read() << 16;
			stage += inputstream.read() << 24;
			score = inputstream.read();
			score += inputstream.read() << 8;
			score += inputstream.read() << 16;
			score += inputstream.read() << 24;
			scoreGoal = inputstream.read();
			scoreGoal += inputstream.read() << 8;
			scoreGoal += inputstream.read() << 16;
			scoreGoal += inputstream.read() << 24;
			scrollY = inputstream.read();
			scrollY += inputstream.read() << 8;
			scrollY += inputstream.read() << 16;
			scrollY += inputstream.read() << 24;
			progressCounter = inputstream.read();
			progressCounter += inputstream.read() << 8;
			progressCounter += inputstream.read() << 16;
			progressCounter += inputstream.read() << 24;
			inputstream.close();
			OutputStream outputstream = Connector.openOutputStream("scratchpad:///0;pos=10");
			outputstream.write(0);
			outputstream.close();
		} catch (Exception _ex) {
			return false;
		}
		return true;
	}

	/**
	 * Draws one line at the centre, shifted 3 px per offsetX and 6 px per offsetY step (offsetY -1
	 * is 6 px below centre), optionally clearing first, then blocks for waitTime ms.
	 */
	private final void showMessage(String message, int offsetX, int offsetY, int clearScreen, int waitTime) {
		Graphics graphics = super.getGraphics();
		graphics.setFont(smallFont);
		graphics.lock();

		if (clearScreen != 0) {
			graphics.setColor(Graphics.getColorOfName(0));
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		}

		graphics.setColor(Graphics.getColorOfName(7));
		graphics.drawString(message, canvasWidth / 2 + 3 * offsetX, canvasHeight / 2 + 6 * (offsetY + 2));
		graphics.unlock(true);

		if (waitTime > 0) {
			try {
				Thread.sleep(waitTime);
			} catch (Exception _ex) {
			}
		}
	}

	/**
	 * Returns the first byte of the reply. It returns 0 when an exception occurs, after closing
	 * what was opened and showing an error for 2 s.
	 */
	private final int fetchStatus(String url) {
		HttpConnection httpconnection = null;
		InputStream inputstream = null;
		int status = 0;
		showMessage("\u901a\u4fe1\u4e2d", -6, -1, 1, 0);

		try {
			httpconnection = (HttpConnection) Connector.open(url, Connector.READ, true);
			httpconnection.setRequestMethod("GET");
			httpconnection.connect();
			inputstream = httpconnection.openInputStream();
			status = inputstream.read();
			inputstream.close();
			httpconnection.close();
		} catch (Exception exception) {
			try {
				if (inputstream != null) {
					inputstream.close();
				}
				if (httpconnection != null) {
					httpconnection.close();
				}
			} catch (Exception _ex) {
			}
			showMessage("\u901a\u4fe1\u30a8\u30e9\u30fc", -10, -1, 1, 2000);
		}

		return status;
	}

	/**
	 * Left empty because all drawing goes through lock and unlock in the run loop.
	 */
	public void paint(Graphics g) {
	}

	/**
	 * A negative index keeps the current track. Playback starts only from state 0, so it stays
	 * silent while muted, and the low nibble becomes 1 even when muted.
	 */
	private final void playSound(int newSoundIndex) {
		if (newSoundIndex >= 0) {
			soundIndex = newSoundIndex;
			audioPresenter.setSound(sounds[soundIndex]);
		}

		if (soundFlags == 0) {
			audioPresenter.play();
		}

		soundFlags = soundFlags & 240 | 1;
	}

	/**
	 * Stops the presenter only in state 1; a muted 17 becomes 16 without a presenter call.
	 */
	private final void stopSound() {
		if (soundFlags == 1) {
			soundFlags = 0;
			audioPresenter.stop();
		}

		soundFlags = soundFlags & 240 | 0;
	}

	/**
	 * Acts only while a track is audibly playing. When track 1 ends, track 2 is set and falls
	 * through to play. Track 3 plays once, and any other track is replayed from the start.
	 */
	public void mediaAction(MediaPresenter mediapresenter, int action, int subIndex) {
		if (soundFlags == 1) {
			switch (action) {
			case AudioPresenter.AUDIO_COMPLETE:
				if (soundIndex == 1) {
					soundIndex = 2;
					audioPresenter.setSound(sounds[soundIndex]);
				} else {
					if (soundIndex == 3) {
						return;
					}
				}
			case 2:
				mediapresenter.play();
				break;
			}
		}
	}
}
