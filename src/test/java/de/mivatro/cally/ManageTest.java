package de.mivatro.cally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: sessions, admin figures, removal, logout and the guest import, from the profile. */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {
	/** Whether the backend still takes the session's token. */
	static boolean live(String token) throws Exception {
		// Posting to devices with revokeOthers false works as a harmless probe: a success means
		// the token is still accepted and a 401 means it is not. Any other failure is rethrown, so
		// a broken backend is not mistaken for an ended session.
		try { new Api().post("devices", Vault.obj("revokeOthers", false), token); return true; }
		catch (Api.Failure failure) { if (failure.status == 401) return false; throw failure; }
	}

	/** Waits until the backend no longer takes the token, as the app ends it in the background. */
	static void ended(MainActivity app, String token) {
		// An exception inside the condition counts as still live, so a passing error keeps the
		// wait going until Host.await gives up with the message "session still live".
		Host.await(app, () -> { try { return !live(token); } catch (Exception e) { return false; } }, "session still live");
	}

	@Test
	public void sessionsAreListedAndTheOthersRevoked() throws Exception {
		String login = Cloud.login("sitzung");
		MainActivity app = Cloud.signUp(login);
		// A second session for the same login stands in for another device; its token must be
		// revoked while the app's own token stays valid.
		String tablet = Cloud.otherSession(login).getString("token");
		Host.tap(app, "Profil");
		Host.tap(app, "Aktive Sitzungen");
		// Waiting for the expiry label lets the session list arrive from the backend before its
		// entries are checked.
		Host.await(app, "Gültig bis");
		assertTrue(PlayerTest.shows(app, "Dieses Gerät", "Weitere Sitzung"));
		Host.tap(app, "Andere Sitzungen beenden");
		Host.answer("Beenden");
		Host.await(app, "Keine weiteren Sitzungen aktiv.");
		assertFalse(PlayerTest.shows(app, "Weitere Sitzung"));
		// Both sides are checked: the other session is refused and this device's session still
		// works.
		assertFalse(live(tablet));
		assertTrue(live(app.token()));
	}

	@Test
	public void theAdminSeesTheFigures() throws Exception {
		MainActivity app = Cloud.signUp("chefin@cally.test");
		Host.tap(app, "Profil");
		assertTrue(PlayerTest.shows(app, "Admin"));
		Host.tap(app, "Admin-Übersicht");
		// The figures appear in a dialog only after the backend answers, so the test waits for any
		// alert dialog before reading its message.
		Host.await(app, () -> ShadowAlertDialog.getLatestAlertDialog() != null, "no figures");
		String figures = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(figures, figures.matches("[0-9]+ Konten\\n[0-9]+ mit Serversicherung"));
		assertEquals(BackendStandIn.count(false) + " Konten\n" + BackendStandIn.count(true) + " mit Serversicherung", figures);
	}

	@Test
	public void thisDevicesCopyIsRemovedAndItsSessionEnded() throws Exception {
		MainActivity app = Cloud.signUp(Cloud.login("kopie"));
		// The uid and token are taken before the removal, so the checks below can name the removed
		// profile and probe its session.
		String uid = app.uid, token = app.token();
		Host.tap(app, "Profil");
		Host.tap(app, "Gerätekopie entfernen");
		Host.type(app, "Zur Bestätigung LÖSCHEN eingeben", "LÖSCHEN");
		Host.tap(app, "Auf diesem Gerät löschen");
		assertTrue(PlayerTest.shows(app, "Willkommen zurück"));
		assertEquals("Lokale Kopie entfernt.", Host.toast());
		// Both per-user entries, the profile and the safe, are keyed by the uid and must be gone.
		assertNull(app.disk.read("profile" + uid));
		assertNull(app.disk.read("safe" + uid));
		ended(app, token);
	}

	@Test
	public void theAccountIsDeletedWithItsPassword() throws Exception {
		String login = Cloud.login("weg");
		MainActivity app = Cloud.signUp(login);
		Host.tap(app, "Profil");
		Host.tap(app, "Konto löschen");
		Host.type(app, "Passwort", Cloud.PASSWORD);
		Host.type(app, "Zur Bestätigung LÖSCHEN eingeben", "LÖSCHEN");
		Host.tap(app, "Konto endgültig löschen");
		Host.await(app, "Willkommen zurück");
		assertEquals("Konto und lokale Kopie gelöscht.", Host.toast());
		// Signing in again with the same login and password must end on the credentials hint,
		// which shows the account is gone on the backend too.
		Host.type(app, "E-Mail oder Benutzername", login);
		Host.type(app, "Passwort", Cloud.PASSWORD);
		Host.tap(app, "Anmelden  →");
		Host.await(app, "Anmeldedaten prüfen.");
	}

	@Test
	public void logoutEndsTheSessions() throws Exception {
		MainActivity app = Cloud.signUp(Cloud.login("tschuess"));
		String token = app.token();
		Host.tap(app, "Profil");
		Host.tap(app, "Abmelden");
		Host.answer("Abmelden");
		assertTrue(PlayerTest.shows(app, "Willkommen zurück"));
		ended(app, token);
		// A fresh launch after closing must again open on the login screen, so the signed-out
		// state outlasts a restart.
		Cloud.close();
		assertTrue(PlayerTest.shows(Host.launch(), "Willkommen zurück"));
	}

	@Test
	public void theGuestProfileIsImportedIntoTheAccount() throws Exception {
		MainActivity app = PlayerTest.guest("Gast Mia", "3");
		Host.tap(app, "Kunden");
		CustomersTest.addFirm(app, "Radhaus Köln", "", "");
		Host.tap(app, "Weiter  →");
		Host.tap(app, "Zurück");
		Host.tap(app, "Heute");
		Host.tap(app, "Profil");
		Host.tap(app, "Anmelden oder registrieren");
		Cloud.enter(app, Cloud.login("gast"), true);
		Cloud.seal(app);
		Host.tap(app, "Lokalen Spielstand übernehmen");
		Host.answer("Übernehmen");
		Cloud.synced(app);
		// 35 XP is 20 for starting the guest game plus 15 for the saved firm, so the guest's
		// progress was carried into the account.
		assertTrue(Host.screen(app), PlayerTest.shows(app, "35 XP gesamt"));
		// The guest entry in local storage is gone after the import.
		assertNull(PlayerTest.stored());
		JSONObject server = SyncTest.serverState(app.uid, app.token());
		assertEquals("Gast Mia", server.getString("name"));
		// The server copy, opened with the user's key, holds the guest's name and exactly the one
		// firm.
		assertEquals(1, server.getJSONArray("people").length());
	}
}
