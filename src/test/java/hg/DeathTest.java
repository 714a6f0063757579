package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* A monster beside the player attacks him; at 0 hit points he dies, and the game-over screen loads the last
   save. */
public class DeathTest {
	@Test
	public void aMonsterKillsThePlayerAndTheLastSaveIsLoaded() throws Exception {
		final Phone phone = Phone.newGame();
		// the game-over screen comes on the game's one timer, which the splash leaves running into the first
		// seconds of play: a death before it has run out is not followed by the game-over screen
		phone.waitFor("the splash's timer to run out", new Phone.Condition() {
			public boolean holds() throws Exception {
				// Waiting for sceneTimer to reach 0 ensures the death can start the game-over
				// screen.
				return ((Integer) phone.hg("sceneTimer")).intValue() == 0;
			}
		});
		Object player = phone.player();
		byte[][] flags = (byte[][]) phone.hg("mapFlags");
		int x = phone.tileX(player), y = phone.tileY(player);
		int[] dx = { 0, 1, 0, -1 }, dy = { -1, 0, 1, 0 };
		int side = 0;
		// The monster goes on the first side of the player that bit 8 does not block.
		while ((flags[y + dy[side]][x + dx[side]] & 8) != 0) {
			side++;
		}
		// a monster of the level's kind (template 0) as readEntities places one
		Object monster = phone.call(phone.type("unnamed.Unit"), "create", Integer.valueOf(-1), Integer.valueOf(0), Integer.valueOf(1));
		phone.place(monster, x + dx[side], y + dy[side]);
		phone.call(monster, "refreshStatus");
		phone.call(phone.type("hg.HG"), "addEntity", monster);

		// the player is badly hurt already: a few strikes kill him
		phone.call(player, "takeDamage", null, Integer.valueOf(((Short) phone.get(player, "hp")).intValue() - 12), Integer.valueOf(0), Boolean.TRUE, Boolean.TRUE);
		// This is the hit points after the damage, not the maximum; any drop below it is the
		// monster's strike.
		final int full = ((Short) phone.get(player, "hp")).intValue();
		phone.waitFor("the player hurt", new Phone.Condition() {
			public boolean holds() throws Exception {
				return ((Short) phone.get(phone.player(), "hp")).intValue() < full;
			}
		});
		phone.waitFor("the game-over question", new Phone.Condition() {
			public boolean holds() throws Exception {
				// Screen 4 with a menu open is the game-over question.
				return phone.screen() == 4 && phone.menu() != null;
			}
		});
		assertEquals(10, ((Byte) phone.get(player, "phase")).byteValue()); // dead
		assertEquals("You have fallen. Load the last save?", phone.shown(0).replaceAll("\\s+", " ").trim());
		// The left soft key answers yes and loads the save.
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("the save loaded", new Phone.Condition() {
			public boolean holds() throws Exception {
				// The player can be null while the save loads, so this waits for a living one.
				return phone.player() != null && ((Short) phone.get(phone.player(), "hp")).intValue() > 0;
			}
		});
		phone.waitForPlay();
		// Phase 10 marks death, so the loaded player must not be in it.
		assertTrue(((Byte) phone.get(phone.player(), "phase")).byteValue() != 10);
	}
}
