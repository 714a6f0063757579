/*
 * Builds the second dungeon with rising seeds until it holds a type 9 entity with a positive
 * timer, taken as a locked door whose timer is its key number. After switching play there, it
 * finds the chest whose first item's data[11] equals that number. The player then pushes into the
 * door from the tile before it: first without the key, expecting the needed-key text and phase 24,
 * then after taking the key with useFromBelow, expecting to get more than a tile past the door and
 * a "Sector " message. floatingText joins every floating text line for the comparison.
 */
package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/* A locked region door: its key is named when it is missing, taken from its chest with FIRE, and opens
   the door; past it the new region's name shows. */
public class RegionTest {
	private Phone phone;

	private void standAt(int tileX, int tileY) throws Exception {
		phone.place(phone.player(), tileX, tileY);
		// The pause lets the game take in the new place before the next key.
		Thread.sleep(300);
	}

	private String floatingText() throws Exception {
		String[][] texts = (String[][]) phone.hg("floatingTextLines");
		StringBuffer all = new StringBuffer();
		for (int n = 0; n < texts.length; n++) {
			// Null rows are skipped; each line gets a trailing blank, and runs of whitespace are
			// collapsed at the end.
			for (int k = 0; texts[n] != null && k < texts[n].length; k++) {
				all.append(texts[n][k]).append(' ');
			}
		}
		return all.toString().replaceAll("\\s+", " ").trim();
	}

	@Test
	public void aLockedDoorOpensWithTheKeyFromItsChest() throws Exception {
		phone = Phone.newGame();
		// while the game is paused, the second dungeon is built from a seed that splits it into regions
		phone.press(48);
		Class<?> hg = phone.type("hg.HG");
		Object door = null;
		for (int seed = 1; door == null; seed++) {
			// loadLevel(1, 1, 0, seed) fills state slot 1, whose entity array and count sit at
			// positions 2 and 3 of the slot.
			phone.call(hg, "loadLevel", Integer.valueOf(1), Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(seed));
			Object[] level = ((Object[][]) phone.hg("stateSlots"))[1];
			Object[] entities = (Object[]) level[2];
			for (int e = 0; e < ((Integer) level[3]).intValue(); e++) {
				if (((Byte) phone.get(entities[e], "type")).byteValue() == 9 && ((Integer) phone.get(entities[e], "timer")).intValue() > 0) {
					door = entities[e];
				}
			}
		}
		// switchState makes slot 1 the level in play; a second key 0 resumes.
		phone.call(hg, "switchState", Integer.valueOf(1), Boolean.FALSE);
		phone.press(48);
		phone.waitForPlay();

		int key = ((Integer) phone.get(door, "timer")).intValue();
		Object chest = null;
		Object[] entities = (Object[]) phone.hg("entities");
		for (int e = 0; e < ((Integer) phone.hg("entityCount")).intValue(); e++) {
			if (entities[e].getClass().getName().equals("unnamed.Chest")) {
				Vector items = (Vector) phone.get(entities[e], "items");
				if (items != null && items.size() > 0 && ((int[]) phone.get(items.elementAt(0), "data"))[11] == key) {
					chest = entities[e];
				}
			}
		}
		assertNotNull(chest);
		// Direction 1 is passed to the right, else downward; a door at (10, 5) facing right means
		// standing at (9, 5) and pressing RIGHT.
		boolean right = ((Byte) phone.get(door, "direction")).byteValue() == 1;
		int through = right ? Phone.RIGHT : Phone.DOWN;
		int beforeX = phone.tileX(door) - (right ? 1 : 0), beforeY = phone.tileY(door) - (right ? 0 : 1);

		standAt(beforeX, beforeY);
		phone.press(through);
		phone.press(Phone.FIRE);
		assertEquals("The Sector " + key + " key is needed.", floatingText());
		// Phase 24 is read as the closed door.
		assertEquals(24, ((Byte) phone.get(door, "phase")).byteValue()); // still closed

		phone.useFromBelow(chest);
		Vector carried = (Vector) phone.get(phone.player(), "items");
		assertEquals(1, carried.size());
		assertEquals("Sector " + key + " key", phone.get(carried.elementAt(0), "name"));

		standAt(beforeX, beforeY);
		phone.press(through);
		phone.press(Phone.FIRE);
		// The 800 ms let the door open before the walk.
		Thread.sleep(800);
		int startX = phone.tileX(phone.player()), startY = phone.tileY(phone.player());
		for (int n = 0; n < 12; n++) {
			phone.press(through);
		}
		// The player must end more than one tile past where it stood once the door opened.
		assertTrue("the player went through the door", right ? phone.tileX(phone.player()) > startX + 1 : phone.tileY(phone.player()) > startY + 1);
		String[] message = (String[]) phone.hg("messageLines");
		assertNotNull(message);
		assertTrue(message[0], message[0].startsWith("Sector "));
	}
}
