package hg;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import unnamed.GameEntity;
import unnamed.GameUtils;
import unnamed.Item;
import unnamed.StartupThread;
import unnamed.Unit;

public class HG extends MIDlet implements Runnable
{
	public static HG instance;
	public static int currentScreen;
	private static StartupThread startupThread;
	private static boolean initDone;
	private static boolean resourceLoaded;
	private static int frameCount;
	private static int gameTimer;
	private static int messageDelay;
	private static int totalTime;
	private static byte transitionFlags;
	private static int menuPosX;
	private static int menuPosY;
	private static int displayRow;
	private static boolean vibrationToggle;
	private long startTime = System.currentTimeMillis();
	private static int[] sceneLogos;
	private static int scrollOffset;
	private static int introPhase;
	private static short[] tileDamageTable;
	public static Unit currentUnit;
	private static int entityCount;
	private static GameEntity[] entities;
	private static int actorCount;
	private static Unit[] actors;
	private static short[] bullets;
	private static int bulletCount;
	private static int markerIndex;
	private static int firstActor;
	private static int gridSize;
	private static int introDone;
	// ===== 맵 레이어 =====
	private static short[][][] mapLayers;
	public static byte[][] tileFlags;
	public static short mapCols;
	public static short mapRows;
	private static byte facing;
	private static byte facing2;
	private static int cameraX;
	private static int cameraY;
	private static int[] barColors;
	private static int[][] battleUnits;
	private static int battleDelay;
	private static int battleTargetY;
	private static GameEntity battleEntity;
	private static int bonusScore;
	// ===== 메뉴 슬롯 (슬롯당 4칸: 종류, 인덱스, 문자열 ID, 아이콘) =====
	private static int[] cooldowns;
	private static int menuCols;
	private static int jumpPower;
	private static int cursor;
	private static int[] titleLayout;
	private static boolean firstRun;
	private static String menuTitle;
	private static String defaultTitle;
	public static Item selectedItem;
	// ===== 데이터 테이블 =====
	private static int[] hitBoxes;
	private static int[][] entityTable;
	private static int[] objectKeys;
	private static short[] colOffsets;
	private static int[] itemTable;

