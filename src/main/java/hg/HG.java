package hg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Chest;
import unnamed.GameEntity;
import unnamed.GameUtils;
import unnamed.Item;
import unnamed.Menu;
import unnamed.StartupThread;
import unnamed.Unit;

public class HG extends MIDlet implements Runnable {

	public static HG instance = null;

	public static int gameTime = 0;

	private static Canvas canvas = null;

	private static StartupThread loader = null;

	private static boolean started = false;

	private static boolean paused = false;

	private static int state = -1;

	private static int currentScreen = -1;

	private static Image splashImage = null;

	private static int sceneTimer = 0;

	private static int timedAction = -1;

	private static byte transitionDirection = 0;

	private static int transitionAction = -1;

	private static int transitionEffect = 0;

	private static int transitionFrame = 0;

	private static int transitionLength = 0;

	private static Menu[] menuStack = null;

	private static byte menuBottom = -1;

	private static byte menuTop = -1;

	private static long cheatKeys = 0L;

	private static String[] labels = null;

	private static int blackoutState = -1;

	private static boolean soundOn = false;

	private static boolean vibrateOn = false;

	private static byte[] settings = null;

	private static byte[] settingsBackup = null;

	private long lastFrameTime = System.currentTimeMillis();

	private long frameTime = System.currentTimeMillis();

	private static int[] difficultyBonus = new int[]{0, 10, 20};

	/**
	 * Pairs of (key code, string id of its name). The pair index is the key's bit in keysDown,
	 * keysPressed and keysReleased; the 19 pairs use bits 0..18. 48..57, 42 and 35 are
	 * Canvas.KEY_NUM0..KEY_NUM9, KEY_STAR and KEY_POUND.
	 */
	private static int[] keyNames = new int[]{-6, 131092, -7, 131093, -1, 131091, -3, 131089, -4, 131090, -2, 131088,
			-5, 131086, 48, 1, 49, 2, 50, 3, 51, 4, 52, 5, 53, 6, 54, 7, 55, 8, 56, 9, 57, 10, 42, 12, 35, 11};

	/**
	 * Each row is [0] the code handed to handleInput, [1] flags (1 fire on press, 2 repeat while
	 * held, 4 detect a double tap), [2] the gameTime of the last press, and [3..] key codes, which
	 * remapKeyBindings turns into key bit indexes.
	 */
	private static int[][] keyBindings = new int[][]{{0, 1, 0, -5, -6, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35},
			{1, 1, 0, 48}, {2, 7, 0, -1, 50}, {3, 7, 0, -3, 52}, {4, 7, 0, -4, 54}, {5, 7, 0, -2, 56},
			{6, 7, 0, -5, 53}, {7, 1, 0, -6}, {8, 1, 0, -7}, {9, 1, 0, 49, 51}, {10, 1, 0, 55, 57}, {11, 1, 0, 48},
			{12, 1, 0, 49}, {13, 1, 0, 50}, {14, 1, 0, 51}, {15, 1, 0, 52}, {16, 1, 0, 53}, {17, 1, 0, 54},
			{18, 1, 0, 55}, {19, 1, 0, 56}, {20, 1, 0, 57}, {21, 1, 0, 42}, {22, 1, 0, 35}};

	private static int[][] actionNames = new int[][]{{131099, 131102, 131109, 131108, 131106}, {131114}, {131111},
			{131112}, {131113}, {131100}, {131110}, {131105}, {131115}, {131104}, {131103}, {48, 131101}, new int[0],
			{14, 15}};

	public static String[] stringGroups = new String[]{"MAIN", "GAME", "HELP", "POINTER", "SMALL", "STORY", "TUTORIAL"};

	public static int[] stringGroupModes = new int[]{1, 1, 2, 0, 2, 2, 2};

	private static int keysDown = 0;

	private static int keysPressed = 0;

	private static int keysReleased = 0;

	private static int activeBindings = 0;

	private static int previousBindings = 0;

	public static short[][] frameTable = null;

	public static short[][] frameAnimations = null;

	private static short[] typeParams = null;

	private static short[][] animationTable = null;

	private static short[] remapTable = null;

	public static byte[][] templates = null;

	public static Unit playerUnit = null;

	private static int entityCount = 0;

	private static GameEntity[] entities = new GameEntity[8];

	private static int unitCount = 0;

	private static Unit[] units = new Unit[8];

	private static short[] actorTimers = new short[8];

	private static short[] bullets = null;

	private static int bulletCount = 0;

	private static int visibleTop = 0;

	private static int visibleLeft = 0;

	private static int visibleRight = 0;

	private static int visibleBottom = 0;

	private static int firstVisibleEntity = 0;

	private static int lastVisibleEntity = 0;

	private static int messageDirection = 0;

	private static String[] messageLines = null;

	private static int messageY = 0;

	private static int messageTimer = 0;

	private static int[][] floatingTexts = new int[8][5];

	private static String[][] floatingTextLines = new String[8][];

	private static Item selectedItem = null;

	private static int ambientSoundTimer = 5000;

	private static Vector foundEntities = new Vector();

	public static Object[][] stateSlots = new Object[2][];

	public static byte activeSlot = -1;

	private static short[][][] mapLayers = null;

	public static byte[][] mapFlags = null;

	public static int[] gridConfig = null;

	public static short mapWidth = 0;

	public static short mapHeight = 0;

	public static byte tileWidth = 0;

	public static byte tileHeight = 0;

	private static byte groundTiles = 0;

	private static byte overlayTiles = 0;

	private static int scrollX = 0;

	private static int scrollY = 0;

	private static int scrollTargetX = 0;

	private static int scrollTargetY = 0;

	private static GameEntity focusEntity = null;

	private static int shakeMode = 0;

	private static int shakeTime = 0;

	private static int[] barColors = new int[]{
		16772608, 16746496, 14483456
	};

	private static int[][] battleBars;

	private static int battleCursorX;

	private static int battleCursorY;

	private static int battleMove = 5;

	private static GameEntity battleEntity;

	private static int battleTimeLeft;

	private static int[] gridSlots = null;

	private static int gridColumns = 0;

	private static int gridRows = 0;

	private static int gridCursor = 0;

	private static int[] titleLayout = null;

	private static boolean titleChanged = true;

	private static String titleText = null;

	private static String defaultTitle = null;

	public static Item activeItem = null;

	private static int[] itemCategories = null;

	private static int[][] itemRecords = null;

	private static int[] objectKeys = null;

	private static short[] objectTypes = null;

	private static int[] weapons = null;

	private static int[] skills = null;

	private static int[] globalEntities = null;

	private static byte[][] scripts = null;

	private static Vector eventStack = null;

	private static Hashtable frameTargets = null;

	private static int[] variables = null;

	private static int resourceCount = 0;

	private static int[] scriptFrame;

	private static byte[] scriptCode;

	private static Object scriptTarget;

	private static int currentScript = -1;

	private static int pc;

	private static int scriptCommand;

	private static int argA;

	private static int argB;

	private static int argC;

	private static int argD;

	private static int stackTop;

	public static byte getSetting(int index) {
		if (HG.settings == null) {
			if (GameUtils.recordExists(0)) {
				try {
					DataInputStream str = GameUtils.readRecordStream(0);
					byte size = str.readByte();
					// the table never holds fewer than 10 entries
					HG.settings = new byte[size < 10 ? (byte) 10 : size];
					str.read(HG.settings, 0, size);
				} catch (Throwable error) {
					HG.settings = null;
				}
			}
			if (HG.settings == null) {
				HG.settings = Menu.defaultSettings(HG.settings);
			}
		}
		return HG.settings[index];
	}

	public static void setSetting(int index, int value) {
		if (HG.settings == null) {
			getSetting(index);
		}
		HG.settings[index] = (byte) value;
	}

	public static void backupSettings() {
		if (HG.settingsBackup == null) {
			HG.settingsBackup = new byte[10];
		}
		System.arraycopy(HG.settings, 0, HG.settingsBackup, 0, HG.settings.length);
	}

	public HG() {
		instance = this;
	}

	protected final void startApp() {
		try {
			if (!started) {
				started = true;
				try {
					canvas = (Canvas) Class.forName("unnamed.h").newInstance();
					Display.getDisplay(instance).setCurrent(canvas);
					GameUtils.screenWidth = canvas.getWidth();
					GameUtils.screenHeight = canvas.getHeight();
				} catch (Exception error) {
					instance.destroyApp(true);
				}
				menuStack = new Menu[2];
				paused = false;
				startLoader(0, 0, -1);
				run();
			}
		} catch (Throwable error) {
		}
	}

	protected final void destroyApp(boolean unconditional) {
		notifyDestroyed();
		started = false;
	}

	public final void pauseApp() {
		setPausedState(true);
	}

	public static void resumeGame() {
		setPausedState(false);
	}

	private static void setPausedState(boolean value) {
		if (paused != value) {
			paused = value;
			if (paused) {
				state = -1;
				GameUtils.pauseSounds();
				// Pausing clears the typed digits, so a code has to be entered within one pause.
				cheatKeys = 0L;
			} else {
				GameUtils.resumeSounds();
			}
		}
	}

	public static void pauseSilently() {
		paused = true;
	}

	public static void setScreenId(int id) {
		int prevScreen = currentScreen;
		currentScreen = id;
		switch (prevScreen) {
			// Battle data survives only a switch from screen 5 to screen 5.
			case 5:
				if (id != 5) {
					HG.battleBars = null;
				}
				break;
			case 9:
				HG.messageLines = null;
				break;
			default:
				break;
		}
		switch (id) {
			case 0:
				focusEntity = playerUnit;
				break;
			case 3:
				// Entering screen 3 arms action 12292 after 10 frames, unless a timer is already
				// running. 12292 = 12288 | 4, so handleAction switches to screen 4.
				if (HG.sceneTimer == 0) {
					HG.sceneTimer = 1000;
					HG.timedAction = 12292;
				}
				break;
			default:
				break;
		}
		// Changing screen drops every open menu.
		int layers = menuStack.length;
		while (--layers >= 0) {
			menuStack[layers] = null;
		}
		menuBottom = -1;
		menuTop = -1;
		state = -1;
	}

	public static int getScreen() {
		return currentScreen;
	}

	public static final void dispatchCommand(int id) {
		routeCommand(id, -1);
	}

	private static void routeCommand(int id, int parent) {
		if (menuTop != -1) {
			menuStack[menuTop].openScreen(id, parent, true);
			releaseKeys();
		} else {
			pushMenu(new Menu(id));
		}
	}

	public static final void pushMenu(Menu screen) {
		if (menuTop + 1 == menuStack.length) {
			// Grows by one slot when full; startApp creates the stack with two slots.
			Menu[] tmp = new Menu[menuStack.length + 1];
			System.arraycopy(menuStack, 0, tmp, 0, menuStack.length);
			menuStack = tmp;
		}
		menuStack[++menuTop] = screen;
		menuBottom = menuTop;
		// menuBottom becomes the highest menu at or below the top that has autoLayout, or 0 if
		// none does. paint draws that menu as the base and every menu above it on top.
		while (!menuStack[menuBottom].autoLayout && menuBottom > 0) {
			--menuBottom;
		}
		screen.layout(false);
		releaseKeys();
		state = -1;
	}

	private static boolean hasMenu() {
		if (menuTop > -1) {
			return true;
		}
		return false;
	}

	public static final Menu currentMenu() {
		if (menuTop > -1) {
			return menuStack[menuTop];
		}
		return null;
	}

	public static final void popScreen() {
		if (menuTop > -1) {
			menuStack[menuTop] = null;
			--menuTop;
		}
		for (menuBottom = menuTop; menuBottom > 0 && !menuStack[menuBottom].autoLayout; --menuBottom) {
		}
		if (menuTop > -1) {
			menuStack[menuTop].reload(false);
		}
		releaseKeys();
		state = -1;
	}

	public static void startLoader(int kind, int argument, int action) {
		if (kind == 0) {
			try {
				// Kind 0 shows /s0.png first, and run moves on to /s1.png, /s2.png and so on every
				// 3000 ms until a file is missing.
				splashImage = Image.createImage("/s" + 0 + ".png");
				HG.sceneTimer = 3000;
				currentScreen = 0;
			} catch (Exception error) {
			}
		}
		GameUtils.stopAllSounds();
		loader = new StartupThread(kind, argument, action);
		loader.start();
		state = -1;
	}

	public static void setLoadProgress(int value) {
		if (loader != null) {
			loader.progress = value;
			// Yields so the frame loop can paint the new progress.
			Thread.yield();
		}
	}

	public static void handleAction(int action, int argument) {
		if (action != -1) {
			// the top four bits select the kind of command, the low twelve bits carry its id
			int commandKind = action & '\uf000';
			int commandId = action & 4095;
			try {
				// Kinds: 4096 built-in commands, 8192 start loader kind id, 12288 switch to screen
				// id, 16384 open screen id in the top menu, 20480 push a new menu showing screen
				// id.
				switch (commandKind) {
					case 4096:
						switch (action) {
							case 4098: {
								Menu menu = currentMenu();
								int count = menu.itemCount;
								while (--count >= 0) {
									int[] item;
									if ((item = menu.getItem(count))[0] == 204 && item[5] != -1) {
										setSetting(item[5], item[6]);
									}
								}
								GameUtils.resetSoundEngine();
								GameUtils.flushPlayer();
								try {
									DataOutputStream str;
									(str = GameUtils.beginWrite(0)).write(10);
									// The same record format getSetting reads: a count byte of 10,
									// then ten setting bytes.
									str.write(settings, 0, 10);
									GameUtils.endWrite();
								} catch (Throwable error) {
								}
								menu.popHistory();
								return;
							}
							case 4099: {
								// Undoes every edit made since backupSettings. The backup is
								// dropped, so backupSettings must run again before the next
								// cancel.
								System.arraycopy(settingsBackup, 0, settings, 0, settingsBackup.length);
								settingsBackup = null;
								GameUtils.resetSoundEngine();
								GameUtils.flushPlayer();
								Menu menu = currentMenu();
								menu.popHistory();
								return;
							}
							case 4100:
								instance.destroyApp(false);
								return;
							case 4101:
								if (menuTop != -1) {
									menuStack[menuTop].popHistory();
									return;
								}
								break;
							case 4103:
								return;
							case 4104:
								return;
							// 6145 = 0x1801, whose kind bits are 4096, so it arrives here: the
							// splash ends and menu 39 opens.
							case 6145:
								splashImage = null;
								pushMenu(new Menu(39));
								break;
						}
						return;
					case 8192:
						startLoader(commandId, argument, -1);
						return;
					case 12288:
						setScreenId(commandId);
						return;
					case 16384:
						routeCommand(commandId, argument);
						return;
					case 20480: {
						Menu menu = new Menu();
						menu.openScreen(commandId, argument);
						pushMenu(menu);
						return;
					}
				}
				// Only codes below 4096, or of kinds not listed above, reach here. A type-3 menu
				// is closed before the menu handlers see the action.
				if (hasMenu()) {
					if (currentMenu().screenType == 3) {
						popScreen();
					}
					Menu.onMenuAction(action, argument);
				}
				Menu.applyCommand(action, argument);
				Menu menu;
				GameEntity entity;
				switch (action) {
					case 5:
						startLoader(1, argument, 0);
						break;
					case 9:
						startLoader(2, argument, 0);
						break;
					case 10:
						saveGame(4);
					// 10 saves to slot 4 and then falls through to 12, so both end in menu 38; 12
					// alone does not save.
					case 12:
						switchState(-1, false);
						HG.mapLayers = null;
						HG.entities = null;

						// Clears both state slots, so a later load or new game must rebuild them.
						for (int i = 2; --i >= 0;) {
							stateSlots[i] = null;
						}
						popScreen();
						dispatchCommand(38);
						GameUtils.playSound(-1);
						GameUtils.playSound(1);
						break;
					case 11:
						Menu.createMenu(37, 10, 12);
						break;
					case 13:
						boolean saved = saveGame(4);
						popScreen();
						if (saved) {
							showMessageAt(GameUtils.getString(36), -1, 0);
						}
						break;
					case 14:
						if (GameUtils.isLanguageLoaded(2)) {
							dispatchCommand(0);
						} else {
							startLoader(6, 0, 16384);
						}
						break;
					case 16:
						loadFrame((int[]) currentMenu().focusedObject);
						push(argument);
						saveFrame();
						popScreen();
						updateScripts();
						break;
					case 17:
						popScreen();
						updateScripts();
						break;
					case 18:
						setSetting(2, 0);
						if (getSetting(4) == 0 && getSetting(5) == 0) {
							setSetting(4, 100);
						}
						if (getSetting(4) > 0) {
							if (getSetting(1) == 1 || getSetting(3) == 1) {
								GameUtils.playRandomSound(1);
							}
							if (getSetting(2) == 1) {
								GameUtils.stopAllSounds();
							}
						}
						(currentMenu()).openScreen(38, false);
						GameUtils.stopAllSounds();
						GameUtils.tryPlaySound(0);
						break;
					case 19:
						setSetting(2, 1);
						setSetting(1, 0);
						setSetting(4, 0);
						setSetting(5, 0);
						(currentMenu()).openScreen(38, false);
						break;
					case 20:
						// The last variant of a stage moves on to variant 0 of the next stage.
						// Otherwise the variant goes in bits 16..23 and the stage in the low byte;
						// stage 2 with variant 1 gives 1 << 16 | 2 = 65538.
						if (gridConfig[3] + 1 >= gridConfig[4]) {
							startLoader(3, gridConfig[1] + 1, 0);
						} else {
							startLoader(3, (gridConfig[3] + 1) << 16 | gridConfig[1], 0);
						}
						break;
					case 21:
						if (playerUnit.type != 9 && selectedItem.quantity > 0) {
							runScript(selectedItem.data[11], selectedItem, true);
							int sound;
							// The item's lowest category bit picks the category, whose field 3 is
							// the use sound.
							if ((sound = getItemCategory(lowestSetBit(selectedItem.data[9]), 3)) > 0) {
								GameUtils.tryPlaySound(sound);
							}
							int slot = playerUnit.items.size();
							while (--slot >= 0) {
								if (playerUnit.items.elementAt(slot) != selectedItem) {
									continue;
								}
								// Flag 16 items lose one per use. The quantity may reach 0 and the
								// item stays in the list.
								if ((selectedItem.data[10] & 16) == 16) {
									selectedItem.quantity--;
									playerUnit.items.setElementAt(selectedItem, slot);
								}
								break;
							}
						}
						break;
					case 22:
						GameEntity enemy = (GameEntity) currentMenu().focusedObject;
						HG.battleBars = new int[6][15];
						int clearBits = 0;
						for (int i = 0; i < 6; i++) {
							// Each pick clears its row's bit, so a row repeats only after the mask
							// is refilled.
							if (clearBits == 0) {
								clearBits = GameUtils.powerOfTwo(2, 6) - 1;
							}
							int bit = GameUtils.randomSetBitIndex(clearBits);
							clearBits &= ~(1 << bit);
							int[] e = HG.battleBars[i];
							// Each bar holds [0] row, [1] width and [4] left edge in 1000ths of
							// screen width, [2] speed with its sign taken from the row parity, [3]
							// kind, and [5..14] a trail of past left edges.
							e[0] = bit;
							e[1] = GameUtils.randomBetween(100, 200);
							e[4] = GameUtils.randomBetween(0, 1000 - e[1]);
							e[2] = GameUtils.randomBetween(25, 50)
									* ((bit & 1) == 0 ? -1 : 1);
							// Kind 2 gets a (20 + stage)% chance; otherwise randomInt(2) picks
							// kind 0 or 1.
							e[3] = GameUtils.randomInt(100) < 20 + gridConfig[1] ? 2
									: GameUtils.randomInt(2);
							for (int field = 5; field <= 14; field++) {
								e[field] = e[4];
							}
						}
						battleCursorX = 500;
						battleCursorY = 660;
						battleMove = 5;
						battleEntity = enemy;
						// Time in ms, at least 10000; stage 3 with attribute 1 equal to 1 gives
						// 25000 - 3000 + 5000 = 27000.
						battleTimeLeft = Math.max(10000,
								25000 + -1000 * gridConfig[1] + 5000 * playerUnit.getEffectiveAttribute(1));
						setScreenId(5);
						break;
					case 23:
						startTransition(4, 22);
						break;
					case 24:
						entity = (GameEntity) currentMenu().focusedObject;
						entity.triggerEvent(6);
						(menu = currentMenu()).pushHistory();
						menu.reset();
						menu.screenType = 8;
						menu.addItem(107, 327703 + gridConfig[1], 4);
						menu.addSpacer(106, -1);
						menu.addItem(206, 15, 4101, 0);
						menu.layout(false);
						break;
					case 25:
						entity = (GameEntity) currentMenu().focusedObject;
						entity.triggerEvent(7);
						(menu = currentMenu()).pushHistory();
						menu.reset();
						menu.screenType = 8;
						String text = null;
						if (gridConfig[0] == 0) {
							text = (new StringBuffer()).append(GameUtils.getString(65580))
									.append('\n').append(GameUtils.getString(65581)).append(' ')
									.append(GameUtils.getString(65583)).append('\n').append('\n')
									.append(GameUtils.getString(65579)).append('\n')
									.append(GameUtils.getString(393217)).append('\n').append('\n')
									.append(GameUtils.getString(65578)).append('\n')
									.append(GameUtils.getString(393216)).append('\n').append('\n')
									.toString();
						} else {
							text = (new StringBuffer()).append(GameUtils.getString(65580))
									.append('\n').append(GameUtils.getString(327754 + gridConfig[1] - 4))
									.append(' ').append(GameUtils.getString(65583)).append('\n')
									.append('\n').append(GameUtils.getString(65579)).append('\n')
									.append(GameUtils.getString(getVariable(3))).append('\n').append('\n')
									.append(GameUtils.getString(65578)).append('\n')
									.append(GameUtils.getString(getVariable(4))).append('\n').append('\n')
									.toString();
						}
						menu.addItem(107, GameUtils.addString(text), 4);
						menu.addItem(206, 15, 4101, 0);
						menu.layout(false);
						break;
					case 26:
						entity = (GameEntity) currentMenu().focusedObject;
						openLocks(argument);
						setScreenId(0);
						popScreen();
						// Clears 0x04000000, the same bit readEntities record 9 sets on timed
						// entities.
						entity.flags &= 0xfbffffff;
						entity.triggerEvent(8);
						break;
					case 27:
						entity = (GameEntity) currentMenu().focusedObject;
						disableTurrets();
						setScreenId(0);
						popScreen();
						// Clears 0x08000000.
						entity.flags &= 0xf7ffffff;
						entity.triggerEvent(9);
						break;
					case 28:
						entity = (GameEntity) currentMenu().focusedObject;
						entity.triggerEvent(10);
				}
			} catch (Throwable error) {
			}
		}
	}


