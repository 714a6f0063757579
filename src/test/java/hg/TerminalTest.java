package hg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/* A terminal: FIRE opens its menu (screen 46) with the entries its flags choose; the log is read on a text
   page and the menu is left again. */
public class TerminalTest {
	@Test
	public void theTerminalMenuShowsItsEntriesAndTheLog() throws Exception {
		final Phone phone = Phone.newGame();
		phone.useFromBelow(phone.find(19));
		phone.waitForMenu(46);
		// the first visit slides the terminal's text in: wait for the transition to end
		phone.waitForTransitionEnd();
		int count = ((Integer) phone.get(phone.menu(), "itemCount")).intValue();
		StringBuffer entries = new StringBuffer();
		for (int n = 0; n < count; n++) {
			// Field 3 of an item is the id of its text.
			entries.append(phone.text(phone.item(n)[3])).append('|');
		}
		// flags 0x1F: the log, the job, the doors of key 1, turrets off and the special entry (these three locked
		// until hacked, so the hack too), and the way out
		assertEquals("Read the log|Read the job|Hack|Open the Sector 1 doors|Turrets off|Special|Leave|", entries.toString());
		phone.choose(0);
		phone.waitFor("the log", new Phone.Condition() {
			public boolean holds() throws Exception {
				// Screen type 8 is the text page that shows the log.
				return ((Integer) phone.get(phone.menu(), "screenType")).intValue() == 8;
			}
		});
		assertEquals("Log of dungeon 1: the lower floors are sealed.", phone.shown(0).replaceAll("\\s+", " ").trim());
		// On the text page the last item is the way back.
		phone.choose(((Integer) phone.get(phone.menu(), "itemCount")).intValue() - 1); // back
		phone.waitForMenu(46);
		// Entry 6 is "Leave", the seventh of the entries listed above.
		phone.choose(6); // leave
		phone.waitForPlay();
	}
}