	private static void drawMap(Graphics g) {
		int tileW = GameUtils.getSpriteWidth(facing);
		int tileH = GameUtils.getSpriteHeight(facing);
		int actorIdx = firstActor;

		short[][] layer0 = mapLayers[0];
		short[][] layer1 = mapLayers[1];
		int camPxNegX = GameUtils.screenWidth / 2 - cameraX;
		int camPxNegY = GameUtils.screenHeight / 2 - cameraY;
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
		int endCol = Math.min(mapCols, startCol + GameUtils.screenWidth / 12 + 2);
		int endRow = Math.min(mapRows, startRow + GameUtils.screenHeight / 12 + 3);
		// 불릿/엔티티를 그릴 화면 주변 영역 (픽셀 단위)
		int topY = (startRow - 2) * 12;
		int leftX = (startCol - 3) * 12;
		int rightX = (endCol + 3) * 12;
		int bottomY = (endRow + 4) * 12;
		int leftFixed = leftX << 4;
		int rightFixed = rightX << 4;

		for (int i = firstActor; i <= gridSize; i++) entities[i].visible = false;

		GameUtils.setFontIndex(g, 0);

		// 타일 레이어 0과 1 렌더링
		int screenY = camPxNegY;
		for (int row = startRow; row < endRow; row++) {
			short[] tileRow = layer0[row];
			short[] tileRow1 = layer1[row];
			byte[] flagRow = tileFlags[row];
			int screenX = camPxNegX;
			for (int col = startCol; col < endCol; col++) {
				if ((flagRow[col] & 0x040) != 0) {
					short tileNum;
					if ((tileNum = tileRow[col]) != -1) {
						GameUtils.drawTiledSprite(g, screenX, screenY, facing, tileNum);
					}
					short tileNum1;
					if ((tileNum1 = tileRow1[col]) != -1 && (flagRow[col] & 0x087) == 0) {
						GameUtils.drawTiledSprite(g, screenX, screenY, facing2, tileNum1);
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
						if ((tileFlags[y / 12][x / 12] & 0x40) != 0) {
							GameUtils.drawSpriteCell(g, x - cameraX + GameUtils.screenWidth / 2, y - cameraY + GameUtils.screenHeight / 2, bullets[off + 3], bullets[off + 4]);
						}
						continue;
					}
					break;
				}
			}
		}

		int ii = actorCount;
		while (--ii >= 0) {
			Unit actor;
			(actor = actors[ii]).visible = false;
			actor.draw(g);
		}

		// 상위 타일과 엔티티를 행 단위로 겹쳐 그리기
		screenY = camPxNegY;
		int maxRow = endRow + 6;
		for (int row = startRow; row < maxRow; row++) {
			byte[] tileRow2 = row < mapRows ? tileFlags[row] : null;
			int screenX = camPxNegX;
			for (int col = startCol; col < endCol; col++) {
				if (tileRow2 == null || (tileRow2[col] & 0x020) != 0) {
					boolean hidden = tileRow2 != null && (tileRow2[col] & 0x080) != 0;
					int aboveStart = hidden ? 2 : 1;
					int level = 6;
					while (--level >= aboveStart) {
						int r;
						if ((r = row - level) >= 0 && r < mapRows) {
							short tv = layer1[r][col];
							if ((tileFlags[r][col] & 7) == level && tv != -1 && (tileRow2[col] & 0x40) != 0) {
								GameUtils.drawTiledSprite(g, screenX, screenY - level * tileH, facing2, tv);
							}
						}
					}
					if (hidden) {
						GameUtils.drawTiledSprite(g, screenX, screenY - tileH * 0, facing2, 21);
						GameUtils.drawTiledSprite(g, screenX, screenY - tileH * 1, facing2, 20);
					}
				}
				screenX += tileW;
			}

			int low = row << 20 | startCol - 4 << 4;
			int high = row << 20 | 0xf0000 | endCol + 4 << 4;

			while (entities[actorIdx] != null && entities[actorIdx].packedKey < low) {
				actorIdx++;
			}
			GameEntity ent;
			while ((ent = entities[actorIdx]) != null && ent.packedKey < high && actorIdx < entityCount) {
				if (ent.posX > leftFixed && ent.posX < rightFixed && tileRow2 != null
						&& (tileRow2[ent.tileX] & 0x040) != 0
						&& ((tileRow2[ent.tileX] & 0x080) == 0 || ent.kind == 9)) {
					ent.draw(g);
				}
				actorIdx++;
			}
			screenY += tileH;
		}
	}

	private static void closeDialog(int index) {
		int flags = 12288;
		int state = 6;

		if (index == -1) {
			if (battleEntity != null) {
				battleEntity.stateBits |= 0x40000000;
				battleEntity.setSprite(11);

				removeEntity(battleEntity);
				flags = -1;
			}
			state = 5;
		} else {
			spawnMonsters();
			if (battleEntity != null) {
				battleEntity.setSprite(12);
			}
		}

		applyFlags();
		startStage(state, flags);
		battleEntity = null;
	}

	private static void drawBattleBars(Graphics g, int mode, int step) {
		int fontIndex = GameUtils.getInt(32);
		GameUtils.setFontIndex(g, fontIndex);

		int barHeight;
		int yStart = centerOffset(barHeight = GameUtils.screenHeight / 10);
		int h = barHeight * 3 / 4;
		int i = battleUnits.length;

		while (--i >= 0) {
			int[] b = battleUnits[i];
			int y = yStart + b[0] * barHeight - h / 2;
			int x1 = b[4];
			int w = b[1];
			int value = barColors[b[3]];
			switch (mode) {
				case 5:
					value = GameUtils.fadeColor(value, fontIndex, step, 10);
					break;
				case 6:
					value = GameUtils.fadeColor(value, fontIndex, step, 10);
					break;
				default:
					break;
			}

			int j = 14;
			while (--j >= 5) {
				g.setColor(GameUtils.fadeColor(value, fontIndex, j - 5, 10));
				g.fillRect(b[j] * GameUtils.screenWidth / 1000, y, w * GameUtils.screenWidth / 1000, h);
			}
			g.setColor(value);
			g.fillRect(x1 * GameUtils.screenWidth / 1000, y, w * GameUtils.screenWidth / 1000, h);
		}

		g.setColor(0xff00);
		int arrowY;
		if ((arrowY = yStart + battleTargetY * barHeight / 100 - 2) > GameUtils.screenHeight)
		{
			arrowY -= GameUtils.getSpriteHeight(191) + 2;
		}

		GameUtils.drawSpriteFrame(g, battleDelay * GameUtils.screenWidth / 1000 - 2, arrowY, 191, 0, 3);

		GameUtils.drawNumber(g, GameUtils.screenWidth / 2, 5, bonusScore / 1000, 17, -1);
	}

