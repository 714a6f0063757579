package hg;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	private static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start();
		// The sound settings checked below depend on the prompt answer given here.
		phone.toMainMenu(true);
	}

	@Test
	public void theSplashLeadsThroughTheSoundPromptToTheMainMenu() throws Exception {
		Object menu = phone.menu();
		int[] actions = new int[((Integer) phone.get(menu, "itemCount")).intValue()];
		for (int n = 0; n < actions.length; n++) {
			// Field 4 of an item is its action.
			actions[n] = ((int[]) phone.call(menu, "getItem", Integer.valueOf(n)))[4];
		}
		// new game, more games, tutorial, continue, options, help, about, exit
		assertEquals("[3, 8199, 3, 16426, 16427, 14, 16429, 4100]", java.util.Arrays.toString(actions));
		// "yes" to the sound prompt turns "sound off" (setting 2, on at first) off and sets the music volume
		assertEquals(0, phone.setting(2));
		assertEquals(100, phone.setting(4));
	}

	@Test
	public void stringIdsNameTheirGroupAndIndex() throws Exception {
		Class<?> utils = phone.type("unnamed.GameUtils");
		assertEquals("New game", phone.call(utils, "getString", Integer.valueOf(50)));
		// An id is group << 16 | index, so this is group 2, index 14; the next line shows that an
		// index past the group's end gives "".
		assertEquals("Fire", phone.call(utils, "getString", Integer.valueOf(2 << 16 | 14)));
		assertEquals("", phone.call(utils, "getString", Integer.valueOf(2 << 16 | 9999)));
		int pooled = ((Integer) phone.call(utils, "addString", "made at run time")).intValue();
		assertEquals("made at run time", phone.call(utils, "getString", Integer.valueOf(pooled)));
		// a group loaded when first asked for, whose file is missing, has empty strings
		int[] types = (int[]) phone.hg("stringGroupModes");
		types[3] = 4;
		try {
			assertEquals("", phone.call(utils, "getString", Integer.valueOf(3 << 16 | 1)));
		} finally {
			// The class shares one phone, so the group's mode is put back even if the assertion
			// fails.
			types[3] = 0;
		}
		// a language file in UTF-16 (encoding 1) is little-endian
		assertEquals("Hi", phone.call(utils, "decodeString", new byte[] { 'H', 0, 'i', 0 }, Integer.valueOf(4), Integer.valueOf(1)));
	}
}
