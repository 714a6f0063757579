package hg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.Chest;
import unnamed.Menu;
import unnamed.GameEntity;
import unnamed.Unit;
import unnamed.GameUtils;

public class HG extends MIDlet implements Runnable {
    public static HG instance;
    private static boolean running;
    private static int screenState;
    private static int nextState;
    private static int stateTimer;
    private static int frameCounter;
    private static boolean paused;
    private static byte[] recordData;
    private static int keyStates;
    private static int keyPressed;
    public static short[][] entityTypes;
    public static short[][] animationData;
    private static short[] remapTable;
    public static byte[][] pixelData;
    public static Unit player;
    private static int entityCount;
    private static GameEntity[] entities;
    private static int loadStep;
    private static String[] messageLines;
    private static int fadeTime;
    public static Object[][] stages;
    public static byte currentStage;
    public static byte[][] cellFlags;
    public static int[] stageInfo;
    public static short mapWidth;
    public static short mapHeight;
    private static int menuIndex;
    private static int listItemCount;
    private static int[][] itemTable;

    // Runs the action bound to the given code.
    private static void handleAction(long longK) {
        if (longK == 407941L) {
            int choice = ((int[]) stages[1][6])[0];
            int cost = ((int[]) stages[1][6])[1];
            int level = ((int[]) stages[1][6])[3];
            if (choice == 1) {
                level++;
                sendCommand(3, cost | (level << 16), 0);
            }
        } else if (longK == 407939L) {
            int choice = ((int[]) stages[1][6])[0];
            int cost = ((int[]) stages[1][6])[1];
            int level = 0;
            if (choice == 1) {
                cost++;
                sendCommand(3, cost, 0);
            } else {
                sendCommand(3, level, 0);
            }
        } else if (longK == 5793591L) {
            try {
                Menu menu = new Menu();
                DataInputStream in = new DataInputStream(menu.getClass().getResourceAsStream("/dd"));
                in.readShort();
                short count = in.readShort();
                for (int pos = 0; pos < count; pos++) {
                    short bucket = in.readShort();
                    int id = in.readInt();
                    in.skip(bucket - 4);
                    menu.addItemData(201, id, 0x2003, pos);
                }
                menu.rightSoftkey = 0x1005;
                menu.leftSoftkeyType = 2;
                openMenu(menu);
                refresh(false);
            } catch (Exception ignored) {
            }
        } else if (longK == 5644931L) {
            int[] stage;
            if ((stage = stageInfo) != null) {
                String s = new StringBuffer().append(GameUtils.getText(stage[2])).append('@').append(player.tileX).append(':').append(player.tileY).append('\n').append("Seed: ").append(stage[5]).toString();
                Menu.showText(GameUtils.encodeText(s), -1, 0x1005);
                refresh(false);
            }
        } else if (longK == 2455061029L) {
            if ((player.attributes & 0x60) == 0) {
                player.attributes |= 0x60;
                player.recalcFlags();
            } else {
                player.attributes &= ~0x60;
            }
        } else if (longK == 9234187075L) {
            if ((player.attributes & 0x4000) == 0) {
                player.attributes |= 0x4000;
            } else {
                player.attributes &= ~0x4000;
            }
        } else if (longK == 963995447L) {
            prepareCells();
        } else if (longK == 126232873L) {
            player.effectiveAttributes[4] += 10;
        }
        if ((longK & 0xfffff0L) == 7497760L) {
            int mask = 0;
            switch ((int) longK & 0xf) {
                case 7:
                    mask = 2;
                    break;
                case 9:
                    mask = 1;
                    break;
                default:
                    break;
            }
            for (int i = 0; i < itemTable.length; i++) {
                if ((itemTable[i][9] & mask) != 0) {
                    player.equipItem(createItem(i));
                }
            }
            return;
        }
        if (longK == 9216075623L) {
            if (player != null) {
                int choice = 14;
                while (--choice >= 0) {
                    int level = getUnitStat(choice, 11);
                    Unit.effectDurations[choice] = level > 1 ? level : 100;
                    Unit.effectLevels[choice] = level > 1 ? 9 : 0;
                    player.statusFlags |= 1 << choice;
                }
            }
        }
    }

    public static void showEntityMenu(GameEntity entity) {
        Menu menu = new Menu();
        menu.entity = entity;
        menu.setKind(46);
        openMenu(menu);
    }

    private static int centerOffset(int height) {
        int gap = GameUtils.screenHeight / 10;
        return ((GameUtils.screenHeight - (height * 6)) + gap) / 2;
    }

