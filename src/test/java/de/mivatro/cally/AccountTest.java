package de.mivatro.cally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 to 6 against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Test
	public void signUpWithTheMailedCodeReachesHome() throws Exception {
		MainActivity app = Cloud.signUp(Cloud.login("neu"));
		// Passing Host.screen as the message puts the whole screen text into the failure when
		// level or goal is missing.
		assertTrue(Host.screen(app), PlayerTest.shows(app, "Level 1", "0 / 4 Calls"));
	}

	@Test
	public void aRestartRestoresTheSessionAndItsState() throws Exception {
		MainActivity app = Cloud.signUp(Cloud.login("wieder"));
		// The activity must end before relaunching, so only one instance runs; the new one reaches
		// home without a login only if the session was kept on the device.
		Cloud.close();
		app = Host.launch();
		Host.await(app, "0 / 4 Calls");
		Host.tap(app, "Profil");
		assertEquals("Mia", Host.field(app, "Spielername").getText().toString());
		assertTrue(PlayerTest.shows(app, "Persönliches Konto"));
	}

	@Test
	public void theRecoveryKeyOpensTheStateOnASecondDevice() throws Exception {
		String login = Cloud.login("zwei");
		MainActivity app = Cloud.signUp(login);
		// Cloud.key is static and the next seal overwrites it, so it is read straight after this
		// sign-up.
		String key = Cloud.key;
		Host.await(app, "0 / 4 Calls");
		app = Cloud.secondDevice();
		Cloud.enter(app, login, false);
		Host.await(app, "Tresor öffnen");
		// The key is typed with a dash after four characters and the rest in lower case; reaching
		// home proves the app accepts that form of the key.
		Host.type(app, "Wiederherstellungsschlüssel", key.substring(0, 4) + "-" + key.substring(4).toLowerCase());
		Host.tap(app, "Entschlüsseln");
		Host.await(app, "0 / 4 Calls");
		Host.tap(app, "Profil");
		assertEquals("Mia", Host.field(app, "Spielername").getText().toString());
	}

	@Test
	public void signUpNeedsAnAddressAndFifteenCharactersAndTheRightCode() throws Exception {
		MainActivity app = Host.launch();
		Host.tap(app, "Neues Konto erstellen");
		Host.type(app, "E-Mail", Cloud.login("kurz"));
		// Trimmed, this is eight letters, a space and four characters, fourteen in all, so it is
		// refused although the padded text has eighteen.
		Host.type(app, "Passwort", "  vierzehn Zei.  ");
		Host.tap(app, "Registrieren  →");
		assertTrue(PlayerTest.shows(app, "E-Mail und mindestens 15 Zeichen für dein Passwort eingeben."));
		// Without an @ the address is refused even with a long enough password.
		Host.type(app, "E-Mail", "ohne-at.example");
		Host.type(app, "Passwort", Cloud.PASSWORD);
		Host.tap(app, "Registrieren  →");
		assertTrue(PlayerTest.shows(app, "E-Mail und mindestens 15 Zeichen für dein Passwort eingeben."));
		String login = Cloud.login("code");
		Host.type(app, "E-Mail", login);
		Host.tap(app, "Registrieren  →");
		Host.await(app, "Dein Code");
		// One more than the mailed code, wrapped by the modulo and padded to six digits (999999
		// becomes 000000), is always a well-formed code that differs from the real one.
		Host.type(app, "Einmalcode", String.format("%06d", (Integer.parseInt(Cloud.code(login)) + 1) % 1_000_000));
		Host.tap(app, "Bestätigen  →");
		Host.await(app, "Code ungültig oder abgelaufen. Bitte erneut anmelden.");
	}

	@Test
	public void loginChecksThePasswordLimitsTriesAndCanSetANewOne() throws Exception {
		String login = Cloud.login("login");
		MainActivity app = Cloud.signUp(login);
		Host.tap(app, "Profil");
		Host.tap(app, "Abmelden");
		Host.answer("Abmelden");
		Host.type(app, "E-Mail oder Benutzername", login);
		Host.type(app, "Passwort", "falsches Passwort 123");
		Host.tap(app, "Anmelden  →");
		Host.await(app, "Anmeldedaten prüfen.");
		// With the first wrong try this makes TRIES failures; waiting on app.signing is needed
		// because the error text from the first try is already on screen.
		for (int i = 1; i < BackendStandIn.TRIES; i++) { Host.tap(app, "Anmelden  →"); Host.await(app, () -> !app.signing, "no answer"); }
		Host.type(app, "Passwort", Cloud.PASSWORD);
		Host.tap(app, "Anmelden  →");
		// After that many failures even the right password is held back with the wait message.
		Host.await(app, "Bitte warte vor dem nächsten Versuch.");
		BackendStandIn.accounts.get(login).failures = 0;
		Host.tap(app, "Anmelden  →");
		Host.await(app, "Dein Code");
		Host.tap(app, "Passwort ändern");
		Host.type(app, "Einmalcode", Cloud.code(login));
		Host.type(app, "Neues Passwort", "zu kurz");
		Host.tap(app, "Bestätigen  →");
		assertTrue(PlayerTest.shows(app, "Das neue Passwort braucht mindestens 15 Zeichen."));
		Host.type(app, "Neues Passwort", "ein ganz neues Passwort 2027");
		Host.tap(app, "Bestätigen  →");
		Host.await(app, "0 / 4 Calls");
		// A fresh start with the new password getting a challenge shows the backend stored the
		// change.
		JSONObject challenge = new Api().post("start", Vault.obj("login", login, "password", "ein ganz neues Passwort 2027", "signup", false), "");
		assertTrue(challenge.has("challenge"));
	}

	@Test
	public void aWrongKeyCopyOrRecoveryKeyIsRefused() throws Exception {
		String login = Cloud.login("schluessel");
		MainActivity app = Host.launch();
		Cloud.enter(app, login, true);
		Host.await(app, "Dein Tresor");
		Host.tap(app, "Schlüssel erstellen");
		Host.tap(app, "Ich habe ihn gesichert");
		// A key other than the one shown must be refused as a wrong copy.
		Host.type(app, "Wiederherstellungsschlüssel", SealedGame.create());
		Host.tap(app, "Tresor aktivieren");
		assertTrue(PlayerTest.shows(app, "Die Kopie stimmt noch nicht. Bitte alle Gruppen prüfen."));
		Host.tap(app, "Abbrechen und abmelden");
		app = Cloud.signUp(Cloud.login("schluessel2"));
		String uid = app.uid;
		MainActivity second = Cloud.secondDevice();
		second.login(false);
		Cloud.enter(second, BackendStandIn.accounts.values().stream().filter(a -> a.uid.equals(uid)).findFirst().get().login, false);
		Host.await(second, "Tresor öffnen");
		Host.type(second, "Wiederherstellungsschlüssel", SealedGame.create());
		Host.tap(second, "Entschlüsseln");
		assertTrue(PlayerTest.shows(second, "Schlüssel oder Sicherung ungültig. Es wurde nichts überschrieben.", "Tresor öffnen"));
		// No cipher was set up, so nothing was decrypted or overwritten.
		assertNull(second.cipher);
	}

	@Test
	public void anExpiredOrRevokedSessionReturnsToTheLogin() throws Exception {
		String login = Cloud.login("ablauf");
		MainActivity app = Cloud.signUp(login);
		String uid = app.uid;
		// A logout sent with a second session's token; the app's next sync must then find its own
		// session ended.
		new Api().post("logout", Vault.obj(), Cloud.otherSession(login).getString("token"));
		Host.tap(app, "Profil");
		Host.tap(app, "Jetzt abgleichen");
		Host.await(app, "Willkommen zurück");
		assertEquals("Sitzung beendet. Melde dich erneut an. Lokale Änderungen bleiben erhalten.", Host.toast());
		Cloud.close();
		// The stored session's expiry is one second in the past, so the next launch must ask for a
		// new login instead of using it.
		new Vault(RuntimeEnvironment.getApplication()).write("session", Vault.obj("uid", uid, "token", "alt", "protocol", 2, "expires", System.currentTimeMillis() / 1000 - 1));
		MainActivity again = Host.launch();
		assertTrue(PlayerTest.shows(again, "Willkommen zurück", "Bitte neu anmelden. Dein bisheriger Spielstand bleibt auf dem Gerät."));
	}
}
