/*
 * Builds, lays out, scrolls, paints and takes key input for list-style menu screens, and also
 * drives an optional extra page described by the /mi resource. Screens come from a table read from
 * /mt. openScreen collects a screen's entries as int arrays and adds runtime entries. layout then
 * measures every item and sets margins, offsets and the starting focus. Each frame paintFrame,
 * paintScreen and paintChrome draw the backdrop, the items and the softkeys, while handleKey moves
 * focus, scrolls and fires actions. The table, the clip rectangle, the cached focused label, the
 * bar heights and moreGames are static and shared by every Menu, and loadMenuTable must run before
 * openScreen is given an id.
 */
package unnamed;

import hg.HG;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A Menu is rebuilt in place: reset clears items and softkeys but keeps screenId, historyStack and
 * focusedObject, so openScreen can push history and reopen screens on the same instance.
 */
public final class Menu {
	private int argument = -1;
	/**
	 * Render state for the focused label, built by GameUtils.initTextField and reused each frame
	 * while focusTextFieldReady stays true; any focus change, scroll step, key 2 or 5, or reset
	 * clears the flag so it is rebuilt.
	 */
	private static int[] focusTextField = null;
	private static boolean focusTextFieldReady = false;
	/**
	 * Heights of the two bars paintFrame grows upward from the bottom strip; -1 until the first
	 * openScreen picks random start values below half the screen height.
	 */
	private static int leftEffectHeight = -1;
	private static int rightEffectHeight = -1;
	/**
	 * When set, the matching bar (left for isAnimating, right for isScrolling) shrinks by 5 px per
	 * frame instead of growing.
	 */
	private static boolean isAnimating = false;
	private static boolean isScrolling = false;
	/**
	 * -1 marks a menu built by hand, which reload lays out again instead of reopening from the
	 * table.
	 */
	public int screenId = -1;
	public int screenType = -1;
	public Object focusedObject = null;
	public boolean autoLayout = true;
	private static c moreGames = null;
	private int contentHeight;
	public int marginTop;
	public int marginLeft;
	public int marginRight;
	public int marginBottom;
	public int viewTop;
	public int viewLeft;
	public int viewRight;
	public int viewBottom;
	private int viewWidth;
	private int viewHeight;
	private boolean scrolling;
	private boolean canScrollDown;
	private boolean canScrollUp;
	public int leftSoftkeyOption;
	public int leftSoftkey;
	public int leftSoftkeyArgument;
	public int rightSoftkeyType;
	public int rightSoftkey;
	public int extraFlags;
	public int backAction;
	public int focusIndex;
	/**
	 * scrollTarget and scrollOffset are content positions placed at the vertical middle of the
	 * view; paintItems eases scrollOffset toward scrollTarget, and focusItem keeps the target
	 * between viewHeight/2 and contentHeight - viewHeight/2.
	 */
	private int scrollTarget;
	private int scrollOffset;
	public int itemCount;
	/**
	 * One int array per item: [0] type code, [1] height computed by layout, [2] flags with bit 0
	 * meaning disabled, [3] onward type-specific values such as string ids, actions, setting ids
	 * and slider bounds.
	 */
	private int[][] itemData;
	/**
	 * Top of each item within the content, plus one extra slot holding the total height; sized in
	 * layout, so items must be added before it runs.
	 */
	private int[] itemOffsets;
	/**
	 * Per-item Object[2] holding source text and wrapped lines, or null for items without text.
	 */
	private Object[] itemCache;
	private boolean built;
	private Stack historyStack = null;
	/**
	 * Rectangle of the item being painted, shared by paintItems, paintItemBody and the string
	 * drawers; paintItemBody narrows it to leave room for the item's frame.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipCenter;
	private static int clipWidth;
	private static int clipHeight;
	/**
	 * Indexed by screen id; [0][0] is the screen type, and each later array is an entry whose [0]
	 * is its code and [3] onward its values, with [1] and [2] left zero for height and flags.
	 */
	private static int[][][] menuTable = null;

	/**
	 * Codes above 200 take focus one at a time and get the automatic select softkey; lower codes
	 * are scrolled through.
	 */
	private static boolean isButton(int type) {
		return type > 200;
	}

