package hg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Item;
import unnamed.Menu;
import unnamed.StartupThread;
import unnamed.Unit;
import unnamed.GameUtils;

public class HG extends MIDlet implements Runnable {
	public static HG midlet;

	public static int elapsedMs;

	private static Canvas canvas;

	private static StartupThread startupThread;

	private static boolean running;

	private static boolean paused;

	private static int state;

	private static int stage;

	private static Image permanentImage;

	private static int nextSceneTimer;

	private static int timedAction;

	private static byte transitionDir;

	private static int transitionAction;

	private static int transitionEffect;

	private static int transitionFrame;

	private static int transitionLength;

	private static Menu[] menuStack;

	private static byte menuBottom;

	private static byte currentSubMenu;

	private static long inputKeys;

	private static int blackoutState;

	private static boolean optionFlag;

	private long timeLast = System.currentTimeMillis();

	private long timeNow = System.currentTimeMillis();

	// each row: [0] action code, [1] flags, [2] time of last press, [3..] key codes
	private static int[][] keyBindings;

	private static int[][] auxTable;

	private static int keysDown;

	private static int keysPressed;

	private static int keysReleased;

	private static int activeBindings;

	private static int prevBindings;

	public static short[][] shortTable;

	public static Unit player;

	private static int hudValue;

	private static int hudMax;

	private static int markerX;

	private static int markerY;

	private static int markerMode;

	private static int introDone;

	private static String[] effectLines;

	private static Item actionItem;

	private static int tickCount;

	private static int battleTimer;

	private static int battleDelay;

	private static int battleRound;

	private static int[] cooldowns;

	private static int menuCols;

	private static int menuRows;

	private static int cursor;

	private static String defaultTitle;

	public static Item targetItem;

	private static int[][] entityTable;

