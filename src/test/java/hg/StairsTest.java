package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* Stairs: the next floor, then the next dungeon, each saved to the autosave slot; the last dungeon's exit
   shows the end, raises the New Game+ level and goes back to the main menu. */
public class StairsTest {
	private Phone phone;

	/* Walks up to the object made from template (from the tile below it) and uses it with FIRE. */
	private void use(int template) throws Exception {
		// The search keeps the last entity whose data is the template's own array; if none
		// matches, target stays null.
		Object[] entities = (Object[]) phone.hg("entities");
		byte[] wanted = ((byte[][]) phone.hg("templates"))[template];
		Object target = null;
		for (int e = 0; e < ((Integer) phone.hg("entityCount")).intValue(); e++) {
			// This compares by reference, so only an entity holding that very array counts, not
			// one with equal bytes.
			if (phone.get(entities[e], "data") == wanted) {
				target = entities[e];
			}
		}
		phone.useFromBelow(target);
		phone.waitFor("a question", new Phone.Condition() {
			public boolean holds() throws Exception {
				return phone.menu() != null;
			}
		});
	}

	private String level() throws Exception {
		int[] level = (int[]) phone.hg("gridConfig");
		// Field 1 is the dungeon, field 3 the floor counted from 0 and field 4 the number of
		// floors, so floor index 1 of 2 reads "floor 2/2".
		return "dungeon " + level[1] + " floor " + (level[3] + 1) + "/" + level[4];
	}

	private long autosaveTime() throws Exception {
		// Record 5 is the autosave slot; its stream starts with the time it was saved.
		java.io.DataInputStream in = (java.io.DataInputStream) phone.call(phone.type("unnamed.GameUtils"), "readRecordStream", Integer.valueOf(5));
		return in.readLong();
	}

	@Test
	public void theStairsLeadDownToTheEnd() throws Exception {
		phone = Phone.newGame();
		assertEquals("dungeon 0 floor 1/2", level());
		String[] expected = { "dungeon 0 floor 2/2", "dungeon 1 floor 1/1" };
		for (int n = 0; n < expected.length; n++) {
			// This is read before the stairs so the save made on arrival must be strictly newer.
			long saved = autosaveTime();
			use(2); // the stairs
			assertEquals("Take the stairs?", phone.shown(0));
			phone.press(Phone.LEFT_SOFT);
			final String next = expected[n];
			phone.waitFor(next, new Phone.Condition() {
				public boolean holds() throws Exception {
					return level().equals(next);
				}
			});
			phone.waitForPlay();
			assertTrue("the new level is saved", autosaveTime() > saved);
		}
		use(3); // the exit
		assertEquals("The end", phone.shown(0));
		phone.press(Phone.LEFT_SOFT);
		phone.waitForMenu(38);
		assertEquals(1, ((int[]) phone.get(phone.player(), "stats"))[8]); // New Game+ level
	}
}
