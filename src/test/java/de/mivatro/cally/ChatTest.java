/*
 * Covers connecting ChatGPT through a browser sign-in, then searching for companies, coaching a
 * training answer, refreshing and revoking tokens, and checking ID tokens directly. connected and
 * search are shared steps: connected ends on the profile, and search starts from there by tapping
 * Zurück. Token state is read and changed through app.data(uid) inside try-with-resources so each
 * handle is closed before the app goes on.
 */
package de.mivatro.cally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: ChatGPT connected through the browser, the company search, coaching and disconnecting. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/** A guest who connects ChatGPT from the profile; ends on the profile. */
	static MainActivity connected() throws Exception {
		// A guest named Mia with a daily goal of three calls.
		MainActivity app = PlayerTest.guest("Mia", "3");
		Host.tap(app, "Profil");
		Host.tap(app, "Sign in with ChatGPT");
		// false keeps the state the app issued, so the sign-in completes.
		String page = Host.browse(app, false);
		assertTrue(page, page.contains("Weiter in Cally"));
		Host.await(app, "Verbunden. Nur beim Absenden");
		return app;
	}

	/** From the profile, a search with ChatGPT until its hits are shown. */
	static void search(MainActivity app, String query) {
		Host.tap(app, "Zurück");
		Host.tap(app, "Kunden");
		Host.tap(app, "Mit ChatGPT suchen");
		Host.type(app, "Suchauftrag", query);
		// The label appears on both screens: the first tap opens the search form, this one sends
		// the query.
		Host.tap(app, "Mit ChatGPT suchen");
		Host.await(app, "Prüfe die Quellen");
	}

	@Test
	public void connectingShowsTheConnection() throws Exception {
		MainActivity app = connected();
		assertEquals("Öffne Cally, um dein Training zu starten.", Host.toast());
		assertEquals("on", app.connection());
	}

	@Test
	public void aSearchHitIsTakenIntoTheCustomers() throws Exception {
		MainActivity app = connected();
		search(app, "Fahrradläden in Köln mit Werkstatt");
		Host.tap(app, "In Kundendatei übernehmen");
		String name = Host.field(app, "Firmenname").getText().toString();
		// A hit named after the city shows the query reached the search result.
		assertTrue(name, name.contains("Köln"));
		// The taken source must pass Calls.url: HTTPS, a host with a dot and no user info.
		assertTrue(Calls.url(Host.field(app, "Quelle / Website").getText().toString()));
		Host.tap(app, "Firma speichern  ·  +15 XP");
		assertEquals(name, PlayerTest.stored().getJSONArray("people").getJSONObject(0).getString("name"));
	}

	@Test
	public void coachingAnswersTheAttemptForXp() throws Exception {
		MainActivity app = connected();
		Host.tap(app, "Zurück");
		Host.tap(app, "Training");
		Host.tap(app, "Feedback von ChatGPT");
		Host.type(app, "Deine Antwort", "Guten Tag Herr Müller, hier ist Alex. Haben Sie 30 Sekunden für mich?");
		Host.tap(app, "Feedback holen");
		Host.await(app, "Training abschließen · +15 XP");
		assertTrue(Host.screen(app), PlayerTest.shows(app, "Gut aufgegriffen: Müller.", "Offen bleibt: Fahrradladen, Inhaber, Zeit."));
		Host.tap(app, "Training abschließen · +15 XP");
		assertTrue(PlayerTest.shows(app, "Geübt!", "+15 XP"));
		// The coaching run is stored flagged free.
		assertTrue(PlayerTest.stored().getJSONArray("runs").getJSONObject(0).getBoolean("free"));
	}

	@Test
	public void disconnectingRevokesTheRefreshToken() throws Exception {
		MainActivity app = connected();
		String refresh;
		// The refresh token is read before disconnecting, since the check below needs its value.
		try (ChatData data = app.data(app.uid)) { refresh = data.state().getJSONObject("tokens").getString("refresh_token"); }
		Host.tap(app, "Verbindung trennen");
		Host.await(app, () -> "Verbindung getrennt.".equals(Host.toast()), "not disconnected");
		assertEquals("off", app.connection());
		assertTrue(PlayerTest.shows(app, "Sign in with ChatGPT"));
		assertTrue(!OpenAiStandIn.refresh.containsKey(refresh));
	}

	@Test
	public void aCallbackWithAnotherStateIsRefusedAndTheRealOneStillConnects() throws Exception {
		MainActivity app = PlayerTest.guest("Mia", "3");
		Host.tap(app, "Profil");
		Host.tap(app, "Sign in with ChatGPT");
		// With true, browse first sends the callback with state=alt and requires a 400; the real
		// callback must still connect afterwards.
		Host.browse(app, true);
		Host.await(app, "Verbunden. Nur beim Absenden");
	}

	@Test
	public void anIdTokenWithAnotherNonceSignatureOrAudienceIsRefused() throws Exception {
		JSONObject keys = OpenAi.request(new OpenAi.Call(), OpenAi.JWKS, null, null, null);
		long now = System.currentTimeMillis() / 1000;
		String token = OpenAiStandIn.idToken("cally-a", "nonce-1");
		// A token with the expected audience and nonce passes and gives back its claims.
		assertEquals("cally-a", OpenAi.verify(token, keys, "cally-a", "nonce-1", now).getString("aud"));
		String[] parts = token.split("\\.");
		// The payload is decoded, its sub changed and re-encoded, while header and signature stay
		// the old ones, so only the signature check can refuse it.
		String forged = parts[0] + "." + OpenAi.encode(new JSONObject(new String(java.util.Base64.getUrlDecoder().decode(parts[1]), "UTF-8")).put("sub", "jemand").toString().getBytes("UTF-8")) + "." + parts[2];
		// Three cases: wrong nonce, forged payload, wrong audience. Each must throw Problem of
		// kind invalid; the AssertionError is not a Problem, so it escapes the catch.
		for (String[] wrong : new String[][] {{token, "cally-a", "nonce-2"}, {forged, "cally-a", "nonce-1"}, {token, "cally-b", "nonce-1"}}) {
			try { OpenAi.verify(wrong[0], keys, wrong[1], wrong[2], now); throw new AssertionError("taken: " + wrong[1] + " " + wrong[2]); }
			catch (OpenAi.Problem refused) { assertEquals("invalid", refused.kind); }
		}
		// The same token checked an hour later must be refused as expired.
		try { OpenAi.verify(token, keys, "cally-a", "nonce-1", now + 3600); throw new AssertionError("an expired token was taken"); }
		catch (OpenAi.Problem refused) { assertEquals("invalid", refused.kind); }
	}

	@Test
	public void anExpiredAccessTokenIsRefreshed() throws Exception {
		MainActivity app = connected();
		String before;
		try (ChatData data = app.data(app.uid)) {
			before = data.state().getJSONObject("tokens").getString("access_token");
			// An expiry of 0 makes the next use of the token refresh it.
			data.update(state -> state.getJSONObject("tokens").put("expires", 0));
		}
		search(app, "Zahnarztpraxen in Bonn");
		try (ChatData data = app.data(app.uid)) {
			JSONObject tokens = data.state().getJSONObject("tokens");
			// The access token must be new and expire later than now.
			assertTrue(!before.equals(tokens.getString("access_token")) && tokens.getLong("expires") > System.currentTimeMillis() / 1000);
		}
	}
}
