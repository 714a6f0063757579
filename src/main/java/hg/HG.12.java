package hg;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Menu;
import unnamed.GameEntity;
import unnamed.Unit;
import unnamed.GameUtils;
import unnamed.Item;

public class HG extends MIDlet implements Runnable
{
    public static HG instance;
    public static int viewMode;
    private static Canvas canvas;
    private static boolean isRunEnable;
    private static int status;
    private static int keyCode;
    private static Image image;
    private static int screenDelay;
    private static int mapId;
    private static byte mapMask;
    private static int heroX;
    private static int heroDX;
    private static int heroY;
    private static int heroDY;
    private static Menu[] menu;
    private static byte heroDir;
    private static byte heroPose;
    private static String[] textLines;
    private static int textIndex;
    private static boolean needsRepaint;
    private static boolean isLoading;
    private long startTimeMillis = System.currentTimeMillis();
    private static int[] heroStats;
    private static int[][] tileData;
    private static int heroHp;
    private static int heroMp;
    private static short[] animOffsets;
    private static short[][] animFrames;
    public static Unit defaultEnemy;
    private static GameEntity[] entities;
    private static int entitiesCount;
    private static Unit[] units;
    private static int currentEntityIndex;
    private static int firstEnemyIndex;
    private static int lastEnemyIndex;
    private static int healthScrollOffset;
    private static Vector healthUnits;
    public static Object[][] scripts;
    private static byte gameState;
    private static GameEntity currentSpriteTarget;
    private static int[] inventory;
    private static boolean isInMainMenu;
    private static String locationName;
    public static Item currentItem;
    private static int[] unitTypes;
    private static int[] globalEntities;
    private static byte[][] bytecodeScripts = null;
    private static Vector eventStack = null;
    private static Hashtable sprites = null;
    private static int[] variables = null;
    private static int[] frame;
    private static byte[] bytecode;
    private static Object frameSpriteTarget;
    private static int lastFrame = -1;
    private static int pc;
    private static int scriptCounter;
    private static int scriptX;
    private static int scriptY;
    private static int scriptWidth;
    private static int scriptHeight;
    private static int stackTop;

