package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* The hacking mini-game won: the cursor moved up lane by lane to the top hacks the terminal, with no alarm;
   its locked entry then works. (The bars' kinds are random; the test makes them all of the kind that only
   stops the cursor.) */
public class HackTest {
	@Test
	public void reachingTheTopHacksTheTerminal() throws Exception {
		final Phone phone = Phone.newGame();
		Object terminal = phone.find(19);
		phone.useFromBelow(terminal);
		phone.waitForMenu(46);
		phone.waitForTransitionEnd();
		phone.choose(2); // hack
		phone.waitFor("the mini-game", new Phone.Condition() {
			public boolean holds() throws Exception {
				// Key presses count only once screen 5 is shown and its transition has ended.
				return phone.screen() == 5 && ((Byte) phone.hg("transitionDirection")).byteValue() == 0;
			}
		});
		for (int[] bar : (int[][]) phone.hg("battleBars")) {
			// Kind 0 only stops the cursor, so the outcome no longer depends on the random kinds.
			bar[3] = 0;
		}
		// The loop stops as soon as the mini-game leaves screen 5; 60 presses cap it.
		for (int n = 0; n < 60 && phone.screen() == 5; n++) {
			phone.press(Phone.UP);
		}
		assertTrue((((Integer) phone.get(terminal, "flags")).intValue() & 0x40000000) != 0); // hacked
		assertEquals(0, ((int[]) phone.hg("gridConfig"))[24]); // no alarm
		phone.waitForTransitionEnd();
		phone.waitForPlay();

		// the hacked terminal stays; its locked entries now work: the doors of key 1 unlocked, every turret
		// off, the special entry's text
		assertTrue(phone.find(19) == terminal);
		// Template 6 is a turret, added so that "Turrets off" has one to switch off.
		Object turret = phone.call(phone.type("unnamed.Unit"), "create", Integer.valueOf(-1), Integer.valueOf(6), Integer.valueOf(1));
		phone.call(phone.type("hg.HG"), "addEntity", turret);
		String[] entries = { "Open the Sector 1 doors", "Turrets off", "Special" };
		String[] messages = { "Sector 1 unlocked.", "The turrets are off." };
		for (int n = 0; n < 3; n++) {
			phone.useFromBelow(terminal);
			phone.waitForMenu(46);
			phone.waitForTransitionEnd();
			assertEquals(entries[n], phone.text(phone.item(2)[3])); // no "Hack"; a used entry is gone
			phone.choose(2);
			// The first two entries close the menu and print a message; the special entry's text
			// comes only after leaving.
			if (n < 2) {
				phone.waitForPlay();
				assertEquals(messages[n], ((String[]) phone.hg("messageLines"))[0]);
			}
		}
		phone.choose(((Integer) phone.get(phone.menu(), "itemCount")).intValue() - 1); // leave: the text comes
		phone.waitFor("the special entry's text box", new Phone.Condition() {
			public boolean holds() throws Exception {
				// Screen type 6 is the text box.
				return phone.menu() != null && ((Integer) phone.get(phone.menu(), "screenType")).intValue() == 6;
			}
		});
		assertEquals("Nothing more is stored here.", phone.shown(1).replaceAll("\\s+", " ").trim());
		phone.press(Phone.LEFT_SOFT);
		phone.waitForPlay();
		Object[] all = (Object[]) phone.hg("entities");
		for (int e = 0; e < ((Integer) phone.hg("entityCount")).intValue(); e++) {
			if (((Byte) phone.get(all[e], "type")).byteValue() == 9) { // a door: none needs key 1 any more
				// A door's timer holds the number of the key it needs.
				assertTrue(((Integer) phone.get(all[e], "timer")).intValue() != 1);
			}
		}
		// Phase 10 shows the turret is off.
		assertEquals(10, ((Byte) phone.get(turret, "phase")).byteValue());
	}
}
