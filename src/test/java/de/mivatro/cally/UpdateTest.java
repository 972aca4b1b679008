/*
 * Drives the in-app update through the UI under Robolectric. checked builds a guest's activity,
 * taps the profile's update check and waits for its verdict. update grants the install permission,
 * taps Update and waits out the download, and Host.install then hands in the installer's status.
 * feed copies an apk into a new temp folder and points cally.feed at it, and feedBack restores the
 * value read at class load after every test.
 */
package de.mivatro.cally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 15: the in-app update against the feed stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * Read once at class load, before any test repoints the property, so it keeps the run's own
	 * feed for feedBack.
	 */
	static final String FEED = System.getProperty("cally.feed");

	@After
	public void feedBack() {
		System.setProperty("cally.feed", FEED);
	}

	/** A feed folder of its own, holding a copy of apk under name. */
	static Path feed(String apk, String name) throws Exception {
		Path folder = Files.createTempDirectory("feed");
		// Copying, rather than pointing at target/feed, lets a test alter or rename the apk
		// without touching the feed other tests use.
		Files.copy(Path.of(apk), folder.resolve(name));
		System.setProperty("cally.feed", folder.toString());
		return folder.resolve(name);
	}

	static MainActivity checked(String shows) {
		MainActivity app = PlayerTest.guest("Mia", "3");
		Host.tap(app, "Profil");
		Host.tap(app, "Nach Updates suchen");
		Host.await(app, shows);
		return app;
	}

	/** Taps Update with the install permission given, and waits for the state that follows the download. */
	static void update(MainActivity app) {
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		Host.tap(app, "Update");
		// The wait ends once the controller is no longer busy or has reached INSTALLING; the
		// installer's result is delivered afterwards with Host.install.
		Host.await(app, () -> !app.updates.busy() || app.updates.state == Updates.State.INSTALLING, "still downloading");
	}

	@Test
	public void aNewerReleaseIsDownloadedVerifiedAndInstalled() throws Exception {
		MainActivity app = checked("Update bereit");
		assertTrue(PlayerTest.shows(app, "v1.3.1  ·  "));
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
		Host.tap(app, "Update");
		Host.await(app, "Cally freigeben");
		Host.tap(app, "Einstellungen öffnen");
		ShadowActivity.IntentForResult settings = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
		// The permission is granted before the settings screen returns RESULT_CANCELED, and the
		// flow still reaches "Update bestätigen", so the app goes by the package manager's answer,
		// not the result code.
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		shadowOf(app).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		Host.await(app, "Update bestätigen");
		Host.install(app, PackageInstaller.STATUS_SUCCESS);
		assertEquals(Updates.State.HIDDEN, app.updates.state);
		assertTrue(!PlayerTest.shows(app, "Update bestätigen") && !PlayerTest.shows(app, "Update bereit"));
	}

	@Test
	public void aFileThatDoesNotMatchItsHashIsRefused() throws Exception {
		Path apk = feed("target/feed/Cally-1.3.1.apk", "Cally-1.3.1.apk");
		MainActivity app = checked("Update bereit");
		// Flips the lowest bit of the byte at offset 100 of the copy, e.g. 0x50 becomes 0x51; name
		// and length stay the same, so only the hash differs.
		try (RandomAccessFile file = new RandomAccessFile(apk.toFile(), "rw")) { file.seek(100); int b = file.read(); file.seek(100); file.write(b ^ 1); }
		update(app);
		// Host.screen(app) is the failure message, so a failing run prints what the screen showed.
		assertTrue(Host.screen(app), PlayerTest.shows(app, "Update gestoppt"));
		assertEquals(Updates.State.BLOCKED, app.updates.state);
	}

	@Test
	public void theInstalledVersionIsNotOffered() throws Exception {
		// The build's own apk, named as version 1.3.0, must give "Alles aktuell" and no offer.
		feed("target/cally.apk", "Cally-1.3.0.apk");
		MainActivity app = checked("Alles aktuell");
		assertTrue(!PlayerTest.shows(app, "Update bereit"));
	}

	@Test
	public void aFailedInstallIsReported() throws Exception {
		MainActivity app = checked("Update bereit");
		update(app);
		Host.install(app, PackageInstaller.STATUS_FAILURE);
		assertTrue(PlayerTest.shows(app, "Update fehlgeschlagen", "Erneut prüfen"));
	}

	@Test
	public void aReleaseForAnotherPackageAnOlderSystemOrWithLooseTypesIsInvalid() throws Exception {
		JSONObject good = Vault.obj("packageName", "de.mivatro.cally", "versionName", "1.3.1", "versionCode", 7, "size", 1000, "sha256", "ab".repeat(32), "minSdk", 28);
		// versionCode 7 is above the 6 passed in, and minSdk 28 is at most 35, so this release
		// counts as newer.
		assertTrue(new UpdateFeed.Release(good).newer(6, 35));
		// Each pair changes one field: another package, minSdk 27, versionCode as a string, an
		// upper-case digest, or a size one past UpdateFeed.LIMIT.
		for (Object[] change : new Object[][] {{"packageName", "de.mivatro.other"}, {"minSdk", 27}, {"versionCode", "7"}, {"sha256", "AB".repeat(32)}, {"size", UpdateFeed.LIMIT + 1}}) {
			// Each case edits a copy, so good stays intact for the next pair.
			JSONObject bad = Vault.copy(good).put((String) change[0], change[1]);
			// AssertionError is not an Invalid, so it escapes the catch and fails the test, naming
			// the field that was accepted.
			try { new UpdateFeed.Release(bad); throw new AssertionError("taken: " + change[0]); }
			catch (UpdateFeed.Invalid refused) { }
		}
	}
}
