package hg;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.GameEntity;
import unnamed.GameUtils;
import unnamed.Item;
import unnamed.Menu;
import unnamed.Player;
import unnamed.StartupThread;

public class HG extends MIDlet implements Runnable {
        public static HG instance;
        public static int tick;
        private static Canvas canvas;
        private static StartupThread startupThread;
        private static boolean paused;
        private static boolean running;
        private static int frameCounter;
        private static int frameTime;
        private static byte screenState;
        private static int keyPressed;
        private static int keyHeld;
        private static int keyReleased;
        private static int lastKeyCode;
        private static byte screenSubState;
        private static int stateTimer;
        private static boolean redrawAll;
        private long startTime = System.currentTimeMillis();
        private static int[] keyCodes;
        private static int[] keyStates;
        private static int[][] spriteTables;
        public static String[] texts;
        private static int viewX;
        private static int viewY;
        private static int viewMode;
        public static short[][] frameData;
        private static short[] levelScript;
        public static byte[][] spriteBytes;
        public static Player player;
        private static int entityCount;
        private static GameEntity[] entities;
        private static short[] triggers;
        private static int triggerCount;
        private static int fadeLevel;
        private static int fadeTarget;
        private static int scrollStepY;
        private static int scrollStepX;
        private static String[] messageLines;
        private static int messageY;
        private static int[][] floatingTexts;
        private static String[][] floatingTextLines;
        private static int time;
        public static Object[][] savedStates;
        public static byte savedStatesId;
        private static short[][][] tileLayers;
        public static byte[][] tileFlags;
        public static int[] gridConfig;
        public static short mapWidth;
        public static short mapHeight;
        public static byte areaWidth;
        public static byte areaHeight;
        private static byte ambience;
        private static byte tilesetId;
        private static int pendingAction;
        private static GameEntity cameraTarget;
        private static int[] cameraBounds;
        public static Item selectedItem;

