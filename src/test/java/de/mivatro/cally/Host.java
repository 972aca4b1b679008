/*
 * The host's part of a start under Robolectric: a secure, unlocked device with the key store
 * stand-in, MainActivity built through create/start/resume, and the biometric prompt or device
 * credential confirmed when the app's own lock screen asks for it.
 */
package de.mivatro.cally;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

final class Host {
	static ActivityController<MainActivity> controller;

	static MainActivity launch() {
		AndroidKeyStoreStandIn.install();
		try { StandIns.start(); } catch (Exception e) { throw new IllegalStateException(e); }
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.HIDE_OVERLAY_WINDOWS");
		PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID);
		installed.signingInfo = DevicePackages.archive(new File("target/cally.apk"), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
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
		credential(app, true);
	}

	/** The device's answer to the biometric prompt or credential screen that the app showed. */
	static void credential(Activity app, boolean passed) {
		if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
			if (passed) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
			else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Abgebrochen");
		} else {
			ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
			if (asked == null) throw new AssertionError("no credential prompt is showing");
			shadowOf(app).receiveResult(asked.intent, passed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		}
		idle();
	}

	/** Set by the start, whose device clock follows real time: the real time it has run up to. */
	static long clock;

	/** Runs what is due on the main looper, after advancing its clock to real time in the start. */
	static void idle() {
		if (clock == 0) { ShadowLooper.idleMainLooper(); return; }
		long now = System.currentTimeMillis();
		ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS);
		clock = now;
	}

	/** Lets the app's background work reply until the screen shows text. */
	static void await(Activity app, String text) {
		await(app, () -> screen(app).contains(text), "the screen never showed " + text);
	}

	static void await(Activity app, BooleanSupplier done, String failure) {
		for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end) throw new AssertionError(failure + "\n" + screen(app));
			idle();
			try { Thread.sleep(15); } catch (InterruptedException e) { throw new IllegalStateException(e); }
		}
	}

	static List<TextView> texts(View root) {
		List<TextView> out = new ArrayList<>();
		for (View view : views(root)) if (view instanceof TextView) out.add((TextView) view);
		return out;
	}

	static List<View> views(View root) {
		List<View> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View view, List<View> out) {
		if (view.getVisibility() != View.VISIBLE) return;
		out.add(view);
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
	}

	static String screen(Activity app) {
		StringBuilder out = new StringBuilder();
		for (TextView view : texts(app.getWindow().getDecorView())) if (view.getText().length() > 0) out.append(view.getText()).append('\n');
		return out.toString();
	}

	/** The view showing text, or else the one a screen reader names so (an icon button). */
	static View find(Activity app, String text) {
		List<View> all = views(app.getWindow().getDecorView());
		for (View view : all) if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		for (View view : all) if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) return view;
		throw new AssertionError("no view shows " + text + "\n" + screen(app));
	}

	/** Taps the view, or its nearest clickable parent, as a touch on it would. */
	static void tap(Activity app, String text) {
		View target = find(app, text);
		while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
		app.onUserInteraction();
		target.performClick();
		idle();
	}

	/** Types into the field that its label names. */
	static void type(Activity app, String label, String text) {
		EditText field = field(app, label);
		app.onUserInteraction();
		field.setText(text);
	}

	static EditText field(Activity app, String label) {
		for (View view : views(app.getWindow().getDecorView()))
			if (view instanceof EditText && label.equals(String.valueOf(view.getContentDescription()))) return (EditText) view;
		throw new AssertionError("no field " + label + "\n" + screen(app));
	}

	/** Taps the button of the dialog on top that shows text, or the list item of that text. */
	static void answer(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		for (Button button : buttons(dialog)) if (text.contentEquals(button.getText())) { button.performClick(); idle(); return; }
		CharSequence[] items = items(dialog);
		for (int i = 0; i < items.length; i++) if (text.contentEquals(items[i])) { shadowOf(dialog).clickOnItem(i); idle(); return; }
		throw new AssertionError("the dialog offers no " + text);
	}

	/** The dialog's visible buttons, from left to right. */
	static List<Button> buttons(AlertDialog dialog) {
		List<Button> out = new ArrayList<>();
		for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) {
			Button button = dialog.getButton(which);
			if (button != null && button.getVisibility() == View.VISIBLE) out.add(button);
		}
		return out;
	}

	/** The items of the dialog's list, none when it has no list. */
	static CharSequence[] items(AlertDialog dialog) {
		return dialog.getListView() == null ? new CharSequence[0] : shadowOf(dialog).getItems();
	}

	/**
	 * The browser's part of a ChatGPT sign-in: it opens the page that the app started, follows the
	 * sign-in server's redirect to the app's loopback address and that one's to the result page,
	 * and returns to the app through the page's link. changeState spoils the state first, as an
	 * old sign-in window would. Gives the result page.
	 */
	static String browse(MainActivity app, boolean changeState) throws Exception {
		Intent[] view = new Intent[1];
		await(app, () -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && Intent.ACTION_VIEW.equals(next.getAction()) && next.getDataString().startsWith("https://auth.openai.com/")) view[0] = next;
			return view[0] != null;
		}, "no browser was opened");
		controller.pause();
		URL callback = new URL(fetch(new URL(view[0].getDataString())).getHeaderField("Location"));
		if (changeState) {
			HttpURLConnection stale = fetch(new URL(callback.toString().replaceAll("state=[^&]*", "state=alt")));
			if (stale.getResponseCode() != 400) throw new AssertionError("a wrong state was taken");
		}
		HttpURLConnection status = fetch(new URL(callback, fetch(callback).getHeaderField("Location")));
		String page = new String(status.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher link = Pattern.compile("href='(zoningcally://[^']*)'").matcher(page);
		if (link.find()) controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1))));
		controller.resume();
		return page;
	}

	private static HttpURLConnection fetch(URL url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.getResponseCode();
		return connection;
	}

	/**
	 * The system's part once the app commits an install session: it asks the user through the
	 * confirmation screen, and when the app has opened that, it reports status.
	 */
	static void install(MainActivity app, int status) throws Exception {
		await(app, () -> DeviceInstaller.committed != null, "no session was committed");
		IntentSender receiver = DeviceInstaller.committed;
		DeviceInstaller.committed = null;
		receiver.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
			.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null);
		idle();
		Intent confirm = shadowOf(app).getNextStartedActivity();
		if (confirm == null || !"android.content.pm.action.CONFIRM_INSTALL".equals(confirm.getAction())) throw new AssertionError("the confirmation was not opened");
		receiver.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
		idle();
	}

	/** The last toast the app showed. */
	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
