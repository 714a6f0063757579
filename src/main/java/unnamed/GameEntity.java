/*
 * Game-world objects: position, animation, per-type behaviour, contact handling, damage and
 * save/restore. Position is kept in sixteenths, and setPosition derives the tile, the draw-order
 * key and any bounding-box shift from it. An optional data blob holds a tag byte followed by typed
 * sections, which loadData, findSection, takeDamage, triggerEvent and update read. setType seeds
 * flags; setPhase runs enter/leave side effects and then refreshFrame rebuilds the slot frames
 * from HG's tables. Each tick update and handleContact work through static HG state and may add or
 * remove entities, and draw paints frames at most once until updated is cleared.
 */
package unnamed;

import hg.HG;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameEntity
{
	public short id = -1;
	public byte type = 0;
	public byte phase = 1;
	/**
	 * Range 0 to 3: refreshFrame indexes four direction columns with it, and setPhase takes
	 * (direction + 2) % 4 as the reverse direction.
	 */
	public byte direction = 2;
	/**
	 * Bit set. 0x10000 marks single-sprite mode held in intValue. 0x20000 is set by loadData when
	 * section 5 exists and enables the triggerEvent lookup. Bits 0x60 move the bounds along with
	 * setPosition. The top byte is saved for type 19.
	 */
	public int flags = 0;
	/**
	 * Stored shifted left by 4: setTile puts a tile centre at (tile * 12 + 6) << 4, so one tile
	 * spans 192 units, and the explosion bullet uses posX >> 4.
	 */
	public int posX = 0;
	public int posY = 0;
	/**
	 * Subtracted from posY only when drawing, so it lifts the sprite on screen without moving its
	 * tile or sort key.
	 */
	public int heightOffset = 0;
	/**
	 * Per-update move amounts. Type 1 decays them by one toward zero each update, and types 13 and
	 * 14 move by them every update.
	 */
	public short driftX = 0;
	public short driftY = 0;
	/**
	 * Packs row (plus offset) in bits 20 and up, a sub-row value in bits 16 to 19, and tileX and
	 * offset in the low bits; built only in setPosition.
	 */
	public int packedKey = 0;
	public short tileX = 0;
	public short tileY = 0;
	public short offset = 0;
	public short animId = -1;
	public int boundTop = 0;
	public int boundLeft = 0;
	public int boundRight = 0;
	public int boundBottom = 0;
	/**
	 * -1 means no type row, and every HG.getTypeParam lookup in setPhase, takeDamage and
	 * refreshFrame is skipped then.
	 */
	public byte typeIndex = -1;
	/**
	 * Six shorts per animation slot: element 0 is -1 once the slot's animation has ended, element
	 * 3 is the sprite, and element 4 is the second value passed to drawSpriteFrame.
	 */
	public short[] frames = null;
	/**
	 * Per-slot override read by refreshFrame: the high byte is an animation index (255 means
	 * none), and the low byte picks an entry from the matched record's extra sprite list.
	 */
	public short[] slotAnimations = null;
	/**
	 * draw paints only while this is false and sets it, so each entity is painted at most once
	 * until it is cleared again.
	 */
	public boolean updated = false;
	/**
	 * Types 13, 14, 20 and 21 compare targets against this entity and credit hits to it, and draw
	 * uses HG.playerUnit.owner to choose which unit gets a health bar.
	 */
	public GameEntity owner = null;
	/**
	 * Meaning depends on mode: a packed sprite in single-sprite mode, hit power for types 13 and
	 * 14, and an animation row for type 14.
	 */
	public int intValue = -1;
	/**
	 * Countdown lowered by 100 per update for types 10, 13, 20 and 21. It also holds the script
	 * index for types 5 and 22, the key id for type 9, and progress << 16 | duration for type 14.
	 */
	public int timer = -1;
	public byte[] data = null;

	public GameEntity()
	{
	}

	public GameEntity(byte newType)
	{
		setType(newType);
	}

	/**
	 * setTile must run before setType, because type 11 builds its bounds from posX and posY.
	 */
	public GameEntity(byte newType, int x, int y)
	{
		setTile(x, y);
		setType(newType);
	}

	/**
	 * Sections are read as (short type, short length, payload) until type -1. Section 1 is taken
	 * as exactly two bytes, and the next header is read right after them. A short blob ends the
	 * loop through the swallowed end-of-stream exception.
	 */
	public final void loadData(byte[] dat)
	{
		this.data = dat;

		try
		{
			DataInputStream input = openData();
			short type;
			while ((type = input.readShort()) != -1)
			{
				short length = input.readShort();
				switch (type)
				{
					case 1:
						/* sprite and flags */
						setSprite(input.readByte());
						// ORed rather than assigned so that bits already set by setType survive.
						this.flags |= input.readUnsignedByte();
						break;
					case 5:
						/* event dispatcher */
						this.flags |= 0x20000;
						input.skip(length);
						break;
					default:
						input.skip(length);
						break;
				}
			}
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Skips the leading tag byte, which getDataTag returns, so the stream starts at the first
	 * section header.
	 */
	public final DataInputStream openData() throws IOException
	{
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
		input.skip(1L);
		return input;
	}

	/**
	 * Returns a stream positioned at the payload of the first section of the given type. It
	 * returns null when there is no data or the -1 terminator comes first; a blob with no
	 * terminator ends in an IOException instead.
	 */
	public final DataInputStream findSection(int type) throws IOException
	{
		if (this.data != null)
		{
			DataInputStream input = openData();

			short t;
			while ((t = input.readShort()) != -1)
			{
				short length = input.readShort();
				if (t != type)
				{
					input.skip(length);
				}
				else
				{
					return input;
				}
			}
		}
		return null;
	}

	public final void setPosition(int x, int y)
	{
		// The delta must be taken before posX and posY are overwritten, so the box keeps its place
		// relative to the entity.
		if ((this.flags & 0x60) != 0)
		{
			int dx = x - this.posX;
			int dy = y - this.posY;

			this.boundTop += dy;
			this.boundLeft += dx;
			this.boundRight += dx;
			this.boundBottom += dy;
		}
		this.posX = x;
		this.tileX = ((short) HG.pixelToTileX(this.posX));
		this.posY = y;
		this.tileY = ((short) HG.pixelToTileY(this.posY));

		// (posY >> 4) % 12 is the position inside the tile (0 to 11), halved to 0 to 5. For
		// example posY 672 gives 42 % 12 = 6, so z = 3.
		int z = (this.posY >> 4) % 12 / 2;
		int zOffset = 0;
		// Zero is moved to the highest sub-row value, 15, and the row term is lowered by one, so
		// that point sorts with the row above.
		if (z == 0)
		{
			z = 15;
			zOffset = -1;
		}
		// Addition binds tighter than shift, so the whole sum tileY + offset + zOffset is shifted
		// by 20.
		this.packedKey = (this.tileY + this.offset + zOffset << 20 | z << 16 | this.tileX << 4 | this.offset);
	}

	public final void copyFrom(GameEntity source)
	{
		setPosition(source.posX, source.posY);
		this.offset = source.offset;
	}

	public final void setTile(int x, int y)
	{
		this.tileX = ((short) x);
		this.tileY = ((short) y);

		// Tile 2 becomes (2 * 12 + 6) << 4 = 480, the tile's centre. setPosition then recomputes
		// tileX and tileY from that value.
		setPosition((this.tileX * 12 + 6 << 4), (this.tileY * 12 + 6 << 4));
	}

	/**
	 * offset is set first so that the packedKey built inside setTile already includes it.
	 */
	public final void setTileWithOffset(int x, int y, int off)
	{
		this.offset = ((short) off);
		setTile(x, y);
	}

	/**
	 * Returns true exactly when HG.moveEntity returns false. update stops type 1 drifting when
	 * this returns false, and types 13 and 14 stop flying then.
	 */
	public final boolean tryMove(int dx, int dy)
	{
		if (!HG.moveEntity(this, dx, dy)) {
			return true;
		}
		return false;
	}

	/**
	 * Steps along this minus target, so this entity moves away from the target by about speed
	 * units. With this at (100, 0), the target at (0, 0) and speed 192, d is 100 and the step is
	 * (192, 0). handleContact passes the pushed entity as this.
	 */
	public final void moveToward(GameEntity target, int speed)
	{
		int dx = this.posX - target.posX;
		int dy = this.posY - target.posY;
		int d = GameUtils.isqrt(dx * dx + dy * dy);
		// Zero distance gives no direction and would divide by zero, so no move happens.
		if (d > 0)
		{
			tryMove(speed * dx / d, speed * dy / d);
			if (0 != 0)
			{
				this.flags |= 1;
				this.driftX = (short) (speed * dx / d / 2);
				this.driftY = (short) (speed * dy / d / 2);
			}
		}
	}

	/**
	 * Squared so callers compare against squared limits: update's type 16 check of < 25 means
	 * within 5 tiles.
	 */
	public final int tileDistanceSq(GameEntity other)
	{
		int dx = this.tileX - other.tileX;
		int dy = this.tileY - other.tileY;
		return dx * dx + dy * dy;
	}

	public final int pixelDistanceSq(GameEntity other)
	{
		int dx = this.posX - other.posX;
		int dy = this.posY - other.posY;
		return dx * dx + dy * dy;
	}

	public final int getDataTag()
	{
		if (this.data == null) {
			return 0;
		}
		return this.data[0];
	}

	/**
	 * Some types replace flags outright (1, 5, 9, 20, 21, 22) while others only add or clear bits,
	 * so what survives depends on the earlier value.
	 */
	public final void setType(byte newType)
	{
		this.type = newType;
		switch (this.type)
		{
			case 1:
				this.flags = 0;
				this.intValue = -1;
				this.timer = -1;
				break;
			case 2:
				this.flags |= 0xF4;
				break;
			case 5:
				this.flags = 96;
				break;
			case 9:
				this.flags = 114;
				break;
			case 10:
			case 14:
				this.flags |= 0x1;
				break;
			case 11:
				setSpriteAnimation(141, 280);
				this.flags |= 0x1;
				// ±96 is half a tile in position units, a box one tile wide around the current
				// position.
				this.boundTop = (this.posY - 96);
				this.boundLeft = (this.posX - 96);
				this.boundRight = (this.posX + 96);
				this.boundBottom = (this.posY + 96);
				break;
			case 12:
				// Clears bits 0x1, 0x10, 0x20 and 0x40, keeping the rest.
				this.flags &= 0xFFFFFF8E;
				break;
			case 13:
				this.flags |= 0x61;
				break;
			case 19:
				this.flags |= 0x62;
				break;
			case 21:
			case 20:
				this.flags = 0x1;
				// At 100 per update this lasts 100 updates before update changes type 20 or
				// removes type 21.
				this.timer = 10000;
				this.animId = -1;
				this.frames = null;
				break;
			case 22:
				this.flags = 0x1;
				break;
		}
	}

	/**
	 * The first switch reacts to leaving the old phase and the second to entering the new one.
	 * Leaving phase 10 is refused, with no change, for anything but type 2. Leaving phase 15 casts
	 * to Unit, so only Units may be in phase 15.
	 */
	public final void setPhase(byte newPhase)
	{
		if (this.phase != newPhase)
		{
			switch (this.phase)
			{
				case 6:
					this.flags |= 64;
					break;
				case 10:
					if (this.type != 2) {
						return;
					}
					break;
				case 15:
				{
					Unit u;
					(u = (Unit) this).actionId = -1;
					u.progress = 0;
					u.progressGoal = 0;
					break;
				}
			}
			switch (newPhase)
			{
				case 6:
					this.flags &= 0xFFFFFFBF;
					break;
				case 10:
				{
					int idx;
					if ((this.typeIndex != -1) && ((idx = HG.getTypeParam(this.typeIndex, 15)) != -1)) {
						GameUtils.tryPlaySound(idx);
					}
					break;
				}
				case 11:
				case 13:
				case 14:
					// Entering 11, 13 or 14 is ignored while already in any of phases 11 to 15, so
					// one of those cannot interrupt another.
					switch (this.phase)
					{
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
							return;
					}
					if ((this.phase != newPhase) &&
						((this instanceof Unit)))
					{
						Unit u;
						(u = (Unit) this).progress = 500;
						u.reloadTimer = (u.progress + u.getExperience());
					}
					break;
				// Casts without a type check, so only Units may enter phase 12.
				case 12:
					if (this.phase != newPhase)
					{
						Unit u;
						(u = (Unit) this).progress = 500;
						u.reloadTimer = (u.progress + u.getExperience());
					}
					break;
				case 17:
				{
					// Phase 17 is never stored: it runs its side effects and then records phase 3,
					// which update turns into phase 0 once the animations end.
					newPhase = 3;
					switch (this.type)
					{
						case 9:
							// Clears bits 0x2 and 0x10 and sets 0x1.
							this.flags &= 0xFFFFFFED;
							this.flags |= 0x1;
							int[][] mmap = (int[][]) HG.stateSlots[HG.activeSlot][8];
							if (mmap != null)
							{
								int twidth = HG.gridConfig[8];
								int theight = HG.gridConfig[9];
								// Takes the tile three steps ahead and rounds it to a grid cell.
								// With tileX 10, a direction step of +1 and a width of 8, (10 + 3
								// + 4) / 8 = 2.
								int sx = (this.tileX + HG.directionDx(this.direction) * 3 + twidth / 2) / twidth;

								int sy = (this.tileY + HG.directionDy(this.direction) * 3 + theight / 2) / theight;

								int dir = (this.direction + 2) % 4;
								// Clears the reverse-direction bit in this cell and this
								// direction's bit in the neighbour cell that way, so both sides of
								// the shared edge are opened.
								mmap[sy][sx] &= (16 << dir ^ 0xFFFFFFFF);
								mmap[(sy + HG.directionDy(dir))]
									[(sx + HG.directionDx(dir))] &= (16 << this.direction ^ 0xFFFFFFFF);

								HG.updateVisibility(HG.playerUnit.tileX,
									HG.playerUnit.tileY);
							}
							break;
					}
					int idx;
					if ((this.typeIndex != -1) &&
						((idx = HG.getTypeParam(this.typeIndex, 15)) != -1)) {
						GameUtils.tryPlaySound(idx);
					}
					break;
				}
			}
			this.phase = newPhase;
			// Frames are rebuilt only after phase is assigned, because refreshFrame selects
			// records by the stored phase.
			refreshFrame();
		}
	}

	public final void setDirection(byte dir)
	{
		if (this.direction != dir)
		{
			this.direction = dir;
			refreshFrame();
		}
	}

	/**
	 * refreshFrame may then swap the single slot set here for the per-slot array when the type's
	 * frame table is not empty, and refreshBounds recomputes the box from the new typeIndex.
	 */
	public final void setSprite(int index)
	{
		this.typeIndex = ((byte) index);
		this.animId = ((short) HG.getTypeParam(index, 4));

		int i = HG.getTypeParam(index, 0);
		this.flags &= 0xFFFEFFFF;
		if (i != -1) {
			setSpriteAnimation(i, HG.getTypeParam(index, 2));
		}
		refreshFrame();
		refreshBounds();
	}

	public final void setBoundsSize(int halfSize)
	{
		// Pixels to position units: halfSize 6 becomes 96, so the box is one half-tile around
		// posX, posY.
		halfSize <<= 4;
		this.boundTop = (this.posY - halfSize);
		this.boundLeft = (this.posX - halfSize);
		this.boundRight = (this.posX + halfSize);
		this.boundBottom = (this.posY + halfSize);
	}

	public final void refreshBounds()
	{
		// Type params 7 to 10 are halved by 12 / 24 with truncation toward zero, so -8 gives -4
		// and 5 gives 2, before HG converts them to position units.
		int left = 12 * HG.getTypeParam(this.typeIndex, 7) / 24;
		int top = 12 * HG.getTypeParam(this.typeIndex, 8) / 24;
		int width = 12 * HG.getTypeParam(this.typeIndex, 9) / 24;
		int height = 12 * HG.getTypeParam(this.typeIndex, 10) / 24;

		left = HG.toFixed(left);
		top = HG.toFixedUnit(top);
		width = HG.toFixed(width);
		height = HG.toFixedUnit(height);

		this.boundTop = (this.posY + top);
		this.boundLeft = (this.posX + left);
		this.boundRight = (this.posX + left + width);
		this.boundBottom = (this.posY + top + height);
	}

	public final void setSpriteAnimation(int sprite, int animation)
	{
		// Type 1 with no animation switches to single-sprite mode: the packed sprite stays in
		// intValue, frames is dropped, and draw splits it into low and high 16 bits.
		if ((animation == -1) && (this.type == 1))
		{
			this.flags |= 0x10000;
			this.intValue = sprite;
			this.timer = 0;
			this.frames = null;
			return;
		}
		// Any multi-slot array built by refreshFrame is replaced by a single 6-short slot here.
		if (this.frames == null || this.frames.length != 6)
		{
			this.frames = new short[6];
		}
		GameUtils.setAnimation(this.frames, 0, animation);
		this.frames[3] = (short) sprite;
		if (animation == -1)
		{
			// With no animation the upper half of the packed sprite goes to element 4, the second
			// draw value.
			this.frames[4] = (short) (sprite >>> 16);
		}
		this.flags &= ~0x10000;
	}

	/**
	 * The frames array takes priority over single-sprite mode; -1 means neither is present.
	 */
	public final int getCurrentFrame()
	{
		if (this.frames != null) {
			return this.frames[3];
		}
		if ((this.flags & 0x10000) != 0) {
			return this.intValue;
		}
		return -1;
	}

	// the unit takes what it can carry: that leaves the list, and its name floats up from the source
	private static void takeItems(Unit taker, Vector items, GameEntity source)
	{
		// Walks backwards so removeElementAt does not shift elements that are still to be visited.
		int size = items.size();
		while (--size >= 0)
		{
			Item item = (Item) items.elementAt(size);
			if (taker.addItem(item))
			{
				HG.addFloatingText(item.name, source.posX, source.posY, GameUtils.getInt(30), GameUtils.getInt(31));
				items.removeElementAt(size);
			}
		}
	}

	/**
	 * Starts from true, and each case clears it where the contact should not stop. Event 4 has no
	 * break and falls into the 2/3 handling after its optional push.
	 */
	public final boolean handleContact(int event, GameEntity other)
	{
		boolean stopEvent = true;
		switch (event)
		{
			case 0:
				switch (this.type)
				{
					case 2:
						switch (other.type)
						{
							case 5:
							{
								// fires while the two bounding boxes do not overlap
								if (!((other.flags & this.flags & 0x60) != 0 && other.boundBottom > this.boundTop
									&& other.boundRight > this.boundLeft && other.boundLeft < this.boundRight
									&& other.boundTop < this.boundBottom))
								{
									HG.runScript(other.timer, other);
								}
								stopEvent = false;
								break;
							}
							case 7:
							{
								Vector items = ((Chest) other).getItems();
								takeItems((Unit) this, items, other);
								if (items.size() == 0)
								{
									other.triggerEvent(5);
									HG.removeEntity(other);
								}
								stopEvent = false;
								break;
							}
						}
						break;
					case 3:
					{
						// Casts to Unit, and p.state 11 or 12 pushes a type-2 other 192 units away
						// from this and calls startDelay(2000) on it.
						Unit p = (Unit) this;
						switch (other.type)
						{
							case 5:
							case 7:
								stopEvent = false;
								break;
						}
						switch (p.state)
						{
							case 11:
							case 12:
								if (other.type == 2)
								{
									Unit target;
									(target = (Unit) other).moveToward(this, 192);
									target.startDelay(2000);
								}
								break;
						}
						break;
					}
					case 13:
						// owner is dereferenced right after, so types 13 and 14 need a non-null
						// owner. A contact with an entity of the owner's type leaves stopEvent
						// true.
						if (this.owner == other)
						{
							stopEvent = false;
							break;
						}
						if (this.owner.type != other.type)
						{
							switch (other.type)
							{
								case 5:
								case 7:
								case 22:
									stopEvent = false;
									break;
								default:
									if ((other.flags & 0x40) != 0)
									{
										// Stops only when applyHit does not return -1. A target
										// without 0x40 instead clears this entity's 0x20 bit and
										// lets it pass.
										stopEvent = HG.applyHit((Unit) this.owner, other, this.intValue) != -1;
									}
									else
									{
										this.flags &= 0xFFFFFFDF;
										stopEvent = false;
									}
									break;
							}
						}
						break;
					case 14:
						if (this.owner == other)
						{
							stopEvent = false;
							break;
						}
						if (this.owner.type != other.type)
						{
							switch (other.type)
							{
								case 5:
								case 7:
								case 22:
									stopEvent = false;
									break;
								default:
									if ((other.flags & 0x40) == 0)
									{
										this.flags &= 0xFFFFFFDF;
										stopEvent = false;
									}
									break;
							}
						}
						break;
					default:
						if (other.type == 5)
						{
							stopEvent = false;
						}
						break;
				}
				break;
			case 1:
				stopEvent = false;
				// Only type 2 reacts to event 1.
				if (this.type == 2)
				{
					boolean handled = false;
					contact: switch (other.type)
					{
						case 6:
						case 7:
						{
							if ((other.flags & 0x8) != 0)
							{
								// Entities with 0x8 forward the whole interaction to the player
								// unit's executeCommand and skip the item handling.
								HG.playerUnit.executeCommand(0, -1);
								handled = true;
								break;
							}
							switch (other.phase)
							{
								case 8:
									other.setPhase((byte) 17);
									other.triggerEvent(4);
									break;
								// Phase 24 leaves the whole contact switch with handled false, so
								// only other.triggerEvent(1) can stop the event.
								case 24:
									break contact;
							}
							Vector items;
							if (((items = ((Chest) other).getItems()) != null) && (items.size() > 0))
							{
								// Items go to HG.playerUnit, not to this entity.
								takeItems(HG.playerUnit, items, other);
							}
							if ((items == null) || (items.size() == 0)) {
								other.flags &= 0xFFFFFFFD;
							}
							other.flags |= 0x1;
							handled = true;
							break;
						}
						case 9:
							switch (other.phase)
							{
								case 8:
									other.setPhase((byte) 17);
									break;
								case 24:
								{
									int keyId = other.timer;
									boolean hasKey = false;
									// keyId 0 needs no key. Otherwise the player needs an item
									// whose data[8] is 2 and whose data[11] equals keyId.
									if (keyId != 0)
									{
										for (int size = HG.playerUnit.items.size(); --size >= 0;)
										{
											Item m = (Item) HG.playerUnit.items.elementAt(size);
											if (m.data[8] == 2 && m.data[11] == keyId)
											{
												hasKey = true;
												break;
											}
										}
									}
									if (keyId != 0 && !hasKey)
									{
										Hashtable hash;
										(hash = new Hashtable()).put("name", GameUtils.getString(
											keyId + 65552));
										HG.addFloatingText(GameUtils.expandTokens(GameUtils.getString(65568), hash), other.posX,
											other.posY, 16711680, 8388608);
										// Leaves only the inner switch, so the entity stays in
										// phase 24 while handled is still set to true below.
										break;
									}
									other.setPhase((byte) 17);
									other.triggerEvent(3);
									break;
								}
								default:
									break contact;
							}
							handled = true;
							break;
						case 19:
							HG.showEntityMenu(other);
							// Bit 0x20000000 makes the transition start only on the first contact,
							// and write saves it in the top flags byte.
							if ((other.flags & 0x20000000) == 0)
							{
								other.flags |= 0x20000000;
								HG.startTransition(2, -1);
							}
							GameUtils.tryPlaySound(33);
							handled = true;
							break;
						default:
							switch (other.phase)
							{
								case 8:
									other.setPhase((byte) 17);
									handled = true;
									break;
							}
							break;
					}
					// The non-short-circuit | makes other.triggerEvent(1) run even when the
					// contact was already handled.
					stopEvent = (handled | other.triggerEvent(1));
				}
				break;
			case 4:
				if ((other.flags & 0x80) != 0) {
					other.moveToward(this, 96);
				}
			case 2:
			case 3:
				switch (this.type)
				{
					case 2:
					case 3:
						if (other.type != this.type)
						{
							Unit u = (Unit) this;
							// Only hits an entity of a different type, using the Unit's actionId.
							HG.applyHit(u, other, u.actionId);
						}
						break;
					case 10:
						try
						{
							DataInputStream din;
							if ((din = findSection(4)) != null)
							{
								// Section 4 bytes 2 and 3 are packed into the damage value; the
								// other four bytes are read and discarded.
								din.readByte();
								din.readByte();
								byte low = din.readByte();
								byte high = din.readByte();
								din.readByte();
								din.readByte();
								other.takeDamage(null, GameUtils.packBytesBE(low, high), 0, false, true);
							}
						}
						catch (Throwable e)
						{
						}
						break;
					case 14:
						if ((this.owner != other) && (other.type != this.owner.type))
						{
							HG.applyHit((Unit) this.owner, other, this.intValue);
							if (other.type == 2) {
								HG.shakeScreen(1, 2000);
							}
						}
						break;
					case 20:
						// Skipped when the owner has the target's type, unless that type is 2. A
						// null owner always deals damage, with a null attacker. Type 20 uses
						// damage kind 5 and type 21 kind 4.
						if ((this.owner != null) && (this.owner.type == other.type) && (this.owner.type != 2))
						{
							break;
						}
						other.takeDamage((Unit) this.owner, 5, 5, false, false);
						break;
					case 21:
						if ((this.owner != null) && (this.owner.type == other.type) && (this.owner.type != 2))
						{
							break;
						}
						other.takeDamage((Unit) this.owner, 5, 4, false, false);
						break;
				}
				break;
		}
		return stopEvent;
	}

	/**
	 * Returns -1 when ignored (phase 10, bit 0x4000, or a failed section-6 roll), 0 when nothing
	 * gets through, and otherwise the amount from computeDamage. The type argument is the damage
	 * kind matched against section 6.
	 */
	public final int takeDamage(Unit attacker, int power, int type, boolean ignoreHit, boolean skipVisual)
	{
		if (this.phase == 10) {
			return -1;
		}
		if ((this.flags & 0x4000) != 0) {
			return -1;
		}
		try
		{
			DataInputStream din;
			if ((din = findSection(6)) != null) {
				// Section 6 is a short count of (kind, percent, resist) triples. Every entry of
				// the matching kind applies, so two 50 resists take 40 first to 20 and then to 10.
				for (int count = din.readShort(); --count >= 0;)
				{
					byte kind = din.readByte();
					byte percent = din.readByte();
					byte resist = din.readByte();
					if (kind == type)
					{
						if (percent < 100) {
							// A percent below 100 is the chance the hit lands; otherwise the whole
							// hit is ignored.
							if (GameUtils.randomInt(100) >= percent) {
								return -1;
							}
						}
						// Power 40 with resist 25 gives 40 * 75 / 100 = 30. A negative resist
						// raises the power.
						power = power * (100 - resist) / 100;
					}
				}
			}
		}
		catch (IOException localIOException) {}
		if (power <= 0) {
			return 0;
		}
		int finalPower = computeDamage(attacker, power, type);
		switch (this.type)
		{
			case 10:
				if (type == 0) {
					// Kind 0 sets timer to 1, so the next update's step of 100 ends the countdown
					// at once.
					this.timer = 1;
				}
				break;
		}
		if (finalPower <= 0) {
			return 0;
		}
		if (this.typeIndex != -1) {
			switch (type)
			{
				case 1:
				case 4:
				{
					int spriteId;
					if ((spriteId = HG.getTypeParam(this.typeIndex, 5)) != -1)
					{
						GameEntity e;
						(e = new GameEntity((byte) 11)).setPosition(this.posX, this.posY);
						e.setSpriteAnimation(spriteId, HG.getTypeParam(this.typeIndex, 6));
						HG.addEntity(e);
					}
					break;
				}
				case 2:
				{
					GameEntity e;
					(e = new GameEntity((byte) 11)).setPosition(this.posX, this.posY);
					e.setSpriteAnimation(147, 286);
					// Kind 2 dereferences attacker, so it needs a non-null attacker.
					e.heightOffset = HG.getAnimValue(attacker.typeIndex, 3, attacker.direction, 2);
					e.heightOffset <<= 4;
					HG.addEntity(e);
					break;
				}
				default:
				{
					int spriteId;
					if ((spriteId = HG.getTypeParam(this.typeIndex, 5)) == 143)
					{
						GameEntity e;
						(e = new GameEntity((byte) 11)).setPosition(this.posX, this.posY);
						e.setSpriteAnimation(spriteId, HG.getTypeParam(this.typeIndex, 6));
						HG.addEntity(e);
					}
					break;
				}
			}
		}
		return finalPower;
	}

	/**
	 * Only entities with 0x8 take damage; every other one returns 0. Type 10 ends its countdown
	 * early, while the others fire event 2, which may turn them into type 10 or move them to phase
	 * 10.
	 */
	public int computeDamage(Unit source, int dmg, int type)
	{
		if ((this.flags & 0x8) != 0) {
			switch (this.type)
			{
				case 10:
					this.timer = 1;
					break;
				default:
					triggerEvent(2);
					break;
			}
		} else {
			dmg = 0;
		}
		return dmg;
	}

	public boolean triggerEvent(int mode)
	{
		boolean result = false;
		// Section 5 is a short count of (mode, script index) byte pairs, and only the first
		// matching pair runs.
		if ((this.flags & 0x20000) != 0) {
			try
			{
				DataInputStream din;
				if ((din = findSection(5)) != null) {
					for (int count = din.readShort(); --count >= 0;)
					{
						byte type = din.readByte();
						byte index = din.readByte();
						if (mode == type)
						{
							HG.runScript(index, this);
							result = true;
							break;
						}
					}
				}
			}
			catch (IOException e)
			{
				toString();
			}
		}
		switch (mode)
		{
			case 2:
				try
				{
					DataInputStream in;
					if ((in = findSection(4)) != null) {
						setType((byte) 10);
						// The break here skips setPhase(10) and returns the script result. The
						// countdown is 1000 times the value packed from the first two section-4
						// bytes, so a packed value of 3 lasts 30 updates.
						this.timer = (1000 * GameUtils.packBytesBE(in.readByte(), in.readByte()));
						break;
					}
				}
				catch (IOException e)
				{
					toString();
				}
				// Without section 4, or when it cannot be read, the entity enters phase 10 and the
				// call reports true.
				setPhase((byte) 10);
				result = true;
				break;
			default:
				break;
		}
		return result;
	}

	public final void advanceFrames()
	{
		if (this.frames != null) {
			// Visits each 6-short slot from last to first.
			for (int i = this.frames.length; (i -= 6) >= 0;) {
				GameUtils.advanceAnimation(this.frames, i);
			}
		}
	}

	public final boolean hasActiveFrames()
	{
		if (this.frames != null) {
			for (int i = this.frames.length; (i -= 6) >= 0;) {
				if (this.frames[i] != -1) {
					return true;
				}
			}
		}
		return false;
	}

	public final void update()
	{
		switch (this.phase)
		{
			// Phases 2 and 3 only wait for all slots to finish, then drop to 1 and 0 respectively.
			case 2:
				if (!hasActiveFrames()) {
					setPhase((byte) 1);
				}
				return;
			case 3:
				if (!hasActiveFrames()) {
					setPhase((byte) 0);
				}
				return;
			default:
				switch (this.type)
				{
					case 1:
						if ((this.driftX == 0) && (this.driftY == 0))
						{
							this.flags &= 0xFFFFFFFE;
						}
						else
						{
							if (!tryMove(this.driftX, this.driftY))
							{
								this.driftX = 0;
								this.driftY = 0;
							}
							if (this.driftX < 0) {
								this.driftX = ((short) (this.driftX + 1));
							}
							if (this.driftX > 0) {
								// Adding 65535 and casting to short equals subtracting one, so a
								// drift of 3 goes 2, 1, 0. Once both are zero bit 0x1 is cleared.
								this.driftX = ((short) (this.driftX + 65535));
							}
							if (this.driftY < 0) {
								this.driftY = ((short) (this.driftY + 1));
							}
							if (this.driftY > 0) {
								this.driftY = ((short) (this.driftY + 65535));
							}
						}
						return;
					case 2:
					{
						Unit u;
						(u = (Unit) this).updatePhase();
						u.regenerate();
						return;
					}
					case 3:
					{
						Unit u;
						(u = (Unit) this).think();
						u.updatePhase();
						return;
					}
					case 6:
					case 7:
					{
						Chest chest = (Chest) this;
						if (chest.getItems().size() == 0)
						{
							// Type 7 is removed when empty, and both types fire event 5 each
							// update for as long as they stay empty.
							if (this.type == 7)
							{
								HG.removeEntity(this);
							}
							triggerEvent(5);
						}
						this.flags &= 0xFFFFFFFE;
						return;
					}
					case 9:
						if (this.frames == null)
						{
							HG.removeEntity(this);
							return;
						}
						// When the animation has ended, the entity is removed if it also has no
						// sprite. Otherwise it only drops bits 0x20 and 0x40.
						if (this.frames[0] == -1)
						{
							if (this.frames[3] == -1)
							{
								HG.removeEntity(this);
								return;
							}
							this.flags &= 0xFFFFFF9F;
							return;
						}
						break;
					case 10:
						if (this.timer >= 0)
						{
							// A countdown that reaches zero swaps in the section-4 sprite and
							// animation shorts (or a fixed fallback) and clears bits 0x4, 0x20 and
							// 0x40. The timer then stays -1, so the next update takes the branch
							// below.
							if ((this.timer -= 100) <= 0)
							{
								this.timer = -1;
								try
								{
									DataInputStream din;
									if ((din = findSection(4)) != null)
									{
										din.readByte();
										din.readByte();
										din.readByte();
										din.readByte();
										din.readByte();
										din.readByte();
										short idleA = din.readShort();
										short dieA = din.readShort();
										din.readShort();
										this.typeIndex = -1;
										this.frames = null;
										if (idleA != -1) {
											setSpriteAnimation(idleA, dieA);
										} else {
											setSpriteAnimation(141, 280);
										}
									}
								}
								catch (Throwable localThrowable) {}
								this.flags &= 0xFFFFFF9B;
								return;
							}
							// With the timer lowered by 100 each time this hits every fifth
							// update. The branch returns before the explosion check.
							if (this.timer % 500 == 0)
							{
								GameEntity glow;
								(glow = new GameEntity((byte) 11)).setSpriteAnimation(146, 285);
								glow.copyFrom(this);
								glow.posX += GameUtils.randomInt(96);
								glow.heightOffset = (GameUtils.randomInt(96) + 192);
								HG.addEntity(glow);
								return;
							}
							break;
						}
						// Bit 0x1000 keeps the blast to a single update. A radius of 16 gives a
						// half-width of 16 * 192 / 16 = 192, one tile, and event 4 reaches
						// handleContact, which pushes entities that have 0x80 and then damages
						// through case 10.
						if ((this.flags & 0x1000) == 0)
						{
							this.flags |= 0x1000;

							int explosionRadius = 16;
							try
							{
								DataInputStream din;
								if ((din = findSection(4)) != null)
								{
									din.skip(5L);
									explosionRadius = din.readUnsignedByte();
								}
							}
							catch (Throwable localThrowable1) {}
							HG.shakeScreen(1, 500);
							GameUtils.tryPlaySound(29);
							HG.addBullet(this.posX >> 4, this.posY >> 4, 142, 0, -1);

							HG.checkCollision(this, 4,
								this.posX - explosionRadius * 192 / 16,
								this.posY - explosionRadius * 192 / 16,
								this.posX + explosionRadius * 192 / 16,
								this.posY + explosionRadius * 192 / 16);
							return;
						}
						// After the blast the entity remains until its animations finish.
						if (!hasActiveFrames())
						{
							this.flags &= 0xFFFFFFFE;
							HG.removeEntity(this);
							return;
						}
						break;
					case 11:
						if ((this.frames != null) && (this.frames[0] != -1)) {
							break;
						}
						HG.removeEntity(this);
						return;
					case 12:
						return;
					case 13:
						switch (this.phase)
						{
							case 10:
								if (this.frames != null && hasActiveFrames())
								{
									return;
								}
								HG.removeEntity(this);
								return;
							default:
								// A timer of zero or less means no range limit. Otherwise each
								// step uses 100, and the entity is removed once blocked or out of
								// range.
								if (tryMove(this.driftX, this.driftY) && (this.timer <= 0 || (this.timer -= 100) > 0))
								{
									return;
								}
								setPhase((byte) 10);
								this.type = 13;
								this.flags = 1;
								HG.removeEntity(this);
								return;
						}
					case 14:
					{
						// Progress 0 to dur advances once per successful move. val falls linearly
						// from the owner's animation value, and the added terms make an arc: with
						// value 8 and dur 4 the heights are 8, 8, 6, 2 and then -4, clamped to 0.
						int progress = this.timer >> 16 & 0xFFFF;
						int dur = this.timer & 0xFFFF;
						int count = dur / 2;
						int val = HG.getAnimValue(this.owner.typeIndex, this.intValue,
							this.owner.direction, 2);
						val -= val * progress / dur;
						for (int idx = progress; --idx >= 0;) {
							val += --count << 1;
						}
						if (val < 0) {
							val = 0;
						}
						this.heightOffset = (val << 4);
						if ((this.tryMove(this.driftX, this.driftY)) && (progress < dur))
						{
							this.timer = ((++progress << 16) | dur);
							return;
						}
						// Bits 0x70 are set for the checkCollision call below; setType(20) or
						// setType(21) then resets flags to 0x1.
						this.flags |= 0x70;
						if (GameUtils.randomInt(2) == 0)
						{
							setType((byte) 21);
							GameUtils.tryPlaySound(20);
							GameEntity blot;
							(blot = new GameEntity((byte) 11)).setSpriteAnimation(154, 296);
							blot.copyFrom(this);
							HG.addEntity(blot);
							return;
						}
						HG.checkCollision(this, 3, this.posX - 96, this.posY - 96, this.posX + 96, this.posY + 96);

						setType((byte) 20);
						setSpriteAnimation(151, 290);
						this.offset = 0;
						this.heightOffset = 0;
						GameEntity fx;
						(fx = new GameEntity((byte) 11)).setSpriteAnimation(141, 280);
						fx.copyFrom(this);
						fx.tryMove(-GameUtils.getSpriteField(141, 5) <<
							4, -GameUtils.getSpriteField(141, 6) << 4);

						HG.addEntity(fx);
						GameUtils.tryPlaySound(19);
						return;
					}
					case 16:
						if (this.tileDistanceSq(HG.playerUnit) < 25)
						{
							HG.removeEntity(this);
							return;
						}
						break;
					case 20:
						// Starting from 10000, the checks run at 9000, 8000 and so on down to
						// 1000, nine times in all, before the entity becomes type 11 and is
						// removed once that animation ends.
						if ((this.timer -= 100) <= 0)
						{
							setType((byte) 11);
							setSpriteAnimation(151, 291);
							return;
						}
						if (this.timer % 1000 == 0)
						{
							HG.checkCollision(this, 3, this.posX - 96, this.posY - 96, this.posX + 96, this.posY + 96);
						}
						break;
					case 21:
						if ((this.timer -= 100) <= 0)
						{
							HG.removeEntity(this);
							return;
						}
						if (this.timer % 1000 == 0) {
							HG.checkCollision(this, 3, this.posX - 192, this.posY - 192, this.posX + 192, this.posY + 192);
						}
						// Every multiple of 1000 is also a multiple of 500, so on those updates
						// the collision check and the spawn attempt both run.
						if (this.timer % 500 == 0)
						{
							int alternateX = this.posX + GameUtils.randomInt(384) - 192;
							int alternateY = this.posY + GameUtils.randomInt(384) - 192;
							if (!HG.isWall(HG.pixelToTileX(alternateX), HG.pixelToTileY(alternateY)))
							{
								GameEntity signal;
								(signal = new GameEntity((byte) 11)).setSpriteAnimation(150, 289);
								signal.setPosition(alternateX, alternateY);
								HG.addEntity(signal);
							}
							return;
						}
						break;
					case 22:
						// When its tile has map flag 0x40 it runs the script indexed by timer once
						// and removes itself.
						if ((HG.mapFlags[this.tileY][this.tileX] &
							0x40) != 0)
						{
							HG.runScript(this.timer, this);
							HG.removeEntity(this);
							return;
						}
						break;
					default:
						break;
				}
				return;
		}
	}

	/**
	 * frameTable entries hold the slot in bits 12 to 15, a direction mask in bits 8 to 11 and an
	 * animation index in the low byte. frameAnimations records are [match, phase mask, four
	 * direction frames, n, n extra sprites], each n + 7 shorts long, searched first in the type's
	 * table and then in row 0.
	 */
	public final void refreshFrame()
	{
		if ((this.typeIndex != -1) && (HG.frameTable[this.typeIndex].length > 0))
		{
			short[] index = HG.frameTable[this.typeIndex];
			short[] table = HG.frameAnimations[this.typeIndex];

			short[] defaults = HG.frameAnimations[0];
			if ((this.frames == null) || (this.frames.length != index.length * 6)) {
				this.frames = new short[index.length * 6];
			}
			// Only the low four bits count, so phase 24 selects the same records as phase 8.
			short phaseMask = (short) (1 << (this.phase & 0xF));
			slots: for (int i = index.length; --i >= 0;)
			{
				short entry;
				if (((entry = index[i]) & 1 << this.direction << 8) != 0)
				{
					int slot = entry >>> 12 & 0xF;
					int animIdx = -1;
					int byteVal = 0;
					if ((this.slotAnimations != null) && (slot != 15))
					{
						if ((animIdx = this.slotAnimations[slot] >>> 8 & 0xFF) == 255)
						{
							animIdx = -1;
						}
						else
						{
							byteVal = this.slotAnimations[slot] & 0xFF;
						}
					}
					if (animIdx == -1)
					{
						animIdx = entry & 0xFF;
					}
					// Slot 2 with animation 5 gives a key of 5 << 8 | 2 = 1282.
					int match = animIdx << 8 | slot;
					search: for (int pass = 0; pass < 2; pass++)
					{
						short[] source = pass == 0 ? table : defaults;
						for (int j = 0; j < source.length; j += source[(j + 6)] + 7) {
							if ((source[j] == match) && ((source[(j + 1)] & phaseMask) == phaseMask))
							{
								short frame;
								if ((frame = source[(j + 2 + this.direction)]) != -1)
								{
									int base = i * 6;
									GameUtils.setAnimation(this.frames, base, frame);
									// The slot override's low byte replaces the sprite only when
									// it is below the record's extra count n.
									if (byteVal < source[(j + 6)]) {
										this.frames[base + 3] = source[(j + 7 + byteVal)];
									}
									continue slots;
								}
								// A matching record with no frame for this direction ends the
								// search, and the slot is cleared as if nothing had matched.
								break search;
							}
						}
					}
				}
				// no matching animation: clear the slot
				GameUtils.setAnimation(this.frames, i * 6, -1);
				this.frames[((i * 6 + 3))] = -1;
			}
		}
	}

	/**
	 * Returns false to write nothing for this entity; read expects the same per-type layout.
	 */
	public final boolean write(DataOutputStream out)
		throws IOException
	{
		switch (this.type)
		{
			case 3:
			case 12:
				Unit u;
				switch ((u = (Unit) this).typeIndex)
				{
					case 17:
					case 18:
					case 19:
						out.writeByte(u.phase);
						break;
					default:
						// A zero hp writes no tile bytes, and read returns false on zero hp
						// without reading them.
						out.writeShort(u.hp);
						if (u.hp > 0)
						{
							out.writeByte(this.tileX);
							out.writeByte(this.tileY);
						}
						break;
				}
				break;
			case 5:
				if ((this.flags & 0x60) == 0) {
					return false;
				}
				break;
			case 7:
			case 6:
				switch (this.phase)
				{
					case 0:
					case 1:
					case 3:
					case 17:
						Vector items = ((Chest) this).getItems();
						out.writeByte(items.size());
						for (int count = 0; count < items.size(); count++) {
							((Item) items.elementAt(count)).write(out);
						}
						break;
					default:
						// 255 stands in for the item list, and read then leaves the chest's items
						// untouched.
						out.writeByte(255);
						break;
				}
				break;
			case 9:
				switch (this.phase)
				{
					case 8:
					case 24:
						out.writeByte(this.timer);
						break;
					default:
						return false;
				}
				break;
			case 19:
				out.writeByte(this.flags >>> 24);
				break;
			case 22:
				if ((this.flags & 0x1) == 0) {
					return false;
				}
				break;
		}
		return true;
	}

	public final void writePosition(DataOutputStream out)
		throws IOException
	{
		out.writeInt(this.posX);
		out.writeInt(this.posY);
	}

	public final boolean read(DataInputStream in, boolean replace)
		throws IOException
	{
		// Mirrors write. With replace false most types leave the stream alone and report false, or
		// for type 9 force the entity into its opened state.
		switch (this.type)
		{
			case 1:
				if (!replace)
				{
					return false;
				}
				break;
			case 3:
			case 12:
				if (replace)
				{
					Unit u = (Unit) this;
					switch (this.typeIndex)
					{
						case 17:
						case 18:
						case 19:
							byte phase = in.readByte();
							u.refreshStatus();
							switch (phase)
							{
								case 10:
									u.setPhase((byte) 10);
									u.flags &= 0xFFFFFFFE;
							}
							return true;
					}
					if ((u.hp = in.readShort()) == 0) {
						return false;
					}
					u.setTile(in.readUnsignedByte(), in.readUnsignedByte());
					u.refreshStatus();
					return true;
				}
				return false;
			case 5:
				if (!replace)
				{
					this.flags &= 0xFFFFFFDF;
					return false;
				}
				break;
			case 6:
			case 7:
				if (replace)
				{
					int count;
					if ((count = in.readUnsignedByte()) != 255)
					{
						Chest chest = (Chest) this;
						chest.items = new Vector();
						while (--count >= 0) {
							chest.items.addElement(HG.readItem(in));
						}
						if (chest.items.size() == 0) {
							chest.flags &= 0xFFFFFFFD;
						}
						// Phase 17 is stored as 3, the same restored state write accepts.
						chest.setPhase((byte) 17);
					}
					break;
				}
				return false;
			case 9:
				if (replace)
				{
					this.timer = in.readByte();
				}
				else
				{
					setPhase((byte) 17);
					this.flags &= 0xFFFFFF9F;
					// Runs the animations to completion at once so the entity shows its end frame
					// straight away.
					while (hasActiveFrames()) {
						advanceFrames();
					}
				}
				break;
			case 19:
				this.flags |= in.readByte() << 24;
				break;
			case 22:
				if (!replace)
				{
					this.flags &= 0xFFFFFFFE;
					return false;
				}
				break;
		}
		return true;
	}

	public final void readPosition(DataInputStream in)
		throws IOException
	{
		// Java evaluates arguments left to right, so x is read before y, matching writePosition.
		setPosition(in.readInt(), in.readInt());
	}

	public final void draw(Graphics g)
	{
		if (!this.updated)
		{
			this.updated = true;
			// With 0x2000 set the entity is hidden whenever bit 9 of gameTime is clear, so it
			// blinks over a 1024-unit cycle.
			if (((this.flags & 0x2000) != 0) &&
				((HG.gameTime >> 9 & 0x1) == 0)) {
				return;
			}
			int x1 = HG.screenX(this.posX);
			int y1 = HG.screenY(this.posY -
				this.heightOffset);
			switch (this.type)
			{
				case 3:
					Unit unit = (Unit) this;
					if (this.frames != null) {
						// Slots are painted last to first, so slot 0 ends up on top.
						for (int i = this.frames.length; (i -= 6) >= 0;) {
							GameUtils.drawSpriteFrame(g, x1, y1, this.frames[(i + 3)], this.frames[(i + 4)]);
						}
					}
					if (this == HG.playerUnit.owner)
					{
						// health bar above the targeted unit
						g.setColor(0);
						g.drawRect(x1 - 11, y1 - 24, 21, 3);
						g.setColor(8388608);
						g.fillRect(x1 - 10, y1 - 24 + 1, 20, 2);
						g.setColor(16711680);
						// The filled width scales with hp: 15 of 60 hp gives 20 * 15 / 60 = 5
						// pixels.
						g.fillRect(x1 - 10, y1 - 24 + 1, 20 * unit.hp / unit.maxHp, 2);
					}
					return;
			}
			if (this.frames != null) {
				for (int i = this.frames.length; (i -= 6) >= 0;) {
					GameUtils.drawSpriteFrame(g, x1, y1, this.frames[(i + 3)], this.frames[(i + 4)]);
				}
				return;
			}
			if ((this.flags & 0x10000) != 0) {
				GameUtils.drawSpriteFrame(g, x1, y1, this.intValue & 0xFFFF, this.intValue >>> 16 & 0xFFFF);
			}
		}
	}

	public final String toString()
	{
		return super.toString();
	}
}
