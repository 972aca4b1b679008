/*
 * The start: runs MainActivity on Robolectric as its host (Host does the device's part) with the
 * stand-ins of stubs/, prints the texts on the screen and writes a screenshot to
 * target/screen.png. Lines on standard input are the user's touches, one each, and the screen is
 * printed and shot again after each:
 *   tap <text>            taps what shows the text (or what a screen reader names so)
 *   type <field> = <text> types into the field that the label names
 *   answer <button>       taps a button or list item of the dialog on top
 *   date <yyyy-mm-dd>     picks the date in the open date picker
 *   browse                the browser's part of a ChatGPT sign-in, back to the app
 *   allow                 allows installs in the settings screen that the app opened, and returns
 *   install               confirms the install in the system's dialog
 *   wait <text>           waits until the screen shows the text
 *   back                  the back key
 *   pass                  the device's biometric or credential prompt that the app showed passes
 *   fail                  that prompt fails (the user cancels it)
 *   screenoff             the screen goes off
 * The device's clock follows real time: what the app has posted with a delay runs when it is due.
 * A dialog that is showing is printed after the screen with a field's error, a hint (toast) once
 * after its command.
 */
package de.mivatro.cally;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		MainActivity app = Host.launch();
		Host.clock = System.currentTimeMillis();
		show(app);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			String command = line.trim(), rest = command.contains(" ") ? command.substring(command.indexOf(' ') + 1).trim() : "";
			if (command.isEmpty()) continue;
			System.out.println("> " + command);
			Host.idle();
			try {
				switch (command.split(" ")[0]) {
					case "tap" -> Host.tap(app, rest);
					case "type" -> Host.type(app, rest.substring(0, rest.indexOf(" =")), rest.substring(rest.indexOf(" =") + 2).replaceFirst("^ ", ""));
					case "answer" -> Host.answer(rest);
					case "date" -> CustomersTest.pickDate(LocalDate.parse(rest));
					case "browse" -> Host.browse(app, false);
					case "allow" -> {
						ShadowActivity.IntentForResult settings = shadowOf(app).getNextStartedActivityForResult();
						shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
						shadowOf(app).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
					}
					case "install" -> { Host.install(app, PackageInstaller.STATUS_SUCCESS); System.out.println("[Android] Update installiert."); }
					case "wait" -> Host.await(app, () -> (Host.screen(app) + dialog()).contains(rest), "the screen never showed " + rest);
					case "back" -> { app.onUserInteraction(); app.onBackPressed(); }
					case "pass" -> Host.credential(app, true);
					case "fail" -> Host.credential(app, false);
					case "screenoff" -> app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
					default -> System.out.println("Unbekannter Befehl: " + command);
				}
			} catch (Exception | AssertionError failed) {
				System.out.println("! " + failed.getMessage());
			}
			Host.idle();
			show(app);
		}
	}

	/** The dialog that is showing: its title, message, list items and buttons, marked as a dialog. */
	static String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) return "";
		ShadowAlertDialog shown = shadowOf(dialog);
		StringBuilder out = new StringBuilder("[Dialog] ").append(shown.getTitle() == null ? "" : shown.getTitle()).append('\n');
		if (shown.getMessage() != null) out.append(shown.getMessage()).append('\n');
		for (CharSequence item : Host.items(dialog)) out.append("- ").append(item).append('\n');
		for (Button button : Host.buttons(dialog)) out.append('[').append(button.getText()).append("]\n");
		return out.toString();
	}

	static void show(MainActivity app) throws Exception {
		System.out.println(Host.screen(app));
		View root = app.getWindow().getDecorView();
		for (TextView field : Host.texts(root)) if (field.getError() != null) System.out.println("[Fehler] " + field.getError());
		System.out.print(dialog());
		if (Host.toast() != null) System.out.println("[Hinweis] " + Host.toast());
		ShadowToast.reset();
		Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}
}
