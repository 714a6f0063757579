package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/* Ranged weapons in the tutorial's first room: the pistol's missile, the lobbed grenades and their burst, the
   ray gun; grenades are used up and a spare pack reloads them; armour lets half of a hit pass. */
public class WeaponsTest {
	private static Phone phone;
	private static Class<?> hg, unit;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.tutorial();
		hg = phone.type("hg.HG");
		unit = phone.type("unnamed.Unit");
	}

	/* The player takes an item as from a loot bag. */
	private static void take(int item) throws Exception {
		phone.call(phone.player(), "addItem", phone.call(hg, "createItem", Integer.valueOf(item)));
	}

	/* A monster of the template two tiles right of the player, on the row, who faces it and presses FIRE;
	   returns the hit points it lost. (Grenades leave fires behind: they are thrown on row 6, the rest on 8.) */
	private static int fireAt(int template, int row) throws Exception {
		// The monster is assumed to start with 20 hit points, which the loss below is counted
		// from.
		Object monster = phone.call(unit, "create", Integer.valueOf(-1), Integer.valueOf(template), Integer.valueOf(1));
		phone.place(monster, 4, row);
		phone.call(hg, "addEntity", monster);
		phone.place(phone.player(), 2, row);
		phone.press(Phone.RIGHT);
		// Pressing RIGHT turns the player but may also step, so the player is put back to stay two
		// tiles from the monster.
		phone.place(phone.player(), 2, row);
		phone.press(Phone.FIRE);
		// The pause gives the shot time to travel and land.
		Thread.sleep(1500);
		int lost = 20 - ((Short) phone.get(monster, "hp")).intValue();
		// Phase 10 is dead and already gone; a living one is removed so the next shot finds the
		// tile clear.
		if (((Byte) phone.get(monster, "phase")).byteValue() != 10) { // a dead one has left the level
			phone.call(hg, "removeEntity", monster);
		}
		return lost;
	}

	private static int stock(String field, int weapon) throws Exception {
		// Stocks are read from static arrays on the unit class, indexed by weapon.
		return ((int[]) phone.get(unit, field))[weapon];
	}

	@Test
	public void thePistolsMissileHitsAMonster() throws Exception {
		phone.call(phone.player(), "switchMode", Byte.valueOf((byte) 3), Integer.valueOf(0)); // as the weapon grid
		int lost = fireAt(0, 8);
		assertTrue("lost " + lost, lost >= 3 && lost <= 6);
	}

	@Test
	public void grenadesBurstOnAMonsterAndAreUsedUpThenReloaded() throws Exception {
		take(16); // the grenades: weapon 2, three of them
		take(18); // a spare pack
		phone.call(phone.player(), "switchMode", Byte.valueOf((byte) 3), Integer.valueOf(2));
		int left = stock("ammo", 2), packs = stock("clips", 2);
		assertTrue(left > 0 && packs > 0);
		int lost = fireAt(0, 6);
		assertTrue("lost " + lost, lost > 0);
		assertEquals(left - 1, stock("ammo", 2));
		// Each shot uses one grenade and never opens a pack by itself, so the pack count stays the
		// same.
		while (stock("ammo", 2) > 0) {
			fireAt(0, 6);
		}
		assertEquals(packs, stock("clips", 2));
		phone.press('1'); // reload
		Thread.sleep(1500);
		// A reload refills to three and uses up one pack.
		assertEquals(3, stock("ammo", 2));
		assertEquals(packs - 1, stock("clips", 2));
	}

	@Test
	public void theRayGunHitsAMonster() throws Exception {
		take(17);
		// Taking the ray gun makes it the selected weapon, number 3.
		assertEquals(3, ((Integer) phone.get(unit, "selectedWeapon")).intValue());
		int lost = fireAt(0, 8);
		assertTrue("lost " + lost, lost >= 4 && lost <= 8);
	}

	@Test
	public void armourLetsHalfOfAHitOfItsTypePass() throws Exception {
		Object plain = phone.call(unit, "create", Integer.valueOf(-1), Integer.valueOf(0), Integer.valueOf(1));
		Object armoured = phone.call(unit, "create", Integer.valueOf(-1), Integer.valueOf(5), Integer.valueOf(1));
		// The arguments are an amount of 10 and damage type 0; the result is what passed. Template
		// 5 halves type 0, so 10 becomes 5 and its hit points drop from 20 to 15.
		assertEquals(10, phone.call(plain, "takeDamage", phone.player(), Integer.valueOf(10), Integer.valueOf(0), Boolean.TRUE, Boolean.TRUE));
		assertEquals(5, phone.call(armoured, "takeDamage", phone.player(), Integer.valueOf(10), Integer.valueOf(0), Boolean.TRUE, Boolean.TRUE));
		assertEquals(15, ((Short) phone.get(armoured, "hp")).intValue());
		// another type of damage passes whole
		assertEquals(10, phone.call(armoured, "takeDamage", phone.player(), Integer.valueOf(10), Integer.valueOf(1), Boolean.TRUE, Boolean.TRUE));
	}

	@Test
	public void fullAmmunitionIsNotTaken() throws Exception {
		take(16);
		// Packs are taken until the count reaches 9.
		while (stock("clips", 2) < 9) {
			take(18);
		}
		phone.call(phone.player(), "addItem", phone.call(hg, "createItem", Integer.valueOf(18))); // fills the stock
		assertFalse((Boolean) phone.call(phone.player(), "addItem", phone.call(hg, "createItem", Integer.valueOf(18))));
		assertEquals("You cannot carry more.", ((String[]) phone.hg("messageLines"))[0]);
	}

	@Test
	public void guardingAndAShieldTurnHitsAway() throws Exception {
		Object player = phone.player();
		Object canvas = phone.canvas();
		// keyPressed is called alone so that '7' stays held; guarding lasts while it is held.
		phone.call(canvas, "keyPressed", Integer.valueOf('7'));
		Thread.sleep(300);
		assertEquals(6, ((Byte) phone.get(player, "phase")).byteValue()); // guard: hits pass by
		assertEquals(0, ((Integer) phone.get(player, "flags")).intValue() & 0x40);
		phone.call(canvas, "keyReleased", Integer.valueOf('7'));
		Thread.sleep(300);
		// Flag 0x40 is set only once the key is released.
		assertTrue((((Integer) phone.get(player, "flags")).intValue() & 0x40) != 0);

		take(19); // a shield cell, chosen in the quick grid and used with the left soft key
		phone.press('#');
		phone.press(Phone.FIRE);
		phone.press(Phone.LEFT_SOFT);
		int hp = ((Short) phone.get(player, "hp")).intValue();
		// With the shield on, no attacker and a hit of 10 pass nothing, and the hit points stay
		// the same.
		assertEquals(0, phone.call(player, "takeDamage", null, Integer.valueOf(10), Integer.valueOf(0), Boolean.TRUE, Boolean.TRUE));
		assertEquals(hp, ((Short) phone.get(player, "hp")).intValue());
	}
}
