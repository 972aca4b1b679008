package de.mivatro.cally;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A user's way into an account against the backend stand-in, as the screens ask for it. */
final class Cloud {
	static final String PASSWORD = "ein langes Passwort 2026";
	/** The recovery key that the last setup showed. */
	static String key;

	static {
		// Only this login is the stand-in's admin, whichever test signs up first.
		System.setProperty("cally.backend.admin", "chefin@cally.test");
	}

	/** Another device of the same user, signed in through the app's Api. */
	static org.json.JSONObject otherSession(String login) throws Exception {
		Api api = new Api();
		org.json.JSONObject challenge = api.post("start", Vault.obj("login", login, "password", PASSWORD, "signup", false), "");
		return api.post("confirm", Vault.obj("challenge", challenge.getString("challenge"), "code", code(login), "replacement", ""), "");
	}

	/** The newest code that the stand-in mailed to login. */
	static String code(String login) throws Exception {
		String mail = Files.readString(Path.of(System.getProperty("cally.mail")), StandardCharsets.UTF_8);
		Matcher match = Pattern.compile("An: " + Pattern.quote(login) + "\\n[^\\n]*\\nCode: ([0-9]{6})").matcher(mail);
		String code = null;
		while (match.find()) code = match.group(1);
		return code;
	}

	/** From the login screen: log in or sign up and confirm the mailed code. */
	static void enter(MainActivity app, String login, boolean signup) throws Exception {
		if (signup) Host.tap(app, "Neues Konto erstellen");
		Host.type(app, signup ? "E-Mail" : "E-Mail oder Benutzername", login);
		Host.type(app, "Passwort", PASSWORD);
		Host.tap(app, signup ? "Registrieren  →" : "Anmelden  →");
		Host.await(app, "Dein Code");
		Host.type(app, "Einmalcode", code(login));
		Host.tap(app, "Bestätigen  →");
	}

	/** Creates the recovery key, confirms the copy and waits for the first profile screen. */
	static void seal(MainActivity app) {
		Host.await(app, "Dein Tresor");
		Host.tap(app, "Schlüssel erstellen");
		Matcher shown = Pattern.compile("([A-Z2-9]{4}  ){3}[A-Z2-9]{4}\\n([A-Z2-9]{4}  ){3}[A-Z2-9]{4}").matcher(Host.screen(app));
		shown.find();
		key = shown.group().replaceAll("\\s", "");
		Host.tap(app, "Ich habe ihn gesichert");
		Host.type(app, "Wiederherstellungsschlüssel", key);
		Host.tap(app, "Tresor aktivieren");
		Host.await(app, "Dein Spielerprofil");
	}

	/** A new account from the start to the home screen. */
	static MainActivity signUp(String login) throws Exception {
		MainActivity app = Host.launch();
		enter(app, login, true);
		seal(app);
		Host.type(app, "Spielername", "Mia");
		Host.type(app, "Calls pro Tag", "4");
		Host.tap(app, "Spiel starten  ·  +20 XP");
		synced(app);
		return app;
	}

	/** Lets the debounced upload run and waits until the server has confirmed every change. */
	static void synced(MainActivity app) {
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Host.await(app, () -> !app.syncing && !app.dirty, "the upload was never confirmed: " + app.syncText);
	}

	/** Ends the activity, as when the user leaves the app. */
	static void close() {
		Host.controller.pause().stop().destroy();
	}

	/** The same user on a second device: the app installed fresh, with its own key store. */
	static MainActivity secondDevice() {
		close();
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		for (java.io.File file : context.getNoBackupFilesDir().listFiles()) file.delete();
		for (String database : context.databaseList()) context.deleteDatabase(database);
		AndroidKeyStoreStandIn.KEYS.clear();
		return Host.launch();
	}

	static String login(String name) {
		return name + "-" + StandIns.random(4) + "@cally.test";
	}
}
