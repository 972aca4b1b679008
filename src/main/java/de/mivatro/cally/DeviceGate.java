/*
 * Covers the app with a lock view until the user passes a strong-biometric or device-credential
 * check, and locks again on screen-off, on stop, and after 120 seconds without touch(). lock()
 * hides the shell and tracked dialogs and adds the cover; prompt() uses BiometricPrompt on API 30
 * and later or the keyguard confirm activity, whose result comes back through result(). finish()
 * removes the cover only when the device is secure and unlocked, then re-shows dialogs and runs
 * the first-unlock action. After close(), these methods no longer lock or unlock.
 */
package de.mivatro.cally;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

class DeviceGate {
	/**
	 * Request code for the confirm-credential activity, whose result is expected through result().
	 */
	static final int CREDENTIAL = 3517;

	private final UI ui;
	private final Handler timer = new Handler(Looper.getMainLooper());
	private final ArrayList<Dialog> dialogs = new ArrayList<>();
	/**
	 * The same Runnable instance each time, so removeCallbacks can cancel a pending idle lock.
	 */
	private final Runnable idle = this::lock;
	/**
	 * Runs once, on the first unlock after start, then cleared.
	 */
	private Runnable first;
	private LinearLayout cover;
	private CancellationSignal signal;
	/**
	 * prompting blocks a second prompt while one is open; closed turns lock, prompt, finish and
	 * touch into no-ops.
	 */
	private boolean prompting, closed;
	private final BroadcastReceiver screen = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) lock();
		}
	};

	DeviceGate(UI ui) {
		this.ui = ui;
	}

	void start(Runnable afterUnlock) {
		first = afterUnlock;
		ui.registerReceiver(screen, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		lock();
	}

	boolean locked() {
		return cover != null;
	}

	void lock() {
		// Already locked means no second cover, so repeated screen-off and stop events are
		// harmless.
		if (closed || locked()) return;
		timer.removeCallbacks(idle);
		ui.keyboardOff();
		ui.shell.setVisibility(View.INVISIBLE);
		for (Dialog dialog : dialogs) dialog.hide();
		cover = ui.column();
		ui.pad(cover, 24, 10, 24, 10);
		cover.setBackgroundColor(UI.BG);
		cover.setGravity(Gravity.CENTER);
		cover.setClickable(true);
		ui.stage.addView(cover, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		draw();
	}

	/**
	 * Redrawn on resume, so it shows whether a device lock has been set up since; without one the
	 * button opens security settings instead of prompting.
	 */
	void draw() {
		cover.removeAllViews();
		KeyguardManager km = ui.getSystemService(KeyguardManager.class);
		boolean secure = km != null && km.isDeviceSecure();
		if (ui.height() > 390) ui.glyph(cover, "shield_check", UI.LIME, 48);
		ui.center(ui.label(cover, "CALLY   /   PRIVAT", 13, UI.LIME, 760, 16));
		ui.center(ui.label(cover, secure ? "Cally ist gesperrt" : "Schütze dein Gerät", 25, UI.INK, 800, 12));
		ui.center(ui.label(cover, secure
				? "Bestätige deine Identität auf diesem Gerät."
				: "Richte in Android eine PIN, ein Muster oder ein Passwort ein. Deine Daten bleiben erhalten.",
				15, UI.MUTED, 480, 8));
		ui.button(cover, secure ? "Entsperren" : "Gerätesperre einrichten", UI.LIME, () -> {
			if (secure) prompt();
			else try {
				ui.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
			} catch (Exception unused) {
				ui.message("Öffne die Sicherheitseinstellungen in Android.");
			}
		});
	}

	void prompt() {
		if (prompting || closed || !locked()) return;
		prompting = true;
		// If building the biometric prompt throws, the keyguard intent is used; a null intent or
		// an error there counts as a failed attempt.
		if (Build.VERSION.SDK_INT >= 30) {
			try {
				signal = new CancellationSignal();
				new BiometricPrompt.Builder(ui)
						.setTitle("Cally entsperren")
						.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
								| BiometricManager.Authenticators.DEVICE_CREDENTIAL)
						.build()
						.authenticate(signal, ui.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
							@Override
							public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
								finish(true);
							}

							@Override
							public void onAuthenticationError(int code, CharSequence message) {
								finish(false);
							}
						});
				return;
			} catch (RuntimeException unused) {
				signal = null;
			}
		}
		try {
			Intent intent = ui.getSystemService(KeyguardManager.class)
					.createConfirmDeviceCredentialIntent("Cally entsperren", "Bestätige deine Identität.");
			if (intent != null) {
				ui.startActivityForResult(intent, CREDENTIAL);
				return;
			}
		} catch (Exception ignored) {
		}
		finish(false);
	}

	void result(int code) {
		// Ignored while a biometric prompt is active (signal set), so only the keyguard path
		// finishes here.
		if (prompting && signal == null) finish(code == Activity.RESULT_OK);
	}

	private void finish(boolean passed) {
		prompting = false;
		signal = null;
		if (closed || !locked()) return;
		KeyguardManager km = ui.getSystemService(KeyguardManager.class);
		// Even a successful check leaves the cover in place, redrawn, unless the device is secure
		// and currently unlocked.
		if (!passed || km == null || !km.isDeviceSecure() || km.isDeviceLocked()) {
			draw();
			return;
		}
		ui.stage.removeView(cover);
		cover = null;
		ui.shell.setVisibility(View.VISIBLE);
		for (Dialog dialog : new ArrayList<>(dialogs)) dialog.show();
		Runnable next = first;
		if (next != null) {
			first = null;
			next.run();
		}
		touch();
	}

	void touch() {
		if (locked() || closed) return;
		timer.removeCallbacks(idle);
		// Each call restarts the 120,000 ms (two-minute) idle timer.
		timer.postDelayed(idle, 120_000);
	}

	void stopped() {
		if (!locked()) lock();
	}

	void resumed() {
		if (locked()) {
			if (!prompting) draw();
		} else {
			touch();
		}
	}

	<T extends Dialog> T show(T dialog) {
		// Dialogs are marked FLAG_SECURE and tracked so lock() can hide them; dismissal removes
		// them from the list, and while locked they wait until unlock.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		dialogs.add(dialog);
		dialog.setOnDismissListener(gone -> dialogs.remove(dialog));
		if (!locked()) dialog.show();
		return dialog;
	}

	void clearDialogs() {
		// Iterates a copy because the dismiss listeners remove entries from dialogs.
		for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
		dialogs.clear();
	}

	void close() {
		closed = true;
		// Drops the pending idle lock, cancels a running biometric prompt, and ignores an
		// unregister error for a receiver that was never registered.
		timer.removeCallbacksAndMessages(null);
		if (signal != null) signal.cancel();
		try {
			ui.unregisterReceiver(screen);
		} catch (IllegalArgumentException ignored) {
		}
		clearDialogs();
	}
}
