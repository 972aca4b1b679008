/*
 * Builds three screens on the Calls base: a company search that asks OpenAI or parses pasted JSON,
 * a two-round multiple-choice drill per scene, and a free practice screen that gets written
 * feedback. All remote work goes through ask, which runs one request at a time on the network
 * executor and hands the result back on the UI thread. The fields search, attempt, answer,
 * selectedScene and results hold screen input, because each screen redraws by calling its own
 * method again. The volatile task and signingIn fields let cancelChat, onPause and onResume reach
 * a running request or browser sign-in from the UI thread.
 */
package de.mivatro.cally;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Calls {
	/**
	 * Screen input kept across redraws; clearMemory resets all three to empty.
	 */
	String search = "", attempt = "", answer = "";
	int selectedScene;
	JSONArray scenes;
	/**
	 * Search hits built by parse, at most three, each with only name, phone, note and url.
	 */
	ArrayList<JSONObject> results = new ArrayList<>();
	/**
	 * Non-null while ask runs; ask ignores new requests until the UI thread sets it back to null.
	 */
	volatile OpenAi.Call task;
	volatile SignIn signingIn;

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		try {
			// Every training screen indexes into scenes, so a missing or malformed asset stops the
			// activity from starting.
			scenes = new JSONArray(asset("scenes.json"));
		} catch (Exception error) {
			throw new IllegalStateException(error);
		}
	}

	@Override void clearPrivate() {
		// Cancels running work before wiping state, so no late reply refills the cleared fields.
		cancelChat();
		clearMemory();
	}

	@Override void clearMemory() {
		answer = "";
		attempt = "";
		search = "";
		selectedScene = 0;
		results.clear();
	}
	@Override boolean chatBusy() { return task != null; }
	ChatData data(String uid) throws Exception {
		// Each profile uid gets its own journal, and callers close the ChatData through
		// try-with-resources.
		return new ChatData(new Journal(this, "companion" + uid), OpenAi.HTTPS);
	}
	String connection() {
		try (ChatData data = data(uid)) {
			JSONObject state = data.state();
			// Gives "on", "permission" or "off"; any failure opening or reading state gives
			// "error", which still shows the sign-in and disconnect buttons.
			return ChatData.connected(state) ? "on" : ChatData.canRequestConsent(state) ? "permission" : "off";
		} catch (Exception ignored) {
			return "error";
		}
	}

	@Override void chatPanel() {
		h2("ChatGPT");
		String connection = connection();
		if (connection.equals("on")) note("Verbunden. Nur beim Absenden gehen der Suchauftrag oder die Szene und deine Übungsantwort an OpenAI.");
		else {
			note("Im Browser anmelden, Zugriff für Cally erlauben und zurückkehren. Die Freigabe hängt von deinem Konto ab.");
			button(body, connection.equals("permission") ? "Zugriff erlauben" : "Sign in with ChatGPT", INK, () ->
				ask("login", "", result -> { profile(); message(result); }));
		}
		if (!connection.equals("off")) button(body, "Verbindung trennen", PURPLE, () ->
			ask("logout", "", result -> { profile(); message(result); }));
	}

	void cancelChat() {
		// Each volatile field is read once into a local, so a concurrent reset to null between the
		// check and the cancel call cannot cause a null dereference.
		OpenAi.Call current = task;
		if (current != null) current.cancel();
		SignIn login = signingIn;
		if (login != null) login.cancel();
	}
	/**
	 * A running sign-in is hidden while the activity is paused and shown again on resume.
	 */
	@Override public void onPause() { SignIn login = signingIn; if (login != null) login.visible(false); super.onPause(); }
	@Override public void onResume() { super.onResume(); SignIn login = signingIn; if (login != null) login.visible(true); }
	@Override public void onDestroy() { cancelChat(); super.onDestroy(); }

	void ask(String action, String argument, Consumer<String> done) {
		// A second request while one runs is dropped, and its done callback never runs.
		if (task != null) return;
		// The uid is captured now, so the reply can be matched against the profile that asked.
		String request = uid;
		OpenAi.Call call = task = new OpenAi.Call();
		// The dialog cannot be dismissed by back or outside taps; only "Abbrechen" closes it, by
		// cancelling the running work.
		AlertDialog waiting = gate.show(new AlertDialog.Builder(this).setTitle("ChatGPT")
			.setMessage(action.equals("login") ? "Schließe die Anmeldung im Browser ab." : "Bitte warten …")
			.setCancelable(false).setNegativeButton("Abbrechen", (ignored, choice) -> cancelChat()).create());
		network.execute(() -> {
			String result = "", error = "";
			try (ChatData data = data(request)) {
				call.check();
				if (action.equals("login")) {
					data.prepareSignIn(call);
					try (SignIn login = new SignIn(data.state(), true)) {
						// signingIn is set before the check, so a cancel arriving now can reach
						// the login; visibility follows whether the activity is currently active.
						signingIn = login; call.check(); login.visible(active);
						Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(login.url()));
						// The browser must be started on the UI thread; it is skipped once the
						// call is cancelled or the activity destroyed, and a failure to open
						// cancels everything.
						runOnUiThread(() -> {
							try { if (!isDestroyed() && !call.cancelled) startActivity(open); }
							catch (Exception ignored) { cancelChat(); }
						});
						result = login.await(data, () -> {}).hint();
					} finally { signingIn = null; }
				} else if (action.equals("logout"))
					result = data.signOut(true) ? "Verbindung getrennt." : "Lokal getrennt. Bitte bei ChatGPT prüfen.";
				else result = data.request(action.equals("search"), argument, call);
			} catch (Exception rejected) {
				// A cancelled call always reports "Abgebrochen."; otherwise a login failure gets
				// its specific hint and every other action a generic network message.
				error = call.cancelled ? "Abgebrochen." : action.equals("login") ?
					LoginResult.from(rejected).hint() : "Keine Antwort. Prüfe Internet und ChatGPT-Freigabe.";
			}
			// Copies into new locals because result and error are reassigned above and cannot be
			// captured by the lambda.
			String message = error, reply = result;
			runOnUiThread(() -> {
				// Cleared even when the activity is destroyed, so chatBusy stops reporting busy.
				task = null;
				// Drop the reply if the profile changed while the request was running.
				if (!isDestroyed()) { waiting.dismiss(); if (this.uid.equals(request)) { if (!message.isEmpty()) message(message); else done.accept(reply); } }
			});
		});
	}

	@Override void scout() {
		title("Firmensuche", () -> customers(false));
		note("Beschreibe Branche, Angebot und Ort. Nur der Suchauftrag geht an OpenAI. Bitte keine privaten Daten eingeben.");
		EditText criteria = area("Suchauftrag", search, "Fahrradläden in Köln mit Werkstatt", 750);
		if (connection().equals("on")) primary("Mit ChatGPT suchen", () -> {
			// search is stored before validation, so typed text survives the next redraw; an empty
			// query only marks the field.
			if ((search = value(criteria)).isEmpty()) { criteria.setError("Was suchst du?"); return; }
			ask("search", search, this::parse);
		}); else chatPanelForSearch(criteria);
		if (!results.isEmpty()) {
			h2("Treffer prüfen");
			note("Prüfe die Quellen, bevor du Daten übernimmst.");
			for (JSONObject hit : results) {
				LinearLayout card = card(body);
				label(card, hit.optString("name"), 19, INK, 720, 0);
				label(card, hit.optString("note") + "\n" + hit.optString("phone"), 15, MUTED, 470, 8);
				// The button shows only the host of the source, which parse has already checked
				// with url().
				button(card, Uri.parse(hit.optString("url")).getHost() + " ↗", PURPLE, () -> website(hit.optString("url")));
				button(card, "In Kundendatei übernehmen", LIME, () -> editor(hit, this::scout));
			}
		}
		h2("Alternativ per ChatGPT-App");
		note("Teile den Suchauftrag mit ChatGPT und füge die JSON-Antwort hier ein.");
		button(body, "Suchauftrag teilen", PURPLE, () -> {
			if ((search = value(criteria)).isEmpty()) { criteria.setError("Suchauftrag eingeben."); return; }
			// Offers the same task through a share chooser for use in another app, whose JSON
			// reply the user pastes below.
			open(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
				"Finde per Websuche bis zu drei lokale Firmen. Nur öffentliche Firmendaten auf offiziellen Webseiten. Keine Privatdaten. Erfinde nichts. Nur JSON-Array mit String-Feldern name, phone (Zentrale oder leer), url (exakte HTTPS-Quelle), note (Ort und Gesprächsanlass auf Deutsch). Ohne Belege []. Suchauftrag: " + search), "Suchauftrag teilen"));
		});
		EditText answer = area("Antwort", "", "JSON-Antwort einfügen", 16000);
		// Saves the query first, so the field keeps its text when parse redraws the screen.
		button(body, "Treffer prüfen", PURPLE, () -> { search = value(criteria); parse(value(answer)); });
		link("Manuell anlegen", () -> editor(Vault.obj(), this::scout));
	}

	void chatPanelForSearch(EditText criteria) {
		button(body, "Sign in with ChatGPT", INK, () -> {
			// Keeps the typed query, so scout refills the field when it redraws after sign-in.
			search = value(criteria);
			ask("login", "", result -> { scout(); message(result); });
		});
	}

	void parse(String text) {
		// Old hits are cleared first, so a failed parse shows no stale cards.
		results.clear();
		try {
			// Takes the outermost JSON array from the reply and keeps at most three hits with a valid source.
			JSONArray hits = new JSONArray(text.substring(text.indexOf('['), text.lastIndexOf(']') + 1));
			for (int i = 0; i < hits.length() && results.size() < 3; i++) {
				JSONObject hit = hits.optJSONObject(i);
				// A hit needs a non-blank name and a source that passes url() with at most 500
				// characters; anything else is skipped.
				if (hit != null && !hit.optString("name").trim().isEmpty() && url(hit.optString("url")) && hit.optString("url").length() <= 500)
					results.add(Vault.obj("name", hit.optString("name"), "phone", hit.optString("phone"),
						"note", hit.optString("note"), "url", hit.optString("url")));
			}
		} catch (Exception rejected) {}
		// Only a successful parse redraws the screen; otherwise the current screen stays and gets
		// the message.
		if (results.isEmpty()) message("Keine verwertbaren Treffer mit HTTPS-Quelle.");
		else scout();
	}

	@Override void gym() {
		title("Training", null);
		navigation(3);
		FrameLayout hero = hero(157, themeIndex);
		// The figure takes 39 % of the width but at most 153; a width of 300 gives 117.
		bot(hero, Math.min(153, width() * 39 / 100), 150, Gravity.END | Gravity.CENTER_VERTICAL, themeIndex);
		LinearLayout copy = column();
		pad(copy, 16, 19, 0, 20);
		label(copy, "TRAININGSARENA", 11, LIME, 790, 0);
		label(copy, "Üben lohnt\nsich.", 27, INK, 810, 8);
		label(copy, "2 Runden · 15–20 XP", 13, INK, 530, 7);
		hero.addView(copy, new FrameLayout.LayoutParams(dp(width() / 2), W, Gravity.CENTER_VERTICAL));
		h2("Wähle deine Szene");
		Game.Progress progress = prog();
		// Each scene entry holds an icon name, a title, a setup text and two rounds; the loop
		// assumes at least four scenes and four FOCUS labels.
		for (int scene = 0; scene < 4; scene++) {
			JSONArray definition = scenes.optJSONArray(scene);
			int current = scene;
			row(body, definition.optString(0), FOCUS[scene], definition.optString(1),
				new int[]{PURPLE, BLUE, ORANGE, LIME}[scene], progress.skills.contains(scene) ? "✓" : "", () -> drill(current, 0, 0));
		}
		h2("Freies Training");
		row(body, "sparkles", "Feedback von ChatGPT", "Probiere deine eigene Antwort aus", PURPLE, "", () -> { answer = ""; attempt = ""; coach(); });
	}

	/**
	 * The score travels as a parameter: round 0 leads to round 1 with the running total, and round
	 * 1 records the run.
	 */
	void drill(int scene, int round, int score) {
		JSONArray definition = scenes.optJSONArray(scene), challenge = definition.optJSONArray(3).optJSONArray(round);
		title(definition.optString(1), this::gym);
		note("Runde " + (round + 1) + " / 2");
		bar(body, round + 1, 2);
		note(definition.optString(2));
		LinearLayout card = card(body);
		card.setBackground(bg(0xff352454, 21));
		glyph(card, definition.optString(0), PURPLE, 24);
		label(card, challenge.optString(0), 20, INK, 710, 10);
		note("Sag deine Antwort laut. Welche Variante passt besser?");
		// Randomly places the correct answer on A or B.
		int good = new Random().nextInt(2);
		TextView[] options = new TextView[2];
		for (int option = 0; option < 2; option++) {
			int index = option;
			options[option] = button(body, (option == 0 ? "A    " : "B    ") + challenge.optString(option == good ? 1 : 2),
				PURPLE, () -> {
					// After one tap both options lock, and their colours reveal which one was
					// right.
					for (int each = 0; each < 2; each++) {
						options[each].setEnabled(false);
						options[each].setTextColor(each == good ? LIME : MUTED);
					}
					int total = score + (index == good ? 1 : 0);
					h2(index == good ? "Genau richtig!" : "Besser geht’s so");
					note(challenge.optString(3));
					primary(round == 0 ? "Nächste Runde" : "Training abschließen", () -> {
						if (round == 0) drill(scene, 1, total);
						else win(root -> root.optJSONArray("runs").put(Vault.obj("day", today(), "id", scene, "hits", total,
							"xp", total == 2 ? 20 : 15)), "Training geschafft!", total + " von 2 Situationen direkt gelöst.", this::gym);
					});
					// Posted, so scrolling happens after the feedback views are laid out.
					scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));
				});
			options[option].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			options[option].setTextColor(INK); pad(options[option], 15, 17, 15, 17);
		}
	}

	void coach() {
		title("Freies Training", this::gym);
		note("An OpenAI gehen deine Übungsantwort und die Szene. Nutze erfundene Namen und keine echten Kundendaten.");
		JSONArray scene = scenes.optJSONArray(selectedScene);
		button(body, FOCUS[selectedScene] + "  ▾", PURPLE,
			() -> pick("Situation", FOCUS, index -> { selectedScene = index; answer = ""; attempt = ""; coach(); }));
		// This local shadows the task field; ask still checks the field. The prompt is the scene
		// setup plus the first round's situation.
		String task = scene.optString(2) + "\n" + scene.optJSONArray(3).optJSONArray(0).optString(0);
		note(task);
		EditText answerField = area("Deine Antwort", attempt, "So würdest du antworten …", 750);
		note("Nur Szene und Antwort werden gesendet. Bitte keine Kundendaten eingeben.");
		if (connection().equals("on")) {
			primary("Feedback holen", () -> {
				if ((attempt = value(answerField)).isEmpty()) { answerField.setError("Gib deine Antwort ein."); return; }
				// Old feedback is cleared, so a failed request leaves none on the next redraw.
				answer = "";
				ask("coach", task + "\nMeine Antwort: " + attempt, result -> {
					answer = result;
					coach();
					scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));
				});
			});
			if (!answer.isEmpty()) {
				label(card(body), answer, 16, INK, 470, 2);
				button(body, "Training abschließen · +15 XP", LIME, () -> {
					// Finishing needs the field text to equal the answer that got feedback, so
					// edited text cannot earn XP unchecked.
					if (!value(answerField).equals(attempt)) { message("Hol zuerst Feedback zur neuen Antwort."); return; }
					// Cleared before win, so returning to this screen starts without old feedback.
					answer = "";
					win(root -> root.optJSONArray("runs").put(Vault.obj("day", today(), "id", selectedScene, "free", true, "xp", 15)),
						"Geübt!", "Teste den Tipp beim nächsten Call.", this::gym);
				});
			}
		} else button(body, "Sign in with ChatGPT", INK, () -> {
			// Keeps the draft, so coach refills the field when it redraws after sign-in.
			attempt = value(answerField);
			ask("login", "", result -> { coach(); message(result); });
		});
	}
}
