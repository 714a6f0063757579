package hg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * The game as a player has it: the built MIDlet JAR running in MicroEmulator without a window.
 * Keys go to the game's canvas; the game's state is read from the running classes.
 */
final class Phone {
	/**
	 * The arrows, FIRE and the soft keys go to the canvas as negative codes. Digit keys go as
	 * their character codes, for example 48 for '0'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private final MIDlet midlet;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
	}

	/* Starts the JAR, with an empty record store, and waits until hg.HG runs. */
	static Phone start() throws Exception {
		final String jar = System.getProperty("midlet.jar", "target/hg.jar");
		Thread emulator = new Thread() {
			public void run() {
				// With "--rms memory" the record store lives in memory, so every start begins with
				// no saves.
				Headless.main(new String[] { "--rms", "memory", jar });
			}
		};
		// The thread is a daemon so that the emulator does not keep the JVM alive after the tests.
		emulator.setDaemon(true);
		emulator.start();
		// Polls 100 times at 100 ms, which is about 10 s.
		for (int i = 0; i < 100; i++) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m.getClass().getName().equals("hg.HG")) {
				return new Phone(m);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("hg.HG did not start");
	}

	Class<?> type(String name) throws Exception {
		// Game classes are resolved through the MIDlet's class loader, which is the one that
		// loaded them from the JAR.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	Object get(Object owner, String field) throws Exception {
		// A Class stands for its static fields; any other owner stands for that object's fields.
		// Superclasses are searched too.
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(owner instanceof Class ? null : owner);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(field);
	}

	void set(Object owner, String field, Object value) throws Exception {
		// Unlike get, this searches only the owner's own class, not its superclasses.
		Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(field);
		f.setAccessible(true);
		f.set(owner instanceof Class ? null : owner, value);
	}

	Object hg(String field) throws Exception {
		return get(midlet.getClass(), field);
	}

