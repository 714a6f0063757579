/*
 * From the main menu, choosing entry 7 must end the MIDlet, so that the emulator shows its own
 * launcher again.
 */
package hg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		final Phone phone = Phone.start();
		phone.toMainMenu(false);
		phone.choose(7);
		phone.waitForEnd();
		// the emulator is back at its launcher
		assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
	}
}
