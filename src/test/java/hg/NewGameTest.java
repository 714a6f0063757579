/*
 * Starts one new game for all tests and keeps the first message line shown on entry as the level's
 * name. The tests check that gridConfig marks a generated level on the first dungeon's first
 * floor, that the player's tile is free and shown, that drawMap copes with overlay cells reaching
 * past the last row, and that the arrows move the player while a wall stops it. All tests share
 * the one running game, so changes to its map or to the player's place carry into later tests.
 */
package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/* "New game" from the main menu builds a dungeon level and play begins on it. */
public class NewGameTest {
	private static Phone phone;
	private static String levelName;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.newGame();
		// Read right after play begins, while the entry message still names the level.
		levelName = ((String[]) phone.hg("messageLines"))[0];
	}

	@Test
	public void theGeneratedLevelIsEnteredOnAFreeTileWithItsNameShown() throws Exception {
		int[] level = (int[]) phone.hg("gridConfig");
		assertEquals(1, level[0]); // generated
		assertEquals(0, level[1]); // the first dungeon
		assertEquals(0, level[3]); // its first floor
		byte[][] flags = (byte[][]) phone.hg("mapFlags");
		Object player = phone.player();
		// Bit 8 is the blocking bit that the movement test treats as a wall.
		assertEquals(0, flags[phone.tileY(player)][phone.tileX(player)] & 8);
		assertTrue("the player's tile is shown", (flags[phone.tileY(player)][phone.tileX(player)] & 0x40) != 0);
		assertEquals("Dungeon one 1/2", levelName);
	}

	@Test
	public void theMapIsDrawnDownToItsBottomRow() throws Exception {
		byte[][] flags = (byte[][]) phone.hg("mapFlags");
		short[][][] layers = (short[][][]) phone.hg("mapLayers");
		// the whole level fits on the screen, so the rows drawn run past its last one
		assertTrue(flags.length <= ((Integer) phone.get(phone.type("unnamed.GameUtils"), "screenHeight")).intValue() / 12 + 3);
		// an overlay tile on a cell that stands above the map's last rows
		int tall = 0;
		// The low 3 bits give a cell's height, at most 7; with 20 rows, a cell on row 17 of height
		// 3 reaches 20 and counts.
		for (int row = flags.length - 6; row < flags.length; row++) {
			for (int col = 0; col < flags[row].length; col++) {
				if ((flags[row][col] & 7) != 0 && row + (flags[row][col] & 7) >= flags.length) {
					// Copying layer 0 into layer 1 gives those cells an overlay tile, so drawMap
					// has to handle rows beyond the map's end.
					layers[1][row][col] = layers[0][row][col];
					tall++;
				}
			}
		}
		assertTrue(tall > 0);
		// It passes if drawMap throws nothing; callBetweenFrames turns a failure into an
		// AssertionError.
		phone.callBetweenFrames("drawMap", Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void theArrowsMoveThePlayerAndAWallStopsIt() throws Exception {
		Object player = phone.player();
		byte[][] flags = (byte[][]) phone.hg("mapFlags");
		int[] keys = { Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT };
		int[] dx = { 0, 1, 0, -1 };
		int[] dy = { -1, 0, 1, 0 };
		boolean moved = false, stopped = false;
		for (int k = 0; k < 4; k++) {
			int x = phone.tileX(player), y = phone.tileY(player);
			// The wall is judged from the neighbouring tile before the presses.
			boolean wall = (flags[y + dy[k]][x + dx[k]] & 8) != 0;
			// posX is compared for horizontal keys, posY for vertical ones.
			int before = ((Integer) phone.get(player, dx[k] != 0 ? "posX" : "posY")).intValue();
			for (int n = 0; n < 8; n++) {
				phone.press(keys[k]);
			}
			int after = ((Integer) phone.get(player, dx[k] != 0 ? "posX" : "posY")).intValue();
			if (wall) {
				assertEquals(x, phone.tileX(player));
				assertEquals(y, phone.tileY(player));
				stopped = true;
			} else if (after != before) {
				// dx + dy is the key's one nonzero step, so LEFT gives -1 and posX must fall.
				assertEquals("it moves the way of the key", Integer.signum(dx[k] + dy[k]), Integer.signum(after - before));
				moved = true;
			}
		}
		assertTrue(moved);
		assertTrue(stopped);
	}
}
