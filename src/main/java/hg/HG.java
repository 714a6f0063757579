package hg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Engine;
import unnamed.GameEntity;
import unnamed.Item;
import unnamed.Menu;
import unnamed.StartupThread;
import unnamed.Unit;

public class HG extends MIDlet implements Runnable {

	public static HG instance = null;

	public static int initState = 0;

	private static Canvas canvas = null;

	private static StartupThread loader = null;

	private static boolean started = false;

	private static boolean paused = false;

	private static int state = -1;

	private static int currentScreen = -1;

	private static Image splashImage = null;

	private static int timer = 0;

	private static int level = -1;

	private static byte mode = 0;

	private static int counter = -1;

	private static int cameraX2 = 0;

	private static int cameraX = 0;

	private static int cameraY = 0;

	private static Menu[] menuStack = null;

	private static byte direction = -1;

	private static byte gridFlagC = -1;

	private static long pauseStart = 0L;

	private static String[] labels = null;

	private static int lives = -1;

	private static boolean soundOn = false;

	private static boolean vibrateOn = false;

	private static byte[] tableBytes = null;

	private static byte[] buffer = null;

	private long startTime = System.currentTimeMillis();

	private long startTimeMillis = System.currentTimeMillis();

	private static int[] damageTable = new int[]{0, 10, 20};

	private static int[] itemIds = new int[]{-6, 131092, -7, 131093, -1, 131091, -3, 131089, -4, 131090, -2, 131088,
			-5, 131086, 48, 1, 49, 2, 50, 3, 51, 4, 52, 5, 53, 6, 54, 7, 55, 8, 56, 9, 57, 10, 42, 12, 35, 11};

	private static int[][] keyMap = new int[][]{{0, 1, 0, -5, -6, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35},
			{1, 1, 0, 48}, {2, 7, 0, -1, 50}, {3, 7, 0, -3, 52}, {4, 7, 0, -4, 54}, {5, 7, 0, -2, 56},
			{6, 7, 0, -5, 53}, {7, 1, 0, -6}, {8, 1, 0, -7}, {9, 1, 0, 49, 51}, {10, 1, 0, 55, 57}, {11, 1, 0, 48},
			{12, 1, 0, 49}, {13, 1, 0, 50}, {14, 1, 0, 51}, {15, 1, 0, 52}, {16, 1, 0, 53}, {17, 1, 0, 54},
			{18, 1, 0, 55}, {19, 1, 0, 56}, {20, 1, 0, 57}, {21, 1, 0, 42}, {22, 1, 0, 35}};

	private static int[][] levelData = new int[][]{{131099, 131102, 131109, 131108, 131106}, {131114}, {131111},
			{131112}, {131113}, {131100}, {131110}, {131105}, {131115}, {131104}, {131103}, {48, 131101}, new int[0],
			{14, 15}};

	public static String[] screenNames = new String[]{"MAIN", "GAME", "HELP", "POINTER", "SMALL", "STORY", "TUTORIAL"};

	public static int[] screenTypes = new int[]{1, 1, 2, 0, 2, 2, 2};

	private static int menuIndex = 0;

	private static int menuOffset = 0;

	private static int menuTarget = 0;

	private static int menuCount = 0;

	private static int tickCount = 0;

	public static short[][] frameTable = null;

	public static short[][] frameOffsets = null;

	private static short[] animationIndex = null;

	private static short[][] animationTable = null;

	private static short[] moduleIndex = null;

	public static byte[][] moduleData = null;

	public static Unit playerUnit = null;

	private static int entityCount = 0;

	private static GameEntity[] entities = new GameEntity[8];

	private static int unitCount = 0;

	private static Unit[] units = new Unit[8];

	private static short[] unitIds = new short[8];

	private static short[] unitSlots = null;

	private static int viewX = 0;

	private static int viewY = 0;

	private static int viewWidth = 0;

	private static int viewHeight = 0;

	private static int cursorX = 0;

	private static int cursorY = 0;

	private static int cursorColumn = 0;

	private static int cursorRow = 0;

	private static String[] messageLines = null;

	private static int messageScroll = 0;

	private static int messageLineCount = 0;

	private static int[][] unitParams = new int[8][5];

	private static String[][] unitTexts = new String[8][];

	private static Item selectedItem = null;

	private static int hintDelay = 5000;

	private static Vector pendingEvents = new Vector();

	public static Object[][] suspended = new Object[2][];

	public static byte activeSlot = -1;

	private static short[][][] mapLayers = null;

	public static byte[][] mapFlags = null;

	public static int[] gridConfig = null;

	public static short mapWidth = 0;

	public static short mapHeight = 0;

	public static byte tileWidth = 0;

	public static byte tileHeight = 0;

