/*
 * Tests for guest play, the profile and the home screen, driven by taps. The guest helper goes
 * from the login screen into a new guest profile. The stored helper reads back what guest play
 * saved under "cally", and shows checks that every given text is on the screen. The tests cover a
 * restart, profile edits and a reset, designs unlocking by level, and the home screen after one
 * logged call.
 */
package de.mivatro.cally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 7 to 9: guest play, the profile and the home screen, as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/** From the login screen into a new guest profile. */
	static MainActivity guest(String name, String goal) {
		// A fresh launch opens on the login screen, where the guest option is offered.
		MainActivity app = Host.launch();
		Host.tap(app, "Lokal ohne Konto spielen");
		Host.type(app, "Spielername", name);
		Host.type(app, "Calls pro Tag", goal);
		Host.tap(app, "Spiel starten  ·  +20 XP");
		return app;
	}

	static JSONObject stored() throws Exception {
		// The read goes through a separate Vault on the application context, so it checks what the
		// app wrote to storage rather than the activity's fields.
		return new Vault(RuntimeEnvironment.getApplication()).read("cally");
	}

	static boolean shows(MainActivity app, String... texts) {
		// Every text must appear somewhere in the screen text, in any order; one missing text
		// gives false, and no texts at all gives true.
		for (String text : texts) if (!Host.screen(app).contains(text)) return false;
		return true;
	}

	@Test
	public void guestProfileIsKeptAcrossARestart() throws Exception {
		MainActivity app = guest("Mia", "3");
		assertEquals("Mia", stored().getString("name"));
		// The activity is destroyed before relaunching, so the profile shown afterwards must come
		// from storage.
		Host.controller.pause().stop().destroy();
		app = Host.launch();
		// 20 XP is the start bonus alone, and 0 / 3 shows that the goal survived with no calls
		// made.
		assertTrue(Host.screen(app), shows(app, "20 XP gesamt", "0 / 3 Calls"));
		Host.tap(app, "Profil");
		assertEquals("Mia", Host.field(app, "Spielername").getText().toString());
	}

	@Test
	public void profileChangesNameAndGoalShowsLicencesAndResets() throws Exception {
		MainActivity app = guest("Mia", "3");
		Host.tap(app, "Profil");
		Host.type(app, "Spielername", "Mia Sommer");
		Host.type(app, "Calls pro Tag", "12");
		Host.tap(app, "Profil speichern");
		assertTrue(shows(app, "0 / 12 Calls"));
		assertEquals(12, stored().getInt("goal"));
		Host.tap(app, "Profil");
		Host.tap(app, "Lizenzen");
		assertTrue(shows(app, "OkHttp", "Apache License"));
		Host.tap(app, "Zurück");
		Host.tap(app, "Spielstand zurücksetzen");
		Host.answer("Zurücksetzen");
		assertTrue(shows(app, "Dein Spielerprofil"));
		// The reset leaves the name as an empty string rather than removing the key.
		assertEquals("", stored().getString("name"));
	}

	@Test
	public void designsUnlockWithTheLevel() throws Exception {
		MainActivity app = guest("Mia", "3");
		Host.tap(app, "Level 1, 20 XP, Erfolge");
		Host.tap(app, "Lagune");
		assertEquals("Ab Level 2", Host.toast());
		// Six firms are added straight through save, with no form taps, so the XP passes the level
		// needed for Lagune; levels() then redraws the design list.
		for (int i = 0; i < 6; i++) app.save(root -> Game.update(root, "people", Vault.obj("id", Game.uuid(), "name", "Firma " + root.optJSONArray("people").length())));
		app.levels();
		Host.tap(app, "Lagune");
		// The choice is both stored as skin 1 and applied to the running activity as theme index
		// 1.
		assertEquals(1, stored().getInt("skin"));
		assertEquals(1, app.themeIndex);
	}

	@Test
	public void homeShowsXpStreakGoalRingMissionsAndTheLastCall() throws Exception {
		MainActivity app = guest("Mia", "2");
		Host.tap(app, "＋   Call eintragen");
		Host.type(app, "Kurzname (optional)", "Café am Markt");
		Host.tap(app, "Interesse");
		Host.tap(app, "4 von 5");
		Host.type(app, "Was machst du nächstes Mal besser?", "Früher nach dem Bedarf fragen");
		Host.tap(app, "Call speichern");
		// The call earns 30 XP on top of the 20-XP start bonus, which gives the 50 XP total
		// checked next.
		assertTrue(Host.screen(app), shows(app, "Call geschafft!", "+30 XP"));
		Host.tap(app, "Weiter  →");
		// With a goal of 2, one call shows 1 / 2 and leaves one to go.
		assertTrue(Host.screen(app), shows(app, " 1  ", "50 XP gesamt", "1 / 2 Calls", "Noch 1 bis zum Ziel.", "Letzter Call", "Café am Markt"));
		assertTrue(Host.find(app, "Besser als gestern Lerntipp notieren ✓") != null);
		Host.tap(app, "Level 1, 50 XP, Erfolge");
		assertTrue(Host.screen(app), shows(app, "Rookie  ·  Level 1", "50 XP  ·  1 Tage in Folge", "✓  Eisbrecher  ·  1/1", "Am Ball  ·  1/3"));
	}
}
