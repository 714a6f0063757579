/*
 * Models a chest entity (built with type 6) that holds a Vector of Item objects, loaded only when
 * first needed. create builds a chest from a template and a drop level, then reads data section 3
 * to set timer and the kind passed to applyKind. getItems fills the list once through loadItems,
 * which rolls weighted drops from that same section, stacks repeats whose data[10] has bit 0 set,
 * and grants experience. On event 2, triggerEvent spawns a second Chest of kind 7 at the same tile
 * that carries those items.
 */
package unnamed;

import hg.HG;

import java.io.DataInputStream;
import java.util.Vector;

public final class Chest extends GameEntity
{
    private int level;
    protected Vector items;

    private Chest(final int tileX, final int tileY)
    {
        super((byte)6, tileX, tileY);
        this.level = 1;
        this.items = null;
        this.flags |= 0x72;
    }

    public Chest(final int tileX, final int tileY, final Vector items)
    {
        this(tileX, tileY);
        this.items = items;
    }

    public static final Chest create(final int id, final int template, final int level)
    {
        final Chest chest = new Chest(0, 0);
        chest.loadData(HG.templates[template]);
        chest.id = (short)id;
        chest.level = level;
        chest.intValue = level;
        try
        {
            final DataInputStream input = chest.findSection(3);
            input.skip(7L);
            // timer ends as 5 minus the index of the first nonzero short among the five read, or 0
            // if all are zero: if the first short is zero and the second nonzero, the loop breaks
            // with timer 3 and the increment makes it 4.
            chest.timer = 5;
            while (--chest.timer >= 0)
            {
                if (input.readShort() != 0)
                {
                    break;
                }
            }
            ++chest.timer;
            chest.applyKind(chest.getDataTag());
        }
        catch (final Exception ex)
        {
        }
        return chest;
    }

    public final void applyKind(final int kind)
    {
        switch (kind)
        {
            case 4:
                this.setPhase((byte)8);
                break;
            case 5:
                this.setPhase((byte)24);
                break;
            case 6:
                this.setPhase((byte)17);
                this.flags |= 0xC;
                break;
            case 7:
                this.setType((byte)7);
                this.flags |= 0x22;
                this.setBoundsSize(6);
                // setType must come before this call so that getItems asks loadItems for a count
                // of 1 rather than 3; if items was already set, nothing is loaded. The first
                // item's data[3], when not -1, becomes the sprite animation.
                this.items = this.getItems();
                if (this.items.size() > 0)
                {
                    final int moveTarget = ((Item)this.items.firstElement()).data[3];
                    if (moveTarget != -1)
                    {
                        this.setSpriteAnimation(moveTarget, -1);
                        this.animId = -1;
                    }
                    break;
                }
                break;
        }
    }

    public final boolean triggerEvent(final int event)
    {
        final boolean handled = super.triggerEvent(event);
        switch (event)
        {
            case 2:
                final Vector items;
                // Event 2 returns true whatever super returned, even when nothing drops; the
                // spawned chest holds the same Vector instance, not a copy.
                if ((items = this.getItems()) != null && items.size() > 0)
                {
                    final Chest chest = new Chest(this.tileX, this.tileY, items);
                    chest.applyKind(7);
                    HG.addEntity(chest);
                }
                return true;
            default:
                return handled;
        }
    }

    public final Vector getItems()
    {
        if (this.items == null)
        {
            // Loading happens once; a null result becomes an empty Vector so that later calls
            // don't roll again.
            this.items = loadItems(this, this.level, (this.type == 7) ? 1 : 3);
            if (this.items == null)
            {
                this.items = new Vector();
            }
        }
        // Runs on every call, not only the first: with no owner, bit 0 of flags is set.
        if (this.owner == null)
        {
            this.flags |= 0x1;
        }
        return this.items;
    }

    public static final Vector loadItems(final GameEntity entity, final int rate, final int count)
    {
        Vector vector = null;
        try
        {
            final DataInputStream input;
            if ((input = entity.findSection(3)) == null)
            {
                return null;
            }
            // Three of the first four bytes are read unsigned and scaled by rate. For example,
            // rate 2 and a stored 200 give 400 experience, while effectChance stays an unscaled
            // signed percentage.
            final int experience = rate * (input.readByte() & 0xFF);
            final byte effectChance = input.readByte();
            final int effectX = rate * (input.readByte() & 0xFF);
            final int effectY = rate * (input.readByte() & 0xFF);
            final short itemGroup = input.readShort();
            int roll = GameUtils.randomInt(100);
            final short[] thresholds = new short[5];
            int entryCount = input.readShort();
            // weighted pick of a guaranteed item
            while (--entryCount >= 0)
            {
                // Each chance is subtracted from roll until roll falls below one: roll 50 with
                // chances 30 then 40 skips the first (roll becomes 20) and picks the second. If no
                // entry matches, no guaranteed item is added.
                final byte chance = input.readByte();
                final short itemId = input.readShort();
                if (roll < chance)
                {
                    vector = new Vector();
                    vector.addElement(HG.createItem(itemId));
                    break;
                }
                roll -= chance;
            }
            int idx = 5;
            while (--idx >= 0)
            {
                // Stored in reverse: the first short read lands in thresholds[4].
                thresholds[idx] = input.readShort();
            }
            for (int remaining = count; --remaining >= 0;)
            {
                // Tiers are tested from 4 down to 0. At the first threshold above itemRoll, the
                // itemGroup lookup is retried up to tier + 1 times until it returns an item.
                final int itemRoll = GameUtils.randomInt(10000);
                Item item = null;
                int tier = 5;
                while (--tier >= 0)
                {
                    if (itemRoll < thresholds[tier])
                    {
                        while ((item = HG.findRecordByFlags(itemGroup)) == null && --tier >= 0)
                        {
                        }
                        break;
                    }
                }
                // No threshold beat the roll or every lookup failed, so generation stops even if
                // count is not used up.
                if (item == null)
                {
                    break;
                }
                if (vector == null)
                {
                    vector = new Vector();
                }
                mergeStack:
                {
                    // stackable items increase the count of an existing entry
                    if ((item.data[10] & 0x1) == 0x1)
                    {
                        for (int pos = vector.size(); --pos >= 0;)
                        {
                            final Item existing;
                            if (item.id == (existing = (Item)vector.elementAt(pos)).id)
                            {
                                existing.quantity++;
                                vector.setElementAt(existing, pos);
                                item = null;
                                break mergeStack;
                            }
                        }
                    }
                }
                if (item != null)
                {
                    vector.addElement(item);
                }
            }
            // Experience is granted whenever the section was read this far, drop or not. The
            // effect sound only gets its chance when nothing dropped at all.
            HG.playerUnit.addExperience(experience);
            if (vector == null && GameUtils.randomInt(100) < effectChance)
            {
                GameUtils.playFixedSound(effectX, effectY);
            }
        }
        catch (final Exception ex)
        {
        }
        return vector;
    }
}
