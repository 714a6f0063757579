/*
 * Models one game unit: its hit points, attributes, skills, weapons, inventory, timed effects and
 * a per-tick behaviour loop that picks and carries out actions. Units come from two places: create
 * parses section records from a template stream, and read restores a type 2 unit from the byte
 * layout that writePlayer produces. Each tick, updatePhase counts down the phase, effect,
 * cooldown, reload and pause timers in steps of 100, regenerate restores hp and stamina, and think
 * changes state and chooses skills or weapon attacks, which it carries out through issueOrder,
 * applyOrder and executeCommand. Stamina, ammo, clips, the current mode and the selected skill and
 * weapon are static, so every instance shares them. After any change to attributes, effects or
 * level, recalcStats must run so that maxHp and maxStamina follow and the current values are
 * rescaled.
 */
package unnamed;

import hg.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds on GameEntity's position, phase, direction, flags, owner, timer and intValue fields.
 * think reuses timer and intValue by state: a wander destination in states 1 and 2, squared range
 * limits in states 5 and 10, a step vector in state 7, and a countdown (intValue) in state 9.
 */
public final class Unit extends GameEntity {
    /**
     * lastX and lastY hold the pixel position from the previous updatePhase call in a moving
     * phase. A match with the current position means the unit stopped, and zero values suppress
     * the region-name message.
     */
    public int lastX = 0;
    public int lastY = 0;
    /**
     * Capped at 99 by addExperience. create scales attribute values by it, and recalcStats adds 2
     * hp per level above 1 for type 2 units.
     */
    private byte level = 1;
    public short hp = 100;
    public short maxHp = 100;
    /**
     * The layout depends on how the unit was built. create fills four entries, and think reads [0]
     * as a sight radius in tiles and [1] as a percent roll and aggression value. reset and read
     * use nine entries, and addExperience treats [2] as experience and [6] as the next level
     * threshold.
     */
    public int[] stats = null;
    public byte state;
    /**
     * Base attribute values, eight slots. Fresh units from create alias effectiveAttributes to
     * this array. For type 2 units, recalcStats copies the base values into a separate effective
     * array.
     */
    private short[] attributes = null;
    public short[] effectiveAttributes = null;
    /**
     * One countdown per skill number, filled by applyOrder and decremented by 100 in updatePhase.
     * think skips a skill until its entry is back at zero.
     */
    private int[] cooldowns = null;
    /**
     * Bit i set means skill i is available. create sets each bit from that skill's minimum level,
     * and the cooldown and AI loops walk the mask bit by bit.
     */
    private int skillMask = 0;
    /**
     * One bit per weapon index 0..13. addItem sets a bit when a type 5 item is picked up, and
     * think considers only the weapons whose bits are set.
     */
    public int weaponMask = 0;
    /**
     * Loaded rounds per weapon index. The array is static, so every unit, including
     * computer-controlled ones, reads and spends the same counts. reset replaces the array.
     */
    public static int[] ammo = null;
    /**
     * Spare clips per weapon index, shared the same way as ammo. addItem stops adding clips at 9,
     * and each completed reload consumes one.
     */
    public static int[] clips = null;
    public Vector items = null;
    private Item[] equipment = null;
    /**
     * Records of six shorts: [0] is -1 when the record is free and 0 when it is active, [1] is the
     * effect kind, [2] is the remaining time, [3] is the starting time, and [4] and [5] are
     * zeroed. getEffectType reads only the first record.
     */
    public short[] effects = null;
    /**
     * The target of the skill that is charging in phase 15. updatePhase checks its distance each
     * tick and passes it to applyOrder when the charge completes.
     */
    public Unit source = null;
    /**
     * The skill or weapon index of the running action, or -1 for none. issueOrder refuses new
     * orders while it is set. Phases 11 to 14 and state 9 read weapon stats through it.
     */
    public int actionId = -1;
    /**
     * Serves as a countdown in phases 9 and 11 to 14 and as an idle delay in think's states 1 and
     * 2. In phase 15 it counts up toward progressGoal.
     */
    public int progress = 0;
    public int progressGoal = 0;
    /**
     * While nonzero, this countdown blocks firing. It also times a reload for type 2 units and the
     * pause after a burst for AI units.
     */
    public int reloadTimer = 0;
    public int extent = 0;
    /**
     * Set by applyOrder after a skill is used. While nonzero it blocks skill commands and keeps
     * think from scoring skills.
     */
    private int pauseTimer = 0;
    /**
     * 0 is the default mode, 2 the skill mode and 3 the weapon mode. Mode 1 always forwards to
     * mode 2 in switchMode.
     */
    public static byte currentMode = 0;
    private static int selectedSkill = -1;
    public static int selectedWeapon = -1;
    /**
     * True while a type 2 reload is running. reload checks it so a second reload cannot start, and
     * updatePhase clears it when the reload completes.
     */
    public static boolean reloading = false;
    public static int stamina = 0;
    public static int maxStamina = 0;
    /**
     * Shared countdown for regenerate. It restarts at 5000, so a regeneration pulse happens once
     * every 50 calls.
     */
    private static int regenerationTimer = 0;
    /**
     * Maps (type << 8) | level to the first unit created with that key. While it is null, create
     * shares nothing.
     */
    private static Hashtable cache = null;

    /**
     * Every unit starts with sprite 1 and flag bit 1 set. The kind and position go to GameEntity.
     */
    public Unit(byte kind, int x, int y) {
        super(kind, x, y);
        this.setSprite(1);
        this.flags |= 1;
    }

    /**
     * Puts a unit into its starting state: 100 hp and stamina, experience at zero, stats[3] at
     * 10000, a level threshold of 900 and base attribute 7 at 40. No recalcStats follows, so maxHp
     * stays at 100 until the next recalculation. At that point a level 1 type 2 unit gets 40
     * maxHp, and hp is rescaled from 100/100 to 40. The static ammo and clips arrays are replaced
     * for all units.
     */
    public final void reset() {
        Unit.maxStamina = 100;
        Unit.stamina = 100;
        this.maxHp = 100;
        this.hp = 100;
        this.stats = new int[9];
        this.stats[4] = 0;
        this.stats[2] = 0;
        this.stats[3] = 10000;
        this.stats[6] = 900;
        this.attributes = new short[8];
        this.effectiveAttributes = new short[8];
        this.attributes[7] = 40;
        this.cooldowns = new int[4];
        this.skillMask = 0;
        Unit.ammo = new int[14];
        Unit.clips = new int[14];
        this.items = new Vector();
        this.equipment = new Item[5];
    }

    /**
     * Adds the gain to stats[2] and stats[3]. Each call raises at most one level, because the
     * threshold rises by only 900 and stats[2] is not reduced. Example: 850 + 100 = 950 reaches
     * 900, so the level goes up and the threshold becomes 1800. At level 99 gains are ignored.
     * maxHp does not change until recalcStats runs.
     */
    public final void addExperience(int a) {
        if (this.level < 99) {
            this.stats[2] += a;
            this.stats[3] += a;
            if (this.stats[2] >= this.stats[6]) {
                ++this.level;
                this.stats[6] += 900;
            }
        }
    }

    /**
     * Enables sharing of arrays between units with equal type and level. A cache that already
     * exists is kept.
     */
    public static void initCache() {
        if (Unit.cache == null) {
            Unit.cache = new Hashtable();
        }
    }

    /**
     * Stops further sharing. Units already created keep any arrays they share.
     */
    public static void clearCache() {
        Unit.cache = null;
    }

    // Called when tiles were revealed; no unit keeps anything that depends on them.
    public static void refreshAll() {
    }