	private static byte scrollDirX = 0;

	private static byte scrollDirY = 0;

	private static int scrollX = 0;

	private static int scrollY = 0;

	private static int scrollTargetX = 0;

	private static int scrollTargetY = 0;

	private static GameEntity focusEntity = null;

	private static int focusX = 0;

	private static int focusY = 0;

	private static int[] fadeColors = new int[]{
		16772608, 16746496, 14483456
	};

	private static int[][] battleStats;

	private static int battleTimer;

	private static int battleDelay;

	private static int battleRound = 5;

	private static GameEntity battleEntity;

	private static int bonusScore;

	private static int[] hitBoxes = null;

	private static int hitCount = 0;

	private static int hitIndex = 0;

	private static int hitTimer = 0;

	private static int[] hitValues = null;

	private static boolean redrawAll = true;

	private static String titleText = null;

	private static String subtitleText = null;

	public static Item activeItem = null;

	private static int[] layoutIndex = null;

	private static int[][] entityLayout = null;

	private static int[] objectKeys = null;

	private static short[] objectTypes = null;

	private static int[] itemTable = null;

	private static int[] levelBonuses = null;

	private static int[] locals = null;

	private static byte[][] cachedFiles = null;

	private static Vector fileQueue = null;

	private static Hashtable resourceCache = null;

	private static int[] resourceSizes = null;

	private static int resourceCount = 0;

	private static int[] resourceOffsets;

	private static byte[] resourceBuffer;

	private static Object resourceLock;

	private static int lastResource = -1;

	private static int progressStep;

	private static int progressTotal;

	private static int progressX;

	private static int progressY;

	private static int progressWidth;

	private static int progressHeight;

	private static int progressColor;

	public static byte tableByte(int index) {
		if (HG.tableBytes == null) {
			if (Engine.hasResource(0)) {
				try {
					DataInputStream str = Engine.openReadStream(0);
					byte size = str.readByte();
					// the table never holds fewer than 10 entries
					HG.tableBytes = new byte[size < 10 ? (byte) 10 : size];
					str.read(HG.tableBytes, 0, size);
				} catch (Throwable error) {
					HG.tableBytes = null;
				}
			}
			if (HG.tableBytes == null) {
				HG.tableBytes = Menu.loadBytes(HG.tableBytes);
			}
		}
		return HG.tableBytes[index];
	}

	public static void setTableByte(int index, int value) {
		if (HG.tableBytes == null) {
			tableByte(index);
		}
		HG.tableBytes[index] = (byte) value;
	}

	public static void backupTable() {
		if (HG.buffer == null) {
			HG.buffer = new byte[10];
		}
		System.arraycopy(HG.tableBytes, 0, HG.buffer, 0, HG.tableBytes.length);
	}

	public HG() {
		instance = this;
	}

