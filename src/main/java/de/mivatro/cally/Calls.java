/*
 * Manages the company list, each company's record, logged calls and the statistics page inside the
 * game's screens, with every view drawn into the shared body layout. Companies are stored in the
 * "people" collection and calls in "calls", and each call links to a company through its "who"
 * field holding the company id, or an empty string when unassigned. Saving a call can also change
 * the linked company's callback date and contact block. The range and filter fields keep the
 * statistics choices between redraws, and every choice redraws the screen by calling stats again.
 */
package de.mivatro.cally;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

abstract class Calls extends Game {
    /**
     * range holds the statistics period in days, where 7 and 30 are windows and 0 means all calls;
     * filter is a result index for the history list, with -1 showing every result.
     */
    int range = 7; int filter = -1;
    /**
     * Keeps only '+' and digits, so "+49 (30) 123-45" becomes "+493012345"; duplicate checks and
     * the dial intent compare and use this form.
     */
    static String phone(String v) { return v.replaceAll("[^+0-9]", ""); }
    static boolean url(String v) { try { URI u = new URI(v); return "https".equals(u.getScheme()) && u.getHost() != null && u.getHost().contains(".") && u.getUserInfo() == null; } catch (Exception x) { return false; } }
    /**
     * startActivity throws when no app handles the intent; the exception is caught and turned into
     * a message instead of crashing.
     */
    void open(Intent i) { try { startActivity(i); } catch (Exception x) { message("Keine passende App gefunden."); } }
    void website(String link) { if (url(link)) open(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); }
    /**
     * Prefers the linked company's current name, then the short name stored on the call itself,
     * and falls back to "Ohne Firma" when both are missing.
     */
    String company(JSONObject call) { var p = find(game, "people", call.optString("who")); return p != null ? p.optString("name") : call.optString("name").isEmpty() ? "Ohne Firma" : call.optString("name"); }

