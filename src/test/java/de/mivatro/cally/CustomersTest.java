/*
 * Tests customers, calls and statistics as a guest taps them, checking both the screens and the
 * JSON that PlayerTest.stored() returns. addFirm fills the editor from the customer list, pickDate
 * answers the date picker the app opened last, and firm finds a stored firm by exact name. The
 * last test checks Calls.url and Calls.phone directly, and Game.due is checked at the end of the
 * callback test.
 */
package de.mivatro.cally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 10 to 12: customers, calls and statistics, as a guest taps them. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {
	/** From the customer list: the editor filled in and saved. */
	static void addFirm(MainActivity app, String name, String phone, String site) {
		Host.tap(app, "＋   Firma anlegen");
		Host.type(app, "Firmenname", name);
		Host.type(app, "Telefon", phone);
		Host.type(app, "Quelle / Website", site);
		Host.tap(app, "Firma speichern  ·  +15 XP");
	}

	/** Picks a date in the picker the app opened, as the user does. */
	static void pickDate(LocalDate day) {
		// Only the latest dialog is taken, so this must run right after the app opened its picker.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0 while LocalDate's count from 1: March, 3, becomes 2.
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted, so the chosen date reaches the screen.
		Host.idle();
	}

	static JSONObject firm(String name) throws Exception {
		// The match is exact and case-sensitive; the first such firm is returned, null when none.
		for (JSONObject p : Game.items(PlayerTest.stored().getJSONArray("people"))) if (p.getString("name").equals(name)) return p;
		return null;
	}

	@Test
	public void customersAreAddedSearchedOpenedDialledAndDeleted() throws Exception {
		MainActivity app = PlayerTest.guest("Mia", "3");
		Host.tap(app, "Kunden");
		addFirm(app, "Radhaus Köln", "+49 221 12345", "https://radhaus.example.de");
		assertTrue(PlayerTest.shows(app, "Firma angelegt!", "+15 XP"));
		Host.tap(app, "Weiter  →");
		assertTrue(PlayerTest.shows(app, "Radhaus Köln", "+49 221 12345", "radhaus.example.de  ↗"));
		Host.tap(app, "Wählfeld öffnen");
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent carries the number without spaces: "+49 221 12345" becomes
		// "+4922112345".
		assertEquals("+4922112345", dial.getData().getSchemeSpecificPart());
		Host.tap(app, "radhaus.example.de  ↗");
		// The list shows the host with an arrow, but the tap opens the full HTTPS link.
		assertEquals("https://radhaus.example.de", shadowOf(app).getNextStartedActivity().getData().toString());
		Host.tap(app, "Zurück");
		addFirm(app, "Zahnarzt Dr. Weiß", "0221 999", "");
		Host.tap(app, "Weiter  →");
		Host.tap(app, "Zurück");
		// The search matches the name regardless of case ("rad" finds Radhaus) and, below, the
		// phone digits.
		Host.type(app, "Firmensuche", "rad");
		assertTrue(PlayerTest.shows(app, "Radhaus Köln") && !PlayerTest.shows(app, "Zahnarzt"));
		Host.type(app, "Firmensuche", "999");
		assertTrue(PlayerTest.shows(app, "Zahnarzt Dr. Weiß") && !PlayerTest.shows(app, "Radhaus"));
		Host.tap(app, "Zahnarzt Dr. Weiß");
		Host.tap(app, "Bearbeiten");
		Host.tap(app, "Firma löschen");
		Host.answer("Löschen");
		assertTrue(PlayerTest.shows(app, "Radhaus Köln") && !PlayerTest.shows(app, "Zahnarzt"));
		assertEquals(1, PlayerTest.stored().getJSONArray("people").length());
	}

	@Test
	public void editorRefusesAnEmptyNameAPlainHttpSiteAndDuplicates() throws Exception {
		MainActivity app = PlayerTest.guest("Mia", "3");
		Host.tap(app, "Kunden");
		addFirm(app, "Radhaus Köln", "+49 221 12345", "https://radhaus.example.de");
		Host.tap(app, "Weiter  →");
		Host.tap(app, "Zurück");
		addFirm(app, "", "", "");
		// An empty name is refused with an error on the field and nothing is saved.
		assertEquals("Firmenname fehlt.", Host.field(app, "Firmenname").getError().toString());
		Host.type(app, "Firmenname", "Velo Nord");
		Host.type(app, "Quelle / Website", "http://velo.example.de");
		Host.tap(app, "Firma speichern  ·  +15 XP");
		assertEquals("Vollständigen HTTPS-Link eingeben.", Host.field(app, "Quelle / Website").getError().toString());
		Host.type(app, "Quelle / Website", "");
		// Two digits are too short for a number.
		Host.type(app, "Telefon", "12");
		Host.tap(app, "Firma speichern  ·  +15 XP");
		assertEquals("Nummer prüfen.", Host.field(app, "Telefon").getError().toString());
		// This normalizes to "+4922112345", the first firm's number, so it counts as a duplicate
		// even with a new name.
		Host.type(app, "Telefon", "+49 (221) 123-45");
		Host.tap(app, "Firma speichern  ·  +15 XP");
		assertEquals("Firma oder Nummer bereits vorhanden.", Host.toast());
		Host.type(app, "Telefon", "");
		// Names are compared without regard to case, so this too is a duplicate.
		Host.type(app, "Firmenname", "RADHAUS KÖLN");
		Host.tap(app, "Firma speichern  ·  +15 XP");
		assertEquals("Firma oder Nummer bereits vorhanden.", Host.toast());
		assertEquals(1, PlayerTest.stored().getJSONArray("people").length());
	}

	@Test
	public void callsAreLoggedEditedAndDeletedWithTheirXp() throws Exception {
		MainActivity app = PlayerTest.guest("Mia", "3");
		Host.tap(app, "Kunden");
		addFirm(app, "Radhaus Köln", "+49 221 12345", "");
		Host.tap(app, "Weiter  →");
		Host.tap(app, "＋   Call eintragen");
		Host.tap(app, "Rückruf");
		Host.tap(app, "4 von 5");
		Host.tap(app, "Call speichern");
		// A callback result cannot be saved until its day is picked.
		assertEquals("Bitte den Rückruftag wählen.", Host.toast());
		Host.tap(app, "Rückrufdatum wählen");
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		pickDate(tomorrow);
		Host.type(app, "Was machst du nächstes Mal besser?", "Einwand früher aufgreifen");
		Host.tap(app, "Call speichern");
		// 30 XP because a tip was entered; a call without one gives 20.
		assertTrue(Host.screen(app), PlayerTest.shows(app, "Call geschafft!", "+30 XP", "Einwand früher aufgreifen"));
		// The firm's due day is the picked date in ISO form.
		assertEquals(tomorrow.toString(), firm("Radhaus Köln").getString("due"));
		Host.tap(app, "Weiter  →");
		assertTrue(Host.screen(app), PlayerTest.shows(app, "Rückruf · " + tomorrow, "Verlauf", "4/5"));
		// History entries are labelled with the pretty date and the result.
		Host.tap(app, Game.pretty(Game.today()) + " · Rückruf");
		Host.tap(app, "Call bearbeiten");
		Host.tap(app, "Kein Kontakt mehr");
		Host.tap(app, "2 von 5");
		Host.tap(app, "Call speichern");
		JSONObject firm = firm("Radhaus Köln");
		// Kein Kontakt mehr sets the firm's stop flag and clears its due day; it is stored as
		// result 6.
		assertTrue(firm.getBoolean("stop"));
		assertEquals("", firm.getString("due"));
		JSONObject call = PlayerTest.stored().getJSONArray("calls").getJSONObject(0);
		assertEquals(6, call.getInt("result"));
		assertEquals(2, call.getInt("rating"));
		assertTrue(PlayerTest.shows(app, "Statistik", "Kein Kontakt mehr"));
		Host.tap(app, Game.pretty(Game.today()) + " · Kein Kontakt mehr");
		Host.tap(app, "Call bearbeiten");
		Host.tap(app, "Call löschen");
		Host.answer("Löschen");
		assertEquals(0, PlayerTest.stored().getJSONArray("calls").length());
		// Deleting the call leaves the firm stopped.
		assertTrue(firm("Radhaus Köln").getBoolean("stop"));
		Host.tap(app, "Heute");
		// 35 XP is 20 for the name plus 15 for the firm; the call's XP left with the call.
		assertTrue(PlayerTest.shows(app, "35 XP gesamt"));
	}

	@Test
	public void dueCallbacksAreListedFromHome() throws Exception {
		MainActivity app = PlayerTest.guest("Mia", "3");
		Host.tap(app, "Kunden");
		addFirm(app, "Radhaus Köln", "", "");
		Host.tap(app, "Weiter  →");
		Host.tap(app, "Bearbeiten");
		Host.tap(app, "Rückrufdatum wählen");
		// Due today is listed from home; the second firm, due in three days, is not.
		pickDate(LocalDate.now());
		Host.tap(app, "Änderungen speichern");
		Host.tap(app, "Zurück");
		addFirm(app, "Velo Nord", "", "");
		Host.tap(app, "Weiter  →");
		Host.tap(app, "Bearbeiten");
		Host.tap(app, "Rückrufdatum wählen");
		pickDate(LocalDate.now().plusDays(3));
		Host.tap(app, "Änderungen speichern");
		Host.tap(app, "Zurück");
		Host.tap(app, "Heute");
		Host.tap(app, "Rückrufe · 1");
		assertTrue(Host.screen(app), PlayerTest.shows(app, "Rückrufe", "Radhaus Köln") && !PlayerTest.shows(app, "Velo Nord"));
		// A past day is due unless the firm is stopped.
		assertTrue(Game.due(Vault.obj("due", "2000-01-01")));
		assertFalse(Game.due(Vault.obj("due", "2000-01-01", "stop", true)));
	}

	@Test
	public void aSourceNeedsHttpsAHostWithADotAndNoUserInfo() {
		// A path and query are allowed; plain HTTP, a host without a dot, user info and a space
		// are not.
		assertTrue(Calls.url("https://radhaus.example.de/kontakt?x=1"));
		assertFalse(Calls.url("http://radhaus.example.de"));
		assertFalse(Calls.url("https://localhost/"));
		assertFalse(Calls.url("https://ich@radhaus.example.de"));
		assertFalse(Calls.url("https://radhaus example.de"));
		assertEquals("+4922112345", Calls.phone("+49 (221) 123-45"));
	}
}