	private static void initMenu(int initialState, int initialCursor) {
		menuCols = 4;
		jumpPower = 2;
		cooldowns = new int[menuCols * jumpPower << 2];
		for (int i = menuCols * jumpPower; --i >= 0; ) {
			int j = i << 2;
			cooldowns[j + 2] = -1;
			cooldowns[j + 3] = -1;
		}
		setMenuState(7);
		applyFlags();
	}

	private static void selectFirstSlot() {
		for (int i = menuCols * jumpPower; --i >= 0; ) {
			if (getMenuSlotField(i, 0) != 0) {
				cursor = i;
				return;
			}
		}
		cursor = 0;
	}

	private static void clearMenu() {
		for (int i = menuCols * jumpPower; --i >= 0; )
			GameUtils.releaseString(cooldowns[(i << 2) + 2]);

		cooldowns = null;
		setMenuState(0);
	}

	private static void setMenuSlot(int i, int kind, int index) {
		if (i >= menuCols * jumpPower) {
			return;
		}
		int j = i << 2;

		StringBuffer sb = new StringBuffer();
		int icon = -1;

		switch (kind) {

			case 2:
			{
				Item item;
				icon = (item = (Item) currentUnit.items.elementAt(index)).data[2];
				sb = sb.append(item.name).append(' ').append('(').append(item.quantity).append(')');
				break;
			}

			case 3:
				icon = (getUnitStat(index, 1) << 16) | 189;
				sb = sb.append(GameUtils.getString(getUnitStat(index, 0)));
				switch (getUnitStat(index, 11)) {
					case 0:
						break;
					case 1:
						sb = sb.append(' ').append('(').append(Unit.getStock(index)).append(')');
						break;
					default:
						sb = sb.append(' ').append('(').append(Unit.stock[index]).append(' ').append('/').append(' ').append(Unit.stockCounts[index]).append(')');
						break;
				}
				break;

			case 4:
				icon = getRecordField(index, 2);
				sb = sb.append(GameUtils.getString(getRecordField(index, 0))).append(' ').append('(').append(1).append('/').append(1).append(')');
				break;

			default:
				break;
		}
		cooldowns[j] = kind;
		cooldowns[j + 1] = index;
		cooldowns[j + 2] = GameUtils.internString(sb.toString(), false);
		cooldowns[j + 3] = icon;
	}

	private static int getMenuSlotField(int i, int field) {
		return cooldowns[(i << 2) + field];
	}

	private static void updateMenuTitle() {
		String s;
		switch (getMenuSlotField(cursor, 0)) {
			case 0:
				s = defaultTitle;
				break;
			default:
				s = GameUtils.getString(getMenuSlotField(cursor, 2));
				break;
		}
		if (menuTitle == null || !menuTitle.equals(s)) {
			menuTitle = s;
			firstRun = true;
		}
	}

	private static void selectMenuSlot(int i) {
		cursor = (byte) i;
		int parameter = getMenuSlotField(i, 1);
		switch (getMenuSlotField(i, 0)) {
			case 1:
				handleAction(parameter, 0);
				return;

			case 2:
				selectedItem = (Item) currentUnit.items.elementAt(parameter);
				clearMenu();
				break;

			case 3:
				if (currentUnit.hasFlag(parameter) && (getUnitStat(parameter, 11) == 0 || Unit.hasStock(parameter))) {
					currentUnit.assign((byte) 3, parameter);
					clearMenu();
					return;
				}
				break;

			default:
				break;
		}
	}

