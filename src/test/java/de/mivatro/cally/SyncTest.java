package de.mivatro.cally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the encrypted game state kept in step with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	static void addFirm(MainActivity app, String name) {
		Host.tap(app, "Kunden");
		CustomersTest.addFirm(app, name, "", "");
		Host.tap(app, "Weiter  →");
		Host.tap(app, "Zurück");
	}

	/** What the server holds, opened with the key as another device of the user would. */
	static JSONObject serverState(String uid, String token) throws Exception {
		// The sync request is sent with revision -1, and the answer is opened with Cloud.key for
		// this uid.
		return new SealedGame(uid, Cloud.key).open(new Api().post("sync", Vault.obj("rev", -1), token));
	}

	/**
	 * The user's tablet uploads another name while this device adds a firm; gives the tablet's
	 * session once this device's upload was answered 409 and the choice is shown.
	 */
	static JSONObject conflict(MainActivity app, String login) throws Exception {
		JSONObject tablet = Cloud.otherSession(login);
		// The tablet's state starts as a copy, so renaming it leaves the app's own game untouched.
		JSONObject theirs = Vault.copy(app.game);
		Game.set(theirs, "name", "Mia vom Tablet");
		// The tablet uploads at the app's current revision, so the device's next upload from that
		// same revision is answered 409.
		new Api().post("sync", new SealedGame(app.uid, Cloud.key).pack(theirs, app.revision), tablet.getString("token"));
		addFirm(app, "Radhaus Köln");
		// Advancing the main looper by a second lets the app's delayed upload run.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Host.await(app, () -> "Stand auswählen".equals(app.syncText), "no conflict shown: " + app.syncText);
		return tablet;
	}

	@Test
	public void aConflictingUploadIsAnswered409AndTheUserChooses() throws Exception {
		String login = Cloud.login("sync");
		MainActivity app = Cloud.signUp(login);
		long rev = app.revision;
		JSONObject tablet = conflict(app, login);
		Host.answer("Dieses Gerät");
		Cloud.synced(app);
		// Two revisions are added: one for the tablet's upload and one for this device's state,
		// uploaded after it was chosen.
		assertEquals(rev + 2, app.revision);
		JSONObject server = serverState(app.uid, tablet.getString("token"));
		assertEquals("Mia", server.getString("name"));
		assertEquals("Radhaus Köln", server.getJSONArray("people").getJSONObject(0).getString("name"));
	}

	@Test
	public void offlinePlayIsCaughtUpLater() throws Exception {
		String login = Cloud.login("offline");
		MainActivity app = Cloud.signUp(login);
		long rev = app.revision;
		Cloud.close();
		// With the backend stopped, the relaunch must work from the local copy only.
		BackendStandIn.stop();
		try {
			MainActivity offline = Host.launch();
			Host.await(offline, "0 / 4 Calls");
			assertEquals("Offline · lokal gespeichert", offline.syncText);
			addFirm(offline, "Velo Nord");
			org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
			Host.await(offline, () -> !offline.syncing && "Offline · lokal gespeichert".equals(offline.syncText), "not offline: " + offline.syncText);
			assertTrue(offline.dirty);
			BackendStandIn.start();
			Host.tap(offline, "Heute");
			Host.tap(offline, "Profil");
			Host.tap(offline, "Jetzt abgleichen");
			Cloud.synced(offline);
			// Only one upload, the caught-up one, adds a revision.
			assertEquals(rev + 1, offline.revision);
			assertEquals("Synchronisiert · Ende-zu-Ende", offline.syncText);
			assertEquals("Velo Nord", serverState(offline.uid, offline.token()).getJSONArray("people").getJSONObject(0).getString("name"));
		} finally {
			// The backend is restarted even if an assertion fails, so later tests find it running.
			BackendStandIn.start();
		}
	}

	@Test
	public void theServerStateCanBeChosenInstead() throws Exception {
		String login = Cloud.login("server");
		MainActivity app = Cloud.signUp(login);
		conflict(app, login);
		Host.answer("Server");
		assertEquals("Mia vom Tablet", app.game.getString("name"));
		assertEquals(0, app.game.getJSONArray("people").length());
		// Choosing the server's state leaves nothing pending to upload.
		assertTrue(!app.dirty && PlayerTest.shows(app, "M\n"));
	}
}