    @Override
    void customers(boolean due) {
        // With due set, the screen lists only companies that pass due(p) and the back action
        // returns home; ref redraws this same mode after the editor closes.
        var head = title(due ? "Rückrufe" : "Kunden", due ? this::home : null); Runnable ref = () -> customers(due);
        circle(head, "plus", "Neue Firma", () -> editor(Vault.obj(), ref), LIME);
        if (!due) {
            navigation(1);
            row(body, "sparkles", "Mit ChatGPT suchen", "Firmen finden und übernehmen", PURPLE, "", this::scout);
        }
        var query = field("Firmensuche", "", "Name oder Nummer");
        var list = put(body, column(), 0);
        Runnable fill = () -> {
            // The list is cleared and rebuilt from all companies on every keystroke, and an empty
            // query matches every company.
            list.removeAllViews(); var matches = new ArrayList<JSONObject>(); var q = value(query).toLowerCase(Locale.GERMAN);
            // The query is matched against name and phone joined by a space, lowercased with
            // German rules, so part of a name or of the stored phone text finds the company.
            for (var p : all("people")) if ((!due || due(p)) && (p.optString("name") + " " + p.optString("phone")).toLowerCase(Locale.GERMAN).contains(q)) matches.add(p);
            if (matches.isEmpty()) label(list, "Keine passenden Firmen.", 15, MUTED, 450, 17);
            else more(list, matches, 0, p -> {
                var stop = p.optBoolean("stop"); var d = p.optString("due");
                // The blocked state wins over the callback date for both the icon and the
                // subtitle, and a company with neither shows its phone number.
                row(list, stop ? "shield_off" : d.isEmpty() ? "building_2" : "calendar_clock", p.optString("name"), stop ? "Kontaktsperre" : d.isEmpty() ? p.optString("phone") : "Rückruf · " + pretty(d), stop ? ORANGE : d.isEmpty() ? PURPLE : BLUE, "", () -> viewFile(p.optString("id")));
            });
        };
        query.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {} @Override public void onTextChanged(CharSequence s, int a, int b, int c) {} @Override public void afterTextChanged(Editable s) { fill.run(); } });
        fill.run(); button(body, "＋   Firma anlegen", PURPLE, () -> editor(Vault.obj(), ref));
    }

    // Shows the list in pages of 25 entries with a button for the next page
    void more(LinearLayout list, List<JSONObject> values, int start, Consumer<JSONObject> add) {
        // Example with 60 entries: the first call adds 0–24 and a button, the next adds 25–49 and
        // a button, and the last adds 50–59 with no button.
        var end = Math.min(values.size(), start + 25);
        for (var i = start; i < end; i++) add.accept(values.get(i));
        // The button is first created with an empty action and its listener is set afterwards,
        // because the click handler must refer to the button itself to remove it before the next
        // page is appended.
        if (end < values.size()) { var more = button(list, "Mehr anzeigen", PURPLE, () -> {}); more.setOnClickListener(v -> { list.removeView(more); more(list, values, end, add); }); }
    }

    /**
     * Returns a button whose tag holds the chosen ISO date string, or "" for none; callers read
     * the value from getTag rather than from the visible text.
     */
    TextView dateInput(String start) {
        var text = button(body, "", PURPLE, () -> {}); setDate(text, start);
        text.setOnClickListener(v -> {
            // An empty or unparsable tag makes the picker open on today's date.
            LocalDate date; try { date = LocalDate.parse((String) text.getTag()); } catch (Exception x) { date = LocalDate.now(); }
            // DatePickerDialog counts months from 0, so the month is lowered by one when opening
            // and raised by one when a date is picked.
            var dialog = new DatePickerDialog(this, (picker, y, m, d) -> setDate(text, LocalDate.of(y, m + 1, d).toString()), date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
            // The neutral button clears the date by storing an empty tag.
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Entfernen", (ignored, which) -> setDate(text, "")); gate.show(dialog);
        });
        return text;
    }

    /**
     * Tag, visible text and content description are always set together, so screen readers
     * announce the same value the button shows.
     */
    void setDate(TextView text, String date) { text.setTag(date); text.setText(date.isEmpty() ? "Rückrufdatum wählen" : "Rückruf · " + date); text.setContentDescription(text.getText()); }

    void editor(JSONObject source, Runnable ref) {
        // A source with an "id" is edited in place; a source without one becomes a new company
        // under a fresh uuid.
        var edit = source.has("id"); var id = edit ? source.optString("id") : uuid(); title(edit ? "Firma bearbeiten" : "Neue Firma", ref);
        var name = field("Firmenname", source.optString("name"), "Name");
        var phone = input("Telefon", source.optString("phone"), "Zentrale", 32, InputType.TYPE_CLASS_PHONE);
        var web = input("Quelle / Website", source.optString("url"), "https://…", 500, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        var notes = area("Gesprächsanlass und Notizen", source.optString("note"), "Was möchtest du ansprechen?", 750);
        var date = dateInput(source.optString("due"));
        var stop = put(body, new CheckBox(this), 10); stop.setText("Nicht mehr anrufen"); stop.setChecked(source.optBoolean("stop")); stop.setMinHeight(dp(48)); stop.setTypeface(outfit);
        primary(edit ? "Änderungen speichern" : "Firma speichern  ·  +15 XP", () -> {
            var n = value(name); var ph = value(phone); var ws = value(web);
            // Checks run in order: name required, then a valid https link if any, then the phone,
            // then duplicates; the first failure stops the save.
            if (n.isEmpty()) { name.setError("Firmenname fehlt."); return; }
            if (!ws.isEmpty() && !url(ws)) { web.setError("Vollständigen HTTPS-Link eingeben."); return; }
            // A phone must contain only digits, spaces, '+', '(', ')', '.', '/', '-', and its
            // normalized form must be 3 to 18 digits with an optional leading '+'; "+49 30 1234"
            // normalizes to "+49301234" and passes, while "12" fails.
            if (!ph.isEmpty() && (!ph.matches("[+()0-9 ./\\-]+") || !phone(ph).matches("[+]?[0-9]{3,18}"))) { phone.setError("Nummer prüfen."); return; }
            // The company being edited is skipped by id; any other company with the same name
            // ignoring case, or the same normalized phone, blocks the save.
            for (var p : all("people")) if (!id.equals(p.optString("id")) && (n.equalsIgnoreCase(p.optString("name")) || (!ph.isEmpty() && phone(ph).equals(phone(p.optString("phone")))))) { message("Firma oder Nummer bereits vorhanden."); return; }
            // Ticking "Nicht mehr anrufen" stores an empty callback date, so a blocked company
            // never keeps a due date.
            var company = Vault.obj("id", id, "name", n, "phone", ph, "url", ws, "note", value(notes), "due", stop.isChecked() ? "" : date.getTag(), "stop", stop.isChecked());
            if (edit) { if (save(d -> update(d, "people", company))) viewFile(id); }
            else win(d -> update(d, "people", company), "Firma angelegt!", n, () -> viewFile(id));
        });
        // Calls linked to the company are removed before the company itself, all inside one save,
        // and the list is shown again only when the save succeeds.
        if (edit) button(body, "Firma löschen", RED, () -> confirm("Firma löschen?", "Auch verknüpfte Calls, XP und Kontaktsperre werden entfernt.", "Löschen", () -> { if (save(d -> { remove(d, "calls", "who", id); remove(d, "people", "id", id); })) customers(false); }));
    }

    @Override
    void viewFile(String id) {
        var company = find(game, "people", id);
        // An unknown id, for example after deletion, falls back to the full company list.
        if (company == null) { customers(false); return; }
        Runnable ref = () -> viewFile(id);
        circle(title(company.optString("name"), () -> customers(false)), "pencil", "Bearbeiten", () -> editor(company, ref), INK);
        var info = card(body); var phone = company.optString("phone"); var web = company.optString("url"); var due = company.optString("due");
        if (company.optBoolean("stop")) label(info, "Kontaktsperre · nicht anrufen", 15, RED, 740, 0);
        label(info, phone.isEmpty() ? "Keine Nummer" : phone, 20, INK, 690, 4);
        label(info, company.optString("note").isEmpty() ? "Keine Notizen." : company.optString("note"), 15, MUTED, 460, 8);
        if (!due.isEmpty()) label(info, "Rückruf · " + due, 16, BLUE, 650, 11);
        if (url(web)) button(info, Uri.parse(web).getHost() + "  ↗", PURPLE, () -> website(web));
        // A blocked company gets neither the dial button nor the entry for a new call; the dial
        // intent uses the normalized number only when it has a valid length.
        if (!company.optBoolean("stop")) { if (phone(phone).matches("[+]?[0-9]{3,18}")) button(body, "Wählfeld öffnen", PURPLE, () -> open(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone(phone), null)))); primary("＋   Call eintragen", () -> call(id, null, ref)); }
        h2("Verlauf"); var list = all("calls"); list.removeIf(call -> !id.equals(call.optString("who"))); more(body, list, 0, call -> callRow(call, ref));
    }

    @Override
    void call(String who, JSONObject source, Runnable ref) {
        var edit = source != null; var call = edit ? source : Vault.obj(); title(edit ? "Call bearbeiten" : "Call eintragen", ref);
        // Single-element arrays hold the company id, result and rating so the click lambdas below
        // can change them; -1 and 0 mean nothing chosen yet.
        var owner = new String[]{edit ? call.optString("who") : who}; var result = new int[]{call.optInt("result", -1)}; var rating = new int[]{call.optInt("rating")};
        // Blocked companies are left out of the picker, except the one the call already belongs
        // to.
        var people = all("people"); people.removeIf(p -> p.optBoolean("stop") && !p.optString("id").equals(owner[0]));
        // Picker index 0 means no company and maps to an empty owner id; index k maps to
        // people.get(k - 1).
        var names = new String[people.size() + 1]; names[0] = "Ohne Zuordnung";
        for (var i = 0; i < people.size(); i++) names[i + 1] = people.get(i).optString("name");
        // nameLabel is the view added just before the short-name field, so it can be hidden
        // together with the field.
        var pick = button(body, "Firma wählen", PURPLE, () -> {}); var shortName = input("Kurzname (optional)", call.optString("name"), "z. B. Café am Markt", 80, InputType.TYPE_CLASS_TEXT); var nameLabel = body.getChildAt(body.getChildCount() - 2);
        h2("Wie ging es aus?"); var buttonViews = new TextView[7];
        // Seven result buttons are laid out two per row: (0,1), (2,3), (4,5) and 6 alone, with a
        // gap before the second of each pair.
        for (var i = 0; i < 7; i += 2) { var two = put(body, line(), 8); for (var j = i; j < Math.min(i + 2, 7); j++) { center(buttonViews[j] = flex(two, text(OUTCOMES[j], 14, INK, 570), j == i ? 0 : 7)); buttonViews[j].setMinHeight(dp(45)); pad(buttonViews[j], 4, 8, 4, 8); } }
        var initial = find(game, "people", owner[0]); var date = dateInput(initial == null ? "" : initial.optString("due"));
        h2("Wie gut lief das Gespräch?"); var ratingRow = put(body, line(), 9); var ratingViews = new TextView[5];
        for (var i = 0; i < 5; i++) { center(ratingViews[i] = flex(ratingRow, text(String.valueOf(i + 1), 19, INK, 710), i == 0 ? 0 : 7)); ratingViews[i].setMinHeight(dp(50)); }
        var ratingLabels = put(body, line(), 4); flex(ratingLabels, text("Schwierig", 13, MUTED, 480), 0); ratingLabels.addView(text("Stark", 13, MUTED, 480));
        var tip = area("Was machst du nächstes Mal besser?", call.optString("tip"), "Ein Tipp für den nächsten Call …", 750); note("20 XP pro Call · 10 XP extra für deinen Tipp");
        Runnable refresh = () -> {
            var selected = find(game, "people", owner[0]); pick.setText(selected == null ? "Firma wählen" : selected.optString("name")); pick.setContentDescription(pick.getText());
            // The short name appears only for an unassigned call, and the date picker only when a
            // company is chosen and result 3 is selected.
            shortName.setVisibility(selected == null ? View.VISIBLE : View.GONE); nameLabel.setVisibility(shortName.getVisibility()); date.setVisibility(selected != null && result[0] == 3 ? View.VISIBLE : View.GONE);
            for (var i = 0; i < 7; i++) highlight(buttonViews[i], result[0] == i); for (var i = 0; i < 5; i++) highlight(ratingViews[i], rating[0] == i + 1);
        };
        for (var i = 0; i < 7; i++) { var value = i; tap(buttonViews[i], OUTCOMES[i], () -> { result[0] = value; refresh.run(); }); }
        for (var i = 0; i < 5; i++) { var value = i + 1; tap(ratingViews[i], value + " von 5", () -> { rating[0] = value; refresh.run(); }); }
        // Choosing a company loads that company's stored callback date into the picker; choosing
        // no company clears it.
        pick.setOnClickListener(v -> pick("Firma auswählen", names, index -> { owner[0] = index == 0 ? "" : people.get(index - 1).optString("id"); setDate(date, index == 0 ? "" : people.get(index - 1).optString("due")); refresh.run(); }));
        refresh.run();
        primary("Call speichern", () -> {
            if (result[0] < 0 || rating[0] < 1) { message("Ergebnis und Bewertung auswählen."); return; }
            // A visible date picker requires a date, so result 3 with a company cannot be saved
            // without a callback day.
            if (date.getVisibility() == View.VISIBLE && "".equals(date.getTag())) { message("Bitte den Rückruftag wählen."); return; }
            var target = owner[0]; var callId = edit ? call.optString("id") : uuid(); var callName = target.isEmpty() ? value(shortName) : "";
            // When editing, the original "at" time and "day" are kept; a new call takes the
            // current time and today. The short name is stored only for unassigned calls.
            var record = Vault.obj("id", callId, "who", target, "name", callName, "rating", rating[0], "result", result[0], "tip", value(tip), "at", call.optLong("at", System.currentTimeMillis()), "day", call.optString("day", today()));
            // Only the first listed call of the company decides its callback date
            Consumer<JSONObject> action = saved -> { update(saved, "calls", record); var person = find(saved, "people", target); if (person == null) return; if (result[0] == 6) { set(person, "stop", true); set(person, "due", ""); return; } if (person.optBoolean("stop")) return; for (var item : items(saved.optJSONArray("calls"))) if (target.equals(item.optString("who"))) { if (callId.equals(item.optString("id"))) set(person, "due", result[0] == 3 ? date.getTag() : ""); return; } };
            // The title is chosen by result: 1 or 6 give "Nein akzeptiert.", 5 gives
            // "Abgeschlossen!", and the rest "Call geschafft!".
            if (edit) { if (save(action)) stats(); } else win(action, result[0] != 1 && result[0] != 6 ? (result[0] == 5 ? "Abgeschlossen!" : "Call geschafft!") : "Nein akzeptiert.", value(tip).isEmpty() ? "Auch dieser Versuch zählt." : value(tip), target.isEmpty() ? this::home : () -> viewFile(target));
        });
        // Deleting a call removes only the call record; the company's date and block flag are left
        // as they are.
        if (edit) button(body, "Call löschen", RED, () -> confirm("Call löschen?", "Rückruf und Kontaktsperre bleiben erhalten.", "Löschen", () -> { if (save(d -> remove(d, "calls", "id", call.optString("id")))) stats(); }));
    }

    /**
     * Besides the colors, setSelected marks the chosen option so its state is exposed to
     * accessibility services.
     */
    void highlight(TextView view, boolean on) { view.setTextColor(on ? BG : INK); view.setBackground(bg(on ? PURPLE : FIELD, 14)); view.setSelected(on); }

    @Override
    void callRow(JSONObject call, Runnable ref) {
        // optInt defaults to 0 when "result" is absent, and the value indexes both OUTCOMES and TONES.
        var result = call.optInt("result");
        row(body, result == 0 ? "phone_missed" : result == 5 ? "trophy" : "phone_outgoing", company(call), pretty(call.optString("day")) + " · " + OUTCOMES[result], TONES[result], call.optInt("rating") + "/5", () -> {
            title(company(call), ref); var info = card(body);
            label(info, OUTCOMES[result], 22, INK, 720, 0); label(info, pretty(call.optString("day")) + "  ·  " + call.optInt("rating") + "/5  ·  +" + points(call) + " XP", 15, LIME, 570, 9);
            h2("Dein Lerntipp"); note(call.optString("tip").isEmpty() ? "Kein Tipp hinterlegt." : call.optString("tip"));
            // An empty who is passed because the edit path reads the owner from the call itself;
            // the file button appears only while the linked company still exists.
            button(body, "Call bearbeiten", PURPLE, () -> call("", call, ref)); if (find(game, "people", call.optString("who")) != null) button(body, "Kundendatei öffnen", PURPLE, () -> viewFile(call.optString("who"))); primary("Jetzt üben", this::gym);
        });
    }

    @Override
    void stats() {
        circle(title("Statistik", null), "trophy", "Erfolge", this::levels, LIME); navigation(4);
        var row = put(body, line(), 12); var periods = new int[]{7, 30, 0};
        // Each period button stores its value in range and redraws the page, and the button
        // matching the current range is highlighted.
        for (var i = 0; i < periods.length; i++) { var value = periods[i]; var label = value == 0 ? "Gesamt" : value + " Tage"; TextView button = flex(row, text(label, 14, INK, 620), i == 0 ? 0 : 6); center(button); button.setMinHeight(dp(43)); highlight(button, value == range); tap(button, label, () -> { range = value; stats(); }); }
        // In the 30-day view every bar covers 5 days
        var totals = new int[7]; var buckets = new int[range == 30 ? 6 : 7]; var filtered = new ArrayList<JSONObject>(); var today = LocalDate.now(); var sum = 0; var count = 0;
        // Calls with unparsable or future days are skipped. For 30 days, age 0–4 fills the last
        // bar and 25–29 the first; otherwise age a fills bar 6 − a, so "Gesamt" still charts the
        // last 7 days. The filter narrows only the list, not the totals.
        for (var call : all("calls")) { long age; try { age = today.toEpochDay() - LocalDate.parse(call.optString("day")).toEpochDay(); if (age < 0) continue; } catch (Exception x) { continue; } if (range == 0 || age < range) { if (age < (range == 30 ? 30 : 7)) buckets[buckets.length - 1 - (int) age / (range == 30 ? 5 : 1)]++; var result = call.optInt("result"); count++; totals[result]++; sum += call.optInt("rating"); if (filter < 0 || filter == result) filtered.add(call); } }
        // The average is formatted with German separators, so a rating sum of 7 over 2 calls shows
        // "3,5"; with no calls a dash is shown instead.
        var badge = card(body); var metrics = put(badge, line(), 0); metric(metrics, String.valueOf(count), "Calls"); metric(metrics, count == 0 ? "–" : String.format(Locale.GERMANY, "%.1f", sum / (float) count), "Ø von 5"); metric(metrics, String.valueOf(totals[4] + totals[5]), "Termine + Deals"); label(badge, range == 30 ? "Calls je 5 Tage" : "Letzte 7 Tage", 16, INK, 650, 20);
        // max starts at 1 so the height division below never divides by zero when every bucket is
        // empty.
        var bars = put(badge, line(), 10); bars.setGravity(Gravity.BOTTOM); var max = 1; for (var value : buckets) max = Math.max(value, max);
        // Bar height is 4 + count·82/max dp; with max 4, a bucket of 2 is 45 dp tall. Each label
        // names the newest day in its bucket, as day of month for 30 days and a short weekday
        // otherwise.
        for (var i = 0; i < buckets.length; i++) { var bar = flex(bars, column(), 0); bar.setGravity(Gravity.CENTER_HORIZONTAL); center(label(bar, String.valueOf(buckets[i]), 13, INK, 610, 0)); var view = new View(this); view.setBackground(bg(i == buckets.length - 1 ? LIME : PURPLE, 7)); bar.addView(view, dp(19), dp(4 + buckets[i] * 82 / max)); var day = today.minusDays((buckets.length - 1 - i) * (range == 30 ? 5 : 1)); center(label(bar, range == 30 ? day.getDayOfMonth() + "." : day.format(DateTimeFormatter.ofPattern("EE", Locale.GERMANY)), 12, MUTED, 520, 5)); }
        var splitCard = card(body); label(splitCard, "Ergebnisse", 17, INK, 700, 0); if (count == 0) label(splitCard, "Trage deinen ersten Call ein.", 15, MUTED, 450, 9);
        // Only results that occur are listed, so count is nonzero here; 3 of 8 calls shows 38 %,
        // rounded from 37.5.
        for (var i = 0; i < 7; i++) if (totals[i] > 0) { var split = put(splitCard, line(), 13); flex(split, text(OUTCOMES[i], 14, INK, 500), 0); split.addView(text(totals[i] + " · " + Math.round(totals[i] * 100f / count) + " %", 14, INK, 650)); bar(splitCard, totals[i], count); }
        h2("Verlauf"); var names = new String[8]; names[0] = "Alle"; System.arraycopy(OUTCOMES, 0, names, 1, 7);
        // Picker index 0 ("Alle") sets filter to -1 and index k sets result k − 1; after the
        // redraw the scroll is posted to the end of the results card so the filtered list is in
        // view.
        button(body, "Filter  ·  " + names[filter + 1], PURPLE, () -> pick("Ergebnis", names, index -> { filter = index - 1; stats(); scroll.post(() -> scroll.scrollTo(0, splitCard.getBottom())); }));
        more(body, filtered, 0, call -> callRow(call, this::stats));
    }

    /**
     * Shows a large value centered above a small caption in one equal-width column of the row.
     */
    void metric(LinearLayout row, String value, String label) { LinearLayout column = flex(row, column(), 0); center(label(column, value, 26, INK, 760, 0)); center(label(column, label, 12, MUTED, 470, 4)); }
    abstract void scout();
}
