package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* Combat: '*' opens the weapon grid, FIRE takes the blade; FIRE in front of a monster strikes it until it
   dies and lies among the corpses; its loot bag is picked up by walking over it. */
public class CombatTest {
	/* Puts the player on a free tile beside the monster, facing it; returns the key that faces it. */
	private static int standBeside(Phone phone, Object monster) throws Exception {
		byte[][] flags = (byte[][]) phone.hg("mapFlags");
		// The directions run up, right, down, left. facing holds the key that turns back toward
		// the monster: standing above it, the player presses DOWN.
		int[] dx = { 0, 1, 0, -1 }, dy = { -1, 0, 1, 0 };
		int[] facing = { Phone.DOWN, Phone.LEFT, Phone.UP, Phone.RIGHT };
		int side = 0;
		// Bit 8 of a map cell marks it blocked. The first free side is taken, so at least one side
		// must be free, or side runs past 3.
		while ((flags[phone.tileY(monster) + dy[side]][phone.tileX(monster) + dx[side]] & 8) != 0) {
			side++;
		}
		int x = phone.tileX(monster) + dx[side], y = phone.tileY(monster) + dy[side];
		phone.place(phone.player(), x, y);
		// Without this the visibility would stay where the player stood before the move.
		phone.call(phone.type("hg.HG"), "updateVisibility", Integer.valueOf(x), Integer.valueOf(y));
		phone.press(facing[side]);
		return facing[side];
	}

	@Test
	public void theBladeKillsAMonster() throws Exception {
		final Phone phone = Phone.newGame();
		Class<?> unit = phone.type("unnamed.Unit");

		phone.pickFromGrid(42); // '*'
		// Mode 3 is the weapon mode.
		assertEquals(3, ((Byte) phone.get(unit, "currentMode")).byteValue()); // weapons
		assertEquals(1, ((Integer) phone.get(unit, "selectedWeapon")).intValue()); // the blade

		Object monster = phone.find(3);
		if (monster == null) { // no monster rolled in this level: one of the level's own kind is placed
			// create(-1, 0, 1) makes a monster of template 0, the level's own kind.
			monster = phone.call(unit, "create", Integer.valueOf(-1), Integer.valueOf(0), Integer.valueOf(1));
			Object player = phone.player();
			// The monster is placed 192 position units straight below the player.
			phone.call(monster, "setPosition", phone.get(player, "posX"), Integer.valueOf(((Integer) phone.get(player, "posY")).intValue() + 192));
			phone.call(phone.type("hg.HG"), "addEntity", monster);
		}
		// each strike that lands takes 5 to 10 hit points; a weak monster flees and the player follows it; the
		// player is healed before each strike, as the monster's blows could kill him first
		int facing = 0, strikes = 0;
		// At most 30 rounds are tried; phase 10 is death.
		for (int n = 0; n < 30 && ((Byte) phone.get(monster, "phase")).byteValue() != 10; n++) {
			int before = ((Short) phone.get(monster, "hp")).intValue();
			// The player is healed first, so the monster's blows cannot end the test early.
			phone.set(phone.player(), "hp", phone.get(phone.player(), "maxHp"));
			facing = standBeside(phone, monster);
			phone.press(Phone.FIRE);
			// The 400 ms let the strike land before the hit points are compared.
			Thread.sleep(400);
			int taken = before - ((Short) phone.get(monster, "hp")).intValue();
			if (taken != 0) {
				// A killing blow is exempt from the 5 to 10 range.
				assertTrue("a strike takes " + taken, taken >= 5 && taken <= 10 || ((Short) phone.get(monster, "hp")).intValue() <= 0);
				strikes++;
			}
		}
		assertTrue(strikes > 0);
		assertEquals(10, ((Byte) phone.get(monster, "phase")).byteValue()); // dead
		phone.waitFor("the corpse", new Phone.Condition() {
			public boolean holds() throws Exception {
				// An actor count of 1 means only the player is still active and the dead monster
				// lies among the corpses.
				return ((Integer) phone.call(phone.type("hg.HG"), "getActorCount")).intValue() == 1;
			}
		});
		// Entity type 7 is the loot bag, which drops on the monster's tile.
		Object bag = phone.find(7);
		assertEquals(phone.tileX(monster), phone.tileX(bag));
		int carried = ((java.util.Vector) phone.get(phone.player(), "items")).size();
		// Eight presses toward the monster's tile are enough to walk onto the bag one tile ahead.
		for (int n = 0; n < 8; n++) {
			phone.press(facing);
		}
		assertEquals(carried + 1, ((java.util.Vector) phone.get(phone.player(), "items")).size());
	}
}
