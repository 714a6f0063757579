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
				return phone.screen() == 5 && ((Byte) phone.hg("mode")).byteValue() == 0;
			}
		});
		for (int[] bar : (int[][]) phone.hg("battleStats")) {
			bar[3] = 0;
		}
		for (int n = 0; n < 60 && phone.screen() == 5; n++) {
			phone.press(Phone.UP);
		}
		assertTrue((((Integer) phone.get(terminal, "flags")).intValue() & 0x40000000) != 0); // hacked
		assertEquals(0, ((int[]) phone.hg("gridConfig"))[24]); // no alarm
		phone.waitForTransitionEnd();
		phone.waitForPlay();

		// the hacked terminal stays; its locked entry, "Turrets off", now turns off every turret
		assertTrue(phone.find(19) == terminal);
		Object turret = phone.call(phone.type("unnamed.Unit"), "create", Integer.valueOf(-1), Integer.valueOf(6), Integer.valueOf(1));
		phone.call(phone.type("hg.HG"), "addEntity", turret);
		phone.useFromBelow(terminal);
		phone.waitForMenu(46);
		phone.waitForTransitionEnd();
		assertEquals("Turrets off", phone.text(phone.item(2)[3])); // no "Hack" any more
		phone.choose(2);
		phone.waitForPlay();
		assertEquals("The turrets are off.", ((String[]) phone.hg("messageLines"))[0]);
		assertEquals(10, ((Byte) phone.get(turret, "phase")).byteValue());
	}
}