    public static void launchAttack(Unit attacker, Unit target, int skill) {
        try {
            int aimX;
            int aimY;
            if (target == null) {
                if (attacker.mode == 2 && attacker.auxX != -1 && attacker.auxY != -1) {
                    aimX = attacker.auxX;
                    aimY = attacker.auxY;
                } else {
                    aimX = attacker.x + dirDx(attacker.dir) * 5 * 192;
                    aimY = attacker.y + dirDy(attacker.dir) * 5 * 192;
                }
            } else {
                aimX = target.x;
                aimY = target.y;
            }
            switch (getSkillData(skill, 2)) {
                case 2:
                    {
                        int speed = getSkillData(skill, 10) * 12 / 24;
                        GameEntity missile = new GameEntity((byte) 13, attacker.tileX, attacker.tileY);
                        missile.behavior = 2;
                        missile.auxX = skill;
                        missile.auxY = getSkillData(skill, 9) * 192 * 100 / speed;
                        missile.z = getAttackParam(attacker.unitType, skill, attacker.dir, 2) << 4;
                        missile.owner = attacker;
                        missile.linkTo(attacker);
                        missile.setPhase((byte) 4);
                        missile.setDirection(1);
                        int dx = aimX - attacker.x;
                        int dy = aimY - attacker.y;
                        int dist = GameUtils.sqrt(dx * dx + dy * dy);
                        missile.vx = (short) (speed * dx / dist);
                        missile.vy = (short) (speed * dy / dist);
                        missile.setDirection(directionTo(0, 0, dx, dy));
                        switch (skill) {
                            case 1:
                                missile.drawOrder = 159;
                                switch (missile.dir) {
                                    case 0:
                                        missile.setMoveTarget(155, 297);
                                        break;
                                    case 1:
                                        missile.setMoveTarget(156, 300);
                                        break;
                                    case 2:
                                        missile.setMoveTarget(155, 298);
                                        break;
                                    case 3:
                                        missile.setMoveTarget(156, 299);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 9:
                                missile.drawOrder = 159;
                                switch (missile.dir) {
                                    case 0:
                                        missile.setMoveTarget(157, 301);
                                        break;
                                    case 1:
                                        missile.setMoveTarget(158, 304);
                                        break;
                                    case 2:
                                        missile.setMoveTarget(157, 302);
                                        break;
                                    case 3:
                                        missile.setMoveTarget(158, 303);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        int offsetX = (getAttackParam(attacker.unitType, skill, attacker.dir, 0) << 4) / 2;
                        int offsetY = (getAttackParam(attacker.unitType, skill, attacker.dir, 1) << 4) / 2;
                        if (missile.placeAt(offsetX, offsetY) && missile.placeAt(offsetX, offsetY)) {
                            addEntity(missile);
                        }
                        int trailSprite = getAttackParam(attacker.unitType, skill, attacker.dir, 3);
                        if (trailSprite != -1) {
                            int trailAnim = getAttackParam(attacker.unitType, skill, attacker.dir, 4);
                            GameEntity trail = new GameEntity((byte) 11);
                            trail.setMoveTarget(trailSprite, trailAnim);
                            trail.linkTo(missile);
                            trail.z = missile.z;
                            addEntity(trail);
                        }
                        break;
                    }
                case 3:
                    {
                        GameEntity blast = new GameEntity((byte) 14, attacker.tileX, attacker.tileY);
                        blast.z = getAttackParam(attacker.unitType, skill, attacker.dir, 2) << 4;
                        blast.behavior = 0;
                        blast.auxX = skill;
                        blast.auxY = 12;
                        blast.owner = attacker;
                        blast.linkTo(attacker);
                        blast.setPhase((byte) 4);
                        blast.setDirection(1);
                        int dx = aimX - blast.x;
                        int dy = aimY - blast.y;
                        blast.vx = (short) (dx / 12);
                        blast.vy = (short) (dy / 12);
                        blast.drawOrder = 159;
                        blast.flags = 65;
                        blast.setDirection(directionTo(0, 0, dx, dy));
                        switch (blast.dir) {
                            case 0:
                                blast.setMoveTarget(152, 292);
                                break;
                            case 1:
                                blast.setMoveTarget(153, 295);
                                break;
                            case 2:
                                blast.setMoveTarget(152, 293);
                                break;
                            case 3:
                                blast.setMoveTarget(153, 294);
                                break;
                            default:
                                break;
                        }
                        int offsetX = (getAttackParam(attacker.unitType, skill, attacker.dir, 0) << 4) / 2;
                        int offsetY = (getAttackParam(attacker.unitType, skill, attacker.dir, 1) << 4) / 2;
                        blast.placeAt(offsetX, offsetY);
                        blast.placeAt(offsetX, offsetY);
                        addEntity(blast);
                        break;
                    }
                case 4:
                    {
                        int range = getSkillData(skill, 9) * 192;
                        int dx = aimX - attacker.x;
                        int dy = aimY - attacker.y;
                        int dist = GameUtils.sqrt(dx * dx + dy * dy);
                        int endX = attacker.x + dx * range / dist;
                        int endY = attacker.y + dy * range / dist;
                        GameEntity source = attacker;
                        healthUnits.removeAllElements();
                        int startX = source.x;
                        int startY = source.y;
                        int rayDx = endX - source.x;
                        int rayDy = endY - source.y;
                        int rayLengthSq = rayDx * rayDx + rayDy * rayDy;
                        // collect the entities whose bounding box is crossed by the ray
                        for (int index = firstEnemyIndex; index <= lastEnemyIndex; index++) {
                            GameEntity candidate = entities[index];
                            if ((candidate.flags & 0x60) != 0 && candidate.pixelDistanceSq(source) < rayLengthSq) {
                                boolean crosses = false;
                                for (int edge = 3; edge >= 0; edge--) {
                                    int edgeX;
                                    int edgeY;
                                    int edgeDx;
                                    int edgeDy;
                                    switch (edge) {
                                        case 0:
                                            edgeX = candidate.left;
                                            edgeY = candidate.top;
                                            edgeDx = candidate.right - candidate.left;
                                            edgeDy = 0;
                                            break;
                                        case 1:
                                            edgeX = candidate.right;
                                            edgeY = candidate.top;
                                            edgeDx = 0;
                                            edgeDy = candidate.bottom - candidate.top;
                                            break;
                                        case 2:
                                            edgeX = candidate.left;
                                            edgeY = candidate.bottom;
                                            edgeDx = candidate.right - candidate.left;
                                            edgeDy = 0;
                                            break;
                                        case 3:
                                            edgeX = candidate.left;
                                            edgeY = candidate.top;
                                            edgeDx = 0;
                                            edgeDy = candidate.bottom - candidate.top;
                                            break;
                                        default:
                                            throw new RuntimeException();
                                    }
                                    // segment intersection, positions scaled to 0..1000
                                    int denom = rayDy * edgeDx - rayDx * edgeDy;
                                    if (denom == 0) {
                                        continue;
                                    }
                                    int rayPos = ((edgeY - startY) * edgeDx - (edgeX - startX) * edgeDy) * 1000 / denom;
                                    if (rayPos < 0 || rayPos > 1000) {
                                        continue;
                                    }
                                    int edgePos = ((edgeY - startY) * rayDx - (edgeX - startX) * rayDy) * 1000 / denom;
                                    if (edgePos < 0 || edgePos > 1000) {
                                        continue;
                                    }
                                    crosses = true;
                                    break;
                                }
                                if (crosses && candidate != source && hasLineOfSight(source.tileX, source.tileY, candidate.tileX, candidate.tileY)) {
                                    healthUnits.addElement(candidate);
                                }
                            }
                        }
                        // sort the hits by distance from the attacker
                        if (healthUnits.size() > 1) {
                            int size = healthUnits.size();
                            int sorted = 0;
                            boolean done;
                            do {
                                done = true;
                                int index = size;
                                while (--index > sorted) {
                                    GameEntity previous = (GameEntity) healthUnits.elementAt(index - 1);
                                    GameEntity next = (GameEntity) healthUnits.elementAt(index);
                                    if (previous.pixelDistanceSq(source) > next.pixelDistanceSq(source)) {
                                        healthUnits.setElementAt(next, index - 1);
                                        healthUnits.setElementAt(previous, index);
                                        done = false;
                                    }
                                }
                                sorted++;
                            } while (!done);
                        }
                        Vector hits = healthUnits;
                        int count = hits.size();
                        int mask = 96;
                        for (int index = 0; index < count; index++) {
                            GameEntity hitEntity = (GameEntity) hits.elementAt(index);
                            if ((hitEntity.flags & mask) != 0) {
                                if ((hitEntity.flags & 0x40) == 0) {
                                    mask &= ~0x20;
                                } else {
                                    if (applyHit(attacker, hitEntity, skill) != -1) {
                                        break;
                                    }
                                }
                            }
                        }
                        int trailSprite = getAttackParam(attacker.unitType, skill, attacker.dir, 3);
                        if (trailSprite != -1) {
                            int trailAnim = getAttackParam(attacker.unitType, skill, attacker.dir, 4);
                            GameEntity trail = new GameEntity((byte) 11);
                            trail.setMoveTarget(trailSprite, trailAnim);
                            trail.z = getAttackParam(attacker.unitType, skill, attacker.dir, 2) << 4;
                            trail.setPosition(attacker.x + (getAttackParam(attacker.unitType, skill, attacker.dir, 0) << 4),
                                    attacker.y + (getAttackParam(attacker.unitType, skill, attacker.dir, 1) << 4));
                            addEntity(trail);
                        }
                        break;
                    }
                default:
                    break;
            }
            GameUtils.playSound(getSkillData(skill, 14));
            return;
        } catch (Throwable t) {
            return;
        }
    }

    public static int applyHit(Unit attacker, GameEntity victim, int skill) {
        if (skill == -1) {
            return -1;
        }
        if (!hasLineOfSight(attacker.tileX, attacker.tileY, victim.tileX, victim.tileY)) {
            return -1;
        }
        int damage = victim.takeDamage(attacker, GameUtils.random(getSkillData(skill, 6), getSkillData(skill, 7)), getSkillData(skill, 5), true, true);
        switch (getSkillData(skill, 2)) {
            case 1:
                GameUtils.playSound(getSkillData(skill, 14));
                break;
            case 3:
                {
                    GameEntity spriteEffect = new GameEntity((byte) 11, 0, 0);
                    spriteEffect.linkTo(victim);
                    addEntity(spriteEffect);
                    break;
                }
            default:
                break;
        }
        return damage;
    }

    private static void readUnitTypes(DataInputStream in) throws IOException {
        in.readShort();
        short length = in.readShort();
        unitTypes = new int[length * 20];
        for (int i = 0; i < length; i++) {
            int offset = i * 20;
            unitTypes[offset + 3] = in.readShort();
            unitTypes[offset] = in.readInt();
            unitTypes[offset + 1] = in.readInt();
            unitTypes[offset + 2] = in.readUnsignedShort() << 16 | in.readUnsignedShort();
            unitTypes[offset + 4] = in.readByte();
            unitTypes[offset + 5] = in.readByte();
            unitTypes[offset + 6] = in.readByte();
            unitTypes[offset + 7] = in.readByte();
            unitTypes[offset + 8] = in.readByte();
            unitTypes[offset + 10] = in.readByte();
            unitTypes[offset + 9] = in.readByte();
            unitTypes[offset + 11] = in.readByte();
            unitTypes[offset + 12] = in.readByte();
            unitTypes[offset + 13] = in.readShort();
            unitTypes[offset + 16] = in.readUnsignedByte() << 16 | in.readUnsignedByte();
            unitTypes[offset + 15] = in.readShort();
            unitTypes[offset + 14] = in.readShort();
            unitTypes[offset + 17] = in.readByte();
            unitTypes[offset + 18] = in.readByte();
            unitTypes[offset + 19] = in.readByte();
        }
    }

    public static int getUnitType(int type, int field) {
        try {
            return unitTypes[type * 20 + field];
        } catch (Throwable ex) {
            return 0;
        }
    }

    public static boolean hasTargetInRange(Unit armyUnit, int targetType) {
        switch (targetType) {
            case 1:
            case 3:
                {
                    if (entitiesCount == 0) {
                        return false;
                    }

                    for (int i = entitiesCount; --i >= 0;) {
                        GameEntity en = units[i];
                        if (armyUnit.distanceTo(en) < 7 && hasLineOfSight(armyUnit.tileX, armyUnit.tileY, en.tileX, en.tileY)) {
                            return true;
                        }
                    }

                    return false;
                }
            default:
                return true;
        }
    }

    public static boolean startSkill(Unit armyUnit, int skillType) {
        switch (skillType) {
            case 1:
            case 3:
                {
                    if (!isRemoved(armyUnit)) {
                        return false;
                    }

                    GameEntity spriteEffect;
                    (spriteEffect = new GameEntity((byte) 11)).setMoveTarget(149, 288);
                    spriteEffect.linkTo(armyUnit);
                    spriteEffect.placeAt(0, 10);
                    addEntity(spriteEffect);
                    break;
                }
            default:
                break;
        }

        return true;
    }

    public static boolean canHit(Unit armyUnit, Unit enemy, int canHitType) {
        switch (canHitType) {
            case 0:
                if (enemy == null) {
                    enemy = defaultEnemy;
                }

                return hasLineOfSight(armyUnit.tileX, armyUnit.tileY, enemy.tileX, enemy.tileY);
            default:
                return true;
        }
    }

    public static void hit(Unit armyUnit, Unit enemy, int hitType) {
        try {
            switch (hitType) {
                case 0:
                    {
                        int range = getUnitType(0, 17) * 192;
                        if (armyUnit.pixelDistanceSq(enemy) <= range * range) {
                            armyUnit.setState(14);
                            armyUnit.setAction(13);
                            spawnMonsters();
                            return;
                        }
                        break;
                    }
                case 1:
                case 3:
                    if (isRemoved(enemy)) {
                        enemy.setKind((byte) 3);
                        GameEntity spriteEffect = enemy;
                        if (enemy.linked != null) {
                            spriteEffect.linkTo(spriteEffect.linked);
                        }

                        enemy.phase = -1;
                        enemy.setPhase((byte) 1);
                        enemy.setState(6);
                        enemy.flags |= 1;
                        enemy.right = enemy.bottom;
                        Unit removed = enemy;
                        int j = entitiesCount;
                        while (--j >= 0) {
                            if (units[j] == removed) {
                                removeUnit(j);
                                break;
                            }
                        }

                        addEntity((GameEntity) enemy);
                    }
                    break;
                default:
                    break;
            }
            return;
        } catch (Throwable t) {
            return;
        }
    }

    private static void readGlobalEntities(DataInputStream in) throws IOException {
        globalEntities = new int[in.readByte() << 1];
        for (int i = 0; i < globalEntities.length; i++) {
            globalEntities[i] = in.readInt();
        }
    }

    public static void enableUnit(Unit armyUnit) {
        armyUnit.setOrder(1);
    }

    private static void readScripts(DataInputStream in) throws IOException {
        short length = in.readShort();
        bytecodeScripts = new byte[length][];
        for (int i = 0; i < length; i++) {
            short subLength = in.readShort();
            bytecodeScripts[i] = new byte[subLength];
            in.read(bytecodeScripts[i], 0, subLength);
        }
    }

    private static byte readScriptByte() {
        return bytecode[pc++];
    }

    private static int readScriptUByte() {
        return bytecode[pc++] & 0xff;
    }

    private static int readScriptShort() {
        return (bytecode[pc++] & 0xff) << 8 | bytecode[pc++] & 0xff;
    }

    // 24-bit value, 0xFFFFFF stands for -1
    private static int readScriptInt24() {
        int value = (bytecode[pc++] & 0xff) << 16 | (bytecode[pc++] & 0xff) << 8 | bytecode[pc++] & 0xff;
        if (value == 16777215) {
            value = -1;
        }
        return value;
    }

    private static Object getScriptTarget() {
        if (frameSpriteTarget == null) {
            frameSpriteTarget = sprites.get(frame);
        }
        return frameSpriteTarget;
    }

    private static void setScriptRect(int x, int y, int width, int height) {
        scriptX = x;
        scriptY = y;
        scriptWidth = width;
        scriptHeight = height;
    }

    private static void push(int value) {
        frame[++stackTop] = value;
    }

    private static int pop() {
        return frame[stackTop--];
    }

    private static void compare(int op) {
        int right = pop();
        int left = pop();
        int res = 0;
        switch (op) {
            case 1:
                res = left == right ? 1 : 0;
                break;
            case 2:
                res = left != right ? 1 : 0;
                break;
            case 3:
                res = left < right ? 1 : 0;
                break;
            case 4:
                res = left <= right ? 1 : 0;
                break;
            case 5:
                res = left > right ? 1 : 0;
                break;
            case 6:
                res = left >= right ? 1 : 0;
                break;
            case 7:
                res = (left & 1 << right) != 0 ? 1 : 0;
                break;
            default:
                break;
        }
        push(res != 0 ? 1 : 0);
    }

    public static void clearVariables() {
        variables = null;
    }

    private static int getVariable(int index) {
        if (variables != null && variables.length > index) {
            return variables[index];
        }
        return 0;
    }

    private static void setVariable(int index, int value) {
        if (variables == null) {
            variables = new int[index + 1];
        } else if (variables.length <= index) {
            int[] grown = new int[index + 1];
            System.arraycopy(variables, 0, grown, 0, variables.length);
            variables = grown;
        }
        variables[index] = value;
    }

    public static void setFlag(int bit, boolean on) {
        int index = bit / 32;
        int mask = 1 << bit % 32;
        int current = getVariable(index);
        int updated;
        if (on) {
            updated = current | mask;
        } else {
            updated = current & ~mask;
        }
        setVariable(index, updated);
    }

    private static void writeVariables(DataOutputStream out) throws IOException {
        out.writeByte(variables.length);
        for (int i = 0; i < variables.length; i++) {
            out.writeInt(variables[i]);
        }
    }

    private static void readVariables(DataInputStream in) throws IOException {
        variables = new int[in.readByte()];
        for (int i = 0; i < variables.length; i++) {
            variables[i] = in.readInt();
        }
    }

    public static int runScript(int script, Object spriteTarget) {
        return runScript(script, spriteTarget, false);
    }

    // frame layout: 0 script, 1 pc, 2 counter, 3..6 rect, 7 stack top, stack from 8
    private static int runScript(int script, Object spriteTarget, boolean detached) {
        if (!detached && lastFrame == -1) {
            lastFrame = script;
            bytecode = bytecodeScripts[script];
            pc = 0;
            scriptCounter = 0;
            stackTop = 7;
            frameSpriteTarget = spriteTarget;
            if (frame == null) {
                frame = new int[16];
            }
            if (executeScript() != 4) {
                if (eventStack == null) {
                    eventStack = new Vector();
                    sprites = new Hashtable();
                }
                eventStack.addElement(frame);
                sprites.put(frame, frameSpriteTarget);
                frame = null;
            } else if (stackTop - 8 > -1) {
                return pop();
            }
        } else {
            int[] subFrame;
            (subFrame = new int[16])[0] = script;
            subFrame[1] = 0;
            subFrame[2] = 0;
            subFrame[7] = 7;
            if (eventStack == null) {
                eventStack = new Vector();
                sprites = new Hashtable();
            }
            eventStack.addElement(subFrame);
            sprites.put(subFrame, spriteTarget);
        }
        return 0;
    }

    private static void updateScripts() {
        if (eventStack != null) {
            int i = eventStack.size();
            while (--i >= 0) {
                loadFrame((int[]) eventStack.elementAt(i));
                if (executeScript() != 4) {
                    frame = null;
                    continue;
                }
                eventStack.removeElementAt(i);
                sprites.remove(frame);
            }
        }
    }

    private static void loadFrame(int[] savedFrame) {
        HG.frame = savedFrame;
        scriptCounter = savedFrame[2];
        scriptX = HG.frame[3];
        scriptY = HG.frame[4];
        scriptWidth = HG.frame[5];
        scriptHeight = HG.frame[6];
        stackTop = HG.frame[7];
        pc = HG.frame[1];
        lastFrame = HG.frame[0];
        bytecode = bytecodeScripts[lastFrame];
        frameSpriteTarget = null;
    }

    private static int[] saveFrame() {
        frame[0] = lastFrame;
        frame[1] = pc;
        frame[2] = scriptCounter;
        frame[3] = scriptX;
        frame[4] = scriptY;
        frame[5] = scriptWidth;
        frame[6] = scriptHeight;
        frame[7] = stackTop;
        return frame;
    }

    public static void clearEventStack() {
        if (eventStack != null) {
            eventStack.removeAllElements();
        }
    }
}