	private static void drawMenu(Graphics g, boolean showTitle) {
		GameUtils.clearBackground(g);

		int w = GameUtils.getFrameWidth(189, 0);
		int h = GameUtils.getFrameHeight(189, 0);
		int x1 = menuCols * (w + 5) + 5;
		int y1 = jumpPower * (h + 5) + h / 2 + 5;
		int fontH = GameUtils.getFontHeight(0);
		int x0 = (GameUtils.screenWidth - x1) / 2;
		int x2 = (GameUtils.screenWidth + x1) / 2;
		int y0 = GameUtils.screenHeight - y1;
		int yTitle = GameUtils.screenHeight - y1 - fontH * 3 / 2;
		int i2 = GameUtils.getSpriteWidth(186);
		int i3 = GameUtils.getSpriteHeight(182);
		int i4 = x2 + GameUtils.getFrameField(185, 5);
		int i5 = y0 + GameUtils.getSpriteHeight(183) + GameUtils.getFrameField(183, 6);
		int i6 = x0;
		g.setColor(0xffffff);
		g.fillRect(x0, y0, x1, y1);
		do {
			GameUtils.drawUiTile(g, x0, i5, 182);
			GameUtils.drawUiTile(g, x2, i5, 184);
		} while ((i5 += i3) < GameUtils.screenHeight);
		do {
			GameUtils.drawUiTile(g, i6, y0, 186);
		} while ((i6 += i2) < i4);
		GameUtils.drawUiTile(g, x0, y0, 183);
		GameUtils.drawUiTile(g, x2, y0, 185);
		GameUtils.drawUiTile(g, GameUtils.screenWidth / 2, y0, 187);

		int ix = x0 + 5, iy = y0 + 5 + h / 2;
		for (int i = 0; i < menuCols * jumpPower; i++) {
			if (i == menuCols * jumpPower / 2) {
				ix = x0 + 5;
				iy += h + 5;
			}
			GameUtils.drawSpriteCell(g, ix + w / 2, iy + h / 2, 188, i == cursor ? 1 : 0);
			int kind = getMenuSlotField(i, 0);
			int index = getMenuSlotField(i, 1);
			int iconId = getMenuSlotField(i, 3);
			boolean isValid = true;
			switch (kind) {
				case 0:
					iconId = 0xb4 | GameUtils.getSpriteField(i >= 4 ? i + 2 : i + 1, 0) << 16;
				case 4:
					isValid = true;
					break;

				case 2:
				{
					Item item = (Item) currentUnit.items.elementAt(index);
					isValid = item != null && item.quantity > 0;
					break;
				}

				case 3:
					isValid = currentUnit.hasFlag(index) && (getUnitStat(index, 11) == 0 || Unit.hasStock(index));
					break;

				default:
					break;
			}
			if (iconId != -1 && (iconId & 0xffff) != 0) {
				GameUtils.drawSpriteFrame(g, ix + w / 2, iy + h / 2, iconId & 0xffff, iconId >> 16 & 0xffff, 3);
			}
			if (!isValid) {
				g.setColor(0xcccccc);
				GameUtils.drawFrameBox(g, ix, iy, w - 1, h - 1);
			}
			ix += w + 5;
		}

		if (showTitle) {
			if (firstRun) {
				titleLayout = GameUtils.layoutText(null, menuTitle, 0, (GameUtils.screenWidth - x1) / 2, yTitle, x1, yTitle + GameUtils.getFontHeight(0), 3, 0, GameUtils.getInt(16), GameUtils.getInt(17));
				firstRun = false;
			}
			int wTitle = x1 + 10;
			int hTitle = fontH + 10;
			x0 = (GameUtils.screenWidth - x1) / 2 - 5;
			y0 = yTitle - hTitle / 2;
			g.setColor(0xffffff);
			g.fillRect(x0, y0, wTitle, hTitle);
			g.setColor(0x000000);
			g.drawRect(x0 + 1, y0 + 1, wTitle - 3, hTitle - 3);
			GameUtils.drawMenuLabel(g, titleLayout, menuTitle, 0);
		}
	}

