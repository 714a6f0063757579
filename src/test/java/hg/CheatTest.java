package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/* Cheat codes: digits typed while the game is paused; a code takes effect only when the digits typed since
   the pause are exactly it. */
public class CheatTest {
	private static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.newGame();
	}

	private void type(String digits) throws Exception {
		for (int n = 0; n < digits.length(); n++) {
			phone.press(digits.charAt(n)); // the key code of a digit key is its character
		}
	}

	private void pause() throws Exception {
		phone.press(48);
		phone.waitFor("the pause", new Phone.Condition() {
			public boolean holds() throws Exception {
				return ((Integer) phone.hg("state")).intValue() == 2;
			}
		});
	}

	@Test
	public void theLevelInfoCodeShowsTheSeedAndANearMissDoesNothing() throws Exception {
		pause();
		type("562284"); // one digit off
		Thread.sleep(300);
		assertEquals(null, phone.menu());
		phone.press(48); // resume
		phone.waitForPlay();
		pause();
		type("562283");
		phone.waitFor("the level info", new Phone.Condition() {
			public boolean holds() throws Exception {
				return phone.menu() != null;
			}
		});
		int seed = ((int[]) phone.hg("gridConfig"))[5];
		assertTrue(phone.shown(0), phone.shown(0).replaceAll("\\s+", " ").endsWith("Seed: " + seed));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForPlay();
	}

	@Test
	public void theNextFloorCodeTakesThePlayerDown() throws Exception {
		phone.waitForPlay();
		pause();
		type("63985");
		phone.waitFor("the next floor", new Phone.Condition() {
			public boolean holds() throws Exception {
				return ((int[]) phone.hg("gridConfig"))[3] == 1;
			}
		});
		phone.waitForPlay();
	}
}
