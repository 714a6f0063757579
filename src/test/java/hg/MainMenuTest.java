/*
 * Starts one phone and takes it to the main menu once; before each test it waits for menu 38, the
 * main menu, so every test must end there. Entries are picked by index, menus are followed by
 * their numbers, and settings are read through phone.setting by index.
 */
package hg;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* The main-menu jobs that return to the main menu: continue, options, help, about. */
public class MainMenuTest {
	private static final int CONTINUE = 3, OPTIONS = 4, HELP = 5, ABOUT = 6;

	private static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start();
		phone.toMainMenu(true);
	}

	@Before
	public void atTheMainMenu() throws Exception {
		phone.waitForMenu(38);
	}

	@Test
	public void continueWithoutASaveOffersOnlyTheWayBack() throws Exception {
		phone.choose(CONTINUE);
		phone.waitForMenu(42);
		assertEquals(1, ((Integer) phone.get(phone.menu(), "itemCount")).intValue());
		// The single entry leads back to the main menu.
		phone.choose(0);
		phone.waitForMenu(38);
	}

	@Test
	public void optionsAreKeptWhenConfirmedAndRestoredWhenCancelled() throws Exception {
		phone.choose(OPTIONS);
		phone.waitForMenu(43);
		phone.choose(2); // sound off
		phone.focusOn(5); // the music volume slider
		// One left press on the slider lowers the volume by 10.
		int volume = phone.setting(4);
		phone.press(Phone.LEFT);
		assertEquals(volume - 10, phone.setting(4));
		assertEquals(1, phone.setting(2));
		assertEquals(0, phone.setting(3));
		phone.press(Phone.LEFT_SOFT);
		phone.waitForMenu(38);

		// as after a restart: the settings come from the record store
		phone.call(phone.type("hg.HG"), "backupSettings");
		java.lang.reflect.Field table = phone.type("hg.HG").getDeclaredField("settings");
		table.setAccessible(true);
		// With the cached table cleared after the backup, the next reads must return the stored
		// values.
		table.set(null, null);
		assertEquals(volume - 10, phone.setting(4));
		assertEquals(1, phone.setting(2));

		phone.choose(OPTIONS);
		phone.waitForMenu(43);
		// Entry 0 turns sound back on, setting 2 reads 0, until the cancel below.
		phone.choose(0); // music and sounds
		assertEquals(0, phone.setting(2));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForMenu(38);
		// Right soft cancels, so setting 2 returns to 1, the value kept from the earlier confirm.
		assertEquals(1, phone.setting(2));
		assertEquals(0, phone.setting(3));
	}

	@Test
	public void helpShowsTheHelpTextAndTheControlsFromTheKeyTable() throws Exception {
		phone.choose(HELP);
		phone.waitForMenu(0);
		phone.choose(1);
		phone.waitForMenu(40);
		assertEquals("Fire, 5: attack / open / talk / use / hack", phone.shown(0).replaceAll("\\s+", " ").trim());
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForMenu(0);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForMenu(38);
	}

	@Test
	public void aboutShowsTheYearAndTheVersionOfTheJar() throws Exception {
		phone.choose(ABOUT);
		phone.waitForMenu(45);
		int count = ((Integer) phone.get(phone.menu(), "itemCount")).intValue();
		StringBuffer text = new StringBuffer();
		for (int n = 0; n < count; n++) {
			// Every shown entry is followed by a bar, the last one included.
			text.append(phone.shown(n)).append('|');
		}
		assertEquals("HG|(c) 2009|An action game.|Version|1.0.0|", text.toString());
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForMenu(38);
	}
}
