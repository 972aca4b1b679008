/*
 * Drives the in-app update card as a state machine whose methods run on the UI thread, while
 * network and install work runs on one worker thread that posts results back with runOnUiThread.
 * check leads to checked, which sets READY when a newer release exists. action then obtains the
 * install permission, possibly through the settings screen and returned, and download runs
 * feed.prepare. submit hands the session to InstallStatus, and finished maps the outcome back to a
 * state. Every change calls render, which rebuilds the card from state, while setProgress only
 * updates the percent label and the fill bar; nothing shows until bind creates slot.
 */
package de.mivatro.cally;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Updates {

	/**
	 * Request code for startActivityForResult when opening the unknown-sources settings.
	 */
	static final int SETTINGS = 349;

	enum State {
		HIDDEN,
		CHECKING,
		CURRENT,
		OFFLINE,
		READY,
		PERMISSION,
		DOWNLOADING,
		INSTALLING,
		FAILED,
		BLOCKED
	}

	final UI ui;
	/**
	 * A single thread means a check and a download never run at the same time, so feed.running
	 * refers to one call.
	 */
	final ExecutorService worker = Executors.newSingleThreadExecutor();
	UpdateFeed feed = new UpdateFeed();
	LinearLayout slot;
	TextView percent;
	View fill;
	UpdateFeed.Release release;
	int session = -1, progress;
	State state = State.HIDDEN;
	/**
	 * checking blocks a second queued check; manual makes a result without an update show CURRENT
	 * or OFFLINE instead of hiding; settingsOpen blocks actions until returned runs; foreground is
	 * read by submit.
	 */
	boolean checking, manual, settingsOpen, foreground, started;

	Updates(UI ui) {
		this.ui = ui;
	}

	void start() {
		started = true;
		if (!settingsOpen && !busy()) check(false);
	}

	boolean busy() {
		return state == State.DOWNLOADING || state == State.INSTALLING;
	}

	/**
	 * cancel aborts the active HTTP call, and shutdownNow interrupts the worker, which copy checks
	 * between chunks.
	 */
	void destroy() {
		feed.cancel();
		worker.shutdownNow();
	}

	void change(State next) {
		state = next;
		render();
	}

	/**
	 * A manual request shows CHECKING even when an automatic check is already running; that
	 * check's result is then treated as manual because the flag is set before the early return.
	 */
	void check(boolean manual) {
		if (busy() || settingsOpen) return;
		if (manual) {
			ui.keyboardOff();
			ui.scroll.scrollTo(0, 0);
			this.manual = true;
			change(State.CHECKING);
		}
		if (checking) return;
		checking = true;
		if (!manual) change(State.HIDDEN);
		worker.execute(() -> {
			try {
				UpdateFeed.Release next = feed.check();
				ui.runOnUiThread(() -> checked(next));
			} catch (Exception ignored) {
				ui.runOnUiThread(() -> checked(null));
			}
		});
	}

	void checked(UpdateFeed.Release latest) {
		// Posted from the worker, this can arrive after the activity is gone. Example: a failed
		// manual check gives latest null and therefore OFFLINE.
		if (ui.isDestroyed()) return;
		checking = false;
		release = latest;
		State next = State.HIDDEN;
		if (latest != null && latest.newer(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT)) {
			next = State.READY;
		} else if (manual) {
			next = latest == null ? State.OFFLINE : State.CURRENT;
		}
		manual = false;
		change(next);
	}

	void dismiss() {
		if (busy()) return;
		manual = false;
		change(State.HIDDEN);
	}

	boolean allowed() {
		return ui.getPackageManager().canRequestPackageInstalls();
	}

	/**
	 * Without the permission, the first tap on READY only shows PERMISSION, and the next tap opens
	 * settings. A RuntimeException, for example when no activity handles the settings intent, ends
	 * in BLOCKED.
	 */
	void action() {
		if (busy() || settingsOpen || checking) return;
		if (state == State.OFFLINE || state == State.FAILED) {
			check(true);
		} else if (state == State.READY || state == State.PERMISSION) {
			try {
				if (allowed()) {
					download();
				} else if (state != State.PERMISSION) {
					change(State.PERMISSION);
				} else {
					settingsOpen = true;
					ui.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
							Uri.parse("package:" + ui.getPackageName())), SETTINGS);
				}
			} catch (RuntimeException blocked) {
				settingsOpen = false;
				change(State.BLOCKED);
			}
		}
	}

	/**
	 * Re-checks the permission after the settings screen, because the user may have left it
	 * without granting.
	 */
	void returned() {
		if (!settingsOpen) return;
		settingsOpen = false;
		try {
			if (allowed()) download();
			else change(State.PERMISSION);
		} catch (RuntimeException blocked) {
			change(State.BLOCKED);
		}
	}

	void download() {
		// The release is captured so that a later check replacing the field cannot change the
		// running download.
		UpdateFeed.Release target = release;
		progress = 0;
		change(State.DOWNLOADING);
		worker.execute(() -> {
			try {
				int submitted = feed.prepare(ui.getApplicationContext(), target,
						value -> ui.runOnUiThread(() -> setProgress(value)));
				ui.runOnUiThread(() -> submit(submitted));
			} catch (Exception error) {
				// Validation failures mean the package was rejected, so they show BLOCKED instead
				// of offering a retry.
				State failure = error instanceof UpdateFeed.Invalid ? State.BLOCKED : State.FAILED;
				ui.runOnUiThread(() -> {
					if (!ui.isDestroyed()) change(failure);
				});
			}
		});
	}

	/**
	 * When the app is no longer in the foreground or is finishing, the prepared session is
	 * abandoned and READY lets the user start again.
	 */
	void submit(int submitted) {
		if (!foreground || ui.isDestroyed() || ui.isFinishing()) {
			UpdateFeed.abandon(ui, submitted);
			if (!ui.isDestroyed()) change(State.READY);
			return;
		}
		session = submitted;
		change(State.INSTALLING);
		try {
			InstallStatus.submit(this, submitted);
		} catch (Exception error) {
			UpdateFeed.abandon(ui, submitted);
			finished(PackageInstaller.STATUS_FAILURE);
		}
	}

	void finished(int status) {
		session = -1;
		switch (status) {
			case PackageInstaller.STATUS_SUCCESS:
				change(State.HIDDEN);
				break;
			case PackageInstaller.STATUS_FAILURE_INVALID:
			case PackageInstaller.STATUS_FAILURE_BLOCKED:
				change(State.BLOCKED);
				break;
			// Aborted means the user declined the system dialog, so the update stays available.
			case PackageInstaller.STATUS_FAILURE_ABORTED:
				change(State.READY);
				break;
			default:
				change(State.FAILED);
				break;
		}
	}

	void bind() {
		slot = ui.put(ui.body, ui.column(), 0);
		slot.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		render();
	}

	/**
	 * Progress arriving after the state changed is dropped. At 100 the download is finished and
	 * prepare is still verifying and writing, hence the checking text.
	 */
	void setProgress(int value) {
		if (state != State.DOWNLOADING || ui.isDestroyed()) return;
		progress = value;
		if (percent != null) {
			percent.setText(value == 100 ? "APK prüfen …" : "Download  ·  " + value + " %");
			((LinearLayout.LayoutParams) fill.getLayoutParams()).weight = value;
			fill.requestLayout();
		}
	}

	void render() {
		if (slot == null) return;
		// percent and fill are cleared so that setProgress never touches views from an earlier
		// card.
		slot.removeAllViews();
		percent = null;
		fill = null;
		slot.setVisibility(state == State.HIDDEN ? View.GONE : View.VISIBLE);
		if (state == State.HIDDEN) return;
		// Only READY uses the wide layout with the button in the header; compact, chosen for a
		// width under 350 or a font scale above 1.12, moves it below.
		boolean wide = state == State.READY;
		boolean compact = Math.min(ui.width(), 580) < 350 ||
				ui.getResources().getConfiguration().fontScale > 1.12f;
		String icon = "shield_check";
		String action = "Erneut prüfen";
		String body = "";
		String title;
		switch (state) {
			case CHECKING:
				title = "Suche nach Updates …";
				icon = "refresh_cw";
				action = "";
				break;
			case CURRENT:
				title = "Alles aktuell";
				body = "Cally " + BuildConfig.VERSION_NAME;
				icon = "circle_check";
				action = "";
				break;
			case OFFLINE:
				title = "Prüfung fehlgeschlagen";
				body = "Prüfe deine Verbindung.";
				icon = "refresh_cw";
				break;
			case READY:
				title = "Update bereit";
				body = release.label();
				icon = "rocket";
				action = "Update";
				break;
			case PERMISSION:
				title = "Cally freigeben";
				body = "Erlaube Cally in den Einstellungen, Apps zu installieren. Bestätige das Update danach in Android.";
				action = "Einstellungen öffnen";
				break;
			case DOWNLOADING:
				title = "Cally " + release.version;
				icon = "download";
				action = "";
				break;
			case INSTALLING:
				title = "Update bestätigen";
				body = "Weiter im Android-Dialog";
				action = "";
				break;
			case FAILED:
				title = "Update fehlgeschlagen";
				body = "Prüfe Internet und freien Speicher.";
				icon = "refresh_cw";
				break;
			case BLOCKED:
				title = "Update gestoppt";
				body = "Das Paket konnte nicht geprüft oder von Android freigegeben werden. Deine Version bleibt erhalten.";
				icon = "shield_off";
				action = "";
				break;
			default:
				return;
		}
		LinearLayout card = ui.put(slot, ui.column(), 10);
		GradientDrawable surface = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				new int[] {0xff432973, 0xff29203f, 0xff221c30});
		surface.setCornerRadius(ui.dp(21));
		surface.setStroke(ui.dp(1), 0xff654b90);
		card.setBackground(surface);
		ui.pad(card, 12, 10, 5, 10);

		LinearLayout header = ui.put(card, ui.line(), 0);
		ImageView mark = ui.icon(icon, UI.INK, 23);
		GradientDrawable tile = new GradientDrawable(GradientDrawable.Orientation.BL_TR,
				new int[] {UI.THEMES[0], UI.GLOWS[0]});
		tile.setCornerRadius(ui.dp(14));
		mark.setBackground(tile);
		ui.pad(mark, 9, 9, 9, 9);
		header.addView(mark, ui.dp(42), ui.dp(42));
		LinearLayout copy = ui.flex(header, ui.column(), 10);
		ui.pad(copy, 0, 0, 4, 0);
		ui.label(copy, title, wide && ui.width() < 380 ? 16 : 17, UI.INK, 790, 0).setAccessibilityHeading(true);
		if (!body.isEmpty()) ui.label(copy, body, 13, 0xffded4f4, 490, 3);
		if (wide && !compact) button(header, action, true);
		// No close button while downloading or installing, matching dismiss, which ignores those
		// states.
		if (!busy()) {
			ImageView close = ui.icon("x", 0xffe6dcfc, 18);
			ui.pad(close, 15, 15, 15, 15);
			header.addView(ui.tap(close, "Hinweis schließen", this::dismiss), ui.dp(48), ui.dp(48));
		}
		if (!action.isEmpty() && (!wide || compact)) {
			LinearLayout actions = ui.put(card, ui.column(), 9);
			ui.pad(actions, 0, 0, 7, 2);
			button(actions, action, wide);
		}
		if (state == State.DOWNLOADING) {
			percent = ui.label(copy, "", 13, UI.LIME, 650, 2);
			LinearLayout track = ui.put(card, ui.line(), 10);
			((LinearLayout.LayoutParams) track.getLayoutParams()).rightMargin = ui.dp(7);
			track.setWeightSum(100);
			track.setBackground(ui.bg(UI.BG, 4));
			fill = new View(ui);
			fill.setBackground(ui.bg(UI.LIME, 4));
			track.addView(fill, new LinearLayout.LayoutParams(0, ui.dp(6), 0));
			// Reapplies the stored progress after a rebuild.
			setProgress(progress);
		}
	}

	/**
	 * install selects the download glyph and a version-specific accessibility label; otherwise the
	 * glyph follows the state.
	 */
	private void button(LinearLayout parent, String text, boolean install) {
		LinearLayout item = ui.put(parent, ui.line(), 0);
		item.setGravity(Gravity.CENTER);
		item.setMinimumHeight(ui.dp(48));
		ui.pad(item, 12, 7, 12, 7);
		GradientDrawable surface = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {0xffd5ff83, UI.LIME, 0xffaae847});
		surface.setCornerRadius(ui.dp(16));
		item.setBackground(surface);
		ui.glyph(item, install ? "download" : (state == State.PERMISSION ? "settings_2" : "refresh_cw"),
				UI.BG, 17);
		TextView label = ui.text(text, 15, UI.BG, 790);
		ui.pad(label, 6, 0, 0, 0);
		item.addView(label);
		ui.tap(item, install ? "Cally " + release.version + " aktualisieren" : text, this::action);
	}
}