        private static void drawHud(Graphics g) {
                int index = floatingTexts.length;
                while (--index >= 0) {
                        int[] text = floatingTexts[index];
                        int timer;
                        if ((timer = text[2]) != -1) {
                                int color = text[3];
                                int fadeColor = text[4];
                                if (color != fadeColor) {
                                        color = GameUtils.mixColor(fadeColor, color, timer, 15);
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
                int pulseSpeed = Math.max(2, 10 * Player.energy / Player.maxEnergy);
                int pulseFrame = 16923;
                if (pulseSpeed >= 3) {
                        pulseFrame -= 2;
                }
                if (pulseSpeed >= 6) {
                        pulseFrame -= 2;
                }
                GameUtils.drawSpriteFrame(g, 0, 0, 176, pulseFrame + tick / 100 % (pulseSpeed << 1) / pulseSpeed);
                GameUtils.drawSpriteFrame(g, GameUtils.screenWidth, 0, 176, 16913);
                int weapon = Player.stance == 3 ? Player.weapon : -1;
                int weaponIcon = -1;
                int ammoFrame = -1;
                int reserveFrame = -1;
                if (weapon != -1) {
                        int ammoSlots = getUnitStat(weapon, 11);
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
                                        GameUtils.drawNumber(g, GameUtils.screenWidth - 8, 33, Player.ammo[weapon], 10, 180);
                                } else {
                                        GameUtils.drawNumber(g, GameUtils.screenWidth - 8, 33, Player.ammo[weapon], 10, 180);
                                        if (reserveFrame != -1) {
                                                GameUtils.drawSpriteFrame(g, GameUtils.screenWidth, 0, 176, 16915);
                                                GameUtils.drawNumber(g, GameUtils.screenWidth - 3, 23, Player.reserveAmmo[weapon], 10, 180);
                                        }
                                }
                        }
                }
                // reload indicator
                if (Player.weapon != -1 && Player.stance == 3 && getUnitStat(Player.weapon, 11) > 1
                                && (Player.ammo[Player.weapon] == 0 || Player.reloading)) {
                        GameUtils.drawSpriteFrame(g, GameUtils.screenWidth / 2, GameUtils.screenHeight, 179, 16954);
                        if (Player.reloading) {
                                int barHeight = GameUtils.getFrameField(16955, 1);
                                int filled = barHeight * player.reloadTimer / getUnitStat(Player.weapon, 12);
                                g.setClip(GameUtils.getFrameField(16955, 4) + GameUtils.screenWidth / 2,
                                                GameUtils.getFrameField(16955, 5) + GameUtils.screenHeight,
                                                GameUtils.getFrameField(16955, 0), barHeight - filled);
                                GameUtils.drawSpriteFrame(g, GameUtils.screenWidth / 2, GameUtils.screenHeight, 179, 16955);
                                GameUtils.restoreClip(g);
                        }
                }
                if (player.health > 0) {
                        int barWidth = 12 * player.health / player.maxHealth - 1;
                        int step = GameUtils.getFrameWidth(176, 16916);
                        GameUtils.drawSpriteFrame(g, 4, 4, 176, 16916);
                        g.setClip(4, 4, barWidth, GameUtils.getFrameHeight(176, 16916));
                        int x = 5;
                        for (int i = 0; i < barWidth; i += step) {
                                GameUtils.drawSpriteFrame(g, x, 4, 176, 16917);
                                x += step;
                        }
                        GameUtils.restoreClip(g);
                        GameUtils.drawSpriteFrame(g, barWidth + 4, 4, 176, 16918);
                }
                if (player.activeEffect != null && player.activeEffect[0] == 0) {
                        short[] effect = player.activeEffect;
                        short remaining = effect[2];
                        int effectIcon = 0;
                        int effectBar = 0;
                        // blinks while little time is left
                        if (remaining > 10000 || (tick >> 10 & 1) == 0) {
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
                                int filled = barHeight * remaining / effect[3];
                                g.setClip(GameUtils.getFrameField(effectBar, 4) + GameUtils.screenWidth,
                                                GameUtils.getFrameField(effectBar, 5), GameUtils.getFrameField(effectBar, 0),
                                                barHeight - filled);
                                GameUtils.drawSpriteFrame(g, GameUtils.screenWidth, 0, 178, effectBar);
                                GameUtils.restoreClip(g);
                        }
                } else if (selectedItem != null && selectedItem.quantity > 0
                                && selectedItem.effectData[4] != -1) {
                        int sprite = selectedItem.effectData[4] & 0xffff;
                        int frame = selectedItem.effectData[4] >> 16 & 0xffff;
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
                        if (selectedItem != null && selectedItem.quantity > 0
                                        && selectedItem.effectData[5] != -1) {
                                int sprite = selectedItem.effectData[5] & 0xffff;
                                int frame = selectedItem.effectData[5] >> 16 & 0xffff;
                                GameUtils.drawSpriteAt(g, 0, GameUtils.screenHeight, sprite, frame, 36);
                        }
                }
        }

        private static void updateTimer() {
                if ((time -= 100) <= 0) {
                        time = GameUtils.randomInt(10, 30);
                        time *= 1000;
                        Vector channels = new Vector();
                        for (int i = 0; i < 32; ++i) {
                                if (GameUtils.testBit(gridConfig[21], i))
                                        channels.addElement(new Integer(i));
                                if (GameUtils.testBit(gridConfig[20], i))
                                        channels.addElement(new Integer(i + 32));
                        }
                        if (channels.size() > 0) {
                                GameUtils.tryPlaySound(((Integer) channels.elementAt(
                                                GameUtils.randomInt(0, channels.size() - 1))).intValue());
                        }
                }
        }

        private static Menu createMenu(int strSelect, int toggleValue, int strBack, int useFilter, int showAll) {
                Menu m = new Menu();
                m.screenType = 6;
                m.cancellable = false;
                m.setOption(103, toggleValue, 1);
                m.setOption(101, strSelect, 1);
                if (strBack != -1) {
                        m.leftSoftkey = strBack;
                        m.leftSoftkeyOption = 1;
                }
                if (showAll != -1) {
                        m.rightSoftkey = showAll;
                        m.leftSoftkeyType = 0;
                }
                if (useFilter != -1)
                        m.backItem = useFilter;
                m.width = 5;
                m.height = 5;
                m.marginTop = m.marginBottom = GameUtils.screenHeight / 6;
                m.layout(false);
                showMenu(m);
                return m;
        }

        // Loads map entry mapIndex of "/dm" into state slot 1.
        private static void loadLevel(int levelId, int mapIndex) {
                switchState(-1, true);
                DataInputStream dis = null;
                savedStates[1] = null;
                tileLayers = null;
                tileFlags = null;
                releaseEntities();
                entities = null;
                triggers = null;
                triggerCount = 0;
                System.gc();
                try {
                        prepareLoading();
                        dis = new DataInputStream(GameUtils.openResource("/dm"));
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
                                tileLayers = new short[layerCount - 1][][];
                                tileFlags = new byte[mapHeight][mapWidth];
                                readLayers(dis, tileLayers, tileFlags, mapWidth, mapHeight, layerCount, 0, 0);
                                readEntities(dis, 0, 0, gridConfig, null, null);
                                levelScript = null;
                        }
                        addEntity((GameEntity) player);
                        addEntity(new GameEntity((byte) 1, 255, 255));
                        for (int j = mapIndex + 1; j < mapCount; j++) {
                                dis.skip(dis.readShort());
                        }
                        readLayerConfig(dis, layerMask);
                        gridConfig[8] = mapWidth;
                        gridConfig[9] = mapHeight;
                        gridConfig[12] = 1;
                        gridConfig[13] = 1;
                        gridConfig[10] = 0;
                        gridConfig[11] = 0;
                        Object[] state = new Object[10];
                        savedStates[1] = state;
                        state[0] = tileLayers;
                        state[1] = tileFlags;
                        state[2] = entities;
                        state[3] = new Integer(entityCount);
                        state[4] = triggers;
                        state[5] = new Integer(triggerCount);
                        state[6] = gridConfig;
                        state[7] = new int[] { player.tileX, player.tileY };
                        entities = null;
                        markOccludedTiles(mapWidth, mapHeight, tileLayers, tileFlags);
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

        private static int readFirstPair(byte[] slice) {
                return GameUtils.packBytesLE(slice[0], slice[1]);
        }

        private static int readSecondPair(byte[] slice) {
                return GameUtils.packBytesLE(slice[2], slice[3]);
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
                if (savedStatesId != -1) {
                        savedStates[savedStatesId][2] = entities;
                        savedStates[savedStatesId][3] = new Integer(entityCount);
                        savedStates[savedStatesId][4] = triggers;
                        savedStates[savedStatesId][5] = new Integer(triggerCount);
                        savedStates[savedStatesId][7] = new int[] { player.tileX, player.tileY };
                }
        }

        private static void switchState(int index, boolean runScript) {
                if (index == -1 || savedStates[index] != null) {
                        if (savedStatesId != -1) {
                                saveCurrentState();
                                entities = null;
                        }
                        if ((savedStatesId = (byte) index) != -1) {
                                Object[] state = savedStates[savedStatesId];
                                tileLayers = (short[][][]) state[0];
                                tileFlags = (byte[][]) state[1];
                                gridConfig = (int[]) state[6];
                                entities = (GameEntity[]) state[2];
                                entityCount = ((Integer) state[3]).intValue();
                                triggers = (short[]) state[4];
                                triggerCount = ((Integer) state[5]).intValue();
                                areaWidth = (byte) gridConfig[8];
                                areaHeight = (byte) gridConfig[9];
                                ambience = (byte) gridConfig[17];
                                tilesetId = (byte) gridConfig[18];
                                mapWidth = (short) tileLayers[0][0].length;
                                mapHeight = (short) tileLayers[0].length;
                                player.setTilePosition(((int[]) state[7])[0], ((int[]) state[7])[1]);
                                String title = GameUtils.getText(gridConfig[2]);
                                if (gridConfig[0] == 1 && gridConfig[4] > 1) {
                                        title = new StringBuffer(title).append(' ').append(gridConfig[3] + 1).append('/')
                                                        .append(gridConfig[4]).toString();
                                }
                                showTitle(title);
                                player.velocityX = 0;
                                player.velocityY = 0;
                                centerCamera(player.posX, player.posY);
                                scrollStepX = 0;
                                scrollStepY = 0;
                                int i = entityCount;
                                while (--i >= 0) {
                                        GameEntity entity = entities[i];
                                        if (entity.type == 12) {
                                                activateEntity(entity);
                                        }
                                }
                                cameraTarget = player;
                                updateCamera(0, 0);
                                refreshView(true);
                                if (gridConfig[22] != -1 && runScript) {
                                        startLevelScript(gridConfig[22], gridConfig, true);
                                }
                                setTransition(0);
                        }
                }
        }

        public static void updateTerrainType() {
                int col = tileColumn(player.posX);
                int row = tileRow(player.posY);
                switch (((int[][]) savedStates[savedStatesId][8])[row][col] & 0xf00000) {
                        case 2097152:
                                GameUtils.setTerrainType(3);
                                return;
                        default:
                                GameUtils.setTerrainType(GameUtils.lowestBit(gridConfig[19]));
                                return;
                }
        }
}
