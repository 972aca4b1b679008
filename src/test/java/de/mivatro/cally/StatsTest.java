/*
 * Tests for the statistics page. Each test writes a game with hand-made calls into the vault
 * before launching, then opens Statistik. Calls are dated relative to today, so the expected
 * counts hold on any day. The bars helper reads the chart by keeping only the all-digit lines
 * between the chart heading and "Ergebnisse". That heading depends on the range the app is set to.
 */
package de.mivatro.cally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: the statistics page over 7 days, 30 days and all calls. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
	static JSONObject call(int daysAgo, int result, int rating) {
		// The day is today minus daysAgo in ISO form, so a negative value gives a future day.
		return Vault.obj("id", Game.uuid(), "who", "", "name", "Firma " + daysAgo, "day", LocalDate.now().minusDays(daysAgo).toString(), "result", result, "rating", rating, "tip", "");
	}

	static MainActivity seeded(JSONObject... calls) throws Exception {
		JSONObject game = Vault.empty();
		Game.set(game, "name", "Mia");
		Game.set(game, "calls", new JSONArray(java.util.Arrays.asList(calls)));
		AndroidKeyStoreStandIn.install();
		new Vault(RuntimeEnvironment.getApplication()).write("cally", game);
		MainActivity app = Host.launch();
		Host.tap(app, "Statistik");
		return app;
	}

	/** The counts over the bars, oldest first. */
	static String bars(MainActivity app) {
		String screen = Host.screen(app);
		StringBuilder out = new StringBuilder();
		// A range of 30 is charted under "Calls je 5 Tage" and every other range under "Letzte 7
		// Tage"; only lines made of digits are taken as bar counts.
		for (String line : screen.substring(screen.indexOf(app.range == 30 ? "Calls je 5 Tage" : "Letzte 7 Tage"), screen.indexOf("Ergebnisse")).split("\n"))
			if (line.matches("[0-9]+")) out.append(out.length() == 0 ? "" : " ").append(line);
		return out.toString();
	}

	@Test
	public void periodsCountBucketsSplitAndFilter() throws Exception {
		// Over 7 days, the calls from 0, 0 and 3 days ago count: 3 calls, ratings (4+2+3)/3 = 3,0,
		// and results 0 once and 2 twice, giving 33 % and 67 %. The call from 3 days ago fills the
		// fourth of seven bars.
		MainActivity app = seeded(call(0, 2, 4), call(0, 0, 2), call(3, 2, 3), call(10, 5, 5), call(40, 1, 1));
		assertTrue(PlayerTest.shows(app, "3\nCalls\n3,0\nØ von 5\n0\nTermine + Deals", "Nicht erreicht\n1 · 33 %\nInteresse\n2 · 67 %"));
		assertEquals("0 0 0 1 0 0 2", bars(app));
		Host.tap(app, "30 Tage");
		assertTrue(PlayerTest.shows(app, "4\nCalls\n3,5\nØ von 5\n1\nTermine + Deals", "Abschluss\n1 · 25 %"));
		// Over 30 days there are six 5-day buckets, oldest first: the call from 10 days ago falls
		// in days 10–14, the fourth bucket, and days 0–4 hold 3 calls.
		assertEquals("0 0 0 1 0 3", bars(app));
		Host.tap(app, "Gesamt");
		assertTrue(PlayerTest.shows(app, "5\nCalls", "Nein\n1 · 20 %", "15. Nov. · Nein"));
		assertEquals("0 0 0 1 0 0 2", bars(app));
		Host.tap(app, "Filter  ·  Alle");
		Host.answer("Interesse");
		String shown = Host.screen(app);
		assertTrue(shown, shown.contains(Game.pretty(Game.today()) + " · Interesse") && !shown.contains(" · Nein") && !shown.contains(" · Abschluss"));
	}

	@Test
	public void futureAndUnreadableDaysAreSkippedAndTheThirtyDayWindowEndsAtDay29() throws Exception {
		JSONObject broken = call(0, 2, 3);
		Game.set(broken, "day", "gestern");
		// The seed holds a call dated tomorrow, one with an unreadable day, and calls 29 and 30
		// days ago.
		MainActivity app = seeded(call(-1, 2, 3), broken, call(29, 4, 5), call(30, 4, 5));
		assertTrue(PlayerTest.shows(app, "0\nCalls\n–", "Trage deinen ersten Call ein."));
		Host.tap(app, "30 Tage");
		assertTrue(PlayerTest.shows(app, "1\nCalls\n5,0\nØ von 5\n1\nTermine + Deals"));
		// Only the call from 29 days ago counts, in the oldest bucket (days 25–29); the one from
		// 30 days ago falls outside the window.
		assertEquals("1 0 0 0 0 0", bars(app));
	}
}