    /*
     * Loads a unit of the given type; units of the same type and level share
     * their stat and attribute arrays through the cache.
     */
    public static Unit create(int id, int type, int unitLevel) {
        // create: Parses the unit's data stream into stats, attributes, weapons, skills and slot
        // animations. Any exception, including running off the end of a stream with no -1
        // terminator, makes it return null, so callers must check the result.
        Unit unit;
        (unit = new Unit((byte) 3, 0, 0)).loadData(HG.templates[type]);
        // The id and level are set before parsing because the attribute values and skill
        // availability below depend on unitLevel.
        unit.id = (short) id;
        unit.level = (byte) unitLevel;
        Unit oldUnit = null;
        // Example key: type 5, level 3 gives (5 << 8) | 3 = 1283. The first unit for a key is
        // stored before parsing, and each later one finds it as oldUnit and reuses its arrays.
        if (Unit.cache != null) {
            final Integer key = new Integer((type << 8) | unitLevel);
            if ((oldUnit = (Unit) Unit.cache.get(key)) == null) {
                Unit.cache.put(key, unit);
            }
        }
        try {
            final DataInputStream input = unit.openData();
            short section;
            // The stream is a series of records, each a section id short and a length short,
            // ending at id -1. Only section 2 is parsed, and every other section is skipped by its
            // length.
            while ((section = input.readShort()) != -1) {
                final short length = input.readShort();
                switch (section) {
                case 2: {
                    // A shared unit skips the six bytes of stat fields (byte, byte, short, short)
                    // so the stream stays aligned with the next field.
                    if (oldUnit != null) {
                        unit.stats = oldUnit.stats;
                        input.skip(6L);
                    }
                    else {
                        unit.stats = new int[4];
                        unit.stats[0] = input.readByte();
                        unit.stats[1] = input.readByte();
                        unit.stats[2] = input.readShort();
                        unit.stats[3] = input.readShort();
                    }
                    // weaponMask is read for every unit, shared or not, so units with equal type
                    // and level can still differ in weapons only if their streams differ.
                    unit.weaponMask = input.readShort();
                    if (oldUnit != null) {
                        unit.attributes = oldUnit.attributes;
                        unit.effectiveAttributes = oldUnit.effectiveAttributes;
                        // Each attribute entry is four bytes (byte index, short base, byte
                        // per-level), so count << 2 skips them all. Example: 3 entries skip 12
                        // bytes.
                        input.skip(input.readShort() << 2);
                    }
                    else {
                        unit.attributes = new short[8];
                        // effectiveAttributes aliases the base array here, so setAttribute changes
                        // are visible to getEffectiveAttribute at once.
                        unit.effectiveAttributes = unit.attributes;
                        int count = input.readShort();
                        while (--count >= 0) {
                            // Java evaluates the arguments left to right, which matches the entry
                            // order index, base, per-level. Example: base 10 and per-level 2 at
                            // level 5 give 20. Each call also runs recalcStats.
                            unit.setAttribute(input.readByte(), input.readShort() + input.readByte() * unitLevel);
                        }
                    }
                    int count = input.readShort();
                    while (--count >= 0) {
                        // Skill entries are five bytes: minimum level, skill slot, and three bytes
                        // that are read and ignored. The skill is granted when minLevel is at most
                        // unitLevel.
                        final byte minLevel = input.readByte();
                        final byte slot = input.readByte();
                        input.readByte();
                        input.readByte();
                        input.readByte();
                        if (minLevel <= unitLevel) {
                            unit.skillMask |= 1 << slot;
                            // The cooldown array is allocated only for a granted skill whose field
                            // 14 is positive. applyOrder still allocates it later if needed.
                            if (unit.cooldowns == null && HG.getSkill(slot, 14) > 0) {
                                unit.cooldowns = new int[4];
                            }
                        }
                    }
                    // Low nibble 2 of a granted skill's field 5 sets 0x8000000. Any nonzero nibble
                    // sets 0x4000000, which think requires before it scores skills at all.
                    if (unit.skillMask != 0) {
                        int mask = unit.skillMask;
                        int i = 0;
                        while (mask != 0) {
                            if ((mask & 0x1) != 0) {
                                switch (HG.getSkill(i, 5) & 0xF) {
                                case 2: {
                                    unit.flags |= 0x8000000;
                                    break;
                                }
                                }
                                if ((HG.getSkill(i, 5) & 0xF) != 0x0) {
                                    unit.flags |= 0x4000000;
                                }
                            }
                            mask >>>= 1;
                            ++i;
                        }
                    }
                    count = input.readShort();
                    while (--count >= 0) {
                        // Three bytes per entry: slot, animation and variant, passed to
                        // setSlotAnimation.
                        unit.setSlotAnimation(input.readByte(), input.readByte(), input.readByte());
                    }
                    // Section 2 never consults its length, so its contents must contain exactly
                    // the fields read above, or the next section id is misread.
                    continue;
                }
                default: {
                    input.skip(length);
                    continue;
                }
                }
            }
            input.close();
            // recalcStats runs once more after parsing so that maxHp reflects the final attribute
            // values.
            unit.recalcStats();
        }
        catch (Exception ex) {
            unit = null;
        }
        return unit;
    }

    /**
     * Maps data tag 2 to state 1, and tag 3 to state 2 with phase 0. setState(2) moves the unit
     * into phase 3, and the setPhase(0) that follows overrides it. typeIndex 8 forces state 15.
     * setState ignores the request while the phase is 2 or 3.
     */
    public final void refreshStatus() {
        switch (this.getDataTag()) {
        case 2: {
            this.setState(1);
            break;
        }
        case 3: {
            this.setState(2);
            this.setPhase((byte) 0);
            break;
        }
        }
        switch (this.typeIndex) {
        case 8: {
            this.setState(15);
            break;
        }
        }
    }

    /**
     * Loot for non-type-2 units is loaded once through Chest.loadItems at the unit's level and
     * cached in items. Type 2 units get null, so their own inventory is never handed to the loot
     * path.
     */
    public final Vector getItems() {
        if (this.type != 2) {
            if (this.items == null) {
                this.items = Chest.loadItems(this, this.level, 1);
            }
            return this.items;
        }
        return null;
    }

    /**
     * Returns 0 when the unit has no attribute arrays, which lets the hp, range and regeneration
     * formulas run on any unit.
     */
    public final int getEffectiveAttribute(final int attribute) {
        if (this.effectiveAttributes == null) {
            return 0;
        }
        return this.effectiveAttributes[attribute];
    }

    /**
     * Reads the base value. It assumes attributes is allocated, which create, reset and read all
     * do.
     */
    public final int getAttribute(final int attribute) {
        return this.attributes[attribute];
    }

    /**
     * The value is truncated to a short, and each call recalculates hp and stamina.
     */
    public final void setAttribute(final int attribute, final int value) {
        this.attributes[attribute] = (short) value;
        this.recalcStats();
    }

    /**
     * Worked case with attribute 4 equal to 3: 100 + 30 = 130. Phase 5 adds 50 to make 180, effect
     * kind 1 adds 25 to make 205, and 205 * 12 / 24 = 102. A type 2 unit with no stamina halves
     * instead, 130 to 65, skipping the phase 5 bonus, and ends at 32.
     */
    public final int getMoveRange() {
        int range = 100 + this.getEffectiveAttribute(4) * 10;
        if (this.type == 2 && Unit.stamina == 0) {
            range /= 2;
        }
        else if (this.phase == 5) {
            range += 50;
        }
        if (this.getEffectType() == 1) {
            range += 25;
        }
        return range * 12 / 24;
    }

    /**
     * False while flag 0x2000 is set. addEffect and recalcStats set that flag for effect kind 4,
     * and updatePhase clears it when that effect expires. think will not notice a player who
     * cannot act.
     */
    private boolean canAct() {
        if ((this.flags & 0x2000) == 0x0) {
            return true;
        }
        return false;
    }

    /**
     * issueOrder: Ignores orders while actionId is set. Skill field 6 picks the target rule. 5
     * targets self. 6 requires a same-type target for non-players, and for the player falls into
     * the self case. 7 rejects same-type targets. The range check uses field 17 in tiles. A
     * positive charge time (field 13) goes to phase 15 when HG.startSkill agrees. A zero charge
     * time applies the order at once.
     */
    private void issueOrder(final int actionId, Unit unit, final boolean b) {
        if (this.actionId != -1) {
            return;
        }
        switch (HG.getSkill(actionId, 6)) {
        case 6: {
            if (this.type != 2) {
                if (unit != null && unit.type != this.type) {
                    return;
                }
                break;
            }
            // the player falls through and targets itself
        }
        case 5: {
            unit = this;
            break;
        }
        case 7: {
            if (unit != null && unit.type == this.type) {
                return;
            }
            break;
        }
        }
        if (unit != null) {
            final int range = HG.getSkill(actionId, 17);
            // Example: field 17 equal to 3 allows a squared tile distance up to 9. Phase 15
            // re-checks the same range scaled by 192 against pixel distance.
            if (this.tileDistanceSq(unit) > range * range) {
                return;
            }
        }
        if ((this.progressGoal = HG.getSkill(actionId, 13)) > 0) {
            if (HG.startSkill(unit, actionId)) {
                this.progress = 0;
                this.actionId = actionId;
                this.setPhase((byte) 15);
                this.source = unit;
            }
        }
        else {
            this.applyOrder(unit, actionId);
        }
        final int sound;
        // The field 4 sound plays whenever the order passed the target and range checks, even if
        // startSkill declined the charge.
        if ((sound = HG.getSkill(actionId, 4)) != -1) {
            GameUtils.tryPlaySound(sound);
        }
    }

    /**
     * applyOrder: Faces the target, resolves the hit through HG.hit, and returns to phase 1 unless
     * animation frames are still active. It then clears actionId so new orders are accepted. The
     * cooldown starts only if none is running. Example: field 14 equal to 3 gives 3000, or 30
     * updatePhase calls. The pause is 500 for units with no data, and stats[3] otherwise.
     */
    private void applyOrder(final Unit unit, final int skill) {
        if (unit != null && unit != this) {
            this.direction = HG.directionTo(this.tileX, this.tileY, unit.tileX, unit.tileY);
        }
        HG.hit(this, unit, skill);
        if (!this.hasActiveFrames()) {
            this.setPhase((byte) 1);
        }
        this.actionId = -1;
        if (this.cooldowns == null) {
            this.cooldowns = new int[4];
        }
        if (this.cooldowns[skill] == 0) {
            this.cooldowns[skill] = HG.getSkill(skill, 14) * 1000;
        }
        if (this.data == null) {
            this.pauseTimer = 500;
            return;
        }
        this.pauseTimer = this.stats[3];
    }