	protected final void startApp() {
		try {
			if (!started) {
				started = true;
				try {
					canvas = (Canvas) Class.forName("h").newInstance();
					Display.getDisplay(instance).setCurrent(canvas);
					Engine.screenWidth = canvas.getWidth();
					Engine.screenHeight = canvas.getHeight();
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
				Engine.pauseSounds();
				pauseStart = 0L;
			} else {
				Engine.resumeSounds();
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
			case 5:
				if (id != 5) {
					HG.battleStats = null;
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
				if (HG.timer == 0) {
					HG.timer = 1000;
					HG.level = 12292;
				}
				break;
			default:
				break;
		}
		int layers = menuStack.length;
		while (--layers >= 0) {
			menuStack[layers] = null;
		}
		direction = -1;
		gridFlagC = -1;
		state = -1;
	}

	public static int getScreen() {
		return currentScreen;
	}

	public static final void dispatchCommand(int id) {
		routeCommand(id, -1);
	}

	private static void routeCommand(int id, int parent) {
		if (gridFlagC != -1) {
			menuStack[gridFlagC].handleInput(id, parent, true);
			popHistoryAll();
		} else {
			pushMenu(new Menu(id));
		}
	}

	public static final void pushMenu(Menu screen) {
		if (gridFlagC + 1 == menuStack.length) {
			Menu[] tmp = new Menu[menuStack.length + 1];
			System.arraycopy(menuStack, 0, tmp, 0, menuStack.length);
			menuStack = tmp;
		}
		menuStack[++gridFlagC] = screen;
		direction = gridFlagC;
		while (!menuStack[direction].modal && direction > 0) {
			--direction;
		}
		screen.setActive(false);
		popHistoryAll();
		state = -1;
	}

	private static boolean hasMenu() {
		if (gridFlagC > -1) {
			return true;
		}
		return false;
	}

	public static final Menu currentMenu() {
		if (gridFlagC > -1) {
			return menuStack[gridFlagC];
		}
		return null;
	}

	public static final void popScreen() {
		if (gridFlagC > -1) {
			menuStack[gridFlagC] = null;
			--gridFlagC;
		}
		for (direction = gridFlagC; direction > 0 && !menuStack[direction].modal; --direction) {
		}
		if (gridFlagC > -1) {
			menuStack[gridFlagC].reload(false);
		}
		popHistoryAll();
		state = -1;
	}

	public static void startLoader(int id, int argument, int delay) {
		if (id == 0) {
			try {
				splashImage = Image.createImage("/s" + 0 + ".png");
				HG.timer = 3000;
				currentScreen = 0;
			} catch (Exception error) {
			}
		}
		Engine.stopAllSounds();
		loader = new StartupThread(id, argument, delay);
		loader.start();
		state = -1;
	}

	public static void setLoadProgress(int value) {
		if (loader != null) {
			loader.progress = value;
			Thread.yield();
		}
	}

	public static void handleAction(int action, int argument) {
		if (action != -1) {
			// the top four bits select the kind of command, the low twelve bits carry its id
			int menuKey = action & '\uf000';
			int _action = action & 4095;
			try {
				switch (menuKey) {
					case 4096:
						switch (action) {
							case 4098: {
								Menu menu = currentMenu();
								int count = menu.itemCount;
								while (--count >= 0) {
									int[] item;
									if ((item = menu.getItemFields(count))[0] == 204 && item[5] != -1) {
										setTableByte(item[5], item[6]);
									}
								}
								Engine.resetSoundEngine();
								Engine.clearAudio();
								try {
									DataOutputStream str;
									(str = Engine.openWriteStream(0)).write(10);
									str.write(tableBytes, 0, 10);
									Engine.closeStream();
								} catch (Throwable error) {
								}
								menu.popHistory();
								return;
							}
							case 4099: {
								System.arraycopy(buffer, 0, tableBytes, 0, buffer.length);
								buffer = null;
								Engine.resetSoundEngine();
								Engine.clearAudio();
								Menu menu = currentMenu();
								menu.popHistory();
								return;
							}
							case 4100:
								instance.destroyApp(false);
								return;
							case 4101:
								if (gridFlagC != -1) {
									menuStack[gridFlagC].popHistory();
									return;
								}
								break;
							case 4103:
								return;
							case 4104:
								return;
							case 6145:
								splashImage = null;
								pushMenu(new Menu(39));
								break;
						}
						return;
					case 8192:
						startLoader(_action, argument, -1);
						return;
					case 12288:
						setScreenId(_action);
						return;
					case 16384:
						routeCommand(_action, argument);
						return;
					case 20480: {
						Menu menu = new Menu();
						menu.initWith(_action, argument);
						pushMenu(menu);
						return;
					}
				}
				if (hasMenu()) {
					if (currentMenu().screenType == 3) {
						popScreen();
					}
					Menu.onMenuAction(action, argument);
				}
				Menu.onGameAction(action, argument);
				Menu um;
				GameEntity unit;
				switch (action) {
					case 5:
						startLoader(1, argument, 0);
						break;
					case 9:
						startLoader(2, argument, 0);
						break;
					case 10:
						saveGame(4);
					case 12:
						switchState(-1, false);
						HG.mapLayers = null;
						HG.entities = null;

						for (int i = 2; --i >= 0;) {
							suspended[i] = null;
						}
						popScreen();
						dispatchCommand(38);
						Engine.playSound(-1);
						Engine.playSound(1);
						break;
					case 11:
						Menu.openDialog(37, 10, 12);
						break;
					case 13:
						saveGame(4);
						popScreen();
						showText(Engine.getString(36), -1, 0);
						break;
					case 14:
						if (Engine.isLanguageLoaded(2)) {
							dispatchCommand(0);
						} else {
							startLoader(6, 0, 16384);
						}
						break;
					case 16:
						applyLevel((int[]) currentMenu().argument);
						pushValue(argument);
						loadTableSlots();
						popScreen();
						resumeSuspended();
						break;
					case 17:
						popScreen();
						resumeSuspended();
						break;
					case 18:
						setTableByte(0, 0);
						if (tableByte(4) == 0 && tableByte(5) == 0) {
							setTableByte(4, 100);
						}
						if (tableByte(4) > 0) {
							if (tableByte(1) == 1 || tableByte(3) == 1) {
								Engine.playRandomSound(1);
							}
							if (tableByte(2) == 1) {
								Engine.stopAllSounds();
							}
						}
						(currentMenu()).setItemEnabled(38, false);
						Engine.stopAllSounds();
						Engine.tryPlaySound(0);
						break;
					case 19:
						setTableByte(2, 1);
						setTableByte(1, 0);
						setTableByte(4, 0);
						setTableByte(5, 0);
						(currentMenu()).setItemEnabled(38, false);
						break;
					case 20:
						if (gridConfig[3] + 1 >= gridConfig[4]) {
							startLoader(3, gridConfig[1] + 1, 0);
						} else {
							startLoader(3, (gridConfig[3] + 1) << 16 | gridConfig[1], 0);
						}
						break;
					case 21:
						if (playerUnit.type != 9 && selectedItem.quantity > 0) {
							applyItem(selectedItem.params[11], selectedItem, true);
							int sound;
							if ((sound = getSpriteData(lowestSetBit(selectedItem.params[9]), 3)) > 0) {
								Engine.tryPlaySound(sound);
							}
							int slot = playerUnit.inventory.size();
							while (--slot >= 0) {
								if ((Item) playerUnit.inventory.elementAt(slot) != selectedItem) {
									continue;
								}
								if ((selectedItem.params[10] & 16) == 16) {
									selectedItem.quantity--;
									playerUnit.inventory.setElementAt(selectedItem, slot);
								}
								break;
							}
						}
						break;
					case 22:
						GameEntity enemy = (GameEntity) currentMenu().argument;
						HG.battleStats = new int[6][15];
						int clearBits = 0;
						for (int i = 0; i < 6; i++) {
							if (clearBits == 0) {
								clearBits = Engine.powerOfTwo(2, 6) - 1;
							}
							int bit = Engine.randomSetBitIndex(clearBits);
							clearBits &= ~(1 << bit);
							int[] e = HG.battleStats[i];
							e[0] = bit;
							e[1] = Engine.randomRange(100, 200);
							e[4] = Engine.randomRange(0, 1000 - e[1]);
							e[2] = Engine.randomRange(25, 50)
									* ((bit & 1) == 0 ? -1 : 1);
							e[3] = Engine.getInt(100) < 20 + gridConfig[1] ? 2
									: Engine.getInt(2);
							for (int field = 5; field <= 14; field++) {
								e[field] = e[4];
							}
						}
						battleTimer = 500;
						battleDelay = 660;
						battleRound = 5;
						battleEntity = enemy;
						bonusScore = Math.max(10000,
								25000 + -1000 * gridConfig[1] + 5000 * playerUnit.getMoveRange(1));
						setScreenId(5);
						break;
					case 23:
						startStage(4, 22);
						break;
					case 24:
						unit = (GameEntity) currentMenu().argument;
						unit.setStatus(6);
						(um = currentMenu()).clearItems();
						um.reset();
						um.screenType = 8;
						um.addItem(107, 327703 + gridConfig[1], 4);
						um.addSpacer(106, -1);
						um.addSoftkey(206, 15, 4101, 0);
						um.setActive(false);
						break;
					case 25:
						unit = (GameEntity) currentMenu().argument;
						unit.setStatus(7);
						(um = currentMenu()).clearItems();
						um.reset();
						um.screenType = 8;
						String text = null;
						if (gridConfig[0] == 0) {
							text = (new StringBuffer()).append(Engine.getString(65580))
									.append('\n').append(Engine.getString(65581)).append(' ')
									.append(Engine.getString(65583)).append('\n').append('\n')
									.append(Engine.getString(65579)).append('\n')
									.append(Engine.getString(393217)).append('\n').append('\n')
									.append(Engine.getString(65578)).append('\n')
									.append(Engine.getString(393216)).append('\n').append('\n')
									.toString();
						} else {
							text = (new StringBuffer()).append(Engine.getString(65580))
									.append('\n').append(Engine.getString(327754 + gridConfig[1] - 4))
									.append(' ').append(Engine.getString(65583)).append('\n')
									.append('\n').append(Engine.getString(65579)).append('\n')
									.append(Engine.getString(getVariable(3))).append('\n').append('\n')
									.append(Engine.getString(65578)).append('\n')
									.append(Engine.getString(getVariable(4))).append('\n').append('\n')
									.toString();
						}
						um.addItem(107, Engine.getStringId(text), 4);
						um.addSoftkey(206, 15, 4101, 0);
						um.setActive(false);
						break;
					case 26:
						unit = (GameEntity) currentMenu().argument;
						showNamedMenu(argument);
						setScreenId(0);
						popScreen();
						unit.statusBits &= 0xfbffffff;
						unit.setStatus(8);
						break;
					case 27:
						unit = (GameEntity) currentMenu().argument;
						resetSprites();
						setScreenId(0);
						popScreen();
						unit.statusBits &= 0xf7ffffff;
						unit.setStatus(9);
						break;
					case 28:
						unit = (GameEntity) currentMenu().argument;
						unit.setStatus(10);
				}
			} catch (Throwable error) {
			}
		}
	}

}