	private static int[] itemTable;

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
					exitCommand(true);
					handled = true;
				} else {
					boolean handledY = false;
					switch (stage) {
					case 0: {
						int step = player.getMoveRange();
						if (step < 10) {
							step = 10;
						}
						switch (player.kind) {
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
								player.moveTargetX = -1;
								player.moveTargetY = -1;
								if (doubleTap && Unit.speed >= 1) {
									player.setPhase((byte) 5);
								}
								player.moveBy(0, -step, doubleTap
										|| player.sprite == null);
								break;
							case 3:
								player.moveTargetX = -1;
								player.moveTargetY = -1;
								if (doubleTap && Unit.speed >= 1) {
									player.setPhase((byte) 5);
								}
								player.moveBy(-step, 0, doubleTap
										|| player.sprite == null);
								break;
							case 4:
								player.moveTargetX = -1;
								player.moveTargetY = -1;
								if (doubleTap && Unit.speed >= 1) {
									player.setPhase((byte) 5);
								}
								player.moveBy(step, 0, doubleTap
										|| player.sprite == null);
								break;
							case 5:
								player.moveTargetX = -1;
								player.moveTargetY = -1;
								if (doubleTap && Unit.speed >= 1) {
									player.setPhase((byte) 5);
								}
								player.moveBy(0, step, doubleTap
										|| player.sprite == null);
								break;
							case 6:
								switch (player.kind) {
								case 1:
								case 4:
									// test the area in front of the unit
									if (!held && moveUnit(player, 1,
											player.posX
													+ ((directionDx(player.direction) * 12 / 2 - 6) << 4),
											player.posY
													+ ((directionDy(player.direction) * 12 / 2 - 6) << 4),
											player.posX
													+ ((directionDx(player.direction) * 12 / 2 + 6) << 4),
											player.posY
													+ ((directionDy(player.direction) * 12 / 2 + 6) << 4))) {
										handledY = true;
										break;
									}
									player.executeCommand(Unit.lastMode, -1);
									break;
								default:
									break;
								}
								break;
							case 7:
								if (targetItem != null) {
									actionItem = targetItem;
									handleAction(21, -1);
								}
								break;
							case 9:
								player.activate(Unit.primaryTarget);
								break;
							case 10:
								player.setPhase((byte) 6);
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
							defaultTitle = GameUtils.getText(20);
							initMenu(4, 2);
							int itemIdx = itemTable.length / 15;
							while (--itemIdx >= 0) {
								if (player.hasFlag(itemIdx)) {
									setMenuSlot(itemIdx, 3, itemIdx);
								}
							}
							if (Unit.primaryTarget != -1) {
								cursor = Unit.primaryTarget;
							} else {
								selectFirstSlot();
							}
							updateMenuTitle();
							handledY = true;
							break;
						}
						case 22: {
							defaultTitle = GameUtils.getText(19);
							initMenu(4, 2);
							int itemIdx = player.items.size();
							while (--itemIdx >= 0) {
								Item item = (Item) player.items
										.elementAt(itemIdx);
								if ((item.attrs[10] & 8) != 0) {
									int templateId = item.templateId;
									setMenuSlot(entityTable[templateId][7], 2, itemIdx);
								}
							}
							if (targetItem != null) {
								cursor = targetItem.attrs[7];
							} else {
								selectFirstSlot();
							}
							updateMenuTitle();
							handledY = true;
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
						if (battleRound == 5) {
							switch (key) {
							case 2:
								if (battleDelay >= 0) {
									battleRound = 0;
								}
								break;
							case 3:
								if (battleTimer > 100) {
									battleRound = 3;
								}
								break;
							case 4:
								if (battleTimer < 900) {
									battleRound = 1;
								}
								break;
							case 5:
								if (battleDelay < 800) {
									battleRound = 2;
								}
								break;
							default:
								break;
							}
						}
						handledY = false;
						break;
					case 6:
						// let the menu handle the input
						handledY = Menu.handleMenuAction(key, held);
						break;
					case 7:
						// grid navigation
						switch (key) {
						case 2:
							cursor -= menuCols;
							if (cursor < 0) {
								cursor += menuCols;
							}
							updateMenuTitle();
							handledY = true;
							break;
						case 3:
							if (cursor % menuCols > 0) {
								cursor--;
							}
							updateMenuTitle();
							handledY = true;
							break;
						case 4:
							cursor++;
							if (cursor >= menuCols * menuRows) {
								cursor--;
							}
							if (cursor == menuCols
									* menuRows / 2) {
								cursor--;
							}
							updateMenuTitle();
							handledY = true;
							break;
						case 5:
							cursor += menuCols;
							if (cursor >= menuCols * menuRows) {
								cursor -= menuCols;
							}
							updateMenuTitle();
							handledY = true;
							break;
						case 6:
						case 16:
							selectMenuSlot(cursor);
							handledY = true;
							break;
						case 8:
						case 21:
						case 22:
							clearMenu();
							handledY = true;
							break;
						// direct slot selection 0..7
						case 12:
							selectMenuSlot(0);
							if (cooldowns != null) {
								updateMenuTitle();
							}
							handledY = true;
							break;
						case 13:
							selectMenuSlot(1);
							if (cooldowns != null) {
								updateMenuTitle();
							}
							handledY = true;
							break;
						case 14:
							selectMenuSlot(2);
							if (cooldowns != null) {
								updateMenuTitle();
							}
							handledY = true;
							break;
						case 15:
							selectMenuSlot(3);
							if (cooldowns != null) {
								updateMenuTitle();
							}
							handledY = true;
							break;
						case 17:
							selectMenuSlot(4);
							if (cooldowns != null) {
								updateMenuTitle();
							}
							handledY = true;
							break;
						case 18:
							selectMenuSlot(5);
							if (cooldowns != null) {
								updateMenuTitle();
							}
							handledY = true;
							break;
						case 19:
							selectMenuSlot(6);
							if (cooldowns != null) {
								updateMenuTitle();
							}
							handledY = true;
							break;
						case 20:
							selectMenuSlot(7);
							if (cooldowns != null) {
								updateMenuTitle();
							}
							handledY = true;
							break;
						default:
							handledY = false;
							break;
						}
						break;
					case 9:
						switch (key) {
						case 0:
							introDone = 1;
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					handled = handledY;
				}
				break;
			case 1:
				if (key == 1) {
					exitCommand(true);
					handled = true;
				} else {
					handled = menuStack[currentSubMenu]
							.handleInput(key, doubleTap, held);
				}
				break;
			case 2:
				if (key == 1) {
					exitCommand(false);
					handled = true;
				} else if (key >= 11 && key <= 20) {
					// collect digit keys as a sequence of nibbles
					inputKeys <<= 4;
					inputKeys |= key - 11;
					checkKeySequence(inputKeys);
				}
				break;
			case 3:
				if (key == 0 && !held) {
					if (transitionDir == 1) {
						handleAction(transitionAction, 0);
					}
					transitionDir = 0;
					clearMenuItems(transitionEffect);
					handled = true;
				}
				break;
			case 8:
				if (key == 0) {
					handleAction(6145, 0);
					permanentImage = null;
				}
				break;
			default:
				break;
			}
		} catch (Throwable t) {
		}
		return handled;
	}

	private static boolean handleIdle(int key) {
		try {
			switch (state) {
			case 0:
				switch (stage) {
				case 0:
					if (player.kind != 9) {
						switch (key) {
						case 10:
							player.setPhase((byte) 1);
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
	public static void startStage(int effect, int action) {
		transitionEffect = effect;
		transitionAction = action;
		transitionDir = 1;
		transitionLength = getCameraSpan(transitionEffect, transitionDir);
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
		try {
			timeNow = System.currentTimeMillis();
			final long mod = timeNow - timeLast;
			// cap the frame rate
			if (mod < 100) {
				sleepMs(100 - mod);
			}
			timeLast = System.currentTimeMillis();
			selectState: {
				if (blackoutState != -1) {
					state = 9;
				} else if (state != 0 && state != 6 && state != 7) {
					if (startupThread != null) {
						state = 5;
					} else if (permanentImage != null) {
						nextSceneTimer -= 100;
						if (nextSceneTimer <= 0) {
							nextSceneTimer = 3000;
							try {
								stage++;
								permanentImage = Image
										.createImage("/s" + stage + ".png");
							} catch (final Exception ex) {
								permanentImage = null;
								stage = -1;
								handleAction(6145, 0);
								break selectState;
							}
						}
						state = 8;
					} else if (paused) {
						state = 2;
					} else if (transitionDir != 0) {
						state = 3;
					} else if (currentSubMenu != -1) {
						state = 1;
					} else {
						state = 0;
					}
				}
			}
			if (!paused) {
				elapsedMs += 100;
			}
			// process any key input
			updateTasks();
			switch (state) {
			case 0:
				// fire a pending timed action
				if (nextSceneTimer != 0) {
					nextSceneTimer -= 100;
					if (nextSceneTimer <= 0) {
						nextSceneTimer = 0;
						handleAction(timedAction, 0);
					}
				}
				updateGame();
				break;
			case 3:
				transitionFrame += transitionDir;
				if (transitionDir == 1) {
					if (transitionFrame > transitionLength) {
						handleAction(transitionAction, 0);
						// run the transition backwards
						transitionAction = -1;
						transitionDir = -1;
						transitionFrame = transitionLength = getCameraSpan(transitionEffect, transitionDir);
					}
				} else if (transitionFrame < 0) {
					transitionDir = 0;
					clearMenuItems(transitionEffect);
				}
				break;
			case 5:
				if (startupThread != null && !startupThread.isAlive()) {
					// worker thread is finished
					handleAction(startupThread.slot,
							startupThread.worldId);
					exitCommand(false);
					startupThread = null;
				}
				break;
			default:
				break;
			}
			Thread.yield();
		} catch (Throwable t) {
		}
		if (running) {
			if (state != -1) {
				canvas.repaint();
			} else {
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
				if (currentSubMenu == -1) {
					drawMap(g);
				} else {
					if (menuStack[menuBottom].showsBackdrop) {
						Menu.paintBackdrop(
								g, menuStack[menuBottom]);
					} else {
						drawMap(g);
					}
					for (int index = menuBottom; index <= currentSubMenu; index++) {
						Menu.paintScreen(g,
								menuStack[index]);
					}
					Menu.paintChrome(g,
							menuStack[currentSubMenu]);
				}
				// transition effect
				if (transitionDir != 0) {
					switch (transitionEffect) {
					case 0: {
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
						drawWorld(g, false);
						g.translate(-offsetX, -offsetY);
						break;
					}
					case 2:
					case 3: {
						GameUtils.setFontIndex(g, GameUtils.getInt(32));
						String[] lines = effectLines;
						if (lines != null) {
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
						Menu menu = getCurrentMenu();
						int y = menu.top;
						g.setColor(GameUtils.getInt(32));
						for (; y < menu.bottom; y += 8) {
							for (int index = 0; index < transitionFrame; index++) {
								int lineY = y + (index * 3 & transitionLength - 1);
								g.drawLine(menu.left, lineY, menu.right, lineY);
							}
						}
						break;
					}
					case 5:
						if (transitionDir == -1) {
							GameUtils.setFontIndex(g, GameUtils.fadeColor(0, 5683455, transitionFrame, 10));
							break;
						}
						drawTransition(g, transitionEffect, transitionFrame);
						break;
					case 6:
						if (transitionDir == -1) {
							GameUtils.setFontIndex(g, GameUtils.fadeColor(0, 14483456, transitionFrame, 10));
							break;
						}
						drawTransition(g, transitionEffect, transitionFrame);
						break;
					default:
						break;
					}
				}
				break;
			case 2: {
				Menu curMenu = getCurrentMenu();
				if (curMenu == null) {
					drawMenu(g, false);
				} else {
					GameUtils.setFontIndex(g, 0xffffff);
					String[] menuText = GameUtils.wrapText(GameUtils.getText(48)
							+ "\n"
							+ GameUtils.getText(49)
							+ " " + GameUtils.getText(lookupTextId(1)), GameUtils.getWrapFont(0),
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
				if (startupThread != null) {
					int mode = startupThread.kind;
					int progress = startupThread.progress;
					final int barWidth = (GameUtils.screenWidth << 1) / 3;
					final int x = (GameUtils.screenWidth - barWidth) / 2;
					int y = (GameUtils.screenHeight << 1) / 3 - 5;
					final int w = barWidth * progress / 100;
					switch (mode) {
					case 0: {
						Image img = permanentImage;
						GameUtils.setFontIndex(g, 0xffffff);
						g.drawImage(img, (GameUtils.screenWidth - img.getWidth()) / 2,
								(GameUtils.screenHeight - img.getHeight()) / 2,
								Graphics.LEFT | Graphics.TOP);
						y += 5;
						g.setColor(GameUtils.blendColor(0xffffff, 0x6989af, progress));
						g.drawRect(x - 2, y - 2, barWidth + 3, 8);
						g.fillRect(x, y, w, 5);
						final String label = GameUtils.getText(33);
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
						GameUtils.setFontIndex(g, 0xffffff);
						g.setColor(0x000000);
						g.drawRect(x - 2, y - 2, barWidth + 3, 8);
						if (w > 3) {
							g.setColor(0x000000);
							g.fillRect(x, y, w, 5);
						}
						GameUtils.drawText(g, GameUtils.screenWidth / 2, textY, GameUtils.getText(33), 0,
								Graphics.HCENTER | Graphics.TOP, 0, 0x000000, 0);
						break;
					}
					default: {
						GameUtils.setFontIndex(g, 0xffffff);
						final int spriteWidth = GameUtils.getSpriteWidth(161);
						final int spriteHeight = GameUtils.getSpriteHeight(161);
						final int spriteX = (GameUtils.screenWidth - spriteWidth) / 2;
						final int spriteY = (GameUtils.screenHeight
								- spriteHeight - 5 - GameUtils.getFontHeight(0)) / 2;
						final int barY = spriteY + spriteHeight + 5;
						final int textY = barY + 5 + 5;
						GameUtils.drawSprite(g, spriteX,
								spriteY,
								161, 0,
								Graphics.TOP | Graphics.LEFT);
						g.setColor(0x000000);
						g.drawRect(x - 2, barY - 2, barWidth + 3, 8);
						if (w > 3) {
							g.setColor(0x000000);
							g.fillRect(x, barY, w, 5);
						}
						GameUtils.drawText(g, GameUtils.screenWidth / 2, textY, GameUtils.getText(33), 0,
								Graphics.HCENTER | Graphics.TOP, 0, 0x000000, 0);
						break;
					}
					}
				}
				break;
			case 8:
				GameUtils.setFontIndex(g, GameUtils.getInt(0 + stage));
				g.drawImage(permanentImage, (GameUtils.screenWidth - permanentImage
						.getWidth()) / 2,
						(GameUtils.screenHeight - permanentImage.getHeight()) / 2,
						Graphics.LEFT | Graphics.TOP);
				break;
			case 9:
				GameUtils.setFontIndex(g, 0x000000);
				break;
			default:
				break;
			}
		} catch (Throwable t) {
		}
		Display.getDisplay(midlet).callSerially(midlet);
		canvas.repaint();
	}

	public static StartupThread clearStartupThread(StartupThread t) {
		startupThread = null;
		return null;
	}

	public static void remapKeyBindings() {
		int index = keyBindings.length;
		while (--index >= 0) {
			int[] binding = keyBindings[index];
			int slot = binding.length;
			while (--slot >= 3) {
				binding[slot] = remapKey(binding[slot]);
			}
		}
	}

	/**
	 * Updates the key state and dispatches the bound actions.
	 */
	private static void updateTasks() {
		prevBindings = activeBindings;
		activeBindings = 0;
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
			boolean wasActive = (prevBindings & 1 << index) != 0 && (keysReleased & 1 << index) == 0;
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
					int now = elapsedMs;
					if ((flags & 4) != 0) {
						doubleTap = now - binding[2] <= 500;
					}
					binding[2] = now;
					if ((flags & 1) != 0 || doubleTap) {
						handled = handleInput(binding[0], doubleTap, false);
					}
				}
			} else if (wasActive) {
				handled = handleIdle(binding[0]);
			}
			if (handled) {
				resetKeys();
				return;
			}
		}
	}
}
