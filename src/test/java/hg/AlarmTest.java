package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/* The hacking mini-game of a terminal (screen 5): waiting until its time runs out raises the alarm. */
public class AlarmTest {
	private static Phone phone;
	private static Object terminal;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.newGame();
		terminal = phone.find(19);
	}

	/* Opens the terminal's menu and picks "Hack" (entry 2); returns when the mini-game runs. */
	private void startHacking() throws Exception {
		phone.useFromBelow(terminal);
		phone.waitForMenu(46);
		phone.waitForTransitionEnd();
		assertEquals("Hack", phone.text(phone.item(2)[3]));
		phone.choose(2);
		phone.waitFor("the mini-game", new Phone.Condition() {
			public boolean holds() throws Exception {
				// The mini-game counts as running only once screen 5 is shown and its transition
				// has ended.
				return phone.screen() == 5 && ((Byte) phone.hg("transitionDirection")).byteValue() == 0;
			}
		});
	}

	private int alarm() throws Exception {
		// Entry 24 of gridConfig is the alarm, 0 while none is raised.
		return ((int[]) phone.hg("gridConfig"))[24];
	}

	@Test
	public void theTimeRunningOutRaisesTheAlarm() throws Exception {
		startHacking();
		// 400 polls of 100 ms allow 40 s, well beyond the mini-game's length.
		for (int n = 0; n < 400 && alarm() == 0; n++) { // the mini-game lasts 25 s
			Thread.sleep(100);
		}
		assertTrue(alarm() > 0);
		// Bit 0x40000000 marks the terminal as hacked, so a raised alarm must leave it clear.
		assertEquals(0, ((Integer) phone.get(terminal, "flags")).intValue() & 0x40000000);
	}
}
