/*
 * Runs a single-threaded game on a 128 by 128 canvas as a frame loop of about 125 ms, steered by
 * one integer state code. Codes below 4096 cover boot, splash, play and level results, codes from
 * 4096 are menu choices, and codes from 5120 are mission briefings and level loads. Each frame,
 * run calls advanceState when the code needs a screen change, updateFrame feeds keys to the menu
 * or to the scene, the objects and the actors and then reads back a new code, and render paints
 * everything. Level data is split into screen cells of 192 by 208 world units, and the camera
 * scrolls within one cell. Crossing into another cell swaps in that cell's spawn group, and a
 * small record store holds save data.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameLoop implements Runnable {
	// slot count of each group
	private static final int SLOTS = 5;
	private static Operation midlet = null;
	protected static KeyInputCanvas gameCanvas = null;
	private static SoundPlayer audio = null;
	protected static TileMap tileMap;
	/**
	 * run keeps looping only while the running thread is this one, so setting it to null
	 * (releaseResources) or replacing it (startThread) ends the old loop at its next check.
	 */
	private volatile Thread thread = null;
	private volatile int sleepTime = 0;
	public static volatile boolean paused = false;
	private volatile boolean needsRedraw = false;
	/**
	 * Shared state code. -4 is boot, -2 is splash, -1 and 0 are interactive, 1 to 9 are level
	 * results, 4096 and up are menu choices, and 5120 and up are briefings and loads.
	 */
	private static volatile int state;
	/**
	 * Remembers which briefing (5120, 5121 or 5122) was shown, so that state 5123 loads the
	 * matching mission.
	 */
	private volatile int missionId;
	/**
	 * Grows by 125 each frame in waiting states; at 3000 (24 frames, about three seconds) run
	 * advances the state, and onKeyPressed can push it past that early.
	 */
	private volatile int splashTimer = 0;
	public static volatile int difficulty;
	public static volatile int level;
	/**
	 * Set to true by the continue path (4353) and to false by the story path (4354). loadLevel
	 * reads it to choose between the saved level and a fresh level 1, and clears it when done.
	 */
	private volatile boolean newGame = false;
	private boolean soundLoaded = false;
	/**
	 * Display list painted by render. Only the first objectCount entries are live, and removals
	 * are queued in removals until flushRemovals compacts the list.
	 */
	private static SceneNode[] objects;
	private static SceneNode[] removals;
	protected static PlayLevel scene;
	private static int objectCount;
	private static int removeCount;
	private static int maxObjects;
	/**
	 * Pool built by buildActorPool. Only the first actorCount entries are active, and
	 * loadSpawnGroup and spawnNextWave reconfigure entries in place instead of allocating new
	 * ones.
	 */
	public static WorldObject[] actors;
	protected static int actorCount = 0;
	private SceneNode[] menuItems;
	private ImageSprite planbImage;
	private ImageSprite splashImage;
	private boolean clearBackground;
	/**
	 * Per cell [column][row], the five-byte type 29 records from the level file; spawnNextWave
	 * uses their first four values as position data and the fifth as facing.
	 */
	private static int[][][][] spawnPoints;
	/**
	 * Enemies still allowed in the current cell. loadSpawnGroup starts it at 5 minus the type 24
	 * and 25 records present, each wave spawn takes one, and clearSpawn gives one back.
	 */
	public static int spawnBudget;
	/**
	 * Index of the next enemy wave. releaseResources resets it, loadProgress restores it, and
	 * spawnNextWave holds it at 9 once reached.
	 */
	public static int spawnPhase = 0;
	public static boolean noise = false;
	/**
	 * -1 means idle. explode sets it to 50, updateFrame counts it down once per frame, and at 0 it
	 * clears noise and goes back to -1.
	 */
	public static int noiseTimer = -1;
	/**
	 * -1 means no timer. loadLevel sets it to 2099 for the last bunker level, and updateFrame
	 * decrements it while it is positive.
	 */
	public static int countdown = -1;
	protected static int shotInterval = 6;
	protected static int soldierHealth = 1;
	private static int[][][][] spawnGroups;
	/**
	 * Current screen cell. Column = x / 192 and row = y / 208 in world units, and each cell has
	 * its own spawn group.
	 */
	protected static int screenCol;
	protected static int screenRow;
	/**
	 * Cell grid bounds taken from spawnGroups in buildActorPool; scrollCamera ignores moves to a
	 * column or row at or past them.
	 */
	private static int columnCount;
	private static int rowCount;
	/**
	 * Frames left in a cell transition. -1 means none; scrollCamera sets it to 3, and while it is
	 * at or above 0 the world is not updated and render covers the screen in black.
	 */
	private int scrollWait = -1;
	/**
	 * Vertical camera mode chosen in scrollCamera: 0 scrolls down, 1 scrolls up, and -1 stops
	 * after reaching a cell edge. It is static, so it persists across frames and levels.
	 */
	private static int moveDirection;
	private boolean verticalMoved;
	public static int doorTile;
	public static int barrierTile;
	protected static volatile boolean overlayActive = false;
	protected static boolean warnedAtBarrier = false;
	/**
	 * Reference count for openRecords and closeRecords; the store closes only when the count
	 * returns to zero.
	 */
	private static int recordUsers = 0;
	private static RecordStore recordStore = null;
	/**
	 * True when openRecords has just filled an empty store with placeholder records; until
	 * saveRecord clears it, releaseResources deletes the store again.
	 */
	private static boolean firstRun = false;
	private Image loadingImage = null;
	private boolean showLoading = false;
	public static volatile AnimatedSprite menu = null;
	private int selectedOption = 0;
	protected static int[] slotMasks = {13, 13, 13, 13, 13, 62914575, 15, 15, 15, 15, 15, 4202527, 15, 4440079, 4440079,
			4202527, 8223, 5775391, 2105375, 2105375, 786447, 4202527, 67117087, 15, 8191, 8191, 8191, 67109407,
			67109407};

	/**
	 * Leaves state at -4 so the first run iteration performs the boot step. The loop itself only
	 * turns once startThread has assigned thread.
	 */
	public GameLoop(Operation midletIn, KeyInputCanvas canvasIn) {
		GameLoop.midlet = midletIn;
		GameLoop.gameCanvas = canvasIn;
		splashTimer = 0;
		menu = null;
		objects = new SceneNode[SLOTS * 2];
		removals = new SceneNode[SLOTS * 2];
		objectCount = 0;
		removeCount = 0;
		state = -4;
		loadingImage = Operation.loadImage("/loading.png");
	}

	/**
	 * Each pass takes one frame. It handles the one-time boot, advances the state when the code
	 * calls for it, updates, repaints, and then sleeps out the rest of 125 ms. Any exception ends
	 * the loop without a message.
	 */
	public final void run() {
		try {
			while (Thread.currentThread() == thread) {
				long startTime = System.currentTimeMillis();
				// Boot step: shows the splash before loading the graphics pack so that something
				// is on screen during the load, then hands over to the splash wait at -2.
				if (state == -4) {
					clearObjects();
					splashImage = new ImageSprite("/splashimage.png", 0, 50);
					gameCanvas.repaint();
					gameCanvas.serviceRepaints();
					Operation.loadPack("/gfx.set");
					audio = new SoundPlayer();
					planbImage = new ImageSprite("/planb.png", 0, 128);
					// Centers the image horizontally at x = 64 - width / 2 and puts its bottom
					// edge on y = 128, the bottom of the 128-pixel screen.
					planbImage.setPosX(64 - (planbImage.getWidth() / 2));
					planbImage.setPosY(128 - planbImage.getHeight());
					addObject(planbImage);
					audio.playSound(6);
					state = -2;
				}

				// The interactive codes 0 and -1 are driven by updateFrame alone. The result codes
				// 1, 2, 3 and 9 and every code from 4096 are acted on at once, and the rest wait
				// on splashTimer.
				if (!paused && (state != 0) && (state != -1)) {
					if ((state < 4096) && (state != 2) && (state != 3) && (state != 1) && (state != 9)) {
						if (splashTimer < 3000){
							gameCanvas.repaint();
							splashTimer = splashTimer + 125;
						} else{
							advanceState();
						}
					} else {
						advanceState();
					}
				}

				updateFrame();

				if (gameCanvas.isShown()) {
					gameCanvas.repaint();
					gameCanvas.serviceRepaints();
					// Unpauses automatically once the canvas is visible again while the main menu
					// is up.
					if (paused && (state == -1)) {
						resumeGame(true);
					}
				}
				// one frame lasts about 125 ms
				sleepTime = (int)((125L - (System.currentTimeMillis() - startTime)));
				// For example, a frame that took 40 ms sleeps 85 ms. When 6 ms or less remain, the
				// thread only yields so that the next frame is not delayed further.
				if (sleepTime > 6) {
					Operation.sleep(sleepTime);
				} else {
					Thread.yield();
				}
			}
		} catch (Exception _ex) {
		}
	}

	/**
	 * Runs only when not paused and either the state is interactive (-1 or 0) or a menu exists. If
	 * the canvas is hidden after a drawn frame, it pauses instead.
	 */
	public final void updateFrame() {
		if (!paused && ((state == -1) || (state == 0) || (menu != null))) {
			if (gameCanvas.isShown()) {
				// Pressed keys are consumed here once per frame, so the menu, the scene, the
				// objects and the actors all see the same pressed and held bits.
				int pressed = gameCanvas.consumePressedKeys();
				int held = gameCanvas.getHeldKeys();

				needsRedraw = true;

				if (menu != null) {
					menu.update(pressed, held);
				} else if ((pressed & 0x60000000) != 0) {
					returnToMenu();
					return;
				}

				synchronized (this) {
					// The world advances only with no menu or on the main menu state -1. An open
					// in-game menu therefore freezes the scene while still taking input.
					if ((menu == null) || (state == -1)) {
						// Camera scrolling runs before scene.update so that the scene sees the
						// scroll position of this frame.
						if (scrollWait < 0) {
							if (scene != null) {
								if (tileMap != null) {
									scrollCamera();
								}
								scene.update(pressed, held);
							}
							for (int idx = 0; idx < objectCount; idx++) {
								objects[idx].update(pressed, held);
							}
							for (int idx = 0; idx < actorCount; idx++) {
								actors[idx].update(pressed, held);
							}
							if (noiseTimer > 0) {
								noiseTimer--;
							} else if (noiseTimer == 0) {
								noise = false;
								noiseTimer = -1;
							}
							if (countdown > 0) {
								countdown--;
							}
						} else if (scrollWait == 0) {
							if (scene != null) {
								scene.setHidden(false);
							}
							scrollWait = -1;
						} else {
							scrollWait--;
						}
						if (overlayActive) {
							pauseGame();
						}
					}

					// Applies removals queued by the updates above before any object is asked for
					// its state.
					flushRemovals();

					if (menu != null){
						state = menu.getState();
					} else {
						if (scene != null) {
							state = scene.getState();
						}
						for (int idx = 0; idx < objectCount; idx++) {
							// The highest code wins. For example, with the scene at 0 and one
							// object reporting 4096, the frame ends with state 4096.
							state = Math.max(state, objects[idx].getState());
						}
					}

					flushRemovals();
				}

				// A new result code from 1 to 4095 restarts splashTimer, so codes 4 to 8 are held
				// for 24 frames before run advances them.
				if ((state > 0) && (state < 4096)) {
					splashTimer = 0;
					return;
				}
			} else if (needsRedraw) {
				pauseGame();
			}
		}
	}

	/**
	 * Acts on the current state code and usually leaves it at -1 or 0 with a new menu or scene in
	 * place. With no menu and a code below 1 (such as -2 after the splash), it builds the main
	 * menu instead.
	 */
	private void advanceState() {
		if ((menu == null) && (state < 1)) {
			returnToMenu();
			return;
		}
		switch (state) {
			case -5: {
				return;
			}
			// Sets level 1 and difficulty 2, so case 9 below turns state 1 into 5120 + 2 = 5122,
			// the briefing of the third mission group.
			case 1: {
				level = 1;
				difficulty = 2;
				// fall through
			}
			case 9: {
				// Remove any active overlay and show the loading screen before we apply the new level.
				clearScreen();
				showLoading = true;
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
				Runtime.getRuntime().gc();
				Operation.sleep(100);
				// From state 9 the level increases and the same group's briefing follows. For
				// example, difficulty 1 and level 1 become level 2 and state 5120, which shows the
				// second mission text.
				if (state == 1) {
					state = 5120 + difficulty;
				} else {
					level++;
					state = 5120 + difficulty - 1;
				}
				break;
			}
			// States 3 and 4 first wipe the saved game and then share the score handling of state
			// 2.
			case 3:
			case 4: {
				deleteRecords();
				// fall through
			}
			case 2: {
				showLoading = true;
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
				Operation.clearImages();
				Operation.clearShapes();
				System.gc();
				Operation.sleep(100);
				Operation.loadPack("/gfx.set");
				Runtime.getRuntime().gc();
				Operation.sleep(100);
				clearScreen();
				int progress;
				// Requires scene to be set, because the score is read from scene.state[27]. It is
				// compared with the fifth table entry, and the entry form opens at the first slot
				// whose score it beats.
				if ((progress = scene.state[27]) > HighscoreStore.getScore(4)) {
					// Find the first highscore entry that is lower than
					// the player's score -> show the entry form
					for (int slot = 0; slot < 5; slot++) {
						if (progress > HighscoreStore.getScore(slot)) {
							// Tears down the menu, scene and actors before switching screens;
							// break only leaves the slot loop, and the outer break follows.
							HighscoreForm form = new HighscoreForm(gameCanvas, slot, progress, this, midlet);
							state = 0;
							pauseGame();
							Runtime.getRuntime().gc();
							Operation.sleep(100);
							if (menu != null) {
								menu.release();
							}
							clearObjects();
							menu = null;
							if (scene != null) {
								scene.release();
								scene = null;
							}
							tileMap = null;
							clearActors();
							flushRemovals();
							midlet.setScreen(form);
							break;
						}
					}
				} else {
					Runtime.getRuntime().gc();
					Operation.sleep(100);
					clearScreen();
					if (scene != null) {
						scene.release();
						scene = null;
					}
					tileMap = null;
					clearActors();
					flushRemovals();
					// Setting -1 first makes returnToMenu take its branch that builds the main
					// menu.
					state = -1;
					returnToMenu();
				}
				break;
			}
			// The result codes 5 to 8 share one result screen. Codes 5 to 7 drop the tile map
			// first, while 8 keeps it.
			case 5:
			case 6:
			case 7: {
				tileMap = null;
				// fall through
			}
			case 8: {
				clearScreen();
				clearBackground = true;
				scene.setHidden(true);
				releaseResources(false, false, true, false, true, false);
				showLoading = true;
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
				int menuType = 0;
				// Maps the result code to the code given to the menu bar: 5 to 2, 6 to 3, 7 to 1
				// and 8 to 9, which are the codes handled by the cases above.
				switch (state) {
				case 5:
					menuType = 2;
					break;
				case 6:
					menuType = 3;
					break;
				case 7:
					menuType = 1;
					break;
				case 8:
					menuType = 9;
					break;
				default:
					break;
				}
				menuItems = new SceneNode[1];
				menuItems[0] = new TextPanel(new String[]{ scene.buildScoreText() },
						4, -100, 120, 120, 5120,
						false, true, true, true, 8);
				menu = new AnimatedSprite("/m_menubar.png", 0,
						-100, 0, 1, 1, menuType, -5, menuType, 0,
						new boolean[]{false}, menuItems);
				showLoading = false;
				// Drops keys pressed during loading so they do not act on the new panel.
				gameCanvas.consumePressedKeys();
				break;
			}
			// Start submenu, reached from both 4096 and 4864.
			case 4096:
			case 4864: {
				clearScreen();
				addObject(splashImage);
				addObject(planbImage);
				showLoading = true;
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
				addObject(new ImageSprite("/m_start.png", 45, 50));
				try {
					// The second image is added only when hasNoSaveGame returns true; a record
					// store error leaves it out.
					if (hasNoSaveGame()) {
						addObject(new ImageSprite("/m_start_continactive.png", 47, 68));
					}
				} catch (Exception _ex) {
				}
				menu = new AnimatedSprite("/m_menubar.png", 45, 50, 8, 3, 3, 4352, 4736, -1, 1,
						new boolean[]{true, false, false}, null);
				addObject(menu);
				showLoading = false;
				state = -1;
				break;
			}
			// High score table built from four text panels: a header, the rank labels "1." to
			// "5.", the names and the scores.
			case 4097: {
				clearScreen();
				showLoading = true;
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
				if (planbImage == null) {
					planbImage = new ImageSprite("/planb.png", 0, 128);
					planbImage.setPosX(64 - (planbImage.getWidth() / 2));
					planbImage.setPosY(128 - planbImage.getHeight());
				}
				addObject(planbImage);
				String[] headers = { "Highscore" };
				String[] indexes = new String[SLOTS];
				String[] names = new String[SLOTS];
				String[] scores = new String[SLOTS];
				int[] panelSizes = { 8, 4, 8 };
				for (int idx = 0; idx < indexes.length; idx++) {
					indexes[idx] = new StringBuffer().append(String.valueOf(idx + 1)).append(".").toString();
					names[idx] = HighscoreStore.getName(idx);
					scores[idx] = String.valueOf(HighscoreStore.getScore(idx));
				}
				menuItems = new SceneNode[4];
				String[][] highscoreColumns = {headers, indexes, names, scores};
				// Each row of rowLayout supplies the second, third and fifth TextPanel arguments
				// for the matching column in highscoreColumns.
				int[][] rowLayout = {
						{4, 4, 10},
						{4, 24, 120},
						{18, 24, 120},
						{90, 24, 120}
				};
				for (int idx = 0; idx < menuItems.length; idx++) {
					menuItems[idx] = new TextPanel(highscoreColumns[idx],
							rowLayout[idx][0], rowLayout[idx][1],
							120, rowLayout[idx][2],
							0, false, false, false, true, 8);
				}
				menu = new AnimatedSprite("/m_menubar.png",
						0, -100, 0, 1, 1,
						4736, 4736, 4736, 0, new boolean[]{false}, menuItems);
				addObject(menu);
				showLoading = false;
				state = -1;
				break;
			}
			// Options screen. selectedOption becomes the bar's starting choice, so after a toggle
			// the cursor stays on the second entry.
			case 4098: {
				clearScreen();
				addObject(splashImage);
				addObject(planbImage);
				addObject(new ImageSprite("/m_opt.png", 45, 50));
				showLoading = true;
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
				// The sound-on image is drawn only while the setting is on, so the rebuilt screen
				// shows the current value.
				if (SettingsStore.isEnabled()) {
					addObject(new ImageSprite("/m_opt_sndon.png", 47, 68));
				}
				showLoading = false;
				menu = new AnimatedSprite("/m_menubar.png",
						45, 50, 8, 2, 2, 8448, -1, -1,
						selectedOption, new boolean[]{true, false, false, false}, null);
				addObject(menu);
				state = -1;
				break;
			}
			// Key help screen. Like the credits, its panel and bar both lead to 4736, which
			// returns to the main menu.
			case 4099: {
				clearScreen();
				addObject(planbImage);
				showLoading = true;
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
				String assignmentText = "Key Assignment:\n\n6: Right\n4: Left\n2: Jump\n1: Jump left\n3: Jump right\n8: Duck\n5: Fire/Stab\n0: Aim\nPound: Change Weapon\nStar: Use";
				menuItems = new SceneNode[1];
				menuItems[0] = new TextPanel(new String[]{assignmentText}, 4,
						4, 120, 120,
						4736, false, true, true, true, 8);
				menu = new AnimatedSprite("/m_menubar.png",
						0, -100, 0, 1, 1,
						4736, 4736, 4736, 0, new boolean[]{false}, menuItems);
				addObject(menu);
				state = -1;
				showLoading = false;
				break;
			}
			case 4100: {
				clearScreen();
				addObject(planbImage);
				showLoading = true;
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
				String creditsText = "Operation Plan_B\nVersion:  1.0.0\n\n(c) 2005 Sample Studio Ltd\nPublished by\nSample Studio Ltd\nstudio.example";
				menuItems = new SceneNode[1];
				menuItems[0] = new TextPanel(new String[]{creditsText},
						4, 4, 120, 120, 4736, false, true, true, true, 8);
				menu = new AnimatedSprite("/m_menubar.png", 0, -100,
						0, 1, 1, 4736, 4736, 4736, 0, new boolean[]{false}, menuItems);
				addObject(menu);
				showLoading = false;
				state = -1;
				break;
			}
			// Clears the screen before asking the midlet to quit; the return skips the trailing
			// key handling.
			case 4101: {
				clearScreen();
				midlet.quit();
				return;
			}
			// These codes share a fall-through chain: 4352 and 8448 reset the options cursor, 4608
			// also unpauses, and all of them end in 4736's return to the main menu.
			case 4352:
			case 8448: {
				selectedOption = 0;
				// fall through
			}
			case 4608: {
				resumeGame(false);
				// fall through
			}
			// Drops the scene, map and actors, then uses state -1 so that returnToMenu rebuilds
			// the main menu.
			case 4736: {
				clearScreen();
				if (scene != null) {
					scene.release();
					scene = null;
				}
				tileMap = null;
				clearActors();
				flushRemovals();
				state = -1;
				returnToMenu();
				break;
			}
			// Continue. Nothing happens unless a save exists; a null record or any other error is
			// caught, and the state is left unchanged.
			case 4353: {
				newGame = true;
				try {
					if (!hasNoSaveGame()) {
						clearScreen();
						byte[] data;
						// Record 3 holds difficulty in byte 0 and level in byte 1. Values outside
						// 0 to 3 fall back to difficulty 1 and level 1.
						if ((data = loadRecord(3))[0] < 0 || data[0] > 3 || data[1] < 0 ||  data[1] > 3) {
							difficulty = 1;
							level = 1;
						} else {
							difficulty = data[0];
							level = data[1];
						}
						// 0x1400 is 5120, so difficulties 1 to 3 give 5120, 5121 and 5122. The
						// recursive call shows that briefing at once instead of waiting a frame.
						state = 0x1400 | (difficulty - 1);
						advanceState();
					}
				} catch (Exception _ex) {}
				break;
			}
			// Fresh game: resets difficulty and level, then shows the story panel whose bar leads
			// to 5120.
			case 4354: {
				newGame = false;
				resetToStart(state);
				clearScreen();
				showLoading = true;
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
				String storyText = "Gentlemen, this is serious!\n\nSeveral nuclear warheads have been stolen from a military base. They are in General Rodriguez hands in his base in the Bolivian jungle.\nMilitary action must be taken. We are sending our best soldier to disarm Rodriguez.";
				menuItems = new SceneNode[1];
				menuItems[0] = new TextPanel(new String[]{storyText},
						4, 4, 120, 120, 5120, false, true, true, true, 8);
				menu = new AnimatedSprite("/m_menubar.png",
						0, -100, 0, 1, 1,
						5120, 4864,
						5120, 0, new boolean[]{false}, menuItems);
				addObject(menu);
				state = -1;
				showLoading = false;
				break;
			}
			case 4609: {
				resumeGame(true);
				if (menu != null) {
					menu.release();
				}
				removeObject(menu);
				flushRemovals();
				menu = null;
				System.gc();
				state = 0;
				break;
			}
			case 5120: {
				// A new game from the story path wipes any save; the continue path keeps it.
				if (!newGame){
					deleteRecords();
				}
				missionId = 5120;
				clearScreen();
				showLoading = true;
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
				String levelInfo = "MISSION 1\n\nReached combat zone!\nYour contact is waiting with a truck for you,...\nfight your way through!";
				// Level 1 also discards the old scene and map so that loadLevel takes its full
				// reload path.
				switch(level){
					case 1:
						tileMap = null;
						if (scene != null) {
							scene.release();
							scene = null;
						}
					break;
					case 2:
						levelInfo = "MISSION 2\n\nWeaken your enemies!\nMine as many trucks and supply stores as you can.";
					break;
					case 3:
						levelInfo = "MISSION 3\n\nYour activities have been noticed.\nSearch detachments are hard on your heels!";
					break;
				}
				menuItems = new SceneNode[1];
				menuItems[0] = new TextPanel(new String[]{levelInfo},
						4, -100, 120, 120, 5120, false, true, true, true, 8);
				menu = new AnimatedSprite("/m_menubar.png",
						0, -100, 0, 1, 1,
						5123, -5, 5123,
						0, new boolean[]{false}, menuItems);
				addObject(menu);
				state = -1;
				showLoading = false;
			break;
			}
			case 5121: {
				missionId = 5121;
				clearScreen();
				showLoading = true;
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
				String levelInfo = "";
				switch(level){
					case 2:
						levelInfo = "";
					break;
					case 3:
						levelInfo = "";
					break;
				}
				menuItems = new SceneNode[1];
				menuItems[0] = new TextPanel(new String[]{levelInfo},
						4, -100, 120, 120, 5120, false, true, true, true, 8);
				menu = new AnimatedSprite("/m_menubar.png",
						0, -100, 0, 1, 1,
						5123, -5, 5123,
						0, new boolean[]{false}, menuItems);
				addObject(menu);
				state = -1;
				showLoading = false;
				break;
			}
			case 5122: {
				missionId = 5122;
				clearScreen();
				showLoading = true;
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
				String levelInfo = "MISSION 4\n\nFind the laboratory and free the kidnapped scientists.";
				switch(level){
					case 2:
						levelInfo = "MISSION 5\n\nThere is just one thing left to do:\nDestroy the nuclear missiles and put an end to this whole thing!";
					break;
					case 3:
						levelInfo = "MISSION 6\n\nThe countdown begins. Arm yourself to the teeth and shoot your way out!";
					break;
				}
				menuItems = new SceneNode[1];
				menuItems[0] = new TextPanel(new String[]{levelInfo},
						4, -100, 120, 120, 5120, false, true, true, true, 8);
				menu = new AnimatedSprite("/m_menubar.png",
						0, -100, 0, 1, 1,
						5123, -5, 5123,
						0, new boolean[]{false}, menuItems);
				addObject(menu);
				state = -1;
				showLoading = false;
				break;
			}
			// Loads the mission chosen by the last briefing. Sounds are reset only the first time,
			// and the pauses with gc give the runtime time to free memory between heavy steps.
			case 5123: {
				clearScreen();
				showLoading = true;
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
				if (!soundLoaded) {
					soundLoaded = true;
					audio.resetSounds();
					Runtime.getRuntime().gc();
					Operation.sleep(100);
				}
				Runtime.getRuntime().gc();
				Operation.sleep(100);
				loadLevel(missionId);
				showLoading = false;
				state = 0;
				break;
			}
			// openOptions sets state 4098, so the options screen is rebuilt on the next advance
			// and shows the toggled setting.
			case 8447:
			case 8449: {
				openOptions(1);
				SettingsStore.setEnabled(!SettingsStore.isEnabled());
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Places the camera inside the player's cell from the scene position (state[6], state[7]) in
	 * whole tiles. With 16-pixel tiles and x = 300: column 1, offX = (300 - 192) / 16 = 6, so camX
	 * = 384 - 128 - 32 = 224.
	 */
	private void centerCamera() {
		screenCol = scene.state[6] / 192;
		screenRow = scene.state[7] / 208;
		int camX = 192 * screenCol;
		int camY = 208 * screenRow;
		int offX = (scene.state[6] - (screenCol * 192)) / tileMap.getTileWidth();
		int offY = (scene.state[7] - (scene.playerSprite.getHeight() / 2) - (screenRow * 208)) / tileMap.getTileWidth();
		if (offX > 4 && offX < 7) {
			camX = (192 * (screenCol + 1)) - 128 - (tileMap.getTileWidth() * 2);
		} else if (offX > 6) {
			camX = (192 * (screenCol + 1)) - 128;
		}

		// Vertical placement mirrors the horizontal one using the player's center height; the
		// extra checks compare the 128-pixel view against the 208-unit cell.
		if (offY > 4 && offY < 7 &&
				(128 + (208 * screenRow)) < ((208 * (screenRow + 1)) - (tileMap.getTileWidth() * 2))) {
			camY = (208 * (screenRow + 1)) - 128 - (tileMap.getTileWidth() * 2);
		} else if (offY > 6 &&
				(128 + (208 * screenRow)) < (208 * (screenRow + 1))) {
			camY = (208 * (screenRow + 1)) - 128;
		}
		tileMap.setScroll(camX, camY);
	}

	/**
	 * Ignores targetState; it only resets to difficulty 1, level 1 and state -1.
	 */
	public final synchronized void resetToStart(int targetState) {
		difficulty = 1;
		level = 1;
		state = -1;
	}

	/**
	 * Builds a level. When a scene exists and level is above 1, it stays in the same mission and
	 * carries five scene values into the new scene. Otherwise it releases everything, reloads the
	 * in-game packs and builds from targetState and newGame. Both paths end by starting a new
	 * frame thread.
	 */
	public final synchronized void loadLevel(int targetState) {
		int[] saved = new int[5];
		state = targetState;
		countdown = -1;
		clearBackground = false;
		if (scene != null && level > 1) {
			// The order 21, 14, 23, 22, 27 is the order restoreState receives, so a change here
			// has to match on both sides.
			saved[0] = scene.state[21];
			saved[1] = scene.state[14];
			saved[2] = scene.state[23];
			saved[3] = scene.state[22];
			saved[4] = scene.state[27];
			switch (targetState){
				case 5120:{
					difficulty = 1;
					barrierTile = 8;
					int[] tiles0 = {0,5,6};
					int[] ownImageTiles = {0,1,2,5,6,8};
					int[] tiles7 = {};
					int[] ladderTiles ={5,6};
					int[] tiles4 ={};
					int[] tiles5 ={};
					int[] floorTiles = {1,2,3,4,5,6,7,barrierTile};
					int[] solidTiles = { 1,2,3,4,7,barrierTile };
					int[] tiles8 = { 1,2,3,4,7,barrierTile };
					int[] tiles9 = { 1,2,3,4,7,barrierTile };
					// Stops the frame thread and drops the scene and objects but keeps the image
					// caches, so the next level of the same mission loads without reloading
					// graphics.
					releaseResources(true, false, false, true, false, true);
					System.gc();
					Operation.sleep(100);
					switch(level){
						case 2:{
							loadLevelData("/level12.dat",1);
							buildActorPool();
							tileMap = new TileMap("/tileset_dschungel", "/level12.map", false, null, 16, 0,0,128,115,tiles0,ownImageTiles,
									floorTiles, ladderTiles, tiles4, tiles5, solidTiles, tiles7, tiles8, tiles9,null,null);
							scene = new PlayLevel(1,10);
							scene.restoreState(1,10,saved);
							reloadScreen("/back.png");
							state = 0;
							// releaseResources cleared thread, so the loop that called this exits
							// at its next check and the new thread takes over.
							startThread();
						return;
						}
						case 3:{
							loadLevelData("/level13.dat",1);
							buildActorPool();
							tileMap = new TileMap("/tileset_dschungel", "/level13.map", false, null, 16, 0,0,128,115,tiles0,ownImageTiles,
									floorTiles, ladderTiles, tiles4, tiles5, solidTiles, tiles7, tiles8, tiles9,null,null);
							scene = new PlayLevel(1,25);
							scene.restoreState(1,25,saved);
							reloadScreen("/back.png");
							state = 0;
							startThread();
						}
					}
				return;
				}
				case 5122:{
					difficulty = 3;
					releaseResources(true, false, false, true, false, true);
					System.gc();
					Operation.sleep(100);
					doorTile = 7;
					barrierTile = doorTile+1;
					int[] tiles0 = {0,2,4,5,6};
					int[] ownImageTiles ={};
					int[] tiles7 = {};
					int[] floorTiles = {1,2,3,doorTile,barrierTile};
					int[] ladderTiles = {2};
					int[] tiles4 = {};
					int[] tiles5 ={};
					int[] solidTiles = { 1,3,doorTile,barrierTile };
					int[] tiles8 = { 1,3,doorTile,barrierTile };
					int[] tiles9 = { 1,3,doorTile,barrierTile };
					switch (level){
						case 2:{
							loadLevelData("/level32.dat",1);
							buildActorPool();
							tileMap = new TileMap("/tileset_bunker", "/level32.map", false, null, 16, 0,0,128,115,tiles0,ownImageTiles,
									floorTiles, ladderTiles, tiles4, tiles5, solidTiles, tiles7, tiles8, tiles9,null,null);
							scene = new PlayLevel(1,3);
							scene.restoreState(1,3,saved);
							System.gc();
							Operation.sleep(100);

							// Applies to this mission's second level: scene.state[16] is zeroed
							// after the restore, so the restored value is not kept.
							if (difficulty == 3 && level == 2){
								scene.state[16] = 0;
							}
							reloadScreen(null);
							state = 0;
							startThread();
							return;
						}
						case 3:{
							loadLevelData("/level33.dat",1);
							buildActorPool();
							tileMap = new TileMap("/tileset_bunker", "/level33.map", false, null, 16, 0,0,128,115,tiles0,ownImageTiles,
									floorTiles, ladderTiles, tiles4, tiles5, solidTiles, tiles7, tiles8, tiles9,null,null);
							// 2099 frames at about 125 ms each is roughly 262 seconds before the
							// counter reaches zero.
							countdown = 2099;
							scene = new PlayLevel(1,5);
							scene.restoreState(1,5,saved);
							reloadScreen(null);
							state = 0;
							startThread();
						}
					}
				return;
				}
			}
		}

		// Carries the previous scene's values into saved before dropping it, so that a later
		// restoreState can bring them into the next mission.
		if (scene != null) {
			saved[0] = scene.state[21];
			saved[1] = scene.state[14];
			saved[2] = scene.state[23];
			saved[3] = scene.state[22];
			saved[4] = scene.state[27];
			scene = null;
		}

		releaseResources(true, true, true, true, true, true);
		Runtime.getRuntime().gc();
		Operation.sleep(100);
		// Only level codes from 5120 reload the in-game graphics and sprite packs that the full
		// release above cleared.
		if (targetState >= 5120) {
			Operation.loadPack("/ingame.set");
			Operation.loadShapes("/sprite.set");
		}

		switch (targetState){
			case 5120:{
				difficulty = 1;
				barrierTile = 8;
				int[] ownImageTiles = {1,2,5,6,8};
				int[] tiles0 = {0,5,6};
				int[] tiles7 = {};
				int[] ladderTiles ={5,6};
				int[] tiles4 ={};
				int[] tiles5 ={};
				int[] floorTiles = {1,2,3,4,5,6,7,barrierTile};
				int[] solidTiles = { 1,2,3,4,7,barrierTile };
				int[] tiles8 = { 1,2,3,4,7,barrierTile };
				int[] tiles9 = { 1,2,3,4,7,barrierTile };

				// On the continue path, the level comes from the save, and loadProgress brings
				// back the stored wave index.
				if (newGame) {
					switch(level){
						case 1:{
							loadLevelData("/level11.dat",1);
							buildActorPool();
							tileMap = new TileMap("/tileset_dschungel", "/level11.map", false, null, 16, 0,0,128,115,tiles0,ownImageTiles,
									floorTiles, ladderTiles, tiles4, tiles5, solidTiles, tiles7, tiles8, tiles9,null,null);
							scene = new PlayLevel(-1,-1);
							break;
						}
						case 2:{
							loadLevelData("/level12.dat",1);
							buildActorPool();
							tileMap = new TileMap("/tileset_dschungel", "/level12.map", false, null, 16, 0,0,128,115,tiles0,ownImageTiles,
									floorTiles, ladderTiles, tiles4, tiles5, solidTiles, tiles7, tiles8, tiles9,null,null);
							break;
						}
						case 3:{
							loadLevelData("/level13.dat",1);
							buildActorPool();
							tileMap = new TileMap("/tileset_dschungel", "/level13.map", false, null, 16, 0,0,128,115,tiles0,ownImageTiles,
									floorTiles, ladderTiles, tiles4, tiles5, solidTiles, tiles7, tiles8, tiles9,null,null);
					}
					}
					scene = new PlayLevel(-1,-1);
					tileMap.setOverlay("/back.png");
					loadProgress();
				}else {
					level = 1;
					loadLevelData("/level11.dat",1);
					buildActorPool();
					tileMap = new TileMap("/tileset_dschungel", "/level11.map", false, null, 16, 0,0,128,115,tiles0,ownImageTiles,
							floorTiles, ladderTiles, tiles4, tiles5, solidTiles, tiles7, tiles8, tiles9,null,null);
					scene = new PlayLevel(1,20);
				}
				reloadScreen("/back.png");
			break;
			}
			case 5122:{
				difficulty = 3;
				Operation.loadShapes("/sprite3.set");
				doorTile = 7;
				barrierTile = doorTile+1;
				int[] tiles0 ={0,2,4,5,6};
				int[] ownImageTiles = {};
				int[] tiles7 = {};
				int[] floorTiles = {1,2,3,doorTile,barrierTile};
				int[] ladderTiles = {2};
				int[] tiles4 = {};
				int[] tiles5 ={};
				int[] solidTiles = { 1,3,doorTile,barrierTile };
				int[] tiles8 = { 1,3,doorTile,barrierTile };
				int[] tiles9 = { 1,3,doorTile,barrierTile };
				// On the normal path, the bunker mission starts at level 1 and restores the values
				// carried over from the previous mission's scene.
				if (!newGame){
					loadLevelData("/level31.dat",1);
					buildActorPool();
					tileMap = new TileMap("/tileset_bunker", "/level31.map", false, null, 16, 0,0,128,115,tiles0,ownImageTiles,
							floorTiles, ladderTiles, tiles4, tiles5, solidTiles, tiles7, tiles8, tiles9,null,null);
					level = 1;
					scene = new PlayLevel(1,3);
					scene.restoreState(1,3,saved);
				} else {
					switch(level){
						case 1:{
							loadLevelData("/level31.dat",1);
							buildActorPool();
							tileMap = new TileMap("/tileset_bunker", "/level31.map", false, null, 16, 0,0,128,115,tiles0,ownImageTiles,
									floorTiles, ladderTiles, tiles4, tiles5, solidTiles, tiles7, tiles8, tiles9,null,null);
							break;
						}
						case 2:{
							loadLevelData("/level32.dat",1);
							buildActorPool();
							tileMap = new TileMap("/tileset_bunker", "/level32.map", false, null, 16, 0,0,128,115,tiles0,ownImageTiles,
									floorTiles, ladderTiles, tiles4, tiles5, solidTiles, tiles7, tiles8, tiles9,null,null);
							break;
						}
						case 3:{
							countdown = 2099;
							loadLevelData("/level33.dat",1);
							buildActorPool();
							tileMap = new TileMap("/tileset_bunker", "/level33.map", false, null, 16, 0,0,128,115,tiles0,ownImageTiles,
									floorTiles, ladderTiles, tiles4, tiles5, solidTiles, tiles7, tiles8, tiles9,null,null);
						}
					}
					loadProgress();
					scene = new PlayLevel(-1,-1);
				}
				reloadScreen(null);
			break;
			}
		}
		// Common end of the full load: leaves state at -1 and starts a new frame thread, because
		// the release above stopped the old one.
		needsRedraw = false;
		newGame = false;
		state = -1;
		startThread();
	}

	/**
	 * Unpauses and discards pending key presses before starting, so a key held during loading does
	 * not act in the first frame.
	 */
	public final synchronized void startThread() {
		resumeGame(true);
		gameCanvas.consumePressedKeys();
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Each flag selects one part to release. The audio stop, the dropped splash images and the
	 * reset spawn and noise state happen on every call, and a store that was only filled with
	 * placeholders is deleted.
	 */
	public final synchronized void releaseResources(boolean stopThread, boolean clearCaches, boolean releaseTiles,
			boolean clearScene, boolean releaseLevel, boolean clearObjectList) {
		audio.stop();
		if (stopThread) {
			thread = null;
			Operation.sleep(100);
		}
		if (clearCaches) {
			Operation.clearImages();
			Operation.clearShapes();
		}
		if (releaseTiles && tileMap != null) {
			tileMap.release();
			tileMap = null;
		}
		if (clearScene && scene != null) {
			scene.release();
			scene = null;
		}
		if (releaseLevel) {
			unloadLevel();
		}
		if (clearObjectList) {
			clearObjects();
		}
		splashImage = null;
		planbImage = null;
		spawnPhase = 0;
		noise = false;
		noiseTimer = -1;
		if (firstRun) {
			deleteRecords();
		}
	}

	/**
	 * Paints back to front: map, objects, actors, scene sprites and HUD, menu, transition cover,
	 * and loading image. Briefing states 5120 to 5122 skip the map and everything else.
	 */
	public final void render(Graphics graphics) {
		if (tileMap != null){
			if ((state != 5120) &&
					(state != 5121) &&
					(state != 5122)){
				tileMap.paint(graphics);
			}
		}

		if (state == -4){
			if (splashImage != null) {
				graphics.setColor(0);
				graphics.fillRect(0,0, 128, 128);
				splashImage.paint(graphics);
			}
		} else if((state != 5120) &&
				(state != 5121) &&
				(state != 5122)){

			if (clearBackground){
				graphics.setColor(0);
				graphics.fillRect(0,0, 128, 128);
			}

			for (int idx = 0; idx < objectCount; idx++){
				objects[idx].paint(graphics);
			}
			// Actors are drawn in two passes on state[27], first the 0 layer and then the 1 layer,
			// so layer-1 actors always appear over layer-0 ones.
			for (int currentPass = 0; currentPass < actorCount; currentPass++){
				if (actors[currentPass].state[27] == 0){
					actors[currentPass].paint(graphics);
				}
			}
			for (int currentPass = 0; currentPass < actorCount; currentPass++){
				if (actors[currentPass].state[27] == 1){
					actors[currentPass].paint(graphics);
				}
			}

			if (scene != null) {
				if (!scene.playerSprite.isHidden()) {
					scene.drawSprites(graphics);
					scene.drawHud(graphics);
					if (overlayActive) {
						scene.messageBox.paint(graphics);
					}

					if (scene.state[29] == 1) {
						scene.messageText.paint(graphics);
					}
				}
			}

			if (menu != null) {
				menu.paint(graphics);
			}

			// Black cover during the scrollWait frames hides the cell change.
			if (scrollWait > -1){
				graphics.setColor(0);
				graphics.fillRect(0,0, 128, 128);
			}

			// Drawn last, so the loading image stays on top of any panel built during a load.
			if (showLoading){
				graphics.drawImage(loadingImage, 44, 50, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	public static final Canvas getCanvas() {
		return gameCanvas;
	}

	/**
	 * While paused with a message box open, only the bits 0x20000000 or 0x40000000 resume play;
	 * without one, any key resumes. Outside the interactive states, a key after 1500 ms of waiting
	 * pushes splashTimer past 3000, so the next frame advances.
	 */
	public final void onKeyPressed(int keyCode, int gameAction) {
		if (paused && gameCanvas.isShown()) {
			if (overlayActive) {
				int pressed;
				if (((pressed = gameCanvas.consumePressedKeys()) & 0x20000000) != 0
						|| (pressed & 0x40000000) != 0) {
					resumeGame(true);
				}
			} else {
				resumeGame(false);
			}
		}

		if ((state != 0) && (state != -1)) {
			if (splashTimer > 1500) {
				splashTimer = 1000000;
			}
		}
	}

	/**
	 * Outside the menu states -2 and -1, it opens the in-game menu and pauses, unless a menu is
	 * already open, the state is -3 or a cell transition is running. In -2 or -1 it tears
	 * everything down and builds the main menu from scratch.
	 */
	public final void returnToMenu() {
		if ((state != -2) && (state != -1)) {
			if ((menu == null) && (state != -3) && (scrollWait <= -1)) {
				// The bar's choices lead to 4608 (leave the game) and -5, which advanceState
				// ignores.
				ImageSprite[] sprites = { new ImageSprite("/m_ingame.png", 45, 55) };
				menu = new AnimatedSprite("/m_menubar.png", 45, 55,
						8, 2,2, 4608, -5, -1, 1,
						new boolean[]{false, false}, sprites);
				addObject(menu);
				pauseGame();
				state = 0;
			}
		} else {
			clearObjects();
			if (scene != null) {
				scene.release();
				scene = null;
			}
			tileMap = null;
			clearActors();
			clearBackground = true;
			showLoading = true;
			gameCanvas.repaint();
			gameCanvas.serviceRepaints();
			Operation.clearImages();
			Operation.clearShapes();
			System.gc();
			Operation.sleep(100);
			Operation.loadPack("/gfx.set");
			splashImage = new ImageSprite("/splashimage.png", 0, 4);
			planbImage = new ImageSprite("/planb.png", 0, 128);
			planbImage.setPosX(64 - (planbImage.getWidth() / 2));
			planbImage.setPosY(128 - planbImage.getHeight());
			clearBackground = true;
			addObject(splashImage);
			addObject(planbImage);
			addObject(new ImageSprite("/m_main.png", 45, 50));
			menu = new AnimatedSprite("/m_menubar.png", 45,
					50, 8, 6, 6, 4096, -5, -1, 0,
					new boolean[]{false, false, false, false, false}, null);
			addObject(menu);
			gameCanvas.consumePressedKeys();
			showLoading = false;
			state = -1;
		}
		gameCanvas.consumePressedKeys();
	}

	/**
	 * Static, so any game object can freeze the loop; run and updateFrame check paused before
	 * doing work.
	 */
	public static final void pauseGame() {
		paused = true;
		audio.stop();
	}

	public static final void resumeGame(boolean stopGame) {
		paused = false;
		overlayActive = false;
	}

	/**
	 * updateFrame pauses the game on the next frame, render shows scene.messageBox, and
	 * onKeyPressed waits for the matching key bits.
	 */
	public static final void showMessageBox() {
		overlayActive = true;
	}

	/**
	 * Returns null and adds nothing when all 10 slots are in use, so callers get null as the only
	 * sign that the node was not added.
	 */
	public static final SceneNode addObject(SceneNode node) {
		if (objectCount < objects.length) {
			objects[objectCount++] = node;
			return node;
		}
		return null;
	}

	/**
	 * Removal is deferred so that objects can remove themselves while the update loop walks the
	 * list; flushRemovals applies the queue.
	 */
	public static final void removeObject(SceneNode node) {
		removals[removeCount++] = node;
	}

	/**
	 * For each queued node, it finds the first match and shifts the rest left, keeping paint
	 * order: [a, b, c] without b becomes [a, c]. Nodes not in the list are skipped.
	 */
	private synchronized void flushRemovals() {
		for (int idx = 0; idx < removeCount; idx++) {
			int slot = 0;
			while ((slot < objectCount) && (objects[slot] != removals[idx])) {
				slot++;
			}
			if (slot < objectCount) {
				for (int shift = slot; shift < objectCount - 1; shift++) {
					objects[shift] = objects[shift + 1];
				}
				objects[--objectCount] = null;
			}
			removals[idx] = null;
		}
		removeCount = 0;
	}

	/**
	 * Releases and nulls every pool entry, not only the active ones, so buildActorPool must run
	 * again before loadSpawnGroup or spawnNextWave use actors.
	 */
	private void clearActors() {
		if (actors != null) {
			for (int idx = 0; idx < actors.length; idx++) {
				if (actors[idx] != null) {
					actors[idx].release();
					actors[idx] = null;
				}
			}
		}
		actorCount = 0;
	}

	public final synchronized void clearObjects() {
		// Counters are reset first, so the lists read as empty before the entries are released.
		objectCount = 0;
		removeCount = 0;
		if (menu != null){
			menu.release();
		}
		menu = null;
		for (int idx = 0; idx < objects.length; idx++) {
			if (objects[idx] != null) {
				objects[idx].release();
			}
			objects[idx] = null;
			removals[idx] = null;
		}
		if (menuItems != null) {
			for (int idx = 0; idx < menuItems.length; idx++) {
				if (menuItems[idx] != null) {
					menuItems[idx].release();
					menuItems[idx] = null;
				}
			}
		}
		menuItems = null;
	}

	private void unloadLevel() {
		clearActors();
		actors = null;
		spawnPoints = null;
		spawnGroups = null;
	}

	/**
	 * Unpausing lets run act on 4097 at its next frame and build the table.
	 */
	public final void showHighscore() {
		state = 4097;
		resumeGame(false);
	}

	public static final SoundPlayer getAudio() {
		return audio;
	}

	/**
	 * Returns 0 without a tile map, so callers on menu screens get a zero camera offset.
	 */
	public static final int getCameraX() {
		if (tileMap != null) {
			return tileMap.getScrollX();
		}
		return 0;
	}

	public static final int getCameraY() {
		if (tileMap != null) {
			return tileMap.getScrollY();
		}
		return 0;
	}

	public static final TileMap getTileMap() {
		return tileMap;
	}

	public static final SceneNode getScene() {
		return scene;
	}

	public static final int getState() {
		return state;
	}

	/**
	 * Returns false and changes nothing when the cell has no group. Otherwise it clears the
	 * display list and reconfigures the pool from the cell's records in order, skipping padding
	 * slots. buildActorPool sized the pool to the largest group, so the pool always has room.
	 */
	public final boolean loadSpawnGroup(int col, int row) {
		if (spawnGroups[col][row] == null)
			return false;
		clearObjects();
		actorCount = 0;
		spawnBudget = 5;
		for (int idx = 0; idx < spawnGroups[col][row].length; idx++) {
			if (spawnGroups[col][row][idx] != null) {
				actors[actorCount++].configure(spawnGroups[col][row][idx]);
				// Each type 24 or 25 record already present uses one of the 5 budget units, so a
				// cell with 2 such records allows 3 wave spawns.
				if ((spawnGroups[col][row][idx][0] >= 24) && (spawnGroups[col][row][idx][0] <= 25))
					spawnBudget--;
			}
		}
		return true;
	}

	/**
	 * Drops record idx of the current cell; types 24 and up return a unit to spawnBudget. Bad
	 * indices and empty cells are caught and ignored.
	 */
	public static final void clearSpawn(int idx) {
		try {
			if (spawnGroups[screenCol][screenRow][idx][0] >= 24)
				spawnBudget++;
			spawnGroups[screenCol][screenRow][idx] = null;
		} catch (Exception e) {}
	}

	/**
	 * Writes one field of a record in any cell; missing records and out-of-range indices are
	 * ignored.
	 */
	public static final void setSpawnField(int col, int row, int idx, int field, int value) {
		try {
			if (spawnGroups[col][row][idx] != null)
				spawnGroups[col][row][idx][field] = value;
		} catch (Exception e) {}
	}

	/**
	 * Returns -1 for an empty slot or any out-of-range index, so -1 cannot be told apart from a
	 * stored -1.
	 */
	public static final int getSpawnField(int idx, int field) {
		try {
			if (spawnGroups[screenCol][screenRow][idx] == null)
				return -1;
			return spawnGroups[screenCol][screenRow][idx][field];
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Moves the camera in half-tile steps inside the current cell, based on the player's tile
	 * offset within the cell and its direction. When the player leaves the cell, it loads the
	 * neighbouring cell's spawn group and jumps the camera to that cell. Requires scene and
	 * tileMap.
	 */
	public final void scrollCamera() {
		int half = tileMap.getTileWidth() / 2;
		int offX = (scene.state[6] - (screenCol * 192)) / tileMap.getTileWidth();
		int offY = (scene.state[7] - (scene.playerSprite.getHeight() / 2) - (screenRow * 208)) / tileMap.getTileWidth();
		// The vertical mode is picked from scene.state[0], with state[13] and state[2] as further
		// checks; if none of these branches applies, the mode from the previous frame stays.
		if (scene.state[0] == 15) {
			moveDirection = 0;
		} else if ((scene.state[0] == 10) && (scene.state[13] == 1)) {
			moveDirection = 0;
		} else if ((scene.state[0] == 7) || (scene.state[0] == 8)) {
			moveDirection = 1;
		} else if ((scene.state[0] == 10) && (scene.state[13] == -1)) {
			moveDirection = 1;
		} else if (((scene.state[0] != 13) && (scene.state[0] != 14) && ((scene.state[2] == 13) || (scene.state[2] == 14)))) {
			moveDirection = 1;
		}

		// When moving right in tile columns 5 to 6 of the cell, the camera scrolls while staying
		// two tiles short of the cell's right edge. For example, at scrollX 40 with 16-pixel
		// tiles, 40 + 128 + 8 = 176 is not below 160, so it holds.
		if (offX > 4 && offX < 7 &&
				scene.state[12] == 1) {
			if (((tileMap.getScrollX() + 128) + half) < (192 * (screenCol + 1)) - (tileMap.getTileWidth() * 2)) {
				tileMap.setScroll(tileMap.getScrollX() + half, tileMap.getScrollY());
			}
		} else if (offX > 6 && scene.state[12] == 1) {
			if (((tileMap.getScrollX() + 128) + half) < 192 * (screenCol + 1)) {
				tileMap.setScroll(tileMap.getScrollX() + half, tileMap.getScrollY());
			} else {
				tileMap.setScroll((192 * (screenCol + 1)) - 128, tileMap.getScrollY());
			}
		}

		if (offX > 4 && offX < 7 &&
				scene.state[12] == -1) {
			if ((tileMap.getScrollX() - half) > (192 * screenCol) + (tileMap.getTileWidth() * 2)) {
				tileMap.setScroll(tileMap.getScrollX() - half, tileMap.getScrollY());
			}
		} else if (offX < 5 && scene.state[12] == -1) {
			if ((tileMap.getScrollX() - half) > 192 * screenCol) {
				tileMap.setScroll(tileMap.getScrollX() - half, tileMap.getScrollY());
			} else {
				tileMap.setScroll(192 * screenCol, tileMap.getScrollY());
			}
		}

		// Vertical steps use the 115-pixel view height given to TileMap, with a 32-unit margin
		// (two tiles of 16) before the bottom of the cell.
		if (offY > 4 &&
				offY <= 6 &&
				moveDirection == 0) {
			if (((tileMap.getScrollY() + 115) + half) < (208 * (screenRow + 1)) - 32) {
				tileMap.setScrollY(tileMap.getScrollY() + half);
			}
		} else if (offY > 6 && moveDirection == 0) {
			if (((tileMap.getScrollY() + 115) + half) < (208 * (screenRow + 1))) {
				tileMap.setScrollY(tileMap.getScrollY() + half);
			} else {
				tileMap.setScrollY((208 * (screenRow + 1)) - 115);
				moveDirection = -1;
			}
		}

		// Upward scrolling also runs while the player is in states 13 or 14, but only when the
		// previous step already moved up (verticalMoved).
		if (offY < 7 &&
				offY > 4 &&
				moveDirection == 1 &&
				((scene.state[0] != 13 &&
				scene.state[0] != 14) ||
				verticalMoved)) {
			if ((tileMap.getScrollY() - half) > 208 * screenRow + (tileMap.getTileWidth() * 2)) {
				tileMap.setScrollY(tileMap.getScrollY() - half);
				verticalMoved = true;
			} else {
				verticalMoved = false;
			}
		} else if (offY < 5 &&
				moveDirection == 1 &&
				((scene.state[0] != 13 &&
				scene.state[0] != 14) ||
				verticalMoved)) {
			if ((tileMap.getScrollY() - half) > 208 * screenRow) {
				tileMap.setScrollY(tileMap.getScrollY() - half);
				verticalMoved = true;
			} else {
				// Clamps 10 units above the cell top, the same offset used when entering a cell
				// from above.
				tileMap.setScrollY(208 * screenRow - 10);
				moveDirection = -1;
				verticalMoved = false;
			}
		}

		int newCol;
		// The player has crossed into the next column. Actors still waiting on a spawn delay
		// (state[41] > 0) have state[2] moved by 0, 9, 18 and so on along their facing state[9],
		// and then the new cell's group is loaded.
		if (((newCol = scene.state[6] / 192) > screenCol) && (newCol < columnCount)) {
			int shift = 0;
			for (int idx = 0; idx < actorCount; idx++) {
				if (actors[idx].state[41] > 0) {
					actors[idx].state[2] = actors[idx].state[9] == 1
							? actors[idx].state[2] + shift
							: actors[idx].state[2] - shift;
					shift += 9;
				}
			}
			if (loadSpawnGroup(++screenCol, screenRow)) {
				scene.setHidden(true);
				scene.clearBloodEffect();
				noise = false;
				noiseTimer = -1;
				// The scene stays hidden for the 3 transition frames counted in updateFrame, and
				// noise is cleared so that it does not carry into the new cell.
				scrollWait = 3;
				tileMap.setScroll(newCol * 192, tileMap.getScrollY());
				System.gc();
				Operation.sleep(100);
			}
		} else if (newCol < screenCol && newCol >= 0) {
			int shift = 0;
			for (int idx = 0; idx < actorCount; idx++) {
				if (actors[idx].state[41] > 0) {
					actors[idx].state[2] = actors[idx].state[9] == 1
							? actors[idx].state[2] + shift
							: actors[idx].state[2] - shift;
					shift += 9;
				}
			}
			if (loadSpawnGroup(--screenCol, screenRow)) {
				scene.setHidden(true);
				scene.clearBloodEffect();
				noise = false;
				noiseTimer = -1;
				scrollWait = 3;
				// Entering from the right places the view against the new cell's right edge:
				// (newCol + 1) * 192 - 128.
				tileMap.setScroll((newCol + 1) * 192 - 128, tileMap.getScrollY());
				System.gc();
				Operation.sleep(100);
			}
		}

		int newRow;
		// Rows use the player's center, y minus half the sprite height, so the row changes when
		// the middle of the sprite crosses a 208 boundary.
		if (((newRow = (scene.state[7] - (scene.playerSprite.getHeight() / 2)) / 208) > screenRow) &&
				(newRow < rowCount)) {
			int shift = 0;
			for (int idx = 0; idx < actorCount; idx++) {
				if (actors[idx].state[41] > 0) {
					actors[idx].state[2] = actors[idx].state[9] == 1
							? actors[idx].state[2] + shift
							: actors[idx].state[2] - shift;
					shift += 9;
				}
			}
			if (loadSpawnGroup(screenCol, ++screenRow)) {
				scene.setHidden(true);
				scene.clearBloodEffect();
				noise = false;
				noiseTimer = -1;
				scrollWait = 3;
				tileMap.setScroll(tileMap.getScrollX(), newRow * 208 - 10);
				System.gc();
				Operation.sleep(100);
			}
		} else if ((newRow < screenRow) &&
				(newRow >= 0) &&
				(scene.state[0] != 13) &&
				(scene.state[0] != 14) &&
				(scene.state[0] != 5) &&
				(scene.state[0] != 7) &&
				(scene.state[0] != 8)) {
			int shift = 0;
			for (int idx = 0; idx < actorCount; idx++) {
				if (actors[idx].state[41] > 0) {
					actors[idx].state[2] = actors[idx].state[9] == 1
							? actors[idx].state[2] + shift
							: actors[idx].state[2] - shift;
					shift += 9;
				}
			}
			if (loadSpawnGroup(screenCol, --screenRow)) {
				scene.setHidden(true);
				scene.clearBloodEffect();
				noise = false;
				noiseTimer = -1;
				scrollWait = 3;
				tileMap.setScroll(tileMap.getScrollX(), (newRow + 1) * 208 - 115);
				System.gc();
				Operation.sleep(100);
			}
		}
	}

	/**
	 * Requires loadLevelData to have filled spawnGroups. Each cell's array is padded with null
	 * slots for later wave enemies, and a pool as large as the biggest padded cell is created.
	 */
	public final void buildActorPool() {
		columnCount = spawnGroups.length;
		rowCount = spawnGroups[0].length;
		maxObjects = 0;
		for (int col = 0; col < spawnGroups.length; col++) {
			for (int row = 0; row < spawnGroups[col].length; row++) {
				if (spawnGroups[col][row] != null) {
					// A cell with 3 records, one of type 24 or above, gets 3 + (5 - 1) = 7 slots.
					// The 4 null slots are where spawnNextWave writes new enemies.
					int typed = 0;
					for (int idx = 0; idx < spawnGroups[col][row].length; idx++) {
						if (spawnGroups[col][row][idx][0] >= 24) typed++;
					}
					// leave room for enemies spawned later
					int size = spawnGroups[col][row].length + (SLOTS - typed > 0 ? SLOTS - typed : 0);
					maxObjects = maxObjects > size ? maxObjects : size;
					int[][] padded = new int[size][];
					for (int idx = 0; idx < spawnGroups[col][row].length; idx++) {
						padded[idx] = spawnGroups[col][row][idx];
					}
					spawnGroups[col][row] = padded;
				}
			}
		}
		actors = new WorldObject[maxObjects];
		for (int idx = 0; idx < actors.length; idx++) {
			actors[idx] = new WorldObject();
		}
	}

	/**
	 * Plays a cue, picks the wave size and delay from spawnPhase, and then writes new type 24
	 * records into free slots of the current cell. Each one activates the next pool actor with a
	 * growing delay. Returns how many units were taken from the wave counts.
	 */
	public static final int spawnNextWave() {
		audio.playSound(1);
		int countA = 0;
		int countB = 0;
		int delay = 0;
		int col = screenCol;
		int row = screenRow;
		// later waves bring more enemies with shorter delays
		switch (spawnPhase++) {
			// Later phases spawn more enemies at shorter delays: phases 0 and 1 spawn 2 at 30, 2
			// and 3 spawn 3 at 20, 4 and 5 spawn 3 plus 1 at 15, 6 and 7 spawn 3 plus 2 at 10, 8
			// spawns 2 plus 3 at 5, and 9 spawns 1 plus 4 at 5.
			case 0:
			case 1:{
				countA = 2;
				delay = 30;
				break;
			}
			case 2:
			case 3:{
				countA = 3;
				delay = 20;
				break;
			}
			case 4:
			case 5:{
				countA = 3;
				countB = 1;
				delay = 15;
				break;
			}
			case 6:
			case 7:{
				countA = 3;
				countB = 2;
				delay = 10;
				break;
			}
			case 8:{
				countA = 2;
				countB = 3;
				delay = 5;
				break;
			}
			case 9:{
				countA = 1;
				countB = 4;
				delay = 5;
				// Undoes the increment, so spawnPhase stays at 9 for every later wave.
				spawnPhase--;
				break;
			}
		}
		int counter = 1;
		int spawned = 0;
		int pick = 0;
		try {
			// Stops when the budget runs out. For example, in phase 2 with a budget of 5, three
			// enemies get delays 20, 40 and 60, the budget drops to 2, and the method returns 3.
			while (spawnBudget > 0 && (countA > 0 || countB > 0)) {
				if (countA-- > 0) {
					spawned++;
				} else {
					if (countB-- > 0) {
						spawned++;
					}
				}
				for (int slot = 0; slot < spawnGroups[col][row].length; slot++) {
					if (spawnGroups[col][row][slot] == null) {
						// Same 13-field layout as type 24 records from loadLevelData, with fields
						// 10 and 12 both set to 100.
						int[] fresh = {
								24, -1, 0, 0, 99, 0, 0, 0,
								0, -1, 100, 0, 100 };
						spawnGroups[col][row][slot] = fresh;
						// Cycles through the cell's spawn points, wrapping to the first when all
						// have been used. A cell without points throws, and the catch ends the
						// wave early.
						pick = pick == spawnPoints[col][row].length ? 0 : pick;
						int direction = spawnPoints[col][row][pick][4];
						spawnGroups[col][row][slot][0] = 24;
						spawnGroups[col][row][slot][1] = slot;
						spawnGroups[col][row][slot][2] = spawnPoints[col][row][pick][0];
						spawnGroups[col][row][slot][3] = spawnPoints[col][row][pick][1];
						spawnGroups[col][row][slot][5] = spawnPoints[col][row][pick][2];
						spawnGroups[col][row][slot][6] = spawnPoints[col][row][pick][3];
						spawnGroups[col][row][slot][7] = 2;
						spawnGroups[col][row][slot][9] = direction;
						pick++;
						actors[actorCount].configure(spawnGroups[col][row][slot]);
						// delay * counter staggers the enemies, so in phase 0 they get 30 and 60.
						actors[actorCount].state[41] = delay * counter++;
						actorCount++;
						spawnBudget--;
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		return spawned;
	}

	/**
	 * Every call must be paired with closeRecords. A new, empty store gets five one-byte
	 * placeholder records with ids 1 to 5, so that the later setRecord and getRecord calls by
	 * index find them.
	 */
	private static void openRecords() throws RecordStoreException {
		recordUsers++;
		if (recordStore == null) {
			recordStore = RecordStore.openRecordStore("Player", true);
		}
		if (recordStore.getNumRecords() == 0) {
			firstRun = true;
			byte[] data = { -100 };
			recordStore.addRecord(data, 0, data.length);
			recordStore.addRecord(data, 0, data.length);
			recordStore.addRecord(data, 0, data.length);
			recordStore.addRecord(data, 0, data.length);
			recordStore.addRecord(data, 0, data.length);
		}
	}

	private static void closeRecords() throws RecordStoreException {
		recordUsers--;
		if ((recordUsers == 0) && (recordStore != null)) {
			recordStore.closeRecordStore();
			recordStore = null;
		}
	}

	/**
	 * Deleting a record store requires it to be closed, so the open and close pair first makes
	 * sure the store exists and that this class has released its handle. Errors are ignored.
	 */
	public static final void deleteRecords() {
		try {
			openRecords();
			closeRecords();
			RecordStore.deleteRecordStore("Player");
		} catch (Exception _ex) {
		}
	}

	/**
	 * Opens the store directly without the reference count, creating it if absent. It returns
	 * false only when the store has records and they are not the fresh placeholders.
	 */
	public static final boolean hasNoSaveGame() throws RecordStoreException {
		if (recordStore == null) {
			recordStore = RecordStore.openRecordStore("Player", true);
		}
		if ((recordStore.getNumRecords() != 0) && (!firstRun)) {
			recordStore.closeRecordStore();
			recordStore = null;
			return false;
		}
		recordStore.closeRecordStore();
		recordStore = null;
		return true;
	}

	/**
	 * Overwrites the record with the given id. A successful write clears firstRun, so
	 * releaseResources no longer deletes the store.
	 */
	public static final void saveRecord(byte[] data, int index) {
		try {
			openRecords();
			recordStore.setRecord(index, data, 0, data.length);
			closeRecords();
			firstRun = false;
		} catch (RecordStoreException _ex) {
		}
	}

	/**
	 * Returns null on any record store error, so callers that index the result directly fail with
	 * an exception instead.
	 */
	public static final byte[] loadRecord(int index) {
		try {
			openRecords();
			byte[] record = recordStore.getRecord(index);
			closeRecords();
			return record;
		} catch (RecordStoreException _ex) {
		}
		return null;
	}

	/**
	 * Record 4 counts as progress only when it is longer than one byte, so the one-byte
	 * placeholder leaves spawnPhase as it is.
	 */
	public static final void loadProgress() {
		byte[] data;
		if ((data = loadRecord(4)).length > 1)
			spawnPhase = data[0];
	}

	/**
	 * Reads one section of a level file into per-cell spawn records and spawn points. The file
	 * starts with a table of shorts giving section offsets. Each group gives its cell column and
	 * row and an entry count, followed by typed entries whose type fixes their byte length. Values
	 * are read as signed bytes.
	 */
	public final void loadLevelData(String path, int section)  {
		spawnGroups = null;
		spawnPoints = null;
		DataInputStream stream = null;
		System.gc();
		Operation.sleep(100);
		// Fixed work grids hold up to 9 columns, 3 rows, 15 records and 3 spawn points per cell;
		// anything larger throws, and the catch keeps what had been read so far.
		int[][][][] cells = new int[9][3][15][];
		int[][][][] points = new int[9][3][3][];
		byte maxCol = 0;
		byte maxRow = 0;
		try {
			stream = new DataInputStream(getClass().getResourceAsStream(path));
			int pos = 0;
			int group = 0;
			int loops = 1;
			short header;
			// Reads `section` shorts, so the last one read is that section's byte offset; pos
			// counts the bytes used so the skip loop below stops at the offset.
			do { header = stream.readShort();
				pos += 2;
			} while (loops++ != section);
			for (; pos < header; pos++) {
				stream.read();
			}
			byte recordCount = stream.readByte();
			for (; group < recordCount; group++) {
				byte groupX = stream.readByte();
				byte groupY = stream.readByte();
				maxCol = groupX > maxCol ? groupX : maxCol;
				maxRow = groupY > maxRow ? groupY : maxRow;
				byte entryCount = stream.readByte();
				int entry = 0;
				int spawnCount = 0;
				int spawnIndex = 0;
				int pointCount = 0;
				while (entry < entryCount) {
					byte type;
					// spawnIndex and spawnCount both advance only on records, so field 1 of each
					// record equals its position in the cell array, which clearSpawn and the field
					// accessors use as idx. Any other type byte is skipped without counting toward
					// the entry count.
					switch (type = stream.readByte()) {
					case 6:
					case 9:
					case 10:
					case 23: {
						int[] row = new int[4];
						int fill = 0;
						row[fill++] = type;
						row[fill++] = spawnIndex++;
						while (fill < 4) {
							row[fill++] = stream.readByte();
						}
						cells[groupX][groupY][spawnCount] = row;
						spawnCount++;
						entry++;
						break;
					}
					case 11:
					case 15:
					case 21: {
						int[] row = new int[7];
						int fill = 0;
						row[fill++] = type;
						row[fill++] = spawnIndex++;
						while (fill < 7) {
							row[fill++] = stream.readByte();
						}
						cells[groupX][groupY][spawnCount] = row;
						spawnCount++;
						entry++;
						break;
					}
					case 13:
					case 14: {
						int[] row = new int[9];
						int fill = 0;
						row[fill++] = type;
						row[fill++] = spawnIndex++;
						while (fill < 9) {
							row[fill++] = stream.readByte();
						}
						cells[groupX][groupY][spawnCount] = row;
						spawnCount++;
						entry++;
						break;
					}
					// Enemy records read nine bytes into fields 2 to 10, set field 11 to 0 and
					// copy field 10 into field 12.
					case 24:
					case 25: {
						int[] row = new int[13];
						int fill = 0;
						row[fill++] = type;
						row[fill++] = spawnIndex++;
						while (fill < 11) {
							row[fill++] = stream.readByte();
						}
						row[fill++] = 0;
						row[fill] = row[10];
						cells[groupX][groupY][spawnCount] = row;
						spawnCount++;
						entry++;
						break;
					}
					// Spawn points keep only the five bytes after the type, in the layout
					// spawnNextWave reads.
					case 29: {
						int[] row = new int[5];
						int fill = 0;
						while (fill < 5) {
							row[fill++] = stream.readByte();
						}
						points[groupX][groupY][pointCount] = row;
						pointCount++;
						entry++;
					}
					}
				}
			}
			stream.close();
			stream = null;
			System.gc();
			Operation.sleep(100);
		} catch (Exception _ex) {
			try {
				stream.close();
				System.gc();
				Operation.sleep(100);
			} catch (Exception e) {
			}
		}

		// Trims the grid to the highest column and row seen, so groups only at (0,0) and (2,1)
		// give a 3 by 2 grid. Cells without any group stay null.
		spawnGroups = new int[maxCol + 1][maxRow + 1][][];
		for (int col = 0; col < spawnGroups.length; col++) {
			if (cells[col] != null) {
				for (int row = 0; row < spawnGroups[col].length; row++)
					if (cells[col][row] != null) {
						int count;
						// Counts the leading non-null entries, which is the number of records read
						// for that cell.
						for (count = 0; cells[col][row][count] != null; count++);
						int[][] trimmed = new int[count][];
						for (int idx = 0; idx < trimmed.length; idx++) {
							trimmed[idx] = cells[col][row][idx];
						}
						spawnGroups[col][row] = trimmed;
					}
			}
		}

		spawnPoints = new int[maxCol + 1][maxRow + 1][][];
		for (int col = 0; col < spawnPoints.length; col++) {
			if (points[col] != null) {
				for (int row = 0; row < spawnPoints[col].length; row++)
					if (points[col][row] != null) {
						int count;
						for (count = 0; points[col][row][count] != null; count++);
						int[][] trimmed = new int[count][];
						for (int idx = 0; idx < trimmed.length; idx++) {
							trimmed[idx] = points[col][row][idx];
						}
						spawnPoints[col][row] = trimmed;
					}
			}
		}
		System.gc();
		Operation.sleep(100);
	}

	/**
	 * Walks a shot from startX in direction dir in steps of step, which must be positive, up to
	 * range. It returns {0, dist, y} on a solid tile, {1, dist, y} on the player, {1, dist, y,
	 * idx} on an actor, and null if nothing is hit.
	 */
	public static final int[] traceShot(int angle, int dir, int startX, int range, int startY, int step, Sprite shooter, boolean atPlayer) {
		int curY = startY;
		for (int dist = 0; dist <= range; dist += step) {
			if (tileMap.isSolid(tileMap.getTileType(startX + (dist * dir), curY))) {
				return new int[] { 0, dist, curY };
			}
			// Hits are tested in screen coordinates by subtracting the camera scroll. Only visible
			// layer-1 actors whose state[0] is 23 or more can be hit.
			if (atPlayer) {
				if(shooter.collidesWithAt(scene.playerSprite,
						startX + (dist * dir) - tileMap.getScrollX(),
						curY - tileMap.getScrollY())){
					return new int[] { 1, dist, curY };
				}
			} else {
				for (int idx = 0; idx < actorCount; idx++) {
					if ((actors[idx].state[0] >= 23) && (actors[idx].state[27] == 1) && (!actors[idx].getSprite().isHidden())
							&& shooter.collidesWithAt(actors[idx].getSprite(),
									startX + (dist * dir) - tileMap.getScrollX(),
									curY - tileMap.getScrollY())) {
						return new int[] { 1, dist, curY, idx };
					}
				}
			}
			// Integer slope: at angle 45 and distance 10, 45 * 100 / 45 = 100, times 10 is 1000,
			// divided by 100 is 10, so y drops by 10. The first step uses startY.
			curY = startY - angle * 100 / 45 * dist / 100;
		}
		return null;
	}

	/**
	 * Sets the 50-frame noise window, about 6 seconds at 125 ms a frame. It then places the
	 * explosion frame, damages the player and every colliding actor with state[0] of 23 or more,
	 * and resets the sprite to frame 0.
	 */
	public static final void explode(Sprite explosion, int[] frames, int x, int y, int frame, int playerDamage, int damage, int source){
		getAudio().playSound(0);
		noise = true;
		noiseTimer = 50;
		explosion.setSequence(frames);
		explosion.setFrame(frame);
		explosion.setPosition(x, y);
		if(scene.playerSprite.collidesWith(explosion))
			scene.spawnBlood(playerDamage, 0, 999);
		for(int idx = 0; idx < actorCount; idx++){
			if ((actors[idx].state[0] >= 23)&&(actors[idx].sprite.collidesWith(explosion)))
				actors[idx].takeDamage(damage, source);
		}
		explosion.setFrame(0);
	}

	/**
	 * Setting 4098 lets the next advance rebuild the options screen with the given option
	 * selected.
	 */
	private void openOptions(int option) {
		if (menu != null) {
			menu.release();
		}
		menu = null;
		selectedOption = option;
		state = 4098;
	}

	private void clearScreen() {
		if (menu != null) {
			menu.release();
		}
		clearObjects();
		menu = null;
	}

	/**
	 * Needs scene and tileMap already built: it centers the camera on the player, loads that
	 * cell's spawn group, and then applies the overlay when a path is given.
	 */
	private void reloadScreen(String path) {
		centerCamera();
		loadSpawnGroup(screenCol, screenRow);

		if (path != null) {
			tileMap.setOverlay(path);
		}
		noise = false;
		noiseTimer = -1;
	}

}
