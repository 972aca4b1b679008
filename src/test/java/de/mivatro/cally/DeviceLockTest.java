/*
 * Checks the app's own lock cover: it closes after two idle minutes or on a screen-off broadcast,
 * and opens only when the credential passes. Host.launch unlocks once, so each test starts
 * unlocked, and time is advanced on the main looper's clock.
 */
package de.mivatro.cally;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceLockTest {
	@Test
	public void coverStaysUntilTheCredentialPassesAndReturnsAfterTwoIdleMinutes() {
		MainActivity app = Host.launch();
		assertFalse(app.gate.locked());
		// 119 seconds is one short of the limit; the next second locks.
		ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
		assertFalse(app.gate.locked());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(Host.screen(app), app.gate.locked() && Host.screen(app).contains("Cally ist gesperrt"));
		Host.unlock(app);
		assertFalse(app.gate.locked());
		assertTrue(Host.screen(app).contains("Willkommen zurück"));
	}

	@Test
	public void screenOffLocksAndAFailedPromptKeepsTheCover() {
		MainActivity app = Host.launch();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		assertTrue(app.gate.locked());
		Host.tap(app, "Entsperren");
		Host.credential(app, false);
		assertTrue(Host.screen(app), app.gate.locked() && Host.screen(app).contains("Entsperren"));
	}

	@Test
	public void aTouchRestartsTheIdleTimer() {
		MainActivity app = Host.launch();
		ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
		// The touch at 100 seconds restarts the timer, so 200 seconds after launch it stays open
		// and locks 120 seconds after the touch.
		app.onUserInteraction();
		ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
		assertFalse(app.gate.locked());
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertTrue(app.gate.locked());
	}
}
