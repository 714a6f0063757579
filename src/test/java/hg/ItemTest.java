/*
 * Three tests share one new game: the first takes a chest's loot and uses a medkit, the second
 * swaps a full inventory into the player and puts the old one back, the third works on a unit of
 * its own built apart from the game. Items are recognised by their id and read through Phone's
 * reflection helpers.
 */
package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/* Items: a chest's loot goes to the player with FIRE, and what a full inventory cannot take stays in the
   chest; '#' picks the medkit in the quick grid and the left soft key uses it (its script heals, one is
   used up); stacks hold up to 50. */
public class ItemTest {
	/**
	 * Item id compared against Item.id to find the medkit.
	 */
	private static final int MEDKIT = 15;

	private static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.newGame();
	}

	private static Vector carried() throws Exception {
		return (Vector) phone.get(phone.player(), "items");
	}

	@Test
	public void aMedkitFromAChestHealsWhenUsed() throws Exception {
		// The last chest in the entity list that holds any item is chosen.
		Object chest = null;
		Object[] entities = (Object[]) phone.hg("entities");
		for (int e = 0; e < ((Integer) phone.hg("entityCount")).intValue(); e++) {
			if (entities[e].getClass().getName().equals("unnamed.Chest") && ((Vector) phone.call(entities[e], "getItems")).size() > 0) {
				chest = entities[e];
			}
		}
		Object player = phone.player();
		// Using the chest from below moves its loot into the player's inventory.
		phone.useFromBelow(chest);
		Object medkit = null;
		// If several entries carry the medkit id, the last one is kept.
		for (int n = 0; n < carried().size(); n++) {
			if (((Integer) phone.get(carried().elementAt(n), "id")).intValue() == MEDKIT) {
				medkit = carried().elementAt(n);
			}
		}
		assertEquals("Medkit", phone.get(medkit, "name"));
		int count = ((Short) phone.get(medkit, "quantity")).intValue();

		// Twenty-five points of damage leave room for the heal to show unless maxHp caps it.
		phone.call(player, "takeDamage", null, Integer.valueOf(25), Integer.valueOf(0), Boolean.TRUE, Boolean.TRUE);
		int hurt = ((Short) phone.get(player, "hp")).intValue();
		phone.pickFromGrid(35); // '#'
		assertTrue(phone.hg("activeItem") == medkit);
		phone.press(Phone.LEFT_SOFT);
		// Gives the medkit's script time to run before hp is read.
		Thread.sleep(300);
		// The heal adds 20 capped at maxHp: with 75 left of 100 the result is 95, with 90 left it
		// is 100.
		assertEquals(Math.min(hurt + 20, ((Short) phone.get(player, "maxHp")).intValue()), ((Short) phone.get(player, "hp")).intValue());
		assertEquals(count - 1, ((Short) phone.get(medkit, "quantity")).intValue());
	}

	@Test
	public void whatAFullInventoryCannotTakeStaysInTheChest() throws Exception {
		Object player = phone.player();
		Vector own = carried();
		Vector full = new Vector();
		// A hundred stacks of 50 each, so no stack has room and no new entry fits.
		for (int n = 0; n < 100; n++) {
			Object medkit = phone.call(phone.type("hg.HG"), "createItem", Integer.valueOf(MEDKIT));
			phone.set(medkit, "quantity", Short.valueOf((short) 50));
			full.addElement(medkit);
		}
		phone.set(player, "items", full);
		try {
			Object chest = phone.call(phone.type("unnamed.Chest"), "create", Integer.valueOf(-1), Integer.valueOf(1), Integer.valueOf(0));
			phone.call(player, "handleContact", Integer.valueOf(1), chest); // FIRE in front of it
			assertEquals(100, carried().size());
			assertEquals(1, ((Vector) phone.call(chest, "getItems")).size()); // its medkit
		} finally {
			// Restoring the original list leaves the shared player usable by the other tests even
			// when an assertion fails.
			phone.set(player, "items", own);
		}
	}

	@Test
	public void stacksHoldFiftyUniqueItemsOneAndTheInventoryAHundred() throws Exception {
		// A fresh unit built like the new player in LevelTest, so its inventory does not hold the
		// shared game's items.
		Object unit = phone.type("unnamed.Unit").getConstructor(byte.class, int.class, int.class)
				.newInstance(Byte.valueOf((byte) 2), Integer.valueOf(1), Integer.valueOf(1));
		phone.call(unit, "reset");
		Class<?> hg = phone.type("hg.HG");
		// Fifty-one medkits: the first 50 fill one stack and the 51st starts a second with
		// quantity 1.
		for (int n = 0; n < 51; n++) {
			assertTrue(((Boolean) phone.call(unit, "addItem", phone.call(hg, "createItem", Integer.valueOf(MEDKIT)))).booleanValue());
		}
		Vector items = (Vector) phone.get(unit, "items");
		assertEquals(2, items.size());
		assertEquals(50, ((Short) phone.get(items.elementAt(0), "quantity")).intValue());
		assertEquals(1, ((Short) phone.get(items.elementAt(1), "quantity")).intValue());
		// a key is unique: a second one is not taken
		assertTrue(((Boolean) phone.call(unit, "addItem", phone.call(hg, "createItem", Integer.valueOf(0)))).booleanValue());
		assertFalse(((Boolean) phone.call(unit, "addItem", phone.call(hg, "createItem", Integer.valueOf(0)))).booleanValue());
		assertEquals(3, items.size());
		// a hundred entries fill the inventory: then nothing more is taken
		while (((Boolean) phone.call(unit, "addItem", phone.call(hg, "createItem", Integer.valueOf(MEDKIT)))).booleanValue()) {
			// Every accepted add keeps the list at 100 entries or fewer; the loop ends at the
			// first refusal.
			assertTrue(items.size() <= 100);
		}
		// After two medkit stacks and the key, further medkits fill the list up to 100 entries,
		// and the last entry ends as a full stack of 50.
		assertEquals(100, items.size());
		assertEquals(50, ((Short) phone.get(items.elementAt(99), "quantity")).intValue());
	}
}