	Object call(Object owner, String method, Object... args) throws Exception {
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Methods are matched by name and argument count only, and the first match wins.
				// The boxed arguments are unboxed by invoke.
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(owner instanceof Class ? null : owner, args);
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	/* Calls a static method of hg.HG on the display's thread, between two of the game's frames, so that
	   nothing of the game runs meanwhile (it shares one random-number generator). */
	Object callBetweenFrames(final String method, final Object... args) throws Exception {
		// Holds the result, the failure and the done flag, in that order.
		final Object[] result = new Object[3]; // the result, a failure, done
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					result[0] = call(midlet.getClass(), method, args);
				} catch (Throwable t) {
					result[1] = t;
				}
				synchronized (result) {
					// The flag is set under the lock after the result, so a waiter that sees it
					// also sees the result.
					result[2] = Boolean.TRUE;
					result.notifyAll();
				}
			}
		});
		synchronized (result) {
			// Waits at most 100 times 100 ms for the call to run.
			for (int n = 0; n < 100 && result[2] == null; n++) {
				result.wait(100);
			}
		}
		if (result[1] != null) {
			throw new AssertionError(result[1]);
		}
		return result[0];
	}

	/* The menu on top of the menu stack, or null. */
	Object menu() throws Exception {
		return call(midlet.getClass(), "currentMenu");
	}

	int screenOfMenu() throws Exception {
		Object m = menu();
		return m == null ? -1 : ((Integer) get(m, "screenId")).intValue();
	}

	Object canvas() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/* A key pressed and released, as the canvas gets it. */
	void press(int key) throws Exception {
		Object canvas = canvas();
		call(canvas, "keyPressed", Integer.valueOf(key));
		// The pause between press and release, and the longer one after it, let the game run
		// frames and handle the key.
		Thread.sleep(30);
		call(canvas, "keyReleased", Integer.valueOf(key));
		Thread.sleep(250);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	void waitFor(String what, Condition c) throws Exception {
		// Polls 150 times at 100 ms, which is about 15 s.
		for (int i = 0; i < 150; i++) {
			if (c.holds()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	void waitForMenu(final int screen) throws Exception {
		waitFor("menu " + screen, new Condition() {
			public boolean holds() throws Exception {
				return screenOfMenu() == screen;
			}
		});
	}

	int focus() throws Exception {
		return ((Integer) get(menu(), "focusIndex")).intValue();
	}

	int[] item(int index) throws Exception {
		return (int[]) call(menu(), "getItem", Integer.valueOf(index));
	}

	/* Moves the focus of the menu to the entry at index with the DOWN key. */
	void focusOn(int index) throws Exception {
		// The focus is read again after each DOWN. After 20 presses without reaching the entry,
		// the test fails.
		for (int n = 0; focus() != index; n++) {
			if (n > 20) {
				throw new AssertionError("entry " + index + " cannot be reached");
			}
			press(DOWN);
		}
	}

	/* Picks the entry at index with FIRE. */
	void choose(int index) throws Exception {
		focusOn(index);
		press(FIRE);
	}

	/* Opens a grid with its key ('*' weapons, '#' quick items) and picks its first entry with FIRE. */
	void pickFromGrid(int key) throws Exception {
		press(key);
		waitFor("the grid", new Condition() {
			public boolean holds() throws Exception {
				return screen() == 7;
			}
		});
		press(FIRE);
	}

	/* The text of a menu entry as the menu shows it, its lines joined by blanks. */
	String shown(int index) throws Exception {
		String[] lines = (String[]) call(menu(), "getItemStrings", Integer.valueOf(index));
		StringBuffer text = new StringBuffer();
		for (int n = 0; lines != null && n < lines.length; n++) {
			text.append(n > 0 ? " " : "").append(lines[n]);
		}
		return text.toString();
	}

	String text(int stringId) throws Exception {
		return (String) call(type("unnamed.GameUtils"), "getString", Integer.valueOf(stringId));
	}

	int setting(int index) throws Exception {
		return ((Byte) call(type("hg.HG"), "getSetting", Integer.valueOf(index))).byteValue();
	}

	int screen() throws Exception {
		return ((Integer) call(type("hg.HG"), "getScreen")).intValue();
	}

	Object player() throws Exception {
		return hg("playerUnit");
	}

	int tileX(Object entity) throws Exception {
		return ((Short) get(entity, "tileX")).intValue();
	}

	int tileY(Object entity) throws Exception {
		return ((Short) get(entity, "tileY")).intValue();
	}

	/* The first entity of the level of the given type, or null. */
	Object find(int type) throws Exception {
		Object[] entities = (Object[]) hg("entities");
		for (int e = 0; e < ((Integer) hg("entityCount")).intValue(); e++) {
			if (((Byte) get(entities[e], "type")).byteValue() == type) {
				return entities[e];
			}
		}
		return null;
	}

	/* Puts an entity on the middle of a tile. */
	void place(Object entity, int tileX, int tileY) throws Exception {
		// Positions are in sixteenths of a pixel on 12-pixel tiles. Tile 2 gives (2 * 12 + 6) << 4
		// = 480.
		call(entity, "setPosition", Integer.valueOf((tileX * 12 + 6) << 4), Integer.valueOf((tileY * 12 + 6) << 4));
	}

	/* The player stands below the entity, faces it and presses FIRE. UP waits until 500 ms of game time have
	   passed since the last UP: else it is a run, in which FIRE does nothing. */
	void useFromBelow(Object entity) throws Exception {
		place(player(), tileX(entity), tileY(entity) + 1);
		// Lets the game see the new position before the keys come.
		Thread.sleep(300);
		waitFor("the end of the double-tap time", new Condition() {
			public boolean holds() throws Exception {
				return ((Integer) hg("gameTime")).intValue() - ((int[][]) hg("keyBindings"))[2][2] > 500;
			}
		});
		press(UP);
		press(FIRE);
	}

	/* Waits until a transition (HG.startTransition) has run its course. */
	void waitForTransitionEnd() throws Exception {
		waitFor("the transition's end", new Condition() {
			public boolean holds() throws Exception {
				return ((Byte) hg("transitionDirection")).byteValue() == 0;
			}
		});
	}

	/* Waits until a level is loaded and played: the game screen, no menu, no loader. */
	void waitForPlay() throws Exception {
		waitFor("play", new Condition() {
			public boolean holds() throws Exception {
				return hg("loader") == null && screen() == 0 && menu() == null && player() != null
						&& ((Byte) hg("activeSlot")).byteValue() != -1;
			}
		});
	}

	/* Waits until the MIDlet has ended (destroyApp). */
	void waitForEnd() throws Exception {
		waitFor("the MIDlet to end", new Condition() {
			public boolean holds() throws Exception {
				return !((Boolean) hg("started")).booleanValue();
			}
		});
		Thread.sleep(300);
	}

	/* From the start through "new game" to play in the first dungeon. */
	static Phone newGame() throws Exception {
		Phone phone = start();
		phone.toMainMenu(false);
		phone.choose(0);
		phone.waitForPlay();
		return phone;
	}

	/* From the start through "tutorial", its first text closed, to play on map 0. */
	static Phone tutorial() throws Exception {
		final Phone phone = start();
		phone.toMainMenu(false);
		phone.choose(2);
		phone.waitFor("the tutorial's first text", new Condition() {
			public boolean holds() throws Exception {
				// The tutorial's first text is a menu over the game screen; LEFT_SOFT then closes
				// it.
				return phone.hg("loader") == null && phone.screen() == 0 && phone.menu() != null;
			}
		});
		phone.press(LEFT_SOFT);
		phone.waitForPlay();
		return phone;
	}

	/* From the start to the main menu: the splash, the loading, the sound prompt answered. */
	void toMainMenu(boolean sound) throws Exception {
		// Screen 39 is the sound prompt, whose first entry turns sound on. Screen 38 is the main
		// menu.
		waitForMenu(39);
		if (!sound) {
			press(DOWN);
		}
		press(FIRE);
		waitForMenu(38);
	}
}