    /**
     * Bit test on weaponMask. Example: weapon 4 checks bit 16.
     */
    public final boolean hasWeapon(final int weapon) {
        if ((this.weaponMask & 1 << weapon) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * True when the weapon has loaded rounds or at least one spare clip, so an empty weapon still
     * counts while it can be reloaded.
     */
    public static boolean hasAmmo(final int weapon) {
        if (Unit.ammo[weapon] <= 0 && Unit.clips[weapon] <= 0) {
            return false;
        }
        return true;
    }

    public static int getAmmo(final int weapon) {
        return Unit.ammo[weapon];
    }

    /**
     * A reload needs a real weapon, no reload already running, a capacity (field 11) above 1 and a
     * spare clip. The duration comes from the selected weapon's field 12, and updatePhase refills
     * the selected weapon when the timer ends.
     */
    public final void reload(final int weapon) {
        if (weapon != -1 && !Unit.reloading && HG.getWeaponStat(weapon, 11) > 1 && Unit.clips[weapon] > 0) {
            this.reloadTimer = HG.getWeaponStat(Unit.selectedWeapon, 12);
            Unit.reloading = true;
        }
    }

    /**
     * Returns to mode 0 with no explicit choice.
     */
    public final void resetMode(final byte b) {
        this.switchMode((byte)0, -1);
    }

    /**
     * switchMode: For type 2 units it stores the mode and fills a missing choice. Mode 2 takes the
     * last selected skill. Mode 3 takes the last selected weapon, or else the lowest weapon bit
     * set. The second switch then forwards mode 1, and modes 2 and 3 without a choice, to the next
     * mode modulo 4. Example: a player with no skill and no weapon who asks for mode 1 goes 1, 2,
     * 3, 0, so currentMode ends at 0. Every level of recursion also runs recalcStats.
     */
    public final void switchMode(final byte mode, int choice) {
        if (this.type == 2) {
            Unit.currentMode = mode;
            if (choice == -1) {
                switch (mode) {
                case 2: {
                    choice = Unit.selectedSkill;
                    break;
                }
                case 3: {
                    if ((choice = Unit.selectedWeapon) == -1 && this.weaponMask != 0) {
                        for (int i = 0; i < 14; ++i) {
                            if (GameUtils.isBitSet(this.weaponMask, i)) {
                                choice = i;
                                break;
                            }
                        }
                    }
                    break;
                }
                }
            }
            if (choice != -1) {
                switch (mode) {
                case 2: {
                    Unit.selectedSkill = choice;
                    break;
                }
                case 3: {
                    Unit.selectedWeapon = choice;
                    break;
                }
                }
            }
        }
        switch (mode) {
        case 0: {
            this.refreshSlots();
            break;
        }
        case 1: {
            this.switchMode((byte)((mode + 1) % 4), choice);
            break;
        }
        case 2: {
            if (choice == -1) {
                this.switchMode((byte)((mode + 1) % 4), choice);
                break;
            }
            final int order = HG.getSkill(choice, 3);
            // Skill field 3 packs the animation in its high byte and the variant in its low byte.
            // Example: 0x0305 gives animation 3, variant 5.
            final int high = order >> 8 & 0xFF;
            final int low = order & 0xFF;
            if (this.type == 2) {
                HG.showMessage(GameUtils.getString(HG.getSkill(choice, 0)), 1);
            }
            this.refreshSlots();
            this.setSlotAnimation(0, high, low);
            break;
        }
        case 3: {
            if (choice == -1) {
                this.switchMode((byte)((mode + 1) % 4), choice);
                break;
            }
            final int order = HG.getWeaponStat(choice, 13);
            final int high = order >> 8 & 0xFF;
            final int low = order & 0xFF;
            if (this.type == 2) {
                HG.showMessage(GameUtils.getString(HG.getWeaponStat(choice, 0)), 1);
            }
            // refreshSlots runs first so that the weapon animation set here on slots 0 and 3 is
            // not overwritten.
            this.refreshSlots();
            this.setSlotAnimation(0, high, low);
            this.setSlotAnimation(3, high, low);
            break;
        }
        default:
            break;
        }
        this.recalcStats();
    }

    /**
     * addItem: Returns true when the item was used or stored. In that case the item's category
     * sound plays, and a type 2 item also updates visibility around the unit.
     */
    public final boolean addItem(final Item item) {
        final int itemFlags = item.data[10];
        boolean added;
        // The labelled blocks steer the result. break done skips the added = false line. break
        // check and the plain breaks inside the switch fall through to added = false.
        done: {
            final int type;
            // data[8] selects the handling: 3 runs a script and stores nothing, 5 and 6 are weapon
            // and ammo pickups, and every other value goes into the inventory.
            check: switch (type = item.data[8]) {
            case 3: {
                HG.runScript(item.data[11], item);
                added = true;
                break done;
            }
            case 5:
            case 6: {
                final int weapon = item.data[11];
                final int capacity = HG.getWeaponStat(weapon, 11);
                // A weapon with loaded rounds and a capacity above 1 gains a clip, up to 9. With 9
                // clips it refills the loaded rounds instead, and the item is refused if they are
                // already full.
                if (Unit.ammo[weapon] != 0 && capacity > 1) {
                    if (Unit.clips[weapon] >= 9) {
                        if (Unit.ammo[weapon] == capacity) {
                            HG.showMessage(GameUtils.getString(65633));
                            break;
                        }
                        Unit.ammo[weapon] = capacity;
                    }
                    else {
                        ++Unit.clips[weapon];
                    }
                }
                else {
                    // An empty or single-shot weapon gains one capacity of rounds. The item is
                    // refused only once 99 rounds are loaded. Example: capacity 1 at 98 rounds
                    // reaches 99, and the next pickup is refused.
                    if (Unit.ammo[weapon] >= 99) {
                        HG.showMessage(GameUtils.getString(65633));
                        break;
                    }
                    Unit.ammo[weapon] += capacity;
                }
                // Type 5 also grants the weapon, and the first pickup of a weapon switches the
                // unit into weapon mode with it selected.
                if (type == 5) {
                    final boolean isNew = !GameUtils.isBitSet(this.weaponMask, weapon);
                    this.weaponMask |= 1 << weapon;
                    if (isNew) {
                        this.switchMode((byte)3, weapon);
                    }
                }
                added = true;
                break done;
            }
            default: {
                // Flag 0x40 marks unique items. An inventory entry with the same id refuses the
                // new one.
                if ((itemFlags & 0x40) != 0x0) {
                    int i = this.items.size();
                    while (--i >= 0) {
                        final Item item2 = (Item)this.items.elementAt(i);
                        if (item2.id == item.id) {
                            break check;
                        }
                    }
                }
                // A data[7] group other than -1 makes the new item replace every entry of that
                // group with a different id. The backward scan keeps removal from skipping
                // entries.
                if (item.data[7] != -1) {
                    int i = this.items.size();
                    while (--i >= 0) {
                        final Item item3 = (Item)this.items.elementAt(i);
                        if (item3.data[7] == item.data[7] && item3.id != item.id) {
                            this.items.removeElementAt(i);
                        }
                    }
                }
                // Flag 0x1 stacks up to 50 per entry. Example: an entry of 45 plus 10 incoming
                // overflows, so the incoming item keeps 10 - (50 - 45) = 5, the entry becomes 50,
                // and the remainder is added as a new entry if there is room.
                if ((itemFlags & 0x1) != 0x0) {
                    int i = this.items.size();
                    while (--i >= 0) {
                        final Item item4 = (Item)this.items.elementAt(i);
                        if (item4.id == item.id) {
                            if (item4.quantity + item.quantity <= 50) {
                                item4.quantity += item.quantity;
                                added = true;
                                break done;
                            }
                            // The subtraction must come before item4.quantity is set to 50,
                            // because it uses the entry's old quantity.
                            item.quantity -= 50 - item4.quantity;
                            item4.quantity = 50;
                        }
                    }
                }
                // The inventory holds at most 100 entries. A full inventory refuses the item, and
                // any partial stacking already done stays in place.
                if (this.items.size() < 100) {
                    this.items.addElement(item);
                    added = true;
                    break done;
                }
                break;
            }
            }
            added = false;
        }
        if (added) {
            // The sound is looked up by the lowest set bit of data[9].
            GameUtils.tryPlaySound(HG.getItemCategory(HG.lowestSetBit(item.data[9]), 1));
            switch (item.data[8]) {
            case 2: {
                HG.updateVisibility(this.tileX, this.tileY);
                break;
            }
            }
        }
        return added;
    }

    /**
     * setMode: Lets the caller choose a mode but no skill or weapon, so switchMode resolves the
     * selection itself.
     */
    public final void setMode(final int mode) {
        this.switchMode((byte)mode, -1);
    }

    /**
     * The five slots are created on first use, all -1. Each slot packs the animation in its high
     * byte and the variant in its low byte, and the frame is refreshed after every write.
     */
    private void setSlotAnimation(final int slot, final int animation, final int variant) {
        if (this.slotAnimations == null) {
            this.slotAnimations = new short[5];
            int i = 5;
            while (--i >= 0) {
                this.slotAnimations[i] = -1;
            }
        }
        this.slotAnimations[slot] = (short)((animation & 0xFF) << 8 | (variant & 0xFF));
        this.refreshFrame();
    }

    /**
     * refreshSlots: Sets each slot that holds equipment from the equipment's data[6], and every
     * empty slot to animation -1. For type 2 units, slot 0 follows the mode instead. Mode 1 clears
     * it, modes 2 and 3 show the selected skill or weapon animation, and mode 0 keeps the equipped
     * item. The override applies only while slot 0 holds equipment. A unit without an equipment
     * array is left untouched.
     */
    private void refreshSlots() {
        if (this.equipment == null) {
            return;
        }
        int i = 5;
        while (--i >= 0) {
            int animation = -1;
            if (this.equipment[i] != null) {
                animation = this.equipment[i].data[6];
                if (this.type == 2) {
                    switch (i) {
                    case 0: {
                        switch (Unit.currentMode) {
                        case 1: {
                            animation = -1;
                            break;
                        }
                        case 2: {
                            animation = -1;
                            if (Unit.selectedSkill != -1) {
                                animation = HG.getSkill(Unit.selectedSkill, 3);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            animation = -1;
                            if (Unit.selectedWeapon != -1) {
                                animation = HG.getWeaponStat(Unit.selectedWeapon, 13);
                                break;
                            }
                            break;
                        }
                        }
                        break;
                    }
                    }
                }
            }
            if (animation == -1) {
                this.setSlotAnimation(i, -1, 0);
            }
            else {
                this.setSlotAnimation(i, animation >> 8 & 0xFF, animation & 0xFF);
            }
        }
        this.refreshFrame();
    }

    /**
     * recalcStats: maxHp is 10 × attribute 2 + 10 × attribute 3 + attribute 7, plus 2 per level
     * above 1 for type 2. Example: 3, 2 and 40 at level 4 give 30 + 20 + 40 + 6 = 96. hp keeps its
     * share in thousandths: 50 of 100 is 500, so the new hp is 96 × 500 / 1000 = 48. A maxHp of 0
     * fills hp completely.
     */
    public final void recalcStats() {
        if (this.type == 2) {
            if (this.effectiveAttributes == null) {
                this.effectiveAttributes = new short[8];
            }
            int n;
            // For type 2 the effective values are rebuilt from the base values on every call, so
            // changes made only to effectiveAttributes do not survive.
            for (n = this.effectiveAttributes.length; --n >= 0; this.effectiveAttributes[n] = this.attributes[n]) {}
            final short[] effectiveAttributes = new short[8];
            System.arraycopy(this.effectiveAttributes, 0, effectiveAttributes, 0, 8);
            if (this.effects != null) {
                // effect records are six shorts long
                int i = this.effects.length;
                while ((i -= 6) >= 0) {
                    // An active record of effect kind 4 sets 0x2000, which makes canAct false
                    // until the record expires.
                    if (this.effects[i] == 0) {
                        switch (this.effects[i + 1]) {
                        case 4: {
                            this.flags |= 0x2000;
                            break;
                        }
                        }
                    }
                }
            }
        }
        short newMaxHp = (short)(0 + 10 * this.getEffectiveAttribute(2) + 10 * this.getEffectiveAttribute(3) + 1 * this.getEffectiveAttribute(7));
        if (this.type == 2) {
            newMaxHp += 2 * (this.level - 1);
        }
        if (newMaxHp != this.maxHp) {
            if (this.maxHp == 0) {
                this.maxHp = newMaxHp;
                this.hp = newMaxHp;
            }
            else {
                this.hp = (short)(newMaxHp * (1000 * this.hp / this.maxHp) / 1000);
                this.maxHp = newMaxHp;
            }
        }
        if (this.type == 2) {
            // Example: attribute 6 equal to 2 gives 100 + 40 = 140, and stamina is rescaled in
            // thousandths the same way hp is. Because stamina is static, only type 2 units
            // recalculate it.
            final short newMaxStamina = (short)(100 + 20 * this.getEffectiveAttribute(6));
            if (newMaxStamina != Unit.maxStamina) {
                if (Unit.maxStamina == 0) {
                    Unit.stamina = newMaxStamina;
                    Unit.maxStamina = newMaxStamina;
                }
                else {
                    Unit.stamina = (short)(newMaxStamina * (1000 * Unit.stamina / Unit.maxStamina) / 1000);
                    Unit.maxStamina = newMaxStamina;
                }
            }
        }
    }

    /**
     * moveBy: Enters phase 4 unless the unit is already in moving phase 4, 5 or 18, so a run is
     * not cut back to a walk. The dominant axis sets the facing, a tie goes to the vertical, and a
     * zero vector keeps the old direction. Numbering: 0 is negative y, 1 is positive x, 2 is
     * positive y, 3 is negative x.
     */
    private boolean moveBy(final int i, final int j) {
        switch (this.phase) {
        case 4:
        case 5:
        case 18: {
            break;
        }
        default: {
            this.setPhase((byte) 4);
            break;
        }
        }
        if (Math.abs(i) > Math.abs(j)) {
            if (i < 0) {
                this.setDirection((byte) 3);
            }
            else if (i > 0) {
                this.setDirection((byte) 1);
            }
        }
        else if (j < 0) {
            this.setDirection((byte) 0);
        }
        else if (j > 0) {
            this.setDirection((byte) 2);
        }
        return this.tryMove(i, j);
    }

    /**
     * Same as moveBy, except that turn decides whether the facing follows the vector.
     */
    public final boolean moveTo(final int dx, final int dy, final boolean turn) {
        switch (this.phase) {
        case 4:
        case 5:
        case 18: {
            break;
        }
        default: {
            this.setPhase((byte) 4);
            break;
        }
        }
        if (turn) {
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx < 0) {
                    this.setDirection((byte) 3);
                }
                else if (dx > 0) {
                    this.setDirection((byte) 1);
                }
            }
            else if (dy < 0) {
                this.setDirection((byte) 0);
            }
            else if (dy > 0) {
                this.setDirection((byte) 2);
            }
        }
        return this.tryMove(dx, dy);
    }

    /**
     * executeCommand: Acts only in phases 1, 4 and 6, and returns false on every path. Each
     * accepted call costs a type 2 unit one stamina point, with a floor of 0. Slot 1 resets the
     * mode, slot 2 uses a skill, and slot 3 fires a weapon. Index -1 means the type 2 unit's
     * current selection, while other units return at once.
     */
    public final boolean executeCommand(final int slot, int index) {
        switch (this.phase) {
        case 1:
        case 4:
        case 6: {
            if (this.type == 2 && --Unit.stamina < 0) {
                Unit.stamina = 0;
            }
            switch (slot) {
            case 1: {
                this.switchMode((byte)0, -1);
                break;
            }
            case 2: {
                if (this.pauseTimer == 0) {
                    if (index == -1) {
                        if (this.type != 2) {
                            return false;
                        }
                        index = Unit.selectedSkill;
                    }
                    if (index != -1) {
                        this.issueOrder(index, null, true);
                    }
                    else if (this.type == 2) {
                        this.switchMode((byte)0, -1);
                        this.executeCommand(0, -1);
                    }
                }
                break;
            }
            case 3: {
                if (this.reloadTimer == 0) {
                    if (index == -1) {
                        if (this.type != 2) {
                            return false;
                        }
                        index = Unit.selectedWeapon;
                    }
                    if (this.reloadTimer <= 0) {
                        // Only type 2 units spend ammo. Their weapons with a capacity field above
                        // 0 need a loaded round. An empty magazine starts a reload if a clip is
                        // left and does not fire. The last round also releases held keys.
                        if (this.type == 2 && HG.getWeaponStat(index, 11) > 0) {
                            if (Unit.ammo[index] <= 0) {
                                if (Unit.clips[index] > 0) {
                                    this.reload(index);
                                }
                                break;
                            }
                            if (--Unit.ammo[index] == 0) {
                                HG.releaseKeys();
                            }
                        }
                        // Weapon field 2 chooses the animation. 0 or 1 uses phase 11 and plays the
                        // field 14 sound. Anything else uses phase 14, where updatePhase launches
                        // the attack.
                        switch (HG.getWeaponStat(index, 2)) {
                        case 0: {
                            this.setPhase((byte) 11);
                            GameUtils.tryPlaySound(HG.getWeaponStat(index, 14));
                            break;
                        }
                        case 1: {
                            this.setPhase((byte) 11);
                            GameUtils.tryPlaySound(HG.getWeaponStat(index, 14));
                            break;
                        }
                        default: {
                            this.setPhase((byte) 14);
                            break;
                        }
                        }
                        // The field 4 duration drives both the phase countdown and reloadTimer, so
                        // the next shot waits for the animation to finish.
                        this.progress = HG.getWeaponStat(index, 4);
                        this.actionId = index;
                        this.reloadTimer = this.progress;
                    }
                }
                break;
            }
            }
            break;
        }
        }
        return false;
    }

    /**
     * Units without data report a fixed 500. The others report stats[2].
     */
    public final int getExperience() {
        if (this.data == null) {
            return 500;
        }
        return this.stats[2];
    }

    /**
     * addEffect: Writes the effect into the first record every time. The first call creates three
     * free records. The new time is the duration plus the previous remainder modulo 1000. Example:
     * 2300 left and a new 5000 gives 5300. Kind 4 sets 0x2000 and activates followers before the
     * recalculation.
     */
    public final void addEffect(final int n, final int kind, final int duration, final int n4, final int n5) {
        if (this.effects == null) {
            this.effects = new short[18];
            for (int i = 0; i < this.effects.length; i += 6) {
                this.effects[i] = -1;
            }
        }
        this.effects[0] = 0;
        this.effects[1] = (short)kind;
        this.effects[2] = (short)(duration + this.effects[2] % 1000);
        this.effects[4] = 0;
        this.effects[5] = 0;
        this.effects[3] = this.effects[2];
        switch (kind) {
        case 4: {
            this.flags |= 0x2000;
            HG.activateFollowers();
            break;
        }
        }
        this.recalcStats();
    }

    /**
     * Returns the first record's kind while its remaining time is positive, and -1 otherwise.
     */
    private int getEffectType() {
        if (this.effects != null && this.effects[2] > 0) {
            return this.effects[1];
        }
        return -1;
    }

    /**
     * computeDamage: Returns 0 and changes nothing on screen 1 or while the target has effect kind
     * 3. Damage types 3 and 4 scale by the attacker's attribute 0 at 25 percent per point, plus 25
     * for attacker effect 0. Example: 20 damage with attribute 2 gives 150 percent, or 30, and 35
     * with the effect. Only positive damage is applied, and the scaled value is returned.
     */
    public final int computeDamage(final Unit attacker, int damage, final int damageType) {
        if (HG.getScreen() == 1) {
            return 0;
        }
        if (this.getEffectType() == 3) {
            return 0;
        }
        switch (damageType) {
        case 3:
        case 4: {
            int percent = 100 + 25 * attacker.getEffectiveAttribute(0);
            if (attacker.getEffectType() == 0) {
                percent += 25;
            }
            damage = damage * percent / 100;
            break;
        }
        }
        if (damage > 0) {
            this.hp -= damage;
            // At zero hp all effects are dropped. A type 2 unit enters phase 10 and switches to
            // screen 3. Any other unit fires event 2. If that left it in phase 10, it moves to the
            // actor list as type 12. Its loot, if any, is dropped as a kind 7 chest at its tile.
            if (this.hp <= 0) {
                this.hp = 0;
                this.effects = null;
                if (this.type == 2) {
                    this.setPhase((byte) 10);
                    HG.setScreenId(3);
                    HG.reactivateFollowers();
                }
                else {
                    this.triggerEvent(2);
                    if (this.phase == 10) {
                        HG.addActor(this);
                        HG.removeEntity(this);
                        this.setType((byte) 12);
                    }
                    final Vector items;
                    if ((items = this.getItems()) != null && items.size() > 0) {
                        final Chest chest = new Chest(this.tileX, this.tileY, items);
                        chest.applyKind(7);
                        HG.addEntity(chest);
                    }
                }
            }
            else {
                GameUtils.tryPlaySound(HG.getTypeParam(this.typeIndex, 14));
                if (this.type == 2) {
                    Unit.stamina -= 5;
                    if (Unit.stamina < 0) {
                        Unit.stamina = 0;
                    }
                }
                else if ((this.flags & 0x10000000) == 0x0) {
                    switch (this.state) {
                    case 1:
                    case 2: {
                        this.setState(6);
                        break;
                    }
                    }
                    if (this.hp * 100 / this.maxHp < 15) {
                        this.setState((GameUtils.randomInt(4) == 0) ? 8 : 7);
                    }
                }
                // Damage type 2 also stuns for 2000, which lasts 20 updatePhase calls.
                switch (damageType) {
                case 2: {
                    this.startDelay(2000);
                    break;
                }
                }
            }
        }
        return damage;
    }

    /**
     * Enters phase 9 for the given time. updatePhase counts it down by 100, and think does nothing
     * while it lasts. A duration of zero or less is ignored.
     */
    public final void startDelay(final int duration) {
        if (duration > 0) {
            this.setPhase((byte) 9);
            this.progress = duration;
        }
    }

    /**
     * updatePhase: Runs the per-tick timers in a fixed order: the phase, then the effects, skill
     * cooldowns, reload and pause. Each step is 100 time units.
     */
    public final void updatePhase() {
        switch (this.phase) {
        case 4:
        case 5:
        case 18: {
            // No movement since the last call ends the walk. A type 2 unit that entered a new cell
            // updates visibility and checks its map grid for a region or area change.
            if (this.lastX == this.posX && this.lastY == this.posY) {
                this.setPhase((byte) 1);
            }
            else if (this.type == 2 && (HG.cellColumn(HG.pixelToTileX(this.lastX)) != HG.cellColumn(this.tileX) || HG.cellRow(HG.pixelToTileY(this.lastY)) != HG.cellRow(this.tileY))) {
                HG.updateVisibility(this.tileX, this.tileY);
                final int[][] array;
                if ((array = (int[][]) HG.stateSlots[HG.activeSlot][8]) != null) {
                    // Grid column from a tile value. Example: with tileWidth 16, tileX 40 gives
                    // (40 - 8) / 16 + 1 = 3. Grid entries hold a region number in bits 24–27 and a
                    // cell kind in bits 20–23.
                    final int column = (this.tileX - HG.tileWidth / 2) / HG.tileWidth + 1;
                    final int row = (this.tileY - HG.tileHeight / 2) / HG.tileHeight + 1;
                    final int lastColumn = (HG.pixelToTileX(this.lastX) - HG.tileWidth / 2) / HG.tileWidth + 1;
                    final int lastRow = (HG.pixelToTileY(this.lastY) - HG.tileHeight / 2) / HG.tileHeight + 1;
                    final int region = (array[row][column] & 0xF000000) >> 24;
                    final int lastRegion = (array[lastRow][lastColumn] & 0xF000000) >> 24;
                    final int cellKind = array[row][column] & 0xF00000;
                    final int lastCellKind = array[lastRow][lastColumn] & 0xF00000;
                    // The region name message is skipped while lastX or lastY is still 0, so no
                    // message appears before a real previous position exists.
                    if (region != lastRegion && this.lastX != 0 && this.lastY != 0) {
                        HG.showMessage(GameUtils.getString(region + 65552));
                    }
                    if (cellKind != lastCellKind) {
                        HG.playAreaMusic();
                    }
                }
            }
            this.lastX = this.posX;
            this.lastY = this.posY;
            break;
        }
        case 9: {
            this.progress -= 100;
            if (this.progress <= 0) {
                this.progress = 0;
                this.setPhase((byte) 1);
            }
            break;
        }
        case 11:
        case 12: {
            final int before = this.progress;
            // The hit lands when the countdown crosses duration minus animation length. Only that
            // single crossing tick tests the hit box.
            final int hitTime = HG.getWeaponStat(this.actionId, 4) - HG.getAnimLength(this.typeIndex, this.actionId, 1);
            this.progress -= 100;
            if (this.progress <= 0) {
                this.progress = 0;
                this.setPhase((byte) 1);
                break;
            }
            if (this.progress <= hitTime && before > hitTime) {
                // The hit box is 192 wide (±96) across the facing and runs from the minimum to the
                // maximum range along it, both in units of 192. Example: facing 1 with ranges 0
                // and 2 spans x to x + 384 and y ± 96.
                final int minRange = HG.getWeaponStat(this.actionId, 8) * 192;
                final int maxRange = HG.getWeaponStat(this.actionId, 9) * 192;
                int top = this.posY - 96;
                int left = this.posX - 96;
                int right = this.posX + 96;
                int bottom = this.posY + 96;
                switch (this.direction) {
                case 0: {
                    top = this.posY - maxRange;
                    bottom = this.posY - minRange;
                    break;
                }
                case 1: {
                    left = this.posX + minRange;
                    right = this.posX + maxRange;
                    break;
                }
                case 2: {
                    top = this.posY + minRange;
                    bottom = this.posY + maxRange;
                    break;
                }
                case 3: {
                    left = this.posX - maxRange;
                    right = this.posX - minRange;
                    break;
                }
                }
                final int sprite;
                // When checkCollision returns false and the animation defines an effect sprite, a
                // type 11 entity is spawned at the animation's offset, scaled by << 4.
                if (!HG.checkCollision(this, 3, left, top, right, bottom) && (sprite = HG.getAnimValue(this.typeIndex, this.actionId, this.direction, 3)) != -1) {
                    final int animation = HG.getAnimValue(this.typeIndex, this.actionId, this.direction, 4);
                    final GameEntity gameEntity = new GameEntity((byte) 11);
                    gameEntity.setSpriteAnimation(sprite, animation);
                    gameEntity.heightOffset = HG.getAnimValue(this.typeIndex, this.actionId, this.direction, 2) << 4;
                    gameEntity.setPosition(this.posX + (HG.getAnimValue(this.typeIndex, this.actionId, this.direction, 0) << 4), this.posY + (HG.getAnimValue(this.typeIndex, this.actionId, this.direction, 1) << 4));
                    HG.addEntity(gameEntity);
                }
            }
            break;
        }
        case 13: {
            final int before = this.progress;
            this.progress -= 100;
            if (this.progress <= 0) {
                this.progress = 0;
                this.setPhase((byte) 1);
                break;
            }
            if (this.progress <= 300 && before > 300) {}
            break;
        }
        case 14: {
            final int before = this.progress;
            // Ranged attacks fire once, when the countdown crosses the same moment that melee
            // uses, aimed at the owner if the owner is a Unit.
            final int fireTime = HG.getWeaponStat(this.actionId, 4) - HG.getAnimLength(this.typeIndex, this.actionId, 1);
            this.progress -= 100;
            if (this.progress <= 0) {
                this.progress = 0;
                this.setPhase((byte) 1);
                break;
            }
            if (this.progress <= fireTime && before > fireTime) {
                HG.launchAttack(this, (this.owner instanceof Unit) ? ((Unit)this.owner) : null, this.actionId);
            }
            break;
        }
        case 15: {
            if (this.actionId != -1) {
                // While charging, the unit drops back to phase 1 if the target moves beyond the
                // skill range of 192 per tile. It also clears the action if canHit fails.
                // Otherwise the charge counts up. Example: a goal of 800 completes on the eighth
                // tick through applyOrder.
                final int range = HG.getSkill(this.actionId, 17) * 192;
                if (this.source != null && this.pixelDistanceSq(this.source) > range * range) {
                    this.setPhase((byte) 1);
                    break;
                }
                if (!HG.canHit(this, (Unit)this.owner, this.actionId)) {
                    this.setPhase((byte) 1);
                    this.actionId = -1;
                    break;
                }
                this.progress += 100;
                if (this.progress >= this.progressGoal) {
                    this.applyOrder(this.source, this.actionId);
                }
                break;
            }
            if (!this.hasActiveFrames()) {
                this.setPhase((byte) 1);
            }
            break;
        }
        }
        if (this.effects != null) {
            int i = this.effects.length;
            while ((i -= 6) >= 0) {
                if (this.effects[i] != -1) {
                    // kind here is the record marker, and effects[i + 1] is the effect kind. On
                    // expiry effect 1 empties stamina, effect 3 empties stamina and halves hp, and
                    // effect 4 clears 0x2000.
                    final short kind = this.effects[i];
                    if ((this.effects[i + 2] -= 100) <= 0) {
                        this.effects[i + 2] = 0;
                        this.effects[i] = -1;
                        if (kind == 0) {
                            switch (this.effects[i + 1]) {
                            case 1: {
                                Unit.stamina = 0;
                                break;
                            }
                            case 3: {
                                Unit.stamina = 0;
                                this.hp /= 2;
                                break;
                            }
                            case 4: {
                                this.flags &= ~0x2000;
                                break;
                            }
                            }
                            this.recalcStats();
                        }
                    }
                }
            }
        }
        if (this.cooldowns != null) {
            int i = this.skillMask;
            int skill = 0;
            while (i != 0) {
                // Only skills present in skillMask count down. When a type 3 unit in state 5
                // finishes a cooldown, its approach limit timer rises to that skill's squared
                // range, so it can stop chasing at a greater distance.
                if ((i & 0x1) != 0x0 && this.cooldowns[skill] > 0 && (this.cooldowns[skill] -= 100) <= 0) {
                    this.cooldowns[skill] = 0;
                    if (this.type == 3 && this.state == 5) {
                        final int range = HG.getSkill(skill, 17) * 192;
                        final int rangeSq;
                        if ((rangeSq = range * range) > this.timer) {
                            this.timer = rangeSq;
                        }
                    }
                }
                i >>>= 1;
                ++skill;
            }
        }
        if (this.reloadTimer != 0) {
            this.reloadTimer -= 100;
            if (this.reloadTimer <= 0) {
                this.reloadTimer = 0;
                // A completed type 2 reload fills the selected weapon and uses one clip. Example:
                // capacity 6 with 2 clips gives 6 rounds and 1 clip.
                if (Unit.reloading && this.type == 2) {
                    Unit.reloading = false;
                    final int capacity;
                    if ((capacity = HG.getWeaponStat(Unit.selectedWeapon, 11)) > 1 && Unit.clips[Unit.selectedWeapon] > 0) {
                        Unit.ammo[Unit.selectedWeapon] = capacity;
                        --Unit.clips[Unit.selectedWeapon];
                    }
                }
            }
        }
        if (this.pauseTimer != 0) {
            this.pauseTimer -= 100;
            if (this.pauseTimer < 0) {
                this.pauseTimer = 0;
            }
        }
    }

    /**
     * regenerate: The static timer fires once every 50 calls, shared across all units that call
     * it. Each pulse adds 1 + attribute 5 hp and 6 + 4 × attribute 6 stamina. Effect 2 adds
     * another 5 and 15. Example: attributes 2 and 1 give +3 hp and +10 stamina. Both values are
     * capped at their maximums.
     */
    public final void regenerate() {
        if ((Unit.regenerationTimer -= 100) <= 0) {
            Unit.regenerationTimer = 5000;
            final boolean boosted = this.getEffectType() == 2;
            if ((this.hp += 1 + 1 * this.getEffectiveAttribute(5) + (boosted ? 5 : 0)) > this.maxHp) {
                this.hp = this.maxHp;
            }
            if (Unit.stamina < Unit.maxStamina && (Unit.stamina += 6 + 4 * this.getEffectiveAttribute(6) + (boosted ? 15 : 0)) > Unit.maxStamina) {
                Unit.stamina = Unit.maxStamina;
            }
        }
        // Phase 5 drains one stamina point per call. When stamina runs out, the unit drops to
        // phase 4.
        switch (this.phase) {
        case 5: {
            if (--Unit.stamina < 0) {
                Unit.stamina = 0;
                this.setPhase((byte) 4);
                break;
            }
            break;
        }
        }
    }

    /**
     * setState: Does nothing while the phase is 2 or 3. Leaving state 2 sets phase 2. Entering
     * state 1, 4 or 7 clears timer and intValue to -1, meaning no destination. Entering state 2
     * sets phase 3. Setting the same state again has no effect.
     */
    public final void setState(final int newState) {
        switch (this.phase) {
        case 2:
        case 3: {
            return;
        }
        default: {
            if (newState != this.state) {
                switch (this.state) {
                case 2: {
                    this.setPhase((byte) 2);
                    break;
                }
                }
                switch (newState) {
                case 1:
                case 4:
                case 7: {
                    this.timer = -1;
                    this.intValue = -1;
                    break;
                }
                case 2: {
                    this.setPhase((byte) 3);
                    break;
                }
                }
                this.state = (byte)newState;
            }
            return;
        }
        }
    }

    /**
     * think: Skipped during a stun and on screen 1. dist is the squared pixel distance to the
     * player, measured once before any move. Units whose data tag is 3 never move. States 6 and 8,
     * and states 5 and 10 once in range, fall through to the action choice at the end.
     */
    public final void think() {
        if (this.phase == 9 || HG.getScreen() == 1) {
            return;
        }
        final int dist = this.pixelDistanceSq(HG.playerUnit);
        final boolean mobile = this.getDataTag() != 3;
        switch (this.state) {
        case 1:
        case 2: {
            // A leftover idle delay is spent before the unit looks around.
            if (this.progress > 0) {
                this.progress -= 100;
                return;
            }
            // Example: stats[0] equal to 4 gives a sight radius of 768, so the squared distance
            // must be under 589824. The unit also needs type 3, a player who is alive and can act,
            // a roll under stats[1] and a clear line of sight.
            final int sight = this.stats[0] * 192;
            if (this.type == 3 && dist < sight * sight && HG.playerUnit.phase != 10 && HG.playerUnit.canAct()
                    && GameUtils.randomInt(100) < this.stats[1] && HG.hasLineOfSight(this.tileX, this.tileY, HG.playerUnit.tileX, HG.playerUnit.tileY)) {
                final int sound;
                if ((sound = HG.getTypeParam(this.typeIndex, 11)) != -1) {
                    GameUtils.tryPlaySound(sound);
                }
                this.setState(6);
                return;
            }
            if (mobile) {
                // Here intValue and timer hold the wander destination as x and y.
                if (this.intValue != -1 && this.timer != -1) {
                    final int dx = this.intValue - this.posX;
                    final int dy = this.timer - this.posY;
                    final int length = GameUtils.isqrt(dx * dx + dy * dy);
                    final int steps;
                    // steps is length × 10 / 192. Example: 960 away gives 50 steps of one fiftieth
                    // of the vector each. Under 20 away counts as arrival, followed by a rest of
                    // 500 to 1500.
                    if ((steps = length * 1000 / 100 / 192) == 0) {
                        this.timer = -1;
                        this.intValue = -1;
                        this.progress = GameUtils.randomBetween(500, 1500);
                        this.setState(1);
                        return;
                    }
                    if (!this.moveBy(dx / steps, dy / steps)) {
                        this.timer = -1;
                        this.intValue = -1;
                        this.setState(1);
                    }
                    return;
                }
                // pick a random wander destination
                final int dir = GameUtils.randomInt(4);
                // The destination lies 0 to 4 tiles away, is clamped to the map, and is dropped if
                // it falls on a wall.
                final int range = GameUtils.randomInt(5);
                this.intValue = this.tileX + range * HG.directionDx(dir);
                this.timer = this.tileY + range * HG.directionDy(dir);
                if (this.intValue >= HG.mapWidth) {
                    this.intValue = HG.mapWidth - 1;
                }
                else if (this.intValue < 0) {
                    this.intValue = 0;
                }
                if (this.timer >= HG.mapHeight) {
                    this.timer = HG.mapHeight - 1;
                }
                else if (this.timer < 0) {
                    this.timer = 0;
                }
                if (!HG.isWall(this.intValue, this.timer)) {
                    this.intValue = HG.tileToFixedX(this.intValue);
                    this.timer = HG.tileToFixedY(this.timer);
                    this.setPhase((byte) 4);
                    return;
                }
                this.timer = -1;
                this.intValue = -1;
                return;
            }
            return;
        }
        case 5:
        case 10: {
            // owner is the target here, timer the squared maximum range and intValue the squared
            // minimum. The unit closes in once it is more than one tile, 192 squared = 36864,
            // beyond the maximum.
            final int ownerDist = (this.owner == HG.playerUnit) ? dist : this.owner.pixelDistanceSq(this);
            if (mobile) {
                if (ownerDist > this.timer - 36864) {
                    // chooseDirection returns 2 if the direct way was blocked and 3 if the unit
                    // stepped away. These end the chase if line of sight or sight range is lost.
                    switch (this.chooseDirection(this.owner.posX, this.owner.posY, false)) {
                    case 2: {
                        if (!HG.hasLineOfSight(this.tileX, this.tileY, this.owner.tileX, this.owner.tileY)) {
                            this.setState(1);
                        }
                        break;
                    }
                    case 3: {
                        final int sight = this.stats[0] * 192;
                        if (dist > sight * sight) {
                            this.setState(1);
                        }
                        break;
                    }
                    }
                }
                else if (ownerDist < this.intValue) {
                    // too close: step away from the target
                    final int direction = (HG.directionTo(this.posX, this.posY, this.owner.posX, this.owner.posY) + 2) % 4;
                    final int directionDx = HG.directionDx(direction);
                    final int directionDy = HG.directionDy(direction);
                    final int moveRange = this.getMoveRange();
                    if (!HG.isWall(this.tileX + directionDx, this.tileY + directionDy)) {
                        this.moveBy(directionDx * moveRange, directionDy * moveRange);
                    }
                }
                else {
                    this.setDirection(HG.directionTo(this.posX, this.posY, this.owner.posX, this.owner.posY));
                }
            }
            else {
                // Fixed units give up once the target is more than stats[0] + 1 tiles away.
                final int leash = this.stats[0] * 192 + 192;
                if (ownerDist > leash * leash) {
                    this.setState(2);
                }
            }
            if (ownerDist > this.timer) {
                return;
            }
            // In state 10 the post-burst reload must end before the unit attacks again.
            if (this.state == 10 && this.reloadTimer > 0) {
                return;
            }
            this.setState(6);
            break;
        }
        case 6:
        case 8: {
            break;
        }
        case 7: {
            // Fleeing ends once the squared distance to the player exceeds 225.
            if (dist > 225) {
                this.setState(1);
                return;
            }
            if (this.intValue == -1 && this.timer == -1) {
                final int range = this.getMoveRange() * 3 / 4;
                int dir = HG.directionTo(this.tileX, this.tileY, HG.playerUnit.tileX, HG.playerUnit.tileY);
                dir += 2;
                final int away = dir % 4;
                if (HG.isWall(this.tileX + HG.directionDx(away), this.tileY + HG.directionDy(away))) {
                    this.setState(8);
                    return;
                }
                // In state 7, intValue and timer hold a step vector, three quarters of the move
                // range pointing away from the player. A wall in that direction switches to state
                // 8 instead.
                this.intValue = range * HG.directionDx(away);
                this.timer = range * HG.directionDy(away);
                return;
            }
            if (!this.moveBy(this.intValue, this.timer)) {
                this.setState(1);
            }
            return;
        }
        case 9: {
            // intValue counts down the burst. When it ends, the weapon's field 12 reload starts
            // and state 10 keeps the weapon's squared ranges.
            if ((this.intValue -= 100) <= 0) {
                this.reloadTimer = HG.getWeaponStat(this.actionId, 12);
                this.setState(10);
                this.timer = HG.getWeaponStat(this.actionId, 9) * 192;
                this.timer *= this.timer;
                this.intValue = HG.getWeaponStat(this.actionId, 8) * 192;
                this.intValue *= this.intValue;
                return;
            }
            // While the target stays in line of sight and within the weapon's field 9 range in
            // tiles, the burst keeps firing each tick. Otherwise the unit chases in state 5.
            if (HG.hasLineOfSight(this.tileX, this.tileY, this.owner.tileX, this.owner.tileY) && this.tileDistanceSq(this.owner) < GameUtils.square(HG.getWeaponStat(this.actionId, 9))) {
                this.setDirection(HG.directionTo(this.posX, this.posY, this.owner.posX, this.owner.posY));
                this.executeCommand(3, this.actionId);
                return;
            }
            this.timer = HG.getWeaponStat(this.actionId, 9) * 192;
            this.timer *= this.timer;
            this.intValue = HG.getWeaponStat(this.actionId, 8) * 192;
            this.intValue *= this.intValue;
            this.setState(5);
            return;
        }
        case 11: {
            // A blocked rush ends in state 1 with a 2500 stun.
            if (!this.tryMove(this.driftX, this.driftY)) {
                this.setState(1);
                this.startDelay(2500);
            }
            // A larger distance after the move means the rush passed the player, and braking
            // begins.
            if (HG.playerUnit.pixelDistanceSq(this) > dist) {
                this.setState(12);
                return;
            }
            return;
        }
        case 12: {
            if (!this.tryMove(this.driftX, this.driftY)) {
                this.setState(1);
                this.startDelay(2500);
            }
            // Braking halves the drift each tick and stops once a component reaches 0. The &&
            // skips halving driftY when driftX hits 0. Example: 40,12 goes 20,6 then 10,3 then 5,1
            // then 2,0, and stops.
            if ((this.driftX /= 2) != 0 && (this.driftY /= 2) != 0) {
                return;
            }
            this.setState(1);
            return;
        }
        default: {
            return;
        }
        }
        // choose the best skill or item to use next
        int actionKind = -1;
        int skill = -1;
        int minRangeSq = 0;
        // The default maximum range of 82944 is 288 squared. The minimum range stays 0 unless a
        // weapon is chosen.
        int maxRangeSq = 82944;
        int bestScore = -1;
        int targetDist = dist;
        Unit chosen = HG.playerUnit;
        switch (this.phase) {
        case 1:
        case 4: {
            // Hp percent splits a weight between healthy and hurt scores, and aggression (stats[1]
            // - 50) × 2 shifts it. Example: stats[1] 75 gives 50, and 60 percent hp gives healthy
            // 60 and hurt 40. The shift is 40 × 50 / 100 = 20, so healthy becomes 80 and hurt 20.
            final int health = this.hp * 100 / this.maxHp;
            final int aggression = this.stats[1] - 50 << 1;
            int hurtWeight = 100 - health;
            int healthyWeight = health;
            if (aggression > 0) {
                final int shift = hurtWeight * aggression / 100;
                healthyWeight += shift;
                hurtWeight -= shift;
            }
            else if (aggression < 0) {
                final int shift = healthyWeight * (0 - aggression) / 100;
                healthyWeight -= shift;
                hurtWeight += shift;
            }
            if ((this.flags & 0x4000000) != 0x0 && this.pauseTimer == 0) {
                int skills = this.skillMask;
                int skillIndex = 0;
                int slotType;
                for (; skills != 0; skills >>>= 1, ++skillIndex) {
                    // A skill is scored only when it has a nonzero field 5 nibble, a target in
                    // range and no running cooldown. Its score is field 18 weighted by the healthy
                    // weight plus field 19 weighted by the hurt weight, rounded.
                    if ((skills & 0x1) != 0x0 && (slotType = HG.getSkill(skillIndex, 5) & 0xF) != 0 && HG.hasTargetInRange(this, skillIndex) && (this.cooldowns == null || this.cooldowns[skillIndex] == 0)) {
                        // The range is field 17 minus one, in units of 192. A skill with field 17
                        // equal to 1 therefore falls back to 192.
                        int range = (HG.getSkill(skillIndex, 17) - 1) * 192;
                        int score = (HG.getSkill(skillIndex, 18) * healthyWeight + 50) / 100 + (HG.getSkill(skillIndex, 19) * hurtWeight + 50) / 100;
                        if (range == 0) {
                            range = 192;
                        }
                        Unit candidate = HG.playerUnit;
                        int candidateDist = dist;
                        switch (HG.getSkill(skillIndex, 6)) {
                        case 5: {
                            candidate = this;
                            candidateDist = 0;
                            break;
                        }
                        case 9: {
                            candidateDist = Integer.MAX_VALUE;
                            candidate = null;
                            int actorIndex = HG.getActorCount();
                            while (--actorIndex >= 0) {
                                final Unit unitAt = HG.getActor(actorIndex);
                                final int distance = unitAt.pixelDistanceSq(this);
                                if (candidateDist > distance) {
                                    candidateDist = distance;
                                    candidate = unitAt;
                                }
                            }
                            break;
                        }
                        }
                        switch (slotType) {
                        case 2: {
                            // A self-targeted type 2 skill is ranked below everything while hp is
                            // full.
                            if (HG.getSkill(skillIndex, 6) == 5 && this.hp >= this.maxHp) {
                                score = -1;
                            }
                            break;
                        }
                        }
                        final int rangeSq;
                        // Out of range, a mobile unit loses one point per 192 beyond the range but
                        // never drops below 1, and a fixed unit scores 0. Example: score 10, 1000
                        // away and a range of 384 give 10 - 3 = 7.
                        if ((rangeSq = range * range) < candidateDist) {
                            if (mobile) {
                                score -= Math.min(score - 1, (GameUtils.isqrt(candidateDist) - range) / 192);
                            }
                            else {
                                score = 0;
                            }
                        }
                        if (score > bestScore) {
                            actionKind = 2;
                            skill = skillIndex;
                            maxRangeSq = rangeSq;
                            bestScore = score;
                            chosen = candidate;
                            targetDist = candidateDist;
                        }
                    }
                }
            }
            // Weapons are scored only when no reload is running, at the average of fields 6 and 7,
            // with the same distance penalty. A weapon must beat the best score outright, so ties
            // keep the earlier choice.
            if (this.reloadTimer == 0) {
                int mask = this.weaponMask;
                int weapon = 0;
                while (mask != 0) {
                    if ((mask & 0x1) != 0) {
                        final int minRange = HG.getWeaponStat(weapon, 8) * 192;
                        int maxRange = HG.getWeaponStat(weapon, 9) * 192;
                        int score = (HG.getWeaponStat(weapon, 6) + HG.getWeaponStat(weapon, 7)) / 2;
                        if (maxRange == 0) {
                            maxRange = 192;
                        }
                        final int rangeSq;
                        if ((rangeSq = maxRange * maxRange) < dist) {
                            if (mobile) {
                                score -= Math.min(score - 1, (GameUtils.isqrt(dist) - maxRange) / 192);
                            }
                            else {
                                score = 0;
                            }
                        }
                        if (score > bestScore) {
                            actionKind = 3;
                            skill = weapon;
                            minRangeSq = minRange * minRange;
                            maxRangeSq = rangeSq;
                            bestScore = score;
                            chosen = HG.playerUnit;
                            targetDist = dist;
                        }
                    }
                    mask >>>= 1;
                    ++weapon;
                }
            }
            if (actionKind != -1) {
                // The action runs only when the target lies strictly between the squared minimum
                // and maximum ranges and in line of sight. Otherwise mobile units approach in
                // state 5 and fixed units wait in state 2.
                if (maxRangeSq > targetDist && minRangeSq < targetDist && HG.hasLineOfSight(this.tileX, this.tileY, chosen.tileX, chosen.tileY)) {
                    switch (actionKind) {
                    case 1: {
                        this.setDirection(HG.directionTo(this.posX, this.posY, chosen.posX, chosen.posY));
                        this.owner = chosen;
                        this.switchMode((byte) actionKind, skill);
                        this.executeCommand(actionKind, skill);
                        return;
                    }
                    case 2: {
                        // actionId is cleared first so issueOrder does not reject the chosen
                        // skill.
                        this.actionId = -1;
                        this.issueOrder(skill, chosen, true);
                        return;
                    }
                    case 3: {
                        this.setDirection(HG.directionTo(this.posX, this.posY, chosen.posX, chosen.posY));
                        this.owner = chosen;
                        this.switchMode((byte) actionKind, skill);
                        this.executeCommand(actionKind, skill);
                        switch (HG.getWeaponStat(skill, 2)) {
                        case 0:
                        case 1: {
                            return;
                        }
                        default: {
                            // Weapons with field 2 other than 0 or 1 fire in bursts. State 9 lasts
                            // duration × capacity. Example: 400 × 5 = 2000 is 20 ticks.
                            this.intValue = HG.getWeaponStat(skill, 4) * HG.getWeaponStat(skill, 11);
                            this.setState(9);
                            return;
                        }
                        }
                    }
                    case 10: {
                        final int dx = HG.playerUnit.posX - this.posX;
                        final int dy = HG.playerUnit.posY - this.posY;
                        final int length = GameUtils.isqrt(dx * dx + dy * dy);
                        final int rush = this.getMoveRange() << 1;
                        this.driftX = (short)(rush * dx / length);
                        this.driftY = (short)(rush * dy / length);
                        this.setDirection(HG.directionTo(0, 0, dx, dy));
                        this.setState(11);
                        break;
                    }
                    }
                    return;
                }
                if (mobile) {
                    this.setState(5);
                    this.owner = chosen;
                    this.timer = maxRangeSq;
                    this.intValue = minRangeSq;
                    return;
                }
                this.setState(2);
                return;
            }
            // A unit with flag 0x1000000 and nothing chosen faces the player and uses mode 0 when
            // within 288 pixels. Farther away it approaches like the cases above.
            if ((this.flags & 0x1000000) != 0x0) {
                if (dist < 82944) {
                    this.setDirection(HG.directionTo(this.posX, this.posY, HG.playerUnit.posX, HG.playerUnit.posY));
                    this.switchMode((byte) 0, skill);
                    this.executeCommand(0, -1);
                    return;
                }
                if (mobile) {
                    this.setState(5);
                    this.owner = chosen;
                    this.timer = maxRangeSq;
                    this.intValue = minRangeSq;
                    return;
                }
                this.setState(2);
                return;
            }
            if (!mobile) {
                this.setState(2);
                return;
            }
            break;
        }
        default: {
            return;
        }
        }
    }

    /**
     * chooseDirection: Scores each direction by how many 192-unit steps of the target lie that
     * way, rounding up. Example: a target 400 to the right gives direction 1 a score of (400 +
     * 191) / 192 = 3. Directions with a score are tried best first. A failed move clears that
     * direction's byte and the next best is tried. The result is 2 if the way toward the target
     * was blocked, 3 if the unit moved away, and 0 otherwise.
     */
    public final int chooseDirection(final int targetX, final int targetY, final boolean direct) {
        final byte toward = HG.directionTo(this.posX, this.posY, targetX, targetY);
        final int away = (toward + 2) % 4;
        int mask = 0;
        final int back = (this.direction + 2) % 4;
        final int step = this.getMoveRange();
        int result = 0;
        // score each direction except backwards, one byte per direction
        int dir = 4;
        while (--dir >= 0) {
            if (dir != back) {
                int score = 0;
                switch (dir) {
                case 0:
                    score = (this.posY - targetY + 192 - 1) / 192;
                    break;
                case 1:
                    score = (targetX - this.posX + 192 - 1) / 192;
                    break;
                case 2:
                    score = (targetY - this.posY + 192 - 1) / 192;
                    break;
                case 3:
                    score = (this.posX - targetX + 192 - 1) / 192;
                    break;
                }
                // In direct mode only directions with positive progress remain. Otherwise every
                // direction except straight away gains 2, and the current facing gains 1, which
                // favours keeping course.
                if (direct) {
                    if (dir == toward) {
                        score += 2;
                    }
                    if (score < 1) {
                        score = 0;
                    }
                }
                else {
                    if (dir == toward) {
                        score += 2;
                    }
                    else if (dir != away) {
                        score += 2;
                    }
                    if (score < 0) {
                        score = 0;
                    }
                    if (dir == this.direction) {
                        ++score;
                    }
                }
                if (score > 255) {
                    score = 255;
                }
                mask |= score << (dir << 3);
            }
        }
        // If no direction scored, only the one toward the target is tried.
        if (mask == 0) {
            mask = 1 << (toward << 3);
        }
        while (mask != 0) {
            int best = 0;
            int bestDir = 2;
            int k = 4;
            while (--k >= 0) {
                final int value = mask >>> (k << 3) & 0xFF;
                // The scan runs from index 3 down with a strict comparison, so among equal scores
                // the higher direction index wins.
                if (best < value) {
                    best = value;
                    bestDir = k;
                }
            }
            // Steps away from the target are half length. Along the chosen axis, a step is
            // shortened so that it does not overshoot the target's offset.
            final int length = (bestDir == away) ? step / 2 : step;
            int dx = length * HG.directionDx(bestDir);
            int dy = length * HG.directionDy(bestDir);
            final int offsetX = targetX - this.posX;
            final int offsetY = targetY - this.posY;
            switch (bestDir) {
            case 0:
                if (dy < offsetY && offsetY < 0) {
                    dy = offsetY;
                }
                break;
            case 1:
                if (dx > offsetX && offsetX > 0) {
                    dx = offsetX;
                }
                break;
            case 2:
                if (dy > offsetY && offsetY > 0) {
                    dy = offsetY;
                }
                break;
            case 3:
                if (dx < offsetX && offsetX < 0) {
                    dx = offsetX;
                }
                break;
            }
            if (!this.moveBy(dx, dy)) {
                if (bestDir == toward) {
                    result = 2;
                }
                mask &= ~(255 << (bestDir << 3));
                continue;
            }
            if (bestDir == away) {
                result = 3;
            }
            break;
        }
        return result;
    }

    /**
     * For a unit with an id of 0 or more, sets its sprite from GameUtils.getInt(1 + id) and then
     * calls GameUtils.flushPlayer. Anything thrown along the way is discarded.
     */
    public final void saveToStorage() {
        try {
            if (this.id > -1) {
                this.setSprite(GameUtils.getInt(1 + this.id));
                GameUtils.flushPlayer();
            }
        }
        catch (Throwable t) {}
    }

    /**
     * writePlayer: Layout: byte level; shorts hp, maxHp, stamina and maxStamina; nine int stats;
     * eight short attributes; short skillMask; four short cooldowns; short weaponMask; fourteen
     * pairs of short ammo and clips; a short item count followed by the items; bytes for weapon,
     * skill and mode; and the active item id, or -1. read must consume fields in exactly this
     * order. It needs the nine-entry stats and the cooldown array that reset and read allocate.
     */
    public final void writePlayer(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(this.level);
        dataOutputStream.writeShort(this.hp);
        dataOutputStream.writeShort(this.maxHp);
        dataOutputStream.writeShort(Unit.stamina);
        dataOutputStream.writeShort(Unit.maxStamina);
        for (byte b = 0; b < 9; ++b) {
            dataOutputStream.writeInt(this.stats[b]);
        }
        for (byte b = 0; b < 8; ++b) {
            dataOutputStream.writeShort(this.attributes[b]);
        }
        dataOutputStream.writeShort(this.skillMask);
        for (byte b = 0; b < 4; ++b) {
            dataOutputStream.writeShort(this.cooldowns[b]);
        }
        dataOutputStream.writeShort(this.weaponMask);
        for (byte b = 0; b < 14; ++b) {
            dataOutputStream.writeShort(Unit.ammo[b]);
            dataOutputStream.writeShort(Unit.clips[b]);
        }
        dataOutputStream.writeShort(this.items.size());
        for (int b = 0; b < this.items.size(); ++b) {
            ((Item)this.items.elementAt(b)).write(dataOutputStream);
        }
        dataOutputStream.writeByte(Unit.selectedWeapon);
        dataOutputStream.writeByte(Unit.selectedSkill);
        dataOutputStream.writeByte(Unit.currentMode);
        dataOutputStream.writeShort((HG.activeItem == null) ? -1 : HG.activeItem.id);
    }

    /**
     * read: Mirrors writePlayer and builds a type 2 unit. Cooldowns are read unsigned, so values
     * up to 65535 come back intact. The shared ammo and clips arrays are reused if they already
     * exist.
     */
    public static Unit read(final DataInputStream dataInputStream) throws IOException {
        final Unit unit;
        (unit = new Unit((byte)2, 0, 0)).level = dataInputStream.readByte();
        unit.hp = dataInputStream.readShort();
        unit.maxHp = dataInputStream.readShort();
        Unit.stamina = dataInputStream.readShort();
        Unit.maxStamina = dataInputStream.readShort();
        unit.extent = 80;
        unit.stats = new int[9];
        unit.items = new Vector();
        unit.equipment = new Item[5];
        unit.attributes = new short[8];
        unit.effectiveAttributes = new short[8];
        unit.cooldowns = new int[4];
        for (int b = 0; b < 9; ++b) {
            unit.stats[b] = dataInputStream.readInt();
        }
        for (int b = 0; b < 8; ++b) {
            unit.attributes[b] = dataInputStream.readShort();
        }
        unit.skillMask = dataInputStream.readShort();
        for (int b = 0; b < 4; ++b) {
            unit.cooldowns[b] = dataInputStream.readUnsignedShort();
        }
        unit.weaponMask = dataInputStream.readShort();
        if (Unit.ammo == null) {
            Unit.ammo = new int[14];
        }
        if (Unit.clips == null) {
            Unit.clips = new int[14];
        }
        for (int b = 0; b < 14; ++b) {
            Unit.ammo[b] = dataInputStream.readShort();
            Unit.clips[b] = dataInputStream.readShort();
        }
        final short count = dataInputStream.readShort();
        unit.items.removeAllElements();
        unit.items.ensureCapacity(count);
        for (int n2 = 0; n2 < count; ++n2) {
            final Item item = HG.readItem(dataInputStream);
            unit.items.addElement(item);
        }
        unit.setSprite(1);
        unit.refreshSlots();
        // The recalculation runs on the loaded attributes. If they yield a different maxHp than
        // the saved one, the loaded hp is rescaled.
        unit.recalcStats();
        Unit.selectedWeapon = dataInputStream.readByte();
        Unit.selectedSkill = dataInputStream.readByte();
        // The selections are restored before switchMode, so the saved mode finds its skill or
        // weapon.
        unit.switchMode(dataInputStream.readByte(), -1);
        HG.activeItem = null;
        final short n3 = dataInputStream.readShort();
        int i = unit.items.size();
        // The scan runs from the end, so when ids repeat the last matching item becomes active. No
        // match leaves activeItem null.
        while (--i >= 0) {
            final Item item;
            if ((item = (Item)unit.items.elementAt(i)).id == n3) {
                HG.activeItem = item;
                break;
            }
        }
        unit.refreshFrame();
        return unit;
    }
}