	/**
	 * Handles a mapped key action for the current state.
	 *
	 * @param key action code taken from the key bindings
	 * @param doubleTap {@code true} when the key was pressed again within 500 ms
	 * @param held {@code true} while the key stays down
	 * @return whether the input was consumed
	 */
	private static boolean handleInput(int key, boolean doubleTap, boolean held) {
		boolean handled = false;
		canvas.repaint();
		try {
			switch (state) {
			case 0:
				if (key == 1) {
					setPausedState(true);
					handled = true;
				} else {
					boolean consumed = false;
					switch (currentScreen) {
					case 0: {
						// A move is at least 10 units even when getMoveRange returns less.
						int step = playerUnit.getMoveRange();
						if (step < 10) {
							step = 10;
						}
						// Phases 9 and 11..15 block the movement and action keys; keys 8, 21 and
						// 22 below still work.
						switch (playerUnit.phase) {
						case 9:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
							break;
						default:
							switch (key) {
							// manual move cancels any walk target
							case 2:
								playerUnit.intValue = -1;
								playerUnit.timer = -1;
								// A double tap with at least 1 stamina switches to phase 5 before
								// the move.
								if (doubleTap && Unit.stamina >= 1) {
									playerUnit.setPhase((byte) 5);
								}
								playerUnit.moveTo(0, -step, doubleTap
										|| playerUnit.owner == null);
								break;
							case 3:
								playerUnit.intValue = -1;
								playerUnit.timer = -1;
								if (doubleTap && Unit.stamina >= 1) {
									playerUnit.setPhase((byte) 5);
								}
								playerUnit.moveTo(-step, 0, doubleTap
										|| playerUnit.owner == null);
								break;
							case 4:
								playerUnit.intValue = -1;
								playerUnit.timer = -1;
								if (doubleTap && Unit.stamina >= 1) {
									playerUnit.setPhase((byte) 5);
								}
								playerUnit.moveTo(step, 0, doubleTap
										|| playerUnit.owner == null);
								break;
							case 5:
								playerUnit.intValue = -1;
								playerUnit.timer = -1;
								if (doubleTap && Unit.stamina >= 1) {
									playerUnit.setPhase((byte) 5);
								}
								playerUnit.moveTo(0, step, doubleTap
										|| playerUnit.owner == null);
								break;
							case 6:
								switch (playerUnit.phase) {
								case 1:
								case 4:
									// test the area in front of the unit
									if (!held && checkCollision(playerUnit, 1,
											playerUnit.posX
													+ ((directionDx(playerUnit.direction) * 12 / 2 - 6) << 4),
											playerUnit.posY
													+ ((directionDy(playerUnit.direction) * 12 / 2 - 6) << 4),
											playerUnit.posX
													+ ((directionDx(playerUnit.direction) * 12 / 2 + 6) << 4),
											playerUnit.posY
													+ ((directionDy(playerUnit.direction) * 12 / 2 + 6) << 4))) {
										// The box is one tile ahead of the centre. Facing right, x
										// spans posX + 0..192 and y spans posY - 96..96.
										consumed = true;
										break;
									}
									// When nothing with flag 2 is in front, the key runs the
									// current mode's command instead.
									playerUnit.executeCommand(Unit.currentMode, -1);
									break;
								default:
									break;
								}
								break;
							case 7:
								if (activeItem != null) {
									selectedItem = activeItem;
									handleAction(21, -1);
								}
								break;
							case 9:
								playerUnit.reload(Unit.selectedWeapon);
								break;
							case 10:
								playerUnit.setPhase((byte) 6);
								break;
							default:
								break;
							}
							break;
						}
						switch (key) {
						case 8:
							routeCommand(41, -1);
							break;
						case 21: {
							defaultTitle = GameUtils.getString(20);
							openGrid(4, 2);
							// 15 ints per weapon. Only the first 8 weapons fit the 4x2 grid, since
							// setGridSlot ignores the rest.
							int itemIdx = weapons.length / 15;
							while (--itemIdx >= 0) {
								if (playerUnit.hasWeapon(itemIdx)) {
									setGridSlot(itemIdx, 3, itemIdx);
								}
							}
							if (Unit.selectedWeapon != -1) {
								gridCursor = Unit.selectedWeapon;
							} else {
								selectFirstSlot();
							}
							updateGridTitle();
							consumed = true;
							break;
						}
						case 22: {
							defaultTitle = GameUtils.getString(19);
							openGrid(4, 2);
							int itemIdx = playerUnit.items.size();
							while (--itemIdx >= 0) {
								Item item = (Item) playerUnit.items
										.elementAt(itemIdx);
								if ((item.data[10] & 8) != 0) {
									int templateId = item.id;
									// Flag 8 marks quick items, and itemRecords[id][7] is the grid
									// slot each one takes.
									setGridSlot(itemRecords[templateId][7], 2, itemIdx);
								}
							}
							if (activeItem != null) {
								gridCursor = activeItem.data[7];
							} else {
								selectFirstSlot();
							}
							updateGridTitle();
							consumed = true;
							break;
						}
						default:
							break;
						}
						break;
					}
					case 4:
						switch (key) {
						case 8:
							routeCommand(41, -1);
							break;
						default:
							break;
						}
						break;
					case 5:
						// pick the next battle move
						if (battleMove == 5) {
							switch (key) {
							case 2:
								// Up is allowed from any row. Pressing it from row 0 leads off the
								// top, which ends the battle in updateGame.
								if (battleCursorY >= 0) {
									battleMove = 0;
								}
								break;
							case 3:
								if (battleCursorX > 100) {
									battleMove = 3;
								}
								break;
							case 4:
								if (battleCursorX < 900) {
									battleMove = 1;
								}
								break;
							case 5:
								if (battleCursorY < 800) {
									battleMove = 2;
								}
								break;
							default:
								break;
							}
						}
						consumed = false;
						break;
					case 6:
						// let the menu handle the input
						consumed = Menu.handleMoreGamesKey(key, held);
						break;
					case 7:
						// grid navigation
						switch (key) {
						case 2:
							// Rows hold gridColumns slots; moving up from the first row stays put.
							gridCursor -= gridColumns;
							if (gridCursor < 0) {
								gridCursor += gridColumns;
							}
							updateGridTitle();
							consumed = true;
							break;
						case 3:
							if (gridCursor % gridColumns > 0) {
								gridCursor--;
							}
							updateGridTitle();
							consumed = true;
							break;
						case 4:
							gridCursor++;
							if (gridCursor >= gridColumns * gridRows) {
								gridCursor--;
							}
							// Right may not wrap from the end of the first row to the start of the
							// second.
							if (gridCursor == gridColumns
									* gridRows / 2) {
								gridCursor--;
							}
							updateGridTitle();
							consumed = true;
							break;
						case 5:
							gridCursor += gridColumns;
							if (gridCursor >= gridColumns * gridRows) {
								gridCursor -= gridColumns;
							}
							updateGridTitle();
							consumed = true;
							break;
						case 6:
						case 16:
							selectGridSlot(gridCursor);
							consumed = true;
							break;
						case 8:
						case 21:
						case 22:
							closeGrid();
							consumed = true;
							break;
						// direct slot selection 0..7
						case 12:
							selectGridSlot(0);
							if (gridSlots != null) {
								updateGridTitle();
							}
							consumed = true;
							break;
						case 13:
							selectGridSlot(1);
							if (gridSlots != null) {
								updateGridTitle();
							}
							consumed = true;
							break;
						case 14:
							selectGridSlot(2);
							if (gridSlots != null) {
								updateGridTitle();
							}
							consumed = true;
							break;
						case 15:
							selectGridSlot(3);
							if (gridSlots != null) {
								updateGridTitle();
							}
							consumed = true;
							break;
						case 17:
							selectGridSlot(4);
							if (gridSlots != null) {
								updateGridTitle();
							}
							consumed = true;
							break;
						case 18:
							selectGridSlot(5);
							if (gridSlots != null) {
								updateGridTitle();
							}
							consumed = true;
							break;
						case 19:
							selectGridSlot(6);
							if (gridSlots != null) {
								updateGridTitle();
							}
							consumed = true;
							break;
						case 20:
							selectGridSlot(7);
							if (gridSlots != null) {
								updateGridTitle();
							}
							consumed = true;
							break;
						default:
							consumed = false;
							break;
						}
						break;
					case 9:
						switch (key) {
						case 0:
							messageDirection = 1;
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					handled = consumed;
				}
				break;
			case 1:
				if (key == 1) {
					setPausedState(true);
					handled = true;
				} else {
					handled = menuStack[menuTop]
							.handleKey(key, doubleTap, held);
				}
				break;
			case 2:
				if (key == 1) {
					setPausedState(false);
					handled = true;
				} else if (key >= 11 && key <= 20) {
					// collect digit keys as a sequence of nibbles
					cheatKeys <<= 4;
					// Keys 11..20 give digits 0..9, and the long holds the last 16 digits; for
					// example, typing 1 then 2 gives 0x12 = 18. Every digit is checked, so a code
					// matches the moment its last digit is typed.
					cheatKeys |= key - 11;
					applyCheat(cheatKeys);
				}
				break;
			case 3:
				// Select skips a transition; if it was still running forward, its action fires
				// now.
				if (key == 0 && !held) {
					if (transitionDirection == 1) {
						handleAction(transitionAction, 0);
					}
					transitionDirection = 0;
					endTransition(transitionEffect);
					handled = true;
				}
				break;
			case 8:
				if (key == 0) {
					handleAction(6145, 0);
					splashImage = null;
				}
				break;
			default:
				break;
			}
		} catch (Throwable t) {
		}
		return handled;
	}


	private static boolean handleRelease(int key) {
		try {
			switch (state) {
			case 0:
				switch (currentScreen) {
				case 0:
					if (playerUnit.phase != 9) {
						switch (key) {
						// Releasing key 10 ends the phase 6 its press started.
						case 10:
							playerUnit.setPhase((byte) 1);
							break;
						default:
							break;
						}
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		} catch (Throwable t) {
		}
		return false;
	}


	public static void setDisplaySize(int w, int h) {
		GameUtils.screenWidth = w;
		GameUtils.screenHeight = h;
	}


	/**
	 * Starts a screen transition; the action fires once the transition has run
	 * its full length.
	 *
	 * @param effect transition effect code
	 * @param action action handed to {@link #handleAction(int, int)}
	 */
	public static void startTransition(int effect, int action) {
		transitionEffect = effect;
		transitionAction = action;
		transitionDirection = 1;
		transitionLength = getTransitionLength(transitionEffect, transitionDirection);
		transitionFrame = 0;
		state = -1;
	}


	public static void sleepMs(long ms) {
		try {
			Thread.sleep(ms);
		} catch (final Exception ex) {
		}
	}


	/**
	 * Executes one frame of logic and triggers rendering.
	 */
	public final void run() {
		// One frame: pick the state, read keys, then step the logic. paint calls back into run
		// through callSerially, so run and paint alternate for as long as started is true.
		try {
			frameTime = System.currentTimeMillis();
			final long elapsed = frameTime - lastFrameTime;
			// cap the frame rate
			if (elapsed < 100) {
				sleepMs(100 - elapsed);
			}
			lastFrameTime = System.currentTimeMillis();
			selectState: {
				if (blackoutState != -1) {
					state = 9;
				} else if (state != 0 && state != 6 && state != 7) {
					if (loader != null) {
						state = 5;
					} else if (splashImage != null) {
						sceneTimer -= 100;
						if (sceneTimer <= 0) {
							sceneTimer = 3000;
							try {
								currentScreen++;
								splashImage = Image
										.createImage("/s" + currentScreen + ".png");
							} catch (final Exception ex) {
								splashImage = null;
								currentScreen = -1;
								handleAction(6145, 0);
								// Skips state 8; the 6145 action has already pushed a menu and set
								// state to -1.
								break selectState;
							}
						}
						state = 8;
					} else if (paused) {
						state = 2;
					} else if (transitionDirection != 0) {
						state = 3;
					} else if (menuTop != -1) {
						state = 1;
					} else {
						state = 0;
					}
				}
			}
			if (!paused) {
				// gameTime advances a fixed 100 per frame whatever the real time, so every timer
				// counted down in steps of 100 is measured in frames of nominal 100 ms.
				gameTime += 100;
			}
			// process any key input
			updateKeys();
			switch (state) {
			case 0:
				// fire a pending timed action
				if (sceneTimer != 0) {
					sceneTimer -= 100;
					if (sceneTimer <= 0) {
						sceneTimer = 0;
						handleAction(timedAction, 0);
					}
				}
				updateGame();
				break;
			case 3:
				transitionFrame += transitionDirection;
				if (transitionDirection == 1) {
					if (transitionFrame > transitionLength) {
						handleAction(transitionAction, 0);
						// run the transition backwards
						transitionAction = -1;
						transitionDirection = -1;
						// The forward run is over. The action fires once, then the effect plays
						// backwards from its reverse length. Most effects return 0 for that
						// length, so the reverse ends on the next frame.
						transitionFrame = transitionLength = getTransitionLength(transitionEffect, transitionDirection);
					}
				} else if (transitionFrame < 0) {
					transitionDirection = 0;
					endTransition(transitionEffect);
				}
				break;
			case 5:
				if (loader != null && !loader.isAlive()) {
					// worker thread is finished
					handleAction(loader.action,
							loader.argument);
					// After loading finishes, the game is unpaused whatever paused was before.
					setPausedState(false);
					loader = null;
				}
				break;
			default:
				break;
			}
			Thread.yield();
		} catch (Throwable t) {
		}
		if (started) {
			if (state != -1) {
				canvas.repaint();
			} else {
				// A state of -1 means nothing has been chosen yet, so run again at once instead of
				// painting a frame with no state.
				run();
			}
		}
	}


	/**
	 * Renders the current frame to the supplied graphics context.
	 *
	 * @param g graphics target used for drawing
	 */
	public static synchronized void paint(Graphics g) {
		try {
			switch (state) {
			case 0:
			case 1:
			case 3:
			case 7:
				if (menuTop == -1) {
					paintScreen(g);
				} else {
					if (menuStack[menuBottom].autoLayout) {
						Menu.paintFrame(
								g, menuStack[menuBottom]);
					} else {
						paintScreen(g);
					}
					for (int index = menuBottom; index <= menuTop; index++) {
						Menu.paintScreen(g,
								menuStack[index]);
					}
					Menu.paintChrome(g,
							menuStack[menuTop]);
				}
				// transition effect
				if (transitionDirection != 0) {
					switch (transitionEffect) {
					case 0: {
						// The offsets sum the remaining frames, two per transition frame. Length 5
						// at frame 3 loops over 6..9, giving x = 9 + 8 + 7 + 6 = 30 and y = 1 + 2
						// + 3 + 4 = 10.
						int end = transitionLength << 1;
						int offsetY = 0;
						int offsetX = 0;
						int stepY = 0;
						int stepX = end;
						for (int frame = transitionFrame << 1; frame < end; frame++) {
							stepX--;
							offsetX += stepX;
							stepY++;
							offsetY += stepY;
						}
						g.translate(offsetX, offsetY);
						drawGrid(g, false);
						g.translate(-offsetX, -offsetY);
						break;
					}
					case 2:
					case 3: {
						GameUtils.clearScreen(g, GameUtils.getInt(32));
						String[] lines = messageLines;
						if (lines != null) {
							// One more line appears every two frames.
							int count = Math.min(transitionFrame / 2, lines.length);
							int y = 0;
							for (int index = 0; index < count; index++) {
								GameUtils.drawText(g, 5, y, lines[index], 2, 20, 0, GameUtils.getInt(33), 0);
								y += GameUtils.getFontHeight(2);
							}
						}
						break;
					}
					case 4: {
						Menu menu = currentMenu();
						int y = menu.viewTop;
						g.setColor(GameUtils.getInt(32));
						for (; y < menu.viewBottom; y += 8) {
							for (int index = 0; index < transitionFrame; index++) {
								// & (length - 1) acts as % length only for powers of two. Effect 4
								// uses 8, so index 3 gives 9 & 7 = 1.
								int lineY = y + (index * 3 & transitionLength - 1);
								g.drawLine(menu.viewLeft, lineY, menu.viewRight, lineY);
							}
						}
						break;
					}
					case 5:
						if (transitionDirection == -1) {
							GameUtils.clearScreen(g, GameUtils.blendColorScaled(0, 5683455, transitionFrame, 10));
							break;
						}
						drawBattleBars(g, transitionEffect, transitionFrame);
						break;
					case 6:
						if (transitionDirection == -1) {
							GameUtils.clearScreen(g, GameUtils.blendColorScaled(0, 14483456, transitionFrame, 10));
							break;
						}
						drawBattleBars(g, transitionEffect, transitionFrame);
						break;
					default:
						break;
					}
				}
				break;
			case 2: {
				Menu curMenu = currentMenu();
				if (curMenu == null) {
					drawAutomap(g, false);
				} else {
					GameUtils.clearScreen(g, 0xffffff);
					String[] menuText = GameUtils.wrapText(GameUtils.getString(48)
							+ "\n"
							+ GameUtils.getString(49)
							+ " " + GameUtils.getString(getPauseKeyName(1)), GameUtils.getFontAt(0),
							GameUtils.screenWidth - 10);
					int yOff = menuText.length * GameUtils.getFontHeight(0) / 2;
					for (int index = 0; index < menuText.length; index++) {
						GameUtils.drawText(g, GameUtils.screenWidth / 2,
								GameUtils.screenHeight / 2 - yOff + index
										* GameUtils.getFontHeight(0), menuText[index], 0,
								Graphics.HCENTER | Graphics.TOP, 0, GameUtils.getInt(16), 0);
					}
				}
				break;
			}
			case 5:
				if (loader != null) {
					int kind = loader.kind;
					int progress = loader.progress;
					// The bar is 2/3 of the screen wide and progress 0..100 sets its fill; 50 on a
					// 240-px screen fills 80 px.
					final int barWidth = (GameUtils.screenWidth << 1) / 3;
					final int x = (GameUtils.screenWidth - barWidth) / 2;
					int y = (GameUtils.screenHeight << 1) / 3 - 5;
					final int w = barWidth * progress / 100;
					switch (kind) {
					case 0: {
						Image img = splashImage;
						GameUtils.clearScreen(g, 0xffffff);
						g.drawImage(img, (GameUtils.screenWidth - img.getWidth()) / 2,
								(GameUtils.screenHeight - img.getHeight()) / 2,
								Graphics.LEFT | Graphics.TOP);
						y += 5;
						g.setColor(GameUtils.blendColor(0xffffff, 0x6989af, progress));
						g.drawRect(x - 2, y - 2, barWidth + 3, 8);
						g.fillRect(x, y, w, 5);
						final String label = GameUtils.getString(33);
						if (label != null) {
							g.drawString(label, GameUtils.screenWidth / 2, y + 5 + 4,
									Graphics.HCENTER | Graphics.TOP);
						}
						break;
					}
					case 7:
						Menu.paintLoading(g);
						break;
					case 8: {
						final int textY = y + 5 + 5;
						GameUtils.clearScreen(g, 0xffffff);
						g.setColor(0x000000);
						g.drawRect(x - 2, y - 2, barWidth + 3, 8);
						if (w > 3) {
							g.setColor(0x000000);
							g.fillRect(x, y, w, 5);
						}
						GameUtils.drawText(g, GameUtils.screenWidth / 2, textY, GameUtils.getString(33), 0,
								Graphics.HCENTER | Graphics.TOP, 0, 0x000000, 0);
						break;
					}
					default: {
						GameUtils.clearScreen(g, 0xffffff);
						final int spriteWidth = GameUtils.getSpriteWidth(161);
						final int spriteHeight = GameUtils.getSpriteHeight(161);
						final int spriteX = (GameUtils.screenWidth - spriteWidth) / 2;
						final int spriteY = (GameUtils.screenHeight
								- spriteHeight - 5 - GameUtils.getFontHeight(0)) / 2;
						final int barY = spriteY + spriteHeight + 5;
						final int textY = barY + 5 + 5;
						GameUtils.drawFrameWithFlags(g, spriteX,
								spriteY,
								161, 0,
								Graphics.TOP | Graphics.LEFT);
						g.setColor(0x000000);
						g.drawRect(x - 2, barY - 2, barWidth + 3, 8);
						if (w > 3) {
							g.setColor(0x000000);
							g.fillRect(x, barY, w, 5);
						}
						GameUtils.drawText(g, GameUtils.screenWidth / 2, textY, GameUtils.getString(33), 0,
								Graphics.HCENTER | Graphics.TOP, 0, 0x000000, 0);
						break;
					}
					}
				}
				break;
			case 8:
				GameUtils.clearScreen(g, GameUtils.getInt(0 + currentScreen));
				g.drawImage(splashImage, (GameUtils.screenWidth - splashImage
						.getWidth()) / 2,
						(GameUtils.screenHeight - splashImage.getHeight()) / 2,
						Graphics.LEFT | Graphics.TOP);
				break;
			case 9:
				GameUtils.clearScreen(g, 0x000000);
				break;
			default:
				break;
			}
		} catch (Throwable t) {
		}
		// Schedules the next run() after this paint. Together with run's repaint, this keeps the
		// frame loop going.
		Display.getDisplay(instance).callSerially(instance);
		canvas.repaint();
	}


	public static StartupThread clearStartupThread(StartupThread t) {
		loader = null;
		return null;
	}


	/**
	 * Replaces key codes with bit indexes in place. A second call would look up bit indexes as if
	 * they were key codes, so this must run only once.
	 */
	public static void remapKeyBindings() {
		int index = keyBindings.length;
		while (--index >= 0) {
			int[] binding = keyBindings[index];
			int slot = binding.length;
			while (--slot >= 3) {
				binding[slot] = findKey(binding[slot]);
			}
		}
	}


	/**
	 * Updates the key state and dispatches the bound actions.
	 */
	private static void updateKeys() {
		previousBindings = activeBindings;
		activeBindings = 0;
		// A press and a release that land in the same frame still count as down for one frame,
		// because the release is held back while the press is fresh.
		keysDown |= keysPressed;
		if (keysReleased != 0) {
			// releases of keys not pressed again this frame take effect now
			int released = (keysReleased &= keysDown) & ~keysPressed;
			keysReleased &= ~released;
			keysDown &= ~released;
		}
		keysPressed = 0;
		int down = keysDown;
		int index = keyBindings.length;
		while (--index >= 0) {
			boolean handled = false;
			boolean matched = false;
			boolean wasActive = (previousBindings & 1 << index) != 0 && (keysReleased & 1 << index) == 0;
			int[] binding = keyBindings[index];
			int flags = binding[1];
			int slot = binding.length;
			while (--slot >= 3) {
				if ((down & 1 << binding[slot]) != 0) {
					matched = true;
					break;
				}
			}
			if (matched) {
				activeBindings |= 1 << index;
				if (wasActive) {
					if ((flags & 2) != 0) {
						handled = handleInput(binding[0], false, true);
					}
				} else {
					boolean doubleTap = false;
					int now = gameTime;
					if ((flags & 4) != 0) {
						// A double tap is two presses within 500 ms of gameTime, which is five
						// frames.
						doubleTap = now - binding[2] <= 500;
					}
					binding[2] = now;
					// Without flag 1 the binding fires only on a double tap.
					if ((flags & 1) != 0 || doubleTap) {
						handled = handleInput(binding[0], doubleTap, false);
					}
				}
			} else if (wasActive) {
				handled = handleRelease(binding[0]);
			}
			if (handled) {
				// One handled binding ends the scan and releases all keys. A key listed in several
				// bindings therefore triggers only the highest-index binding that handles it.
				releaseKeys();
				return;
			}
		}
	}


	// entries are stored as (id, value) pairs; returns the pair index or -1
	private static int findKey(int keyCode)
	{
		int i = keyNames.length;

		while (true)
		{
			i -= 2;

			if (i < 0)
				break;

			if (keyNames[i] == keyCode)
				break;
		}

		// An unknown code ends the loop with i = -2, which gives -1. setKey then shifts 1 << -1,
		// which is bit 31.
		return i >> 1;
	}


	public static void setKey(int keyCode, boolean pressed)
	{
		int i = HG.findKey(keyCode);

		if (pressed)
		{
			// Pressing any key releases every other key, so only one key counts as down at a time.
			HG.releaseKeys();
			keysPressed |= 1 << i;
			return;
		}

		keysReleased |= 1 << i;
	}


	public static void releaseKeys()
	{
		// Keys down now are released on the next updateKeys even if still held. An input that
		// changes screen therefore can't repeat on the new screen.
		keysReleased |= keysDown | keysPressed;
	}


	public static String formatKeyHelp(int bindingIndex, int actionIndex)
	{
		StringBuffer sb = null;
		int[] binding = keyBindings[bindingIndex];
		int[] actionRow = actionNames[actionIndex];

		for (int i = 3; i < binding.length; i++)
		{
			// The row must list at least one key, since sb is only created by the first key.
			sb = (sb == null ? new StringBuffer() : sb.append(',').append(' ')).append(GameUtils.getString(keyNames[(binding[i] << 1) + 1]));
		}

		sb = sb.append(':').append('\n');
		int len = actionRow.length;

		for (int i = 0; i < len; i++)
		{
			sb = sb.append(GameUtils.getString(actionRow[i])).append(' ');

			if (i + 1 < len)
			{
				sb = sb.append('/').append(' ');
			}
		}

		return sb.append('\n').append('\n').toString();
	}


	private static int getPauseKeyName(int i)
	{
		// The argument is not read. The result is always the name of the first key bound to row 1,
		// or string 0 if the row has no key.
		int[] binding = keyBindings[1];
		return 3 < binding.length ? keyNames[(binding[3] << 1) + 1] : 0;
	}


	private static void updateGame()
	{
		switch (HG.getScreen())
		{
			case 0:
			case 1:
			case 3:
			case 7:
			case 8:
			case 10:
			case 11:
			{
				// gridConfig[24] is the alarm time left in ms. When it runs out, turrets of types
				// 17..19 that are not in phase 10 return to state 2, and types 22..24 return to
				// phase 1, the counterpart of spawnMonsters.
				if ((gridConfig != null) && (gridConfig[24] > 0) && ((gridConfig[24] -= 100) <= 0))
				{
					gridConfig[24] = 0;
					int entityIndex = HG.entityCount;

					while (--entityIndex >= 0)
					{
						GameEntity target = HG.entities[entityIndex];

						switch (target.typeIndex)
						{
							case 17:
							case 18:
							case 19:
							{
								if (target.phase != 10)
								{
									((Unit) target).setState(2);
								}

								break;
							}
							case 22:
							case 23:
							case 24:
							{
								target.setPhase((byte) 1);
								break;
							}
						}
					}
				}

				HG.updateScripts();
				HG.updateCamera(false);

				// visible tile window around the camera
				int centerTileX = HG.scrollX / 12;
				int centerTileY = HG.scrollY / 12;
				int halfWidth = GameUtils.screenWidth / 12 / 2 + 2;
				int halfHeight = GameUtils.screenHeight / 12 / 2 + 2;
				HG.visibleTop = centerTileY - halfHeight;
				HG.visibleLeft = centerTileX - halfWidth;
				HG.visibleRight = centerTileX + halfWidth;
				// Six extra rows below the view, because overlay tiles reach up to 5 rows above
				// their own row.
				HG.visibleBottom = centerTileY + halfHeight + 6;
				int minY = HG.visibleTop * 12;
				int minX = HG.visibleLeft * 12;
				int maxX = HG.visibleRight * 12;
				int maxY = HG.visibleBottom * 12;

				if (bullets != null)
				{
					int bulletIndex = HG.bulletCount;

					// bullets are sorted by y, largest first, so walking from the end visits them
					// top to bottom and can stop at the first one past maxY.
					while (--bulletIndex >= 0)
					{
						int offset = bulletIndex << 3;
						short bulletX = bullets[offset + 6];
						short bulletY = bullets[offset + 7];

						if (bulletY >= minY && bulletX >= minX && bulletX <= maxX)
						{
							if (bulletY > maxY)
								break;

							if (bullets[offset] != -1)
							{
								GameUtils.advanceAnimation(HG.bullets, offset);
							}
						}
					}
				}

				int entityIndex = HG.entityCount;

				// entities stay sorted by packedKey, which drawMap compares against row << 20
				// ranges. From the end, the first entity above visibleTop ends the loop.
				while (--entityIndex >= 0)
				{
					GameEntity target = HG.entities[entityIndex];
					target.advanceFrames();

					if (((target.flags & 1) == 0) || target.tileY > HG.visibleBottom || target.tileX > HG.visibleRight || target.tileX < HG.visibleLeft)
					{
						continue;
					}

					if (target.tileY < HG.visibleTop)
						break;

					// Only entities on tiles with 0x40, which updateVisibility sets on revealed
					// cells, run their update.
					if ((mapFlags[target.tileY][target.tileX] & 64) != 0)
					{
						target.update();
					}
				}

				int actorIndex = HG.unitCount;

				// update actor timers
				while (--actorIndex >= 0)
				{
					HG.actorTimers[actorIndex] -= 100;

					// Timers start at 30000 and drop by 100, so each hundred is hit exactly once:
					// at 300 an effect spawns on the body, and at 0 the body is removed.
					// removeActor moves the last entry into this index, and the downward loop has
					// already visited it.
					switch (HG.actorTimers[actorIndex] / 100)
					{
						case 0:
							HG.removeActor(actorIndex);
							continue;
						case 3:
							GameEntity effect = new GameEntity((byte) 11);
							effect.setSpriteAnimation(148, 287);
							effect.copyFrom(HG.units[actorIndex]);
							HG.addEntity(effect);
							continue;
					}
				}

				// sort entities by their drawing key
				int count = HG.entityCount;
				// A bubble sort; the order barely changes between frames, so it usually ends after
				// one pass.
				int shift = 0;
				boolean sorted;

				do
				{
					sorted = true;

					int index = count;

					while (--index > shift)
					{
						GameEntity first = HG.entities[index - 1];
						GameEntity second = HG.entities[index];

						if (first.packedKey > second.packedKey)
						{
							HG.entities[index - 1] = second;
							HG.entities[index] = first;
							sorted = false;
						}
					}

					shift++;
				}
				while (!sorted);

				GameEntity target;
				lastVisibleEntity = HG.entityCount;

				while ((--lastVisibleEntity > 0) && ((target = HG.entities[lastVisibleEntity]).tileY >= HG.visibleBottom || target.tileX >= HG.visibleRight || target.tileX <= HG.visibleLeft))
				{
				}

				firstVisibleEntity = lastVisibleEntity;

				while ((--firstVisibleEntity > 0) && (HG.entities[firstVisibleEntity].tileY >= HG.visibleTop))
				{
				}

				if (firstVisibleEntity < 0)
				{
					firstVisibleEntity = 0;
				}

				if (floatingTexts != null)
				{
					int slotIndex = HG.floatingTexts.length;

					while (--slotIndex >= 0)
					{
						int[] slot = HG.floatingTexts[slotIndex];

						if (slot[2] >= 0)
						{
							// The text rises 16 units (1 px) a frame for its 15 frames; then [2]
							// reaches -1, which marks the slot free.
							slot[1] -= 16;

							if (--slot[2] < 0)
							{
								HG.floatingTextLines[slotIndex] = null;
							}
						}
					}
				}

				// scroll the message box in or out
				if (messageLines != null)
				{
					// With messageDirection < 0 the box slides up 1 px a frame, then holds for
					// messageTimer. Otherwise it waits out the timer, then slides down off the
					// screen.
					if (HG.messageDirection < 0)
					{
						int targetY = GameUtils.screenHeight - (HG.messageLines.length + 1) * GameUtils.getFontHeight(0);

						if (HG.messageY > targetY)
						{
							HG.messageY--;
						}
						else
						{
							HG.messageY = targetY;

							if ((HG.messageTimer -= 100) < 0)
							{
								HG.messageLines = null;
							}
						}
					}
					else if ((HG.messageTimer -= 100) < 0)
					{
						if (HG.messageY < GameUtils.screenHeight + 1)
						{
							HG.messageY++;
						}
						else
						{
							HG.messageLines = null;
						}
					}
				}

				// keep or pick the player's target
				if (HG.getScreen() != 11 && Unit.selectedWeapon != -1)
				{
					targetSearch:
					switch (HG.getWeaponStat(Unit.selectedWeapon, 2))
					{
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						{
							// Range in units is max(3, 1 + field 9) tiles of 192 each; field 9 = 4
							// gives 960 and a rangeSq of 921600.
							int range = Math.max(3, 1 + HG.getWeaponStat(Unit.selectedWeapon, 9)) * 192;
							int rangeSq = range * range;

							if (HG.playerUnit.owner == null)
							{
								int candidateIndex = HG.lastVisibleEntity;
								GameEntity candidate;

								do
								{
									if (--candidateIndex < HG.firstVisibleEntity)
										break targetSearch;

									candidate = HG.entities[candidateIndex];
								}
								while ((candidate.type != 3) ||
										((candidate.flags & 4) == 0) ||
										(!inSector(HG.playerUnit.direction, HG.playerUnit.posX, HG.playerUnit.posY, candidate.posX, candidate.posY)) ||
										(HG.playerUnit.pixelDistanceSq(candidate) > rangeSq) ||
										(!hasLineOfSight(HG.playerUnit.tileX, HG.playerUnit.tileY, candidate.tileX, candidate.tileY)) ||
										((mapFlags[candidate.tileY][candidate.tileX] & 64) == 0));

								// owner serves as the player's current target.
								HG.playerUnit.owner = candidate;
								break;
							}

							// A held target is kept while it is alive, in front and in range; line
							// of sight is not tested again.
							if (HG.playerUnit.owner.phase != 10 &&
									HG.playerUnit.owner.type == 3 &&
									inSector(HG.playerUnit.direction, HG.playerUnit.posX, HG.playerUnit.posY, HG.playerUnit.owner.posX, HG.playerUnit.owner.posY) &&
									HG.playerUnit.pixelDistanceSq(HG.playerUnit.owner) <= rangeSq)
							{
								break;
							}

							HG.playerUnit.owner = null;
							break;
						}
						default:
						{
							HG.playerUnit.owner = null;
							break;
						}
					}
				}

				updateAmbientSound();
				return;
			}

			case 4:
			{
				Menu menu = Menu.createMenu(65577, 9, 12);
				menu.leftSoftkeyArgument = 5;
				long latestTime = 0L;

				// preselect the most recently saved slot
				for (int slot = 4; slot <= 5; slot++)
				{
					if (GameUtils.recordExists(slot))
					{
						long savedTime = 0L;

						try
						{
							DataInputStream stream = GameUtils.readRecordStream(slot);
							savedTime = stream.readLong();
							stream.readInt();
							stream.close();
						}
						catch (Throwable ignore)
						{
						}

						// Preselects the newer slot by the time at the start of each save; with
						// only two slots, comparing each slot to the one before is enough.
						if (savedTime > latestTime)
						{
							menu.leftSoftkeyArgument = slot;
						}

						latestTime = savedTime;
					}
				}

				break;
			}
			case 5:
			{
				int cellSize = GameUtils.screenHeight / 10;
				int rowsTop = centerOffset(cellSize);
				int itemSize = cellSize * 3 / 4;
				// Cursor units: x in 1000ths of screen width, y in 100ths of a row, so y = 300 is
				// the centre of row 3.
				int cursorX = battleCursorX * GameUtils.screenWidth / 1000;
				int cursorY = rowsTop + battleCursorY * cellSize / 100;
				int row = HG.battleBars.length;

				while (--row >= 0)
				{
					int[] info = battleBars[row];
					int statusX = 14;

					// shift the position history
					while (statusX >= 5)
					{
						// The left index is taken before the decrement, so this copies [13] into
						// [14], down to [4] into [5]: a trail of past positions.
						info[statusX--] = info[statusX];
					}

					info[4] += info[2];

					if (info[4] > 1000)
					{
						// A bar leaving the right edge starts again fully off the left edge, and
						// the other way round.
						info[4] = -info[1];
					}
					else if (info[4] < -info[1])
					{
						info[4] = 1000;
					}

					int centerY = rowsTop + info[0] * cellSize;
					int top = centerY - itemSize / 2;
					int start = info[4];
					int end = info[4] + info[1];
					int bottom = centerY + itemSize / 2;
					int left = start * GameUtils.screenWidth / 1000;
					int right = end * GameUtils.screenWidth / 1000;

					// When the cursor is inside a bar, kind 0 stops it, kind 1 sends it back to
					// 500, 660, and kind 2 ends the battle.
					if (cursorY > top && cursorY < bottom && cursorX > left && cursorX < right)
					{
						switch (info[3])
						{
							case 0:
								battleMove = 5;
								continue;
							case 1:
								battleMove = 5;
								battleCursorX = 500;
								battleCursorY = 660;
								continue;
							case 2:
								endBattle(info[3]);
								continue;
							default:
								continue;
						}
					}
				}

				if (battleMove != 5)
				{
					switch (battleMove)
					{
						case 0:
							battleCursorY -= 20;
							break;
						case 1:
							battleCursorX += 20;
							break;
						case 2:
							battleCursorY += 20;
							break;
						case 3:
							battleCursorX -= 20;
							break;
						default:
							break;
					}

					// snap to the grid and stop on a whole step
					switch (battleMove & 0x1)
					{
						case 0:
						{
							// Snaps to steps of 20 and stops on multiples of 100, which are bar
							// rows. At 0 and above the top it keeps moving up until -50 ends the
							// battle with -1.
							if (battleCursorY > 0 && (battleCursorY = (battleCursorY + 10) / 20 * 20) % 100 == 0)
							{
								battleMove = 5;
							}

							break;
						}
						case 1:
						{
							if ((battleCursorX = (battleCursorX + 10) / 20 * 20) % 100 == 0)
							{
								battleMove = 5;
							}

							break;
						}
					}

					if (battleCursorY < -50)
					{
						endBattle(-1);
					}
				}

				if ((battleTimeLeft -= 100) <= 0)
				{
					endBattle(2);
				}

				return;
			}
			case 6:
				Menu.tickScroll();
				return;

			case 9:
			{
				if (HG.updateMessage())
				{
					setScreenId(0);
					return;
				}

				break;
			}
		}
	}


	/**
	 * The loading work for each kind. Returns the action to run when loading ends: 12288 (screen
	 * 0) once a level is ready, otherwise -1.
	 */
	public static int stateTransition(int function, int arg)
	{
		DataInputStream fis = null;

		switch (function)
		{
			case 0: /* prepare common resources */
				try
				{
					fis = new DataInputStream(GameUtils.getResourceStream("/dt"));

					readEntityData(fis);
					readSkills(fis);
					readGlobalEntities(fis);
					readWeapons(fis);
					fis.readShort();

					//sprites
					{
						short count = fis.readShort();
						frameTable = new short[count][];
						frameAnimations = new short[count][];
						// 16 values per type: 7 shorts, then 9 bytes, read in this order.
						typeParams = new short[count << 4];

						animationTable = new short[count][];
						// Only types 1, 6 and 7 have entries; every other type uses the defaults
						// in getAnimValue.
						animationTable[1] = new short[]{
								4, 200, 0, -22, 41, 144, 283, 46, 0, 41, 144, 283, 1, 23, 41,
								144, 283, -46, 0, 41, 144, 283, 8, 300, 0, -50, 39, 147,
								286, 79, 0, 39, 147, 286, 1, 50, 39, 147, 286, -79, 0,
								39, 147, 286, 64, 200, -9, -2, 23, 144, 283, 38, 0, 23, 144, 283, 5,
								11, 23, 144, 283, -38, 0, 23, 144, 283, 16, 600, -1, -19, 37, 147,
								286, 28, 0, 37, 147, 286, 1, 19, 37, 147, 286, -28, 2, 39, 147, 286,
								2, 200, 9, -15, 35, -1, -1, 40, 0, 35, -1, -1, -6, 25, 35, -1, -1,
								-40, 0, 35, -1, -1, 32, 200, 9, -15, 35, -1, -1, 40, 0, 35, -1, -1,
								-6, 25, 35, -1, -1, -40, 0, 35, -1, -1
						};
						animationTable[6] = new short[]{
								-1, 100, 0, -9, 41, 144, 283, 18, 0, 41, 144, 283, 0, 14, 41,
								144, 283, -18, 0, 41, 144, 283
						};
						animationTable[7] = new short[]{-1, 500, 2, -10, 25, -1, -1, 40, 0, 25, -1, -1, 0, 14, 25, -1, -1, -40, 0, 25, -1, -1};

						for (int i = 0; i < count; i++)
						{
							typeParams[(i << 4) + 0] = fis.readShort();
							typeParams[(i << 4) + 1] = fis.readShort();
							typeParams[(i << 4) + 2] = fis.readShort();
							typeParams[(i << 4) + 3] = fis.readShort();
							typeParams[(i << 4) + 4] = fis.readShort();
							typeParams[(i << 4) + 5] = fis.readShort();
							typeParams[(i << 4) + 6] = fis.readShort();
							typeParams[(i << 4) + 7] = fis.readByte();
							typeParams[(i << 4) + 8] = fis.readByte();
							typeParams[(i << 4) + 9] = fis.readByte();
							typeParams[(i << 4) + 10] = fis.readByte();
							typeParams[(i << 4) + 11] = fis.readByte();
							typeParams[(i << 4) + 12] = fis.readByte();
							typeParams[(i << 4) + 13] = fis.readByte();
							typeParams[(i << 4) + 14] = fis.readByte();
							typeParams[(i << 4) + 15] = fis.readByte();

							final int index = i;

							{
								int len = fis.readByte();
								frameTable[index] = new short[len];

								for (int i2 = 0; i2 < len; i2++)
								{
									frameTable[index][i2] = fis.readShort();
								}
							}

							{
								int pos = 0;
								short len = fis.readShort();
								// Each record is 6 shorts, a count byte, then that many shorts;
								// len is the total in shorts.
								int records = fis.readByte();
								frameAnimations[index] = new short[len];

								for (int i2 = 0; i2 < records; i2++)
								{
									frameAnimations[index][pos++] = fis.readShort();
									frameAnimations[index][pos++] = fis.readShort();
									frameAnimations[index][pos++] = fis.readShort();
									frameAnimations[index][pos++] = fis.readShort();
									frameAnimations[index][pos++] = fis.readShort();
									frameAnimations[index][pos++] = fis.readShort();

									// count of the shorts that follow
									frameAnimations[index][pos++] = fis.readByte();

									for (int i3 = frameAnimations[index][pos - 1]; --i3 >= 0; )
									{
										frameAnimations[index][pos++] = fis.readShort();
									}
								}
							}
						}
					}

					fis.readShort();
					readScripts(fis);
				}
				catch (Throwable o)
				{
				}
				finally
				{
					try
					{
						fis.close();
					}
					catch (Throwable ignore)
					{
					}
				}

				GameUtils.lockSpritesByFlag(16, true);
				GameUtils.keepStringGroup(2, true);
				GameUtils.armSound(21);
				break;

			case 1:
				Menu.unloadMenuTable();

				if (arg == 1)
				{
					loadLevel(1, 0);
					GameUtils.keepStringGroup(6, true);
					GameUtils.keepStringGroup(5, false);
					GameUtils.keepStringGroup(4, false);
				}
				else
				{
					loadLevel(1, 0, 0, -1);
					GameUtils.keepStringGroup(6, false);
					GameUtils.keepStringGroup(5, true);
					GameUtils.keepStringGroup(4, true);
					playerUnit.weaponMask |= 1;
					playerUnit.weaponMask |= 2;
				}

				GameUtils.refreshLanguages();
				HG.switchState(1, true);
				playerUnit.resetMode((byte) 0);
				Unit.selectedWeapon = -1;
				activeItem = null;
				selectedItem = null;
				saveGame(5);
				applyLevelState();
				return 12288;

			case 2: /* load level */
				GameUtils.lockSpritesByFlag(-1, false);
				GameUtils.lockSpritesByFlag(16, true);
				GameUtils.loadSpriteImages(false);

				Menu.unloadMenuTable();

				loadGame(arg);
				applyLevelState();
				return 12288;

			case 3: /* new game */
				GameUtils.lockSpritesByFlag(-1, false);
				GameUtils.lockSpritesByFlag(16, true);
				GameUtils.loadSpriteImages(false);

				Menu.unloadMenuTable();
				GameUtils.keepStringGroup(6, false);
				GameUtils.keepStringGroup(5, true);
				GameUtils.keepStringGroup(4, true);
				GameUtils.refreshLanguages();
				// The stage is in the low byte and the variant in bits 16..23, as built by action
				// 20.
				int world = arg & 0xFF;
				int stage = (arg >>> 16) & 0xFF;
				loadLevel(1, world, stage, -1);
				HG.switchState(1, true);
				applyLevelState();
				saveGame(5);
				return 12288;

			case 4: /* continue */
				loadLevel(1, arg);
				HG.switchState(1, true);
				applyLevelState();
				saveGame(5);
				return 12288;

			case 6:
				GameUtils.keepStringGroup(2, true);
				break;

			case 7:
				Menu.openMoreGamesPage();
				break;
		}

		GameUtils.flushPlayer();
		return -1; /* unchanged */
	}


	public static void finishLoading(int kind)
	{
		switch (kind)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				GameUtils.playSound(-1);
				playAreaMusic();
				break;
			case 6:
				if (getSetting(1) != 0 || getSetting(3) != 0)
				{
					GameUtils.playRandomSound(1);
				}
				break;
		}

		GameUtils.flushPlayer();
	}


    // Runs the action bound to the given code.
    private static void applyCheat(long code) {
        // code is the digit sequence built in handleInput, four bits per digit, checked after
        // every digit typed while paused.
        if (code == 407941L) {
            int choice = ((int[]) stateSlots[1][6])[0];
            int cost = ((int[]) stateSlots[1][6])[1];
            int level = ((int[]) stateSlots[1][6])[3];
            if (choice == 1) {
                level++;
                startLoader(3, cost | (level << 16), 0);
            }
        } else if (code == 407939L) {
            int choice = ((int[]) stateSlots[1][6])[0];
            int cost = ((int[]) stateSlots[1][6])[1];
            int level = 0;
            if (choice == 1) {
                cost++;
                startLoader(3, cost, 0);
            } else {
                startLoader(3, level, 0);
            }
        } else if (code == 5793591L) {
            try {
                Menu menu = new Menu();
                DataInputStream in = new DataInputStream(menu.getClass().getResourceAsStream("/dd"));
                in.readShort();
                short count = in.readShort();
                for (int pos = 0; pos < count; pos++) {
                    short bucket = in.readShort();
                    int id = in.readInt();
                    in.skip(bucket - 4);
                    menu.addItem(201, id, 0x2003, pos);
                }
                in.close();
                menu.rightSoftkey = 0x1005;
                menu.rightSoftkeyType = 2;
                pushMenu(menu);
                setPausedState(false);
            } catch (Exception ignored) {
            }
        } else if (code == 5644931L) {
            int[] stage;
            if ((stage = gridConfig) != null) {
                String s = new StringBuffer().append(GameUtils.getString(stage[2])).append('@').append(playerUnit.tileX).append(':').append(playerUnit.tileY).append('\n').append("Seed: ").append(stage[5]).toString();
                Menu.createMenu(GameUtils.addString(s), -1, 0x1005);
                setPausedState(false);
            }
        } else if (code == 2455061029L) {
            if ((playerUnit.flags & 0x60) == 0) {
                playerUnit.flags |= 0x60;
                playerUnit.recalcStats();
            } else {
                playerUnit.flags &= ~0x60;
            }
        } else if (code == 9234187075L) {
            if ((playerUnit.flags & 0x4000) == 0) {
                playerUnit.flags |= 0x4000;
            } else {
                playerUnit.flags &= ~0x4000;
            }
        } else if (code == 963995447L) {
            revealAll();
        } else if (code == 126232873L) {
            playerUnit.effectiveAttributes[4] += 10;
        }
        // Matches any code whose digits before the last equal this prefix. The last digit picks
        // the item mask: 7 gives 2, 9 gives 1, and any other digit gives 0, which matches no
        // record.
        if ((code & 0xfffff0L) == 7497760L) {
            int mask = 0;
            switch ((int) code & 0xf) {
                case 7:
                    mask = 2;
                    break;
                case 9:
                    mask = 1;
                    break;
                default:
                    break;
            }
            for (int i = 0; i < itemRecords.length; i++) {
                if ((itemRecords[i][9] & mask) != 0) {
                    playerUnit.addItem(createItem(i));
                }
            }
            return;
        }
        if (code == 9216075623L) {
            if (playerUnit != null) {
                int choice = 14;
                while (--choice >= 0) {
                    int level = getWeaponStat(choice, 11);
                    // Weapons whose field 11 is above 1 get that value as ammo and 9 clips; all
                    // other weapons get 100 ammo and no clips.
                    Unit.ammo[choice] = level > 1 ? level : 100;
                    Unit.clips[choice] = level > 1 ? 9 : 0;
                    playerUnit.weaponMask |= 1 << choice;
                }
            }
        }
    }


    public static void showEntityMenu(GameEntity entity) {
        Menu menu = new Menu();
        menu.focusedObject = entity;
        menu.openDefault(46);
        pushMenu(menu);
    }


    private static int centerOffset(int height) {
        int gap = GameUtils.screenHeight / 10;
        // The top of six rows of the given height, centred and moved down by half a gap; a 320-px
        // screen with height 32 gives (320 - 192 + 32) / 2 = 80.
        return ((GameUtils.screenHeight - (height * 6)) + gap) / 2;
    }


    private static void paintScreen(Graphics g) {
        switch (currentScreen) {
            case 0:
            case 10:
            case 11:
                drawMap(g);
                drawHud(g);
                return;
            case 1:
            case 3:
                drawMap(g);
                return;
            case 4:
                drawMap(g);
                g.setColor(0);
                for (int i = 0; i < GameUtils.screenWidth; i += 2) {
                    g.drawLine(i, 0, 0, i);
                }
                for (int i2 = GameUtils.screenWidth & 1; i2 < GameUtils.screenHeight; i2 += 2) {
                    g.drawLine(GameUtils.screenWidth, i2, 0, GameUtils.screenWidth + i2);
                }
                return;
            case 5:
                drawBattleBars(g, -1, 0);
                return;
            case 6:
                Menu.paintMoreGames(g);
                return;
            case 7:
                drawMap(g);
                drawHud(g);
                drawGrid(g, true);
                return;
            case 9:
                int lineHeight = GameUtils.getFontHeight(0);
                int totalH = (messageLines.length - 1) * lineHeight;
                int y = (GameUtils.screenHeight - totalH) / 2;
                GameUtils.clearScreen(g, 0);
                int phase = 2000 - messageTimer;
                int color = GameUtils.blendColorScaled(0, 16777215, phase, 2000);
                int shadowColor = GameUtils.blendColorScaled(0, 8421504, phase, 2000);
                for (int line = 0; line < messageLines.length; line++) {
                    GameUtils.drawText(g, GameUtils.screenWidth / 2, y, messageLines[line], 0, 3, 1, color, shadowColor);
                    y += lineHeight;
                }
                return;
            default:
                return;
        }
    }


    private static int getTransitionLength(int effect, int direction) {
        int i = 0;
        switch (effect) {
            case 0:
                if (direction == 1) {
                    int h = GameUtils.getFrameHeight(189, 0);
                    // Counts frames until 1 + 2 + ... exceeds the grid height, then halves the
                    // count. h = 20 with 2 rows gives k = 65, which takes 11 steps, so the length
                    // is 5.
                    int k = (gridRows * (h + 5)) + (h / 2) + 5;
                    int gh = 0;
                    do {
                        i++;
                        gh++;
                        k -= gh;
                    } while (k > 0);
                    i /= 2;
                    break;
                }
                break;
            case 2:
                if (direction == 1) {
                    showMessageAt(GameUtils.getString(65551), 0, 2);
                    // 10 frames plus 2 per line, since the paint reveals one line every two
                    // frames.
                    i = 10 + (messageLines.length << 1);
                    break;
                }
                break;
            case 3:
                if (direction == 1) {
                    showMessageAt(GameUtils.getString(65549), 0, 2);
                    i = 10 + (messageLines.length << 1);
                    break;
                }
                break;
            case 4:
                i = direction == 1 ? 8 : 0;
                break;
            case 5:
                i = direction == 1 ? 10 : 0;
                break;
            case 6:
                i = 0;
                break;
        }
        return i;
    }


    private static void endTransition(int effect) {
        switch (effect) {
            case 2:
            case 3:
                messageLines = null;
                return;
            default:
                return;
        }
    }


    // Draws the explored cells of the current stage with its title, help text, entity markers
    // and a blinking player marker; the map is scaled up or down to fit the screen.
    private static void drawAutomap(Graphics g, boolean fg) {
        GameUtils.clearScreen(g, 16777215);
        String title = GameUtils.getString(gridConfig[2]);
        if (gridConfig[0] == 1 && gridConfig[4] > 1) {
            title = new StringBuffer(title).append(' ').append(gridConfig[3] + 1).append('/').append(gridConfig[4]).toString();
        }
        String[] titleLines = GameUtils.wrapText(title, GameUtils.getFontAt(0), GameUtils.screenWidth - 10);
        int titleHeight = 2;
        for (int line = 0; line < titleLines.length; line++) {
            titleHeight += GameUtils.getFontHeight(0);
            GameUtils.drawText(g, GameUtils.screenWidth / 2, line * GameUtils.getFontHeight(0), titleLines[line], 0, 17, 0, GameUtils.getInt(16), 0);
        }
        String[] lines = GameUtils.wrapText(new StringBuffer().append(GameUtils.getString(48)).append("\n").append(GameUtils.getString(49)).append(" ").append(GameUtils.getString(getPauseKeyName(1))).toString(), GameUtils.getFontAt(0), GameUtils.screenWidth - 10);
        int helpHeight = lines.length * GameUtils.getFontHeight(0);
        int helpSpace = helpHeight + 2;
        for (int line = 0; line < lines.length; line++) {
            GameUtils.drawText(g, GameUtils.screenWidth / 2, (GameUtils.screenHeight - helpHeight) + (line * GameUtils.getFontHeight(0)), lines[line], 0, 17, 0, GameUtils.getInt(16), 0);
        }
        int textHeight = titleHeight + helpSpace;
        int zoom = 0;
        int mapX = (GameUtils.screenWidth - mapWidth) / 2;
        int mapY = (GameUtils.screenHeight - mapHeight) / 2;
        int[][] grid = (int[][]) stateSlots[activeSlot][8];
        int[] info = (int[]) stateSlots[activeSlot][6];
        int gw = mapWidth;
        int gh = mapHeight;
        // The map is doubled when twice its size still fits, and halved when it doesn't fit at
        // all.
        if ((mapWidth << 1) < GameUtils.screenWidth && (mapHeight << 1) < GameUtils.screenHeight - textHeight) {
            gw <<= 1;
            gh <<= 1;
            mapX = (GameUtils.screenWidth - gw) / 2;
            mapY = (GameUtils.screenHeight - gh) / 2;
            zoom = 1;
        }
        if (mapWidth > GameUtils.screenWidth || mapHeight > GameUtils.screenHeight - textHeight) {
            int dw = gw / 2;
            int dh = gh / 2;
            mapX = (GameUtils.screenWidth - dw) / 2;
            mapY = (GameUtils.screenHeight - dh) / 2;
            zoom = 2;
        }
        int tileW = info[8];
        int tileH = info[9];
        int tileXOfs = 0 + (tileW / 2);
        int tileYOfs = 0 + (tileH / 2);
        switch (zoom) {
            case 1:
                tileW <<= 1;
                tileH <<= 1;
                break;
            case 2:
                tileW /= 2;
                tileH /= 2;
                break;
        }
        int originX = mapX - tileW;
        int originY = mapY - tileH;
        g.translate(originX, originY);
        for (int cellY = 0; cellY < grid.length; cellY++) {
            int[] row = grid[cellY];
            for (int cellX = 0; cellX < row.length; cellX++) {
                int tile = row[cellX];
                // Visited (bit 29) cells that are not empty are filled.
                boolean solid = (tile & 536870912) != 0 && (tile & 3840) != 0;
                int px = (cellX * tileW) - (tileW / 2);
                int py = (cellY * tileH) - (tileH / 2);
                if (solid) {
                    g.setColor(14540253);
                    g.fillRect(px, py, tileW, tileH);
                }
                int mask = 4;
                while (true) {
                    mask--;
                    if (mask < 0) {
                        break;
                    }
                    int nx = cellX + directionDx(mask);
                    int ny = cellY + directionDy(mask);
                    if (solid || (nx >= 0 && nx < row.length && ny >= 0 && ny < grid.length && (grid[ny][nx] & 536870912) != 0 && (grid[ny][nx] & 3840) != 0)) {
                        // Bits 0..3 are walls, drawn grey, and bits 4..7 are doors, drawn blue. An
                        // edge is drawn when this cell or its neighbour is filled.
                        boolean wall = (tile & (1 << mask)) != 0;
                        boolean door = (tile & (16 << mask)) != 0;
                        if (door) {
                            g.setColor(255);
                        } else {
                            if (!wall) {
                                continue;
                            }
                            g.setColor(8947848);
                        }
                        switch (mask) {
                            case 0:
                                g.drawLine(px, py, (px + tileW) - 1, py);
                                continue;
                            case 1:
                                g.drawLine((px + tileW) - 1, py, (px + tileW) - 1, (py + tileH) - 1);
                                continue;
                            case 2:
                                g.drawLine(px, (py + tileH) - 1, (px + tileW) - 1, (py + tileH) - 1);
                                continue;
                            case 3:
                                g.drawLine(px, py, px, (py + tileH) - 1);
                                continue;
                        }
                    }
                }
            }
        }
        g.translate(-originX, -originY);
        int index = entityCount - 1;
        while (--index >= 0) {
            GameEntity ge = entities[index];
            int mx = ge.tileX + tileXOfs;
            int my = ge.tileY + tileYOfs;
            if (mx < mapWidth && my < mapHeight && mx >= 0 && my >= 0 && (mapFlags[my][mx] & 16) != 0) {
                switch (ge.type) {
                    case 16:
                        if (zoom == 1) {
                            mx <<= 1;
                            my <<= 1;
                        }
                        if (zoom == 2) {
                            mx /= 2;
                            my /= 2;
                        }
                        GameUtils.drawSpriteFrame(g, originX + mx, originY + my, ge.intValue, ge.timer);
                        continue;
                    default:
                        continue;
                }
            }
        }
        // The marker blinks every 512 ms.
        if (((System.currentTimeMillis() >> 9) & 1) == 1) {
            int ox = originX + tileXOfs;
            int oy = originY + tileYOfs;
            int markerX = 0;
            int markerY = 0;
            switch (zoom) {
                case 1:
                    markerX = ox + (playerUnit.tileX << 1);
                    markerY = oy + (playerUnit.tileY << 1);
                    break;
                case 2:
                    markerX = ox + (playerUnit.tileX / 2);
                    markerY = oy + (playerUnit.tileY / 2);
                    break;
                default:
                    markerX = ox + playerUnit.tileX;
                    markerY = oy + playerUnit.tileY;
                    break;
            }
            GameUtils.drawFrameWithFlags(g, markerX, markerY, 191, 0, 3);
        }
    }


    private static void loadTables() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(GameUtils.getResourceStream("/do"));
            remapTable = new short[in.readShort() * 3];
            for (int i = 0; i < remapTable.length; i++) {
                remapTable[i] = in.readShort();
            }
            in.readShort();
            int rows = in.readShort();
            templates = new byte[rows][];
            for (int i2 = 0; i2 < rows; i2++) {
                int length = in.readShort();
                templates[i2] = new byte[length];
                in.read(templates[i2]);
            }
        } catch (Throwable e) {
        } finally {
            try {
                in.close();
            } catch (Throwable e2) {
            }
        }
    }


    private static void unloadTables() {
        remapTable = null;
    }


    // Looks up a replacement for value keyed by info[17] in the remap table.
    private static int remapValue(int value, int[] info) {
        int tileSet = info[17];
        // Triples of (value, tile set, replacement); a value with no row for info[17] is returned
        // unchanged. loadTables must run first, since unloadTables clears the table.
        for (int start = 0; start < remapTable.length; start += 3) {
            if (remapTable[start] == value && remapTable[start + 1] == tileSet) {
                return remapTable[start + 2];
            }
        }
        return value;
    }


    private static void applyLevelState() {
        // Marks which sprites and sounds both state slots need; there are 128 type slots, and type
        // 0 is always used.
        boolean[] usedTypes = new boolean[128];
        usedTypes[0] = true;
        GameUtils.clearSoundFlags();
        GameUtils.lockSpritesByFlag(268435455, false);
        GameUtils.lockSpritesByFlag(408, true);
        GameUtils.setSpriteActive(getTypeParam(playerUnit.typeIndex, 3), true);
        int slot = 2;
        while (--slot >= 0) {
            if (stateSlots[slot] != null) {
                Object[] stage = stateSlots[slot];
                int[] info = (int[]) stage[6];
                GameEntity[] arr = (GameEntity[]) stage[2];
                short[] links = (short[]) stage[4];
                GameUtils.setSpriteActive(info[17], true);
                GameUtils.setSpriteActive(info[18], true);
                for (int group = 0; group < 32; group++) {
                    if ((info[19] & (1 << group)) != 0) {
                        GameUtils.armSoundGroup(group);
                        // Only the lowest set group of info[19] is armed.
                        break;
                    }
                }
                for (int bit = 0; bit < 32; bit++) {
                    if (GameUtils.isBitSet(gridConfig[21], bit)) {
                        GameUtils.armSound(bit);
                    }
                    if (GameUtils.isBitSet(gridConfig[20], bit)) {
                        GameUtils.armSound(bit + 32);
                    }
                }
                int index = ((Integer) stage[3]).intValue();
                while (--index >= 0) {
                    GameEntity ge = arr[index];
                    if (ge.typeIndex == -1) {
                        if (ge.frames != null) {
                            for (int part = 0; part < ge.frames.length; part += 6) {
                                GameUtils.setSpriteActive(ge.frames[part + 3], true);
                            }
                        } else if ((ge.flags & 65536) != 0 && ge.intValue != -1) {
                            GameUtils.setSpriteActive(ge.intValue, true);
                        }
                    } else {
                        usedTypes[ge.typeIndex] = true;
                    }
                    if (ge.animId != -1) {
                        GameUtils.setSpriteActive(ge.animId, true);
                    }
                }
                byte[] data = (byte[]) stage[9];
                int zone = info[3];
                if (data != null) {
                    int offset = data.length;
                    while (true) {
                        // Enemy table rows are 7 bytes: [0] template, [1..2] variant range, [3]
                        // chance, [4] count, [5] base level, [6] flags.
                        offset -= 7;
                        if (offset < 0) {
                            break;
                        }
                        byte type = data[offset];
                        if (zone >= data[offset + 1] && zone <= data[offset + 2] && templates[type][5] != -1) {
                            usedTypes[templates[type][5]] = true;
                        }
                    }
                }
                int template = 32;
                while (--template >= 0) {
                    if ((info[23] & (1 << template)) != 0 && templates[template][5] != -1) {
                        usedTypes[templates[template][5]] = true;
                    }
                }
                int bulletIndex = ((Integer) stage[5]).intValue();
                while (--bulletIndex >= 0) {
                    GameUtils.setSpriteActive(links[(bulletIndex << 3) + 3], true);
                }
            }
        }
        int entityType = frameTable.length;
        while (--entityType >= 0) {
            if (usedTypes[entityType]) {
                GameUtils.armSound(getTypeParam(entityType, 11));
                GameUtils.armSound(getTypeParam(entityType, 12));
                GameUtils.armSound(getTypeParam(entityType, 14));
                GameUtils.armSound(getTypeParam(entityType, 13));
                GameUtils.armSound(getTypeParam(entityType, 15));
                GameUtils.setSpriteActive(getTypeParam(entityType, 0), true);
                GameUtils.setSpriteActive(getTypeParam(entityType, 4), true);
                short[] animations = frameAnimations[entityType];
                for (int pos = 0; pos < animations.length; pos++) {
                    // Skips the 6 header shorts to the count, then visits that many sprite ids;
                    // the loop's own pos++ then steps to the next record.
                    pos += 6;
                    int variants = animations[pos];
                    while (--variants >= 0) {
                        pos++;
                        short sprite;
                        if ((sprite = animations[pos]) != -1) {
                            GameUtils.setSpriteActive(sprite, true);
                        }
                    }
                }
            }
        }
        GameUtils.armSoundGroup(8);
        GameUtils.armSoundGroup(7);
        GameUtils.armSoundGroup(3);
    }


    // Writes the game into the given slot as numbered sections, each with its id and length; false if it failed.
    private static boolean saveGame(int slot) {
        saveCurrentState();
        Object[] stage = stateSlots[1];
        int[] info = (int[]) stage[6];
        try {
            DataOutputStream out = GameUtils.beginWrite(slot);
            // The header is 12 bytes: an 8-byte time, then the 4-byte name id. loadGame skips
            // exactly these 12 bytes, and the load menu reads the time to preselect the newest
            // slot.
            out.writeLong(System.currentTimeMillis());
            out.writeInt(info[2]);
            for (int id = 0; id < 10; id++) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                DataOutputStream sec = new DataOutputStream(buf);
                switch (id) {
                    case 1:
                        playerUnit.writePlayer(sec);
                        break;
                    case 2:
                        // Only the map kind, stage, variant and seed are stored. loadGame rebuilds
                        // the level from them with loadLevel, so every later section is applied on
                        // top of that rebuild.
                        sec.writeByte(info[0]);
                        sec.writeByte(info[1]);
                        sec.writeByte(info[3]);
                        sec.writeInt(info[5]);
                        break;
                    case 3:
                        int[][] grid = (int[][]) stage[8];
                        int rows = grid.length;
                        while (--rows >= 0) {
                            int[] row = grid[rows];
                            int cols = row.length;
                            while (--cols >= 0) {
                                // Keeps bits 28..31 of each cell, a value of 0..15 per byte. Rows
                                // and columns are written from last to first, and loadGame reads
                                // them in the same order.
                                sec.writeByte(((row[cols] >>> 28) & 255));
                            }
                        }
                        break;
                    case 4:
                        // Ids run from 0 to info[16], the counter that readEntities bumps.
                        // Entities are matched by id on load, so the rebuilt level must hand out
                        // the same ids in the same order.
                        int numEnt = info[16] + 1;
                        byte[] bits = new byte[(numEnt + 7) / 8];
                        GameEntity[] ents = new GameEntity[numEnt];
                        GameEntity[] arr = (GameEntity[]) stage[2];
                        int n = ((Integer) stage[3]).intValue();
                        ByteArrayOutputStream byteBuf = new ByteArrayOutputStream();
                        DataOutputStream byteOut = new DataOutputStream(byteBuf);
                        while (true) {
                            n--;
                            if (n < 0) {
                                break;
                            }
                            GameEntity ge = arr[n];
                            if (ge.id != -1 && ge.type != 2) {
                                ents[ge.id] = ge;
                            }
                        }
                        for (int idx = 0; idx < numEnt; idx++) {
                            if (ents[idx] != null && ents[idx].write(byteOut)) {
                                if ((ents[idx].flags & 128) != 0) {
                                    ents[idx].writePosition(byteOut);
                                }
                                // Bit idx tells loadGame whether write() produced data for that
                                // id.
                                bits[idx / 8] = (byte) (bits[idx / 8] | (1 << (idx % 8)));
                            }
                            // Every id ends with a -1 byte, whether or not it had data, which
                            // keeps loadGame's per-id reads aligned.
                            byteOut.writeByte(-1);
                        }
                        sec.writeShort(numEnt);
                        sec.write(bits);
                        sec.write(byteBuf.toByteArray());
                        break;
                    case 5:
                        GameEntity[] arr2 = (GameEntity[]) stage[2];
                        int n2 = ((Integer) stage[3]).intValue();
                        while (true) {
                            n2--;
                            if (n2 < 0) {
                                break;
                            }
                            GameEntity ge2 = arr2[n2];
                            // Entities without an id were spawned after the build, so they are
                            // saved whole with the index of their template. data is compared with
                            // ==, so an array that is not one of the templates gives -1.
                            if (ge2.id == -1 && ge2.data != null && (ge2 instanceof Unit || (ge2.flags & 0x1f020080) != 0)) {
                                int refIndex = -1;
                                int length = templates.length;
                                while (--length >= 0) {
                                    if (templates[length] == ge2.data) {
                                        refIndex = length;
                                        break;
                                    }
                                }
                                sec.writeByte(refIndex);
                                ge2.write(sec);
                                ge2.writePosition(sec);
                            }
                        }
                        sec.writeByte(-1);
                        break;
                    case 6:
                        writeVariables(sec);
                        break;
                    case 7:
                        sec.writeInt(playerUnit.posX);
                        sec.writeInt(playerUnit.posY);
                        sec.writeByte(playerUnit.direction);
                        break;
                    case 8:
                        sec.writeInt(info[24]);
                        break;
                    case 9:
                        GameEntity[] arr3 = (GameEntity[]) stage[2];
                        int n3 = ((Integer) stage[3]).intValue();
                        while (true) {
                            n3--;
                            if (n3 < 0) {
                                break;
                            }
                            GameEntity ge3 = arr3[n3];
                            if (ge3.id == -1 && (ge3 instanceof Chest) && ge3.type == 7) {
                                sec.writeByte(1);
                                ge3.write(sec);
                                ge3.writePosition(sec);
                            }
                        }
                        sec.writeByte(-1);
                        break;
                }
                // Sections that wrote nothing, such as id 0, are left out entirely.
                if (buf.size() > 0) {
                    out.writeShort(id);
                    out.writeShort(buf.size());
                    out.write(buf.toByteArray());
                }
            }
            out.writeShort(-1);
            GameUtils.deleteSave(slot);
            return GameUtils.endWrite();
        } catch (Throwable th) {
            return false;
        }
    }


    // Reads a saved stage as a list of tagged chunks (tag, size, payload) ended by tag -1.
    private static boolean loadGame(int id) {
        try {
            DataInputStream stream;
            (stream = GameUtils.readRecordStream(id)).skip(12L);

            short tag;
            // Sections follow the skipped header as tag, size and payload until tag -1.
            while ((tag = stream.readShort()) != -1) {
                short size = stream.readShort();
                switch (tag) {
                    // Section 1 is written before section 2, so the player read here is the one
                    // loadLevel then places in the rebuilt level.
                    case 1:
                        playerUnit = Unit.read(stream);
                        break;
                    case 2:
                        activeSlot = -1;
                        // A 1 marks a generated level, which is rebuilt from the stored stage,
                        // variant and seed. Otherwise a fixed map is loaded, and the variant and
                        // seed bytes are read and dropped.
                        if (stream.readByte() == 1) {
                            GameUtils.keepStringGroup(6, false);
                            GameUtils.keepStringGroup(5, true);
                            GameUtils.keepStringGroup(4, true);
                            loadLevel(1, stream.readByte(), stream.readByte(), stream.readInt());
                        } else {
                            GameUtils.keepStringGroup(6, true);
                            GameUtils.keepStringGroup(5, false);
                            GameUtils.keepStringGroup(4, false);
                            loadLevel(1, stream.readByte());
                            stream.readByte();
                            stream.readInt();
                        }

                        switchState(1, false);
                        break;
                    case 3:
                        int[][] rows;
                        int length = (rows = (int[][])stateSlots[1][8]).length;

                        while(--length >= 0) {
                            int[] cells;
                            int length1 = (cells = rows[length]).length;
                            while (--length1 >= 0) {
                                // Only the top four bits of each cell are restored
                                cells[length1] &= 0xfffffff;
                                cells[length1] |= stream.readByte() << 28;
                            }
                        }
                        break;
                    case 4:
                        int slots = gridConfig[16] + 1;
                        // The stored count is ignored and gridConfig[16] + 1 from the rebuild is
                        // used instead, so the two must be equal.
                        stream.readShort();
                        int restored = 0;
                        GameEntity[] byIndex = new GameEntity[slots];
                        byte[] flagBytes = new byte[(slots + 7) / 8];
                        int remaining = entityCount;
                        while (--remaining >= 0) {
                            GameEntity found;
                            if ((found = entities[remaining]).id != -1 && found.type != 2) {
                                byIndex[found.id] = found;
                            }
                        }

                        stream.read(flagBytes);
                        for (int slot = 0; slot < slots; ++slot) {
                            if (byIndex[slot] != null) {
                                // read() gets the saved bit. A false result means the entity no
                                // longer exists, so it is removed.
                                if (byIndex[slot].read(stream, (flagBytes[slot / 8] & 1 << slot % 8) != 0)) {
                                    if ((byIndex[slot].flags & 128) != 0) {
                                        byIndex[slot].readPosition(stream);
                                    }
                                } else {
                                    removeEntity(byIndex[slot]);
                                }
                            }
                            // Consumes the -1 byte that saveGame writes after each id.
                            stream.readByte();
                        }
                        break;
                    case 5:
                        int[] params = (int[])stateSlots[1][6];

                        byte kind;
                        while((kind = stream.readByte()) != -1) {
                            GameEntity entry;
                            (entry = createEntity(-1, kind, params[6])).read(stream, true);
                            entry.readPosition(stream);
                            addEntity(entry);
                        }
                        break;
                    case 6:
                        readVariables(stream);
                        break;
                    case 7:
                        playerUnit.setPosition(stream.readInt(), stream.readInt());
                        playerUnit.setDirection(stream.readByte());
                        updateVisibility(playerUnit.tileX, playerUnit.tileY);
                        updateCamera(true);
                        break;
                    case 8:
                        int value;
                        // spawnMonsters restarts the alarm and overwrites gridConfig[24], so the
                        // saved remaining time is put back after it.
                        if ((value = stream.readInt()) > 0) {
                            spawnMonsters();
                            gridConfig[24] = value;
                        }
                        break;
                    case 9:
                        while(stream.readByte() != -1) {
                            Chest chest;
                            (chest = new Chest(0, 0, new Vector())).read(stream, true);
                            chest.readPosition(stream);
                            chest.applyKind(7);
                            addEntity(chest);
                        }
                        break;
                    default:
                        // Unknown tags are skipped using their stored size.
                        stream.skip(size);
                }
            }

            System.gc();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }


    public static void addEntity(GameEntity entity) {
        if (entity == null) {
            return;
        }

        switch(entity.getDataTag()) {
            // Tag 1 entities never enter the list. Each frame part with a sprite becomes a bullet
            // entry at the entity's pixel position.
            case 1:
                GameEntity copy = entity;
                if (entity.frames != null) {
                    for(int part = 0; part < copy.frames.length; part += 6) {
                        if (copy.frames[part + 3] != -1) {
                            addBullet(copy.posX >> 4, copy.posY >> 4, copy.frames[part + 3], copy.frames[part + 4], -1);
                        }
                    }
                }
                break;
            default:
                // Entities whose sprites are not available are not added
                if (entity.frames != null) {
                    int i = entity.frames.length;

                    short sprite;
                    while((i -= 6) >= 0) {
                        if ((sprite = entity.frames[i + 3]) != -1 && !GameUtils.hasSprite(sprite)) {
                            return;
                        }
                    }
                } else if ((entity.flags & 65536) != 0 && entity.getCurrentFrame() != -1 && !GameUtils.hasSprite(entity.getCurrentFrame() & 0xffff)) {
                    return;
                }

                if (entities == null) {
                    entities = new GameEntity[16];
                }

                entities[entityCount] = entity;
                // Grows as soon as the array is full, so there is always a free slot after the
                // last entity.
                if (++entityCount == entities.length) {
                    GameEntity[] grown = new GameEntity[entityCount + 8];
                    System.arraycopy(entities, 0, grown, 0, entityCount);
                    entities = grown;
                }

                // A new entity counts as visible until the next updateGame recomputes the range.
                lastVisibleEntity = entityCount - 1;
        }

    }


    public static void addActor(Unit unit) {
        if (units == null) {
            units = new Unit[8];
        }

        units[unitCount] = unit;
        // Bodies stay for 30000 ms, which is 300 frames.
        actorTimers[unitCount] = 30000;
        if (++unitCount == units.length) {
            Unit[] grown = new Unit[unitCount + 8];
            System.arraycopy(units, 0, grown, 0, unitCount);
            units = grown;
            short[] timers = new short[unitCount + 8];
            System.arraycopy(actorTimers, 0, timers, 0, unitCount);
            actorTimers = timers;
        }

    }


    public static int getActorCount() {
        return unitCount;
    }


    public static Unit getActor(int index) {
        return units[index];
    }


    private static boolean containsActor(GameEntity entity) {
        int count = unitCount;

        while(--count >= 0) {
            if (units[count] == entity) {
                return true;
            }
        }

        return false;
    }


    private static void reset() {
        if (entities != null) {
            int length = entities.length;
            while(--length >= 0) {
                entities[length] = null;
            }
        }

        if (units != null) {
            int length = units.length;
            while(--length >= 0) {
                units[length] = null;
            }
        }

        entityCount = 0;
        unitCount = 0;
        firstVisibleEntity = 0;
        lastVisibleEntity = 0;
    }


    public static void removeEntity(GameEntity entity) {
        int index = entityCount;

        do {
            --index;
        } while(index >= 0 && entities[index] != entity);

        --entityCount;
        if (index >= 0) {
            // Shifts the tail down, which keeps the packedKey order.
            while(index < entityCount) {
                entities[index] = entities[++index];
            }
        }

    }


    private static void removeActor(int index) {
        --unitCount;
        // Swap-remove, so the order of bodies is not kept.
        units[index] = units[unitCount];
        actorTimers[index] = actorTimers[unitCount];
        units[unitCount] = null;
        actorTimers[unitCount] = 0;
    }


    private static void spawnWave(int originX, int originY, byte[] bytes, boolean flag) {
        int bonus = difficultyBonus[playerUnit.stats[7]];
        int spread = gridConfig[7];
        int cellW = gridConfig[8];
        int cellH = gridConfig[9];
        Unit.clearCache();
        byte[] rows;
        if ((rows = (byte[])stateSlots[activeSlot][9]) == null) {
            return;
        }

        // Each row holds 7 bytes; rows matching the current level are picked by weighted chance
        int rowCount = rows.length / 7;
        // A weighted pick. Rows for this variant share the roll of 0..99: chances of 30 and 50
        // with a roll of 45 skip the first row (45 - 30 = 15) and take the second. Only one row
        // spawns per call.
        int roll = GameUtils.randomInt(100);

        for(int row = 0; row < rowCount; ++row) {
            int base = row * 7;
            byte chance = rows[base + 3];
            // Rows with flag 2 belong to spawnMonsters.
            if (gridConfig[3] < rows[base + 1] || gridConfig[3] > rows[base + 2] || (rows[base + 6] & 2) != 0) {
                continue;
            }

            if (chance > roll) {
                int repeats = rows[base + 4];

                nextPoint:
                while(--repeats >= 0) {
                    int tries = 9;

                    // Up to 9 tries per spawn; a spawn that finds no free tile is dropped.
                    while(--tries >= 0) {
                        int cx = originX * cellW - cellW / 2 + GameUtils.randomInt(cellW);
                        int cy = originY * cellH - cellH / 2 + GameUtils.randomInt(cellH);
                        // The level is the row's base ± gridConfig[7], plus the difficulty bonus.
                        int typeIndex = rows[base + 5] + GameUtils.randomInt(spread * 2 + 1) - spread + bonus;
                        if (!isBlocked(cx, cy)) {
                            // Requires no solid entity within 288 units (18 px) of the spot.
                            if (collectEntities(96, (cx * 12 << 4) - 288, (cy * 12 << 4) - 288, (cx * 12 << 4) + 288, (cy * 12 << 4) + 288).size() == 0) {
                                GameEntity entry;
                                (entry = createEntity(-1, rows[base], typeIndex)).setTile(cx, cy);
                                addEntity(entry);
                                switch(entry.type) {
                                    case 3:
                                        ((Unit)entry).refreshStatus();
                                    default:
                                        continue nextPoint;
                                }
                            }
                        }
                    }
                }

                return;
            }

            roll -= chance;
        }

    }


    private static GameEntity createEntity(int id, int kind, int level) {
        // The level is never below 1. templates[kind][0] of 2 or 3 builds a Unit, 4..7 a Chest,
        // anything else a plain entity.
        if (level < 1) {
            level = 1;
        }
        byte[] template;
        switch((template = templates[kind])[0]) {
            case 2:
            case 3:
                return Unit.create(id, kind, level);
            case 4:
            case 5:
            case 6:
            case 7:
                return Chest.create(id, kind, level);
            default:
                GameEntity entry;
                (entry = new GameEntity((byte)1)).loadData(template);
                entry.id = (short)id;
                return entry;
        }
    }


    /**
     * Reads a section's entity list: a short, a count, then records that each start with a type
     * byte. 1 is the player start, 2 a decoration, 3 an entity with a chance, 4 a candidate holder
     * for an item, 5 an area with bounds, 6 and 7 type-9 entities, 8 an automap marker (type 16),
     * 9 a grouped entity. Returns how many type-6 entities record 3 added.
     */
    private static int readEntities(DataInputStream stream, int originX, int originY, int[] params, int[] extra, Vector out) throws IOException {
        int specialCount = 0;
        int groupCount = 0;
        Vector picks = null;
        Vector groups = null;
        if (extra != null && extra[1] > 0) {
            groupCount = extra[1];
        }

        if (out != null || groupCount != 0) {
            picks = new Vector();
        }

        if (groupCount != 0) {
            groups = new Vector();
        }

        stream.readShort();
        int readCount = stream.readShort();

        while(--readCount >= 0) {
            byte recordType;
            switch(recordType = stream.readByte()) {
                case 1: {
                    GameEntity entry;
                    (entry = new GameEntity((byte)4, originX + stream.readByte(), originY + stream.readByte())).offset = stream.readByte();
                    // Offsets are in 128ths of a tile: 64 gives 64 * 12 / 128 = 6 px, which is 96
                    // units.
                    entry.setPosition(entry.posX + (stream.readByte() * 12 / 128 << 4), entry.posY + (stream.readByte() * 12 / 128 << 4));
                    playerUnit.setPosition(entry.posX, entry.posY);
                    addEntity(entry);
                    break;
                }
                case 2: {
                    // Record 2 positions are tile centres: 192 units per tile plus 96.
                    int px = (originX + stream.readByte()) * 192 + 96;
                    int py = (originY + stream.readByte()) * 192 + 96;
                    byte offsetValue = stream.readByte();
                    int tx = px + stream.readByte() * 192 / 128;
                    int ty = py + stream.readByte() * 192 / 128;
                    int item = remapValue(stream.readByte() & 255, params);
                    byte spawnFlags = stream.readByte();
                    if ((spawnFlags & 1) != 0) {
                        addBullet(tx >> 4, ty >> 4, item, 0, -1);
                    } else {
                        GameEntity entry;
                        (entry = new GameEntity((byte)1)).offset = offsetValue;
                        entry.setPosition(tx, ty);
                        entry.setSpriteAnimation(item, -1);
                        addEntity(entry);
                    }
                    break;
                }
                case 3:
                case 4: {
                    short sx = stream.readByte();
                    short sy = stream.readByte();
                    short sz = stream.readByte();
                    byte dx = stream.readByte();
                    byte dy = stream.readByte();
                    byte templateIndex = stream.readByte();
                    byte chance;
                    if ((chance = recordType == 3 ? stream.readByte() : 100) == 100 || GameUtils.randomInt(100) < chance) {
                        int baseLevel = params[6];
                        int spread = params[7];
                        GameEntity entry;
                        if ((entry = createEntity(-1, templateIndex, baseLevel + GameUtils.randomInt(spread * 2 + 1) - spread)) != null) {
                            entry.setTileWithOffset(originX + sx, originY + sy, sz);
                            entry.setPosition(entry.posX + (dx * 12 / 128 << 4), entry.posY + (dy * 12 / 128 << 4));
                            int id;
                            if (entry instanceof Chest || entry instanceof Unit || (entry.flags & 0x1f020088) != 0) {
                                if (params == null) {
                                    id = -1;
                                } else {
                                    // Ids come from params[16] in record order. Saved games match
                                    // entities by these ids, so the record order must not change.
                                    params[16] = id = params[16] + 1;
                                }

                                entry.id = (short)id;
                            }

                            switch(recordType) {
                                case 3:
                                    switch(entry.type) {
                                        case 3:
                                            ((Unit)entry).refreshStatus();
                                            break;
                                        case 6:
                                            ++specialCount;
                                    }

                                    addEntity(entry);
                                    break;
                                case 4:
                                    if (picks != null) {
                                        switch(entry.type) {
                                            case 3:
                                                ((Unit)entry).refreshStatus();
                                        }

                                        picks.addElement(entry);
                                    }
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    GameEntity entry = new GameEntity((byte)-1, originX + stream.readByte(), originY + stream.readByte());
                    int extraId;
                    stream.readByte();
                    entry.setPosition(entry.posX + (stream.readByte() * 12 / 128 << 4), entry.posY + (stream.readByte() * 12 / 128 << 4));
                    switch(stream.readByte()) {
                        case 0:
                            entry.setType((byte)5);
                            break;
                        case 1:
                            entry.setType((byte)22);
                    }

                    entry.boundTop = entry.posY;
                    entry.boundLeft = entry.posX;
                    entry.boundRight = entry.posX + (stream.readShort() * 12 / 128 << 4);
                    entry.boundBottom = entry.posY + (stream.readShort() * 12 / 128 << 4);
                    if (params == null) {
                        extraId = -1;
                    } else {
                        params[16] = extraId = params[16] + 1;
                    }

                    entry.id = (short)extraId;
                    // The section origin is packed as x << 16 | y. Script commands 84, 120 and 145
                    // add it to their tile arguments.
                    entry.intValue = originX << 16 | originY;
                    entry.timer = stream.readShort();
                    addEntity(entry);
                    break;
                }
                case 6:
                case 7: {
                    GameEntity entry = new GameEntity((byte)9, originX + stream.readByte(), originY + stream.readByte());
                    stream.readByte();
                    entry.setPosition(entry.posX + (stream.readByte() * 12 / 128 << 4), entry.posY + (stream.readByte() * 12 / 128 << 4));
                    entry.setSprite(stream.readByte());
                    entry.setDirection((byte)2);
                    entry.setPhase((byte)24);
                    int id;
                    if (params == null) {
                        id = -1;
                    } else {
                        params[16] = id = params[16] + 1;
                    }

                    entry.id = (short)id;
                    entry.timer = stream.readByte();
                    entry.intValue = stream.readByte();
                    switch(recordType) {
                        case 6:
                            entry.setDirection((byte)2);
                            break;
                        case 7:
                            entry.setDirection((byte)1);
                    }

                    // In a prop section extra[2] is the region, which openLocks later compares
                    // with this timer.
                    if (extra != null && extra[2] > 0) {
                        entry.timer = extra[2];
                    }

                    addEntity(entry);
                    break;
                }
                case 8: {
                    GameEntity entry = new GameEntity((byte)16, originX + stream.readByte(), originY + stream.readByte());
                    stream.skip(3L);
                    entry.intValue = stream.readShort();
                    entry.timer = stream.readShort();
                    if (entry.timer == -1) {
                        entry.timer = 0;
                    }

                    addEntity(entry);
                    break;
                }
                case 9: {
                    short sx = stream.readByte();
                    short sy = stream.readByte();
                    short sz = stream.readByte();
                    byte dx = stream.readByte();
                    byte dy = stream.readByte();
                    byte templateIndex = stream.readByte();
                    byte highFlags = stream.readByte();
                    byte timerValue = stream.readByte();
                    int id;
                    int newId;
                    if (params == null) {
                        id = -1;
                    } else {
                        params[16] = id = params[16] + 1;
                    }

                    newId = id;
                    int baseLevel = params[6];
                    int spread = params[7];
                    GameEntity entry;
                    if ((entry = createEntity(newId, templateIndex, baseLevel + GameUtils.randomInt(spread * 2 + 1) - spread)) != null) {
                        entry.setType((byte)19);
                        entry.setTileWithOffset(originX + sx, originY + sy, sz);
                        entry.setPosition(entry.posX + (dx * 12 / 128 << 4), entry.posY + (dy * 12 / 128 << 4));
                        // Record flags go into bits 24..31. The entity is placed at once only if
                        // one of those bits remains set.
                        entry.flags |= highFlags << 24;
                        if (timerValue != 0) {
                            entry.flags |= 67108864;
                            entry.timer = timerValue;
                        } else if ((entry.flags & 67108864) != 0) {
                            entry.flags &= -67108865;
                            if (groups != null) {
                                // Cleared of 0x04000000 and kept as a group choice; its timer
                                // holds groupCount.
                                entry.timer = groupCount;
                                groups.addElement(new GameEntity[]{entry});
                            }
                        }

                        if ((entry.flags & 0xff000000L) != 0L) {
                            addEntity(entry);
                        }
                    }
                    break;
                }
            }
        }

        // Either one of the collected groups is placed, or an item is added to the list handed out below
        if (groupCount != 0) {
            int pickCount = picks == null ? 0 : picks.size();
            int groupTotal = groups == null ? 0 : groups.size();
            // Either one group is placed or the item for groupCount is handed out, weighted by how
            // many of each exist.
            int roll = GameUtils.randomInt(pickCount + groupTotal);
            if (groupTotal > 0 && roll < groupTotal) {
                GameEntity[] group;
                int length = (group = (GameEntity[])groups.elementAt(GameUtils.randomInt(groups.size()))).length;

                while(--length >= 0) {
                    GameEntity member;
                    switch((member = group[length]).type) {
                        case 19:
                            member.flags |= 67108864;
                            // A member is placed only if 0x04000000 is its only flag in bits
                            // 24..31.
                            if ((member.flags & ~0xffffff) == 67108864) {
                                break;
                            }
                            continue;
                        default:
                            break;
                    }

                    addEntity(member);
                }
            } else {
                if (out == null) {
                    out = new Vector();
                }

                out.addElement(findRecordByType(groupCount));
            }
        }

        if (out != null) {
            int size = out.size();

            while(--size >= 0) {
                Object item = out.elementAt(size);
                // Each item replaces the contents of a random holder, and only then is that holder
                // added. Holders that are never picked stay out of the level.
                if (picks != null && picks.size() > 0) {
                    GameEntity pick;
                    Vector target;
                    if ((pick = (GameEntity)picks.elementAt(GameUtils.randomInt(picks.size()))) instanceof Chest) {
                        target = ((Chest)pick).getItems();
                        target.removeAllElements();
                        target.addElement(item);
                    } else if (pick instanceof Unit) {
                        if ((target = ((Unit)pick).getItems()) == null) {
                            target = new Vector();
                            ((Unit)pick).items = target;
                        }

                        target.removeAllElements();
                        target.addElement(item);
                    }

                    addEntity(pick);
                }
            }
        }

        return specialCount;
    }


    public static boolean checkCollision(GameEntity self, int mode, int left, int top, int right, int bottom) {
        int selfFlags = self.flags;
        boolean hit = false;
        int mask;
        // The mode picks which flags count in other entities: 0 the caller's own 0x60 bits, 1 bit
        // 2, 2 and 3 bit 4, 4 bits 0x84. One of the pair must also have bit 0x10.
        switch(mode) {
            case 0:
                mask = 96 & selfFlags;
                break;
            case 1:
                mask = 2;
                break;
            case 2:
                mask = 4;
                break;
            case 3:
                mask = 4;
                break;
            case 4:
                mask = 132;
                break;
            default:
                mask = 0;
        }

        // Modes 3 and 4 test every overlapping entity, the others stop at the first hit
        for(int index = firstVisibleEntity; index <= lastVisibleEntity; ++index) {
            GameEntity other;
            if (((other = entities[index]).flags & mask) != 0 && ((other.flags | selfFlags) & 16) != 0 && other.boundBottom > top && other.boundRight > left && other.boundLeft < right && other.boundTop < bottom && other != self) {
                hit |= self.handleContact(mode, other);
                switch(mode) {
                    case 3:
                    case 4:
                        break;
                    default:
                        return hit;
                }
            }
        }

        return hit;
    }


    // Moves the entity by (dx, dy), sliding around walls and pushing other entities; returns true when blocked
    public static boolean moveEntity(GameEntity entity, int dx, int dy) {
        // Positions are fixed point: 16 units per pixel, 192 per 12-px tile. Entities with flag
        // 0x10 block as well as those sharing the mover's 0x60 bits.
        int blockedFlags = 0x60 & entity.flags | 0x10;
        byte dir = directionTo(0, 0, dx, dy);
        boolean blocked = false;
        outer:
        while (dx != 0 || dy != 0) {

            if ((entity.flags & 0x60) != 0) {
                int centerX = entity.posX;
                int centerY = entity.posY;
                int firstX, firstY, secondX, secondY;
                // Test the middle and both corners of the leading edge
                switch (dir) {
                    case 0: {
                        int edge = entity.boundTop;
                        secondY = edge;
                        firstY = edge;
                        centerY = edge;
                        firstX = entity.boundLeft;
                        secondX = entity.boundRight;
                        break;
                    }
                    case 1: {
                        int edge = entity.boundRight;
                        secondX = edge;
                        firstX = edge;
                        centerX = edge;
                        firstY = entity.boundTop;
                        secondY = entity.boundBottom;
                        break;
                    }
                    case 2: {
                        int edge = entity.boundBottom;
                        secondY = edge;
                        firstY = edge;
                        centerY = edge;
                        firstX = entity.boundLeft;
                        secondX = entity.boundRight;
                        break;
                    }
                    case 3: {
                        int edge = entity.boundLeft;
                        secondX = edge;
                        firstX = edge;
                        centerX = edge;
                        firstY = entity.boundTop;
                        secondY = entity.boundBottom;
                        break;
                    }
                    default:
                        throw new RuntimeException();
                }
                // These are the tiles of the three test points after the move.
                int centerCellX = ((centerX + dx) >> 4) / 12;
                int centerCellY = ((centerY + dy) >> 4) / 12;
                int firstCellX = ((firstX + dx) >> 4) / 12;
                int firstCellY = ((firstY + dy) >> 4) / 12;
                int secondCellX = ((secondX + dx) >> 4) / 12;
                int secondCellY = ((secondY + dy) >> 4) / 12;
                boolean tileBlockedFront  = checkBlocked(centerCellX, centerCellY, entity.offset);
                boolean tileBlockedLeft   = checkBlocked(firstCellX, firstCellY, entity.offset);
                boolean tileBlockedRight  = checkBlocked(secondCellX, secondCellY, entity.offset);

                if (tileBlockedFront || tileBlockedLeft || tileBlockedRight) {
                    int origDx = dx, origDy = dy;
                    switch (dir) {
                        // Stops one unit short of the blocking tile. For example, moving right
                        // into column 5 (x = 960) gives dx = 960 - boundRight - 1.
                        case 0: dy = (centerCellY * 12 << 4) + 192 - entity.boundTop + 1; break;
                        case 1: dx = (centerCellX * 12 << 4) - entity.boundRight - 1; break;
                        case 2: dy = (centerCellY * 12 << 4) - entity.boundBottom - 1; break;
                        case 3: dx = (centerCellX * 12 << 4) + 192 - entity.boundLeft + 1; break;
                    }
                    // Only type 2 slides. When it is stopped flush against a wall and only one
                    // corner is blocked, it turns sideways by up to its speed, the mean of |dx|
                    // and |dy|.
                    if (dx == 0 && dy == 0 && entity.type == 2) {
                        int speed = (Math.abs(origDx) + Math.abs(origDy)) / 2;
                        // Only one corner is blocked: slide sideways around it
                        if (tileBlockedLeft != tileBlockedRight) {
                            if ((dir & 1) == 0) {
                                if (tileBlockedLeft) { dir = 1; dx = Math.min(speed, ((firstCellX + 1) * 12 << 4) - entity.boundLeft + 1); dy = 0; continue outer; }
                                if (tileBlockedRight){ dir = 3; dx = -Math.min(speed, entity.boundRight - (secondCellX * 12 << 4) + 1); dy = 0; continue outer; }
                            } else {
                                if (tileBlockedLeft) { dir = 2; dx = 0; dy = Math.min(speed, ((firstCellY + 1) * 12 << 4) - entity.boundTop + 1); continue outer; }
                                if (tileBlockedRight){ dir = 0; dx = 0; dy = -Math.min(speed, entity.boundBottom - (secondCellY * 12 << 4) + 1); continue outer; }
                            }
                        }
                        continue outer;
                    }
                    blocked = true;
                }
            }
            if (blocked && dx == 0 && dy == 0)
                break;


            int nTop = entity.boundTop + dy;
            int nLeft = entity.boundLeft + dx;
            int nRight = entity.boundRight + dx;
            int nBot = entity.boundBottom + dy;
            boolean canPush = entity.type == 2;
            boolean canSlide = entity.type == 2;

            GameEntity pushedEntity = null;
            int startDx = dx, startDy = dy;

            for (int i = firstVisibleEntity; i <= lastVisibleEntity; i++) {
                GameEntity other = entities[i];
                if ((other.flags & blockedFlags) != 0
                    && other.boundBottom > nTop && other.boundRight > nLeft
                    && other.boundLeft < nRight && other.boundTop < nBot
                    && other != entity && other != pushedEntity
                    && entity.handleContact(0, other))
                {
                    // Types 13 and 14 stop at the first entity they touch. Other types are clipped
                    // to the entity's edge and keep scanning.
                    switch (entity.type) {
                        case 13:
                        case 14:
                            break;
                        default:
                            // Clip the move to the other entity's bounds
                            if (dx < 0) { dx = other.boundRight - entity.boundLeft; if (dx > 0) dx = 0; }
                            else if (dx > 0) { dx = other.boundLeft - entity.boundRight; if (dx < 0) dx = 0; }
                            if (dy < 0) { dy = other.boundBottom - entity.boundTop; if (dy > 0) dy = 0; }
                            else if (dy > 0) { dy = other.boundTop - entity.boundBottom; if (dy < 0) dy = 0; }
                            if (dx == 0 && dy == 0)
                                break;
                            continue;
                    }
                    // Type 2 pushes entities with flag 0x80 at half its speed. It slides around
                    // anything else, on the side that needs less travel.
                    if (!canPush || (other.flags & 0x80) == 0) {
                        if (canSlide) {
                            int s = (Math.abs(startDx) + Math.abs(startDy)) / 2;
                            if ((dir & 1) == 0) {
                                int accessL = entity.boundRight - other.boundLeft;
                                int accessR = other.boundRight - entity.boundLeft;
                                if (accessL < accessR) { dir = 3; dx = -Math.min(s, accessL); dy = 0; }
                                else { dir = 1; dx = Math.min(s, accessR); dy = 0; }
                            } else {
                                int accessU = entity.boundBottom - other.boundTop;
                                int accessD = other.boundBottom - entity.boundTop;
                                if (accessU < accessD) { dir = 0; dy = -Math.min(s, accessU); dx = 0; }
                                else { dir = 2; dy = Math.min(s, accessD); dx = 0; }
                            }
                            continue outer;
                        }
                        blocked = true;
                        break;
                    }
                    // Push the other entity at half speed
                    pushedEntity = other;
                    dx = startDx / 2;
                    dy = startDy / 2;
                    canPush = false;
                    canSlide = false;
                }
            }
            if (pushedEntity != null) {
                int oldX = pushedEntity.posX, oldY = pushedEntity.posY;
                blocked |= !pushedEntity.tryMove(dx, dy);
                // The mover follows only as far as the pushed entity actually moved.
                dx = pushedEntity.posX - oldX;
                dy = pushedEntity.posY - oldY;
                if (false) {
                    pushedEntity.flags |= 1;
                    pushedEntity.driftX = (short) dx;
                    pushedEntity.driftY = (short) dy;
                }
            }
            break;
        }
        // Clipping never turns a move backwards against dir.
        switch (dir) {
            case 0: if (dy > 0) dy = 0; break;
            case 1: if (dx < 0) dx = 0; break;
            case 2: if (dy < 0) dy = 0; break;
            case 3: if (dx > 0) dx = 0; break;
        }
        entity.setPosition(entity.posX + dx, entity.posY + dy);
        return blocked;
    }


    private static Vector collectEntities(int unused, int left, int top, int right, int bottom) {
        int flags = 0x60;
        // Reuses one shared Vector, which launchAttack also uses, so the result is valid only
        // until the next call. The first argument is not read.
        foundEntities.removeAllElements();
        for (int i = firstVisibleEntity; i <= lastVisibleEntity; i++) {
            GameEntity e = entities[i];
            if ((e.flags & flags) != 0
                    && e.boundBottom > top && e.boundRight > left
                    && e.boundLeft < right && e.boundTop < bottom) {
                foundEntities.addElement(e);
            }
        }
        return foundEntities;
    }

    /**
     * 8 shorts per bullet: [0] -1 at start, [3] sprite, [4] frame, [6] x and [7] y in pixels. The
     * array is kept sorted by y, largest first, and nothing is added if the sprite isn't loaded.
     */
    public static void addBullet(int x, int y, int spriteId, int frame, int param) {
        if (!GameUtils.hasSprite(spriteId))
            return;
        if (bullets == null)
            bullets = new short[4 << 3];
        if (bullets.length <= bulletCount<<3) {
            short[] tmp;
            // By precedence, bulletCount + 4 << 3 is (bulletCount + 4) * 8, room for four more
            // entries.
            System.arraycopy(bullets, 0, tmp = new short[bulletCount + 4<<3], 0, bullets.length);
            bullets = tmp;
        }
        int pos, base;
        pos = (base = 0);
        // The capacity check above guarantees slot bulletCount exists, so the scan may read it.
        for (; pos <= bulletCount; pos++) {
            base = pos << 3;
            if (bullets[base + 7] < y)
                break;
        }
        if (pos < bulletCount)
            System.arraycopy(bullets, base, bullets, base + 8, bulletCount - pos<<3);
        bullets[base + 3] = (short) spriteId;
        bullets[base + 4] = (short) frame;
        bullets[base + 0] = -1;
        bullets[base + 6] = (short) x;
        bullets[base + 7] = (short) y;
        bulletCount++;
    }

    private static void removeBulletsInRect(int x1, int y1, int x2, int y2) {
        int i = bulletCount;
        while (--i >= 0) {
            int base = i<<3;
            short x = bullets[base + 6];
            short y = bullets[base + 7];
            if (y >= y1 && x >= x1 && x <= x2 && y <= y2) {
                bulletCount--;
                // Moves (bulletCount - i) << 3 shorts, the entries after i, down by one entry.
                System.arraycopy(bullets, base + 8, bullets, base + 0, bulletCount - i<<3);
            }
        }
    }

    // Lookup in a table of 16 values per row
    public static int getTypeParam(int type, int index) {
        return typeParams[(type << 4) + index];
    }


    // Animation entries are 22 shorts each: [0] action bit mask, [1] length, then 5 values per direction
    public static int getAnimLength(int type, int action, int direction) {
        if (type != -1 && animationTable[type] != null) {
            short[] entries = animationTable[type];
            int mask = 1 << action;
            for (int i = 0;;) {
                if ((entries[i] & mask) != 0) {
                    int maxFrames = entries[i + 1];
                    // The length is halved, so 200 gives 100; 300 is returned when no entry
                    // matches.
                    return maxFrames * 12 / 24;
                }
                i += 22;
                if (i >= entries.length)
                    return 300;
            }
        }
        return 300;
    }

    /**
     * Fields 0 and 1 are the x and y offsets and field 2 the height, all halved (200 becomes 100);
     * fields 3 and 4 are the trail sprite and animation. With no entry: 24 units in the facing
     * direction, a height of 5, otherwise -1.
     */
    public static int getAnimValue(int type, int action, int direction, int field) {
        if (type != -1 && animationTable[type] != null) {
            short[] entries = animationTable[type];
            int mask = 1 << action;
            for (int i = 0;;) {
                if ((entries[i] & mask) != 0) {
                    int val = entries[2 + direction * 5 + i + field];
                    switch (field) {
                        case 0:
                        case 1:
                        case 2:
                            val = val * 12 / 24;
                            break;
                    }
                    return val;
                }
                i += 22;
                if (i >= entries.length)
                    break;
            }
        }
        switch (field) {
            case 0:
                return directionDx(direction) * 24;
            case 1:
                return directionDy(direction) * 24;
            case 2:
                return 5;
        }
        return -1;
    }


    public static void activateFollowers() {
        int i = entityCount;
        while (--i >= 0) {
            GameEntity g = entities[i];
            if (g.type == 3) {
                Unit u = (Unit) g;
                u.setState(1);
                u.setPhase((byte)1);
            }
        }
    }


    public static void reactivateFollowers() {
        activateFollowers();
    }


    // Spawns monsters from the level's enemy table around the player
    private static void spawnMonsters() {
        // The alarm length is skill 0 field 14, in seconds.
        gridConfig[24] = getSkill(0, 14) * 1000;
        GameUtils.tryPlaySound(30);
        int i = entityCount;
        while (--i >= 0) {
            GameEntity g = entities[i];
            switch (g.typeIndex) {
                case 17: case 18: case 19:
                    g.setPhase((byte)1);
                    if (g.phase != 10)
                        ((Unit) g).setState(14);
                    break;
                case 22: case 23: case 24:
                    g.setPhase((byte)11);
                    break;
            }
        }
        int ptx = cellColumn(playerUnit.tileX);
        int pty = cellRow(playerUnit.tileY);
        int speedCapValue = 0;
        int[][] layeredGrid = (int[][]) stateSlots[activeSlot][8];
        // Directions with neither a wall (bits 0..3) nor a door (bits 4..7): walls | doors >> 4,
        // inverted in 4 bits. Walls of 0b0101 and no doors give 0b1010.
        if ((layeredGrid[pty][ptx] & 0xf00) == 256)
            speedCapValue = ((layeredGrid[pty][ptx] & 0xf) | ((layeredGrid[pty][ptx] & 0xf0) >> 4)) ^ 15;
        int actLevel = difficultyBonus[playerUnit.stats[7]];
        int monsterMin = gridConfig[7];
        int fxCount = gridConfig[8];
        int rng = gridConfig[9];
        byte[] enemyTable = (byte[]) stateSlots[activeSlot][9];
        Unit.initCache();
        if (enemyTable != null) {
            // 7 bytes per entry
            int n = enemyTable.length / 7;
            for (int i2 = 0; i2 < n; i2++) {
                int b = i2 * 7;
                if (gridConfig[3] < enemyTable[b + 1] || gridConfig[3] > enemyTable[b + 2])
                    continue;
                // Uses only rows with flag 2, each taken on its chance; unlike spawnWave, several
                // rows may spawn.
                if (GameUtils.randomInt(100) > enemyTable[b + 3])
                    continue;
                if ((enemyTable[b + 6] & 2) != 0) {
                    int tx = ptx;
                    int ty = pty;
                    if (speedCapValue != 0) {
                        int dir = GameUtils.randomSetBitIndex(speedCapValue);
                        tx += directionDx(dir);
                        ty += directionDy(dir);
                    }
                    int count = enemyTable[b + 4];
                    while (--count >= 0) {
                        for (int attempt = 9; --attempt >= 0;) {
                            int px = tx * fxCount - fxCount / 2 + GameUtils.randomInt(fxCount);
                            int py = ty * rng - rng / 2 + GameUtils.randomInt(rng);
                            int monsterId = enemyTable[b + 5] + GameUtils.randomInt(monsterMin * 2 + 1) - monsterMin + actLevel;
                            if (isBlocked(px, py))
                                continue;
                            // Requires no solid entity in the square from tile px - 1, py - 1 to
                            // tile px + 1, py + 1.
                            Vector nearby = collectEntities(96, (px - 1) * 12 << 4, (py - 1) * 12 << 4, (px + 1) * 12 << 4, (py + 1) * 12 << 4);
                            if (nearby.size() == 0) {
                                GameEntity ge = createEntity(-1, enemyTable[b], monsterId);
                                ge.setTile(px, py);
                                addEntity(ge);
                                if (ge.type == 3) {
                                    Unit u2 = (Unit) ge;
                                    u2.refreshStatus();
                                    u2.setState(6);
                                    int snd = getTypeParam(u2.typeIndex, 11);
                                    if (snd != -1) GameUtils.tryPlaySound(snd);
                                }
                                break;
                            }
                        }
                    }
                    
                }
            }
        }
    }


    private static void disableTurrets() {
        int i = entityCount;
        while (--i >= 0) {
            GameEntity g = entities[i];
            switch (g.typeIndex) {
                case 17: case 18: case 19:
                    // Phase 10 with bit 1 cleared; the end of the alarm skips turrets in phase 10.
                    g.setPhase((byte)10);
                    g.flags &= ~1;
                    break;
            }
        }
        showMessageAt(GameUtils.getString(65550), -1, 0);
    }


    private static void openLocks(int key) {
        int i = entityCount;
        while (--i >= 0) {
            GameEntity g = entities[i];
            // Type-9 entities whose timer equals key get timer 0.
            if (g.type == 9 && g.timer == key)
                g.timer = 0;
        }
        Hashtable params = new Hashtable();
        params.put("name", GameUtils.getString(key + 65552));
        String text = GameUtils.expandTokens(GameUtils.getString(65569), params);
        showMessageAt(text, -1, 0);
    }


    public static void addFloatingText(String text, int x, int y, int color, int fadeColor) {
        if (floatingTexts == null) {
            floatingTexts = new int[8][5];
            floatingTextLines = new String[8][];
            for (int k = 0; k < 8; k++) {
                floatingTexts[k][2] = -1;
            }
        }
        int i = floatingTexts.length;
        while (--i >= 0) {
            int[] arr = floatingTexts[i];
            // -1 marks a free slot; when all 8 slots are busy the text is dropped. Text starts 384
            // units (24 px) above y and lasts 15 frames.
            if (arr[2] == -1) {
                arr[2] = 15;
                arr[0] = x;
                arr[1] = y - 384;
                arr[3] = color;
                arr[4] = fadeColor;
                floatingTextLines[i] = GameUtils.wrapText(text, GameUtils.getFontAt(0), (GameUtils.screenWidth << 1) / 3);
                break;
            }
        }
    }


    public static void showMessage(String text, int duration) {
        showMessageAt(text, duration, 0);
    }


    private static void showMessageAt(String text, int duration, int style) {
        messageLines = GameUtils.wrapText(text, GameUtils.getFontAt(style), GameUtils.screenWidth - 20);
        // Empty text shows nothing.
        if (messageLines.length == 0) {
            messageLines = null;
            return;
        }
        // A negative duration starts the box below the screen so it slides in; any other value
        // places it at its final height.
        if (duration < 0) messageY = GameUtils.screenHeight;
        else messageY = GameUtils.screenHeight - (messageLines.length + 1) * GameUtils.getFontHeight(0);
        messageTimer = 2000;
        // The sign of the duration is the direction that updateGame and updateMessage move by.
        messageDirection = duration;
    }


    public static void showMessage(String text) {
        showMessageAt(text, -1, 0);
    }


    // Slides the message in or out; returns true once it has fully left the screen
    private static boolean updateMessage() {
        if (messageLines != null && messageDirection != 0) {
            // messageTimer runs down while the direction is -1 and up once key 0 sets it to 1;
            // past 2000 the message is gone and screen 9 ends.
            if ((messageTimer += 100 * messageDirection) < 0) {
                messageTimer = 0;
                messageDirection = 0;
            } else if (messageTimer > 2000) {
                messageLines = null;
                return true;
            }
        }
        return false;
    }


        private static void drawHud(Graphics g) {
                int index = floatingTexts.length;
                while (--index >= 0) {
                        int[] text = floatingTexts[index];
                        int timer;
                        if ((timer = text[2]) != -1) {
                                int color = text[3];
                                int fadeColor = text[4];
                                if (color != fadeColor) {
                                        color = GameUtils.blendColorScaled(fadeColor, color, timer, 15);
                                }
                                g.setColor(color);
                                int x = screenX(text[0]);
                                int y = screenY(text[1]);
                                String[] lines = floatingTextLines[index];
                                int line = lines.length;
                                while (--line >= 0) {
                                        GameUtils.drawText(g, x, y, lines[line], 0, 17, 1, color, fadeColor);
                                        y -= GameUtils.getFontHeight(0);
                                }
                        }
                }
                GameUtils.drawSpriteFrame(g, 0, 0, 176, 16912);
                // The pulse speed is 2..10 from the stamina ratio. The frame toggles every
                // pulseSpeed frames, and faster pulses use frames 2 or 4 lower.
                int pulseSpeed = Math.max(2, 10 * Unit.stamina / Unit.maxStamina);
                int pulseFrame = 16923;
                if (pulseSpeed >= 3) {
                        pulseFrame -= 2;
                }
                if (pulseSpeed >= 6) {
                        pulseFrame -= 2;
                }
                GameUtils.drawSpriteFrame(g, 0, 0, 176, pulseFrame + gameTime / 100 % (pulseSpeed << 1) / pulseSpeed);
                GameUtils.drawSpriteFrame(g, GameUtils.screenWidth, 0, 176, 16913);
                // The weapon panel shows only in mode 3.
                int weapon = Unit.currentMode == 3 ? Unit.selectedWeapon : -1;
                int weaponIcon = -1;
                int ammoFrame = -1;
                int reserveFrame = -1;
                if (weapon != -1) {
                        int ammoSlots = getWeaponStat(weapon, 11);
                        switch (weapon) {
                                case 0:
                                        weaponIcon = 16926;
                                        break;
                                case 1:
                                        weaponIcon = 16931;
                                        break;
                                case 2:
                                        weaponIcon = 16927;
                                        ammoFrame = 16934;
                                        reserveFrame = 16938;
                                        break;
                                case 3:
                                        weaponIcon = 16929;
                                        ammoFrame = 16936;
                                        reserveFrame = 16940;
                                        break;
                                case 4:
                                        weaponIcon = 16930;
                                        ammoFrame = 16936;
                                        reserveFrame = 16940;
                                        break;
                                case 5:
                                        weaponIcon = 16932;
                                        break;
                                case 6:
                                        weaponIcon = 16928;
                                        ammoFrame = 16935;
                                        reserveFrame = 16939;
                                        break;
                                case 7:
                                        weaponIcon = 16933;
                                        ammoFrame = 16937;
                                        reserveFrame = 16941;
                                        break;
                                default:
                                        break;
                        }
                        if (weaponIcon != -1) {
                                GameUtils.drawSpriteFrame(g, GameUtils.screenWidth, 0, 178, weaponIcon);
                        }
                        if (ammoSlots != 0) {
                                GameUtils.drawSpriteFrame(g, GameUtils.screenWidth, 0, 176, 16914);
                                if (ammoFrame != -1) {
                                        GameUtils.drawSpriteFrame(g, GameUtils.screenWidth, 0, 178, ammoFrame);
                                }
                                if (ammoSlots == 1) {
                                        GameUtils.drawNumber(g, GameUtils.screenWidth - 8, 33, Unit.ammo[weapon], 10, 180);
                                } else {
                                        GameUtils.drawNumber(g, GameUtils.screenWidth - 8, 33, Unit.ammo[weapon], 10, 180);
                                        if (reserveFrame != -1) {
                                                GameUtils.drawSpriteFrame(g, GameUtils.screenWidth, 0, 176, 16915);
                                                GameUtils.drawNumber(g, GameUtils.screenWidth - 3, 23, Unit.clips[weapon], 10, 180);
                                        }
                                }
                        }
                }
                // reload indicator
                if (Unit.selectedWeapon != -1 && Unit.currentMode == 3 && getWeaponStat(Unit.selectedWeapon, 11) > 1
                                && (Unit.ammo[Unit.selectedWeapon] == 0 || Unit.reloading)) {
                        GameUtils.drawSpriteFrame(g, GameUtils.screenWidth / 2, GameUtils.screenHeight, 179, 16954);
                        if (Unit.reloading) {
                                int barHeight = GameUtils.getFrameField(16955, 1);
                                int filled = barHeight * playerUnit.reloadTimer / getWeaponStat(Unit.selectedWeapon, 12);
                                g.setClip(GameUtils.getFrameField(16955, 4) + GameUtils.screenWidth / 2,
                                                GameUtils.getFrameField(16955, 5) + GameUtils.screenHeight,
                                                GameUtils.getFrameField(16955, 0), barHeight - filled);
                                GameUtils.drawSpriteFrame(g, GameUtils.screenWidth / 2, GameUtils.screenHeight, 179, 16955);
                                GameUtils.setScreenClip(g);
                        }
                }
                if (playerUnit.hp > 0) {
                        // For example, 50 hp of 100 gives 12 * 50 / 100 - 1 = 5 px of bar between
                        // the caps.
                        int barWidth = 12 * playerUnit.hp / playerUnit.maxHp - 1;
                        int step = GameUtils.getFrameWidth(176, 16916);
                        GameUtils.drawSpriteFrame(g, 4, 4, 176, 16916);
                        g.setClip(4, 4, barWidth, GameUtils.getFrameHeight(176, 16916));
                        int x = 5;
                        for (int i = 0; i < barWidth; i += step) {
                                GameUtils.drawSpriteFrame(g, x, 4, 176, 16917);
                                x += step;
                        }
                        GameUtils.setScreenClip(g);
                        GameUtils.drawSpriteFrame(g, barWidth + 4, 4, 176, 16918);
                }
                if (playerUnit.effects != null && playerUnit.effects[0] == 0) {
                        short[] effect = playerUnit.effects;
                        short remaining = effect[2];
                        int effectIcon = 0;
                        int effectBar = 0;
                        // blinks while little time is left
                        if (remaining > 10000 || (gameTime >> 10 & 1) == 0) {
                                switch (effect[1]) {
                                        case 0:
                                                effectIcon = 16948;
                                                effectBar = 16949;
                                                break;
                                        case 1:
                                                effectIcon = 16944;
                                                effectBar = 16945;
                                                break;
                                        case 2:
                                                effectIcon = 16946;
                                                effectBar = 16947;
                                                break;
                                        case 3:
                                                effectIcon = 16952;
                                                effectBar = 16953;
                                                break;
                                        case 4:
                                                effectIcon = 16950;
                                                effectBar = 16951;
                                                break;
                                        default:
                                                break;
                                }
                                GameUtils.drawSpriteFrame(g, GameUtils.screenWidth, 0, 178, effectIcon);
                                int barHeight = GameUtils.getFrameField(effectBar, 1);
                                // The filled part shrinks as the remaining time drops; effect[3]
                                // is the full time.
                                int filled = barHeight * remaining / effect[3];
                                g.setClip(GameUtils.getFrameField(effectBar, 4) + GameUtils.screenWidth,
                                                GameUtils.getFrameField(effectBar, 5), GameUtils.getFrameField(effectBar, 0),
                                                barHeight - filled);
                                GameUtils.drawSpriteFrame(g, GameUtils.screenWidth, 0, 178, effectBar);
                                GameUtils.setScreenClip(g);
                        }
                } else if (activeItem != null && activeItem.quantity > 0
                                && activeItem.data[4] != -1) {
                        int sprite = activeItem.data[4] & 0xffff;
                        int frame = activeItem.data[4] >> 16 & 0xffff;
                        GameUtils.drawSpriteFrame(g, GameUtils.screenWidth, 0, sprite, frame);
                }
                if (messageLines != null) {
                        int line = 0;
                        int lineHeight = GameUtils.getFontHeight(0);
                        int y = messageY;
                        do {
                                GameUtils.drawText(g, GameUtils.screenWidth / 2, y, messageLines[line],
                                                0, 17, 1, 16777215, 0);
                                line++;
                        } while (line < messageLines.length
                                        && (y += lineHeight) < GameUtils.screenHeight);
                }
                if (currentMenu() == null) {
                        GameUtils.drawSpriteFrame(g, GameUtils.screenWidth - GameUtils.getSpriteWidth(160),
                                        GameUtils.screenHeight, 160, 2);
                        if (activeItem != null && activeItem.quantity > 0
                                        && activeItem.data[5] != -1) {
                                int sprite = activeItem.data[5] & 0xffff;
                                int frame = activeItem.data[5] >> 16 & 0xffff;
                                GameUtils.drawFrameWithFlags(g, 0, GameUtils.screenHeight, sprite, frame, 36);
                        }
                }
        }


        private static void updateAmbientSound() {
                // Every 10..30 s, one random sound plays from the ambient masks; bits of
                // gridConfig[20] map to ids 32..63.
                if ((ambientSoundTimer -= 100) <= 0) {
                        ambientSoundTimer = GameUtils.randomBetween(10, 30);
                        ambientSoundTimer *= 1000;
                        Vector channels = new Vector();
                        for (int i = 0; i < 32; ++i) {
                                if (GameUtils.isBitSet(gridConfig[21], i))
                                        channels.addElement(new Integer(i));
                                if (GameUtils.isBitSet(gridConfig[20], i))
                                        channels.addElement(new Integer(i + 32));
                        }
                        if (channels.size() > 0) {
                                GameUtils.tryPlaySound(((Integer) channels.elementAt(
                                                GameUtils.randomBetween(0, channels.size() - 1))).intValue());
                        }
                }
        }


        /**
         * Pushes a message box onto the menu stack; -1 leaves that softkey or the back action
         * unset.
         */
        private static Menu createMenu(int text, int title, int leftAction, int backAction, int rightAction) {
                Menu m = new Menu();
                m.screenType = 6;
                m.autoLayout = false;
                m.addItem(103, title, 1);
                m.addItem(101, text, 1);
                if (leftAction != -1) {
                        m.leftSoftkey = leftAction;
                        m.leftSoftkeyOption = 1;
                }
                if (rightAction != -1) {
                        m.rightSoftkey = rightAction;
                        m.rightSoftkeyType = 0;
                }
                if (backAction != -1)
                        m.backAction = backAction;
                m.marginLeft = 5;
                m.marginRight = 5;
                m.marginTop = m.marginBottom = GameUtils.screenHeight / 6;
                m.layout(false);
                pushMenu(m);
                return m;
        }


        // Loads map entry mapIndex of "/dm" into state slot 1.
        private static void loadLevel(int levelId, int mapIndex) {
                switchState(-1, true);
                DataInputStream dis = null;
                stateSlots[1] = null;
                mapLayers = null;
                mapFlags = null;
                reset();
                entities = null;
                bullets = null;
                bulletCount = 0;
                System.gc();
                try {
                        loadTables();
                        dis = new DataInputStream(GameUtils.getResourceStream("/dm"));
                        gridConfig = new int[25];
                        dis.readShort();
                        short mapCount = dis.readShort();
                        int i = 0;
                        short layerMask = 0;
                        for (; i < mapIndex; i++) {
                                dis.skip(dis.readShort());
                        }
                        if (i == mapIndex) {
                                dis.readShort();
                                gridConfig[0] = 0;
                                gridConfig[1] = mapIndex;
                                gridConfig[5] = 1;
                                gridConfig[2] = dis.readInt();
                                layerMask = dis.readShort();
                                gridConfig[22] = dis.readByte();
                                mapWidth = dis.readShort();
                                mapHeight = dis.readShort();
                                byte layerCount = dis.readByte();
                                // The last layer holds flags, so there is one fewer tile layer.
                                mapLayers = new short[layerCount - 1][][];
                                mapFlags = new byte[mapHeight][mapWidth];
                                readLayers(dis, mapLayers, mapFlags, mapWidth, mapHeight, layerCount, 0, 0);
                                readEntities(dis, 0, 0, gridConfig, null, null);
                                remapTable = null;
                        }
                        addEntity(playerUnit);
                        addEntity(new GameEntity((byte) 1, 255, 255));
                        for (int j = mapIndex + 1; j < mapCount; j++) {
                                dis.skip(dis.readShort());
                        }
                        readLayerConfig(dis, layerMask);
                        // A fixed map is one grid cell the size of the whole map. This runs after
                        // readLayerConfig, which would otherwise set other sizes.
                        gridConfig[8] = mapWidth;
                        gridConfig[9] = mapHeight;
                        gridConfig[12] = 1;
                        gridConfig[13] = 1;
                        gridConfig[10] = 0;
                        gridConfig[11] = 0;
                        Object[] state = new Object[10];
                        stateSlots[1] = state;
                        state[0] = mapLayers;
                        state[1] = mapFlags;
                        state[2] = entities;
                        state[3] = new Integer(entityCount);
                        state[4] = bullets;
                        state[5] = new Integer(bulletCount);
                        state[6] = gridConfig;
                        state[7] = new int[] { playerUnit.tileX, playerUnit.tileY };
                        entities = null;
                        markOccludedTiles(mapWidth, mapHeight, mapLayers, mapFlags);
                        // Only map 0 gets a hand-made 4x4 room grid of 6x6-tile cells. Other fixed
                        // maps have no grid, so updateVisibility reveals them whole.
                        switch (mapIndex) {
                                case 0: {
                                        int[] config = (int[]) state[6];
                                        config[12] = 4;
                                        config[13] = 4;
                                        config[8] = 6;
                                        config[9] = 6;
                                        config[10] = 1;
                                        config[11] = 1;
                                        state[8] = new int[][] { { 0, 4, 4, 0, 0, 0 }, { 2, 2097483, 331, 12, 4, 0 },
                                                        { 2, 346, 312, 449, 263, 8 }, { 2, 282, 266, 280, 259, 8 },
                                                        { 2, 300, 390, 268, 262, 8 }, { 0, 1, 1, 1, 1, 0 } };
                                        break;
                                }
                                default:
                                        break;
                        }
                } catch (Throwable ex) {
                } finally {
                        try {
                                dis.close();
                        } catch (Throwable th) {
                        }
                }
        }


        // Reads the sections of the layer config; only those whose bit is set in mask are applied.
        private static void readLayerConfig(DataInputStream dis, int mask) throws IOException {
                dis.readShort();
                short sectionCount = dis.readShort();
                for (int i = 0; i < sectionCount; i++) {
                        if ((mask & 1 << i) != 0) {
                                dis.readShort();
                                // Fields in order: cell width, cell height, padding x and y, a
                                // skipped byte, the ground and overlay tile sets, then masks OR'd
                                // across all chosen sections.
                                gridConfig[8] = dis.readByte();
                                gridConfig[9] = dis.readByte();
                                gridConfig[10] = dis.readByte();
                                gridConfig[11] = dis.readByte();
                                dis.readByte();
                                gridConfig[17] = dis.readByte();
                                gridConfig[18] = dis.readByte();
                                gridConfig[19] |= dis.readInt();
                                gridConfig[20] |= dis.readInt();
                                gridConfig[21] |= dis.readInt();
                        } else {
                                dis.skip(dis.readShort());
                        }
                }
        }


        private static int readWidth(byte[] slice) {
                return GameUtils.packBytesBE(slice[0], slice[1]);
        }


        private static int readHeight(byte[] slice) {
                return GameUtils.packBytesBE(slice[2], slice[3]);
        }


        // The last layer goes into flags, the others into layers; 0 = raw, 1 = runs with empty cells, 3 = run-length.
        private static void readLayers(DataInputStream dis, short[][][] layers, byte[][] flags, int width, int height,
                        int layerCount, int offsetX, int offsetY) throws IOException {
                for (int layer = 0; layer < layerCount; layer++) {
                        byte encoding = dis.readByte();
                        if (layer == layerCount - 1) {
                                switch (encoding) {
                                        case 0:
                                                for (int row = 0; row < height; row++) {
                                                        byte[] flagRow = flags[row + offsetY];
                                                        for (int col = 0; col < width; col++) {
                                                                flagRow[col + offsetX] = dis.readByte();
                                                        }
                                                }
                                                break;
                                        case 3: {
                                                int col = 0;
                                                int row = 0;
                                                while (row < height) {
                                                        // An unsigned count: (b + 256) & 0xff turns -1 into
                                                        // 255.
                                                        int count = dis.readByte() + 256 & 0xff;
                                                        byte value = dis.readByte();
                                                        while (--count >= 0) {
                                                                flags[row + offsetY][col + offsetX] = value;
                                                                if (++col >= width) {
                                                                        col = 0;
                                                                        row++;
                                                                }
                                                        }
                                                }
                                                break;
                                        }
                                        default:
                                                break;
                                }
                        } else {
                                short[] [] tiles = layers[layer];
                                switch (encoding) {
                                        case 0:
                                                if (tiles == null) {
                                                        tiles = new short[height][width];
                                                }
                                                for (int row = 0; row < height; row++) {
                                                        short[] tileRow = tiles[row + offsetY];
                                                        for (int col = 0; col < width; col++) {
                                                                tileRow[col + offsetX] = dis.readShort();
                                                        }
                                                }
                                                break;
                                        case 1: {
                                                if (tiles == null) {
                                                        tiles = new short[height][width];
                                                }
                                                int col = 0;
                                                int row = 0;
                                                while (row < height) {
                                                        int count;
                                                        // A negative count is a run of -count empty cells,
                                                        // so -3 gives three -1 tiles; a positive count is
                                                        // that many literal shorts.
                                                        if ((count = dis.readByte()) < 0) {
                                                                while (++count <= 0) {
                                                                        tiles[row + offsetY][col + offsetX] = -1;
                                                                        if (++col >= width) {
                                                                                col = 0;
                                                                                row++;
                                                                        }
                                                                }
                                                                continue;
                                                        }
                                                        while (--count >= 0) {
                                                                tiles[row + offsetY][col + offsetX] = dis.readShort();
                                                                if (++col >= width) {
                                                                        col = 0;
                                                                        row++;
                                                                }
                                                        }
                                                }
                                                break;
                                        }
                                        case 3: {
                                                if (tiles == null) {
                                                        tiles = new short[height][width];
                                                }
                                                int col = 0;
                                                int row = 0;
                                                while (row < height) {
                                                        int count = dis.readByte() & 0xff;
                                                        short value;
                                                        // 255 stands for an empty cell in this encoding.
                                                        if ((value = dis.readShort()) == 255) {
                                                                value = -1;
                                                        }
                                                        while (--count >= 0) {
                                                                tiles[row + offsetY][col + offsetX] = value;
                                                                if (++col >= width) {
                                                                        col = 0;
                                                                        row++;
                                                                }
                                                        }
                                                }
                                                break;
                                        }
                                        default:
                                                break;
                                }
                                layers[layer] = tiles;
                        }
                }
        }


        /**
         * The low 3 flag bits give how many rows an overlay tile reaches up. A cell gets 0x20 when
         * an overlay tile depth rows above it has height depth, and drawMap then draws that tile
         * while passing this row. Ground under a non-empty overlay is dropped, except under the
         * openTile of the tile set.
         */
        private static void markOccludedTiles(int width, int height, short[][][] layers, byte[][] flags) {
                short[][] ground = layers[0];
                short[][] overlay = layers[1];
                int openTile = 255;
                switch (gridConfig[18]) {
                        case 0:
                        case 1:
                        case 2:
                                openTile = 117;
                                break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                                openTile = 102;
                                break;
                        default:
                                break;
                }
                int row = height;
                while (--row >= 0) {
                        int col = width;
                        while (--col >= 0) {
                                int depth = 6;
                                while (--depth >= 1) {
                                        if (row - depth < 0) {
                                                continue;
                                        }
                                        short tile = overlay[row - depth][col];
                                        if ((flags[row - depth][col] & 7) == depth && tile != -1) {
                                                flags[row][col] |= 0x20;
                                                break;
                                        }
                                }
                                if (overlay[row][col] != -1 && overlay[row][col] != openTile) {
                                        ground[row][col] = -1;
                                }
                        }
                }
        }


        private static void saveCurrentState() {
                if (activeSlot != -1) {
                        stateSlots[activeSlot][2] = entities;
                        stateSlots[activeSlot][3] = new Integer(entityCount);
                        stateSlots[activeSlot][4] = bullets;
                        stateSlots[activeSlot][5] = new Integer(bulletCount);
                        stateSlots[activeSlot][7] = new int[] { playerUnit.tileX, playerUnit.tileY };
                }
        }


        /**
         * An index of -1 only stores the current slot and leaves it. Entering a slot loads its
         * arrays, turns type-12 entities into bodies, snaps the camera and, if runScript is set,
         * runs the entry script gridConfig[22].
         */
        private static void switchState(int index, boolean runScript) {
                if (index == -1 || stateSlots[index] != null) {
                        if (activeSlot != -1) {
                                saveCurrentState();
                                entities = null;
                        }
                        if ((activeSlot = (byte) index) != -1) {
                                Object[] state = stateSlots[activeSlot];
                                mapLayers = (short[][][]) state[0];
                                mapFlags = (byte[][]) state[1];
                                gridConfig = (int[]) state[6];
                                entities = (GameEntity[]) state[2];
                                entityCount = ((Integer) state[3]).intValue();
                                bullets = (short[]) state[4];
                                bulletCount = ((Integer) state[5]).intValue();
                                // tileWidth and tileHeight are the grid cell size in tiles, which
                                // cellColumn and cellRow use.
                                tileWidth = (byte) gridConfig[8];
                                tileHeight = (byte) gridConfig[9];
                                groundTiles = (byte) gridConfig[17];
                                overlayTiles = (byte) gridConfig[18];
                                mapWidth = (short) mapLayers[0][0].length;
                                mapHeight = (short) mapLayers[0].length;
                                playerUnit.setTile(((int[]) state[7])[0], ((int[]) state[7])[1]);
                                String title = GameUtils.getString(gridConfig[2]);
                                if (gridConfig[0] == 1 && gridConfig[4] > 1) {
                                        title = new StringBuffer(title).append(' ').append(gridConfig[3] + 1).append('/')
                                                        .append(gridConfig[4]).toString();
                                }
                                showMessage(title);
                                playerUnit.driftX = 0;
                                playerUnit.driftY = 0;
                                updateVisibility(playerUnit.tileX, playerUnit.tileY);
                                lastVisibleEntity = 0;
                                firstVisibleEntity = 0;
                                int i = entityCount;
                                while (--i >= 0) {
                                        GameEntity entity = entities[i];
                                        if (entity.type == 12) {
                                                activateEntity(entity);
                                        }
                                }
                                focusEntity = playerUnit;
                                shakeScreen(0, 0);
                                updateCamera(true);
                                if (gridConfig[22] != -1 && runScript) {
                                        runScript(gridConfig[22], gridConfig, true);
                                }
                                setScreenId(0);
                        }
                }
        }


        // A dead unit of a re-entered level lies among the corpses again.
        private static void activateEntity(GameEntity entity) {
                addActor((Unit) entity);
                removeEntity(entity);
        }


        public static void playAreaMusic() {
                int col = cellColumn(pixelToTileX(playerUnit.posX));
                int row = cellRow(pixelToTileY(playerUnit.posY));
                // 0x200000 marks the kind 1 and kind 2 placement cells, set at the end of
                // loadLevel.
                switch (((int[][]) stateSlots[activeSlot][8])[row][col] & 0xf00000) {
                        case 2097152:
                                GameUtils.playSound(3);
                                return;
                        default:
                                GameUtils.playSound(lowestSetBit(gridConfig[19]));
                                return;
                }
        }


    /**
     * Builds a level: reads the level record from /dd, the room records from /dr,
     * lays the rooms out on a grid, stamps the tile layers from /dp0../dp2, places
     * props from /dpd and stores the finished state in slot 1 of stateSlots.
     *
     * @param kind     not read here
     * @param stageIdx index of the level record in /dd
     * @param variant  layout variant
     * @param seed     random seed, or -1 to pick one
     */
    private static void loadLevel(int kind, int stageIdx, int variant, int seed) {
        switchState(-1, true);
        System.gc();
        Runtime.getRuntime().totalMemory();
        Runtime.getRuntime().freeMemory();
        try {
            if (seed == -1) {
                seed = GameUtils.randomInt(Integer.MAX_VALUE);
            }
            GameUtils.seedRandom(seed);
            DataInputStream dd;
            (dd = new DataInputStream(GameUtils.getResourceStream("/dd"))).readShort();
            short stageCount = dd.readShort();
            int skip = stageIdx;
            while (--skip >= 0) {
                dd.skip(dd.readShort());
            }
            dd.readShort();
            (gridConfig = new int[25])[2] = dd.readInt();
            gridConfig[0] = 1;
            gridConfig[1] = stageIdx;
            gridConfig[3] = variant;
            gridConfig[5] = seed;
            gridConfig[22] = -1;
            byte layoutKind = dd.readByte();
            int statBonus = difficultyBonus[playerUnit.stats[7]];
            gridConfig[6] = dd.readByte() + statBonus;
            gridConfig[7] = dd.readByte();
            gridConfig[4] = dd.readByte();
            // The grid size is picked between the record's minimum and maximum, with the maximum
            // capped at 99.
            int gridW = gridConfig[12] = GameUtils.randomBetween(dd.readByte(), Math.min(dd.readByte(), 99));
            int gridH = gridConfig[13] = GameUtils.randomBetween(dd.readByte(), Math.min(dd.readByte(), 99));
            byte primaryStyle = (byte) (gridConfig[14] = dd.readByte());
            byte secondaryStyle = (byte) (gridConfig[15] = dd.readByte());
            byte extraKind = dd.readByte();
            dd.readByte();
            dd.readByte();
            byte fixedCount = dd.readByte();
            byte minRoomW = dd.readByte();
            byte maxRoomW = dd.readByte();
            byte minRoomH = dd.readByte();
            byte maxRoomH = dd.readByte();
            byte openCost = dd.readByte();
            byte wallCost = dd.readByte();
            byte roomCost = dd.readByte();
            byte distCost = dd.readByte();
            byte randomCost = dd.readByte();
            byte regionCount = dd.readByte();
            byte regionArg1 = dd.readByte();
            byte regionArg2 = dd.readByte();
            short dataMask = dd.readShort();
            short placementCount = dd.readShort();
            int placedCount = 0;
            // each placement packs x << 24 | y << 16 | width << 8 | height once laid out
            int[] placements = new int[fixedCount + placementCount];
            int[] roomIds = new int[fixedCount + placementCount];
            int[] objectIds = new int[fixedCount + placementCount];
            int fill = roomIds.length;
            while (--fill >= 0) {
                roomIds[fill] = -1;
            }
            int specialSlot = -1;
            int firstX = -1;
            int firstY = -1;
            int secondX = -1;
            int secondY = -1;
            int remaining = placementCount;
            while (--remaining >= 0) {
                byte roomId = dd.readByte();
                int posX = dd.readByte() & 0xff;
                int posY = dd.readByte() & 0xff;
                byte minVariant = dd.readByte();
                byte maxVariant = dd.readByte();
                byte placeKind = dd.readByte();
                // Only placements whose variant range includes this variant are kept. They go
                // after the first fixedCount slots, which keep room id -1 and get random rooms
                // later.
                if (minVariant <= variant && maxVariant >= variant) {
                    int slot = fixedCount + placedCount;
                    // x and y are signed bytes; a negative value counts from the far edge, see
                    // targetX below.
                    placements[slot] = posX << 24 | posY << 16 | placeKind;
                    roomIds[slot] = roomId;
                    placedCount++;
                    switch (placeKind) {
                        case 1:
                            specialSlot = slot;
                            continue;
                        default:
                            continue;
                    }
                }
            }
            short recordCount;
            byte[] extraData = new byte[(recordCount = dd.readShort()) * 7];
            for (int k = 0; k < recordCount * 7; k++) {
                extraData[k] = dd.readByte();
            }
            int itemCount = dd.readShort();
            while (--itemCount >= 0) {
                byte itemVariant = dd.readByte();
                byte itemLevel = dd.readByte();
                // The last entry for this variant sets the entry script that switchState runs.
                if (itemVariant == variant) {
                    gridConfig[22] = itemLevel;
                }
            }
            for (int k = stageIdx + 1; k < stageCount; k++) {
                dd.skip(dd.readShort());
            }
            readLayerConfig(dd, dataMask);
            int cellW = gridConfig[8];
            int cellH = gridConfig[9];
            int padW = gridConfig[10];
            int padH = gridConfig[11];
            setVariable(2, -1);
            setVariable(3, -1);
            setVariable(4, -1);
            int weightTotal = 0;
            int attr = 7;
            while (--attr >= 0) {
                // Each attribute's weight is 3 minus its value, so lower attributes are picked
                // more often.
                weightTotal += 3 - playerUnit.getAttribute(attr);
            }
            if (weightTotal != 0) {
                int chosen = -1;
                Vector primary = new Vector<>();
                Vector secondary = new Vector<>();
                int roll = GameUtils.randomInt(weightTotal);
                for (int k = 0; k < 7; k++) {
                    int weight = 3 - playerUnit.getAttribute(k);
                    if (roll < weight) {
                        chosen = k;
                        break;
                    }
                    roll -= weight;
                }
                if (chosen != -1) {
                    int primaryCount = dd.readShort();
                    while (--primaryCount >= 0) {
                        int key = GameUtils.packNibbles(dd.readByte(), dd.readByte(), dd.readByte());
                        short mask = dd.readShort();
                        if ((mask & 1 << chosen) != 0) {
                            primary.addElement(new Integer(key));
                        }
                    }
                    int secondaryCount = dd.readShort();
                    while (--secondaryCount >= 0) {
                        int key = GameUtils.packNibbles(dd.readByte(), dd.readByte(), dd.readByte());
                        short mask = dd.readShort();
                        if ((mask & 1 << chosen) != 0) {
                            secondary.addElement(new Integer(key));
                        }
                    }
                    setVariable(2, chosen);
                    setVariable(3, 327733 + chosen * 3 + playerUnit.getAttribute(chosen));
                    setVariable(4, secondary.size() == 0 ? 0 : ((Integer) secondary.elementAt(GameUtils.randomInt(secondary.size()))).intValue());
                }
            }
            GameUtils.keepStringGroupOf(getVariable(3));
            GameUtils.keepStringGroupOf(getVariable(4));
            dd.close();
            DataInputStream dr;
            (dr = new DataInputStream(GameUtils.getResourceStream("/dr"))).readShort();
            short roomCount;
            long[] roomEdges = new long[roomCount = dr.readShort()];
            short[] roomPadding = new short[roomCount];
            short[] roomMasks = new short[roomCount];
            short[] roomFlags = new short[roomCount];
            byte[][] roomData = new byte[roomCount][];
            for (int r = 0; r < roomCount; r++) {
                // The size minus the 12 header bytes: flags, edges and mask.
                int size = dr.readShort() - 12;
                roomFlags[r] = dr.readShort();
                roomEdges[r] = dr.readLong();
                roomMasks[r] = dr.readShort();
                int needed;
                // a room is kept if its mask matches or a placement asks for it
                search: {
                    if ((needed = (roomMasks[r] & dataMask) != 0 ? 1 : 0) == 0) {
                        int k = fixedCount + placedCount;
                        do {
                            if (--k < fixedCount) {
                                break search;
                            }
                        } while (roomIds[k] != r);
                        needed = 1;
                    }
                }
                if (needed != 0) {
                    // Kept rooms also carry a padding short: left in bits 12..15, right in 4..7,
                    // top in 0..3, bottom in 8..11.
                    size -= 2;
                    roomPadding[r] = dr.readShort();
                    roomData[r] = new byte[size];
                    dr.read(roomData[r], 0, size);
                } else {
                    dr.skip(size);
                }
            }
            dr.close();
            // mapWidth and mapHeight are set before generation because openDirections derives the
            // grid bounds from them.
            mapWidth = (short) ((gridW + 1) * cellW);
            mapHeight = (short) ((gridH + 1) * cellH);
            stateSlots[1] = null;
            reset();
            entities = null;
            bullets = null;
            bulletCount = 0;
            mapLayers = null;
            mapFlags = null;
            System.gc();
            Unit.initCache();
            int[][] grid;
            // Two extra rows and columns form a border ring around the playable cells 1..gridW and
            // 1..gridH.
            generateMaze(grid = new int[gridH + 2][gridW + 2], gridConfig, layoutKind, secondaryStyle, primaryStyle);
            setLoadProgress(10);
            flagJunctions(grid, gridConfig, extraKind);
            setLoadProgress(15);
            int slot = fixedCount + placedCount;
            placeLoop: while (--slot >= 0) {
                int roomW = 0;
                int roomH = 0;
                int bestX = -1;
                int bestY = -1;
                int bestCost = Integer.MAX_VALUE;
                // Placed cells take type 0x300 with slot + 1 in bits 12..19; slot 2 gives 0x3300.
                int cellTag = (0x300 | slot + 1 << 12) & 0xfff00;
                int placeKind = 0;
                int targetX = 0;
                int targetY = 0;
                byte[] data = null;
                long edges = 0L;
                if (roomIds[slot] != -1) {
                    int room = roomIds[slot];
                    data = roomData[room];
                    edges = roomEdges[room];
                    // Cells covered = (width - left pad - right pad + padW) / cellW, e.g. (30 - 2
                    // - 1 + 3) / 10 = 3.
                    roomW = (readWidth(data) - (roomPadding[room] >>> 4 & 0xf) - (roomPadding[room] >>> 12 & 0xf) + padW) / cellW;
                    roomH = (readHeight(data) - (roomPadding[room] & 0xf) - (roomPadding[room] >>> 8 & 0xf) + padH) / cellH;
                    targetX = placements[slot] >> 24;
                    targetY = placements[slot] << 8 >> 24;
                    placeKind = placements[slot] & 0xf;
                    if (targetX < 0) {
                        // A negative target counts from the right: gridW 10, roomW 2 and a target
                        // of -1 give 10 + 2 - 1 - 2 = 9.
                        targetX = gridW + 2 + targetX - roomW;
                    }
                    if (targetY < 0) {
                        targetY = gridH + 2 + targetY - roomH;
                    }
                } else {
                    // first pass counts fitting rooms, second pass takes a random one of them
                    int candidates = 0;
                    for (int pass = 0; pass < 2; pass++) {
                        int r = roomData.length;
                        while (--r >= 0) {
                            byte[] candidate;
                            if ((candidate = roomData[r]) == null || (roomMasks[r] & dataMask) == 0
                                    || (roomFlags[r] & 0x4000) != 0) {
                                continue;
                            }
                            int w = (readWidth(candidate) - (roomPadding[r] >>> 4 & 0xf) - (roomPadding[r] >>> 12 & 0xf) + padW) / cellW;
                            int h = (readHeight(candidate) - (roomPadding[r] & 0xf) - (roomPadding[r] >>> 8 & 0xf) + padH) / cellW;
                            if (w < minRoomW || w > maxRoomW || h < minRoomH || h > maxRoomH) {
                                continue;
                            }
                            switch (pass) {
                                case 0:
                                    candidates++;
                                    continue;
                                case 1:
                                    if (--candidates <= 0) {
                                        data = candidate;
                                        edges = roomEdges[r];
                                        roomIds[slot] = r;
                                        roomW = w;
                                        roomH = h;
                                        // Rooms with flag 1 are used only once; flag 0x4000
                                        // excludes them from later picks.
                                        if ((roomFlags[r] & 1) != 0) {
                                            roomFlags[r] |= 0x4000;
                                        }
                                        break;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                            break;
                        }
                        if (pass == 0) {
                            if (candidates == 0) {
                                break;
                            }
                            candidates = GameUtils.randomInt(candidates) + 1;
                        }
                    }
                }
                // When no room fits, an empty room of random size is placed with no edge rules.
                if (data == null) {
                    roomW = GameUtils.randomBetween(minRoomW, maxRoomW);
                    roomH = GameUtils.randomBetween(minRoomH, maxRoomH);
                    roomIds[slot] = -1;
                    edges = 0L;
                }
                // try every grid position and keep the cheapest one that touches an existing room
                int y = gridH - roomH + 2;
                while (--y > 0) {
                    int x = gridW - roomW + 2;
                    candidateLoop: while (--x > 0) {
                        int touchesRoom = 0;
                        int edge = roomW + roomH << 1;
                        while (--edge >= 0) {
                            int side = edge >> 1;
                            int far = edge & 1;
                            int ex;
                            int ey;
                            int dir;
                            if (side < roomW) {
                                ex = side;
                                ey = far * (roomH - 1);
                                dir = far == 0 ? 0 : 2;
                            } else {
                                ex = far * (roomW - 1);
                                ey = side - roomW;
                                dir = far == 0 ? 3 : 1;
                            }
                            // edges holds 16 bits per side (dir * 16) and 2 bits per cell along
                            // that side; for example, the right side at row 2 uses bits 20..21.
                            // Bit 0 requires the side to stay closed, and bit 1 requires an 0x100
                            // cell beyond it.
                            int door = (int) (edges >>> (dir << 4) >>> (((dir & 1) == 0 ? ex : ey) << 1)) & 3;
                            int cell = grid[y + ey][x + ex];
                            int nextIsRoom = (grid[y + ey + directionDy(dir)][x + ex + directionDx(dir)] & 0xf00) == 256 ? 1 : 0;
                            // Reserved cells (0x100000) and cells that already have doors reject
                            // the spot.
                            switch (cell & 0xf00000) {
                                case 1048576:
                                    continue candidateLoop;
                                default:
                                    if ((cell & 0xf0) == 0 && (!GameUtils.isBitSet(door, 1) || nextIsRoom != 0)) {
                                        if (GameUtils.isBitSet(door, 0)) {
                                            if ((cell & 0xf00) != 0 && (cell & 1 << dir) == 0) {
                                                continue candidateLoop;
                                            }
                                            continue;
                                        }
                                        if (nextIsRoom != 0) {
                                            touchesRoom = 1;
                                        }
                                        continue;
                                    }
                                    continue candidateLoop;
                            }
                        }
                        if (touchesRoom != 0) {
                            int cost = 0;
                            int dy = roomH;
                            while (--dy >= 0) {
                                int dx = roomW;
                                while (--dx >= 0) {
                                    int covered;
                                    switch ((covered = grid[y + dy][x + dx]) & 0xf00) {
                                        case 256:
                                            // Each covered 0x100 cell costs roomCost, a cell of
                                            // another placed room rejects the spot, and empty
                                            // cells cost by how many walls they have.
                                            cost += roomCost;
                                            continue;
                                        case 768:
                                            continue candidateLoop;
                                        default:
                                            {
                                                int walls = GameUtils.bitCount(covered & 0xf);
                                                cost = cost + walls * wallCost + (4 - walls) * openCost;
                                                continue;
                                            }
                                    }
                                }
                            }
                            // A spot with a cost of 0 is never taken.
                            if (cost != 0) {
                                if (placeKind != 0 && targetX == 0 && targetY == 0) {
                                    int otherX = slot == specialSlot ? secondX : firstX;
                                    int otherY = slot == specialSlot ? secondY : firstY;
                                    int max;
                                    if (otherX != -1 && otherY != -1 && (max = Math.max(Math.abs(x - otherX),
                                            Math.abs(y - otherY))) < (gridW + gridH) / 4) {
                                        // Kind 1 and kind 2 rooms closer than (gridW + gridH) / 4
                                        // add their distance times distCost.
                                        cost += max * distCost;
                                    }
                                }
                                if (randomCost > 0) {
                                    cost += GameUtils.randomInt(randomCost);
                                }
                                if (targetX != 0) {
                                    cost += Math.abs(targetX - x) * distCost;
                                }
                                if (targetY != 0) {
                                    cost += Math.abs(targetY - y) * distCost;
                                }
                                if (bestCost > cost) {
                                    bestCost = cost;
                                    bestX = x;
                                    bestY = y;
                                }
                            }
                        }
                    }
                }
                if (bestCost != Integer.MAX_VALUE) {
                    placements[slot] = bestX << 24 | bestY << 16 | roomW << 8 | roomH;
                    switch (placeKind) {
                        case 1:
                            firstX = bestX;
                            firstY = bestY;
                            break;
                        case 2:
                            secondX = bestX;
                            secondY = bestY;
                            break;
                        default:
                            break;
                    }
                    int doors = 0;
                    int wanted = 3;
                    int dy = roomH;
                    while (--dy >= 0) {
                        int dx = roomW;
                        while (--dx >= 0) {
                            doors += markCell(grid, bestX + dx, bestY + dy, cellTag);
                        }
                    }
                    // open doors to neighbouring room cells, preferring neighbours with more walls
                    do {
                        int perimeter;
                        int edge = perimeter = roomW + roomH << 1;
                        while (--edge >= 0) {
                            int pos;
                            int far = (pos = edge % perimeter) & 1;
                            int side;
                            int ex;
                            int ey;
                            int dir;
                            if ((side = pos >> 1) < roomW) {
                                ex = side;
                                ey = far * (roomH - 1);
                                dir = far == 0 ? 0 : 2;
                            } else {
                                ex = far * (roomW - 1);
                                ey = side - roomW;
                                dir = far == 0 ? 3 : 1;
                            }
                            if (!GameUtils.isBitSet((int) (edges >>> (dir << 4) >>> (((dir & 1) == 0 ? ex : ey) << 1)) & 3, 0)) {
                                int cx = ex + bestX;
                                int cy = ey + bestY;
                                int nx = cx + directionDx(dir);
                                int ny = cy + directionDy(dir);
                                int neighbour = grid[ny][nx];
                                int back = (dir + 2) % 4;
                                if ((grid[cy][cx] & 1 << dir) != 0 && (neighbour & 0xfff00) == 256 && GameUtils.bitCount(neighbour & 0xf) == wanted) {
                                    grid[cy][cx] &= ~(1 << dir);
                                    grid[ny][nx] &= ~(1 << back);
                                    grid[cy][cx] |= 16 << dir;
                                    grid[ny][nx] |= 16 << back;
                                    doors++;
                                    // Dead-end neighbours (3 walls) all get doors. With fewer
                                    // walls, one door is enough and the next slot starts.
                                    if (wanted >= 3) {
                                        continue;
                                    }
                                    continue placeLoop;
                                }
                            }
                        }
                        wanted--;
                    } while (doors == 0 && wanted >= 0);
                }
            }
            setLoadProgress(20);
            int p = fixedCount + placedCount;
            while (--p >= 0) {
                if (placements[p] != 0 && roomIds[p] != -1) {
                    int room = roomIds[p];
                    int px = placements[p] >>> 24;
                    int py = placements[p] >> 16 & 0xff;
                    int pw = placements[p] >> 8 & 0xff;
                    int ph = placements[p] & 0xff;
                    int perimeter = pw + ph << 1;
                    // Rooms with flag 2 lose their walls and doors toward adjacent 0x100 cells,
                    // except on sides whose edge bit 0 is set.
                    if ((roomFlags[room] & 2) != 0) {
                        int edge = perimeter;
                        while (--edge >= 0) {
                            int pos;
                            int far = (pos = edge % perimeter) & 1;
                            int side;
                            int ex;
                            int ey;
                            int dir;
                            if ((side = pos >> 1) < pw) {
                                ex = side;
                                ey = far * (ph - 1);
                                dir = far == 0 ? 0 : 2;
                            } else {
                                ex = far * (pw - 1);
                                ey = side - pw;
                                dir = far == 0 ? 3 : 1;
                            }
                            long sideEdges = roomEdges[room] >>> (dir << 4);
                            if (!GameUtils.isBitSet((int) (sideEdges >>> (((dir & 1) == 0 ? ex : ey) << 1)) & 3, 0)) {
                                int cx = ex + px;
                                int cy = ey + py;
                                int nx = cx + directionDx(dir);
                                int ny = cy + directionDy(dir);
                                int back = (dir + 2) % 4;
                                if ((grid[ny][nx] & 0xf00) == 256) {
                                    grid[cy][cx] &= ~(1 << dir | 16 << dir);
                                    grid[ny][nx] &= ~(1 << back | 16 << back);
                                }
                            }
                        }
                    }
                }
            }
            int[] regionItems = new int[16];
            int[] regionIds = new int[16];
            // With one region or none, assignRegions is skipped and every cell stays in region 0.
            if (regionCount > 1) {
                assignRegions(grid, gridConfig, regionItems, regionIds, regionArg1, regionArg2, regionCount, fixedCount, firstX, firstY, secondX, secondY);
            }
            loadTables();
            mapLayers = new short[2][mapHeight][mapWidth];
            mapFlags = new byte[mapHeight][mapWidth];
            for (int layer = 0; layer < 3; layer++) {
                DataInputStream dp;
                (dp = new DataInputStream(GameUtils.getResourceStream(new StringBuffer().append("/dp").append(layer).toString())))
                        .readShort();
                short tileCount;
                short[] tileIds = new short[tileCount = dp.readShort()];
                byte[] tileKinds = new byte[tileCount];
                byte[][] tileData = new byte[tileCount][];
                for (int t = 0; t < tileCount; t++) {
                    int size = dp.readShort() - 5;
                    tileKinds[t] = dp.readByte();
                    tileIds[t] = dp.readShort();
                    if ((dp.readShort() & dataMask) != 0) {
                        tileData[t] = new byte[size];
                        dp.read(tileData[t], 0, size);
                    } else {
                        dp.skip(size);
                    }
                }
                dp.close();
                int row = gridH + 1;
                while (--row >= 0) {
                    int col = gridW + 1;
                    while (--col >= 0) {
                        int topLeft = grid[row][col];
                        int topRight = grid[row][col + 1];
                        int bottomLeft = grid[row + 1][col];
                        int bottomRight = grid[row + 1][col + 1];
                        // Shape of the corner shared by four cells. Bits 0..3 are the walls
                        // meeting there (the up, right, down and left arms). Bits 4..7 mark empty
                        // cells, and each empty cell also sets its two inner arms, so four empty
                        // cells give 0xff.
                        int shape = ((topLeft & 0x22) == 0 ? 0 : 1) | ((bottomRight & 0x11) == 0 ? 0 : 1) << 1
                                | ((bottomRight & 0x88) == 0 ? 0 : 1) << 2 | ((topLeft & 0x44) == 0 ? 0 : 1) << 3;
                        if ((topLeft & 0xf00) == 0) {
                            shape |= 0x19;
                        }
                        if ((topRight & 0xf00) == 0) {
                            shape |= 0x23;
                        }
                        if ((bottomLeft & 0xf00) == 0) {
                            shape |= 0x4c;
                        }
                        if ((bottomRight & 0xf00) == 0) {
                            shape |= 0x86;
                        }
                        // Picks a random /dp piece whose kind equals shape. Layer 0 writes
                        // straight into the map; later layers overwrite non-empty cells.
                        findAndLoad(1, tileData, tileKinds, col * cellW, row * cellH, cellW, cellH, shape, gridConfig, null, null, layer == 0 ? 0 : 2);
                    }
                }
                int bx = mapWidth;
                while (--bx >= 0) {
                    // Map border tiles get flag 12, which includes the blocking bit 8.
                    mapFlags[0][bx] = 12;
                    mapFlags[mapHeight - 1][bx] = 12;
                }
                int by = mapHeight;
                while (--by >= 0) {
                    mapFlags[by][0] = 12;
                    mapFlags[by][mapWidth - 1] = 12;
                }
            }
            setLoadProgress(30);
            int[] objectArgs = new int[3];
            // Rooms are stamped in order of their top grid row, so a later room merges over an
            // earlier one where they overlap.
            for (int line = 0; line <= mapHeight + 1; line++) {
                int q = roomIds.length;
                while (--q >= 0) {
                    if (placements[q] != 0) {
                        int qx = placements[q] >>> 24;
                        int qy;
                        if ((qy = placements[q] >> 16 & 0xff) == line) {
                            int clear = objectArgs.length;
                            while (--clear >= 0) {
                                objectArgs[clear] = 0;
                            }
                            int room;
                            if ((room = roomIds[q]) != -1) {
                                int region = (grid[qy][qx] & 0xf000000) >> 24;
                                // A fixed room in a region that leads on gets that region's link
                                // from assignRegions in objectArgs[1]. readEntities turns it into
                                // the item from findRecordByType. Each region's link is used only
                                // once.
                                if (q < fixedCount && region > 0 && regionItems[region] != 0) {
                                    objectArgs[1] = regionItems[region];
                                    regionItems[region] = 0;
                                }
                                objectArgs[0] = room;
                                objectIds[q] = loadSection(roomData[room], qx * cellW - cellW / 2 + padW / 2 - (roomPadding[room] >>> 12 & 0xf),
                                        qy * cellH - cellH / 2 + padH / 2 - (roomPadding[room] & 0xf), gridConfig, objectArgs, null, 1);
                            }
                        }
                    }
                }
            }
            setLoadProgress(33);
            DataInputStream dpd;
            (dpd = new DataInputStream(GameUtils.getResourceStream("/dpd"))).readShort();
            short propCount;
            byte[] propRegions = new byte[propCount = dpd.readShort()];
            byte[] propSides = new byte[propCount];
            byte[] propOffsetX = new byte[propCount];
            byte[] propOffsetY = new byte[propCount];
            byte[][] propData = new byte[propCount][];
            for (int k = 0; k < propCount; k++) {
                int size = dpd.readShort() - 6;
                short propMask = dpd.readShort();
                propRegions[k] = dpd.readByte();
                propSides[k] = dpd.readByte();
                propOffsetX[k] = dpd.readByte();
                propOffsetY[k] = dpd.readByte();
                if ((propMask & dataMask) != 0) {
                    propData[k] = new byte[size];
                    dpd.read(propData[k], 0, size);
                } else {
                    dpd.skip(size);
                }
            }
            dpd.close();
            int[] propArgs = new int[3];
            int row = gridH + 1;
            while (--row >= 0) {
                int col = gridW + 1;
                while (--col >= 0) {
                    int cell = grid[row][col];
                    int right = grid[row][col + 1];
                    int below = grid[row + 1][col];
                    for (int side = 1; side <= 2; side++) {
                        if ((cell & 16 << side) != 0) {
                            int candidates = 0;
                            int chosenProp = 0;
                            int region = 0;
                            int offsetX = 0;
                            int offsetY = 0;
                            int regionA = 0;
                            int regionB = 0;
                            byte[] prop = null;
                            switch (side) {
                                case 1:
                                    offsetX = cellW / 2;
                                    regionA = (cell & 0xf000000) >> 24;
                                    regionB = (right & 0xf000000) >> 24;
                                    break;
                                case 2:
                                    offsetY = cellH / 2;
                                    regionA = (cell & 0xf000000) >> 24;
                                    regionB = (below & 0xf000000) >> 24;
                                    break;
                                default:
                                    break;
                            }
                            int clear = propArgs.length;
                            while (--clear >= 0) {
                                propArgs[clear] = 0;
                            }
                            // a door between two regions takes the region listed in regionIds
                            regionCheck: {
                                // A door between two regions takes whichever region appears later
                                // in regionIds[1..15], the order in which regions are reached from
                                // the start. Region 0 is used when both sides match.
                                if (regionA != regionB) {
                                    int r = 16;
                                    do {
                                        if (--r <= 0) {
                                            break regionCheck;
                                        }
                                        if (regionA == regionIds[r]) {
                                            region = regionA;
                                            break regionCheck;
                                        }
                                    } while (regionB != regionIds[r]);
                                    region = regionB;
                                }
                            }
                            for (int pass = 0; pass < 2; pass++) {
                                int k = propData.length;
                                while (--k >= 0) {
                                    byte[] candidate;
                                    if ((candidate = propData[k]) == null || propRegions[k] != region && propRegions[k] != 0
                                            || propSides[k] != side) {
                                        continue;
                                    }
                                    switch (pass) {
                                        case 0:
                                            candidates++;
                                            continue;
                                        case 1:
                                            if (--candidates <= 0) {
                                                prop = candidate;
                                                chosenProp = k;
                                                break;
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                    break;
                                }
                                if (pass == 0) {
                                    if (candidates == 0) {
                                        break;
                                    }
                                    candidates = GameUtils.randomInt(candidates) + 1;
                                }
                            }
                            // propArgs[2] reaches readEntities as extra[2], where record 6 and 7
                            // entities take the region as their timer.
                            propArgs[0] = chosenProp;
                            propArgs[2] = region;
                            loadSection(prop, col * cellW - readWidth(prop) / 2 + offsetX + propOffsetX[chosenProp],
                                    row * cellH - readHeight(prop) / 2 + offsetY + propOffsetY[chosenProp], gridConfig, propArgs, null, 2);
                        }
                    }
                }
            }
            int n = entityCount;
            while (--n >= 0) {
                GameEntity entity;
                if ((entity = entities[n]).type == 9) {
                    int cw = gridConfig[8];
                    int ch = gridConfig[9];
                    // Each type-9 entity marks a door on the grid, 3 tiles ahead of it in its
                    // facing direction.
                    int ex = (entity.tileX + directionDx(entity.direction) * 3 + cw / 2) / cw;
                    int ey = (entity.tileY + directionDy(entity.direction) * 3 + ch / 2) / ch;
                    int back = (entity.direction + 2) % 4;
                    grid[ey][ex] |= 16 << back;
                    grid[ey + directionDy(back)][ex + directionDx(back)] |= 16 << entity.direction;
                }
            }
            addEntity(playerUnit);
            playerUnit.setDirection((byte) 2);
            addEntity(new GameEntity((byte) 1, 255, 255));
            unloadTables();
            Unit.clearCache();
            System.gc();
            Runtime.getRuntime().totalMemory();
            Runtime.getRuntime().freeMemory();
            // The kind 1 and kind 2 cells get 0x200000, which playAreaMusic checks.
            grid[firstY][firstX] &= ~0xf00000;
            grid[firstY][firstX] |= 0x200000;
            grid[secondY][secondX] &= ~0xf00000;
            grid[secondY][secondX] |= 0x200000;
            markOccludedTiles(mapWidth, mapHeight, mapLayers, mapFlags);
            Object[] saved = new Object[10];
            stateSlots[1] = saved;
            saved[0] = mapLayers;
            saved[1] = mapFlags;
            saved[6] = gridConfig;
            saved[9] = extraData;
            saved[2] = entities;
            saved[3] = new Integer(entityCount);
            saved[4] = bullets;
            saved[5] = new Integer(bulletCount);
            saved[7] = new int[]{playerUnit.tileX, playerUnit.tileY};
            saved[8] = grid;
            entities = null;
        } catch (Throwable t) {
            // a failed build goes to the caller, which neither enters nor saves it
            throw new RuntimeException(t.toString());
        }
    }


    // Bity komorki: 0-3 sciany, 4-7 przejscia, 8-11 typ komorki, 24-27 numer obszaru
    private static void generateMaze(int[][] grid, int[] config, int mode, int chance, int step) {
        int width = config[12];
        int height = config[13];
        int x = 0;
        int y = 0;
        switch (mode) {
            case 0:
                {
                    // Mode 0 grows corridors from a random start, mode 1 carves a maze through
                    // every cell, and mode 2 grows crossing lines. chance is config[15] and step
                    // is config[14].
                    int carveMode = 0;
                    int row = height + 1;
                    while (--row > 0) {
                        int col = width + 1;
                        while (--col > 0) {
                            if ((grid[row][col] & 0xf00) == 256) {
                                carveMode = -1;
                            }
                        }
                    }
                    if (carveMode != -1) {
                        do {
                            // Loops until it finds a start aligned to step on an empty, unreserved
                            // cell with at least one open direction.
                            x = GameUtils.randomInt((width - 2) / step) * step + 1;
                            y = GameUtils.randomInt((height - 2) / step) * step + 1;
                        } while ((grid[y][x] & 0xf00) != 0 || (grid[y][x] & 0xf) != 0 || (grid[y][x] & 0xf00000) != 0
                                || openDirections(grid, x, y, gridConfig, 0) == 0);
                        markCell(grid, x, y, 256);
                    }
                    scan: while (true) {
                        if (carveMode != -1) {
                            carvePath(grid, x, y, gridConfig, carveMode);
                        }
                        boolean found = false;
                        carveMode = 0;
                        int scanY = height + 1;
                        while (--scanY > 0) {
                            int[] line = grid[scanY];
                            int scanX = width + 1;
                            while (--scanX > 0) {
                                if ((line[scanX] & 0xf00) == 256 && openDirections(grid, scanX, scanY, gridConfig, 0) != 0) {
                                    carveMode = 0;
                                    x = scanX;
                                    y = scanY;
                                    found = true;
                                    // The scan usually runs on to the last match; with a chance of
                                    // 1 in width it starts from this one instead.
                                    if (GameUtils.randomInt(width) == 0) {
                                        continue scan;
                                    }
                                }
                                if ((line[scanX] & 0xf00) == 1024) {
                                    carveMode = 2;
                                    x = scanX;
                                    y = scanY;
                                    continue scan;
                                }
                            }
                        }
                        if (!found) {
                            return;
                        }
                    }
                }
            case 1:
                {
                    int row = height + 1;
                    while (--row > 0) {
                        int col = width + 1;
                        while (--col > 0) {
                            // Every cell starts as 0x100 with all four walls, so four walls means
                            // not yet visited. The border ring gets only one wall per cell and
                            // never qualifies.
                            grid[row][col] |= 0x10f;
                        }
                    }
                    int borderX = width + 1;
                    while (--borderX > 0) {
                        grid[0][borderX] |= 4;
                        grid[height + 1][borderX] |= 1;
                    }
                    int borderY = height + 1;
                    while (--borderY > 0) {
                        grid[borderY][0] |= 2;
                        grid[borderY][width + 1] |= 8;
                    }
                    int remaining = width * height - 1;
                    Stack stack = new Stack();
                    int cx = GameUtils.randomInt(width) + 1;
                    int cy = GameUtils.randomInt(height) + 1;
                    // 5 means no direction: isBitSet(options, 5) is false, so a random direction
                    // is taken.
                    int dir = 5;
                    while (remaining > 0) {
                        int options = 0;
                        int d = 4;
                        while (--d >= 0) {
                            int nx = cx + directionDx(d);
                            if (GameUtils.bitCount(grid[cy + directionDy(d)][nx] & 0xf) == 4) {
                                options |= 1 << d;
                            }
                        }
                        if (options == 0) {
                            // cofniecie do poprzedniej komorki
                            int packed = ((Integer) stack.pop()).intValue();
                            cx = packed >> 16 & 0xffff;
                            cy = packed & 0xffff;
                            dir = 5;
                            continue;
                        }
                        // Keeps going straight unless that way is blocked or the chance roll says
                        // to turn.
                        if (!GameUtils.isBitSet(options, dir) || GameUtils.randomInt(100) < chance) {
                            dir = GameUtils.randomSetBitIndex(options);
                        }
                        int nx = cx + directionDx(dir);
                        int ny = cy + directionDy(dir);
                        grid[cy][cx] &= ~(1 << dir);
                        grid[ny][nx] &= ~(1 << (dir + 2 & 3));
                        stack.push(new Integer(cx << 16 | cy));
                        cx = nx;
                        cy = ny;
                        remaining--;
                    }
                    stack.removeAllElements();
                    return;
                }
            case 2:
                {
                    Stack stack = new Stack();
                    int axis = 0;
                    int px = GameUtils.randomBetween(1, width);
                    int startY = GameUtils.randomBetween(1, 4);
                    int endY = GameUtils.randomBetween(height / 2 + 1, height);
                    for (int lineY = startY; lineY < endY; lineY++) {
                        markCell(grid, px, lineY, 256);
                    }
                    int py = startY;
                    stack.push(new Integer(px << 16 | py));
                    while (true) {
                        axis = axis + 1 & 1;
                        boolean extended = false;
                        switch (axis) {
                            case 0:
                                {
                                    int left;
                                    for (left = px; (grid[py][left] & 8) == 0; left--) {}
                                    int right;
                                    for (right = px; (grid[py][right] & 2) == 0; right++) {}
                                    int candidates = 0;
                                    int preferred = 0;
                                    for (int cx = left; cx <= right; cx++) {
                                        // Candidate bits are 1 << coordinate, so this mode needs
                                        // fewer than 32 columns and rows.
                                        int open = openDirections(grid, cx, py, gridConfig, 0) & 5;
                                        if ((grid[py][cx] & 0xf00) == 256 && open != 0) {
                                            if (open == 5) {
                                                preferred |= 1 << cx;
                                            }
                                            candidates |= 1 << cx;
                                        }
                                    }
                                    if (preferred != 0) {
                                        candidates = preferred;
                                    }
                                    if (candidates != 0) {
                                        px = GameUtils.randomSetBitIndex(candidates);
                                        int upCount = 0;
                                        int up = py;
                                        while (true) {
                                            up--;
                                            if ((openDirections(grid, px, up, gridConfig, 0) & 1) == 0
                                                    || ++upCount > 2 && GameUtils.randomInt(100) < chance) {
                                                break;
                                            }
                                            markCell(grid, px, up, 256);
                                            extended = true;
                                        }
                                        int downCount = 0;
                                        int down = py;
                                        while (true) {
                                            down++;
                                            if ((openDirections(grid, px, down, gridConfig, 0) & 4) == 0
                                                    || ++downCount > 2 && GameUtils.randomInt(100) < chance) {
                                                break;
                                            }
                                            markCell(grid, px, down, 256);
                                            extended = true;
                                        }
                                    }
                                    break;
                                }
                            case 1:
                                {
                                    int top;
                                    for (top = py; (grid[top][px] & 1) == 0; top--) {}
                                    int bottom;
                                    for (bottom = py; (grid[bottom][px] & 4) == 0; bottom++) {}
                                    int candidates = 0;
                                    int preferred = 0;
                                    for (int cy = top; cy <= bottom; cy++) {
                                        int open = openDirections(grid, px, cy, gridConfig, 0) & 0xa;
                                        if ((grid[cy][px] & 0xf00) == 256 && open != 0) {
                                            if (open == 10) {
                                                preferred |= 1 << cy;
                                            }
                                            candidates |= 1 << cy;
                                        }
                                    }
                                    if (preferred != 0) {
                                        candidates = preferred;
                                    }
                                    if (candidates != 0) {
                                        py = GameUtils.randomSetBitIndex(candidates);
                                        int leftCount = 0;
                                        int leftX = px;
                                        while (true) {
                                            leftX--;
                                            if ((openDirections(grid, leftX, py, gridConfig, 0) & 8) == 0
                                                    || ++leftCount > 2 && GameUtils.randomInt(100) < chance) {
                                                break;
                                            }
                                            markCell(grid, leftX, py, 256);
                                            extended = true;
                                        }
                                        int rightCount = 0;
                                        int rightX = px;
                                        while (true) {
                                            rightX++;
                                            if ((openDirections(grid, rightX, py, gridConfig, 0) & 2) == 0
                                                    || ++rightCount > 2 && GameUtils.randomInt(100) < chance) {
                                                break;
                                            }
                                            markCell(grid, rightX, py, 256);
                                            extended = true;
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        if (extended) {
                            // Packs the axis in bit 31, x in bits 16..30 and y in bits 0..14.
                            stack.push(new Integer(axis << 31 | px << 16 | py));
                            continue;
                        }
                        if (stack.empty()) {
                            return;
                        }
                        int packed;
                        axis = (packed = ((Integer) stack.pop()).intValue()) >>> 31 & 1;
                        px = packed >>> 16 & 0x7fff;
                        py = packed & 0x7fff;
                    }
                }
            default:
                break;
        }
    }


    private static void carvePath(int[][] grid, int startX, int startY, int[] config, int mode) {
        boolean joined = false;
        int segment = config[14];
        int turnChance = config[15];
        int fromX = startX;
        int fromY = startY;
        // Mode 2 carves with temporary 0x200 cells until the path touches a 0x100 cell, then turns
        // every 0x200 cell into 0x100. If the start already touches a 0x100 cell it is simply
        // marked.
        if (mode == 2) {
            if ((grid[startY + 1][startX] & 0xf00) == 256 || (grid[startY][startX + 1] & 0xf00) == 256
                    || (grid[startY - 1][startX] & 0xf00) == 256 || (grid[startY][startX - 1] & 0xf00) == 256) {
                markCell(grid, startX, startY, 256);
                return;
            }
            grid[startY][startX] &= ~0xfff00;
            grid[startY][startX] |= 0x200;
        }
        do {
            int dir = 5;
            int x = fromX;
            int y = fromY;
            int open;
            walk: while ((open = openDirections(grid, x, y, config, mode)) != 0) {
                if ((open & 1 << dir) == 0 || turnChance > 0 && GameUtils.randomInt(100) < turnChance) {
                    int d = 4;
                    while (--d >= 0) {
                        if ((open & 1 << d) != 0) {
                            dir = d;
                            if (GameUtils.randomInt(2) == 0) {
                                break;
                            }
                        }
                    }
                }
                // Walks config[14] cells per segment before choosing a direction again.
                int steps = segment;
                do {
                    if (--steps < 0) {
                        continue walk;
                    }
                    x += directionDx(dir);
                    y += directionDy(dir);
                    markCell(grid, x, y, mode == 2 ? 512 : 256);
                } while (mode == 0 || (grid[y + 1][x] & 0xf00) != 256 && (grid[y][x + 1] & 0xf00) != 256
                        && (grid[y - 1][x] & 0xf00) != 256 && (grid[y][x - 1] & 0xf00) != 256);
                // polaczono z istniejacym korytarzem: tymczasowe komorki staja sie zwyklymi
                int row = grid.length;
                while (--row >= 0) {
                    int[] line;
                    int col = (line = grid[row]).length;
                    while (--col >= 0) {
                        if ((line[col] & 0xf00) == 512) {
                            line[col] &= ~0xfff00;
                            line[col] |= 0x100;
                        }
                    }
                }
                markCell(grid, x, y, 256);
                joined = true;
                break;
            }
            if (!joined && mode == 2 && openDirections(grid, fromX, fromY, config, mode) == 0) {
                int row = config[13] + 1;
                rows: while (--row > 0) {
                    int[] line = grid[row];
                    int col = config[12] + 1;
                    do {
                        if (--col <= 0) {
                            continue rows;
                        }
                    } while ((line[col] & 0xf00) != 512 || openDirections(grid, col, row, config, mode) == 0);
                    fromX = col;
                    fromY = row;
                    break;
                }
            }
        } while (mode == 2 && !joined && openDirections(grid, fromX, fromY, config, mode) != 0);
        if (mode == 2 && !joined) {
            return;
        }
    }


    /**
     * Sets a cell's type and fixes the side it shares with each neighbour. A neighbour of the same
     * type gets an open side. 0x400 neighbours of a new 0x100 cell become 0x100. Forced passages
     * (the old bits 4..7) become doors. When 0x300 lands on a used cell or 0x100 on a 0x400 cell,
     * open sides toward 0x100 neighbours become doors too. Every other side gets walls on both
     * cells. Returns the number of doors made; type 0 empties the cell.
     */
    private static int markCell(int[][] grid, int x, int y, int type) {
        int passages = 0;
        try {
            int oldType = grid[y][x] & 0xf00;
            int forced = (grid[y][x] & 0xf0) >> 4;
            boolean addPassages = (type & 0xf00) == 768 && oldType != 0 || (type & 0xf00) == 256 && oldType == 1024;
            // 0xff000ff keeps walls, doors and bits 20..27, and clears the type, the tag and bits
            // 28..31.
            grid[y][x] &= 0xff000ff;
            grid[y][x] |= type;
            int dir = 4;
            while (--dir >= 0) {
                int nx = x + directionDx(dir);
                int ny = y + directionDy(dir);
                int neighbour = grid[ny][nx] & 0xfff00;
                int back = (dir + 2) % 4;
                if (neighbour == 1024 && type == 256) {
                    neighbour = 256;
                    grid[ny][nx] &= ~0xfff00;
                    grid[ny][nx] |= 0x100;
                }
                if (type == neighbour) {
                    grid[ny][nx] &= ~(1 << back);
                    grid[ny][nx] &= ~(16 << back);
                    grid[y][x] &= ~(1 << dir);
                    grid[y][x] &= ~(16 << dir);
                    continue;
                }
                if (addPassages && neighbour == 256 && (grid[y][x] & 1 << dir) == 0 || (forced & 1 << dir) != 0) {
                    grid[ny][nx] &= ~(1 << back);
                    grid[ny][nx] |= 16 << back;
                    grid[y][x] &= ~(1 << dir);
                    grid[y][x] |= 16 << dir;
                    passages++;
                    continue;
                }
                grid[ny][nx] |= 1 << back;
                grid[y][x] |= 1 << dir;
            }
        } catch (Throwable e) {}
        // A neighbour outside the grid throws, and the remaining directions are skipped.
        return passages;
    }


    // zwraca maske kierunkow, w ktorych mozna poprowadzic korytarz
    private static int openDirections(int[][] grid, int x, int y, int[] config, int mode) {
        try {
            // The grid bounds come from mapWidth / cell width, so mapWidth must be set before
            // generation.
            int maxX = mapWidth / config[8] - 1;
            int maxY = mapHeight / config[9] - 1;
            int result = 0;
            int dir = 4;
            dirs: while (--dir >= 0) {
                int cx = x;
                int cy = y;
                int steps = config[14];
                while (--steps >= 0) {
                    cx += directionDx(dir);
                    cy += directionDy(dir);
                    if (cx < 1 || cx > maxX || cy < 1 || cy > maxY) {
                        continue dirs;
                    }
                    // Reserved cells can be crossed only when both cells beside the path are
                    // reserved as well.
                    switch (grid[cy][cx] & 0xf00000) {
                        case 1048576:
                            {
                                int side1 = (dir + 1) % 4;
                                int side2 = (dir + 3) % 4;
                                if ((grid[cy + directionDy(side1)][cx + directionDx(side1)] & 0xf00000) == 1048576
                                        && (grid[cy + directionDy(side2)][cx + directionDx(side2)] & 0xf00000) == 1048576) {
                                    break;
                                }
                                continue dirs;
                            }
                        default:
                            break;
                    }
                    switch (grid[cy][cx] & 0xf00) {
                        case 0:
                        case 1024:
                            break;
                        case 256:
                            // Mode 0 never runs into or beside 0x100 cells; the other modes may
                            // join them.
                            if (mode == 0) {
                                continue dirs;
                            }
                            break;
                        default:
                            continue dirs;
                    }
                    int side = 4;
                    while (--side >= 0) {
                        if ((side + 2) % 4 != dir) {
                            switch (grid[cy + directionDy(side)][cx + directionDx(side)] & 0xf00) {
                                case 0:
                                case 1024:
                                    continue;
                                case 256:
                                case 768:
                                    if (mode == 0) {
                                        continue dirs;
                                    }
                                    continue;
                                default:
                                    continue dirs;
                            }
                        }
                    }
                }
                result |= 1 << dir;
            }
            return result;
        } catch (Exception e) {
            return 0;
        }
    }


    private static void flagJunctions(int[][] grid, int[] config, int passes) {
        int width = config[12];
        int height = config[13];
        int pass = passes;
        while (--pass >= 0) {
            int row = height + 1;
            while (--row > 0) {
                int[] line = grid[row];
                int col = width + 1;
                while (--col > 0) {
                    // Each pass empties cells that have three or more walls and no doors, trimming
                    // one cell off every dead end. Bit 28 marks all of them first so that one pass
                    // doesn't chain along a corridor.
                    if ((line[col] & 0xf00) != 0 && (line[col] & 0xf0) == 0 && GameUtils.bitCount(line[col] & 0xf) >= 3) {
                        line[col] |= 0x10000000;
                    }
                }
            }
            int clearRow = height + 1;
            while (--clearRow > 0) {
                int[] line = grid[clearRow];
                int col = width + 1;
                while (--col > 0) {
                    if ((line[col] & 0x10000000) != 0) {
                        line[col] &= 0xefffffff;
                        markCell(grid, col, clearRow, 0);
                    }
                }
            }
        }
    }


    /**
     * Splits cells into up to maxRegions regions (bits 24..27), with region 1 grown from the start
     * and region 2 from the exit. regionOrder then lists the regions as they are reached from the
     * start, and regionLinks[from] names the region reached from each one.
     */
    private static void assignRegions(int[][] grid, int[] config, int[] regionLinks, int[] regionOrder, int minRegionSize,
            int splitSize, int maxRegions, int maxDoorId, int startX, int startY, int exitX, int exitY) {
        int width = config[12];
        int height = config[13];
        int[] regionSizes = new int[16];
        int regionCount = 2;
        int doorRegions = 0;
        int startDoor = (grid[startY][startX] & 0xfff00) >> 12;
        int exitDoor = (grid[exitY][exitX] & 0xfff00) >> 12;
        int row = height + 1;
        while (--row >= 0) {
            int col = width + 1;
            while (--col >= 0) {
                if ((grid[row][col] & 0xf00) != 0) {
                    regionSizes[0]++;
                }
            }
        }
        // The exit floods first without crossing doors; the start then floods crossing doors into
        // 0x300 cells.
        propagateFlags(grid, regionSizes, exitX, exitY, 2, true, false);
        propagateFlags(grid, regionSizes, startX, startY, 1, true, true);
        while (regionSizes[0] > 0) {
            int bestX = -1;
            int bestY = -1;
            int region = 0;
            int scanY = height + 1;
            while (--scanY >= 0) {
                int scanX = width + 1;
                while (--scanX >= 0) {
                    if ((grid[scanY][scanX] & 0xf00) != 0 && (grid[scanY][scanX] & 0xf000000) == 0) {
                        int dir = 4;
                        while (--dir >= 0) {
                            int nx = scanX + directionDx(dir);
                            int neighbourRegion = (grid[scanY + directionDy(dir)][nx] & 0xf000000) >> 24;
                            if ((grid[scanY][scanX] & 1 << dir) == 0 && neighbourRegion != 0
                                    && (region == 0 || regionSizes[neighbourRegion] < regionSizes[region]
                                            || regionSizes[neighbourRegion] == regionSizes[region] && GameUtils.randomInt(2) == 0)) {
                                region = neighbourRegion;
                                bestX = scanX;
                                bestY = scanY;
                            }
                        }
                    }
                }
            }
            // A region larger than splitSize that already has a qualifying door may split off a
            // new region, at even odds.
            if (regionSizes[region] > splitSize && regionCount < maxRegions && (doorRegions & 1 << region) != 0
                    && GameUtils.randomInt(2) == 0) {
                regionCount++;
                region = regionCount;
            }
            int doorId;
            if ((grid[bestY][bestX] & 0xf00) == 768 && (doorId = (grid[bestY][bestX] & 0xfff00) >> 12) != startDoor
                    && doorId != exitDoor && doorId <= maxDoorId) {
                doorRegions |= 1 << region;
            }
            propagateFlags(grid, regionSizes, bestX, bestY, region, true, false);
        }
        // male obszary lub obszary bez drzwi dolaczane sa do najmniejszego sasiada
        for (int current = 1; current <= regionCount; current++) {
            if (regionSizes[current] < minRegionSize || (doorRegions & 1 << current) == 0) {
                int target = 0;
                int cy = height + 1;
                while (--cy > 0) {
                    int cx = width + 1;
                    while (--cx > 0) {
                        int cell;
                        if (((cell = grid[cy][cx]) & 0xf000000) >> 24 == current) {
                            int dir = 4;
                            while (--dir >= 0) {
                                int neighbour = grid[cy + directionDy(dir)][cx + directionDx(dir)];
                                int other;
                                if ((cell & 1 << dir) == 0 && (neighbour & 0xf00) != 0
                                        && (other = (neighbour & 0xf000000) >> 24) != current && other != 0
                                        && (target == 0 || regionSizes[other] < regionSizes[target])) {
                                    target = other;
                                }
                            }
                        }
                    }
                }
                if (target != 0) {
                    int ty = height + 1;
                    while (--ty > 0) {
                        int tx = width + 1;
                        while (--tx > 0) {
                            if ((grid[ty][tx] & 0xf000000) >> 24 == current) {
                                grid[ty][tx] &= 0xf0ffffff;
                                grid[ty][tx] |= target << 24;
                                regionSizes[current]--;
                                regionSizes[target]++;
                            }
                        }
                    }
                }
            }
        }
        int cellY = height + 1;
        while (--cellY > 0) {
            int cellX = width + 1;
            while (--cellX > 0) {
                int dir = 4;
                while (--dir >= 0) {
                    int nx = cellX + directionDx(dir);
                    int ny = cellY + directionDy(dir);
                    int neighbour = grid[ny][nx];
                    int cell = grid[cellY][cellX];
                    // 0x0f0fff00 covers the region, type and tag; doors between two cells equal in
                    // all of these are removed.
                    int sameMask = 252706560;
                    if ((cell & 16 << dir) != 0 && (cell & sameMask) == (neighbour & sameMask)) {
                        grid[cellY][cellX] &= ~(16 << dir);
                        grid[ny][nx] &= ~(16 << (dir + 2) % 4);
                    }
                }
            }
        }
        // losowa zamiana numerow obszarow
        int freeIds = 65534;
        // freeIds 0xfffe offers ids 1..15 while id 0 stays 0, so this is a random permutation of
        // 1..15.
        int[] idMap = new int[16];
        for (int id = 1; id < 16; id++) {
            int picked = GameUtils.randomSetBitIndex(freeIds);
            freeIds &= ~(1 << picked);
            idMap[id] = picked;
        }
        int mapY = height + 1;
        while (--mapY > 0) {
            int[] line = grid[mapY];
            int mapX = width + 1;
            while (--mapX > 0) {
                int id = (line[mapX] & 0xf000000) >> 24;
                line[mapX] &= 0xf0ffffff;
                line[mapX] |= idMap[id] << 24;
            }
        }
        int startRegion = (grid[startY][startX] & 0xf000000) >> 24;
        int exitRegion = (grid[exitY][exitX] & 0xf000000) >> 24;
        int reached = 1 << startRegion;
        int allRegions = 0;
        int used = 0;
        int orderIndex = 0;
        regionOrder[0] = startRegion;
        for (int current = 1; current <= regionCount; current++) {
            if (regionSizes[current] > 0) {
                allRegions |= 1 << current;
            }
        }
        while (reached != allRegions) {
            int neighbours = 0;
            int ny = height + 1;
            while (--ny > 0) {
                int nx = width + 1;
                while (--nx > 0) {
                    int cell;
                    if (GameUtils.isBitSet(reached, ((cell = grid[ny][nx]) & 0xf000000) >> 24)) {
                        int dir = 4;
                        while (--dir >= 0) {
                            int neighbour = grid[ny + directionDy(dir)][nx + directionDx(dir)];
                            if ((cell & 1 << dir) == 0 && (neighbour & 0xf00) != 0) {
                                neighbours |= 1 << ((neighbour & 0xf000000) >> 24);
                            }
                        }
                    }
                }
            }
            int candidates;
            // The exit region is taken only when it is the last choice left.
            if (GameUtils.bitCount(candidates = neighbours & ~reached) > 1) {
                candidates &= ~(1 << exitRegion);
            }
            if (candidates == 0) {
                return;
            }
            int from = GameUtils.randomSetBitIndex(reached & ~used);
            int next = GameUtils.randomSetBitIndex(candidates);
            reached |= 1 << next;
            used |= 1 << from;
            orderIndex++;
            regionOrder[orderIndex] = next;
            // Each link starts from a random reached region that has not linked yet, so every
            // region leads on to at most one other.
            regionLinks[from] = next;
        }
    }


	// Moves a cell into another group (bits 24..27) and spreads the change to connected cells of the old group
	private static void propagateFlags(int grid[][], int groupCounts[], int x, int y, int newGroup, boolean spread,
			boolean crossDoors) {
		int oldGroup = (grid[y][x] & 0xf000000) >> 24;
		groupCounts[oldGroup]--;
		groupCounts[newGroup]++;
		grid[y][x] &= 0xf0ffffff;
		grid[y][x] |= newGroup << 24;
		int cell = grid[y][x];
		int dir;
		if (spread) {
			for (dir = 4; --dir >= 0;) {
				int nextX = x + directionDx(dir);
				int nextY = y + directionDy(dir);
				int next = grid[nextY][nextX];
				if ((cell & 1 << dir) == 0 && ((cell & 1 << dir << 4) == 0 || crossDoors)
						&& ((next & 0xf000000) >> 24) == oldGroup) {
					int right = (dir + 1) % 4;
					int left = (dir + 3) % 4;
					// Spreads into an 0x100 cell only through an opening at least two cells wide;
					// a narrower gap gets a door on both sides instead. The recursion can go as
					// deep as the number of cells.
					if ((cell & 1 << right) == 0 && (next & 1 << right) == 0
							&& (grid[y + directionDy(right)][x + directionDx(right)] & 1 << dir) == 0
							|| (cell & 1 << left) == 0 && (next & 1 << left) == 0
							&& (grid[y + directionDy(left)][x + directionDx(left)] & 1 << dir) == 0
							|| (cell & 0xf00) != 256) {
						// Doors are crossed further only into 0x300 cells.
						propagateFlags(grid, groupCounts, nextX, nextY, newGroup, spread,
								crossDoors && (next & 0xf00) == 768);
					} else {
						grid[y][x] |= 16 << dir;
						grid[nextY][nextX] |= 16 << ((dir + 2) % 4);
					}
				}
			}
		}
	}


	/**
	 * Section layout: width, height, layer count, the layers, then the entity list. Mode 0 writes
	 * straight into the map, mode 1 merges, mode 2 overwrites non-empty cells. Returns
	 * readEntities' count.
	 */
	private static int loadSection(byte[] data, int offsetX, int offsetY, int[] params, int[] extra,
			Vector out, int mode) {
		int entityEnd = 0;
		try {
			DataInputStream dis;
			short width = (dis = new DataInputStream(new ByteArrayInputStream(data))).readShort();
			short height = dis.readShort();
			byte layerCount = dis.readByte();

			switch (mode) {
			case 0:
				readLayers(dis, mapLayers, mapFlags, width, height, layerCount, offsetX, offsetY);
				break;
			case 1: {
				// merge the section onto the tiles already there
				short[][][] layers = new short[layerCount - 1][][];
				byte[][] flags = new byte[height][width];
				readLayers(dis, layers, flags, width, height, layerCount, 0, 0);
				int y = height;
				while (--y >= 0) {
					int x = width;
					while (--x >= 0) {
						int tileX = offsetX + x;
						int tileY = offsetY + y;
						// A cell with any content first clears the bullets and entities already on
						// its tile.
						if (layers[0][y][x] != -1 || layers[1][y][x] != -1 || (flags[y][x] & 0xf) > 0) {
							// cells are 12x12 pixels
							removeBulletsInRect(tileX * 12, tileY * 12, tileX * 12 + 12, tileY * 12 + 12);
							int i = entityCount;
							while (--i >= 0) {
								GameEntity entity;
								if ((entity = entities[i]).tileX == tileX && entity.tileY == tileY) {
									removeEntity(entity);
								}
							}
						}
						int layer = layers.length;
						while (--layer >= 0) {
							// -1 and -3 keep the map tile, while -2 clears both the tile and the
							// flags.
							switch (layers[layer][y][x]) {
							case -3:
							case -1:
								continue;
							case -2:
								mapLayers[layer][tileY][tileX] = -1;
								mapFlags[tileY][tileX] = 0;
								continue;
							default:
								mapLayers[layer][tileY][tileX] = layers[layer][y][x];
								continue;
							}
						}
						byte oldFlags = mapFlags[tileY][tileX];
						byte newFlags = flags[y][x];
						// The low 3 bits are the overlay height, and the larger value wins; the
						// other bits are OR'd together.
						int max = Math.max(oldFlags & 7, newFlags & 7);
						mapFlags[tileY][tileX] = (byte) (oldFlags & ~7 | newFlags & ~7 | max);
					}
				}
				break;
			}
			case 2: {
				// overwrite the tiles with the section
				short[][][] layers = new short[layerCount - 1][][];
				byte[][] flags = new byte[height][width];
				readLayers(dis, layers, flags, width, height, layerCount, 0, 0);
				int y = height;
				while (--y >= 0) {
					int x = width;
					while (--x >= 0) {
						if (layers[0][y][x] == -1 && layers[1][y][x] == -1 && (flags[y][x] & 0xf) <= 0) {
							continue;
						}
						int tileX = offsetX + x;
						int tileY = offsetY + y;
						removeBulletsInRect(tileX * 12, tileY * 12, tileX * 12 + 12, tileY * 12 + 12);
						int layer = layers.length;
						while (--layer >= 0) {
							switch (layers[layer][y][x]) {
							case -3:
								break;
							case -2:
								mapLayers[layer][tileY][tileX] = -1;
								break;
							default:
								mapLayers[layer][tileY][tileX] = layers[layer][y][x];
								break;
							}
							// In this mode the flags are replaced outright.
							mapFlags[tileY][tileX] = flags[y][x];
						}
						int i = entityCount;
						while (--i >= 0) {
							GameEntity entity;
							if ((entity = entities[i]).tileX == tileX && entity.tileY == tileY) {
								removeEntity(entity);
							}
						}
					}
				}
				break;
			}
			default:
				break;
			}

			entityEnd = readEntities(dis, offsetX, offsetY, params, extra, out);
		} catch (Throwable th) {
		}
		return entityEnd;
	}


	// Picks a random section of the given size and kind and loads it
	private static boolean findAndLoad(int neededConns, byte[][] levelSections, byte[] sectionInfo, int offsetX,
			int offsetY, int width, int height, int kind, int[] params, int[] extra, Vector out,
			int mode) {
		int chosenOffsetX = 0;
		int chosenOffsetY = 0;
		byte[] chosen = null;
		int matchIdx = 0;
		// first pass counts the matches, second pass takes a random one of them
		for (int pass = 0; pass < 2; pass++) {
			int index = levelSections.length;
			while (--index >= 0) {
				byte[] currentSection = levelSections[index];
				if (levelSections[index] == null) {
					continue;
				}
				int candidateX = offsetX;
				int candidateY = offsetY;
				int candidateWidth = readWidth(levelSections[index]);
				int candidateHeight;
				// neededConns, extra and out are not read; a piece must match width, height and
				// kind exactly.
				if ((candidateHeight = readHeight(levelSections[index])) != height || candidateWidth != width
						|| (sectionInfo[index] & 0xff) != kind) {
					continue;
				}
				if (pass == 0) {
					matchIdx++;
					continue;
				}
				if (--matchIdx <= 0) {
					chosen = currentSection;
					chosenOffsetX = candidateX;
					chosenOffsetY = candidateY;
					break;
				}
			}
			if (pass == 0) {
				if (matchIdx == 0) {
					break;
				}
				matchIdx = GameUtils.randomInt(matchIdx) + 1;
			}
		}
		if (chosen != null) {
			loadSection(chosen, chosenOffsetX, chosenOffsetY, params, null, null, mode);
			return true;
		}
		return false;
	}


	// Updates which rooms and tiles are visible from the given pixel position
	public static void updateVisibility(int x, int y) {
		int[][] rooms = (int[][]) stateSlots[activeSlot][8];
		int parityX = ((int[]) stateSlots[activeSlot][6])[10];
		int parityY = ((int[]) stateSlots[activeSlot][6])[11];
		// x and y are tile coordinates: switchState and loadGame pass the player's tileX and
		// tileY.
		int column = cellColumn(x);
		int row = cellRow(y);
		if (rooms != null) {
			int startCell = rooms[row][column];
			int maxColumn = gridConfig[12];
			int maxRow = gridConfig[13];
			floodVisit(rooms, column, row);
			// Bit 30 marks seen cells; bit 29 marks visited ones (floodVisit).
			rooms[row][column] |= 0x40000000;
			int dir = 4;
			while (--dir >= 0) {
				int opposite = dir + 2 & 3;
				int dx = directionDx(dir);
				int dy = directionDy(dir);
				int cellY = row + dy;
				// Walks straight out while the next cell has no wall or door facing back, marking
				// each cell seen.
				for (int cellX = column + dx; cellX >= 0 && cellX <= maxColumn && cellY >= 0 && cellY <= maxRow
						&& (rooms[cellY][cellX] & (1 << opposite | 16 << opposite)) == 0; cellX += dx, cellY += dy) {
					rooms[cellY][cellX] |= 0x40000000;
					// look to both sides of the line of sight
					for (int turn = 3; turn > 0; turn -= 2) {
						int side = (dir + turn) % 4;
						int sideX = cellX + directionDx(side);
						int sideY = cellY + directionDy(side);
						int sideCell = rooms[sideY][sideX];
						if ((rooms[cellY][cellX] & (1 << side | 16 << side)) == 0
								&& (sideCell & (1 << opposite | 16 << opposite)) == 0) {
							if ((sideCell & 0x40000000) == 0 && (sideCell & 0xf00) == 256) {
								// An 0x100 cell seen from the side for the first time spawns a
								// wave.
								spawnWave(sideX, sideY, null, false);
							}
							rooms[sideY][sideX] |= 0x40000000;
						}
					}
				}
			}
			// Standing in a 0x300 room reveals every cell of that room.
			if ((startCell & 0xf00) == 768) {
				int group = startCell & 0xfff00;
				int r = maxRow + 1;
				while (--r >= 0) {
					int[] line = rooms[r];
					int c = maxColumn + 1;
					while (--c >= 0) {
						if ((line[c] & 0xfff00) == group) {
							line[c] |= 0x40000000;
						}
					}
				}
			}
			for (int r = 1; r <= maxRow; r++) {
				int c = maxColumn + 1;
				while (--c >= 1) {
					int cell;
					if (((cell = rooms[r][c]) & 0x20000000) != 0) {
						int top = r * tileHeight - tileHeight / 2 + 1;
						int left = c * tileWidth - tileWidth / 2;
						int spanX = tileWidth;
						int spanY = tileHeight;
						byte[] line = null;
						// The parity of the padding decides which side's shared tile row or column
						// belongs to this cell.
						if ((cell & 0x10) != 0 || (parityY & 1) == 1) {
							top--;
							spanY++;
						}
						if ((cell & 0x20) != 0 && (parityX & 1) == 0) {
							spanX++;
						}
						if ((cell & 0x40) != 0 && (parityY & 1) == 0) {
							spanY++;
						}
						if ((cell & 0x80) != 0 || (parityX & 1) == 1) {
							left--;
							spanX++;
						}
						int tileY = top;
						int rowsLeft = spanY;
						while (--rowsLeft >= 0) {
							line = mapFlags[tileY];
							int tileX = left;
							int colsLeft = spanX;
							while (--colsLeft >= 0) {
								// 0x40 makes the tiles drawn, and 0x10 marks them on the automap.
								line[tileX] |= 0x50;
								line[tileX] &= ~0x80;
								tileX++;
							}
							tileY++;
						}
						int tileX = left;
						int colsLeft = spanX;
						while (--colsLeft >= 0) {
							// The last row of each rect gets 0x80, which drawMap draws as an edge.
							// A lower rect that covers the same row clears it again, since rows
							// are handled top to bottom.
							line[tileX] |= 0x80;
							tileX++;
						}
					}
				}
			}
		} else {
			// Without a room grid the whole fixed map is shown.
			int r = mapFlags.length;
			while (--r >= 0) {
				byte[] line;
				int c = (line = mapFlags[r]).length;
				while (--c >= 0) {
					line[c] |= 0x50;
				}
			}
		}
		Unit.refreshAll();
	}


	// Marks all rooms reachable from the given cell as visited
	private static void floodVisit(int[][] rooms, int column, int row) {
		int maxColumn = gridConfig[12];
		int maxRow = gridConfig[13];
		int[] line = rooms[row];
		int cell = line[column] | 0x20000000;
		line[column] = cell;
		// Bit 31 makes each 0x100 cell spawn its wave only once.
		if ((cell & 0xf00) == 256 && (cell & 0x80000000) == 0) {
			rooms[row][column] |= 0x80000000;
			spawnWave(column, row, null, false);
		}
		int dir = 4;
		while (--dir >= 0) {
			// 17 << dir covers both the wall bit and the door bit of that side.
			if ((cell & 17 << dir) == 0) {
				int nextX = column + directionDx(dir);
				int nextY = row + directionDy(dir);
				if (nextX >= 1 && nextX <= maxColumn + 1 && nextY >= 1 && nextY <= maxRow + 1
						&& (rooms[nextY][nextX] & 0x20000000) == 0) {
					floodVisit(rooms, nextX, nextY);
				}
			}
		}
	}


	private static void revealAll() {
		int[][] rooms;
		if ((rooms = (int[][]) stateSlots[activeSlot][8]) != null) {
			int maxColumn = gridConfig[12];
			int maxRow = gridConfig[13];
			int r = maxRow + 1;
			while (--r > 0) {
				int c = maxColumn + 1;
				while (--c > 0) {
					if ((rooms[r][c] & 0xf00) != 0) {
						rooms[r][c] |= 0x40000000;
					}
				}
			}
		}
		int r = mapHeight;
		while (--r >= 0) {
			byte[] line = mapFlags[r];
			int c = mapWidth;
			while (--c >= 0) {
				line[c] |= 0x10;
			}
		}
	}


	/**
	 * Positions are in 16ths of a pixel and tiles are 12 px, 192 units. This gives the on-screen
	 * pixel with the camera at the centre.
	 */
	public static int screenX(int x) {
		return (x >> 4) - scrollX + GameUtils.screenWidth / 2;
	}


	public static int screenY(int y) {
		return (y >> 4) - scrollY + GameUtils.screenHeight / 2;
	}


	public static int pixelToTileX(int x) {
		return (x >> 4) / 12;
	}


	public static int pixelToTileY(int y) {
		return (y >> 4) / 12;
	}


	public static int tileToFixedX(int x) {
		return (x * 12) << 4;
	}


	public static int tileToFixedY(int y) {
		return (y * 12) << 4;
	}


	public static int toFixed(int pixel) {
		return pixel << 4;
	}


	public static int toFixedUnit(int units) {
		return units << 4;
	}


	public static int cellColumn(int x) {
		// Grid cells are tileWidth tiles wide and centred on multiples of it. With a width of 6,
		// tiles 3..8 are cell 1 and tiles 9..14 are cell 2; truncating division also puts tiles
		// 0..2 in cell 1.
		return (x - tileWidth / 2) / tileWidth + 1;
	}


	public static int cellRow(int y) {
		return (y - tileHeight / 2) / tileHeight + 1;
	}


	private static boolean isBlocked(int x, int y) {
		try {
			// Flag 8 blocks, and anything off the map counts as blocked.
			if ((mapFlags[y][x] & 8) != 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return true;
		}
	}


	private static boolean checkBlocked(int x, int y, int mask) {
		try {
			// mask is not read.
			return (mapFlags[y][x] & 8) != 0;
		} catch (Exception e) {
			return true;
		}
	}


	// ========================================================================
	// UTILITY & GEOMETRY
	// ========================================================================

	public static boolean isWall(int tx, int ty) {
		try {
			if ((mapFlags[ty][tx] & 8) != 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return true;
		}
	}


	public static boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
		// Only the target and the tiles in between are tested, never the start tile.
		if (isBlocked(x2, y2)) {
			return false;
		}
		int dx = x2 - x1;
		int dy = y2 - y1;
		int stepX;
		if (dx < 0) {
			dx = -dx;
			stepX = -1;
		} else if (dx > 0) {
			stepX = 1;
		} else {
			stepX = 0;
		}
		int stepY;
		if (dy < 0) {
			dy = -dy;
			stepY = -1;
		} else if (dy > 0) {
			stepY = 1;
		} else {
			stepY = 0;
		}
		int maxD = dx > dy ? dx : dy;
		int curTx = x1 + stepX;
		int curTy = y1 + stepY;
		int accumX = dx;
		int accumY = dy;
		for (int i = 0; i < maxD; i++) {
			if (isBlocked(curTx, curTy)) {
				return false;
			}
			accumX += dx;
			accumY += dy;
			if (accumX > maxD) {
				accumX -= maxD;
				curTx += stepX;
			}
			if (accumY > maxD) {
				accumY -= maxD;
				curTy += stepY;
			}
		}
		return true;
	}


	/**
	 * Directions: 0 up, 1 right, 2 down, 3 left; any other value gives 0.
	 */
	public static int directionDx(int dir) {
		switch (dir) {
		case 1:
			return 1;
		case 3:
			return -1;
		default:
			return 0;
		}
	}


	public static int directionDy(int dir) {
		switch (dir) {
		case 0:
			return -1;
		case 2:
			return 1;
		default:
			return 0;
		}
	}


	public static byte directionTo(int fromX, int fromY, int toX, int toY) {
		// Ties go to the vertical directions.
		if (Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
			if (toX < fromX) {
				return 3;
			}
			return 1;
		}
		if (toY < fromY) {
			return 0;
		}
		return 2;
	}


	private static boolean inSector(int dir, int originX, int originY, int targetX, int targetY) {
		int dx = targetX - originX;
		int halfX = dx / 2;
		int dy = targetY - originY;
		int halfY = dy / 2;
		// A cone whose half-width is half the forward distance: facing up with dy = -100, dx must
		// lie in -50..50.
		switch (dir) {
		case 0:
			return dy < 0 && dx >= halfY && dx <= -halfY;
		case 1:
			return dx > 0 && dy >= -halfX && dy <= halfX;
		case 2:
			return dy > 0 && dx >= -halfY && dx <= halfY;
		case 3:
			return dx < 0 && dy >= halfX && dy <= -halfX;
		default:
			return false;
		}
	}


	public static void shakeScreen(int mode, int duration) {
		if (mode == shakeMode) {
			if (shakeTime < duration) {
				shakeTime = duration;
			}
		} else {
			shakeMode = mode;
			shakeTime = duration;
		}
	}


	private static void updateCamera(boolean snapToPosition) {
		if (focusEntity != null) {
			// map size in pixels
			int borderX = mapWidth * 12;
			int borderY = mapHeight * 12;
			int x;
			// A map narrower than the screen stays centred.
			if (borderX < GameUtils.screenWidth) {
				x = GameUtils.screenWidth / 2;
			} else {
				int halfScreenWidth = GameUtils.screenWidth / 2;
				int rightBorder = borderX - halfScreenWidth;
				if (focusEntity.owner != null) {
					// With a target, the view sits 3/4 of the way toward the entity and 1/4 toward
					// the target.
					x = (focusEntity.posX * 3 / 4 >> 4) + (focusEntity.owner.posX / 4 >> 4);
				} else {
					// look ahead in the facing direction
					x = (focusEntity.posX >> 4) + directionDx(focusEntity.direction) * 12 / 2;
				}
				if (x > rightBorder) {
					x = rightBorder;
				} else if (x < halfScreenWidth) {
					x = halfScreenWidth;
				}
			}
			int y;
			if (borderY < GameUtils.screenHeight) {
				y = GameUtils.screenHeight / 2;
			} else {
				int halfScreenHeight = GameUtils.screenHeight / 2;
				int bottomBorder = borderY - halfScreenHeight;
				if (focusEntity.owner != null) {
					y = (focusEntity.posY * 3 / 4 >> 4) + (focusEntity.owner.posY / 4 >> 4) - 12;
				} else {
					y = (focusEntity.posY >> 4) + directionDy(focusEntity.direction) * 12 / 2 - 12;
				}
				if (y > bottomBorder) {
					y = bottomBorder;
				} else if (y < halfScreenHeight) {
					y = halfScreenHeight;
				}
			}
			// smooth camera movement unless snapping
			if (snapToPosition) {
				scrollTargetX = x;
				scrollTargetY = y;
			} else {
				if (scrollTargetX != x) {
					int difX;
					// Halves the gap each frame, or quarters it: for x when direction is 2 or 3,
					// for y when it is 1 or 3. A gap of 40 moves 20 or 10.
					if ((difX = x - scrollTargetX) > 1 || difX < -1) {
						difX /= 2;
						if (focusEntity.direction >>> 1 != 0) {
							difX /= 2;
						}
					}
					scrollTargetX += difX;
				}
				if (scrollTargetY != y) {
					int difY;
					if ((difY = y - scrollTargetY) > 1 || difY < -1) {
						difY /= 2;
						if ((focusEntity.direction & 1) != 0) {
							difY /= 2;
						}
					}
					scrollTargetY += difY;
				}
			}
		}
		scrollX = scrollTargetX;
		scrollY = scrollTargetY;

		// screen shake
		if (shakeMode != 0) {
			switch (shakeMode) {
			case 1:
				scrollX += GameUtils.randomBetween(-4, 4);
				scrollY += GameUtils.randomBetween(-2, 2);
				break;
			default:
				break;
			}
			if ((shakeTime -= 100) <= 0) {
				shakeTime = 0;
				shakeMode = 0;
			}
		}
	}


	private static void drawMap(Graphics g) {
		int tileW = GameUtils.getSpriteWidth(groundTiles);
		int tileH = GameUtils.getSpriteHeight(groundTiles);
		int actorIdx = firstVisibleEntity;

		short[][] layer0 = mapLayers[0];
		short[][] layer1 = mapLayers[1];
		int camPxNegX = GameUtils.screenWidth / 2 - scrollX;
		int camPxNegY = GameUtils.screenHeight / 2 - scrollY;
		int startCol;
		if (camPxNegX < 0) {
			startCol = -camPxNegX / tileW;
			camPxNegX += startCol * tileW;
		} else {
			startCol = 0;
		}
		int startRow;
		if (camPxNegY < -tileH) {
			startRow = -camPxNegY / tileH - 1;
			camPxNegY += startRow * tileH;
		} else {
			startRow = 0;
		}
		int endCol = Math.min(mapWidth, startCol + GameUtils.screenWidth / 12 + 2);
		int endRow = Math.min(mapHeight, startRow + GameUtils.screenHeight / 12 + 3);
		// 불릿/엔티티를 그릴 화면 주변 영역 (픽셀 단위)
		int topY = (startRow - 2) * 12;
		int leftX = (startCol - 3) * 12;
		int rightX = (endCol + 3) * 12;
		int bottomY = (endRow + 4) * 12;
		int leftFixed = leftX << 4;
		int rightFixed = rightX << 4;

		for (int i = firstVisibleEntity; i <= lastVisibleEntity; i++) entities[i].updated = false;

		GameUtils.clearScreen(g, 0);

		// 타일 레이어 0과 1 렌더링
		int screenY = camPxNegY;
		for (int row = startRow; row < endRow; row++) {
			short[] tileRow = layer0[row];
			short[] tileRow1 = layer1[row];
			byte[] flagRow = mapFlags[row];
			int screenX = camPxNegX;
			for (int col = startCol; col < endCol; col++) {
				if ((flagRow[col] & 0x040) != 0) {
					short tileNum;
					if ((tileNum = tileRow[col]) != -1) {
						GameUtils.drawTiledSprite(g, screenX, screenY, groundTiles, tileNum);
					}
					short tileNum1;
					// Overlay tiles that have a height or the 0x80 edge are left for the row pass
					// below, which draws them over entities.
					if ((tileNum1 = tileRow1[col]) != -1 && (flagRow[col] & 0x087) == 0) {
						GameUtils.drawTiledSprite(g, screenX, screenY, overlayTiles, tileNum1);
					}
				}
				screenX += tileW;
			}
			screenY += tileH;
		}

		// 불릿 렌더링
		if (bullets != null) {
			int ii = bulletCount;
			while (--ii >= 0) {
				int off = ii << 3;
				short x = bullets[off + 6];
				short y;
				if ((y = bullets[off + 7]) >= topY && x >= leftX && x <= rightX) {
					if (y <= bottomY) {
						if ((mapFlags[y / 12][x / 12] & 0x40) != 0) {
							GameUtils.drawSpriteFrame(g, x - scrollX + GameUtils.screenWidth / 2, y - scrollY + GameUtils.screenHeight / 2, bullets[off + 3], bullets[off + 4]);
						}
						continue;
					}
					break;
				}
			}
		}

		int ii = unitCount;
		while (--ii >= 0) {
			Unit actor;
			(actor = units[ii]).updated = false;
			actor.draw(g);
		}

		// 상위 타일과 엔티티를 행 단위로 겹쳐 그리기
		screenY = camPxNegY;
		// Runs six rows past the end so tall overlay tiles anchored below the view still get
		// drawn.
		int maxRow = endRow + 6;
		for (int row = startRow; row < maxRow; row++) {
			byte[] tileRow2 = row < mapHeight ? mapFlags[row] : null;
			int screenX = camPxNegX;
			for (int col = startCol; col < endCol; col++) {
				if (tileRow2 == null || (tileRow2[col] & 0x020) != 0) {
					boolean hidden = tileRow2 != null && (tileRow2[col] & 0x080) != 0;
					int aboveStart = hidden ? 2 : 1;
					int level = 6;
					while (--level >= aboveStart) {
						int r;
						if ((r = row - level) >= 0 && r < mapHeight) {
							short tv = layer1[r][col];
							if ((mapFlags[r][col] & 7) == level && tv != -1 && (tileRow2 == null || (tileRow2[col] & 0x40) != 0)) {
								GameUtils.drawTiledSprite(g, screenX, screenY - level * tileH, overlayTiles, tv);
							}
						}
					}
					if (hidden) {
						GameUtils.drawTiledSprite(g, screenX, screenY - tileH * 0, overlayTiles, 21);
						GameUtils.drawTiledSprite(g, screenX, screenY - tileH * 1, overlayTiles, 20);
					}
				}
				screenX += tileW;
			}

			// Entities are matched per row by packedKey ranges built from row << 20, which relies
			// on the sort done in updateGame.
			int low = row << 20 | startCol - 4 << 4;
			int high = row << 20 | 0xf0000 | endCol + 4 << 4;

			// A null slot ends the scan.
			while (entities[actorIdx] != null && entities[actorIdx].packedKey < low) {
				actorIdx++;
			}
			GameEntity ent;
			while ((ent = entities[actorIdx]) != null && ent.packedKey < high && actorIdx < entityCount) {
				if (ent.posX > leftFixed && ent.posX < rightFixed && tileRow2 != null
						&& (tileRow2[ent.tileX] & 0x040) != 0
						&& ((tileRow2[ent.tileX] & 0x080) == 0 || ent.type == 9)) {
					ent.draw(g);
				}
				actorIdx++;
			}
			screenY += tileH;
		}
	}


	private static void endBattle(int result) {
		// 12288 is screen 0. Result -1 (cursor off the top) sets bit 30 on the entity and runs no
		// action; any other result raises the alarm.
		int action = 12288;
		int effect = 6;

		if (result == -1) {
			if (battleEntity != null) {
				battleEntity.flags |= 0x40000000;
				battleEntity.setSprite(11);

				action = -1;
			}
			effect = 5;
		} else {
			spawnMonsters();
			if (battleEntity != null) {
				battleEntity.setSprite(12);
			}
		}

		releaseKeys();
		startTransition(effect, action);
		battleEntity = null;
	}


	private static void drawBattleBars(Graphics g, int mode, int step) {
		int fontIndex = GameUtils.getInt(32);
		GameUtils.clearScreen(g, fontIndex);

		int barHeight;
		int yStart = centerOffset(barHeight = GameUtils.screenHeight / 10);
		int h = barHeight * 3 / 4;
		int i = battleBars.length;

		while (--i >= 0) {
			int[] b = battleBars[i];
			int y = yStart + b[0] * barHeight - h / 2;
			int x1 = b[4];
			int w = b[1];
			int value = barColors[b[3]];
			switch (mode) {
				case 5:
					value = GameUtils.blendColorScaled(value, fontIndex, step, 10);
					break;
				case 6:
					value = GameUtils.blendColorScaled(value, fontIndex, step, 10);
					break;
				default:
					break;
			}

			int j = 14;
			while (--j >= 5) {
				// Trail entries [5..14] are drawn first, each blended by (j - 5) / 10.
				g.setColor(GameUtils.blendColorScaled(value, fontIndex, j - 5, 10));
				g.fillRect(b[j] * GameUtils.screenWidth / 1000, y, w * GameUtils.screenWidth / 1000, h);
			}
			g.setColor(value);
			g.fillRect(x1 * GameUtils.screenWidth / 1000, y, w * GameUtils.screenWidth / 1000, h);
		}

		g.setColor(0xff00);
		int arrowY;
		if ((arrowY = yStart + battleCursorY * barHeight / 100 - 2) > GameUtils.screenHeight)
		{
			arrowY -= GameUtils.getSpriteHeight(191) + 2;
		}

		GameUtils.drawFrameWithFlags(g, battleCursorX * GameUtils.screenWidth / 1000 - 2, arrowY, 191, 0, 3);

		GameUtils.drawNumber(g, GameUtils.screenWidth / 2, 5, battleTimeLeft / 1000, 17, -1);
	}


	private static void openGrid(int initialState, int initialCursor) {
		gridColumns = 4;
		gridRows = 2;
		// 4 ints per slot: kind (0 empty), index, pooled string id, icon. The arguments are not
		// read.
		gridSlots = new int[gridColumns * gridRows << 2];
		for (int i = gridColumns * gridRows; --i >= 0; ) {
			int j = i << 2;
			gridSlots[j + 2] = -1;
			gridSlots[j + 3] = -1;
		}
		setScreenId(7);
		releaseKeys();
	}


	private static void selectFirstSlot() {
		for (int i = gridColumns * gridRows; --i >= 0; ) {
			if (getGridSlotField(i, 0) != 0) {
				gridCursor = i;
				return;
			}
		}
		gridCursor = 0;
	}


	private static void closeGrid() {
		// Releases the pooled strings that setGridSlot added.
		for (int i = gridColumns * gridRows; --i >= 0; )
			GameUtils.releaseString(gridSlots[(i << 2) + 2]);

		gridSlots = null;
		setScreenId(0);
	}


	private static void setGridSlot(int i, int kind, int index) {
		if (i >= gridColumns * gridRows) {
			return;
		}
		int j = i << 2;

		StringBuffer sb = new StringBuffer();
		int icon = -1;

		switch (kind) {

			case 2:
			{
				Item item;
				icon = (item = (Item) playerUnit.items.elementAt(index)).data[2];
				sb = sb.append(item.name).append(' ').append('(').append(item.quantity).append(')');
				break;
			}

			case 3:
				// The icon packs frame << 16 | sprite.
				icon = (getWeaponStat(index, 1) << 16) | 189;
				sb = sb.append(GameUtils.getString(getWeaponStat(index, 0)));
				switch (getWeaponStat(index, 11)) {
					case 0:
						break;
					case 1:
						sb = sb.append(' ').append('(').append(Unit.getAmmo(index)).append(')');
						break;
					default:
						sb = sb.append(' ').append('(').append(Unit.ammo[index]).append(' ').append('/').append(' ').append(Unit.clips[index]).append(')');
						break;
				}
				break;

			case 4:
				icon = getSkill(index, 2);
				sb = sb.append(GameUtils.getString(getSkill(index, 0))).append(' ').append('(').append(1).append('/').append(1).append(')');
				break;

			default:
				break;
		}
		gridSlots[j] = kind;
		gridSlots[j + 1] = index;
		gridSlots[j + 2] = GameUtils.addStringToPool(sb.toString(), false);
		gridSlots[j + 3] = icon;
	}


	private static int getGridSlotField(int i, int field) {
		return gridSlots[(i << 2) + field];
	}


	private static void updateGridTitle() {
		String s;
		switch (getGridSlotField(gridCursor, 0)) {
			case 0:
				s = defaultTitle;
				break;
			default:
				s = GameUtils.getString(getGridSlotField(gridCursor, 2));
				break;
		}
		if (titleText == null || !titleText.equals(s)) {
			titleText = s;
			titleChanged = true;
		}
	}


	private static void selectGridSlot(int i) {
		// Kind 1 runs its action and leaves the grid open.
		gridCursor = (byte) i;
		int parameter = getGridSlotField(i, 1);
		switch (getGridSlotField(i, 0)) {
			case 1:
				handleAction(parameter, 0);
				return;

			case 2:
				activeItem = (Item) playerUnit.items.elementAt(parameter);
				closeGrid();
				break;

			case 3:
				if (playerUnit.hasWeapon(parameter) && (getWeaponStat(parameter, 11) == 0 || Unit.hasAmmo(parameter))) {
					playerUnit.switchMode((byte) 3, parameter);
					closeGrid();
					return;
				}
				break;

			default:
				break;
		}
	}


	private static void drawGrid(Graphics g, boolean showTitle) {
		GameUtils.setScreenClip(g);

		int w = GameUtils.getFrameWidth(189, 0);
		int h = GameUtils.getFrameHeight(189, 0);
		int width = gridColumns * (w + 5) + 5;
		int height = gridRows * (h + 5) + h / 2 + 5;
		int fontH = GameUtils.getFontHeight(0);
		int left = (GameUtils.screenWidth - width) / 2;
		int right = (GameUtils.screenWidth + width) / 2;
		int top = GameUtils.screenHeight - height;
		int yTitle = GameUtils.screenHeight - height - fontH * 3 / 2;
		int edgeWidth = GameUtils.getSpriteWidth(186);
		int sideHeight = GameUtils.getSpriteHeight(182);
		int edgeEnd = right + GameUtils.getSpriteField(185, 5);
		int sideY = top + GameUtils.getSpriteHeight(183) + GameUtils.getSpriteField(183, 6);
		int edgeX = left;
		g.setColor(0xffffff);
		g.fillRect(left, top, width, height);
		do {
			GameUtils.drawSpriteAt(g, left, sideY, 182);
			GameUtils.drawSpriteAt(g, right, sideY, 184);
		} while ((sideY += sideHeight) < GameUtils.screenHeight);
		do {
			GameUtils.drawSpriteAt(g, edgeX, top, 186);
		} while ((edgeX += edgeWidth) < edgeEnd);
		GameUtils.drawSpriteAt(g, left, top, 183);
		GameUtils.drawSpriteAt(g, right, top, 185);
		GameUtils.drawSpriteAt(g, GameUtils.screenWidth / 2, top, 187);

		int ix = left + 5, iy = top + 5 + h / 2;
		for (int i = 0; i < gridColumns * gridRows; i++) {
			// The second row starts halfway through the slots.
			if (i == gridColumns * gridRows / 2) {
				ix = left + 5;
				iy += h + 5;
			}
			GameUtils.drawSpriteFrame(g, ix + w / 2, iy + h / 2, 188, i == gridCursor ? 1 : 0);
			int kind = getGridSlotField(i, 0);
			int index = getGridSlotField(i, 1);
			int iconId = getGridSlotField(i, 3);
			boolean isValid = true;
			switch (kind) {
				case 0:
					// Empty slots show a placeholder and fall through to count as valid.
					iconId = 0xb4 | GameUtils.getSpriteField(i >= 4 ? i + 2 : i + 1, 0) << 16;
				case 4:
					isValid = true;
					break;

				case 2:
				{
					Item item = (Item) playerUnit.items.elementAt(index);
					isValid = item != null && item.quantity > 0;
					break;
				}

				case 3:
					isValid = playerUnit.hasWeapon(index) && (getWeaponStat(index, 11) == 0 || Unit.hasAmmo(index));
					break;

				default:
					break;
			}
			if (iconId != -1 && (iconId & 0xffff) != 0) {
				GameUtils.drawFrameWithFlags(g, ix + w / 2, iy + h / 2, iconId & 0xffff, iconId >> 16 & 0xffff, 3);
			}
			if (!isValid) {
				g.setColor(0xcccccc);
				GameUtils.drawStripes(g, ix, iy, w - 1, h - 1);
			}
			ix += w + 5;
		}

		if (showTitle) {
			if (titleChanged) {
				titleLayout = GameUtils.initTextField(null, titleText, 0, (GameUtils.screenWidth - width) / 2, yTitle, width, yTitle + GameUtils.getFontHeight(0), 3, 0, GameUtils.getInt(16), GameUtils.getInt(17));
				titleChanged = false;
			}
			int wTitle = width + 10;
			int hTitle = fontH + 10;
			left = (GameUtils.screenWidth - width) / 2 - 5;
			top = yTitle - hTitle / 2;
			g.setColor(0xffffff);
			g.fillRect(left, top, wTitle, hTitle);
			g.setColor(0x000000);
			g.drawRect(left + 1, top + 1, wTitle - 3, hTitle - 3);
			GameUtils.drawTextField(g, titleLayout, titleText, 0);
		}
	}


	private static void readEntityData(DataInputStream in) throws IOException {
		short count = in.readShort();
		objectKeys = new int[count];
		objectTypes = new short[count];
		for (int i = 0; i < count; i++) {
			objectKeys[i] = (in.readByte() << 16) | in.readShort();
			objectTypes[i] = in.readShort();
		}

		count = in.readShort();
		// 5 ints per category: the packed nibbles, then four bytes.
		itemCategories = new int[count * 5];
		for (int i = 0; i < count * 5; ) {
			itemCategories[i++] = GameUtils.packNibbles(in.readByte(), in.readByte(), in.readByte());
			itemCategories[i++] = in.readByte();
			itemCategories[i++] = in.readByte();
			itemCategories[i++] = in.readByte();
			itemCategories[i++] = in.readByte();
		}

		in.readShort();
		itemRecords = new int[count = in.readShort()][];
		for (int i = 0; i < count; i++) {
			short s0, s1, s2, s3, s4, s5, s6, s7;
			// 16 ints per item: [0] name string, [2..5] sprite | frame << 16 or -1, [7] grid slot,
			// [8] kind, [9] category as a single bit, [10] flags, [11] script or type.
			int[] flist = itemRecords[i] = new int[16];

			flist[0] = in.readInt();
			flist[1] = in.readInt();

			s0 = in.readShort();
			s1 = in.readShort();
			s2 = in.readShort();
			s3 = in.readShort();
			s4 = in.readShort();
			s5 = in.readShort();
			s6 = in.readShort();
			s7 = in.readShort();

			// 두 개의 short를 하나의 int로 묶음 (-1 = 없음)
			flist[2] = s0 == -1 ? -1 : s0 | (s1 == -1 ? 0 : (int) s1 << 16);
			flist[3] = s2 == -1 ? -1 : s2 | (s3 == -1 ? 0 : (int) s3 << 16);
			flist[4] = s4 == -1 ? -1 : s4 | (s5 == -1 ? 0 : (int) s5 << 16);
			flist[5] = s6 == -1 ? -1 : s6 | (s7 == -1 ? 0 : (int) s7 << 16);

			flist[6] = in.readShort();
			flist[7] = in.readByte();
			flist[8] = in.readByte();
			byte bit = in.readByte();
			// A byte of -1 gives no category; otherwise one bit, so 3 gives 8.
			flist[9] = bit == -1 ? 0 : 1 << bit;
			flist[10] = in.readByte();
			flist[11] = in.readShort();
		}
	}


	public static int lowestSetBit(int i) {
		// Only bits 0..23 are examined: 12 gives 2, and 0 gives -1.
		int j = 0;
		for (; j < 24; j++) {
			if ((i & 1) == 1) {
				return j;
			}
			i >>= 1;
		}
		return -1;
	}


	public static int getItemCategory(int category, int field) {
		return itemCategories[category * 5 + field];
	}


	private static Item findRecordByType(int type) {
		int i = itemRecords.length;
		while (--i >= 0) {
			int[] a;
			// Kind 2 records whose [11] equals type; the match with the highest index wins.
			if ((a = itemRecords[i])[8] == 2 && a[11] == type) {
				return createItem(i);
			}
		}
		return null;
	}


	// 조건에 맞는 레코드 중 하나를 무작위로 선택
	public static Item findRecordByFlags(int flags) {
		int selectedIndex = 0;
		for (int pass = 0; pass < 2; pass++) {
			int i = itemRecords.length;
			while (--i >= 0) {
				int[] a = itemRecords[i];
				// Kind 4 records also need field 12 of skill [11] to be above 1.
				if ((flags & a[9]) != 0
						&& (a[8] != 4 || 1 < getSkill(a[11], 12)))
					switch (pass) {
						case 0:
							selectedIndex++;
							break;
						case 1:
							if (--selectedIndex <= 0) {
								return createItem(i);
							}
							break;
						default:
							break;
					}
			}
			if (pass == 0) {
				if (selectedIndex == 0) {
					return null;
				}
				selectedIndex = GameUtils.randomInt(selectedIndex) + 1;
			}
		}
		return null;
	}


	private static RuntimeException toRuntimeException(Throwable t) {
		return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t.toString());
	}


	public static Item readItem(DataInputStream in) {
		// Record layout: an int id, then a byte quantity.
		try {
			Item item;
			(item = createItem(in.readInt())).quantity = (short) in.readByte();
			return item;
		} catch (Throwable t) {
			throw toRuntimeException(t);
		}
	}


	public static Item createItem(int id) {
		Item item = new Item();
		item.id = id;
		// Only the low 16 bits pick the record; id keeps the full value.
		item.data = itemRecords[id & 0xFFFF];
		item.name = GameUtils.getString(item.data[0]);
		return item;
	}


	private static void readWeapons(DataInputStream in) throws IOException {
		in.readShort();
		short count;
		weapons = new int[(count = in.readShort()) * 15];
		for (int i = 0; i < count; i++) {
			// 15 ints per weapon, read in file order; field 10 is unsigned.
			int j = i * 15;
			weapons[j + 0] = in.readInt();
			weapons[j + 1] = in.readShort();
			weapons[j + 2] = in.readByte();
			weapons[j + 3] = in.readByte();
			weapons[j + 4] = in.readShort();
			weapons[j + 5] = in.readByte();
			weapons[j + 6] = in.readByte();
			weapons[j + 7] = in.readByte();
			weapons[j + 8] = in.readByte();
			weapons[j + 9] = in.readByte();
			weapons[j + 10] = in.readUnsignedByte();
			weapons[j + 11] = in.readByte();
			weapons[j + 12] = in.readShort();
			weapons[j + 13] = in.readShort();
			weapons[j + 14] = in.readByte();
		}
	}


	public static int getWeaponStat(int weapon, int field) {
		// Out-of-range lookups give -1.
		try
		{
			return weapons[weapon * 15 + field];
		}
		catch (Throwable e1)
		{
			return -1;
		}
	}


    public static void launchAttack(Unit attacker, Unit target, int weapon) {
        try {
            int aimX;
            int aimY;
            // Aims at the target; failing that, at the player's walk target if one is set;
            // otherwise at a point 5 tiles ahead.
            if (target == null) {
                if (attacker.type == 2 && attacker.intValue != -1 && attacker.timer != -1) {
                    aimX = attacker.intValue;
                    aimY = attacker.timer;
                } else {
                    aimX = attacker.posX + directionDx(attacker.direction) * 5 * 192;
                    aimY = attacker.posY + directionDy(attacker.direction) * 5 * 192;
                }
            } else {
                aimX = target.posX;
                aimY = target.posY;
            }
            switch (getWeaponStat(weapon, 2)) {
                case 2:
                    {
                        // The speed stat is halved, and the timer is the travel time over the
                        // range: 5 tiles at a stat of 40 (speed 20) give 5 * 192 * 100 / 20 =
                        // 4800.
                        int speed = getWeaponStat(weapon, 10) * 12 / 24;
                        GameEntity missile = new GameEntity((byte) 13, attacker.tileX, attacker.tileY);
                        missile.offset = 2;
                        missile.intValue = weapon;
                        missile.timer = getWeaponStat(weapon, 9) * 192 * 100 / speed;
                        missile.heightOffset = getAnimValue(attacker.typeIndex, weapon, attacker.direction, 2) << 4;
                        missile.owner = attacker;
                        missile.copyFrom(attacker);
                        missile.setBoundsSize(1);
                        missile.setPhase((byte) 4);
                        missile.setDirection((byte) 1);
                        int dx = aimX - attacker.posX;
                        int dy = aimY - attacker.posY;
                        int dist = GameUtils.isqrt(dx * dx + dy * dy);
                        missile.driftX = (short) (speed * dx / dist);
                        missile.driftY = (short) (speed * dy / dist);
                        missile.setDirection(directionTo(0, 0, dx, dy));
                        switch (weapon) {
                            case 1:
                                missile.animId = 159;
                                switch (missile.direction) {
                                    case 0:
                                        missile.setSpriteAnimation(155, 297);
                                        break;
                                    case 1:
                                        missile.setSpriteAnimation(156, 300);
                                        break;
                                    case 2:
                                        missile.setSpriteAnimation(155, 298);
                                        break;
                                    case 3:
                                        missile.setSpriteAnimation(156, 299);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 9:
                                missile.animId = 159;
                                switch (missile.direction) {
                                    case 0:
                                        missile.setSpriteAnimation(157, 301);
                                        break;
                                    case 1:
                                        missile.setSpriteAnimation(158, 304);
                                        break;
                                    case 2:
                                        missile.setSpriteAnimation(157, 302);
                                        break;
                                    case 3:
                                        missile.setSpriteAnimation(158, 303);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        int offsetX = (getAnimValue(attacker.typeIndex, weapon, attacker.direction, 0) << 4) / 2;
                        int offsetY = (getAnimValue(attacker.typeIndex, weapon, attacker.direction, 1) << 4) / 2;
                        // Two half steps out to the hand offset; the missile is added only if both
                        // tryMove calls return true.
                        if (missile.tryMove(offsetX, offsetY) && missile.tryMove(offsetX, offsetY)) {
                            addEntity(missile);
                        }
                        int trailSprite = getAnimValue(attacker.typeIndex, weapon, attacker.direction, 3);
                        if (trailSprite != -1) {
                            int trailAnim = getAnimValue(attacker.typeIndex, weapon, attacker.direction, 4);
                            GameEntity trail = new GameEntity((byte) 11);
                            trail.setSpriteAnimation(trailSprite, trailAnim);
                            trail.copyFrom(missile);
                            trail.heightOffset = missile.heightOffset;
                            addEntity(trail);
                        }
                        break;
                    }
                case 3:
                    {
                        GameEntity blast = new GameEntity((byte) 14, attacker.tileX, attacker.tileY);
                        blast.heightOffset = getAnimValue(attacker.typeIndex, weapon, attacker.direction, 2) << 4;
                        blast.offset = 0;
                        blast.intValue = weapon;
                        blast.timer = 12;
                        blast.owner = attacker;
                        blast.copyFrom(attacker);
                        blast.setPhase((byte) 4);
                        blast.setDirection((byte) 1);
                        int dx = aimX - blast.posX;
                        int dy = aimY - blast.posY;
                        // The blast moves 1/12 of the aim vector per step, and its timer is 12.
                        blast.driftX = (short) (dx / 12);
                        blast.driftY = (short) (dy / 12);
                        blast.animId = 159;
                        blast.flags = 65;
                        blast.setBoundsSize(1);
                        blast.setDirection(directionTo(0, 0, dx, dy));
                        switch (blast.direction) {
                            case 0:
                                blast.setSpriteAnimation(152, 292);
                                break;
                            case 1:
                                blast.setSpriteAnimation(153, 295);
                                break;
                            case 2:
                                blast.setSpriteAnimation(152, 293);
                                break;
                            case 3:
                                blast.setSpriteAnimation(153, 294);
                                break;
                            default:
                                break;
                        }
                        int offsetX = (getAnimValue(attacker.typeIndex, weapon, attacker.direction, 0) << 4) / 2;
                        int offsetY = (getAnimValue(attacker.typeIndex, weapon, attacker.direction, 1) << 4) / 2;
                        blast.tryMove(offsetX, offsetY);
                        blast.tryMove(offsetX, offsetY);
                        addEntity(blast);
                        break;
                    }
                case 4:
                    {
                        int range = getWeaponStat(weapon, 9) * 192;
                        int dx = aimX - attacker.posX;
                        int dy = aimY - attacker.posY;
                        int dist = GameUtils.isqrt(dx * dx + dy * dy);
                        int endX = attacker.posX + dx * range / dist;
                        int endY = attacker.posY + dy * range / dist;
                        GameEntity source = attacker;
                        foundEntities.removeAllElements();
                        int startX = source.posX;
                        int startY = source.posY;
                        int rayDx = endX - source.posX;
                        int rayDy = endY - source.posY;
                        int rayLengthSq = rayDx * rayDx + rayDy * rayDy;
                        // collect the entities whose bounding box is crossed by the ray
                        for (int index = firstVisibleEntity; index <= lastVisibleEntity; index++) {
                            GameEntity candidate = entities[index];
                            if ((candidate.flags & 0x60) != 0 && candidate.pixelDistanceSq(source) < rayLengthSq) {
                                boolean crosses = false;
                                for (int edge = 3; edge >= 0; edge--) {
                                    int edgeX;
                                    int edgeY;
                                    int edgeDx;
                                    int edgeDy;
                                    switch (edge) {
                                        case 0:
                                            edgeX = candidate.boundLeft;
                                            edgeY = candidate.boundTop;
                                            edgeDx = candidate.boundRight - candidate.boundLeft;
                                            edgeDy = 0;
                                            break;
                                        case 1:
                                            edgeX = candidate.boundRight;
                                            edgeY = candidate.boundTop;
                                            edgeDx = 0;
                                            edgeDy = candidate.boundBottom - candidate.boundTop;
                                            break;
                                        case 2:
                                            edgeX = candidate.boundLeft;
                                            edgeY = candidate.boundBottom;
                                            edgeDx = candidate.boundRight - candidate.boundLeft;
                                            edgeDy = 0;
                                            break;
                                        case 3:
                                            edgeX = candidate.boundLeft;
                                            edgeY = candidate.boundTop;
                                            edgeDx = 0;
                                            edgeDy = candidate.boundBottom - candidate.boundTop;
                                            break;
                                        default:
                                            throw new RuntimeException();
                                    }
                                    // segment intersection, positions scaled to 0..1000
                                    int denom = rayDy * edgeDx - rayDx * edgeDy;
                                    if (denom == 0) {
                                        continue;
                                    }
                                    // rayPos and edgePos locate the crossing along the ray and
                                    // along the edge in 0..1000; both in range means the segments
                                    // meet.
                                    int rayPos = ((edgeY - startY) * edgeDx - (edgeX - startX) * edgeDy) * 1000 / denom;
                                    if (rayPos < 0 || rayPos > 1000) {
                                        continue;
                                    }
                                    int edgePos = ((edgeY - startY) * rayDx - (edgeX - startX) * rayDy) * 1000 / denom;
                                    if (edgePos < 0 || edgePos > 1000) {
                                        continue;
                                    }
                                    crosses = true;
                                    break;
                                }
                                if (crosses && candidate != source && hasLineOfSight(source.tileX, source.tileY, candidate.tileX, candidate.tileY)) {
                                    foundEntities.addElement(candidate);
                                }
                            }
                        }
                        // sort the hits by distance from the attacker
                        if (foundEntities.size() > 1) {
                            int size = foundEntities.size();
                            int sorted = 0;
                            boolean done;
                            do {
                                done = true;
                                int index = size;
                                while (--index > sorted) {
                                    GameEntity previous = (GameEntity) foundEntities.elementAt(index - 1);
                                    GameEntity next = (GameEntity) foundEntities.elementAt(index);
                                    if (previous.pixelDistanceSq(source) > next.pixelDistanceSq(source)) {
                                        foundEntities.setElementAt(next, index - 1);
                                        foundEntities.setElementAt(previous, index);
                                        done = false;
                                    }
                                }
                                sorted++;
                            } while (!done);
                        }
                        Vector hits = foundEntities;
                        int count = hits.size();
                        int mask = 96;
                        for (int index = 0; index < count; index++) {
                            GameEntity hitEntity = (GameEntity) hits.elementAt(index);
                            if ((hitEntity.flags & mask) != 0) {
                                // An entity with 0x20 but not 0x40 drops 0x20 from the mask, so
                                // after it only 0x40 entities count. The ray ends at the first
                                // applyHit that returns anything other than -1.
                                if ((hitEntity.flags & 0x40) == 0) {
                                    mask &= ~0x20;
                                } else {
                                    if (applyHit(attacker, hitEntity, weapon) != -1) {
                                        break;
                                    }
                                }
                            }
                        }
                        int trailSprite = getAnimValue(attacker.typeIndex, weapon, attacker.direction, 3);
                        if (trailSprite != -1) {
                            int trailAnim = getAnimValue(attacker.typeIndex, weapon, attacker.direction, 4);
                            GameEntity trail = new GameEntity((byte) 11);
                            trail.setSpriteAnimation(trailSprite, trailAnim);
                            trail.heightOffset = getAnimValue(attacker.typeIndex, weapon, attacker.direction, 2) << 4;
                            trail.setPosition(attacker.posX + (getAnimValue(attacker.typeIndex, weapon, attacker.direction, 0) << 4),
                                    attacker.posY + (getAnimValue(attacker.typeIndex, weapon, attacker.direction, 1) << 4));
                            addEntity(trail);
                        }
                        break;
                    }
                default:
                    break;
            }
            GameUtils.playSound(getWeaponStat(weapon, 14));
            return;
        } catch (Throwable t) {
            return;
        }
    }


    public static int applyHit(Unit attacker, GameEntity victim, int weapon) {
        // -1 means no hit: either there is no weapon or there is no line of sight.
        if (weapon == -1) {
            return -1;
        }
        if (!hasLineOfSight(attacker.tileX, attacker.tileY, victim.tileX, victim.tileY)) {
            return -1;
        }
        int damage = victim.takeDamage(attacker, GameUtils.randomBetween(getWeaponStat(weapon, 6), getWeaponStat(weapon, 7)), getWeaponStat(weapon, 5), true, true);
        switch (getWeaponStat(weapon, 2)) {
            case 1:
                GameUtils.playSound(getWeaponStat(weapon, 14));
                break;
            case 3:
                {
                    GameEntity spriteEffect = new GameEntity((byte) 11, 0, 0);
                    spriteEffect.copyFrom(victim);
                    addEntity(spriteEffect);
                    break;
                }
            default:
                break;
        }
        return damage;
    }


    private static void readSkills(DataInputStream in) throws IOException {
        in.readShort();
        short length = in.readShort();
        skills = new int[length * 20];
        for (int i = 0; i < length; i++) {
            int offset = i * 20;
            // 20 ints per skill. The fields arrive out of index order (3 first, 10 before 9, then
            // 16, 15, 14), matching the file layout.
            skills[offset + 3] = in.readShort();
            skills[offset] = in.readInt();
            skills[offset + 1] = in.readInt();
            skills[offset + 2] = in.readUnsignedShort() << 16 | in.readUnsignedShort();
            skills[offset + 4] = in.readByte();
            skills[offset + 5] = in.readByte();
            skills[offset + 6] = in.readByte();
            skills[offset + 7] = in.readByte();
            skills[offset + 8] = in.readByte();
            skills[offset + 10] = in.readByte();
            skills[offset + 9] = in.readByte();
            skills[offset + 11] = in.readByte();
            skills[offset + 12] = in.readByte();
            skills[offset + 13] = in.readShort();
            skills[offset + 16] = in.readUnsignedByte() << 16 | in.readUnsignedByte();
            skills[offset + 15] = in.readShort();
            skills[offset + 14] = in.readShort();
            skills[offset + 17] = in.readByte();
            skills[offset + 18] = in.readByte();
            skills[offset + 19] = in.readByte();
        }
    }


    public static int getSkill(int skill, int field) {
        try {
            // Out-of-range lookups give 0.
            return skills[skill * 20 + field];
        } catch (Throwable ex) {
            return 0;
        }
    }


    public static boolean hasTargetInRange(Unit unit, int targetType) {
        switch (targetType) {
            case 1:
            case 3:
                {
                    if (unitCount == 0) {
                        return false;
                    }

                    for (int i = unitCount; --i >= 0;) {
                        GameEntity en = units[i];
                        if (unit.tileDistanceSq(en) < 7 && hasLineOfSight(unit.tileX, unit.tileY, en.tileX, en.tileY)) {
                            return true;
                        }
                    }

                    return false;
                }
            default:
                return true;
        }
    }


    public static boolean startSkill(Unit unit, int skillType) {
        switch (skillType) {
            case 1:
            case 3:
                {
                    if (!containsActor(unit)) {
                        return false;
                    }

                    GameEntity spriteEffect;
                    (spriteEffect = new GameEntity((byte) 11)).setSpriteAnimation(149, 288);
                    spriteEffect.copyFrom(unit);
                    spriteEffect.tryMove(0, 10);
                    addEntity(spriteEffect);
                    break;
                }
            default:
                break;
        }

        return true;
    }


    public static boolean canHit(Unit unit, Unit enemy, int canHitType) {
        switch (canHitType) {
            case 0:
                if (enemy == null) {
                    enemy = playerUnit;
                }

                return hasLineOfSight(unit.tileX, unit.tileY, enemy.tileX, enemy.tileY);
            default:
                return true;
        }
    }


    public static void hit(Unit unit, Unit enemy, int hitType) {
        try {
            switch (hitType) {
                case 0:
                    {
                        int range = getSkill(0, 17) * 192;
                        if (unit.pixelDistanceSq(enemy) <= range * range) {
                            unit.setState(14);
                            unit.setSprite(13);
                            spawnMonsters();
                            return;
                        }
                        break;
                    }
                case 1:
                case 3:
                    if (containsActor(enemy)) {
                        enemy.setType((byte) 3);
                        if (enemy.source != null) {
                            enemy.copyFrom(enemy.source);
                        }

                        enemy.phase = -1;
                        enemy.setPhase((byte) 1);
                        enemy.setState(6);
                        enemy.flags |= 1;
                        enemy.hp = enemy.maxHp;
                        int j = unitCount;
                        while (--j >= 0) {
                            if (units[j] == enemy) {
                                removeActor(j);
                                break;
                            }
                        }

                        addEntity(enemy);
                    }
                    break;
                default:
                    break;
            }
            return;
        } catch (Throwable t) {
            return;
        }
    }


    private static void readGlobalEntities(DataInputStream in) throws IOException {
        globalEntities = new int[in.readByte() << 1];
        for (int i = 0; i < globalEntities.length; i++) {
            globalEntities[i] = in.readInt();
        }
    }


    public static void enableUnit(Unit unit) {
        unit.setMode(1);
    }


    private static void readScripts(DataInputStream in) throws IOException {
        short length = in.readShort();
        scripts = new byte[length][];
        for (int i = 0; i < length; i++) {
            short subLength = in.readShort();
            scripts[i] = new byte[subLength];
            in.read(scripts[i], 0, subLength);
        }
    }


    private static byte readScriptByte() {
        return scriptCode[pc++];
    }


    private static int readScriptUByte() {
        return scriptCode[pc++] & 0xff;
    }


    private static int readScriptShort() {
        // Big-endian and unsigned; callers cast to short when they need a signed value.
        return (scriptCode[pc++] & 0xff) << 8 | scriptCode[pc++] & 0xff;
    }


    // 24-bit value, 0xFFFFFF stands for -1
    private static int readScriptInt24() {
        int value = (scriptCode[pc++] & 0xff) << 16 | (scriptCode[pc++] & 0xff) << 8 | scriptCode[pc++] & 0xff;
        if (value == 16777215) {
            value = -1;
        }
        return value;
    }


    private static Object getScriptTarget() {
        if (scriptTarget == null) {
            // Looked up once per frame load; loadFrame resets it to null.
            scriptTarget = frameTargets.get(scriptFrame);
        }
        return scriptTarget;
    }


    private static void setArguments(int a, int b, int c, int d) {
        argA = a;
        argB = b;
        argC = c;
        argD = d;
    }


    private static void push(int value) {
        // The stack lives in scriptFrame[8..15], so it holds at most 8 values.
        scriptFrame[++stackTop] = value;
    }


    private static int pop() {
        return scriptFrame[stackTop--];
    }


    private static void compare(int op) {
        int right = pop();
        int left = pop();
        int res = 0;
        switch (op) {
            case 1:
                res = left == right ? 1 : 0;
                break;
            case 2:
                res = left != right ? 1 : 0;
                break;
            case 3:
                res = left < right ? 1 : 0;
                break;
            case 4:
                res = left <= right ? 1 : 0;
                break;
            case 5:
                res = left > right ? 1 : 0;
                break;
            case 6:
                res = left >= right ? 1 : 0;
                break;
            case 7:
                res = (left & 1 << right) != 0 ? 1 : 0;
                break;
            default:
                break;
        }
        push(res != 0 ? 1 : 0);
    }


    public static void clearVariables() {
        variables = null;
    }


    private static int getVariable(int index) {
        // A variable that was never set reads as 0.
        if (variables != null && variables.length > index) {
            return variables[index];
        }
        return 0;
    }


    private static void setVariable(int index, int value) {
        if (variables == null) {
            // Grows to exactly index + 1 entries.
            variables = new int[index + 1];
        } else if (variables.length <= index) {
            int[] grown = new int[index + 1];
            System.arraycopy(variables, 0, grown, 0, variables.length);
            variables = grown;
        }
        variables[index] = value;
    }


    public static void setFlag(int bit, boolean on) {
        // bit / 32 picks the variable, so bit 37 is bit 5 of variable 1.
        int index = bit / 32;
        int mask = 1 << bit % 32;
        int current = getVariable(index);
        int updated;
        if (on) {
            updated = current | mask;
        } else {
            updated = current & ~mask;
        }
        setVariable(index, updated);
    }


    private static void writeVariables(DataOutputStream out) throws IOException {
        // Writes the count as one byte, then the ints; readVariables sizes its array from that
        // byte.
        out.writeByte(variables.length);
        for (int i = 0; i < variables.length; i++) {
            out.writeInt(variables[i]);
        }
    }


    private static void readVariables(DataInputStream in) throws IOException {
        variables = new int[in.readByte()];
        for (int i = 0; i < variables.length; i++) {
            variables[i] = in.readInt();
        }
    }


    public static int runScript(int script, Object spriteTarget) {
        return runScript(script, spriteTarget, false);
    }


    // frame layout: 0 script, 1 pc, 2 command, 3..6 arguments, 7 stack top, stack from 8
    private static int runScript(int script, Object spriteTarget, boolean detached) {
        // Runs at once only when no other script is running. A script that pauses keeps its frame
        // in eventStack along with its target. Detached calls, and calls made while another script
        // runs, are queued to start on the next updateScripts.
        if (!detached && currentScript == -1) {
            currentScript = script;
            scriptCode = scripts[script];
            pc = 0;
            scriptCommand = 0;
            stackTop = 7;
            scriptTarget = spriteTarget;
            if (scriptFrame == null) {
                scriptFrame = new int[16];
            }
            // 4 means the script finished; if it left values on the stack, the top one is
            // returned.
            if (runScript() != 4) {
                if (eventStack == null) {
                    eventStack = new Vector();
                    frameTargets = new Hashtable();
                }
                eventStack.addElement(scriptFrame);
                frameTargets.put(scriptFrame, scriptTarget);
                scriptFrame = null;
            } else if (stackTop - 8 > -1) {
                return pop();
            }
        } else {
            int[] subFrame;
            (subFrame = new int[16])[0] = script;
            subFrame[1] = 0;
            subFrame[2] = 0;
            subFrame[7] = 7;
            if (eventStack == null) {
                eventStack = new Vector();
                frameTargets = new Hashtable();
            }
            eventStack.addElement(subFrame);
            frameTargets.put(subFrame, spriteTarget);
        }
        return 0;
    }


    private static void updateScripts() {
        if (eventStack != null) {
            // Newest first. scriptFrame is cleared after a paused run so that the next immediate
            // script gets a new frame instead of writing over this one.
            int i = eventStack.size();
            while (--i >= 0) {
                loadFrame((int[]) eventStack.elementAt(i));
                if (runScript() != 4) {
                    scriptFrame = null;
                    continue;
                }
                eventStack.removeElementAt(i);
                frameTargets.remove(scriptFrame);
            }
        }
    }


    private static void loadFrame(int[] savedFrame) {
        HG.scriptFrame = savedFrame;
        scriptCommand = savedFrame[2];
        argA = HG.scriptFrame[3];
        argB = HG.scriptFrame[4];
        argC = HG.scriptFrame[5];
        argD = HG.scriptFrame[6];
        stackTop = HG.scriptFrame[7];
        pc = HG.scriptFrame[1];
        currentScript = HG.scriptFrame[0];
        scriptCode = scripts[currentScript];
        // The target is looked up again from frameTargets when a command needs it.
        scriptTarget = null;
    }


    private static int[] saveFrame() {
        scriptFrame[0] = currentScript;
        scriptFrame[1] = pc;
        scriptFrame[2] = scriptCommand;
        scriptFrame[3] = argA;
        scriptFrame[4] = argB;
        scriptFrame[5] = argC;
        scriptFrame[6] = argD;
        scriptFrame[7] = stackTop;
        return scriptFrame;
    }


    public static void clearEventStack() {
        if (eventStack != null) {
            eventStack.removeAllElements();
        }
    }


	/**
	 * Runs script commands until one of them pauses the script or the code ends.
	 *
	 * @return 4 when the end of the code was reached, else the result of the last executed command.
	 */
	private static int runScript() {
        int result;
        do {
            if (scriptCommand == 0) {
                if (pc >= scriptCode.length) {
                    result = 4;
                    break;
                }

                // Operand sizes per opcode. An opcode missing from this switch reads no operands,
                // so the table must match the script data.
                int cmd = scriptCommand = readScriptUByte();

                int a = 0, b = 0, c = 0;			// First opcode argument.
				switch (cmd) {
					case 4:
						a = readScriptByte();
						break;
					case 5:
						a = (short) readScriptShort();
						break;
					case 6:
					case 83:
						a = readScriptInt24();
						break;
					case 7:
						// Opcode 7 is a full 32-bit big-endian constant.
						a = (scriptCode[pc++] & 255) << 24 | (scriptCode[pc++] & 255) << 16 | (scriptCode[pc++] & 255) << 8 | (scriptCode[pc++] & 255);
						break;
					case 8:
					case 9:
					case 10:
					case 11:
					case 15:
					case 17:
					case 18:
					case 33:
					case 95:
					case 113:
					case 114:
					case 115:
					case 116:
						a = readScriptUByte();
						break;
					case 19:
                    case 122:
						a = readScriptUByte();
						b = readScriptByte();
						break;
					case 23:
					case 24:
					case 25:
						a = readScriptShort();
						break;
					case 81:
					case 82:
						a = readScriptInt24();
						b = readScriptInt24();
						break;
					case 84:
						// Tile offsets times 12 px, plus the section origin taken from the
						// target's intValue.
						a = readScriptByte() * 12;
						b = readScriptByte() * 12;
						c = readScriptUByte();
						if (getScriptTarget() instanceof GameEntity) {
							GameEntity entity = (GameEntity) getScriptTarget();
							a += ((entity.intValue >> 16) & 0xFFFF) * 12;
							b += (entity.intValue & 0xFFFF) * 12;
						}
						break;
					case 85:
						a = readScriptByte() * 12 + scrollX;
						b = readScriptByte() * 12 + scrollY;
						c = readScriptUByte();
						break;
					case 97:
					case 98:
					case 121:
						a = readScriptUByte();
						break;
					case 120:
						a = readScriptUByte();
						b = readScriptByte();
						c = readScriptByte();
						break;
					case 123:
						a = readScriptByte();
						b = (short) readScriptShort();
						break;
					case 145:
						a = readScriptByte();
						b = readScriptByte();
						break;
					default:
						break;
				}
                setArguments(a, b, c, 0);
            }

            if ((result = executeCommand(scriptCommand, argA, argB, argC, argD)) == 1) {
                // Only result 1 loops; 2 and 3 stop the run until the next updateScripts.
                scriptCommand = 0;
            }
        } while (result == 1);
        if (result == 2) {
            scriptCommand = 0;
        }
        if (result != 4) {
            // The script paused: its state is saved so updateScripts can resume where it stopped.
            scriptFrame[0] = currentScript;
            scriptFrame[1] = pc;
            scriptFrame[2] = scriptCommand;
            scriptFrame[3] = argA;
            scriptFrame[4] = argB;
            scriptFrame[5] = argC;
            scriptFrame[6] = argD;
            scriptFrame[7] = stackTop;
        }
        currentScript = -1;
        return result;
    }


	/**
	 * Executes the given command with the given arguments.
	 *
	 * @param cmd The command to execute.
	 * @param a   The first argument.
	 * @param b   The second argument.
	 * @param c   The third argument.
	 * @param d   The fourth argument.
	 * @return 1 to go on with the next command, 2 when the command is done and the script pauses,
	 *         3 when the same command has to run again next time.
	 */
	private static int executeCommand(int cmd, int a, int b, int c, int d) {
		switch (cmd) {
			/* Push Constant */
			case 4:
			case 5:
			case 6:
			case 7:
				push(a);
				break;
			// push var
			case 8:
				push(getVariable(a));
				break;
			case 9:
				setVariable(a, pop());
				break;
			case 10:
				push((getVariable(a / 32) & 1 << (a % 32)) != 0 ? 1 : 0);
				break;
			case 11:
				int flag = a;
				boolean value = (pop() != 0);
				setFlag(flag, value);
				break;
			case 15:
				push(0);
				break;
			case 17: { // Stack Op.
				int op = a;
				// Op 6 takes one operand: it computes randomInt(lhs) and pops nothing for rhs.
				int rhs = op == 6 ? 0 : pop();
				int lhs = pop();
				int result = 0;
				switch (op) {
					case 1:
						result = lhs + rhs;
						break;
					case 2:
						result = lhs - rhs;
						break;
					case 3:
						result = lhs * rhs;
						break;
					case 4:
						result = lhs / rhs;
						break;
					case 5:
						result = lhs % rhs;
						break;
					case 6:
						result = GameUtils.randomInt(lhs);
						break;
					case 7:
						result = GameUtils.randomBetween(lhs, rhs);
						break;
					default:
						break;
				}
				push(result);
				break;
			}

			case 18: // Compare
				compare(a);
				break;
			case 19: // Compare sub.
				push(b);
				compare(a);
				break;
			case 23:
				pc = a;
				break;
			case 24:
				if (pop() != 0) {
					pc = a;
				}
				break;
			case 25:
				if (pop() == 0) {
					pc = a;
				}
				break;
			case 26:
				if (getScriptTarget() instanceof GameEntity) {
					GameEntity dismissed = (GameEntity) getScriptTarget();
					switch (dismissed.type) {
						case 5:
							dismissed.flags &= ~0x60;
							removeEntity(dismissed);
							break;
						case 22:
							dismissed.flags &= ~1;
							removeEntity(dismissed);
							break;
						default:
							break;
					}
				}
				break;
			case 33:
				// Waits a updates; the count lives in argA and drops by one each time.
				if (--a >= 0) {
					setArguments(a, b, c, d);
					return 3;
				}
				break;
			// Show/wait for message box
			case 81:
			case 82:
				// Waits while any menu is open.
				if (hasMenu()) {
					return 3;
				}
				switch (cmd) {
					case 81: {
						createMenu(b, a, 0x11, 0x11, 0xFFFFFFFF);
						break;
					}
					case 82: {
						Menu m = createMenu(b, a, 0x10, 0xFFFFFFFF, 0x10);
						// The menu holds this frame. Action 16 pushes the chosen argument onto its
						// stack and resumes it; action 17 resumes it without a value.
						m.focusedObject = saveFrame();
						m.leftSoftkeyArgument = 1;
						m.extraFlags = 0;
						break;
					}
					default:
						break;
				}
				return 2;
			case 83:
				showMessage(GameUtils.getString(a));
				setScreenId(9);
				return 2;
			case 84:
			case 85:
				if (scrollTargetX == a && scrollTargetY == b) {
					break;
				}
				// Step size per call, scaled from the speed argument
				int mx = c * 12 / 128;
				// For example, speed 64 moves 6 px per update until the camera reaches the point.
				// focusEntity stays null until screen 0 is set again.
				int my = c * 12 / 128;
				focusEntity = null;
				int up = a - scrollTargetX;
				int down = b - scrollTargetY;
				if (up < -mx) {
					scrollTargetX -= mx;
				} else if (up > mx) {
					scrollTargetX += mx;
				} else {
					scrollTargetX = a;
				}
				if (down < -my) {
					scrollTargetY -= my;
				} else if (down > my) {
					scrollTargetY += my;
				} else {
					scrollTargetY = b;
				}
                return 3;
			case 95:
				// stats[8] becomes at least stats[7] + 1, capped at 2, the last difficultyBonus
				// index; stats of 1 and 0 give 2.
				playerUnit.stats[8] = Math.min(Math.max(playerUnit.stats[7] + 1, playerUnit.stats[8]), difficultyBonus.length - 1);
				playerUnit.saveToStorage();
				routeCommand(38, -1);
				break;
			case 97:
				startLoader(4, a, 0);
				break;
 			case 98:
				startLoader(3, a, 0);
				break;
			case 99:
				Menu.createMenu(65614, 20, 4101);
				break;
			case 113:
				Unit target = (a == 0 ? playerUnit : (Unit) getScriptTarget());
				push(target.getAttribute(pop()));
				break;
			case 114:
				Unit t2 = (a == 0 ? playerUnit : (Unit) getScriptTarget());
				t2.setAttribute(pop(), pop());
				break;
			case 115:
				Unit t3 = (a == 0 ? playerUnit : (Unit) getScriptTarget());
				push(t3.hp);
				break;
			case 116:
				Unit t4 = (a == 0 ? playerUnit : (Unit) getScriptTarget());
				t4.hp = (short) pop();
				if (t4.hp < 0) {
					t4.hp = 0;
				}
				if (t4.hp > t4.maxHp) {
					t4.hp = t4.maxHp;
				}
				break;
			case 120:
				int x = b;
				int y = c;
				Unit t5 = (a == 0 ? playerUnit : (Unit) getScriptTarget());
				// Negative coordinates skip the move and only wait for the unit to arrive.
				if (b >= 0 && c >= 0) {
					if (getScriptTarget() instanceof GameEntity) {
						GameEntity targ = (GameEntity) getScriptTarget();
						x += ((targ.intValue >> 16) & 0xFFFF);
						y += (targ.intValue & 0xFFFF);
					}
					// Repeats until the unit stands on the target tile.
					t5.moveTo(x * 12 << 4, y * 12 << 4, true);
				}
				if (t5.tileX == x && t5.tileY == y) {
					break;
				} else {
					return 3;
				}
			case 121:
				GameEntity t6 = (a == 0 ? playerUnit : (Unit) getScriptTarget());
				t6.setDirection((byte) b);
				break;
			case 122:
				GameEntity t7 = (a == 0 ? playerUnit : (Unit) getScriptTarget());
				if (t7.phase == 10) {
					t7.phase = -1;
				}
				t7.setPhase((byte) b);
				break;
			case 123:
				playerUnit.addEffect(0, a, b * 1000, 0, 0);
				break;
			case 129:
				setScreenId(1);
				break;
			case 130:
    			setScreenId(0);
   				break;
			case 131: // Reset title
				routeCommand(0x2f, -1);
				startTransition(3, -1);
   				break;
			case 145: // Set Breakable
				int tx = a;
				int ty = b;
				if (getScriptTarget() instanceof GameEntity) {
					GameEntity entity = (GameEntity) getScriptTarget();
					switch (entity.type) {
						case 5:
						case 22:
							tx += ((entity.intValue >> 16) & 0xFFFF);
							ty += (entity.intValue & 0xFFFF);
							break;
						default:
							break;
					}
				}
				int i = entityCount;
				while (--i >= 0) {
					GameEntity entity2 = entities[i];
					if (entity2.type == 9 && entity2.tileX == tx && entity2.tileY == ty) {
						entity2.flags |= 0x72;
						entity2.flags &= ~1;
						entity2.setPhase((byte) 8);
					}
				}
				break;
			default:
				break;
		}
		return 1;
	}

}
