/*
 * Tests the Game.Progress figures the home screen and profile show, computed from a game built by
 * hand, and the daily goal range both on screen and in Vault.valid. call makes a call dated
 * daysAgo days before today with rating 3; game sets the name, calls, runs and the given number of
 * firms on an empty root.
 */
package de.mivatro.cally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the home screen and the profile rest on: Progress and the goal range. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	static JSONObject call(int daysAgo, int result, String tip) {
		return Vault.obj("id", Game.uuid(), "who", "", "day", LocalDate.now().minusDays(daysAgo).toString(), "result", result, "rating", 3, "tip", tip);
	}

	static JSONObject game(JSONArray calls, JSONArray runs, int people) {
		JSONObject root = Vault.empty();
		Game.set(root, "name", "Mia");
		Game.set(root, "calls", calls);
		Game.set(root, "runs", runs);
		JSONArray list = new JSONArray();
		for (int i = 0; i < people; i++) list.put(Vault.obj("id", "p" + i, "name", "Firma " + i));
		Game.set(root, "people", list);
		return root;
	}

	@Test
	public void xpAddsUpAndEachLevelCostsTwentyFiveMore() {
		// 20 for the name, 15 per firm, 20 per call, 30 with a tip, 20 for a perfect drill, 15 else.
		Game.Progress p = new Game.Progress(game(new JSONArray().put(call(0, 2, "")).put(call(0, 5, "Tipp")),
			new JSONArray().put(Vault.obj("day", "2020-01-01", "id", 0, "xp", 20)).put(Vault.obj("day", "2020-01-01", "id", 1, "xp", 15, "free", true)), 10));
		// 20 for the name, 10 firms at 15 give 150, a call without a tip 20, one with a tip 30,
		// and the two runs 20 and 15: 255.
		assertEquals(20 + 150 + 20 + 30 + 20 + 15, p.xp);
		assertEquals(3, p.level);
		// Level one costs 100 and level two 125, so 255 leaves 30 toward level three, which needs
		// 150.
		assertEquals(255 - 100 - 125, p.rest);
		assertEquals(150, p.need);
		assertEquals(2, p.callsToday);
		assertTrue(p.tipped);
		assertEquals(1, p.won);
		assertEquals("Starter", p.rank());
		assertEquals(1, p.skills.size());
	}

	@Test
	public void streakCountsBackFromYesterdayUntilTheFirstGap() {
		Game.Progress open = new Game.Progress(game(new JSONArray().put(call(1, 0, "")).put(call(2, 1, "")).put(call(4, 6, "")), new JSONArray(), 0));
		// Calls yesterday and two days ago count; nothing three days ago ends the streak at 2.
		assertEquals(2, open.streak);
		assertEquals(0, open.callsToday);
		assertEquals(2, open.neg);
		Game.Progress today = new Game.Progress(game(new JSONArray().put(call(1, 0, "")),
			new JSONArray().put(Vault.obj("day", Game.today(), "id", 2, "xp", 15)), 0));
		// A training today extends yesterday's call to a streak of 2.
		assertEquals(2, today.streak);
		assertTrue(today.trained);
	}

	@Test
	public void dailyGoalOutsideOneToHundredIsRefused() throws Exception {
		MainActivity app = PlayerTest.guest("Mia", "0");
		// A goal of 0 is refused with a toast.
		assertEquals("Name und Tagesziel zwischen 1 und 100 eingeben.", Host.toast());
		Host.type(app, "Calls pro Tag", "101");
		Host.tap(app, "Spiel starten  ·  +20 XP");
		// 101 is refused too and nothing is stored; 100, the upper bound, is accepted.
		assertEquals(null, PlayerTest.stored());
		Host.type(app, "Calls pro Tag", "100");
		Host.tap(app, "Spiel starten  ·  +20 XP");
		assertEquals(100, PlayerTest.stored().getInt("goal"));
		// Vault.valid refuses a stored goal of 101 as well.
		assertFalse(Vault.valid(Vault.obj("version", 1, "goal", 101, "skin", 0, "runs", new JSONArray(), "calls", new JSONArray(), "people", new JSONArray())));
	}
}
