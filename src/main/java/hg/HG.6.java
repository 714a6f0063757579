package hg;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import unnamed.Engine;
import unnamed.GameEntity;
import unnamed.GameUtils;
import unnamed.Unit;

public class HG extends MIDlet implements Runnable
{
    public static HG instance;
    public static int state;
    private static Canvas canvas;
    private static Engine engine;
    private static boolean quit;
    private static int interfaceState;
    private static byte screen;
    private static int keyCode;
    private static int staticTileTotal;
    private static int usedStaticTiles;
    private static int setResult;
    private static byte menuSelection;
    private static byte menuPage;
    private static long lastTickTime;
    private static String[] labels;
    private static int lives;
    private static boolean soundOn;
    private static boolean vibrateOn;
    private static byte[] saveData;
    private long startTime = System.currentTimeMillis();
    private long lastFrameTime = System.currentTimeMillis();
    private static int[] damageTable;
    public static String[] texts;
    public static int[] attributes;
    private static int frameCounter;
    private static int frameRate;
    public static short[][] mapTileIds;
    private static short[] statMods;
    private static short[][] setTableData;

    // The player unit
    public static Unit player;
    private static int entityCount;
    private static GameEntity[] entities;
    private static Unit[] units;

    // Effect entries, 8 shorts each: [0] state, [3] sprite, [4] frame, [6] x, [7] y; sorted by descending y
    private static short[] effects;
    private static int effectCount;
    private static int firstActiveEntity;
    private static int lastActiveEntity;
    private static int messageDirection;
    private static String[] messageLines;
    private static int dialogPos;
    private static int dialogAction;
    private static int[][] dialogSlots;
    private static String[][] dialogTexts;
    private static Vector resultList;

    public static Object[][] gameLevels;
    public static byte currentLevel;
    public static int[] gridConfig;
    private static byte gameMode;
    private static int targetScrollX;
    private static int[] fadeTable;

