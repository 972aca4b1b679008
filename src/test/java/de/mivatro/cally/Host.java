/*
 * The host's part of a start under Robolectric: a secure, unlocked device with the key store
 * stand-in, MainActivity built through create/start/resume, and the biometric prompt or device
 * credential confirmed when the app's own lock screen asks for it.
 */
package de.mivatro.cally;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

final class Host {
	static ActivityController<MainActivity> controller;

	static MainActivity launch() {
		AndroidKeyStoreStandIn.install();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.HIDE_OVERLAY_WINDOWS");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity app = controller.get();
		KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
		shadowOf(keyguard).setIsDeviceSecure(true);
		shadowOf(keyguard).setIsDeviceLocked(false);
		app.gate.draw();
		unlock(app);
		return app;
	}

	/** Taps the cover's button and answers the credential prompt as the device does. */
	static void unlock(MainActivity app) {
		tap(app, "Entsperren");
		if (ShadowBiometricPrompt.getCurrentPrompt() != null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		ShadowActivity shadow = shadowOf(app);
		ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
		if (asked != null) shadow.receiveResult(asked.intent, Activity.RESULT_OK, null);
		idle();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	static List<TextView> texts(View root) {
		List<TextView> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View view, List<TextView> out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) out.add((TextView) view);
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
	}

	static String screen(Activity app) {
		StringBuilder out = new StringBuilder();
		for (TextView view : texts(app.getWindow().getDecorView())) if (view.getText().length() > 0) out.append(view.getText()).append('\n');
		return out.toString();
	}

	static void tap(Activity app, String text) {
		for (TextView view : texts(app.getWindow().getDecorView()))
			if (text.contentEquals(view.getText())) { view.performClick(); idle(); return; }
		throw new AssertionError("no view shows " + text + "\n" + screen(app));
	}
}
