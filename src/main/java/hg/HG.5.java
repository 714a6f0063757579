package hg;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Chest;
import unnamed.GameEntity;
import unnamed.GameUtils;
import unnamed.Unit;

public class HG extends MIDlet implements Runnable {
    public static HG instance;
    public static int sessionId;
    private static Canvas canvas;
    private static boolean paused;
    private static int state;
    private static int counter;
    private static Image bufferImage;
    private static int cameraX;
    private static byte displayMode;
    private static int cameraY;
    private static int offsetX;
    private static int offsetY;
    private static int frameDelay;
    private static byte keyState;
    private static byte gridFlag;
    private static String[] labels;
    private static byte[] tableData;
    private static int[] damageTable;
    private static int[][] gridTable;
    public static String[] names;
    public static int[] indexes;
    private static int cursor;
    private static short[] stats;
    public static byte[][] templates;
    public static Unit player;
    private static int entityCount;
    private static GameEntity[] entities;
    private static int actorCount;
    private static Unit[] actors;
    private static short[] actorTimers;
    private static int bulletCount;
    private static int scanFrom;
    private static int scanTo;
    private static int tickCount;
    private static String[][] texts;
    public static Object[][] dataTables;
    public static byte currentSet;
    public static int[] gridConfig;
    private static byte facing;
    private static int stepCount;

