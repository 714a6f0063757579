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
		// 48 is the key code of '0', which both pauses and resumes the game.
		phone.press(48);
		phone.waitFor("the pause", new Phone.Condition() {
			public boolean holds() throws Exception {
				// State 2 is the pause.
				return ((Integer) phone.hg("state")).intValue() == 2;
			}
		});
	}

	@Test
	public void theLevelInfoCodeShowsTheSeedAndANearMissDoesNothing() throws Exception {
		pause();
		type("562284"); // one digit off
		// This gives the game time to react, so an absent menu means the near miss really did
		// nothing.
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
		// gridConfig[5] holds the level's seed, which the info text ends with.
		int seed = ((int[]) phone.hg("gridConfig"))[5];
		// The shown text doubles as the failure message.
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
				// The floor index in gridConfig[3] reaching 1 shows the descent from the first
				// floor.
				return ((int[]) phone.hg("gridConfig"))[3] == 1;
			}
		});
		phone.waitForPlay();
	}

	/* Types the code while paused, then resumes. */
	private void cheat(String code) throws Exception {
		phone.waitForPlay();
		pause();
		type(code);
		// Resuming means each cheat starts from play and a fresh pause with no digits typed.
		phone.press(48);
		phone.waitForPlay();
	}

	@Test
	public void theOtherCodesTurnOnTheirEffects() throws Exception {
		Object player = phone.player();
		cheat("92554225"); // walk through walls: the player no longer collides
		// Bits 0x60 of the flags are the collision bits; the code clears both.
		assertEquals(0, ((Integer) phone.get(player, "flags")).intValue() & 0x60);
		// Typing the same code a second time toggles the effect back.
		cheat("92554225"); // and back
		assertEquals(0x60, ((Integer) phone.get(player, "flags")).intValue() & 0x60);

		cheat("226668343"); // invulnerable
		// takeDamage returns -1 when no damage is taken.
		assertEquals(-1, phone.call(player, "takeDamage", null, Integer.valueOf(10), Integer.valueOf(0), Boolean.TRUE, Boolean.TRUE));

		cheat("39756737"); // the whole map revealed
		for (byte[] row : (byte[][]) phone.hg("mapFlags")) {
			for (byte cell : row) {
				// Bit 0x10 of a map cell marks it as revealed.
				assertTrue((cell & 0x10) != 0);
			}
		}

		// Entry 4 of the effective attributes is the one the speed code raises by 10.
		int speed = ((short[]) phone.get(player, "effectiveAttributes"))[4];
		cheat("7862929"); // faster
		assertEquals(speed + 10, ((short[]) phone.get(player, "effectiveAttributes"))[4]);

		cheat("225522767"); // every weapon, with ammunition
		assertEquals(0x3FFF, ((Integer) phone.get(player, "weaponMask")).intValue());
		// The ammunition table is static on Unit; entry 2 gets 3.
		assertEquals(3, ((int[]) phone.get(phone.type("unnamed.Unit"), "ammo"))[2]);

		int carried = ((java.util.Vector) phone.get(player, "items")).size();
		cheat("726829"); // every item of category 0: the keys and the medkit
		// The check uses at least 15 more entries, not an exact count, since items may stack onto
		// ones already carried.
		assertTrue(((java.util.Vector) phone.get(player, "items")).size() >= carried + 15);
	}
}
