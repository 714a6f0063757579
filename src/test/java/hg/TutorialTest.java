/*
 * Starts the game, takes the third main-menu entry and waits for the tutorial's first text, then
 * dismisses it and records the level's kind, map, width and the player's start tile once in static
 * fields. One test checks those values; the other moves the player below the stairs, confirms the
 * stairs question and waits for the first dungeon level.
 */
package hg;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/* The tutorial: fixed map 0 from /dm, its texts, and its stairs down to the dungeons. */
public class TutorialTest {
	private static Phone phone;
	private static String firstText;
	private static int startX, startY, kind, map, width;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start();
		phone.toMainMenu(false);
		phone.choose(2);
		phone.waitFor("the tutorial's first text", new Phone.Condition() {
			public boolean holds() throws Exception {
				// The text is read only after loading has finished and screen 0 shows a menu.
				return phone.hg("loader") == null && phone.screen() == 0 && phone.menu() != null;
			}
		});
		firstText = phone.shown(1);
		phone.press(Phone.LEFT_SOFT);
		phone.waitForPlay();
		// Captured right after play starts, before the stairs test moves the player, so the first
		// test sees the start in any test order.
		kind = ((int[]) phone.hg("gridConfig"))[0];
		map = ((int[]) phone.hg("gridConfig"))[1];
		width = ((Short) phone.hg("mapWidth")).intValue();
		startX = phone.tileX(phone.player());
		startY = phone.tileY(phone.player());
	}

	@Test
	public void theTutorialIsPlayedOnFixedMapZero() throws Exception {
		assertEquals(0, kind); // a fixed map
		assertEquals(0, map); // map 0
		assertEquals(30, width);
		assertEquals("Walk with the arrows. Fire opens, talks and attacks.", firstText.replaceAll("\\s+", " ").trim());
		assertEquals(3, startX);
		assertEquals(3, startY);
	}

	@Test
	public void itsStairsLeadToTheNextDungeon() throws Exception {
		// the player stands below the stairs (26, 26) and faces them
		Object player = phone.player();
		phone.place(player, 26, 27);
		phone.press(Phone.UP);
		// Gives the turn to face up time before FIRE.
		Thread.sleep(300);
		phone.press(Phone.FIRE);
		phone.waitFor("the stairs question", new Phone.Condition() {
			public boolean holds() throws Exception {
				return phone.menu() != null;
			}
		});
		assertEquals("Take the stairs?", phone.shown(0));
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("the next level", new Phone.Condition() {
			public boolean holds() throws Exception {
				// Element 0 changes from 0, the fixed map, to 1 once the dungeon loads.
				return ((int[]) phone.hg("gridConfig"))[0] == 1;
			}
		});
		phone.waitForPlay();
		int[] level = (int[]) phone.hg("gridConfig");
		assertEquals(1, level[1]); // dungeon map index 0 + 1
		assertEquals(0, level[3]); // its first floor
	}
}