	/**
	 * Reads the table once: a count byte, then per screen a type byte, an entry count and, for
	 * each entry, a length byte, an unsigned code byte and length - 3 ints filling slots 3 onward.
	 * A read failure is printed and leaves whatever was filled in place; the catch around close
	 * also absorbs the case where the stream never opened.
	 */
	public static void loadMenuTable() {
		if (menuTable == null) {
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(GameUtils.getResourceStream("/mt"));
				int entryCount = dis.readByte();
				menuTable = new int[entryCount][][];

				for (int i = 0; i < entryCount; i++) {
					int firstInt = dis.readByte();
					int subEntryCount = dis.readByte();
					menuTable[i] = new int[subEntryCount + 1][];
					menuTable[i][0] = new int[1];
					menuTable[i][0][0] = firstInt;

					for (int j = 1; j <= subEntryCount; j++) {
						int arrayLen = dis.readByte();
						menuTable[i][j] = new int[arrayLen];
						menuTable[i][j][0] = dis.readByte() & 0xFF;

						for (int k = 3; k < arrayLen; k++) {
							menuTable[i][j][k] = dis.readInt();
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				try {
					dis.close();
				} catch (Throwable t2) {
				}
			}
		}
	}

	/**
	 * Drops the table so the next loadMenuTable reads it again.
	 */
	public static void unloadMenuTable() {
		menuTable = null;
	}

	/**
	 * Builds a one-item dialog showing message messageId, setting each softkey only when its
	 * action is not -1, lays it out as screen type 3 and hands it to HG.pushMenu before returning
	 * it.
	 */
	public static Menu createMenu(int messageId, int leftAction, int rightAction) {
		Menu menu = new Menu();
		menu.addItem(101, messageId, 1);
		if (leftAction != -1) {
			menu.leftSoftkey = leftAction;
			menu.leftSoftkeyOption = 1;
		}

		if (rightAction != -1) {
			menu.rightSoftkey = rightAction;
			menu.rightSoftkeyType = 0;
		}

		menu.marginLeft = menu.marginRight = 8;
		menu.marginBottom = GameUtils.screenHeight / 6;
		menu.marginTop = GameUtils.screenHeight / 6;
		menu.screenType = 3;
		menu.autoLayout = false;
		menu.layout(false);
		HG.pushMenu(menu);
		return menu;
	}

	public Menu() {
		this.reset();
	}

	/**
	 * Fills the menu from table entry screenId without recording history.
	 */
	public Menu(int screenId) {
		this.openScreen(screenId, false);
	}

	/**
	 * Clears items, softkeys and scroll but leaves screenId, argument, historyStack and
	 * focusedObject alone, which openScreen and popHistory rely on. The item buffer starts with
	 * room for 8 and grows by 4 in addRaw and insertItem.
	 */
	public final void reset() {
		this.marginTop = this.marginLeft = this.marginRight = this.marginBottom = this.viewWidth = this.viewHeight = 0;
		this.canScrollDown = this.canScrollUp = false;
		this.leftSoftkeyOption = 0;
		this.leftSoftkey = -1;
		this.rightSoftkeyType = 0;
		this.rightSoftkey = -1;
		this.backAction = -1;
		this.focusIndex = -1;
		this.scrollTarget = this.scrollOffset = 0;
		this.screenType = 1;
		this.built = false;
		this.itemCount = 0;
		this.itemData = new int[8][];
		// Static, so resetting any menu forces the shared focused label to be rebuilt.
		focusTextFieldReady = false;
	}

	/**
	 * Runs once per build: measures every item, sets margins and the view rectangle for the screen
	 * type, computes offsets and places focus. With keepStrings true the previous itemCache is
	 * kept and its length sets itemCount, so each item rewraps its stored text instead of reading
	 * new text.
	 */
	public final void layout(boolean keepStrings) {
		if (!this.built) {
			if (!keepStrings) {
				this.itemCache = new Object[this.itemCount];
			} else {
				this.itemCount = this.itemCache.length;
			}

			this.itemOffsets = new int[this.itemCount + 1];
			this.contentHeight = 0;

			// Margins by screen type; types 4 and 6 start the view at the middle of the screen.
			switch (this.screenType) {
				case 3:
					this.marginLeft = this.marginRight = 10 + GameUtils.getSpriteWidth(175);
					this.marginTop = this.marginBottom = GameUtils.screenHeight / 4;
					this.autoLayout = false;
					break;
				case 4:
				case 6: {
					int globalSpriteWidth = GameUtils.getSpriteWidth(175);
					int globalSpriteHeight = GameUtils.getSpriteHeight(175);
					this.marginTop = GameUtils.screenHeight / 2;
					this.marginLeft = globalSpriteWidth + 5;
					this.marginRight = globalSpriteWidth + 5;
					this.marginBottom = globalSpriteHeight + 5;
					this.autoLayout = false;
					break;
				}
				case 8:
					this.marginTop = 5;
					this.marginLeft = 5;
					this.marginRight = 5;
					this.marginBottom = GameUtils.getSpriteHeight(160);
					break;
				default:
					this.marginLeft = this.marginRight = 5 + GameUtils.getSpriteWidth(167);
					this.marginTop = 5 + GameUtils.getSpriteHeight(161);
					this.marginBottom = GameUtils.getSpriteHeight(160);
			}

			// Example on a 176x208 screen with margins 52, 20, 20, 52: the view spans x 22..154
			// and y 56..156, giving viewWidth 132 and viewHeight 100.
			this.viewTop = this.marginTop + 4;
			this.viewLeft = this.marginLeft + 2;
			this.viewRight = GameUtils.screenWidth - this.marginRight - 2;
			this.viewBottom = GameUtils.screenHeight - this.marginBottom;
			this.viewWidth = this.viewRight - this.viewLeft;
			this.viewHeight = this.viewBottom - this.viewTop;

			for (int index = 0; index < this.itemCount; ++index) {
				int[] itemData = this.itemData[index];
				Object[] strings = null;
				// Each case sets itemData[1], the item height, and text items also cache their
				// wrapped lines; text heights are line count times font height.
				switch (itemData[0]) {
					case 101:
					case 103:
						strings = this.loadStrings(index, GameUtils.getString(itemData[3]));
						itemData[1] = stringsOf(strings).length * GameUtils.getFontHeight(0);
						break;
					case 102:
						// Wrapped 10 px narrower because paintItems draws this type indented by
						// 10.
						strings = this.loadStrings(index, GameUtils.getString(itemData[3]), this.viewWidth - 10, 0);
						itemData[1] = stringsOf(strings).length * GameUtils.getFontHeight(0);
						break;
					case 104:
						strings = this.loadStrings(index, HG.formatKeyHelp(itemData[5], itemData[3]));
						itemData[1] = stringsOf(strings).length * GameUtils.getFontHeight(0);
						break;
					case 105:
						itemData[1] = GameUtils.getSpriteHeight(itemData[3]);
						break;
					case 106:
						// A negative value counts font lines, so -2 becomes 2 * font height; a
						// positive value is a pixel height.
						itemData[1] = itemData[3];
						if (itemData[1] < 0) {
							itemData[1] *= -GameUtils.getFontHeight(0);
						}
						break;
					case 107:
						strings = this.loadStrings(index, GameUtils.getString(itemData[3]), this.viewWidth - 10, 2);
						itemData[1] = stringsOf(strings).length * GameUtils.getFontHeight(2);
						break;
					case 201:
					case 202:
					case 206:
						// Button height is frame padding plus the taller of sprite 172 and one
						// text line, plus 5 for the gap that paintItemBody trims.
						itemData[1] = 6 + Math.max(GameUtils.getSpriteHeight(172), GameUtils.getFontHeight(0) + 1) + 1 + 1;
						itemData[1] += 5;
						break;
					case 203: {
						String itemString = itemData[6] == -1 ? null : GameUtils.getString(itemData[6]);
						// The description under the label is wrapped to the label area but not
						// counted here; updateItem adds its lines only while the item has focus.
						strings = this.loadStrings(index, itemString, this.viewWidth - 10 - GameUtils.getSpriteWidth(172), 0);
						itemData[1] = 6 + Math.max(GameUtils.getSpriteHeight(172), GameUtils.getFontHeight(0) + 1) + 1 + 1;
						itemData[1] += 5;
						break;
					}
					case 204:
						itemData[1] = 6 + Math.max(GameUtils.getSpriteHeight(172), GameUtils.getFontHeight(0) + 1) + 1 + 1;
						itemData[1] += 5;
						// Toggles bound to a setting ([5]) take their on/off state from it at each
						// layout.
						if (itemData[5] != -1) {
							itemData[6] = HG.getSetting(itemData[5]);
						}
						break;
					case 205:
						itemData[1] = Math.max(GameUtils.getSpriteHeight(172), GameUtils.getFontHeight(0));
						itemData[1] += 5;
						itemData[1] += GameUtils.getFontHeight(0);
						// Sliders reload their value from setting [6]. Whichever of step [7] or
						// step count [8] is zero is then derived from the range: range 0..100 with
						// step 10 gives 10 steps.
						itemData[5] = HG.getSetting(itemData[6]);
						if (itemData[8] == 0) {
							itemData[8] = (itemData[4] - itemData[3]) / itemData[7];
						} else {
							itemData[7] = (itemData[4] - itemData[3]) / itemData[8];
						}
						break;
					default:
						break;
				}
				this.itemCache[index] = strings;
			}

			// Screens reached through history get a default right softkey (action 4101, type 2)
			// when their table gave none.
			if (this.rightSoftkey == -1 && this.historyStack != null && this.historyStack.size() > 0) {
				this.rightSoftkey = 4101;
				this.rightSoftkeyType = 2;
			}

			this.computeOffsets();
			// Content taller than the view starts as scrollable downward only; paintItems
			// recomputes both flags each frame.
			if (this.contentHeight > this.viewHeight) {
				this.canScrollDown = true;
				this.canScrollUp = false;
			}

			switch (this.screenType) {
				case 4:
				case 6:
					// Short content on types 4 and 6 pushes the box down. With viewHeight 100 and
					// 60 px of content, marginTop moves down by 30 and viewHeight becomes 70.
					if (this.contentHeight < this.viewHeight - 10) {
						int delta = this.viewHeight - this.contentHeight - 10;
						this.marginTop += delta;
						this.viewTop = this.marginTop;
						this.viewHeight -= delta;
					}
					break;
				case 5:
					// Type 5 reserves room at the top for item 0's wrapped lines, which
					// paintChrome draws as a header at y 8, and recomputes the view rectangle from
					// the new margin.
					this.marginTop = 8 + this.getItemStrings(0).length * GameUtils.getFontHeight(0);
					this.viewTop = this.marginTop + 4;
					this.viewLeft = this.marginLeft + 2;
					this.viewRight = GameUtils.screenWidth - this.marginRight - 2;
					this.viewBottom = GameUtils.screenHeight - this.marginBottom;
					this.viewWidth = this.viewRight - this.viewLeft;
					this.viewHeight = this.viewBottom - this.viewTop;
					break;
				default:
					break;
			}

			// A fresh build focuses the first reachable item; focusItem sets the scroll target and
			// the offset snaps to it, so the screen opens without easing.
			if (this.focusIndex == -1) {
				this.focusIndex = this.findVisibleIndex();
			}

			this.focusItem(this.focusIndex, -1);
			this.scrollOffset = this.scrollTarget;
			this.built = true;
		}
	}

	/**
	 * Rebuilds the current content while keeping focus and scroll position: table screens reopen
	 * without a history push, others lay out their existing items again. Because scrollOffset is
	 * restored after focusItem, the view starts where it was and eases toward the new target.
	 */
	public final void reload(boolean flag) {
		int savedFocus = this.focusIndex;
		int savedScroll = this.scrollOffset;
		if (this.screenId == -1) {
			this.built = false;
			this.layout(false);
		} else {
			this.openScreen(this.screenId, false);
		}

		this.focusItem(savedFocus, -1);
		this.scrollOffset = savedScroll;
	}

	public final void openDefault(int screenParam) {
		this.openScreen(46, true);
	}

	public final void openScreen(int screenId, boolean pushHistory) {
		this.openScreen(screenId, -1, pushHistory);
	}

	public final void openScreen(int screenId, int argument) {
		this.openScreen(screenId, argument, true);
	}

	/**
	 * Saves the current screen to history when asked, resets, adds the table's entries, adds
	 * runtime entries for some ids, then lays out. Table item arrays are stored by reference, so
	 * heights and states written into them stay in menuTable for later openings. The whole body is
	 * inside a catch-all, so a failure such as a null table leaves the menu reset and not laid
	 * out.
	 */
	public final void openScreen(int screenId, int argument, boolean pushHistory) {
		try {
			int prevId = this.screenId;
			if (pushHistory && prevId != -1) {
				this.pushHistory();
			}

			this.reset();
			int[][] entries;

			this.screenId = screenId;
			this.argument = argument;
			// Codes of 100 and above are items; codes 1 and 2 set the left or right softkey action
			// from [3] and its icon from [4].
			if (screenId != -1 && (entries = menuTable[screenId]) != null) {
				this.screenType = entries[0][0];

				for (int i = 1; i < entries.length; ++i) {
					int[] entry = entries[i];
					if (entry[0] >= 100) {
						this.addRaw(entry);
					} else {
						switch (entry[0]) {
							case 1:
								this.leftSoftkey = entry[3];
								this.leftSoftkeyOption = entry[4];
								break;
							case 2:
								this.rightSoftkey = entry[3];
								this.rightSoftkeyType = entry[4];
								break;
							default:
								break;
						}
					}
				}
			}

			// On screen 38, when moreGames loaded with a title and a type, an entry for it goes in
			// at index 1, or 0 on an empty screen. Its action is 8199 for type 2; otherwise it is
			// command 15, which applyCommand handles.
			if (moreGames != null) {
				c cfg = moreGames;
				if (cfg.titleId != -1 && cfg.type != -1) {
					switch (this.screenId) {
						case 38: {
							int startIndex = this.itemCount;
							if (startIndex > 0) {
								startIndex = 1;
							}

							if (cfg.type == 2) {
								this.insertItem(new int[]{202, 0, 0, cfg.titleId, 8199, 0}, startIndex);
							} else {
								this.insertItem(new int[]{202, 0, 0, cfg.titleId, 15, 0}, startIndex);
							}
							break;
						}
						default:
							break;
					}
				}
			}

			// Only the first opening seeds the bar heights; later screens keep animating from
			// their current values.
			if (leftEffectHeight == -1) {
				leftEffectHeight = GameUtils.randomInt(GameUtils.screenHeight / 2);
				rightEffectHeight = GameUtils.randomInt(GameUtils.screenHeight / 2);
			}

			switch (screenId) {
				case 38:
					GameUtils.playSound(1);
					break;
				case 42: {
					// Lists the records in slots 4 and 5 as hour:mm - name using Calendar.HOUR and
					// MINUTE; a record that fails to read shows timestamp 0 and name string id 0.
					Calendar cal = Calendar.getInstance(TimeZone.getDefault());
					long maxTime = 0L;

					for (int slot = 4; slot <= 5; ++slot) {
						if (GameUtils.recordExists(slot)) {
							long timestamp = 0L;
							int nameCode = 0;

							try {
								DataInputStream dataInputStream = GameUtils.readRecordStream(slot);
								timestamp = dataInputStream.readLong();
								nameCode = dataInputStream.readInt();
								dataInputStream.close();
							} catch (Throwable e_b) {
							}

							cal.setTime(new Date(timestamp));
							// Each record goes in at index 0 if newer than the one before it, else
							// at 1, so with both slots present the newer save is listed first.
							// Each entry fires action 9 with its slot number.
							this.insertItem(new int[]{203, 0, 0, slot == 5 ? 23 : 24, 9, slot,
									GameUtils.addString(new StringBuffer().append(cal.get(10)).append(cal.get(12) < 10 ? ":0" : ":").append(cal.get(12))
											.append(" - ").append(GameUtils.getString(nameCode))
											.toString())}, timestamp > maxTime ? 0 : 1);
							maxTime = timestamp;
						}
					}
					break;
				}
				case 43:
					HG.backupSettings();
					break;
				case 45:
					this.insertItem(new int[]{101, 0, 0, GameUtils.addString(new StringBuffer().append("(c) ").append("23-02-2009 11:05:55".substring(6, 10)).toString()), 20}, 1);
					this.insertItem(new int[]{101, 0, 0, GameUtils.addString(((MIDlet) HG.instance).getAppProperty("MIDlet-Version")), 20}, 4);
					break;
				case 46: {
					// Requires focusedObject to hold a GameEntity before screen 46 opens;
					// popHistory restores it before reopening. Each flag bit adds one action
					// entry, several are disabled unless the hacked bit is set, and a final entry
					// with action 12288 is always added.
					GameEntity gameEntity = (GameEntity) this.focusedObject;
					boolean hacked = (gameEntity.flags & 1073741824) != 0;
					int key = gameEntity.timer;
					if ((gameEntity.flags & 16777216) != 0) {
						this.addItem(206, 65544, 24, 0);
					}
					if ((gameEntity.flags & 33554432) != 0) {
						this.addItem(206, 65545, 25, 0);
					}
					if (!hacked && (gameEntity.flags & 469762048) != 0) {
						this.addItem(206, 65546, 23, 0);
					}
					if ((gameEntity.flags & 67108864) != 0) {
						Hashtable ht = new Hashtable();
						// The label is a template expanded with the name string chosen by the
						// entity's timer value and added to the string pool; the timer also
						// becomes the action argument.
						ht.put("name", GameUtils.getString(65552 + key));
						this.addItem(206, GameUtils.addStringToPool(GameUtils.expandTokens(GameUtils.getString(65543), ht), false), 26, key);
						if (!hacked) {
							this.disableItem(this.itemCount - 1, false);
						}
					}
					if ((gameEntity.flags & 134217728) != 0) {
						this.addItem(206, 65542, 27, 0);
						if (!hacked) {
							this.disableItem(this.itemCount - 1, false);
						}
					}
					if ((gameEntity.flags & 268435456) != 0) {
						this.addItem(206, 65547, 28, 0);
						if (!hacked) {
							this.disableItem(this.itemCount - 1, false);
						}
					}
					this.addItem(206, 65548, 12288, 0);
					break;
				}
				case 47: {
					StringBuffer info = new StringBuffer();

					// Seven lines of label: value, where each value string id is offset by the
					// player's attribute i.
					for (int i = 0; i < 7; ++i) {
						info = info.append(GameUtils.getString(65621 + i)).append(':').append(' ').append(GameUtils.getString(65629 + HG.playerUnit.getAttribute(i)))
								.append('\n');
					}

					this.addItem(107, GameUtils.addString(info.toString()), 20);
					this.addItem(206, 15, 4101, 0);
					break;
				}
				default:
					break;
			}

			this.layout(false);
		} catch (Exception e_c) {
			;
		}
	}

	/**
	 * Saves the screen id, argument, focus index and focusedObject, which is what popHistory needs
	 * to return here. The stack is created on first use.
	 */
	public final void pushHistory() {
		if (this.historyStack == null) {
			this.historyStack = new Stack();
		}

		this.historyStack.push(new Object[]{new Integer(this.screenId), new Integer(this.argument), new Integer(this.focusIndex), this.focusedObject});
	}

	/**
	 * Restores the newest saved screen on this same menu, or calls HG.popScreen when nothing is
	 * saved. focusedObject is set before reopening because screen 46 builds from it, and the
	 * offset then snaps to the target so the restored screen appears without easing.
	 */
	public final void popHistory() {
		if (this.historyStack != null && this.historyStack.size() > 0) {
			Object[] savedState = (Object[]) this.historyStack.pop();
			this.focusedObject = savedState[3];
			this.openScreen(((Integer) savedState[0]).intValue(), ((Integer) savedState[1]).intValue(), false);
			this.focusItem(((Integer) savedState[2]).intValue(), -1);
			this.scrollOffset = this.scrollTarget;
		} else {
			HG.popScreen();
		}
	}

	/**
	 * Adds a one-font-line gap; layout converts the height value -1 into font lines.
	 */
	public final void addSpacer(int dummy1, int dummy2) {
		int[] item = new int[]{106, 0, 0, -1};
		this.addRaw(item);
	}

	/**
	 * Items built here have slots [1] and [2] zero, like table entries, with value1 and value2 in
	 * [3] and [4].
	 */
	public final void addItem(int itemType, int value1, int value2) {
		int[] item = new int[]{itemType, 0, 0, value1, value2};
		this.addRaw(item);
	}

	public final void addItem(int itemType, int value1, int value2, int value3) {
		int[] item = new int[]{itemType, 0, 0, value1, value2, value3};
		this.addRaw(item);
	}

	/**
	 * Appends, growing the buffer by 4 when full; itemOffsets and itemCache are not resized, so
	 * layout must follow.
	 */
	private void addRaw(int[] itemData) {
		if (this.itemCount >= this.itemData.length) {
			int[][] newBuffer = new int[this.itemData.length + 4][];
			System.arraycopy(this.itemData, 0, newBuffer, 0, this.itemData.length);
			this.itemData = newBuffer;
		}

		this.itemData[this.itemCount] = itemData;
		++this.itemCount;
	}

	/**
	 * Shifts items from insertIndex up by one, so inserting x at 1 into [a, b, c] gives [a, x, b,
	 * c]. insertIndex must not exceed itemCount.
	 */
	public final void insertItem(int[] itemData, int insertIndex) {
		if (this.itemCount >= this.itemData.length) {
			int[][] newBuffer = new int[this.itemData.length + 4][];
			System.arraycopy(this.itemData, 0, newBuffer, 0, this.itemData.length);
			this.itemData = newBuffer;
		}

		int index = this.itemCount++;

		while (index > insertIndex) {
			this.itemData[index] = this.itemData[--index];
		}

		this.itemData[insertIndex] = itemData;
	}

	public final int[] getItem(int index) {
		return this.itemData[index];
	}

	/**
	 * Wrapped lines of item index, or null when it has no cache entry.
	 */
	private String[] getItemStrings(int index) {
		if (this.itemCache[index] == null) {
			return null;
		} else {
			Object[] cached = (Object[]) this.itemCache[index];
			return (String[]) cached[1];
		}
	}

	private static String[] stringsOf(Object[] cacheEntry) {
		if (cacheEntry == null) {
			return null;
		} else {
			return (String[]) cacheEntry[1];
		}
	}

	/**
	 * Wraps to the full view width in font 0.
	 */
	private Object[] loadStrings(int index, String text) {
		return this.loadStrings(index, text, this.viewWidth, 0);
	}

	/**
	 * A cache entry keeps the first text it was given: when [0] already holds text, that text is
	 * rewrapped at the new width and the text argument is ignored. Null text with nothing cached
	 * yields an empty line array, which gives the item zero height.
	 */
	private Object[] loadStrings(int index, String text, int maxWidth, int fontIndex) {
		Object cached = this.itemCache[index];
		Object[] cachedArray = null;
		if (cached == null) {
			cachedArray = new Object[2];
		} else {
			cachedArray = (Object[]) cached;
		}

		if (text == null && cachedArray[0] == null) {
			cachedArray[0] = null;
			cachedArray[1] = new String[0];
		} else {
			if (cachedArray[0] != null) {
				cachedArray[1] = GameUtils.wrapText((String) cachedArray[0], GameUtils.getFontAt(fontIndex), maxWidth);
			} else {
				cachedArray[0] = text;
				cachedArray[1] = GameUtils.wrapText(text, GameUtils.getFontAt(fontIndex), maxWidth);
			}
		}

		return cachedArray;
	}

	/**
	 * Sets bit 0 of the flags slot, which makes activateItem consume the key without acting and
	 * paintItems use the disabled colours.
	 */
	private void disableItem(int index, boolean flag) {
		this.itemData[index][2] |= 1;
	}

	/**
	 * Buttons, or any item taller than a third of the view, can hold focus; shorter text only adds
	 * to the running height in findVisibleIndex.
	 */
	private boolean isFocusable(int index) {
		return isButton(this.itemData[index][0]) || this.itemData[index][1] > this.viewHeight / 3;
	}

	/**
	 * Finds the first index focus may rest on: the first focusable item, or the item where the
	 * running height first passes a third of the view. With viewHeight 90 and three 12 px text
	 * rows the sum reaches 36 at index 2, so focus starts there. Returns 0 when no item qualifies.
	 */
	private int findVisibleIndex() {
		int accumulatedHeight = 0;

		for (int i = 0; i < this.itemCount; ++i) {
			accumulatedHeight += this.itemData[i][1];
			if (this.isFocusable(i) || accumulatedHeight > this.viewHeight / 3) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Moves focus to focusIndex, clamped between the first and last reachable items; the last is
	 * found by the same test run from the bottom. The current focusIndex must already be a valid
	 * item. Then it swaps the automatic select softkey, lets updateItem resize the old and new
	 * items, recomputes offsets and sets scrollTarget. key is the key that caused the move, or -1.
	 */
	private void focusItem(int focusIndex, int key) {
		if (this.itemCount > 0 && focusIndex < this.itemCount) {
			int minIndex = this.findVisibleIndex();

			int maxIndex = this.itemCount - 1;
			int accumulatedHeight = 0;
			for (int i = this.itemCount - 1; i >= 0; --i) {
				accumulatedHeight += this.itemData[i][1];
				if (this.isFocusable(i) || accumulatedHeight > this.viewHeight / 3) {
					maxIndex = i;
					break;
				}
			}

			if (focusIndex < minIndex) {
				focusIndex = minIndex;
			}

			if (focusIndex >= maxIndex) {
				focusIndex = maxIndex;
			}

			int[] focusedItem = this.itemData[this.focusIndex];
			int[] newItem = this.itemData[focusIndex];
			int focusedType = focusedItem[0];
			int newType = newItem[0];
			int prevIndex = this.focusIndex;
			this.focusIndex = focusIndex;
			// Action 4102 is assigned automatically while a button has focus and removed again on
			// text, and handleKey's key 7 treats it as activating the focused item; a softkey set
			// by the table is left alone.
			if (this.leftSoftkey == -1 && isButton(newType)) {
				this.leftSoftkey = 4102;
				this.leftSoftkeyOption = 1;
			} else if (this.leftSoftkey == 4102 && !isButton(newType)) {
				this.leftSoftkey = -1;
			}

			// Some focused items grow by their description lines, so offsets must be recomputed
			// after both updates and before they are used.
			updateItem(this, prevIndex, focusedType, focusedItem, false);
			updateItem(this, focusIndex, newType, newItem, true);
			this.computeOffsets();
			// A button is centred in the view. Leaving a button for text puts the text's top at
			// the centre, or its bottom when moving with key 2 from the item just after it. Moving
			// between two text items keeps the current target.
			if (isButton(newType)) {
				this.scrollTarget = this.itemOffsets[focusIndex] + newItem[1] / 2;
			} else if (isButton(focusedType)) {
				this.scrollTarget = this.itemOffsets[focusIndex];
				if (prevIndex == focusIndex + 1 && key == 2) {
					this.scrollTarget += newItem[1];
				}
			}

			// The upper clamp runs first and the lower one last, so content shorter than half the
			// view settles at viewHeight/2 with its top at the view top. Example: viewHeight 100
			// and contentHeight 300 allow 50..250.
			if (this.scrollTarget > this.contentHeight - this.viewHeight / 2) {
				this.scrollTarget = this.contentHeight - this.viewHeight / 2;
			}

			if (this.scrollTarget < this.viewHeight / 2) {
				this.scrollTarget = this.viewHeight / 2;
			}

			focusTextFieldReady = false;
		}
	}

	/**
	 * Returns true when the key was consumed, and disabled items consume it with no action. Codes
	 * 201 to 203 pass [4] and [5] to HG.handleAction. A 204 in group [4] of 0 toggles [6]. In any
	 * other group, selecting an off member turns every other member off and itself on, writing
	 * each change through runItemAction; selecting an on member does nothing. Other codes return
	 * runItemAction's result.
	 */
	private boolean activateItem(int index) {
		int[] item = this.itemData[index];
		if ((item[2] & 1) != 0) {
			return true;
		}
		switch (item[0]) {
			case 201:
			case 202:
			case 203:
				HG.handleAction(item[4], item[5]);
				break;
			case 204: {
				int exclusiveId = item[4];
				if (exclusiveId == 0) {
					item[6] = 1 - item[6];
					runItemAction(item[0], item);
				} else if (item[6] == 0) {
					for (int i = 0; i < this.itemCount; ++i) {
						int[] otherItem = this.itemData[i];
						if (i != index && otherItem[0] == 204 && otherItem[4] == exclusiveId) {
							otherItem[6] = 0;
							runItemAction(item[0], otherItem);
						}
					}

					item[6] = 1;
					runItemAction(item[0], item);
				}
				break;
			}
			default:
				return runItemAction(item[0], item);
		}
		return true;
	}

	/**
	 * Prefix sums of item heights: heights 20, 30, 25 give offsets 0, 20, 50, and the total 75
	 * goes in itemOffsets[itemCount] and contentHeight. Null slots are skipped and keep their old
	 * offsets.
	 */
	private void computeOffsets() {
		this.contentHeight = 0;

		for (int index = 0; index < this.itemCount; ++index) {
			int[] item = this.itemData[index];
			if (item != null) {
				this.itemOffsets[index] = this.contentHeight;
				this.contentHeight += item[1];
			}
		}

		this.itemOffsets[this.itemCount] = this.contentHeight;
	}

	/**
	 * Eases the scroll, updates the scroll arrows, then draws items downward from the point that
	 * puts scrollOffset at the view's middle. Items still above marginTop are skipped, drawing
	 * stops once past viewBottom, and the clip is reset to the whole screen at the end.
	 */
	private void paintItems(Graphics g) {
		int targetScroll = this.scrollTarget;
		// Halving alone never closes a 1 px gap, so it is stepped here; going from 100 toward 140
		// the offset runs 120, 130, 135, 137, 138, 139, 140.
		if (this.scrollOffset - targetScroll == 1) {
			this.scrollOffset--;
		}

		if (this.scrollOffset - targetScroll == -1) {
			this.scrollOffset++;
		}

		this.scrollOffset = this.scrollOffset + (targetScroll - this.scrollOffset) / 2;
		// While easing, the cached focused label is invalidated so it is rebuilt at the final
		// position.
		this.scrolling = this.scrollOffset != this.scrollTarget;
		if (this.scrolling) {
			focusTextFieldReady = false;
		}

		this.canScrollUp = true;
		this.canScrollDown = true;
		if (this.scrollOffset <= this.viewHeight / 2) {
			this.canScrollUp = false;
		}

		// There is no downward arrow when the content fits in the view.
		if (this.scrollOffset >= this.contentHeight - this.viewHeight / 2 || this.viewHeight > this.contentHeight) {
			this.canScrollDown = false;
		}

		int y = this.viewTop + this.viewHeight / 2 - this.scrollOffset;

		for (int i = 0; i < this.itemCount; ++i) {
			int[] item = this.itemData[i];
			int itemHeight = item[1];
			if (y + itemHeight > this.marginTop) {
				clipX = this.viewLeft;
				clipY = y;
				clipCenter = y + (itemHeight >> 1);
				clipWidth = this.viewWidth;
				clipHeight = itemHeight;
				g.setClip(clipX, y < this.viewTop ? this.viewTop : y, clipWidth, clipHeight);
				int itemType = item[0];
				boolean enabled = (item[2] & 1) == 0;
				boolean isFocused = this.focusIndex == i;
				int itemYOffset = y;
				// The clip in force spans the whole view height with the item's horizontal span;
				// the item's own rectangle travels through the static clip fields.
				g.setClip(g.getClipX(), this.viewTop, g.getClipWidth(), this.viewHeight);
				switch (itemType) {
					case 101:
					case 104: {
						int textColor = enabled ? GameUtils.getInt(14) : GameUtils.getInt(16);
						this.drawStringsClipped(g, this.getItemStrings(i), 0, item[4], 0, textColor, 0);
						break;
					}
					case 102:
						// Drawn indented by 10, matching the narrower wrap in layout.
						clipX += 10;
						clipWidth -= 10;
						this.drawStringsClipped(g, this.getItemStrings(i), 0, item[4], 0, GameUtils.getInt(16), 0);
						break;
					case 103:
						this.drawStringsClipped(g, this.getItemStrings(i), 0, item[4], 1, GameUtils.getInt(12), GameUtils.getInt(13));
						break;
					case 105: {
						int spriteId = item[3];
						int frame = item[4];
						GameUtils.drawSpriteFrame(g, this.viewLeft, itemYOffset, spriteId, frame);
						break;
					}
					case 107:
						clipX += 5;
						clipWidth -= 10;
						this.drawStringsClipped(g, this.getItemStrings(i), 2, item[4], 0, GameUtils.getInt(33), 0);
						break;
					case 201:
					case 202:
					case 203:
					case 204:
					case 206: {
						// paintItemBody draws the frame and narrows clipX and clipWidth to the
						// label area before the label is drawn.
						paintItemBody(g, this, itemType, item, isFocused);
						int fontIndex;
						int textStyle;
						int mainColor;
						int shadowColor;
						// Font, style and colours depend on state: enabled and focused, enabled
						// only, or disabled. Code 202 uses style 1, and 206 uses font 2 with no
						// shadow.
						if (enabled) {
							if (isFocused) {
								switch (itemType) {
									case 202:
										fontIndex = 0;
										textStyle = 1;
										mainColor = GameUtils.getInt(7);
										shadowColor = GameUtils.getInt(8);
										break;
									case 206:
										fontIndex = 2;
										textStyle = 0;
										mainColor = GameUtils.getInt(34);
										shadowColor = 0;
										break;
									default:
										fontIndex = 0;
										textStyle = 0;
										mainColor = GameUtils.getInt(19);
										shadowColor = GameUtils.getInt(20);
								}
							} else {
								switch (itemType) {
									case 202:
										fontIndex = 0;
										textStyle = 1;
										mainColor = GameUtils.getInt(5);
										shadowColor = GameUtils.getInt(6);
										break;
									case 206:
										fontIndex = 2;
										textStyle = 0;
										mainColor = GameUtils.getInt(33);
										shadowColor = 0;
										break;
									default:
										fontIndex = 0;
										textStyle = 0;
										mainColor = GameUtils.getInt(16);
										shadowColor = 0;
								}
							}
						} else {
							switch (itemType) {
								case 206:
									fontIndex = 2;
									textStyle = 0;
									mainColor = GameUtils.getInt(35);
									shadowColor = 0;
									break;
								default:
									fontIndex = 0;
									textStyle = 0;
									mainColor = GameUtils.getInt(16);
									shadowColor = 0;
							}
						}

						String itemString = GameUtils.getString(item[3]);
						// Only the focused item of the top menu, and only while not scrolling,
						// uses the cached text field; every other label is drawn directly at its
						// item's centre.
						if (isFocused && !this.scrolling && HG.currentMenu() == this) {
							// the focused label is rendered once into the shared cache and then replayed
							if (!focusTextFieldReady) {
								focusTextFieldReady = true;
								focusTextField = GameUtils.initTextField(focusTextField, itemString, fontIndex, clipX, clipCenter, clipWidth, clipHeight, 6, textStyle, mainColor, shadowColor);
							}

							GameUtils.drawTextField(g, focusTextField, itemString, fontIndex);
							GameUtils.setScreenClip(g);
						} else {
							g.setClip(clipX, this.viewTop, clipWidth, this.viewHeight);
							GameUtils.drawText(g, clipX, clipCenter, itemString, fontIndex, 6, textStyle, mainColor, shadowColor);
						}

						// A focused 203 shows its wrapped description one line below the label
						// centre, in the space updateItem added.
						if (itemType == 203 && isFocused) {
							clipY = clipCenter + GameUtils.getFontHeight(0);
							this.drawStringsClipped(g, this.getItemStrings(i), 0, 6, 0, enabled ? GameUtils.getInt(19) : GameUtils.getInt(16), 0);
						}
						break;
					}
					case 205: {
						clipCenter = itemYOffset;
						// The percentage is value over maximum, not measured from the minimum.
						// Value 50 with maximum 200 shows 25% and puts the 4 px knob a quarter of
						// the way across the view.
						int percent = item[5] * 100 / item[4];
						String selected1 = String.valueOf(percent) + "%";
						int selectedItemColorx = GameUtils.getInt(isFocused ? 26 : 25);
						int selectedItemColor2 = GameUtils.getInt(0);
						this.drawStrings(g, new String[]{selected1}, 0, 17, 0, selectedItemColorx, selectedItemColor2, clipCenter);
						clipY += GameUtils.getFontHeight(0);
						int indicatorHeight = Math.max(GameUtils.getSpriteHeight(172), GameUtils.getFontHeight(0));
						g.setColor(GameUtils.getInt(23));
						// The track is a 2 px line through the middle with a 2 px post at each
						// end, followed by the knob.
						g.fillRect(this.viewLeft, clipY + indicatorHeight / 2 - 1, this.viewWidth, 2);
						g.setColor(GameUtils.getInt(22));
						g.fillRect(this.viewLeft, clipY, 2, indicatorHeight);
						g.setColor(GameUtils.getInt(22));
						g.fillRect(this.viewRight - 2, clipY, 2, indicatorHeight);
						int indicatorWidth = this.viewWidth * percent / 100;
						g.setColor(GameUtils.getInt(24));
						g.fillRect(this.viewLeft + indicatorWidth - 2, clipY, 4, indicatorHeight);
						break;
					}
					default:
						break;
				}
			}

			y += itemHeight;
			if (y > this.viewBottom) {
				break;
			}
		}

		g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
	}

	/**
	 * Returns true when an action consumed the key. A focused slider reacts to keys 3 and 4 first.
	 * Keys 2 and 5 then move through items, 6 activates or runs backAction, and 7 and 8 run the
	 * softkeys. held marks a repeated press; it stops buttons moving, stops wrap-around and stops
	 * item activation.
	 */
	public final boolean handleKey(int key, boolean doubleTap, boolean held) {
		int[] focusedItem = this.itemData[this.focusIndex];
		int focusedType = focusedItem[0];
		int offset;
		int pairedId;
		switch (focusedType) {
			case 205:
				switch (key) {
					// Key 3 lowers and key 4 raises the bound setting by step [7], clamped to
					// [3]..[4]. Its paired slider (setting 5 for setting 4, otherwise setting 4)
					// is first reset to its minimum, so raising one sends the other back to its
					// minimum.
					case 3:
						offset = HG.getSetting(focusedItem[6]);
						offset -= focusedItem[7];
						if (offset < focusedItem[3]) {
							offset = focusedItem[3];
						}

						focusedItem[5] = offset;
						pairedId = 4;
						if (focusedItem[6] == 4) {
							pairedId = 5;
						}

						for (int k = 0; k < this.itemCount; ++k) {
							int[] otherItem = this.itemData[k];
							if (otherItem[0] == 205 && otherItem[6] == pairedId) {
								HG.setSetting(otherItem[6], otherItem[3]);
								otherItem[5] = otherItem[3];
								break;
							}
						}

						HG.setSetting(focusedItem[6], offset);
						HG.getSetting(4);
						GameUtils.playFixedSound(focusedItem[6], 21);
						break;
					case 4:
						offset = HG.getSetting(focusedItem[6]);
						offset += focusedItem[7];
						if (offset > focusedItem[4]) {
							offset = focusedItem[4];
						}

						focusedItem[5] = offset;
						pairedId = 4;
						if (focusedItem[6] == 4) {
							pairedId = 5;
						}

						for (int k = 0; k < this.itemCount; ++k) {
							int[] otherItem = this.itemData[k];
							if (otherItem[0] == 205 && otherItem[6] == pairedId) {
								HG.setSetting(otherItem[6], otherItem[3]);
								otherItem[5] = otherItem[3];
								break;
							}
						}

						HG.setSetting(focusedItem[6], offset);
						HG.getSetting(4);
						GameUtils.playFixedSound(focusedItem[6], 21);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}

		boolean handled = false;
		switch (key) {
			case 2:
				focusTextFieldReady = false;
				if (this.itemCount != 0) {
					// On a button, focus steps to the nearest earlier focusable item. The search
					// stops at index 0 without testing it and then falls back to the item just
					// before. Going below the first reachable item wraps to the last.
					if (isButton(this.itemData[this.focusIndex][0])) {
						if (!held) {
							offset = this.focusIndex - 1;
							if (offset >= 0) {
								int candidate = offset;
								while (candidate > 0 && !this.isFocusable(candidate)) {
									--candidate;
								}
								if (candidate > 0) {
									offset = candidate;
								}
							}

							if (offset < 0 || offset < this.findVisibleIndex()) {
								offset = this.itemCount - 1;
							}

							this.focusItem(offset, key);
						}
					} else {
						// On text, each press scrolls 16 px. Once the target passes the item's
						// top, focus moves to the previous item, or wraps to the last from the
						// first reachable one. A held key pins the view at the top instead of
						// wrapping.
						this.scrollTarget -= 16;
						if (this.scrollTarget < this.itemOffsets[this.focusIndex] || this.scrollTarget < this.viewHeight / 2) {
							if (this.focusIndex <= 0 || this.focusIndex <= this.findVisibleIndex()) {
								if (!held) {
									this.focusItem(this.itemCount - 1, key);
								} else {
									this.scrollTarget = this.viewHeight / 2;
								}
							} else {
								this.focusItem(this.focusIndex - 1, key);
							}
						}
					}
				}
				break;
			case 5:
				focusTextFieldReady = false;
				if (this.itemCount != 0) {
					if (isButton(this.itemData[this.focusIndex][0])) {
						if (!held) {
							// Mirrors key 2: the next focusable item, wrapping to 0 past the end.
							offset = this.focusIndex + 1;
							if (offset < this.itemCount) {
								int candidate = offset;
								while (candidate < this.itemCount && !this.isFocusable(candidate)) {
									++candidate;
								}
								if (candidate < this.itemCount) {
									offset = candidate;
								}
							}

							if (offset >= this.itemCount) {
								offset = 0;
							}

							this.focusItem(offset, key);
						}
					} else {
						// Scrolls 16 px and moves focus to the next item once the target reaches
						// this item's bottom (itemOffsets[focusIndex + 1]) or the scroll limit. At
						// the last item a held key pins the view at the bottom, and a fresh press
						// wraps to the first item.
						this.scrollTarget += 16;
						if (this.scrollTarget >= this.itemOffsets[this.focusIndex + 1] || this.scrollTarget > this.contentHeight - this.viewHeight / 2) {
							if (this.focusIndex >= this.itemCount - 1) {
								if (!held) {
									this.focusItem(0, key);
								} else {
									this.scrollTarget = this.contentHeight - this.viewHeight / 2;
									if (this.scrollTarget < this.viewHeight / 2) {
										this.scrollTarget = this.viewHeight / 2;
									}
								}
							} else {
								this.focusItem(this.focusIndex + 1, key);
							}
						}
					}
				}
				break;
			case 6:
				// A set backAction takes precedence over activating the focused item.
				if (this.backAction != -1 && !held) {
					HG.handleAction(this.backAction, -1);
					handled = true;
					break;
				}
				if (this.itemCount != 0 && !held) {
					handled = this.activateItem(this.focusIndex);
				}
				break;
			case 7:
				// With the automatic 4102 softkey, key 7 activates the focused item like key 6;
				// any other left softkey runs its action with leftSoftkeyArgument.
				if (this.leftSoftkey == 4102) {
					if (!held) {
						this.activateItem(this.focusIndex);
					}
				} else if (this.leftSoftkey != -1) {
					HG.handleAction(this.leftSoftkey, this.leftSoftkeyArgument);
				}

				handled = true;
				break;
			case 8:
				HG.handleAction(this.rightSoftkey, 0);
				handled = true;
				break;
			default:
				break;
		}

		return handled;
	}

	/**
	 * Draws lines from baseY one font height apart. Alignment bit 1 centres x on the view, bit 8
	 * uses the view's right edge, and otherwise x is clipX. Null lines draw nothing.
	 */
	private void drawStrings(Graphics g, String[] lines, int fontIndex, int alignment, int spacing, int mainColor, int shadowColor, int baseY) {
		GameUtils.getFontHeight(fontIndex);
		int x = clipX;
		if ((alignment & 1) != 0) {
			x = (this.viewLeft + this.viewRight) / 2;
		} else if ((alignment & 8) != 0) {
			x = this.viewRight;
		}

		if (lines == null) {
			return;
		}
		for (int i = 0; i < lines.length; ++i) {
			GameUtils.drawText(g, x, baseY + i * GameUtils.getFontHeight(fontIndex), lines[i], fontIndex, alignment, spacing, mainColor, shadowColor);
		}
	}

	/**
	 * Draws lines from clipY, skipping those entirely above viewTop and returning once a line
	 * passes viewBottom. It expects non-null lines, which loadStrings supplies for every text
	 * item.
	 */
	private void drawStringsClipped(Graphics g, String[] lines, int fontIndex, int alignment, int spacing, int mainColor, int shadowColor) {
		int lineHeight = GameUtils.getFontHeight(fontIndex);
		int x = clipX;
		int y = clipY;
		if ((alignment & 1) != 0) {
			x = (this.viewLeft + this.viewRight) / 2;
		} else if ((alignment & 8) != 0) {
			x = this.viewRight;
		}

		g.setClip(g.getClipX(), this.viewTop, g.getClipWidth(), this.viewHeight);

		for (int i = 0; i < lines.length; ++i) {
			if (y + lineHeight > this.viewTop) {
				GameUtils.drawText(g, x, y, lines[i], fontIndex, alignment, spacing, mainColor, shadowColor);
			}

			y += lineHeight;
			if (y > this.viewBottom) {
				return;
			}
		}
	}

	/**
	 * Action 3 checks slots 4 and 5 for a save; if one exists it opens a confirmation dialog whose
	 * left softkey is action 4 with the same argument, otherwise it falls through to action 4.
	 * Action 4 clears events and variables, sets flag 0 when argument is 1, creates and enables a
	 * fresh player Unit, then passes argument on to action 5.
	 */
	public static void onMenuAction(int actionId, int argument) {
		switch (actionId) {
			case 3: {
				boolean hasSave = false;

				// The |= inside the condition stops the loop at the first slot that exists.
				for (int slot = 4; slot <= 5 && !(hasSave |= GameUtils.recordExists(slot)); ++slot) {
				}

				if (hasSave) {
					Menu menu = createMenu(27, 4, 4101);
					menu.leftSoftkeyArgument = argument;
					menu.rightSoftkeyType = 0;
					return;
				}
			}
				// no saved game: continue with case 4
			case 4:
				HG.clearEventStack();
				HG.clearVariables();
				HG.setFlag(0, argument == 1);
				HG.playerUnit = new Unit((byte) 2, 1, 1);
				HG.playerUnit.reset();
				HG.enableUnit(HG.playerUnit);
				HG.playerUnit.recalcStats();
				HG.handleAction(5, argument);
				break;
			default:
				break;
		}
	}

	/**
	 * focusItem calls this for the item losing focus and the item gaining it. Codes 201 and 203
	 * reset to the base button height and add their wrapped description lines only while focused.
	 * A slider bound to setting 5 stops all sounds on focus. On leaving, it replays the current
	 * sound when setting 4 is positive and setting 1 or 3 equals 1.
	 */
	private static void updateItem(Menu menu, int index, int itemType, int[] item, boolean focused) {
		switch (itemType) {
			case 201:
				item[1] = 6 + Math.max(GameUtils.getSpriteHeight(172), GameUtils.getFontHeight(0) + 1) + 1 + 1;
				item[1] += 5;
				if (focused && menu.getItemStrings(index) != null) {
					item[1] += menu.getItemStrings(index).length * GameUtils.getFontHeight(0);
				}
				break;
			case 203:
				item[1] = 6 + Math.max(GameUtils.getSpriteHeight(172), GameUtils.getFontHeight(0) + 1) + 1 + 1;
				item[1] += 5;
				if (focused && menu.getItemStrings(index) != null) {
					item[1] += menu.getItemStrings(index).length * GameUtils.getFontHeight(0);
				}
				break;
			case 205:
				if (item[6] == 5) {
					if (focused) {
						GameUtils.stopAllSounds();
					} else if (HG.getSetting(4) > 0 && (HG.getSetting(1) == 1 || HG.getSetting(3) == 1)) {
						GameUtils.stopAllSounds();
						GameUtils.playRandomSound(GameUtils.getCurrentSound());
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * For 204, writes toggle state [6] to setting [5], resets the sound engine and reports not
	 * consumed. For 206, runs action [4] with argument [5] and reports consumed. Other codes do
	 * nothing and return false.
	 */
	private static boolean runItemAction(int itemType, int[] item) {
		boolean consumed = false;
		switch (itemType) {
			case 204:
				HG.setSetting(item[5], item[6]);
				GameUtils.resetSoundEngine();
				consumed = false;
				break;
			case 206:
				HG.handleAction(item[4], item[5]);
				consumed = true;
				break;
			default:
				break;
		}

		return consumed;
	}

	/**
	 * Paints the backdrop behind the items. Types 4 and 6 get only the moreGames palette clear,
	 * and type 8 clears to colour 32. Every other type draws the tiled header, the title sprite,
	 * strips at marginTop - 5 and at the bottom, the side columns and two bars rising from the
	 * bottom strip.
	 */
	public static void paintFrame(Graphics g, Menu menu) {
		if (moreGames != null && moreGames.palette != null) {
			GameUtils.clearScreen(g, moreGames.palette[2]);
		}

		switch (menu.screenType) {
			case 4:
			case 6:
				return;
			case 8:
				GameUtils.clearScreen(g, GameUtils.getInt(32));
				return;
			default: {
				int fillColor = GameUtils.packNibbles(0, 0, 0);
				int tintColor = GameUtils.packNibbles(0, 0, 2);
				GameUtils.clearScreen(g, GameUtils.getInt(9));
				int headerHeight = GameUtils.getSpriteHeight(161);
				int tileWidth = GameUtils.getSpriteWidth(162);
				int tileStepY = GameUtils.getSpriteHeight(162);
				int y = 0;
				int noiseSeed = 0;
				// Starts one tile left of where the tiles line up with the centred title sprite:
				// screen 176, title 120 and tile 16 give 28 % 16 - 16 = -4.
				int startX = (GameUtils.screenWidth - GameUtils.getSpriteWidth(161)) / 2 % tileWidth - tileWidth;

				// header background with pseudo-random tile variants
				do {
					int x = startX;
					do {
						// The seed restarts at 0 each frame, so seed % 3 picks the same sequence
						// from sprites 162 to 164 every time and the pattern holds still.
						noiseSeed = (noiseSeed + 11) * 13 & 0x7fffffff;
						GameUtils.drawTiledSprite(g, x, y, 162 + noiseSeed % 3, 0);
					} while ((x += tileWidth) < GameUtils.screenWidth);
				} while ((y += tileStepY) < headerHeight);

				GameUtils.drawSpriteAt(g, GameUtils.screenWidth / 2, 0, 161);
				int stripWidth = GameUtils.getSpriteWidth(165);
				int stripHeight = GameUtils.getSpriteHeight(165);
				int sideWidth = GameUtils.getSpriteWidth(166);
				int sideStep = GameUtils.getSpriteHeight(167);
				int bottomHeight = GameUtils.getSpriteHeight(168);
				int bottomStripY = GameUtils.screenHeight - bottomHeight;
				int stripX = sideWidth;
				int stripYOffset = menu.marginTop - 5;
				// The strip clip stops short of the right side column so the strips do not draw
				// over it.
				g.setClip(0, 0, GameUtils.screenWidth - sideWidth, GameUtils.screenHeight);

				do {
					GameUtils.drawSpriteAt(g, stripX, stripYOffset, 165);
					GameUtils.drawSpriteAt(g, stripX, GameUtils.screenHeight - stripHeight, 165);
				} while ((stripX += stripWidth) < GameUtils.screenWidth - sideWidth);

				GameUtils.setScreenClip(g);
				int rightEdgeX = GameUtils.screenWidth;
				GameUtils.drawFrameWithFlags(g, 0, stripYOffset, 166, fillColor, 4);
				GameUtils.drawFrameWithFlags(g, rightEdgeX, stripYOffset, 166, tintColor, 8);
				int barStartY;
				int borderYOffset = barStartY = stripYOffset + GameUtils.getSpriteHeight(166) + GameUtils.getSpriteField(166, 6);

				do {
					GameUtils.drawFrameWithFlags(g, 0, barStartY, 167, fillColor, 4);
					GameUtils.drawFrameWithFlags(g, rightEdgeX, barStartY, 167, tintColor, 8);
				} while ((barStartY += sideStep) < GameUtils.screenHeight);

				int effectHeight = GameUtils.getSpriteHeight(169);
				int scrollableHeight = bottomStripY - borderYOffset;
				// Each frame a random roll of 0 or 1 grows the left or right bar by 1 px. Once a
				// bar exceeds the space between the side columns' start and the bottom strip, it
				// shrinks by 5 px per frame to 0 and then grows again.
				switch (GameUtils.randomInt(5)) {
					case 0:
						if (!isAnimating && ++leftEffectHeight > scrollableHeight) {
							isAnimating = true;
						}
						break;
					case 1:
						if (!isScrolling && ++rightEffectHeight > scrollableHeight) {
							isScrolling = true;
						}
						break;
					default:
						break;
				}

				if (isAnimating && (leftEffectHeight -= 5) <= 0) {
					leftEffectHeight = 0;
					isAnimating = false;
				}

				if (isScrolling && (rightEffectHeight -= 5) <= 0) {
					rightEffectHeight = 0;
					isScrolling = false;
				}

				if (leftEffectHeight > 0) {
					int effectTop = bottomStripY - leftEffectHeight;
					g.setClip(0, effectTop, GameUtils.screenWidth, leftEffectHeight);
					int animationYOffset = bottomStripY;
					// Steps up from the bottom strip in sprite heights to the first row at or
					// above the bar's top, keeping the tiles aligned to the bottom strip as the
					// bar grows.
					while ((animationYOffset -= effectHeight) > effectTop) {
					}

					do {
						GameUtils.drawSpriteFrame(g, 0, animationYOffset, 169, 16910);
					} while ((animationYOffset += effectHeight) < bottomStripY);
				}

				if (rightEffectHeight > 0) {
					int effectTop = bottomStripY - rightEffectHeight;
					g.setClip(0, effectTop, GameUtils.screenWidth, rightEffectHeight);
					int animationYOffset = bottomStripY;
					while ((animationYOffset -= effectHeight) > effectTop) {
					}

					do {
						GameUtils.drawFrameWithFlags(g, GameUtils.screenWidth, animationYOffset, 169, 16911, 8);
					} while ((animationYOffset += effectHeight) < bottomStripY);
				}

				GameUtils.setScreenClip(g);
				GameUtils.drawFrameWithFlags(g, 0, bottomStripY, 168, fillColor, 4);
				GameUtils.drawFrameWithFlags(g, rightEdgeX, bottomStripY, 168, tintColor, 8);
				return;
			}
		}
	}

	/**
	 * Type 3 draws a bordered box padded by one sprite-175 size around the view, and type 6 draws
	 * a box with a shorter top pad in colour 0; then the items are painted.
	 */
	public static void paintScreen(Graphics g, Menu menu) {
		switch (menu.screenType) {
			case 3: {
				GameUtils.setScreenClip(g);
				int horizontalPadding = GameUtils.getSpriteWidth(175);
				int verticalPadding = GameUtils.getSpriteHeight(175);
				GameUtils.drawBorderedBox(g, menu.viewLeft - horizontalPadding, menu.viewTop - verticalPadding, menu.viewWidth + (horizontalPadding << 1),
						menu.viewHeight + (verticalPadding << 1), 175, GameUtils.getInt(10));
				break;
			}
			case 6: {
				GameUtils.setScreenClip(g);
				int horizontalPadding = GameUtils.getSpriteWidth(175);
				int verticalPadding = GameUtils.getSpriteHeight(175);
				GameUtils.drawBorderedBox(g, menu.viewLeft - horizontalPadding, menu.viewTop - ((verticalPadding << 1) / 3), menu.viewWidth + (horizontalPadding << 1),
						menu.viewHeight + (verticalPadding * 5 / 3), 175, 0);
				break;
			}
			default:
				break;
		}

		menu.paintItems(g);
	}

	/**
	 * paintSplashBar returns false on every path, so its splash draws first and the chrome below
	 * is still painted. Type 2 gets only the splash. Type 5 draws item 0's lines as a header, then
	 * falls into the flush-edge softkeys of types 4 and 6, while other types inset their softkeys
	 * by 2. Type 8 uses sprite 219 for the same arrows and softkeys.
	 */
	public static void paintChrome(Graphics g, Menu menu) {
		if (paintSplashBar(g, menu)) {
			return;
		}
		int leftInset = 2;
		int rightInset = 2;
		switch (menu.screenType) {
			case 2:
				paintSplashBar(g, menu);
				return;
			case 5:
				menu.drawStrings(g, menu.getItemStrings(0), GameUtils.getFontIndex(), 17, 0, GameUtils.getInt(12), GameUtils.getInt(13), 8);
				// falls through
			case 4:
			case 6:
				leftInset = 0;
				rightInset = 0;
				// falls through
			default:
				if (menu.canScrollDown) {
					GameUtils.drawSpriteFrame(g, GameUtils.screenWidth / 2 + 2, GameUtils.screenHeight, 160, 6);
				}

				if (menu.canScrollUp) {
					GameUtils.drawSpriteFrame(g, GameUtils.screenWidth / 2 - 2 - GameUtils.getSpriteWidth(160), GameUtils.screenHeight, 160, 5);
				}

				if (menu.leftSoftkey != -1) {
					GameUtils.drawSpriteFrame(g, leftInset, GameUtils.screenHeight, 160, menu.leftSoftkeyOption);
				}

				if (menu.rightSoftkey != -1) {
					GameUtils.drawSpriteFrame(g, GameUtils.screenWidth - GameUtils.getSpriteWidth(160) - rightInset, GameUtils.screenHeight, 160, menu.rightSoftkeyType);
				}
				break;
			case 8:
				if (menu.canScrollDown) {
					GameUtils.drawSpriteFrame(g, GameUtils.screenWidth / 2 + 2, GameUtils.screenHeight, 219, 6);
				}

				if (menu.canScrollUp) {
					GameUtils.drawSpriteFrame(g, GameUtils.screenWidth / 2 - 2 - GameUtils.getSpriteWidth(160), GameUtils.screenHeight, 219, 5);
				}

				if (menu.leftSoftkey != -1) {
					GameUtils.drawSpriteFrame(g, 2, GameUtils.screenHeight, 219, menu.leftSoftkeyOption);
				}

				if (menu.rightSoftkey != -1) {
					GameUtils.drawSpriteFrame(g, GameUtils.screenWidth - GameUtils.getSpriteWidth(160) - 2, GameUtils.screenHeight, 219, menu.rightSoftkeyType);
				}
				break;
		}
	}

	/**
	 * Draws an item's frame inside the static clip rectangle and narrows clipX and clipWidth to
	 * the label area within it.
	 */
	private static void paintItemBody(Graphics g, Menu m, int itemType, int[] data, boolean focused) {
		switch (itemType) {
			case 204: {
				clipY += 2;
				clipHeight -= 5;
				// Frame base for sprite 174; + binds before <<, so focused and on gives (6 + 3) <<
				// 4 = 144. Adding 1 or 2 steps across and adding 16 or 32 steps down a 3x3 grid of
				// corner, edge and middle frames.
				int buttonOffset = (focused ? 6 : 0) + (data[6] == 0 ? 0 : 3) << 4;
				int buttonWidth = GameUtils.getSpriteWidth(174);
				int buttonHeight = GameUtils.getSpriteHeight(174);
				int buttonLeftX = m.viewLeft + buttonWidth;
				int buttonRightX = m.viewRight - buttonWidth;

				do {
					GameUtils.drawSpriteFrame(g, buttonLeftX, clipY, 174, buttonOffset + 1);
					int yTilePx = buttonHeight;
					do {
						GameUtils.drawSpriteFrame(g, buttonLeftX, clipY + yTilePx, 174, buttonOffset + 17);
					} while ((yTilePx += buttonHeight) < clipHeight - buttonHeight);
					GameUtils.drawSpriteFrame(g, buttonLeftX, clipY + clipHeight - buttonHeight, 174, buttonOffset + 33);
				} while ((buttonLeftX += buttonWidth) < buttonRightX);

				GameUtils.drawSpriteFrame(g, m.viewLeft, clipY, 174, buttonOffset);
				GameUtils.drawSpriteFrame(g, buttonRightX, clipY, 174, buttonOffset + 2);

				int endCapYOffset = buttonHeight;
				do {
					GameUtils.drawSpriteFrame(g, m.viewLeft, clipY + endCapYOffset, 174, buttonOffset + 16);
					GameUtils.drawSpriteFrame(g, buttonRightX, clipY + endCapYOffset, 174, buttonOffset + 18);
				} while ((endCapYOffset += buttonHeight) < clipHeight - buttonHeight);

				GameUtils.drawSpriteFrame(g, m.viewLeft, clipY + clipHeight - buttonHeight, 174, buttonOffset + 32);
				GameUtils.drawSpriteFrame(g, buttonRightX, clipY + clipHeight - buttonHeight, 174, buttonOffset + 34);
				clipX += buttonWidth + 5;
				clipWidth -= 10 + (buttonWidth << 1);
				return;
			}
			case 206: {
				if (focused) {
					g.setColor(GameUtils.getInt(36));
					g.fillRect(clipX, clipY + 2, clipWidth, clipHeight - 4);
					// The marker blinks, shown while bit 10 of HG.gameTime is clear.
					if ((HG.gameTime >> 10 & 1) == 0) {
						g.setColor(GameUtils.getInt(34));
						g.setFont(GameUtils.getFontAt(2));
						g.drawChar('*', clipX + 5, clipCenter - GameUtils.getFontHeight(2) / 2, 20);
					}
				}

				// The label is indented by the marker width even when unfocused, so it does not
				// shift when focus arrives.
				int iconAreaWidth = GameUtils.getFontAt(2).charWidth('*') + 5;
				clipX += iconAreaWidth;
				clipWidth -= iconAreaWidth;
				return;
			}
			default: {
				clipY += 2;
				clipHeight -= 5;
				int middleSprite = focused ? 173 : 172;
				int edgeSprite = focused ? 171 : 170;
				int edgeWidth = GameUtils.getFrameWidth(170, 0);
				int leftX = m.viewLeft + edgeWidth;
				int rightX = m.viewRight - edgeWidth;
				int cellWidth = GameUtils.getFrameWidth(middleSprite, 0);
				int cellHeight = GameUtils.getFrameHeight(middleSprite, 0);
				int savedClipX = g.getClipX();
				int savedClipY = g.getClipY();
				int savedClipWidth = g.getClipWidth();
				int savedClipHeight = g.getClipHeight();
				// clipRect intersects with the current clip, so the saved clip is restored
				// afterward, before the edges are drawn outside it.
				g.clipRect(leftX, 0, rightX - leftX, GameUtils.screenHeight);

				do {
					GameUtils.drawSpriteFrame(g, leftX, clipY, middleSprite, 0);
					int row = cellHeight;
					do {
						GameUtils.drawSpriteFrame(g, leftX, clipY + row, middleSprite, 16);
					} while ((row += cellHeight) < clipHeight - cellHeight);
					GameUtils.drawSpriteFrame(g, leftX, clipY + clipHeight - cellHeight, middleSprite, 32);
				} while ((leftX += cellWidth) < rightX);

				g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
				GameUtils.drawSpriteFrame(g, m.viewLeft, clipY, edgeSprite, 0);
				GameUtils.drawSpriteFrame(g, rightX, clipY, edgeSprite, 512);

				int row = cellHeight;
				do {
					GameUtils.drawSpriteFrame(g, m.viewLeft, clipY + row, edgeSprite, 16);
					GameUtils.drawSpriteFrame(g, rightX, clipY + row, edgeSprite, 528);
				} while ((row += cellHeight) < clipHeight - cellHeight);

				GameUtils.drawSpriteFrame(g, m.viewLeft, clipY + clipHeight - cellHeight, edgeSprite, 32);
				GameUtils.drawSpriteFrame(g, rightX, clipY + clipHeight - cellHeight, edgeSprite, 544);
				clipX += edgeWidth + 5;
				clipWidth -= 10 + (edgeWidth << 1);
				if (itemType == 203 && focused) {
					// A focused 203 is taller by its description lines; this keeps the label
					// centred on the base button height so the description fits below it.
					clipCenter = clipY - 2 + 1 + (Math.max(GameUtils.getSpriteHeight(172), GameUtils.getFontHeight(0) + 1) + 6 - 1 + 5) / 2;
				}
				return;
			}
		}
	}

	/**
	 * Returns a new ten-byte settings block whose only non-zero entries are indices 2 and 6.
	 */
	public static byte[] defaultSettings(byte[] source) {
		byte[] bytes = new byte[10];
		bytes[1] = 0;
		bytes[2] = 1;
		bytes[0] = 0;
		bytes[6] = 1;
		return bytes;
	}

	/**
	 * Reads a signed 16-bit length and then that many bytes, decoded with the platform default
	 * charset rather than DataInputStream's modified UTF-8.
	 */
	public static String readUtf(DataInputStream in) throws IOException {
		int length = in.readShort();
		byte[] buffer = new byte[length];
		in.readFully(buffer);
		return new String(buffer);
	}

	/**
	 * Command 15 opens the stored URL; for type 2 it first replaces that URL with the link URL at
	 * index value.
	 */
	public static void applyCommand(int command, int value) {
		if (moreGames != null) {
			switch (command) {
				case 15:
					if (moreGames.type == 2) {
						moreGames.url = c.linkUrls[value];
					}

					GameUtils.openUrl(moreGames.url);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Creates moreGames by reflection and fills it from /mi. First comes a title string (empty
	 * falls back to string 25), then a type read as a character minus '0'. Type 0 stores a literal
	 * URL, type 1 a URL from the application property named next, and type 2 a list of entries and
	 * links plus images and a six-colour palette. A read failure or unknown type sets type to -1,
	 * which makes openScreen skip the entry. If creation fails, moreGames stays null.
	 */
	public static void loadMoreGames() {
		try {
			moreGames = (c) Class.forName("unnamed.c").newInstance();
			if (moreGames != null) {
				c cfg = moreGames;
				DataInputStream in = null;

				try {
					in = new DataInputStream(GameUtils.getResourceStream("/mi"));
					String starter = readUtf(in);
					if (starter.length() == 0) {
						starter = GameUtils.getString(25);
					}

					cfg.titleId = GameUtils.addStringToPool(starter, false);
					cfg.type = in.read() - 48;
					switch (cfg.type) {
						case 0:
							cfg.url = readUtf(in);
							break;
						case 1:
							starter = readUtf(in);
							cfg.url = HG.instance.getAppProperty(starter);
							break;
						case 2:
							cfg.count = in.read();
							cfg.names = new String[cfg.count];
							cfg.descriptions = new String[cfg.count];
							cfg.urls = new String[cfg.count];
							c.fontIdx = 1;

							for (int i = 0; i < cfg.count; ++i) {
								cfg.names[i] = readUtf(in);
								cfg.urls[i] = readUtf(in);
								cfg.descriptions[i] = readUtf(in);
							}

							c.linkCount = in.read();
							if (c.linkCount > 0) {
								c.linkLabels = new int[c.linkCount];
								c.linkUrls = new String[c.linkCount];

								for (int i = 0; i < c.linkCount; ++i) {
									c.linkLabels[i] = GameUtils.addStringToPool(readUtf(in), false);
									c.linkUrls[i] = readUtf(in);
								}

								c.softkeyImage = Image.createImage("/mg/softkeyicons.png");
								c.keyW = c.softkeyImage.getWidth() / 6;
								c.keyH = c.softkeyImage.getHeight();
								c.splashImage = Image.createImage("/mg/mgsplash.png");
								c.splashW = c.splashImage.getWidth();
								c.splashImage.getHeight();
							}

							cfg.palette = new int[6];

							for (int i = 0; i < 6; ++i) {
								cfg.palette[i] = in.readInt();
							}
							break;
						default:
							cfg.type = -1;
					}
				} catch (Exception e) {
					cfg.type = -1;
				} finally {
					try {
						in.close();
					} catch (Exception ignored) {
						;
					}
				}
			}
		} catch (Throwable t) {
			;
		}
	}

	/**
	 * Loads an image from /mg/, returning null on any failure.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/mg/" + name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Counts scrollDelay down by 100 per call, so 1500 lasts 15 calls. After that it advances
	 * scrollPos by 1 per call while the wrapped text is taller than its area.
	 */
	public static void tickScroll() {
		if (moreGames != null) {
			if (c.lines != null && c.scrollDelay <= 0) {
				if (c.lines.length * GameUtils.getFontHeight(c.fontIdx) > c.areaH) {
					++c.scrollPos;
				}
			} else {
				c.scrollDelay -= 100;
			}
		}
	}

	/**
	 * Prepares the page for entry index: loads its image, wraps its description to the width left
	 * between the side softkeys and derives the text area. On a 176x208 screen with 16 px keys and
	 * a 64 px image, the area is 144 wide, starts at y 72 and is 120 tall. Ends by calling
	 * HG.setScreenId(6).
	 */
	public static void openMoreGamesPage() {
		if (moreGames != null) {
			c cfg = moreGames;
			if (c.softkeyImage == null) {
				c.softkeyImage = loadImage("softkeyicons.png");
				c.keyW = c.softkeyImage.getWidth() / 6;
				c.keyH = c.softkeyImage.getHeight();
			}

			c.gameImage = loadImage("game" + (cfg.index + 1) + ".png");
			c.areaW = GameUtils.screenWidth - (c.keyW << 1);
			c.lines = GameUtils.wrapText(cfg.descriptions[cfg.index], GameUtils.getFontAt(c.fontIdx), c.areaW);
			c.scrollPos = 0;
			c.scrollDelay = 1500;
			c.gameW = c.gameImage.getWidth();
			c.gameH = c.gameImage.getHeight();
			c.gameX = (GameUtils.screenWidth - c.gameW) / 2;
			c.gameY = 4;
			c.barTop = (4 << 1) + c.gameH;
			c.barLeft = c.keyW;
			c.areaH = GameUtils.screenHeight - (c.barTop + c.keyH);
			HG.setScreenId(6);
		}
	}

	/**
	 * Draws the image, the looping description and the softkeys using palette colours 0 and 1;
	 * nothing but the clear is drawn until the image has loaded.
	 */
	public static void paintMoreGames(Graphics g) {
		if (moreGames != null) {
			c cfg = moreGames;
			if (cfg.palette != null) {
				GameUtils.clearScreen(g, cfg.palette[0]);
				GameUtils.setScreenClip(g);
				if (c.gameImage != null) {
					g.drawImage(c.gameImage, c.gameX, c.gameY, 20);
					g.setClip(c.barLeft, c.barTop, c.areaW, c.areaH);
					g.setColor(cfg.palette[1]);
					GameUtils.setFontIndex(g, c.fontIdx);
					int lineHeight = GameUtils.getFontHeight(c.fontIdx);
					int lineCount = lineHeight * c.lines.length > c.areaH ? c.lines.length + 2 : c.lines.length;
					int y = c.barTop - c.scrollPos % lineHeight;
					int currentLine = c.scrollPos / lineHeight % lineCount;

					for (int i = 0; i < lineCount; ++i) {
						if (currentLine < c.lines.length) {
							g.drawString(c.lines[currentLine], (GameUtils.screenWidth - GameUtils.stringWidth(c.lines[currentLine], GameUtils.getFontAt(c.fontIdx))) / 2, y, 20);
						}

						y += lineHeight;
						if (++currentLine >= lineCount) {
							currentLine = 0;
						}
					}

					c.drawSoftkey(g, 5, 0, (GameUtils.screenHeight - c.keyH) / 2, 20);
					c.drawSoftkey(g, 4, GameUtils.screenWidth - c.keyW, (GameUtils.screenHeight - c.keyH) / 2, 20);
					// The bottom-left softkey appears only when the current entry has a URL to
					// open.
					if (cfg.urls[cfg.index] != null && cfg.urls[cfg.index].length() > 0) {
						c.drawSoftkey(g, 0, 0, GameUtils.screenHeight - c.keyH, 20);
					}

					c.drawSoftkey(g, 1, GameUtils.screenWidth - c.keyW, GameUtils.screenHeight - c.keyH, 20);
				}
			}
		}
	}

	/**
	 * Once moreGames exists and its splash image is loaded, draws the splash centred at the top
	 * with four softkey icons. Icons 2 and 3 are added when there are items before or after the
	 * focus.
	 */
	private static boolean paintSplashBar(Graphics g, Menu menu) {
		if (moreGames == null) {
			return false;
		} else {
			if (c.splashImage != null) {
				g.drawImage(c.splashImage, (GameUtils.screenWidth - c.splashW) / 2, 0, 20);
				c.drawSoftkey(g, 5, 0, (GameUtils.screenHeight - c.keyH) / 2, 20);
				c.drawSoftkey(g, 4, GameUtils.screenWidth - c.keyW, (GameUtils.screenHeight - c.keyH) / 2, 20);
				c.drawSoftkey(g, 0, 0, GameUtils.screenHeight - c.keyH, 20);
				c.drawSoftkey(g, 1, GameUtils.screenWidth - c.keyW, GameUtils.screenHeight - c.keyH, 20);
				int focusIndex = menu.focusIndex;
				if (focusIndex > 0) {
					c.drawSoftkey(g, 2, GameUtils.screenWidth / 2 - c.keyW, GameUtils.screenHeight - c.keyH, 20);
				}

				if (focusIndex < menu.itemCount - 1) {
					c.drawSoftkey(g, 3, GameUtils.screenWidth / 2, GameUtils.screenHeight - c.keyH, 20);
				}
			}

			return false;
		}
	}

	/**
	 * Clears the screen and draws string 33 centred, only when moreGames exists.
	 */
	public static void paintLoading(Graphics g) {
		if (moreGames != null) {
			GameUtils.clearScreen(g, 0);
			g.setColor(-1);
			GameUtils.drawText(g, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, GameUtils.getString(33), 1, 3, 0, -1, -1);
		}
	}

	/**
	 * Keys 3 and 4 cycle the entry index with wrap-around and call HG.startLoader(7, index, -1).
	 * Key 6 opens the entry's URL if it has one, and key 8 calls HG.setScreenId(0) then
	 * HG.dispatchCommand(38). Held keys are ignored and the result is always false.
	 */
	public static boolean handleMoreGamesKey(int key, boolean held) {
		if (moreGames != null) {
			c cfg = moreGames;
			if (!held) {
				switch (key) {
					case 3:
						if (cfg.index > 0) {
							--cfg.index;
						} else {
							cfg.index = cfg.count - 1;
						}

						HG.startLoader(7, cfg.index, -1);
						break;
					case 4:
						if (cfg.index < cfg.count - 1) {
							++cfg.index;
						} else {
							cfg.index = 0;
						}

						HG.startLoader(7, cfg.index, -1);
						break;
					case 6:
						if (cfg.urls[cfg.index] != null && cfg.urls[cfg.index].length() > 0) {
							GameUtils.openUrl(cfg.urls[cfg.index]);
						}
						break;
					case 8:
						HG.setScreenId(0);
						HG.dispatchCommand(38);
						break;
					default:
						break;
				}
			}
		}

		return false;
	}
}
