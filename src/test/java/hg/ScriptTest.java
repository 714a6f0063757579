package hg;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/* Scripts: the tutorial's guide asks a question and answers as the player chose; the interpreter's
   arithmetic, comparisons, jumps, variables and flags, run on scripts put beside the game's own. */
public class ScriptTest {
	private static Phone phone;
	private static Class<?> hg;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.tutorial();
		hg = phone.type("hg.HG");
	}

	/* Runs the byte code as a new script of the game, between two frames; returns the top of its stack. */
	private static int run(int... code) throws Exception {
		// Each call appends one script to a copy of the table, so the new script's index is the
		// old length.
		byte[][] scripts = (byte[][]) phone.hg("scripts");
		byte[][] more = new byte[scripts.length + 1][];
		System.arraycopy(scripts, 0, more, 0, scripts.length);
		more[scripts.length] = new byte[code.length];
		for (int n = 0; n < code.length; n++) {
			// The cast keeps the low eight bits, so 0xFB is stored as -5.
			more[scripts.length][n] = (byte) code[n];
		}
		phone.set(hg, "scripts", more);
		// Runs between frames so that no script of the game runs at the same time.
		return ((Integer) phone.callBetweenFrames("runScript", Integer.valueOf(scripts.length), phone.player())).intValue();
	}

	/* Opcode 5: a short pushed. */
	private static final int PUSH = 5;

	@Test
	public void theGuidesQuestionIsAnsweredAsChosen() throws Exception {
		Object guide = null;
		Object[] entities = (Object[]) phone.hg("entities");
		for (int e = 0; e < ((Integer) phone.hg("entityCount")).intValue(); e++) {
			// The guide is the entity on tile (8, 4); if several stand there, the last one found
			// is used.
			if (phone.tileX(entities[e]) == 8 && phone.tileY(entities[e]) == 4) {
				guide = entities[e];
			}
		}
		String[] answers = { "Go below the long wall, then right.", "Then find them yourself." };
		int[] keys = { Phone.LEFT_SOFT, Phone.RIGHT_SOFT };
		for (int n = 0; n < 2; n++) {
			phone.useFromBelow(guide);
			phone.waitFor("the question", new Phone.Condition() {
				public boolean holds() throws Exception {
					return phone.menu() != null;
				}
			});
			assertEquals("Shall I show you the way to the stairs?", phone.shown(1).replaceAll("\\s+", " ").trim());
			phone.press(keys[n]); // yes, no
			Thread.sleep(300);
			assertEquals(answers[n], phone.shown(1).replaceAll("\\s+", " ").trim());
			phone.press(Phone.LEFT_SOFT);
			phone.waitForPlay();
		}
	}

	@Test
	public void arithmeticTakesTheFirstPushedFirst() throws Exception {
		int[] results = { 10, 4, 21, 2, 1 }; // 7 + 3, 7 - 3, 7 * 3, 7 / 3, 7 % 3
		for (int op = 1; op <= 5; op++) {
			// 17 followed by op picks the operation. The first value pushed is the left operand,
			// so 7 - 3 = 4 and 7 / 3 = 2.
			assertEquals("op " + op, results[op - 1], run(PUSH, 0, 7, PUSH, 0, 3, 17, op));
		}
		// The two bytes of a push are read high first: 0xFF 0xFB makes 0xFFFB, which is -5 as a
		// short.
		assertEquals(-5, run(PUSH, 0xFF, 0xFB)); // a short keeps its sign
	}

	@Test
	public void comparisonsPushOneOrZero() throws Exception {
		int[] results = { 0, 1, 1, 1, 0, 0 }; // 3 == 5, !=, <, <=, >, >=
		for (int op = 1; op <= 6; op++) {
			assertEquals("op " + op, results[op - 1], run(PUSH, 0, 3, PUSH, 0, 5, 18, op));
		}
		// 5 is 101 in binary, so bit 2 is set and bit 1 is clear.
		assertEquals(1, run(PUSH, 0, 5, PUSH, 0, 2, 18, 7)); // bit 2 of 5
		assertEquals(0, run(PUSH, 0, 5, PUSH, 0, 1, 18, 7));
		assertEquals(1, run(PUSH, 0, 4, 19, 3, 9)); // 4 < 9 against a constant
	}

	@Test
	public void jumpsGoWhereTheyAreTold() throws Exception {
		// 0: push c, 3: jump to 12 if not zero (24) / if zero (25), 6: push 10, 9: jump to 15, 12: push 20, 15: end
		assertEquals(20, run(PUSH, 0, 1, 24, 0, 12, PUSH, 0, 10, 23, 0, 15, PUSH, 0, 20));
		assertEquals(10, run(PUSH, 0, 0, 24, 0, 12, PUSH, 0, 10, 23, 0, 15, PUSH, 0, 20));
		assertEquals(20, run(PUSH, 0, 0, 25, 0, 12, PUSH, 0, 10, 23, 0, 15, PUSH, 0, 20));
	}

	@Test
	public void variablesAndFlagsKeepTheirValues() throws Exception {
		assertEquals(42, run(PUSH, 0, 42, 9, 3, 8, 3)); // set and read variable 3
		assertEquals(42, run(8, 3)); // kept for the next script
		assertEquals(0, run(8, 7)); // never set
		assertEquals(1, run(PUSH, 0, 1, 11, 37, 10, 37)); // flag 37 set and read
		assertEquals(1 << 5, run(8, 1) & 1 << 5); // flag 37 is bit 5 of variable 1
		assertEquals(0, run(PUSH, 0, 0, 11, 37, 10, 37)); // and cleared
	}

	@Test
	public void aFullScreenTextPausesTheScriptUntilAKeyScrollsItAway() throws Exception {
		// 83: the text TUTORIAL 4 on screen 9; then push 9, set variable 5
		run(83, 6, 0, 4, PUSH, 0, 9, 9, 5);
		assertEquals(9, phone.screen());
		String[] lines = (String[]) phone.hg("messageLines");
		assertEquals("The stairs in the far corner lead down to the dungeons.", java.util.Arrays.toString(lines).replaceAll("[\\[\\],]", "").replaceAll("\\s+", " ").trim());
		Thread.sleep(2500); // the text has come in and waits for a key
		assertEquals(9, phone.screen());
		// The text is still waiting, so the script has not yet set variable 5.
		assertEquals(0, run(8, 5));
		phone.press(Phone.FIRE);
		phone.waitFor("play again", new Phone.Condition() {
			public boolean holds() throws Exception {
				return phone.screen() == 0;
			}
		});
		Thread.sleep(300);
		// After the key, the script has gone on and set variable 5 to 9.
		assertEquals(9, run(8, 5));
	}

	@Test
	public void aWaitHoldsTheScriptForFramesAndAttributesAreSetAndRead() throws Exception {
		run(33, 5, PUSH, 0, 7, 9, 6); // wait 5 frames, then variable 6 = 7
		// Straight after the call the wait is still running, so variable 6 is still 0.
		assertEquals(0, run(8, 6));
		Thread.sleep(1000);
		assertEquals(7, run(8, 6));
		// 114: attribute 1 of the player (0) = 2; 113: read it back
		assertEquals(2, run(PUSH, 0, 2, PUSH, 0, 1, 114, 0, PUSH, 0, 1, 113, 0));
		assertEquals(2, phone.call(phone.player(), "getAttribute", Integer.valueOf(1)));
	}

	@Test
	public void everyTransitionRunsToItsEndAndBackToPlay() throws Exception {
		for (int effect = 0; effect <= 6; effect++) {
			// Every effect must start by setting the direction to 1, then return it to 0 and go
			// back to play.
			phone.callBetweenFrames("startTransition", Integer.valueOf(effect), Integer.valueOf(-1));
			assertEquals(1, ((Byte) phone.hg("transitionDirection")).byteValue());
			phone.waitForTransitionEnd();
			phone.waitForPlay();
		}
	}
}
