/*
 * Drives the game from its start, sound on, into the "more games" catalogue and checks that
 * browsing wraps in both directions. waitForGame polls until the loader is gone, screen 6 is up,
 * the catalogue's index matches and its image is loaded, then compares the joined description.
 * Standard output is captured around FIRE, and the end of the MIDlet is awaited there, so the
 * address printed for the game in view can be checked.
 */
package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/* "More games": the catalogue from /mi, browsed with LEFT/RIGHT, left with the right soft key;
   FIRE opens the game's address and quits. */
public class MoreGamesTest {
	@Test
	public void theCatalogueIsBrowsedLeftAndItsAddressOpened() throws Exception {
		final Phone phone = Phone.start();
		phone.toMainMenu(true);
		phone.choose(1);
		waitForGame(phone, 0);
		phone.press(Phone.RIGHT);
		waitForGame(phone, 1);
		// RIGHT from game 1 returns to game 0.
		phone.press(Phone.RIGHT);
		waitForGame(phone, 0);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForMenu(38);

		phone.choose(1);
		waitForGame(phone, 0);
		// LEFT from game 0 lands on game 1, the other way round.
		phone.press(Phone.LEFT);
		waitForGame(phone, 1);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// An autoflushing stream catches the printed address; finally restores System.out even if
		// waiting for the end times out.
		System.setOut(new PrintStream(log, true));
		try {
			phone.press(Phone.FIRE);
			phone.waitForEnd();
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString(), log.toString().contains("http://localhost/hg/game2"));
		assertFalse(log.toString().contains("http://localhost/hg/game1"));
	}

	private static void waitForGame(final Phone phone, final int index) throws Exception {
		phone.waitFor("game " + index, new Phone.Condition() {
			public boolean holds() throws Exception {
				Object config = phone.get(phone.type("unnamed.Menu"), "moreGames");
				return phone.hg("loader") == null && ((Integer) phone.call(phone.type("hg.HG"), "getScreen")).intValue() == 6
						&& ((Integer) phone.get(config, "index")).intValue() == index
						&& phone.get(phone.type("unnamed.c"), "gameImage") != null;
			}
		});
		String[] lines = (String[]) phone.get(phone.type("unnamed.c"), "lines");
		StringBuffer text = new StringBuffer();
		// The lines are appended with nothing between them; runs of whitespace are then collapsed
		// to one blank and the ends trimmed before comparing.
		for (int n = 0; n < lines.length; n++) {
			text.append(lines[n]);
		}
		assertEquals(index == 0 ? "The first game of the catalogue." : "The second game of the catalogue.",
				text.toString().replaceAll("\\s+", " ").trim());
	}
}