	// region 17.2 데이터 로딩
	private static void readEntityData(DataInputStream in) throws IOException {
		short count = in.readShort();
		objectKeys = new int[count];
		colOffsets = new short[count];
		for (int i = 0; i < count; i++) {
			objectKeys[i] = (in.readByte() << 16) | in.readShort();
			colOffsets[i] = in.readShort();
		}

		count = in.readShort();
		hitBoxes = new int[count * 5];
		for (int i = 0; i < count * 5; ) {
			hitBoxes[i++] = GameUtils.makeFlags(in.readByte(), in.readByte(), in.readByte());
			hitBoxes[i++] = in.readByte();
			hitBoxes[i++] = in.readByte();
			hitBoxes[i++] = in.readByte();
			hitBoxes[i++] = in.readByte();
		}

		in.readShort();
		entityTable = new int[count = in.readShort()][];
		for (int i = 0; i < count; i++) {
			short s0, s1, s2, s3, s4, s5, s6, s7;
			int[] flist = entityTable[i] = new int[16];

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
			flist[9] = bit == -1 ? 0 : 1 << bit;
			flist[10] = in.readByte();
			flist[11] = in.readShort();
		}
	}

	public static int lowestSetBit(int i) {
		int j = 0;
		for (; j < 24; j++) {
			if ((i & 1) == 1) {
				return j;
			}
			i >>= 1;
		}
		return -1;
	}

	public static int getSpriteData(int row, int col) {
		return hitBoxes[row * 5 + col];
	}

	private static Item findRecordByType(int type) {
		int i = entityTable.length;
		while (--i >= 0) {
			int[] a;
			if ((a = entityTable[i])[8] == 2 && a[11] == type) {
				return createItem(i);
			}
		}
		return null;
	}

	// 조건에 맞는 레코드 중 하나를 무작위로 선택
	public static Item findRecordByFlags(int flags) {
		int selectedIndex = 0;
		for (int pass = 0; pass < 2; pass++) {
			int i = entityTable.length;
			while (--i >= 0) {
				int[] a = entityTable[i];
				if ((flags & a[9]) != 0
						&& (a[8] != 4 || 1 < getRecordField(a[11], 12)))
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
				selectedIndex = GameUtils.randomSetBitIndex(selectedIndex) + 1;
			}
		}
		return null;
	}

	public static Item readItem(DataInputStream in) {
		try {
			Item item;
			(item = createItem(in.readInt())).quantity = (short) in.readByte();
			return item;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public static Item createItem(int id) {
		Item item = new Item();
		item.id = id;
		item.data = entityTable[id & 0xFFFF];
		item.name = GameUtils.getString(item.data[0]);
		return item;
	}

	// region 18.1 데이터 로딩
	private static void readUnitStats(DataInputStream in) throws IOException {
		in.readShort();
		short count;
		itemTable = new int[(count = in.readShort()) * 15];
		for (int i = 0; i < count; i++) {
			int j = i * 15;
			itemTable[j + 0] = in.readInt();
			itemTable[j + 1] = in.readShort();
			itemTable[j + 2] = in.readByte();
			itemTable[j + 3] = in.readByte();
			itemTable[j + 4] = in.readShort();
			itemTable[j + 5] = in.readByte();
			itemTable[j + 6] = in.readByte();
			itemTable[j + 7] = in.readByte();
			itemTable[j + 8] = in.readByte();
			itemTable[j + 9] = in.readByte();
			itemTable[j + 10] = in.readUnsignedByte();
			itemTable[j + 11] = in.readByte();
			itemTable[j + 12] = in.readShort();
			itemTable[j + 13] = in.readShort();
			itemTable[j + 14] = in.readByte();
		}
	}

	public static int getUnitStat(int id, int index) {
		try
		{
			return itemTable[id * 15 + index];
		}
		catch (Throwable e1)
		{
			return -1;
		}
	}

}