    // Reads a saved stage as a list of tagged chunks (tag, size, payload) ended by tag -1.
    private static boolean loadStage(int id) {
        try {
            DataInputStream stream;
            (stream = GameUtils.openStream(id)).skip(12L);

            short tag;
            while ((tag = stream.readShort()) != -1) {
                short size = stream.readShort();
                switch (tag) {
                    case 1:
                        player = Unit.readUnit(stream);
                        break;
                    case 2:
                        currentSet = -1;
                        if (stream.readByte() == 1) {
                            GameUtils.setFlag(6, false);
                            GameUtils.setFlag(5, true);
                            GameUtils.setFlag(4, true);
                            loadLevel(1, stream.readByte(), stream.readByte(), stream.readInt());
                        } else {
                            GameUtils.setFlag(6, true);
                            GameUtils.setFlag(5, false);
                            GameUtils.setFlag(4, false);
                            loadRegion(1, stream.readByte());
                            stream.readByte();
                            stream.readInt();
                        }

                        switchState(1, false);
                        break;
                    case 3:
                        int[][] rows;
                        int length = (rows = (int[][])dataTables[1][8]).length;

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
                        stream.readShort();
                        int restored = 0;
                        GameEntity[] byIndex = new GameEntity[slots];
                        byte[] flagBytes = new byte[(slots + 7) / 8];
                        int remaining = entityCount;
                        while (--remaining >= 0) {
                            GameEntity found;
                            if ((found = entities[remaining]).id != -1 && found.kind != 2) {
                                byIndex[found.id] = found;
                            }
                        }

                        stream.read(flagBytes);
                        for (int slot = 0; slot < slots; ++slot) {
                            if (byIndex[slot] != null) {
                                if (byIndex[slot].readFrom(stream, (flagBytes[slot / 8] & 1 << slot % 8) != 0)) {
                                    if ((byIndex[slot].flags & 128) != 0) {
                                        byIndex[slot].readExtra(stream);
                                    }
                                } else {
                                    removeEntity(byIndex[slot]);
                                }
                            }
                            stream.readByte();
                        }
                        break;
                    case 5:
                        int[] params = (int[])dataTables[1][6];

                        byte kind;
                        while((kind = stream.readByte()) != -1) {
                            GameEntity entry;
                            (entry = createEntity(-1, kind, params[6])).readFrom(stream, true);
                            entry.readExtra(stream);
                            addEntity(entry);
                        }
                        break;
                    case 6:
                        loadVariables(stream);
                        break;
                    case 7:
                        player.setPosition(stream.readInt(), stream.readInt());
                        player.setDirection(stream.readByte());
                        revealArea(player.tileX, player.tileY);
                        updateCamera(true);
                        break;
                    case 8:
                        int value;
                        if ((value = stream.readInt()) > 0) {
                            spawnMonsters();
                            gridConfig[24] = value;
                        }
                        break;
                    case 9:
                        while(stream.readByte() != -1) {
                            Chest chest;
                            (chest = new Chest(0, 0, new Vector())).readFrom(stream, true);
                            chest.readExtra(stream);
                            chest.setStage(7);
                            addEntity(chest);
                        }
                        break;
                    default:
                        stream.skip((long)size);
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

        switch(entity.getType()) {
            case 1:
                GameEntity copy = entity;
                if (entity.parts != null) {
                    for(int part = 0; part < copy.parts.length; part += 6) {
                        if (copy.parts[part + 3] != -1) {
                            spawnShot(copy.posX >> 4, copy.posY >> 4, copy.parts[part + 3], copy.parts[part + 4], -1);
                        }
                    }
                }
                break;
            default:
                // Entities whose sprites are not available are not added
                if (entity.parts != null) {
                    int i = entity.parts.length;

                    short sprite;
                    while((i -= 6) >= 0) {
                        if ((sprite = entity.parts[i + 3]) != -1 && !GameUtils.hasSprite(sprite)) {
                            return;
                        }
                    }
                } else if ((entity.flags & 65536) != 0 && entity.getTargetParam() != -1 && !GameUtils.hasSprite(entity.getTargetParam() & 0xffff)) {
                    return;
                }

                if (entities == null) {
                    entities = new GameEntity[16];
                }

                entities[entityCount] = entity;
                if (++entityCount == entities.length) {
                    GameEntity[] grown = new GameEntity[entityCount + 8];
                    System.arraycopy(entities, 0, grown, 0, entityCount);
                    entities = grown;
                }

                scanTo = entityCount - 1;
        }

    }

    public static void addActor(Unit unit) {
        if (actors == null) {
            actors = new Unit[8];
        }

        actors[actorCount] = unit;
        actorTimers[actorCount] = 30000;
        if (++actorCount == actors.length) {
            Unit[] grown = new Unit[actorCount + 8];
            System.arraycopy(actors, 0, grown, 0, actorCount);
            actors = grown;
            short[] timers = new short[actorCount + 8];
            System.arraycopy(actorTimers, 0, timers, 0, actorCount);
            actorTimers = timers;
        }

    }

    public static int getActorCount() {
        return actorCount;
    }

    public static Unit getActor(int index) {
        return actors[index];
    }

    private static boolean containsActor(GameEntity entity) {
        int count = actorCount;

        while(--count >= 0) {
            if (actors[count] == entity) {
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

        if (actors != null) {
            int length = actors.length;
            while(--length >= 0) {
                actors[length] = null;
            }
        }

        entityCount = 0;
        actorCount = 0;
        scanFrom = 0;
        scanTo = 0;
    }

    public static void removeEntity(GameEntity entity) {
        int index = entityCount;

        do {
            --index;
        } while(index >= 0 && entities[index] != entity);

        --entityCount;
        if (index >= 0) {
            while(index < entityCount) {
                entities[index] = entities[++index];
            }
        }

    }

    private static void removeActor(int index) {
        --actorCount;
        actors[index] = actors[actorCount];
        actorTimers[index] = actorTimers[actorCount];
        actors[actorCount] = null;
        actorTimers[actorCount] = 0;
    }

    private static void spawnWave(int originX, int originY, byte[] bytes, boolean flag) {
        int bonus = damageTable[player.statSlots[7]];
        int spread = gridConfig[7];
        int cellW = gridConfig[8];
        int cellH = gridConfig[9];
        Unit.clearCache();
        byte[] rows;
        if ((rows = (byte[])dataTables[currentSet][9]) == null) {
            return;
        }

        // Each row holds 7 bytes; rows matching the current level are picked by weighted chance
        int rowCount = rows.length / 7;
        int roll = GameUtils.randomInt(100);

        for(int row = 0; row < rowCount; ++row) {
            int base = row * 7;
            byte chance = rows[base + 3];
            if (gridConfig[3] < rows[base + 1] || gridConfig[3] > rows[base + 2] || (rows[base + 6] & 2) == 1) {
                continue;
            }

            if (chance > roll) {
                int repeats = rows[base + 4];

                nextPoint:
                while(--repeats >= 0) {
                    int tries = 9;

                    while(--tries >= 0) {
                        int cx = originX * cellW - cellW / 2 + GameUtils.randomInt(cellW);
                        int cy = originY * cellH - cellH / 2 + GameUtils.randomInt(cellH);
                        int typeIndex = rows[base + 5] + GameUtils.randomInt(spread * 2 + 1) - spread + bonus;
                        if (!isBlocked(cx, cy)) {
                            int x0 = cx;
                            int y0 = cy;
                            int x1 = cx;
                            int y1 = cy;
                            if (queryArea(96, (cx * 12 << 4) - 288, (cy * 12 << 4) - 288, (cx * 12 << 4) + 288, (cy * 12 << 4) + 288).size() == 0) {
                                GameEntity entry;
                                (entry = createEntity(-1, rows[base], typeIndex)).setTile(cx, cy);
                                addEntity(entry);
                                switch(entry.kind) {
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
                (entry = new GameEntity((byte)1)).loadBytes(template);
                entry.id = (short)id;
                return entry;
        }
    }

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
        int readCount = (int)stream.readShort();

        while(--readCount >= 0) {
            byte recordType;
            switch(recordType = stream.readByte()) {
                case 1: {
                    GameEntity entry;
                    ((GameEntity)(entry = new GameEntity((byte)4, originX + stream.readByte(), originY + stream.readByte()))).offset = (short)stream.readByte();
                    entry.setPosition(entry.posX + ((int)stream.readByte() * 12 / 128 << 4), entry.posY + ((int)stream.readByte() * 12 / 128 << 4));
                    player.setPosition(entry.posX, entry.posY);
                    addEntity(entry);
                    break;
                }
                case 2: {
                    int px = (originX + stream.readByte()) * 192 + 96;
                    int py = (originY + stream.readByte()) * 192 + 96;
                    byte offsetValue = stream.readByte();
                    int tx = px + (int)stream.readByte() * 192 / 128;
                    int ty = py + (int)stream.readByte() * 192 / 128;
                    int item = readEntitiesIndex(stream.readByte() & 255, params);
                    byte spawnFlags = stream.readByte();
                    if ((spawnFlags & 1) != 0) {
                        spawnShot(tx >> 4, ty >> 4, item, 0, -1);
                    } else {
                        GameEntity entry;
                        ((GameEntity)(entry = new GameEntity((byte)1))).offset = (short)offsetValue;
                        entry.setPosition(tx, ty);
                        entry.setMoveTarget(item, -1);
                        addEntity(entry);
                    }
                    break;
                }
                case 3:
                case 4: {
                    short sx = (short)stream.readByte();
                    short sy = (short)stream.readByte();
                    short sz = (short)stream.readByte();
                    byte dx = stream.readByte();
                    byte dy = stream.readByte();
                    byte templateIndex = stream.readByte();
                    byte chance;
                    if ((chance = recordType == 3 ? stream.readByte() : 100) == 100 || GameUtils.randomInt(100) < (int)chance) {
                        int baseLevel = params[6];
                        int spread = params[7];
                        GameEntity entry;
                        if ((entry = createEntity(-1, templateIndex, baseLevel + GameUtils.randomInt(spread * 2 + 1) - spread)) != null) {
                            entry.placeAt(originX + sx, originY + sy, sz);
                            entry.setPosition(entry.posX + ((int)dx * 12 / 128 << 4), entry.posY + ((int)dy * 12 / 128 << 4));
                            int id;
                            if (entry instanceof Chest || entry instanceof Unit || (entry.flags & 0x1f020088) != 0) {
                                if (params == null) {
                                    id = -1;
                                } else {
                                    params[16] = id = params[16] + 1;
                                }

                                entry.id = (short)id;
                            }

                            switch(recordType) {
                                case 3:
                                    switch(entry.kind) {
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
                                        switch(entry.kind) {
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
                    entry.setPosition(entry.posX + ((int)stream.readByte() * 12 / 128 << 4), entry.posY + ((int)stream.readByte() * 12 / 128 << 4));
                    switch(stream.readByte()) {
                        case 0:
                            entry.setAnimation((byte)5);
                            break;
                        case 1:
                            entry.setAnimation((byte)22);
                    }

                    entry.boundTop = entry.posY;
                    entry.boundLeft = entry.posX;
                    entry.boundRight = entry.posX + ((int)stream.readShort() * 12 / 128 << 4);
                    entry.boundBottom = entry.posY + ((int)stream.readShort() * 12 / 128 << 4);
                    if (params == null) {
                        extraId = -1;
                    } else {
                        params[16] = extraId = params[16] + 1;
                    }

                    entry.id = (short)extraId;
                    entry.linkId = originX << 16 | originY;
                    entry.timer = (int)stream.readShort();
                    addEntity(entry);
                    break;
                }
                case 6:
                case 7: {
                    GameEntity entry = new GameEntity((byte)9, originX + stream.readByte(), originY + stream.readByte());
                    stream.readByte();
                    entry.setPosition(entry.posX + ((int)stream.readByte() * 12 / 128 << 4), entry.posY + ((int)stream.readByte() * 12 / 128 << 4));
                    entry.setSprite((int)stream.readByte());
                    entry.setDirection((byte)2);
                    entry.setPhase((byte)24);
                    int id;
                    if (params == null) {
                        id = -1;
                    } else {
                        params[16] = id = params[16] + 1;
                    }

                    entry.id = (short)id;
                    entry.timer = (int)stream.readByte();
                    entry.linkId = (int)stream.readByte();
                    switch(recordType) {
                        case 6:
                            entry.setDirection((byte)2);
                            break;
                        case 7:
                            entry.setDirection((byte)1);
                    }

                    if (extra != null && extra[2] > 0) {
                        entry.timer = extra[2];
                    }

                    addEntity(entry);
                    break;
                }
                case 8: {
                    GameEntity entry = new GameEntity((byte)16, originX + stream.readByte(), originY + stream.readByte());
                    stream.skip(3L);
                    entry.linkId = stream.readShort();
                    entry.timer = (int)stream.readShort();
                    if (entry.timer == -1) {
                        entry.timer = 0;
                    }

                    addEntity(entry);
                    break;
                }
                case 9: {
                    short sx = (short)stream.readByte();
                    short sy = (short)stream.readByte();
                    short sz = (short)stream.readByte();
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
                        entry.setAnimation((byte)19);
                        entry.placeAt(originX + sx, originY + sy, sz);
                        entry.setPosition(entry.posX + ((int)dx * 12 / 128 << 4), entry.posY + ((int)dy * 12 / 128 << 4));
                        entry.flags |= (int)highFlags << 24;
                        if (timerValue != 0) {
                            entry.flags |= 67108864;
                            entry.timer = (int)timerValue;
                        } else if ((entry.flags & 67108864) != 0) {
                            entry.flags &= -67108865;
                            if (groups != null) {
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
            int roll = GameUtils.randomInt(pickCount + groupTotal);
            if (groupTotal > 0 && roll < groupTotal) {
                GameEntity[] group;
                int length = (group = (GameEntity[])groups.elementAt(GameUtils.randomInt(groups.size()))).length;

                while(--length >= 0) {
                    GameEntity member;
                    switch((member = group[length]).kind) {
                        case 19:
                            member.flags |= 67108864;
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

                out.addElement(findItemByType(groupCount));
            }
        }

        if (out != null) {
            int size = out.size();

            while(--size >= 0) {
                Object item = out.elementAt(size);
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
                            ((Unit)pick).pendingItems = target;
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
        for(int index = scanFrom; index <= scanTo; ++index) {
            GameEntity other;
            if (((other = entities[index]).flags & mask) != 0 && ((other.flags | selfFlags) & 16) != 0 && other.boundBottom > top && other.boundRight > left && other.boundLeft < right && other.boundTop < bottom && other != self) {
                hit |= self.collide(mode, other);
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
}
