/*
 * Checks that a fresh launch is not held by the device-lock gate and lands on the login screen,
 * reporting the screen text when it fails.
 */
package de.mivatro.cally;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startPassesTheDeviceLockAndShowsTheLogin() {
		MainActivity app = Host.launch();
		assertFalse(app.gate.locked());
		assertTrue(Host.screen(app), Host.screen(app).contains("Willkommen zurück"));
	}
}
