package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* In play: the in-game menu saves the game and quits; "continue" loads the save at the same place, with the
   weapon and the skill chosen last; a save that fails keeps the one before and is not announced; key 0
   pauses on the automap and resumes. */
public class SaveTest {
	@Test
	public void aSavedGameIsContinuedInTheSamePlace() throws Exception {
		final Phone phone = Phone.newGame();
		int seed = ((int[]) phone.hg("gridConfig"))[5];
		// Moves the player away from the entry point, so that the place restored later is not the
		// one a fresh game gives.
		for (int n = 0; n < 6; n++) {
			phone.press(Phone.DOWN);
			phone.press(Phone.RIGHT);
		}
		Object player = phone.player();
		int x = ((Integer) phone.get(player, "posX")).intValue(), y = ((Integer) phone.get(player, "posY")).intValue();
		// the blade taken, then no weapon in hand: the save keeps the weapon and the skill chosen last
		Class<?> unit = phone.type("unnamed.Unit");
		phone.pickFromGrid(42); // '*'
		phone.call(player, "resetMode", Byte.valueOf((byte) 0));
		phone.set(unit, "selectedSkill", Integer.valueOf(0));

		phone.press(Phone.RIGHT_SOFT);
		phone.waitForMenu(41);
		phone.choose(1); // save
		phone.waitFor("the saved message", new Phone.Condition() {
			public boolean holds() throws Exception {
				String[] lines = (String[]) phone.hg("messageLines");
				return phone.menu() == null && lines != null && "Game saved".equals(lines[0]);
			}
		});
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForMenu(41);
		phone.choose(5); // quit
		phone.waitFor("the quit question", new Phone.Condition() {
			public boolean holds() throws Exception {
				return phone.menu() != null && "Save before quitting?".equals(phone.shown(0));
			}
		});
		// Quitting without saving leaves the save made by the menu entry as the one continued.
		phone.press(Phone.RIGHT_SOFT); // quit without saving
		phone.waitForMenu(38);
		// The static choices are cleared, so the values checked after continuing can only come
		// from the save.
		phone.set(unit, "selectedWeapon", Integer.valueOf(-1)); // as on a new start
		phone.set(unit, "selectedSkill", Integer.valueOf(-1));

		phone.choose(3); // continue
		phone.waitForMenu(42);
		assertEquals(3, ((Integer) phone.get(phone.menu(), "itemCount")).intValue());
		int saved = -1;
		for (int n = 0; n < 2; n++) {
			// An entry whose field 5 is 4 is the saved game; only the first two of the three
			// entries are searched.
			if (phone.item(n)[5] == 4) {
				saved = n;
			}
		}
		assertEquals("Saved game", phone.text(phone.item(saved)[3]));
		assertTrue(phone.shown(saved), phone.shown(saved).replaceAll("\\s+", " ").endsWith(" - Dungeon one"));
		phone.choose(saved);
		phone.waitForPlay();
		player = phone.player();
		assertEquals(seed, ((int[]) phone.hg("gridConfig"))[5]);
		assertEquals(x, ((Integer) phone.get(player, "posX")).intValue());
		assertEquals(y, ((Integer) phone.get(player, "posY")).intValue());
		assertEquals(0, ((Byte) phone.get(unit, "currentMode")).byteValue());
		assertEquals(1, ((Integer) phone.get(unit, "selectedWeapon")).intValue()); // the blade
		assertEquals(0, ((Integer) phone.get(unit, "selectedSkill")).intValue());

		// a save that fails keeps the one before and is not announced
		Class<?> utils = phone.type("unnamed.GameUtils");
		Class<?> hg = phone.type("hg.HG");
		Object variables = phone.hg("variables");
		// With variables set to null the save fails, and messageLines is cleared so that any
		// announcement would show.
		phone.set(hg, "variables", null);
		phone.set(hg, "messageLines", null);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForMenu(41);
		phone.choose(1); // save
		phone.waitForPlay();
		Thread.sleep(300);
		assertTrue(phone.hg("messageLines") == null);
		// Record 4 is still readable, so the earlier save is kept.
		assertTrue(phone.call(utils, "readRecordStream", Integer.valueOf(4)) != null);
		// Restored so that play and the checks after this go on with the game's own variables.
		phone.set(hg, "variables", variables);
		// a record of any id is read back
		java.io.DataOutputStream out = (java.io.DataOutputStream) phone.call(utils, "beginWrite", Integer.valueOf(200));
		out.writeInt(7);
		assertTrue(((Boolean) phone.call(utils, "endWrite")).booleanValue());
		assertEquals(7, ((java.io.DataInputStream) phone.call(utils, "readRecordStream", Integer.valueOf(200))).readInt());

		phone.press(48); // key 0
		phone.waitFor("the pause", new Phone.Condition() {
			public boolean holds() throws Exception {
				// State 2 is the automap named in the class comment.
				return ((Boolean) phone.hg("paused")).booleanValue() && ((Integer) phone.hg("state")).intValue() == 2;
			}
		});
		phone.press(48);
		phone.waitFor("play again", new Phone.Condition() {
			public boolean holds() throws Exception {
				return !((Boolean) phone.hg("paused")).booleanValue() && ((Integer) phone.hg("state")).intValue() == 0;
			}
		});
	}
}