    private static void paintScreen(Graphics g) {
        switch (screenState) {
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
                drawOverlay(g, -1, 0);
                return;
            case 6:
                Menu.paintAll(g);
                return;
            case 7:
                drawMap(g);
                drawHud(g);
                drawMenu(g, true);
                return;
            case 9:
                Graphics g2 = g;
                int lh = GameUtils.getFontHeight(0);
                int totalH = (messageLines.length - 1) * lh;
                int y2 = (GameUtils.screenHeight - totalH) / 2;
                GameUtils.setFontIndex(g2, 0);
                int phase = 2000 - fadeTime;
                int c0 = GameUtils.interpolateColor(0, 16777215, phase, 2000);
                int c1 = GameUtils.interpolateColor(0, 8421504, phase, 2000);
                for (int i3 = 0; i3 < messageLines.length; i3++) {
                    GameUtils.drawText(g2, GameUtils.screenWidth / 2, y2, messageLines[i3], 0, 3, 1, c0, c1);
                    y2 += lh;
                }
                return;
            default:
                return;
        }
    }

    private static int measureItem(int index, int height) {
        int i = 0;
        switch (index) {
            case 0:
                if (height == 1) {
                    int h = GameUtils.getFrameHeight(189, 0);
                    int k = (listItemCount * (h + 5)) + (h / 2) + 5;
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
                if (height == 1) {
                    showMessage(GameUtils.getText(65551), 0, 2);
                    i = 10 + (messageLines.length << 1);
                    break;
                }
                break;
            case 3:
                if (height == 1) {
                    showMessage(GameUtils.getText(65549), 0, 2);
                    i = 10 + (messageLines.length << 1);
                    break;
                }
                break;
            case 4:
                i = height == 1 ? 8 : 0;
                break;
            case 5:
                i = height == 1 ? 10 : 0;
                break;
            case 6:
                i = 0;
                break;
        }
        return i;
    }

    private static void clearMenuItems(int itemCount) {
        switch (itemCount) {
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
        GameUtils.setFontIndex(g, 16777215);
        String title = GameUtils.getText(stageInfo[2]);
        if (stageInfo[0] == 1 && stageInfo[4] > 1) {
            title = new StringBuffer(title).append(' ').append(stageInfo[3] + 1).append('/').append(stageInfo[4]).toString();
        }
        String[] titleLines = GameUtils.wrapText(title, GameUtils.getFontIndex(0), GameUtils.screenWidth - 10);
        int i = 2;
        for (int i2 = 0; i2 < titleLines.length; i2++) {
            i += GameUtils.getFontHeight(0);
            GameUtils.drawText(g, GameUtils.screenWidth / 2, i2 * GameUtils.getFontHeight(0), titleLines[i2], 0, 17, 0, GameUtils.getInt(16), 0);
        }
        String[] lines = GameUtils.wrapText(new StringBuffer().append(GameUtils.getText(48)).append("\n").append(GameUtils.getText(49)).append(" ").append(GameUtils.getText(keyTextId(1))).toString(), GameUtils.getFontIndex(0), GameUtils.screenWidth - 10);
        int i3 = lines.length * GameUtils.getFontHeight(0);
        int y2 = i3 + 2;
        for (int i4 = 0; i4 < lines.length; i4++) {
            GameUtils.drawText(g, GameUtils.screenWidth / 2, (GameUtils.screenHeight - i3) + (i4 * GameUtils.getFontHeight(0)), lines[i4], 0, 17, 0, GameUtils.getInt(16), 0);
        }
        int topH = i + y2;
        int i5 = 0;
        int x2 = (GameUtils.screenWidth - mapWidth) / 2;
        int y3 = (GameUtils.screenHeight - mapHeight) / 2;
        int[][] grid = (int[][]) stages[currentStage][8];
        int[] info = (int[]) stages[currentStage][6];
        int gw = mapWidth;
        int gh = mapHeight;
        int f = 0;
        int h = 0;
        if ((mapWidth << 1) < GameUtils.screenWidth && (mapHeight << 1) < GameUtils.screenHeight - topH) {
            gw <<= 1;
            gh <<= 1;
            x2 = (GameUtils.screenWidth - gw) / 2;
            y3 = (GameUtils.screenHeight - gh) / 2;
            i5 = 1;
        }
        if (mapWidth > GameUtils.screenWidth || mapHeight > GameUtils.screenHeight - topH) {
            int dw = gw / 2;
            int dh = gh / 2;
            x2 = (GameUtils.screenWidth - dw) / 2;
            y3 = (GameUtils.screenHeight - dh) / 2;
            i5 = 2;
        }
        int tileW = info[8];
        int tileH = info[9];
        int tileXOfs = 0 + (tileW / 2);
        int tileYOfs = 0 + (tileH / 2);
        switch (i5) {
            case 1:
                tileW <<= 1;
                tileH <<= 1;
                break;
            case 2:
                tileW /= 2;
                tileH /= 2;
                break;
        }
        int x3 = x2 - tileW;
        int y4 = y3 - tileH;
        g.translate(x3, y4);
        int k = 0;
        int j = 0;
        for (int y5 = 0; y5 < grid.length; y5++) {
            int[] row = grid[y5];
            for (int x4 = 0; x4 < row.length; x4++) {
                int tile = row[x4];
                boolean solid = (tile & 536870912) != 0 && (tile & 3840) != 0;
                int px = (x4 * tileW) - (tileW / 2);
                int py = (y5 * tileH) - (tileH / 2);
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
                    int nx = x4 + directionDx(mask);
                    int ny = y5 + directionDy(mask);
                    if (solid || (nx >= 0 && nx < row.length && ny >= 0 && ny < grid.length && (grid[ny][nx] & 536870912) != 0 && (grid[ny][nx] & 3840) != 0)) {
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
        g.translate(-x3, -y4);
        int j2 = entityCount - 1;
        while (--j2 >= 0) {
            GameEntity ge = entities[j2];
            int mx = ge.tileX + tileXOfs;
            int my = ge.tileY + tileYOfs;
            if (mx < mapWidth && my < mapHeight && mx >= 0 && my >= 0 && (cellFlags[my][mx] & 16) != 0) {
                switch (ge.kind) {
                    case 16:
                        if (i5 == 1) {
                            mx <<= 1;
                            my <<= 1;
                        }
                        if (i5 == 2) {
                            mx /= 2;
                            my /= 2;
                        }
                        GameUtils.drawSpriteFrame(g, x3 + mx, y4 + my, ge.linkId, ge.timer);
                        continue;
                    default:
                        continue;
                }
            }
        }
        if (((System.currentTimeMillis() >> 9) & 1) == 1) {
            int ox = x3 + tileXOfs;
            int oy = y4 + tileYOfs;
            int px2 = 0;
            int py2 = 0;
            switch (i5) {
                case 1:
                    px2 = ox + (player.tileX << 1);
                    py2 = oy + (player.tileY << 1);
                    break;
                case 2:
                    px2 = ox + (player.tileX / 2);
                    py2 = oy + (player.tileY / 2);
                    break;
                default:
                    px2 = ox + player.tileX;
                    py2 = oy + player.tileY;
                    break;
            }
            GameUtils.drawIcon(g, px2, py2, 191, 0, 3);
        }
    }

    private static void loadTables() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(GameUtils.openResource("/do"));
            remapTable = new short[in.readShort() * 3];
            for (int i = 0; i < remapTable.length; i++) {
                remapTable[i] = in.readShort();
            }
            in.readShort();
            int rows = in.readShort();
            pixelData = new byte[rows][];
            for (int i2 = 0; i2 < rows; i2++) {
                int length = in.readShort();
                pixelData[i2] = new byte[length];
                in.read(pixelData[i2]);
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
        int height = info[17];
        for (int start = 0; start < remapTable.length; start++) {
            if (remapTable[start] == value && remapTable[start + 1] == height) {
                return remapTable[start + 2];
            }
        }
        return value;
    }

    private static void applyLevelState() {
        boolean[] usedTypes = new boolean[128];
        usedTypes[0] = true;
        GameUtils.clearSoundFlags();
        GameUtils.lockSpritesByFlag(268435455, false);
        GameUtils.lockSpritesByFlag(408, true);
        GameUtils.setFlag(getFrameValue(player.typeIndex, 3), true);
        int start = 2;
        while (--start >= 0) {
            if (stages[start] != null) {
                Object[] stage = stages[start];
                int[] info = (int[]) stage[6];
                GameEntity[] arr = (GameEntity[]) stage[2];
                short[] links = (short[]) stage[4];
                GameUtils.setFlag(info[17], true);
                GameUtils.setFlag(info[18], true);
                for (int i2 = 0; i2 < 32; i2++) {
                    if ((info[19] & (1 << i2)) != 0) {
                        GameUtils.armSoundGroup(i2);
                        break;
                    }
                }
                for (int i3 = 0; i3 < 32; i3++) {
                    if (GameUtils.testFlag(stageInfo[21], i3)) {
                        GameUtils.armSound(i3);
                    }
                    if (GameUtils.testFlag(stageInfo[20], i3)) {
                        GameUtils.armSound(i3 + 32);
                    }
                }
                int i4 = ((Integer) stage[3]).intValue();
                while (--i4 >= 0) {
                    GameEntity ge = arr[i4];
                    if (ge.typeIndex == -1) {
                        if (ge.routeData != null) {
                            for (int i5 = 0; i5 < ge.routeData.length; i5 += 6) {
                                GameUtils.setFlag(ge.routeData[i5 + 3], true);
                            }
                        } else if ((ge.attributes & 65536) != 0 && ge.linkId != -1) {
                            GameUtils.setFlag(ge.linkId, true);
                        }
                    } else {
                        usedTypes[ge.typeIndex] = true;
                    }
                    if (ge.animId != -1) {
                        GameUtils.setFlag(ge.animId, true);
                    }
                }
                byte[] data = (byte[]) stage[9];
                int zone = info[3];
                if (data != null) {
                    int k7 = data.length;
                    while (true) {
                        k7 -= 7;
                        if (k7 < 0) {
                            break;
                        }
                        byte type = data[k7];
                        if (zone >= data[k7 + 1] && zone <= data[k7 + 2] && pixelData[type][5] != -1) {
                            usedTypes[pixelData[type][5]] = true;
                        }
                    }
                }
                int i6 = 32;
                while (--i6 >= 0) {
                    if ((info[23] & (1 << i6)) != 0 && pixelData[i6][5] != -1) {
                        usedTypes[pixelData[i6][5]] = true;
                    }
                }
                int j = ((Integer) stage[5]).intValue();
                while (--j >= 0) {
                    GameUtils.setFlag(links[(j << 3) + 3], true);
                }
            }
        }
        int i7 = entityTypes.length;
        while (--i7 >= 0) {
            if (usedTypes[i7]) {
                GameUtils.armSound(getFrameValue(i7, 11));
                GameUtils.armSound(getFrameValue(i7, 12));
                GameUtils.armSound(getFrameValue(i7, 14));
                GameUtils.armSound(getFrameValue(i7, 13));
                GameUtils.armSound(getFrameValue(i7, 15));
                GameUtils.setFlag(getFrameValue(i7, 0), true);
                GameUtils.setFlag(getFrameValue(i7, 4), true);
                short[] m = animationData[i7];
                for (int i9 = 0; i9 < m.length; i9++) {
                    i9 += 6;
                    int i11 = m[i9];
                    while (--i11 >= 0) {
                        i9++;
                        short s;
                        if ((s = m[i9]) != -1) {
                            GameUtils.setFlag(s, true);
                        }
                    }
                }
            }
        }
        GameUtils.armSoundGroup(8);
        GameUtils.armSoundGroup(7);
        GameUtils.armSoundGroup(3);
    }

    // Writes the game into the given slot as numbered sections, each with its id and length.
    private static void saveGame(int slot) {
        saveCurrentState();
        Object[] stage = stages[1];
        int[] info = (int[]) stage[6];
        try {
            GameUtils.beginSave(slot);
            DataOutputStream out = GameUtils.openSaveStream(slot);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(info[2]);
            for (int id = 0; id < 10; id++) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                DataOutputStream sec = new DataOutputStream(buf);
                switch (id) {
                    case 1:
                        player.write(sec);
                        break;
                    case 2:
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
                                sec.writeByte(((row[cols] >>> 28) & 255));
                            }
                        }
                        break;
                    case 4:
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
                            if (ge.id != -1 && ge.kind != 2) {
                                ents[ge.id] = ge;
                            }
                        }
                        for (int idx = 0; idx < numEnt; idx++) {
                            if (ents[idx] != null && ents[idx].writeBase(byteOut)) {
                                if ((ents[idx].attributes & 128) != 0) {
                                    ents[idx].writeExtra(byteOut);
                                }
                                bits[idx / 8] = (byte) (bits[idx / 8] | (1 << (idx % 8)));
                            }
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
                            if (ge2.id == -1 && ge2.pixelRef != null && (ge2 instanceof Unit || (ge2.attributes & 0x1f020080) != 0)) {
                                int refIndex = -1;
                                int length = pixelData.length;
                                while (--length >= 0) {
                                    if (pixelData[length] == ge2.pixelRef) {
                                        refIndex = length;
                                        break;
                                    }
                                }
                                sec.writeByte(refIndex);
                                ge2.writeBase(sec);
                                ge2.writeExtra(sec);
                            }
                        }
                        sec.writeByte(-1);
                        break;
                    case 6:
                        writeVariables(sec);
                        break;
                    case 7:
                        sec.writeInt(player.posX);
                        sec.writeInt(player.posY);
                        sec.writeByte(player.direction);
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
                            if (ge3.id == -1 && (ge3 instanceof Chest) && ge3.kind == 7) {
                                sec.writeByte(1);
                                ge3.writeBase(sec);
                                ge3.writeExtra(sec);
                            }
                        }
                        sec.writeByte(-1);
                        break;
                }
                if (buf.size() > 0) {
                    out.writeShort(id);
                    out.writeShort(buf.size());
                    out.write(buf.toByteArray());
                }
            }
            out.writeShort(-1);
            GameUtils.finishSave();
        } catch (Throwable th) {
        }
    }
}
