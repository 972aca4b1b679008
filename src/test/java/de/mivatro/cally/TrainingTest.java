/*
 * Tests for the training drill and the pasted search answer. Scenes are read from app.scenes,
 * where each scene holds a title, an intro and its rounds. choose uses each round's good and
 * weaker answers to find which option, A or B, to tap. The first two tests play a scene and check
 * the XP and the stored run. The last two paste a search answer and check which hits are kept, and
 * how a kept hit flows into the customer form and then into storage.
 */
package de.mivatro.cally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13 and the local part of job 14: the training drill and the pasted search answer. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
	/** Taps option A or B: the one that shows the scene's good answer, or the other one. */
	static void choose(MainActivity app, int scene, int round, boolean right) {
		// In a scene, index 3 holds the rounds; in a round, index 1 is the good answer, index 2
		// the other one and index 3 the better answer shown after a miss.
		String good = app.scenes.optJSONArray(scene).optJSONArray(3).optJSONArray(round).optString(1);
		boolean aIsGood = Host.screen(app).contains("A    " + good);
		// The letter is picked by which option shows the good answer, so the order of options does
		// not matter. For example, if right is false and A shows the good answer, "B    " is
		// tapped with the other answer.
		Host.tap(app, (aIsGood == right ? "A    " : "B    ") + app.scenes.optJSONArray(scene).optJSONArray(3).optJSONArray(round).optString(right ? 1 : 2));
	}

	@Test
	public void aSceneIsPlayedThroughTwoRoundsForXp() throws Exception {
		MainActivity app = PlayerTest.guest("Mia", "3");
		Host.tap(app, "Training");
		// Scene 2 is used: its title is at index 1 and its intro at index 2.
		String title = app.scenes.optJSONArray(2).optString(1);
		Host.tap(app, title);
		assertTrue(PlayerTest.shows(app, "Runde 1 / 2", app.scenes.optJSONArray(2).optString(2)));
		choose(app, 2, 0, true);
		assertTrue(PlayerTest.shows(app, "Genau richtig!"));
		Host.tap(app, "Nächste Runde");
		assertTrue(PlayerTest.shows(app, "Runde 2 / 2"));
		choose(app, 2, 1, true);
		Host.tap(app, "Training abschließen");
		// Two rounds solved directly give 20 XP.
		assertTrue(Host.screen(app), PlayerTest.shows(app, "Training geschafft!", "+20 XP", "2 von 2 Situationen direkt gelöst."));
		JSONObject run = PlayerTest.stored().getJSONArray("runs").getJSONObject(0);
		// The run is stored with the scene index as its id.
		assertEquals(2, run.getInt("id"));
		assertEquals(20, run.getInt("xp"));
		Host.tap(app, "Weiter  →");
		assertTrue(Host.find(app, "Einwand " + title + " ✓") != null);
	}

	@Test
	public void aWrongAnswerShowsTheBetterOneAndEarnsFifteen() throws Exception {
		MainActivity app = PlayerTest.guest("Mia", "3");
		Host.tap(app, "Training");
		Host.tap(app, app.scenes.optJSONArray(0).optString(1));
		choose(app, 0, 0, false);
		// After a miss, the round's better answer is shown.
		assertTrue(PlayerTest.shows(app, "Besser geht’s so", app.scenes.optJSONArray(0).optJSONArray(3).optJSONArray(0).optString(3)));
		Host.tap(app, "Nächste Runde");
		choose(app, 0, 1, true);
		Host.tap(app, "Training abschließen");
		// One miss out of two rounds lowers the reward to 15 XP and leaves 1 hit.
		assertTrue(PlayerTest.shows(app, "+15 XP", "1 von 2 Situationen direkt gelöst."));
		assertEquals(1, PlayerTest.stored().getJSONArray("runs").getJSONObject(0).getInt("hits"));
	}

	@Test
	public void aSharedSearchsPastedAnswerIsTakenIntoTheCustomers() throws Exception {
		MainActivity app = PlayerTest.guest("Mia", "3");
		Host.tap(app, "Kunden");
		Host.tap(app, "Mit ChatGPT suchen");
		assertTrue(PlayerTest.shows(app, "Sign in with ChatGPT"));
		Host.type(app, "Suchauftrag", "Fahrradläden in Köln");
		Host.tap(app, "Suchauftrag teilen");
		Intent chooser = shadowOf(app).getNextStartedActivity();
		// Sharing goes through a chooser, whose EXTRA_INTENT holds the actual text share.
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("Suchauftrag: Fahrradläden in Köln"));
		// The answer starts with prose before the JSON array, so parsing has to find the array
		// inside the text.
		Host.type(app, "Antwort", "Hier die Treffer:\n[{\"name\":\"Radhaus Köln\",\"phone\":\"0221 12345\",\"url\":\"https://radhaus.example.de/kontakt\",\"note\":\"Köln-Ehrenfeld, Werkstatt\"}]");
		Host.tap(app, "Treffer prüfen");
		assertTrue(Host.screen(app), PlayerTest.shows(app, "Treffer prüfen", "Radhaus Köln", "Köln-Ehrenfeld, Werkstatt\n0221 12345", "radhaus.example.de ↗"));
		Host.tap(app, "In Kundendatei übernehmen");
		// The hit's URL is carried into the firm form's source field.
		assertEquals("https://radhaus.example.de/kontakt", Host.field(app, "Quelle / Website").getText().toString());
		Host.tap(app, "Firma speichern  ·  +15 XP");
		JSONObject firm = PlayerTest.stored().getJSONArray("people").getJSONObject(0);
		assertEquals("Radhaus Köln", firm.getString("name"));
		assertEquals("Köln-Ehrenfeld, Werkstatt", firm.getString("note"));
	}

	@Test
	public void parseKeepsAtMostThreeHitsWithAnHttpsSourceAndRefusesTheRest() throws Exception {
		MainActivity app = PlayerTest.guest("Mia", "3");
		Host.tap(app, "Kunden");
		Host.tap(app, "Mit ChatGPT suchen");
		JSONArray hits = new JSONArray();
		hits.put(Vault.obj("name", "Ohne Quelle", "url", "http://a.example.de"));
		hits.put(Vault.obj("name", " ", "url", "https://b.example.de"));
		// The hits in order are one with an http source, one with a blank name, then four with
		// https sources; the first two are refused.
		for (int i = 1; i <= 4; i++) hits.put(Vault.obj("name", "Firma " + i, "url", "https://f" + i + ".example.de"));
		app.parse(hits.toString());
		// Of the four usable hits only the first three are kept, Firma 1 to 3, in their given
		// order.
		assertEquals(3, app.results.size());
		assertEquals("Firma 1", app.results.get(0).getString("name"));
		assertTrue(PlayerTest.shows(app, "Firma 3") && !PlayerTest.shows(app, "Firma 4") && !PlayerTest.shows(app, "Ohne Quelle"));
		// A list with only an http source leaves no usable hit, so the hint is shown and the
		// results are cleared.
		app.parse("[{\"name\":\"Nur http\",\"url\":\"http://c.example.de\"}]");
		assertEquals("Keine verwertbaren Treffer mit HTTPS-Quelle.", Host.toast());
		assertTrue(app.results.isEmpty());
		// Text that is not JSON gives the same hint.
		app.parse("kein JSON");
		assertEquals("Keine verwertbaren Treffer mit HTTPS-Quelle.", Host.toast());
	}
}
