package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/* Monsters and turrets in the tutorial's first room: a turret that sees the player raises the alarm, a hit
   wakes a monster to attack and a weak one flees; sight stops at walls. */
public class MonsterTest {
	/**
	 * One emulator serves every test in the class, so each test removes the units it adds and
	 * restores what it changes in the level.
	 */
	private static Phone phone;
	private static Class<?> hg, unit;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.tutorial();
		hg = phone.type("hg.HG");
		unit = phone.type("unnamed.Unit");
	}

	/* A unit of the template on the tile, placed as the level places it. */
	private static Object place(int template, int x, int y) throws Exception {
		// The template picks the kind of unit, as these tests use it: 6 for a turret and 0 for a
		// monster.
		Object u = phone.call(unit, "create", Integer.valueOf(-1), Integer.valueOf(template), Integer.valueOf(1));
		phone.place(u, x, y);
		phone.call(hg, "addEntity", u);
		phone.call(u, "refreshStatus");
		return u;
	}

	@Test
	public void aTurretThatSeesThePlayerRaisesTheAlarm() throws Exception {
		phone.place(phone.player(), 2, 8);
		final Object turret = place(6, 7, 8);
		phone.waitFor("the alarm", new Phone.Condition() {
			public boolean holds() throws Exception {
				return ((int[]) phone.hg("gridConfig"))[24] > 0;
			}
		});
		assertTrue(((int[]) phone.hg("gridConfig"))[24] <= 30000); // skill 0: 30 s
		assertEquals(7, phone.tileX(turret)); // it stays
		// The turret is removed so that the next test in the same room does not meet it.
		phone.call(hg, "removeEntity", turret);
	}

	@Test
	public void aHitWakesAMonsterAndAWeakOneFlees() throws Exception {
		phone.place(phone.player(), 2, 3);
		Object monster = place(0, 8, 3);
		phone.call(monster, "takeDamage", phone.player(), Integer.valueOf(10), Integer.valueOf(0), Boolean.TRUE, Boolean.TRUE);
		assertEquals(6, ((Byte) phone.get(monster, "state")).byteValue()); // 10 of 20 left: it attacks
		phone.call(monster, "takeDamage", phone.player(), Integer.valueOf(8), Integer.valueOf(0), Boolean.TRUE, Boolean.TRUE);
		int state = ((Byte) phone.get(monster, "state")).byteValue(); // 2 of 20, under 15 %: it flees or cowers
		assertTrue("state " + state, state == 7 || state == 8);
		phone.call(hg, "removeEntity", monster);
	}

	@Test
	public void aSpawnRowForTheAlarmIsLeftOutOfTheRandomSpawns() throws Exception {
		phone.place(phone.player(), 20, 4);
		Object[] level = ((Object[][]) phone.hg("stateSlots"))[((Byte) phone.hg("activeSlot")).byteValue()];
		// The level's row table is shared with every later test, so its old value is kept here and
		// put back in the finally block.
		Object rows = level[9];
		try {
			// {template, min floor, max floor, chance %, count, level offset, flags}: a monster for sure
			level[9] = new byte[] { 0, 0, 9, 100, 1, 0, 2 }; // flag 2: only when the alarm spawns
			int count = ((Integer) phone.hg("entityCount")).intValue();
			// This is a copy of the array taken before any spawn, so the list does not change when
			// the game writes new entities into the array.
			java.util.List<Object> before = java.util.Arrays.asList(((Object[]) phone.hg("entities")).clone());
			for (int n = 0; n < 5; n++) {
				// There are five waves and the row's chance is 100 %, so a row that was not left
				// out would have spawned at least once. Calling between frames keeps the game from
				// drawing numbers from the shared random generator during the wave.
				phone.callBetweenFrames("spawnWave", Integer.valueOf(1), Integer.valueOf(2), null, Boolean.FALSE);
			}
			assertEquals(count, ((Integer) phone.hg("entityCount")).intValue());
			level[9] = new byte[] { 0, 0, 9, 100, 1, 0, 0 };
			// The loop stops at the first wave that adds a unit, so exactly one new monster is
			// expected.
			for (int n = 0; n < 5 && ((Integer) phone.hg("entityCount")).intValue() == count; n++) {
				phone.callBetweenFrames("spawnWave", Integer.valueOf(1), Integer.valueOf(2), null, Boolean.FALSE);
			}
			assertEquals(count + 1, ((Integer) phone.hg("entityCount")).intValue());
			Object[] entities = (Object[]) phone.hg("entities");
			// The loop counts down from the last index of the grown list and removes only the
			// entity that was not there before.
			for (int e = count + 1; --e >= 0;) {
				if (!before.contains(entities[e])) { // the spawned monster
					phone.call(hg, "removeEntity", entities[e]);
				}
			}
		} finally {
			level[9] = rows;
		}
	}

	@Test
	public void sightStopsAtWalls() throws Exception {
		// the tutorial's wall runs down x = 12 for y < 20
		assertTrue((Boolean) phone.call(hg, "hasLineOfSight", Integer.valueOf(10), Integer.valueOf(8), Integer.valueOf(10), Integer.valueOf(16)));
		// Going from x = 10 to 14 along y = 8 crosses the wall at x = 12.
		assertFalse((Boolean) phone.call(hg, "hasLineOfSight", Integer.valueOf(10), Integer.valueOf(8), Integer.valueOf(14), Integer.valueOf(8)));
		// At y = 22 the same crossing runs below the wall's end at y = 20.
		assertTrue((Boolean) phone.call(hg, "hasLineOfSight", Integer.valueOf(10), Integer.valueOf(22), Integer.valueOf(14), Integer.valueOf(22)));
	}
}
