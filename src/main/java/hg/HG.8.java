package hg;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

import unnamed.GameEntity;
import unnamed.GameUtils;
import unnamed.Unit;

public class HG extends MIDlet implements Runnable {
    public static HG instance;
    public static int state;
    private static boolean flag;
    private static int counter;
    private static int timer;
    private static int frame;
    private static byte mode;
    private static int cursor;
    private static int selection;
    private static byte subMode;
    private static String[] texts;
    private static int total;
    private static boolean option;
    private static int[] damageTable;
    public static int[] levelTable;
    private static int activeFlags;
    private static int pending;
    public static short[][] tileTable;
    public static Unit player;
    private static int entityCount;
    private static GameEntity[] entities;
    private static short[] bullets;
    private static int bulletCount;
    private static int elapsed;
    public static Object[][] stateSlots;
    private static short[][][] mapLayers;
    public static byte[][] tileFlags;
    public static int[] levelInfo;
    public static short mapWidth;
    public static short mapHeight;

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
                seed = GameUtils.getInt(Integer.MAX_VALUE);
            }
            GameUtils.seedRandom((long) seed);
            DataInputStream dd;
            (dd = new DataInputStream(GameUtils.openStream("/dd"))).readShort();
            short stageCount = dd.readShort();
            int skip = stageIdx;
            while (--skip >= 0) {
                dd.skip(dd.readShort());
            }
            dd.readShort();
            (levelInfo = new int[25])[2] = dd.readInt();
            levelInfo[0] = 1;
            levelInfo[1] = stageIdx;
            levelInfo[3] = variant;
            levelInfo[5] = seed;
            levelInfo[22] = -1;
            byte layoutKind = dd.readByte();
            int statBonus = damageTable[player.statIndices[7]];
            levelInfo[6] = dd.readByte() + statBonus;
            levelInfo[7] = dd.readByte();
            levelInfo[4] = dd.readByte();
            int gridW = levelInfo[12] = GameUtils.randomBetween(dd.readByte(), Math.min(dd.readByte(), 99));
            int gridH = levelInfo[13] = GameUtils.randomBetween(dd.readByte(), Math.min(dd.readByte(), 99));
            byte primaryStyle = (byte) (levelInfo[14] = dd.readByte());
            byte secondaryStyle = (byte) (levelInfo[15] = dd.readByte());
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
                if (minVariant <= variant && maxVariant >= variant) {
                    int slot = fixedCount + placedCount;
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
                if (itemVariant == variant) {
                    levelInfo[22] = itemLevel;
                }
            }
            for (int k = stageIdx + 1; k < stageCount; k++) {
                dd.skip(dd.readShort());
            }
            readTileProps(dd, dataMask);
            int cellW = levelInfo[8];
            int cellH = levelInfo[9];
            int padW = levelInfo[10];
            int padH = levelInfo[11];
            setVariable(2, -1);
            setVariable(3, -1);
            setVariable(4, -1);
            int weightTotal = 0;
            int attr = 7;
            while (--attr >= 0) {
                weightTotal += 3 - player.getAttribute(attr);
            }
            if (weightTotal != 0) {
                int chosen = -1;
                Vector primary = new Vector<>();
                Vector secondary = new Vector<>();
                int roll = GameUtils.getInt(weightTotal);
                for (int k = 0; k < 7; k++) {
                    int weight = 3 - player.getAttribute(k);
                    if (roll < weight) {
                        chosen = k;
                        break;
                    }
                    roll -= weight;
                }
                if (chosen != -1) {
                    int primaryCount = dd.readShort();
                    while (--primaryCount >= 0) {
                        int key = GameUtils.makeFlags(dd.readByte(), dd.readByte(), dd.readByte());
                        short mask = dd.readShort();
                        if ((mask & 1 << chosen) != 0) {
                            primary.addElement(new Integer(key));
                        }
                    }
                    int secondaryCount = dd.readShort();
                    while (--secondaryCount >= 0) {
                        int key = GameUtils.makeFlags(dd.readByte(), dd.readByte(), dd.readByte());
                        short mask = dd.readShort();
                        if ((mask & 1 << chosen) != 0) {
                            secondary.addElement(new Integer(key));
                        }
                    }
                    setVariable(2, chosen);
                    setVariable(3, 327733 + chosen * 3 + player.getSlotLevel(chosen));
                    setVariable(4, secondary.size() == 0 ? 0 : ((Integer) secondary.elementAt(GameUtils.getInt(secondary.size()))).intValue());
                }
            }
            GameUtils.applyTileSet(getVariable(3));
            GameUtils.applyTileSet(getVariable(4));
            dd.close();
            DataInputStream dr;
            (dr = new DataInputStream(GameUtils.openStream("/dr"))).readShort();
            short roomCount;
            long[] roomEdges = new long[roomCount = dr.readShort()];
            short[] roomPadding = new short[roomCount];
            short[] roomMasks = new short[roomCount];
            short[] roomFlags = new short[roomCount];
            byte[][] roomData = new byte[roomCount][];
            for (int r = 0; r < roomCount; r++) {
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
                    size -= 2;
                    roomPadding[r] = dr.readShort();
                    roomData[r] = new byte[size];
                    dr.read(roomData[r], 0, size);
                } else {
                    dr.skip(size);
                }
            }
            dr.close();
            mapWidth = (short) ((gridW + 1) * cellW);
            mapHeight = (short) ((gridH + 1) * cellH);
            stateSlots[1] = null;
            unloadLevel();
            entities = null;
            bullets = null;
            bulletCount = 0;
            mapLayers = null;
            tileFlags = null;
            System.gc();
            Unit.releaseResources();
            int[][] grid;
            buildGrid(grid = new int[gridH + 2][gridW + 2], levelInfo, layoutKind, secondaryStyle, primaryStyle);
            setLoadProgress(10);
            placeExtras(grid, levelInfo, extraKind);
            setLoadProgress(15);
            int slot = fixedCount + placedCount;
            placeLoop: while (--slot >= 0) {
                int roomW = 0;
                int roomH = 0;
                int bestX = -1;
                int bestY = -1;
                int bestCost = Integer.MAX_VALUE;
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
                    roomW = (recordWidth(data) - (roomPadding[room] >>> 4 & 0xf) - (roomPadding[room] >>> 12 & 0xf) + padW) / cellW;
                    roomH = (recordHeight(data) - (roomPadding[room] & 0xf) - (roomPadding[room] >>> 8 & 0xf) + padH) / cellW;
                    targetX = placements[slot] >> 24;
                    targetY = placements[slot] << 8 >> 24;
                    placeKind = placements[slot] & 0xf;
                    if (targetX < 0) {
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
                            int w = (recordWidth(candidate) - (roomPadding[r] >>> 4 & 0xf) - (roomPadding[r] >>> 12 & 0xf) + padW) / cellW;
                            int h = (recordHeight(candidate) - (roomPadding[r] & 0xf) - (roomPadding[r] >>> 8 & 0xf) + padH) / cellW;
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
                            candidates = GameUtils.getInt(candidates) + 1;
                        }
                    }
                }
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
                            int door = (int) (edges >>> (dir << 4) >>> (((dir & 1) == 0 ? ex : ey) << 1)) & 3;
                            int cell = grid[y + ey][x + ex];
                            int nextIsRoom = (grid[y + ey + directionDy(dir)][x + ex + directionDx(dir)] & 0xf00) == 256 ? 1 : 0;
                            switch (cell & 0xf00000) {
                                case 1048576:
                                    continue candidateLoop;
                                default:
                                    if ((cell & 0xf0) == 0 && (!GameUtils.testBit(door, 1) || nextIsRoom != 0)) {
                                        if (GameUtils.testBit(door, 0)) {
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
                            if (cost != 0) {
                                if (placeKind != 0 && targetX == 0 && targetY == 0) {
                                    int otherX = slot == specialSlot ? secondX : firstX;
                                    int otherY = slot == specialSlot ? secondY : firstY;
                                    int max;
                                    if (otherX != -1 && otherY != -1 && (max = Math.max(Math.abs(x - otherX),
                                            Math.abs(y - otherY))) < (gridW + gridH) / 4) {
                                        cost += max * distCost;
                                    }
                                }
                                if (randomCost > 0) {
                                    cost += GameUtils.getInt(randomCost);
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
                            if (!GameUtils.testBit((int) (edges >>> (dir << 4) >>> (((dir & 1) == 0 ? ex : ey) << 1)) & 3, 0)) {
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
                            if (!GameUtils.testBit((int) (sideEdges >>> (((dir & 1) == 0 ? ex : ey) << 1)) & 3, 0)) {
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
            if (regionCount > 1) {
                assignRegions(grid, levelInfo, regionItems, regionIds, regionArg1, regionArg2, regionCount, fixedCount, firstX, firstY, secondX, secondY);
            }
            clearLayers();
            mapLayers = new short[2][mapHeight][mapWidth];
            tileFlags = new byte[mapHeight][mapWidth];
            for (int layer = 0; layer < 3; layer++) {
                DataInputStream dp;
                (dp = new DataInputStream(GameUtils.openStream(new StringBuffer().append("/dp").append(layer).toString())))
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
                        stampTiles(1, tileData, tileKinds, col * cellW, row * cellH, cellW, cellH, shape, levelInfo, null, null, layer == 0 ? 0 : 2);
                    }
                }
                int bx = mapWidth;
                while (--bx >= 0) {
                    tileFlags[0][bx] = 12;
                    tileFlags[mapHeight - 1][bx] = 12;
                }
                int by = mapHeight;
                while (--by >= 0) {
                    tileFlags[by][0] = 12;
                    tileFlags[by][mapWidth - 1] = 12;
                }
            }
            setLoadProgress(30);
            int[] objectArgs = new int[3];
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
                                if (q < fixedCount && region > 0 && regionItems[region] != 0) {
                                    objectArgs[1] = regionItems[region];
                                    regionItems[region] = 0;
                                }
                                objectArgs[0] = room;
                                objectIds[q] = placeObject(roomData[room], qx * cellW - cellW / 2 + padW / 2 - (roomPadding[room] >>> 12 & 0xf),
                                        qy * cellH - cellH / 2 + padH / 2 - (roomPadding[room] & 0xf), levelInfo, objectArgs, null, 1);
                            }
                        }
                    }
                }
            }
            setLoadProgress(33);
            DataInputStream dpd;
            (dpd = new DataInputStream(GameUtils.openStream("/dpd"))).readShort();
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
                                    candidates = GameUtils.getInt(candidates) + 1;
                                }
                            }
                            propArgs[0] = chosenProp;
                            propArgs[2] = region;
                            placeObject(prop, col * cellW - recordWidth(prop) / 2 + offsetX + propOffsetX[chosenProp],
                                    row * cellH - recordHeight(prop) / 2 + offsetY + propOffsetY[chosenProp], levelInfo, propArgs, null, 2);
                        }
                    }
                }
            }
            int n = entityCount;
            while (--n >= 0) {
                GameEntity entity;
                if ((entity = entities[n]).type == 9) {
                    int cw = levelInfo[8];
                    int ch = levelInfo[9];
                    int ex = (entity.x + directionDx(entity.direction) * 3 + cw / 2) / cw;
                    int ey = (entity.y + directionDy(entity.direction) * 3 + ch / 2) / ch;
                    int back = (entity.direction + 2) % 4;
                    grid[ey][ex] |= 16 << back;
                    grid[ey + directionDy(back)][ex + directionDx(back)] |= 16 << entity.direction;
                }
            }
            addEntity((GameEntity) player);
            player.setMode((byte) 2);
            addEntity(new GameEntity((byte) 1, 255, 255));
            initEntities();
            Unit.clearCache();
            System.gc();
            Runtime.getRuntime().totalMemory();
            Runtime.getRuntime().freeMemory();
            grid[firstY][firstX] &= ~0xf00000;
            grid[firstY][firstX] |= 0x200000;
            grid[secondY][secondX] &= ~0xf00000;
            grid[secondY][secondX] |= 0x200000;
            buildMapCache(mapWidth, mapHeight, mapLayers, tileFlags);
            Object[] saved = new Object[10];
            stateSlots[1] = saved;
            saved[0] = mapLayers;
            saved[1] = tileFlags;
            saved[6] = levelInfo;
            saved[9] = extraData;
            saved[2] = entities;
            saved[3] = new Integer(entityCount);
            saved[4] = bullets;
            saved[5] = new Integer(bulletCount);
            saved[7] = new int[]{player.savedX, player.savedY};
            saved[8] = grid;
            entities = null;
        } catch (Throwable t) {
            // a failed load leaves the level unbuilt
        }
    }
}
