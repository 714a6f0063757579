/*
 * Runs three checks on one shared new game: the sheet's text after strength is forced to rank 2,
 * the level-up thresholds and the hit-point rise read after recalcStats, and timed regeneration
 * after a hit.
 */
package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/* The character: the sheet (in-game menu, "Character", screen 47) lists the seven attributes with their
   ranks; experience raises the level, and with it the hit points. */
public class CharacterTest {
	private static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.newGame();
	}

	@Test
	public void theSheetListsTheAttributesWithTheirRanks() throws Exception {
		Object player = phone.player();
		phone.call(player, "setAttribute", Integer.valueOf(0), Integer.valueOf(2)); // strength: master
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForMenu(41);
		phone.choose(2);
		phone.waitForMenu(47);
		// Runs of whitespace collapse to single spaces, so how the sheet wraps its lines does not
		// change the compared text.
		String sheet = phone.shown(0).replaceAll("\\s+", " ").trim();
		assertEquals("Strength: master Agility: novice Endurance: novice Vitality: novice Perception: novice"
				+ " Intellect: novice Willpower: novice", sheet);
		// Two right-soft presses back out of the sheet and the in-game menu, so the shared game is
		// in play again.
		phone.press(Phone.RIGHT_SOFT);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForPlay();
	}

	@Test
	public void experienceRaisesTheLevelAndTheHitPoints() throws Exception {
		Object player = phone.player();
		int level = ((Byte) phone.get(player, "level")).intValue();
		int maxHp = ((Short) phone.get(player, "maxHp")).intValue();
		phone.call(player, "addExperience", Integer.valueOf(899));
		// 899 points leave the level unchanged; the one more point reaching 900 raises it by
		// exactly one.
		assertEquals(level, ((Byte) phone.get(player, "level")).intValue());
		phone.call(player, "addExperience", Integer.valueOf(1)); // 900: the next level
		assertEquals(level + 1, ((Byte) phone.get(player, "level")).intValue());
		phone.call(player, "addExperience", Integer.valueOf(1)); // the level after needs 900 more
		assertEquals(level + 1, ((Byte) phone.get(player, "level")).intValue());
		phone.call(player, "recalcStats"); // as any change of attributes or effects does
		// The sum goes up by 2 for the single level gained.
		assertEquals(maxHp + 2, ((Short) phone.get(player, "maxHp")).intValue());
	}

	@Test
	public void hitPointsComeBackEveryFiveSeconds() throws Exception {
		final Object player = phone.player();
		// Ten points of damage with no source, taken with the same flags the other tests pass.
		phone.call(player, "takeDamage", null, Integer.valueOf(10), Integer.valueOf(0), Boolean.TRUE, Boolean.TRUE);
		final int hurt = ((Short) phone.get(player, "hp")).intValue();
		long since = System.currentTimeMillis();
		phone.waitFor("the hit points back", new Phone.Condition() {
			public boolean holds() throws Exception {
				return ((Short) phone.get(player, "hp")).intValue() != hurt;
			}
		});
		// The first point must return within 5.5 s of the hit, half a second of margin on the
		// five-second tick.
		assertTrue(System.currentTimeMillis() - since <= 5500);
		assertEquals(hurt + 1, ((Short) phone.get(player, "hp")).intValue()); // no attribute 5, no regeneration effect
	}
}
