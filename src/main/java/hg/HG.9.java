package hg;
import java.util.Stack;
import javax.microedition.midlet.MIDlet;

import unnamed.GameUtils;
import unnamed.Unit;

public class HG extends MIDlet implements Runnable {

    static public HG instance;
    private static int SC;
    public static Unit u;
    public static int[] toc; // Ten array przechowuje tablice z konfiguracja obecnego ekranu/poziomu
    public static short swid; // szerokosc ekranu
    public static short si;

    // Bity komorki: 0-3 sciany, 4-7 przejscia, 8-11 typ komorki, 24-27 numer obszaru
    private static void generateMaze(int[][] grid, int[] config, int mode, int chance, int step) {
        int width = config[12];
        int height = config[13];
        int x = 0;
        int y = 0;
        switch (mode) {
            case 0:
                {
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
                            x = GameUtils.random((width - 2) / step) * step + 1;
                            y = GameUtils.random((height - 2) / step) * step + 1;
                        } while ((grid[y][x] & 0xf00) != 0 || (grid[y][x] & 0xf) != 0 || (grid[y][x] & 0xf00000) != 0
                                || openDirections(grid, x, y, toc, 0) == 0);
                        markCell(grid, x, y, 256);
                    }
                    scan: while (true) {
                        if (carveMode != -1) {
                            carvePath(grid, x, y, toc, carveMode);
                        }
                        boolean found = false;
                        carveMode = 0;
                        int scanY = height + 1;
                        while (--scanY > 0) {
                            int[] line = grid[scanY];
                            int scanX = width + 1;
                            while (--scanX > 0) {
                                if ((line[scanX] & 0xf00) == 256 && openDirections(grid, scanX, scanY, toc, 0) != 0) {
                                    carveMode = 0;
                                    x = scanX;
                                    y = scanY;
                                    found = true;
                                    if (GameUtils.random(width) == 0) {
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
                    int cx = GameUtils.random(width) + 1;
                    int cy = GameUtils.random(height) + 1;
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
                        if (!GameUtils.hasBit(options, dir) || GameUtils.random(100) < chance) {
                            dir = GameUtils.randomBit(options);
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
                                        int open = openDirections(grid, cx, py, toc, 0) & 5;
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
                                        px = GameUtils.randomBit(candidates);
                                        int upCount = 0;
                                        int up = py;
                                        while (true) {
                                            up--;
                                            if ((openDirections(grid, px, up, toc, 0) & 1) == 0
                                                    || ++upCount > 2 && GameUtils.random(100) < chance) {
                                                break;
                                            }
                                            markCell(grid, px, up, 256);
                                            extended = true;
                                        }
                                        int downCount = 0;
                                        int down = py;
                                        while (true) {
                                            down++;
                                            if ((openDirections(grid, px, down, toc, 0) & 4) == 0
                                                    || ++downCount > 2 && GameUtils.random(100) < chance) {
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
                                        int open = openDirections(grid, px, cy, toc, 0) & 0xa;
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
                                        py = GameUtils.randomBit(candidates);
                                        int leftCount = 0;
                                        int leftX = px;
                                        while (true) {
                                            leftX--;
                                            if ((openDirections(grid, leftX, py, toc, 0) & 8) == 0
                                                    || ++leftCount > 2 && GameUtils.random(100) < chance) {
                                                break;
                                            }
                                            markCell(grid, leftX, py, 256);
                                            extended = true;
                                        }
                                        int rightCount = 0;
                                        int rightX = px;
                                        while (true) {
                                            rightX++;
                                            if ((openDirections(grid, rightX, py, toc, 0) & 2) == 0
                                                    || ++rightCount > 2 && GameUtils.random(100) < chance) {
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
                if ((open & 1 << dir) == 0 || turnChance > 0 && GameUtils.random(100) < turnChance) {
                    int d = 4;
                    while (--d >= 0) {
                        if ((open & 1 << d) != 0) {
                            dir = d;
                            if (GameUtils.random(2) == 0) {
                                break;
                            }
                        }
                    }
                }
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

    private static int markCell(int[][] grid, int x, int y, int type) {
        int passages = 0;
        try {
            int oldType = grid[y][x] & 0xf00;
            int forced = (grid[y][x] & 0xf0) >> 4;
            boolean addPassages = (type & 0xf00) == 768 && oldType != 0 || (type & 0xf00) == 256 && oldType == 1024;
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
        return passages;
    }

    // zwraca maske kierunkow, w ktorych mozna poprowadzic korytarz
    private static int openDirections(int[][] grid, int x, int y, int[] config, int mode) {
        try {
            int maxX = swid / config[8] - 1;
            int maxY = si / config[9] - 1;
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
        connectRegions(grid, regionSizes, exitX, exitY, 2, true, false);
        connectRegions(grid, regionSizes, startX, startY, 1, true, true);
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
                                            || regionSizes[neighbourRegion] == regionSizes[region] && GameUtils.random(2) == 0)) {
                                region = neighbourRegion;
                                bestX = scanX;
                                bestY = scanY;
                            }
                        }
                    }
                }
            }
            if (regionSizes[region] > splitSize && regionCount < maxRegions && (doorRegions & 1 << region) != 0
                    && GameUtils.random(2) == 0) {
                regionCount++;
                region = regionCount;
            }
            int doorId;
            if ((grid[bestY][bestX] & 0xf00) == 768 && (doorId = (grid[bestY][bestX] & 0xfff00) >> 12) != startDoor
                    && doorId != exitDoor && doorId <= maxDoorId) {
                doorRegions |= 1 << region;
            }
            connectRegions(grid, regionSizes, bestX, bestY, region, true, false);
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
        int[] idMap = new int[16];
        for (int id = 1; id < 16; id++) {
            int picked = GameUtils.randomBit(freeIds);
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
                    if (GameUtils.hasBit(reached, ((cell = grid[ny][nx]) & 0xf000000) >> 24)) {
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
            if (GameUtils.bitCount(candidates = neighbours & ~reached) > 1) {
                candidates &= ~(1 << exitRegion);
            }
            if (candidates == 0) {
                return;
            }
            int from = GameUtils.randomBit(reached & ~used);
            int next = GameUtils.randomBit(candidates);
            reached |= 1 << next;
            used |= 1 << from;
            orderIndex++;
            regionOrder[orderIndex] = next;
            regionLinks[from] = next;
        }
    }
}