    // Moves the entity by (dx, dy), sliding around walls and pushing other entities; returns true when blocked
    public static boolean moveEntity(GameEntity entity, int dx, int dy) {
        int blockedFlags = 0x60 & entity.flags | 0x10;
        byte dir = tileAt(0, 0, dx, dy);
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
                int centerCellX = ((centerX + dx) >> 4) / 12;
                int centerCellY = ((centerY + dy) >> 4) / 12;
                int firstCellX = ((firstX + dx) >> 4) / 12;
                int firstCellY = ((firstY + dy) >> 4) / 12;
                int secondCellX = ((secondX + dx) >> 4) / 12;
                int secondCellY = ((secondY + dy) >> 4) / 12;
                boolean tileBlockedFront  = isBlocked(centerCellX, centerCellY, entity.collisionMask);
                boolean tileBlockedLeft   = isBlocked(firstCellX, firstCellY, entity.collisionMask);
                boolean tileBlockedRight  = isBlocked(secondCellX, secondCellY, entity.collisionMask);

                if (tileBlockedFront || tileBlockedLeft || tileBlockedRight) {
                    int origDx = dx, origDy = dy;
                    switch (dir) {
                        case 0: dy = (centerCellY * 12 << 4) + 192 - entity.boundTop + 1; break;
                        case 1: dx = (centerCellX * 12 << 4) - entity.boundRight - 1; break;
                        case 2: dy = (centerCellY * 12 << 4) - entity.boundBottom - 1; break;
                        case 3: dx = (centerCellX * 12 << 4) + 192 - entity.boundLeft + 1; break;
                    }
                    if (dx == 0 && dy == 0 && entity.kind == 2) {
                        int speed = (Math.abs(origDx) + Math.abs(origDy)) / 2;
                        // Only one corner is blocked: slide sideways around it
                        if (tileBlockedLeft != tileBlockedRight) {
                            if ((dir & 1) == 0) {
                                if (tileBlockedLeft) { dir = 1; dx = Math.min(speed, ((firstCellX + 1) * 12 << 4) - entity.boundLeft + 1); dy = 0; continue outer; }
                                if (tileBlockedRight){ dir = 3; dx = -Math.min(speed, entity.boundRight - (secondCellX * 12 << 4) + 1); dy = 0; continue outer; }
                            } else {
                                if (tileBlockedLeft) { dir = 2; dx = 0; dy = Math.min(speed, ((firstCellY + 1) * 12 << 4) - entity.boundTop + 1); continue outer; }
                                if (tileBlockedRight){ dir = 3; dx = 0; dy = -Math.min(speed, entity.boundBottom - (secondCellY * 12 << 4) + 1); continue outer; }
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
            boolean canPush = entity.kind == 2;
            boolean canSlide = entity.kind == 2;

            GameEntity pushedEntity = null;
            int startDx = dx, startDy = dy;

            for (int i = firstActiveEntity; i <= lastActiveEntity; i++) {
                GameEntity other = entities[i];
                if ((other.flags & blockedFlags) != 0
                    && other.boundBottom > nTop && other.boundRight > nLeft
                    && other.boundLeft < nRight && other.boundTop < nBot
                    && other != entity && other != pushedEntity
                    && entity.collidesWith(0, other))
                {
                    switch (entity.kind) {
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
                dx = pushedEntity.posX - oldX;
                dy = pushedEntity.posY - oldY;
                if (false) {
                    pushedEntity.flags |= 1;
                    pushedEntity.pushX = (short) dx;
                    pushedEntity.pushY = (short) dy;
                }
            }
            break;
        }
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
        resultList.removeAllElements();
        for (int i = firstActiveEntity; i <= lastActiveEntity; i++) {
            GameEntity e = entities[i];
            if ((e.flags & flags) != 0
                    && e.boundBottom > top && e.boundRight > left
                    && e.boundLeft < right && e.boundTop < bottom) {
                resultList.addElement(e);
            }
        }
        return resultList;
    }
    public static void addBullet(int x, int y, int spriteId, int frame, int param) {
        if (!GameUtils.hasSprite(spriteId))
            return;
        if (effects == null)
            effects = new short[4 << 3];
        if (effects.length <= effectCount<<3) {
            short[] tmp;
            System.arraycopy(effects, 0, tmp = new short[effectCount + 4<<3], 0, effects.length);
            effects = tmp;
        }
        int pos, base;
        pos = (base = 0);
        for (; pos <= effectCount; pos++) {
            base = pos << 3;
            if (effects[base + 7] < y)
                break;
        }
        if (pos < effectCount)
            System.arraycopy(effects, base, effects, base + 8, effectCount - pos<<3);
        effects[base + 3] = (short) spriteId;
        effects[base + 4] = (short) frame;
        effects[base + 0] = -1;
        effects[base + 6] = (short) x;
        effects[base + 7] = (short) y;
        effectCount++;
    }
    private static void removeBulletsInRect(int x1, int y1, int x2, int y2) {
        int i = effectCount;
        while (--i >= 0) {
            int base = i<<3;
            short x = effects[base + 6];
            short y = effects[base + 7];
            if (y >= y1 && x >= x1 && x <= x2 && y <= y2) {
                effectCount--;
                System.arraycopy(effects, base + 8, effects, base + 0, effectCount - i<<3);
            }
        }
    }
    // Lookup in a table of 16 values per row
    public static int getTableValue(int cx, int cy) {
        return statMods[(cx << 4) + cy];
    }

    // Animation entries are 22 shorts each: [0] action bit mask, [1] length, then 5 values per direction
    public static int getAnimLength(int type, int action, int direction) {
        if (type != -1 && setTableData[type] != null) {
            short[] entries = setTableData[type];
            int mask = 1 << action;
            for (int i = 0;;) {
                if ((entries[i] & mask) != 0) {
                    int maxFrames = entries[i + 1];
                    return maxFrames * 12 / 24;
                }
                i += 22;
                if (i >= entries.length)
                    return 300;
            }
        }
        return 300;
    }
    public static int getAnimValue(int type, int action, int direction, int field) {
        if (type != -1 && setTableData[type] != null) {
            short[] entries = setTableData[type];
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
            if (g.kind == 3) {
                Unit u = (Unit) g;
                u.setState(1);
                GameEntity _pu = u;
                _pu.setPhase((byte)1);
            }
        }
    }

    public static void reactivateFollowers() {
        activateFollowers();
    }

    // Spawns monsters from the level's enemy table around the player
    private static void spawnMonsters() {
        gridConfig[24] = getRecordField(0, 14) * 1000;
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
        int ptx = cellColumn(player.tileX);
        int pty = cellRow(player.tileY);
        int speedCapValue = 0;
        int[][] layeredGrid = (int[][]) gameLevels[currentLevel][8];
        if ((layeredGrid[pty][ptx] & 0xf00) == 256)
            speedCapValue = ((layeredGrid[pty][ptx] & 0xf) | ((layeredGrid[pty][ptx] & 0xf0) >> 4)) ^ 15;
        int actLevel = damageTable[player.statusSlots[7]];
        int monsterMin = gridConfig[7];
        int fxCount = gridConfig[8];
        int rng = gridConfig[9];
        byte[] enemyTable = (byte[]) gameLevels[currentLevel][9];
        Unit.initCache();
        if (enemyTable != null) {
            // 7 bytes per entry
            int n = enemyTable.length / 7;
            for (int i2 = 0; i2 < n; i2++) {
                int b = i2 * 7;
                if (gridConfig[3] < enemyTable[b + 1] || gridConfig[3] > enemyTable[b + 2])
                    continue;
                if (GameUtils.randomUpTo(100) > enemyTable[b + 3])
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
                            int px = tx * fxCount - fxCount / 2 + GameUtils.randomUpTo(fxCount);
                            int py = ty * rng - rng / 2 + GameUtils.randomUpTo(rng);
                            int monsterId = enemyTable[b + 5] + GameUtils.randomUpTo(monsterMin * 2 + 1) - monsterMin + actLevel;
                            if (isOccupied(px, py))
                                continue;
                            Vector nearby = collectEntities(96, (px - 1) * 12 << 4, (py - 1) * 12 << 4, (px + 1) * 12 << 4, (py + 1) * 12 << 4);
                            if (nearby.size() == 0) {
                                GameEntity ge = createEntity(-1, enemyTable[b], monsterId);
                                ge.setTile(px, py);
                                addEntity(ge);
                                if (ge.kind == 3) {
                                    Unit u2 = (Unit) ge;
                                    u2.refreshStatus();
                                    u2.setState(6);
                                    int snd = getTableValue(u2.typeIndex, 11);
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

    private static void resetSprites() {
        int i = entityCount;
        while (--i >= 0) {
            GameEntity g = entities[i];
            switch (g.typeIndex) {
                case 17: case 18: case 19:
                    g.setPhase((byte)10);
                    g.flags &= ~1;
                    break;
            }
        }
        showMessageAt(GameUtils.getText(65550), -1, 0);
    }

    private static void showNamedMenu(int textId) {
        int i = entityCount;
        while (--i >= 0) {
            GameEntity g = entities[i];
            if (g.kind == 9 && g.timer == textId)
                g.timer = 0;
        }
        Hashtable params = new Hashtable();
        params.put("name", GameUtils.getText(textId + 65552));
        String text = GameUtils.formatText(GameUtils.getText(65569), params);
        showMessageAt(text, -1, 0);
    }

    public static void addDialog(String text, int flags, int x, int y, int extra) {
        if (dialogSlots == null) {
            dialogSlots = null;
            dialogTexts = null;
        }
        int i = dialogSlots.length;
        while (--i >= 0) {
            int[] arr = dialogSlots[i];
            if (arr[2] == -1) {
                arr[2] = 15;
                arr[0] = flags;
                arr[1] = x - 384;
                arr[3] = y;
                arr[4] = extra;
                dialogTexts[i] = GameUtils.wrapText(text, GameUtils.fontOf(0), (GameUtils.screenWidth << 1) / 3);
                break;
            }
        }
    }

    public static void showMessage(String text, int duration) {
        showMessageAt(text, duration, 0);
    }

    private static void showMessageAt(String text, int duration, int style) {
        messageLines = GameUtils.wrapText(text, GameUtils.fontOf(style), GameUtils.screenWidth - 20);
        if (messageLines.length == 0) {
            messageLines = null;
            return;
        }
        if (duration < 0) dialogPos = GameUtils.screenHeight;
        else dialogPos = GameUtils.screenHeight - (messageLines.length + 1) * GameUtils.getFontHeight(0);
        dialogAction = 2000;
        messageDirection = duration;
    }

    public static void showMessage(String text) {
        showMessageAt(text, -1, 0);
    }

    // Slides the message in or out; returns true once it has fully left the screen
    private static boolean updateMessage() {
        if (messageLines != null && messageDirection != 0) {
            if ((dialogAction += 100 * messageDirection) < 0) {
                dialogAction = 0;
                messageDirection = 0;
            } else if (dialogAction > 2000) {
                messageLines = null;
                return true;
            }
        }
        return false;
    }
}
