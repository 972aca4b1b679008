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
 */
package de.mivatro.cally;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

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
		show(app);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			String command = line.trim(), rest = command.contains(" ") ? command.substring(command.indexOf(' ') + 1).trim() : "";
			if (command.isEmpty()) continue;
			System.out.println("> " + command);
			try {
				switch (command.split(" ")[0]) {
					case "tap" -> Host.tap(app, rest);
					case "type" -> Host.type(app, rest.substring(0, rest.indexOf(" = ")), rest.substring(rest.indexOf(" = ") + 3));
					case "answer" -> Host.answer(rest);
					case "date" -> CustomersTest.pickDate(LocalDate.parse(rest));
					case "browse" -> Host.browse(app, false);
					case "allow" -> {
						ShadowActivity.IntentForResult settings = shadowOf(app).getNextStartedActivityForResult();
						shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
						shadowOf(app).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
					}
					case "install" -> { Host.install(app, PackageInstaller.STATUS_SUCCESS); System.out.println("[Android] Update installiert."); }
					case "wait" -> Host.await(app, rest);
					case "back" -> app.onBackPressed();
					default -> System.out.println("Unbekannter Befehl: " + command);
				}
			} catch (Exception | AssertionError failed) {
				System.out.println("! " + failed.getMessage());
			}
			Host.idle();
			show(app);
		}
	}

	static void show(MainActivity app) throws Exception {
		System.out.println(Host.screen(app));
		if (Host.toast() != null) System.out.println("[Hinweis] " + Host.toast());
		View root = app.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}
}
