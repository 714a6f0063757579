/*
 * Tests the level builder directly from the main menu: a hand-made player is installed in HG, then
 * loadLevel runs between frames and its result is read from state slot 1 by index (0 tile layers,
 * 1 tile flags, 2 entities, 3 entity count, 8 cell grid). Tests compare tile dumps across seeds,
 * check that a failing build leaves the slot unchanged, drive remapValue and generateMaze with
 * prepared tables, and walk the results for connectivity, door placement and key placement.
 */
package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/* The rules of the dungeon builder (HG.loadLevel, generateMaze), run in the game at its main menu. */
public class LevelTest {
	private static final int CELL = 3; // tiles a grid cell spans in the shipped layout

	private static Phone phone;
	private static Class<?> hg;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start();
		phone.toMainMenu(false);
		hg = phone.type("hg.HG");
		// a new player, as "new game" makes one
		Object player = phone.type("unnamed.Unit").getConstructor(byte.class, int.class, int.class)
				.newInstance(Byte.valueOf((byte) 2), Integer.valueOf(1), Integer.valueOf(1));
		phone.call(player, "reset");
		set("playerUnit", player);
	}

	/**
	 * Writes a static field of HG by reflection, private ones included, so tests can preload or
	 * clear the builder's state.
	 */
	private static void set(String field, Object value) throws Exception {
		java.lang.reflect.Field f = hg.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static Object[] build(int dungeon, int floor, int seed) throws Exception {
		phone.callBetweenFrames("loadLevel", Integer.valueOf(1), Integer.valueOf(dungeon), Integer.valueOf(floor), Integer.valueOf(seed));
		return ((Object[][]) phone.hg("stateSlots"))[1];
	}

	private static String tiles(Object[] level) {
		// Both grids are dumped into one string, so two builds compare equal only if every tile
		// and every flag match.
		return Arrays.deepToString((short[][][]) level[0]) + Arrays.deepToString((byte[][]) level[1]);
	}

	@Test
	public void theSameSeedBuildsTheSameLevel() throws Exception {
		String first = tiles(build(0, 0, 4242));
		assertEquals(first, tiles(build(0, 0, 4242)));
		// Seeds one apart must differ, so the equality above cannot come from a builder that
		// ignores its seed.
		assertFalse(first.equals(tiles(build(0, 0, 4243))));
	}

	@Test
	public void aLevelThatCannotBeBuiltFailsToItsCaller() throws Exception {
		Object[] built = build(0, 0, 4242);
		try {
			// A failed build surfaces as an AssertionError from callBetweenFrames; the
			// IllegalStateException is not caught by that clause, so reaching it fails the test.
			build(9, 0, 4242); // there is no tenth dungeon
			throw new IllegalStateException("the build did not fail");
		} catch (AssertionError failed) {
		}
		// The slot must still hold the very array of the last good build.
		assertTrue(built == ((Object[][]) phone.hg("stateSlots"))[1]);
	}

	@Test
	public void aValueIsRemappedOnlyByAWholeTriple() throws Exception {
		int[] info = new int[25];
		set("remapTable", new short[] { 7, 5, 2 }); // 7 with height 5 becomes 2
		try {
			info[17] = 5;
			assertEquals(2, phone.call(hg, "remapValue", Integer.valueOf(7), info));
			// The value 5 with height 2 matches only the tail of the triple, not a whole triple
			// starting at its first slot, so it comes back unchanged.
			info[17] = 2;
			assertEquals(5, phone.call(hg, "remapValue", Integer.valueOf(5), info));
		} finally {
			set("remapTable", null);
		}
	}

	@Test
	public void everyMazeModeConnectsAllItsCells() throws Exception {
		for (int mode = 0; mode <= 2; mode++) {
			for (int seed = 1; seed <= 5; seed++) {
				// Seeding the game's random source makes each mode and seed pair build the same
				// maze on every run.
				phone.call(phone.type("unnamed.GameUtils"), "seedRandom", Long.valueOf(seed));
				// as loadLevel sets it up: grid size, cell size, corridor step and turn chance, map size
				int[] config = new int[25];
				config[12] = 6;
				config[13] = 5;
				config[8] = config[9] = CELL;
				config[14] = 2;
				config[15] = 30;
				set("gridConfig", config);
				set("mapWidth", Short.valueOf((short) ((config[12] + 1) * CELL)));
				set("mapHeight", Short.valueOf((short) ((config[13] + 1) * CELL)));
				// The grid is 7 rows by 8 columns: the 6 by 5 cells plus a border ring; the map is
				// (6+1)*3 = 21 by (5+1)*3 = 18 tiles.
				int[][] grid = new int[config[13] + 2][config[12] + 2];
				phone.call(hg, "generateMaze", grid, config, Integer.valueOf(mode), Integer.valueOf(config[15]), Integer.valueOf(config[14]));
				assertConnected("mode " + mode + " seed " + seed, grid);
			}
		}
	}

	/* Every maze cell reaches every other one through edges without a wall. */
	private static void assertConnected(String what, int[][] grid) {
		int[] dx = { 0, 1, 0, -1 };
		int[] dy = { -1, 0, 1, 0 };
		boolean[][] seen = new boolean[grid.length][grid[0].length];
		// A cell is any entry with a bit of 0xf00 set; the border ring is skipped, and the last
		// cell found becomes the search's start.
		int cells = 0, sx = -1, sy = -1;
		for (int y = 1; y < grid.length - 1; y++) {
			for (int x = 1; x < grid[0].length - 1; x++) {
				if ((grid[y][x] & 0xf00) != 0) {
					cells++;
					sx = x;
					sy = y;
				}
			}
		}
		// At least two cells are needed for the connection check to mean anything.
		assertTrue(what + " has cells", cells > 1);
		int reached = 0;
		java.util.Stack<int[]> todo = new java.util.Stack<int[]>();
		todo.push(new int[] { sx, sy });
		seen[sy][sx] = true;
		while (!todo.isEmpty()) {
			int[] at = todo.pop();
			reached++;
			for (int d = 0; d < 4; d++) {
				int nx = at[0] + dx[d], ny = at[1] + dy[d];
				// Bit d of a cell (1 up, 2 right, 4 down, 8 left, as dx and dy order them) is a
				// wall on that side; a move needs that bit clear in the cell it leaves and a cell
				// on the far side.
				if ((grid[at[1]][at[0]] & 1 << d) == 0 && (grid[ny][nx] & 0xf00) != 0 && !seen[ny][nx]) {
					seen[ny][nx] = true;
					todo.push(new int[] { nx, ny });
				}
			}
		}
		// A depth-first search with a stack: equal counts mean every cell was reached from the
		// start.
		assertEquals(what, cells, reached);
	}

	@Test
	public void everyDoorOfTheMazeIsOpenedByAPropWithADoor() throws Exception {
		for (int seed = 1; seed <= 3; seed++) {
			Object[] level = build(0, 1, seed);
			int[][] grid = (int[][]) level[8];
			byte[][] flags = (byte[][]) level[1];
			Object[] entities = (Object[]) level[2];
			int count = ((Integer) level[3]).intValue();
			int doors = 0;
			for (int row = 0; row < grid.length - 1; row++) {
				for (int col = 0; col < grid[0].length - 1; col++) {
					for (int side = 1; side <= 2; side++) {
						// Bit 32 marks a door on side 1 and bit 64 on side 2; for cell (2,1), side
						// 1 checks tiles (7,2) and (7,3) and side 2 checks tiles (5,4) and (6,4).
						if ((grid[row][col] & 16 << side) == 0) {
							continue;
						}
						doors++;
						// the two tiles of the wall between the cell and its neighbour on that side
						int[][] wall = side == 1
								? new int[][] { { col * CELL + 1, row * CELL - 1 }, { col * CELL + 1, row * CELL } }
								: new int[][] { { col * CELL - 1, row * CELL + 1 }, { col * CELL, row * CELL + 1 } };
						boolean open = false, door = false;
						for (int[] t : wall) {
							// Flag bit 8 marks a blocked tile, so at least one of the two tiles
							// must be clear, and an entity of type 9 must stand on one of them.
							open |= (flags[t[1]][t[0]] & 8) == 0;
							for (int e = 0; e < count; e++) {
								door |= ((Byte) phone.get(entities[e], "type")).byteValue() == 9
										&& phone.tileX(entities[e]) == t[0] && phone.tileY(entities[e]) == t[1];
							}
						}
						assertTrue("door " + col + "," + row + " side " + side + " is opened", open);
						assertTrue("door " + col + "," + row + " side " + side + " has a door", door);
					}
				}
			}
			// Each seed must have produced at least one door, so the loop above has checked
			// something.
			assertTrue(doors > 0);
		}
	}

	@Test
	public void theKeyOfEveryLockedRegionDoorLiesInAChestOfTheLevel() throws Exception {
		int locked = 0;
		for (int seed = 1; seed <= 6; seed++) {
			Object[] level = build(1, 0, seed);
			Object[] entities = (Object[]) level[2];
			int count = ((Integer) level[3]).intValue();
			java.util.Set<Integer> keys = new java.util.HashSet<Integer>();
			for (int e = 0; e < count; e++) {
				if (entities[e].getClass().getName().equals("unnamed.Chest")) {
					java.util.Vector items = (java.util.Vector) phone.get(entities[e], "items");
					// A chest without an item list adds no keys.
					for (int n = 0; items != null && n < items.size(); n++) {
						int[] data = (int[]) phone.get(items.elementAt(n), "data");
						// Items with data[8] equal to 2 are collected by data[11], the number that
						// a locked door's timer is compared against.
						if (data[8] == 2) {
							keys.add(Integer.valueOf(data[11]));
						}
					}
				}
			}
			for (int e = 0; e < count; e++) {
				int key = ((Integer) phone.get(entities[e], "timer")).intValue();
				// A door of type 9 with a positive timer counts as locked, and its number must be
				// among the chests' keys.
				if (((Byte) phone.get(entities[e], "type")).byteValue() == 9 && key > 0) {
					locked++;
					assertTrue("seed " + seed + ": the key " + key + " is in a chest", keys.contains(Integer.valueOf(key)));
				}
			}
		}
		// At least one locked door across the six seeds, so the key check has run.
		assertTrue(locked > 0);
	}
}
