/*
 * Builds the game side of a call log on top of Accounts: the home dashboard, the achievements
 * page, the reward screen after a save and the profile form, plus static helpers that read and
 * edit JSON arrays inside the shared game object. Every screen gets its numbers from a fresh
 * Progress built from the game JSON, so XP, level, streak and daily counts are recomputed from the
 * stored calls, runs and people rather than kept as counters. Changes go through save with a
 * lambda that edits the root, and a screen is redrawn only when save returns true. Subclasses
 * supply the call, customer, training and statistics screens.
 */
package de.mivatro.cally;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class Game extends Accounts {
    static final String[] OUTCOMES = {"Nicht erreicht", "Nein", "Interesse", "Rückruf", "Termin", "Abschluss", "Kein Kontakt mehr"};
    static final String[] FOCUS = {"Einstieg", "Bedarf", "Einwand", "Abschluss"};
    static final String[] RANKS = {"Rookie", "Starter", "Connector", "Profi", "Captain", "Champion", "Legende"};
    static final int[] TONES = {MUTED, ORANGE, PURPLE, BLUE, LIME, LIME, RED};

    static String today() { return LocalDate.now().toString(); }
    /**
     * Any text that is not an ISO date, including an empty string, is returned unchanged instead
     * of throwing.
     */
    static String pretty(String day) {
        try { return LocalDate.parse(day).format(DateTimeFormatter.ofPattern("d. MMM", Locale.GERMANY)); }
        catch (Exception e) { return day; }
    }
    static String uuid() { return UUID.randomUUID().toString(); }
    /**
     * JSONObject.put declares a checked exception (null key, non-finite number); it is rethrown
     * unchecked so that lambdas passed to save can call this.
     */
    static void set(JSONObject o, String key, Object value) { try { o.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); } }
    JSONArray list(String key) { return game.optJSONArray(key); }
    static List<JSONObject> items(JSONArray array) {
        ArrayList<JSONObject> out = new ArrayList<>(array.length());
        // optJSONObject yields null for entries that are not objects, so the list keeps its length
        // but may hold nulls.
        for (int i = 0; i < array.length(); i++) out.add(array.optJSONObject(i));
        return out;
    }
    List<JSONObject> all(String key) { return items(list(key)); }
    /**
     * Returns the first entry whose "id" matches, or null when none does.
     */
    static JSONObject find(JSONObject root, String key, String id) {
        JSONArray array = root.optJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item.optString("id").equals(id)) return item;
        }
        return null;
    }
    static void update(JSONObject root, String key, JSONObject item) {
        JSONArray old = root.optJSONArray(key);
        // An entry with the same id is overwritten in place and keeps its position.
        for (int i = 0; i < old.length(); i++) if (item.optString("id").equals(old.optJSONObject(i).optString("id"))) {
            try { old.put(i, item); } catch (JSONException e) { throw new RuntimeException(e); }
            return;
        }
        // A new id goes in front: the old entries are copied behind it, so index 0 holds the
        // newest insertion, which home shows as the last call.
        JSONArray replacement = new JSONArray().put(item);
        for (int i = 0; i < old.length(); i++) replacement.put(old.opt(i));
        set(root, key, replacement);
    }
    static void remove(JSONObject root, String key, String field, String id) {
        JSONArray array = root.optJSONArray(key);
        // Walks backwards so removing an entry does not shift the next one to be checked; every
        // entry whose field matches is removed, not only the first.
        for (int i = array.length() - 1; i >= 0; i--) if (id.equals(array.optJSONObject(i).optString(field))) array.remove(i);
    }
    static boolean due(JSONObject customer) {
        String due = customer.optString("due");
        // A customer is due when it has a date, is not stopped, and that date is today or earlier;
        // the string comparison orders dates correctly only in the yyyy-MM-dd form that today()
        // produces.
        return !due.isEmpty() && !customer.optBoolean("stop") && due.compareTo(today()) <= 0;
    }
    /**
     * A call with a non-blank tip earns 30 XP instead of 20; Progress treats 30 as "tip written
     * today".
     */
    static int points(JSONObject call) { return call.optString("tip").trim().isEmpty() ? 20 : 30; }
    Progress prog() { return new Progress(game); }

    void navigation(int selected) {
        String[] icon = {"house", "users", "plus", "headset", "chart_no_axes_column_increasing"};
        String[] name = {"Heute", "Kunden", "Call", "Training", "Statistik"};
        // Indexes match icon and name: 0 home, 1 customers, 2 a new blank call, 3 training, 4
        // statistics.
        Runnable[] move = {this::home, () -> customers(false), () -> call("", null, this::home), this::gym, this::stats};
        shell.addView(nav, new LinearLayout.LayoutParams(M, W));
        pad(nav, 3, 6, 3, 7);
        for (int i = 0; i < 5; i++) {
            int color = i == selected ? LIME : MUTED;
            LinearLayout item = flex(nav, column(), 0);
            item.setGravity(Gravity.CENTER);
            item.setMinimumHeight(dp(55));
            ImageView symbol = icon(icon[i], i == 2 ? BG : color, 24);
            int size = i == 2 ? 42 : 23;
            // Slot 2 is the central action button: larger, drawn dark on a filled background and
            // without a text label, so the tap description gives it its name.
            if (i == 2) { symbol.setBackground(bg(LIME, 24)); pad(symbol, 8, 8, 8, 8); }
            item.addView(symbol, dp(size), dp(size));
            if (i != 2) center(label(item, name[i], compact ? 11 : 12, color, 600, 4));
            tap(item, i == 2 ? "Call eintragen" : name[i], move[i]);
            item.setSelected(i == selected);
        }
    }

    @Override void startGame() {
        clearMemory();
        // A blank name means no profile exists yet, so the profile form runs before the dashboard.
        if (game.optString("name").trim().isEmpty()) profile(); else home();
    }

    @Override void home() {
        clearMemory();
        page(null);
        navigation(0);
        Progress progress = prog();
        themeIndex = game.optInt("skin");
        int[] levels = {1, 2, 4, 7};
        // Design i unlocks at level levels[i]; a stored design the current level does not reach
        // falls back to design 0.
        if (progress.level < levels[themeIndex]) themeIndex = 0;
        LinearLayout top = brand();
        glyph(top, "flame", ORANGE, 19);
        top.addView(tap(text(" " + progress.streak + "  ", 16, ORANGE, 800), progress.streak + " Tage in Folge", this::levels));
        String myName = game.optString("name");
        // Takes the first code point, not the first char, so a name starting with a character
        // outside the BMP is not cut in half.
        TextView avatar = text(myName.substring(0, myName.offsetByCodePoints(0, 1)).toUpperCase(Locale.GERMAN), 18, BG, 780);
        center(avatar);
        avatar.setBackground(bg(PURPLE, 24));
        top.addView(tap(avatar, "Profil", this::profile), dp(44), dp(44));
        // Height is a quarter of the screen, held between 182 and 256; for example a height of 900
        // gives 225.
        int wallHeight = Math.max(182, Math.min(256, height() / 4));
        FrameLayout wall = hero(wallHeight, themeIndex);
        int maxMascot = Math.min(width(), 580) - 42;
        // The mascot takes 47% of the usable width but never more than the wall height minus 45;
        // width 400 gives 358 * 47 / 100 = 168, and wall height 200 caps it at 155.
        int mascotSize = Math.min(wallHeight - 45, maxMascot * 47 / 100);
        bot(wall, mascotSize, mascotSize, Gravity.TOP | Gravity.RIGHT, themeIndex);
        LinearLayout status = column();
        pad(status, 18, 18, 18, 17);
        label(status, "♛  " + progress.rank().toUpperCase(Locale.GERMAN), 12, INK, 760, 0);
        label(status, "Level " + progress.level, Math.min(45, width() / 10), INK, 840, 8);
        label(status, progress.xp + " XP gesamt", 14, INK, 550, 2);
        // The weighted spacer pushes the XP line and bar to the bottom of the wall.
        status.addView(new Space(this), new LinearLayout.LayoutParams(M, dp(Math.max(19, wallHeight - 164)), 1));
        LinearLayout lineTop = put(status, line(), 5);
        flex(lineTop, text(progress.rest + " / " + progress.need + " XP", 13, INK, 660), 0);
        put(lineTop, text("Noch " + (progress.need - progress.rest) + " XP", 13, INK, 530), 0);
        bar(status, progress.rest, progress.need);
        wall.addView(status, new FrameLayout.LayoutParams(M, W));
        tap(wall, "Level " + progress.level + ", " + progress.xp + " XP, Erfolge", this::levels);

        LinearLayout titleRow = put(body, line(), compact ? 15 : 21);
        flex(titleRow, text("Dein Tagesziel", 21, INK, 760), 0);
        titleRow.addView(tap(text(pretty(today()), 14, MUTED, 520), "Tagesziel ändern", this::profile));
        int goal = game.optInt("goal");
        LinearLayout goalCard = card(body);
        LinearLayout goalLine = put(goalCard, line(), 0);
        View ring = new View(this) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                int s = getWidth();
                p.setStrokeWidth(dp(5));
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(FIELD);
                c.drawCircle(s / 2f, s / 2f, s / 2f - dp(3), p);
                p.setColor(LIME);
                // The arc starts at 12 o'clock (-90 degrees) and sweeps 360 * calls / goal
                // degrees, capped at a full circle: 3 of 4 calls gives 270.
                c.drawArc(dp(3), dp(3), s - dp(3), s - dp(3), -90,
                        Math.min(360f, 360f * progress.callsToday / goal), false, p);
            }
        };
        FrameLayout ringWrap = new FrameLayout(this);
        ringWrap.addView(ring, new FrameLayout.LayoutParams(M, M));
        ringWrap.addView(icon(progress.callsToday >= goal ? "check" : "phone_outgoing", LIME, 22),
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        goalLine.addView(ringWrap, dp(52), dp(52));
        LinearLayout ringInfo = flex(goalLine, column(), 11);
        label(ringInfo, progress.callsToday + " / " + goal + " Calls", 21, INK, 770, 0);
        label(ringInfo, progress.callsToday >= goal ? "Ziel erreicht!" : "Noch " + (goal - progress.callsToday) + " bis zum Ziel.", 13, MUTED, 440, 2);
        goalLine.addView(text("+20 XP", 13, LIME, 710));
        button(goalCard, "＋   Call eintragen", LIME, () -> call("", null, this::home));
        if (progress.callbacks > 0) row(body, "calendar_clock", "Rückrufe · " + progress.callbacks, "Heute fällig oder überfällig", BLUE, "", () -> customers(true));
        h2("Missionen");
        row(body, "swords", "Warm-up", "Training abschließen", PURPLE, progress.trained ? "✓" : "+15 XP", this::gym);
        row(body, "notebook_pen", "Besser als gestern", "Lerntipp notieren", ORANGE, !progress.tipped ? "+10 XP" : "✓", () -> call("", null, this::home));
        // Shows index 0 of calls, which update places first.
        if (list("calls").length() > 0) {
            h2("Letzter Call");
            callRow(list("calls").optJSONObject(0), this::home);
        }
    }

    void levels() {
        title("Deine Erfolge", this::home);
        Progress progress = prog();
        LinearLayout summary = card(body);
        label(summary, progress.rank() + "  ·  Level " + progress.level, 23, INK, 730, 0);
        label(summary, progress.xp + " XP  ·  " + progress.streak + " Tage in Folge", 15, LIME, 610, 6);
        bar(summary, progress.rest, progress.need);
        h2("Deine Designs");
        int[] levels = {1, 2, 4, 7};
        for (int i = 0; i < 4; i++) {
            int needed = levels[i];
            int selected = i;
            // Unlock levels match those used in home to fall back to design 0.
            row(body, progress.level >= needed ? "sparkles" : "lock", DESIGNS[i],
                    progress.level < needed ? "Ab Level " + needed : (themeIndex == i ? "Aktiv" : "Auswählen"), GLOWS[i], "", () -> {
                if (progress.level < needed) { message("Ab Level " + needed); return; }
                // Only the design index is stored; home reads it back as themeIndex.
                if (save(root -> set(root, "skin", selected))) home();
            });
        }
        h2("Abzeichen");
        badge("Eisbrecher", "Erster Call", list("calls").length(), 1);
        badge("Stehaufprofi", "Fünf respektierte Neins", progress.neg, 5);
        badge("Am Ball", "Tage in Folge", progress.streak, 3);
        badge("Allrounder", "Alle Szenen spielen", progress.skills.size(), 4);
        badge("Closer", "Erster Abschluss", progress.won, 1);
        note("20 XP fürs Profil, 15 pro Firma, 20 pro Call und 10 pro Lerntipp. Jedes Training bringt 15 XP, mit zwei richtigen Antworten 20. Gelöschte Einträge zählen nicht mehr. Ein Call oder Training am Tag hält die Serie.");
    }

    void badge(String title, String detail, int value, int goal) {
        LinearLayout item = card(body);
        // The count shown is capped at the goal, so 7 neins on a goal of 5 shows 5/5 while the bar
        // is full.
        label(item, (value >= goal ? "✓  " : "") + title + "  ·  " + Math.min(value, goal) + "/" + goal,
                17, value >= goal ? LIME : INK, 700, 0);
        label(item, detail, 14, MUTED, 460, 5);
        bar(item, value, goal);
    }

    abstract void call(String who, JSONObject source, Runnable back);

    abstract void callRow(JSONObject call, Runnable back);

    abstract void chatPanel();

    abstract void clearMemory();

    abstract void customers(boolean dueOnly);

    abstract void gym();

    abstract void stats();

    abstract void viewFile(String id);

    void win(Consumer<JSONObject> change, String heading, String detail, Runnable after) {
        // Progress is taken before and after the save, so the XP gained and any level-up are the
        // difference between the two.
        Progress before = prog();
        // A failed save leaves the current screen in place.
        if (!save(change)) return;
        Progress now = prog();
        page(after);
        spacer();
        FrameLayout reward = hero(220, themeIndex);
        bot(reward, 209, 209, Gravity.CENTER, themeIndex);
        reward.setScaleX(.77f); reward.setScaleY(.77f);
        reward.animate().scaleX(1).scaleY(1).setDuration(320).start();
        center(label(body, now.level > before.level ? "LEVEL UP  ·  LEVEL " + now.level : "GUT GEMACHT",
                14, LIME, 750, 24));
        center(label(body, heading, 29, INK, 810, 10));
        center(label(body, "+" + (now.xp - before.xp) + " XP", 46, LIME, 870, 10));
        center(label(body, detail, 16, MUTED, 500, 12));
        bar(body, now.rest, now.need);
        spacer();
        primary("Weiter  →", after);
    }

    @Override void profile() {
        // An empty name marks the first run, which shows the onboarding layout instead of the
        // titled profile page.
        boolean first = game.optString("name").isEmpty();
        if (first) {
            // On first run the back action returns to login only when not signed in to the cloud;
            // with cloud there is none.
            page(cloud() ? null : () -> login(false));
            brand();
            bot(hero(155, 0), 150, 150, Gravity.CENTER, 0);
            label(body, "Dein Spielerprofil", 27, INK, 800, 18);
            importGuest();
        } else title("Dein Profil", this::home);
        EditText name = input("Spielername", game.optString("name"), "Wie heißt du?", 26, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText goal = input("Calls pro Tag", "" + game.optInt("goal"), "1 bis 100", 3, InputType.TYPE_CLASS_NUMBER);
        Runnable finish = () -> {
            int value = 0;
            // Unparsable input leaves value at 0, which the range check below rejects.
            try { value = Integer.parseInt(value(goal)); } catch (Exception ignored) {}
            if (value(name).isEmpty() || value < 1 || value > 100) { message("Name und Tagesziel zwischen 1 und 100 eingeben."); return; }
            // value is reassigned above, so an effectively final copy is needed for the lambda.
            int number = value;
            if (save(root -> { set(root, "name", value(name)); set(root, "goal", number); })) home();
        };
        primary(first ? "Spiel starten  ·  +20 XP" : "Profil speichern", finish);
        doneKey(goal, finish);
        if (first) { if (cloud()) link("Abmelden", this::exitAccount); }
        else {
            accountPanel();
            chatPanel();
            h2("Deine Daten");
            note(cloud() ? "Spielstand und Kundendatei liegen verschlüsselt auf dem Gerät und werden mit deinem Konto abgeglichen. Die ChatGPT-Anmeldung bleibt auf diesem Gerät." : "Lokal gespeicherte Daten gehen bei der Deinstallation verloren.");
            row(body, "refresh_cw", "Nach Updates suchen", "Cally " + BuildConfig.VERSION_NAME, PURPLE, "", () -> updates.check(true));
            row(body, "book_open", "Lizenzen", "", MUTED, "", () -> { title("Lizenzen", this::profile); note(asset("licenses.txt")); });
            button(body, "Spielstand zurücksetzen", RED, () -> confirm("Spielstand zurücksetzen?",
                    cloud() ? "Kunden, Kontaktsperren, Calls und XP werden auch im aktuellen Serverstand zurückgesetzt." : "Alle lokalen Spiel- und Kundendaten gehen verloren.",
                    "Zurücksetzen", () -> {
                if (save(root -> {
                    JSONObject empty = Vault.empty();
                    Iterator<String> keys = empty.keys();
                    // Every key of the empty template is written over the current root; keys the
                    // template lacks stay as they are.
                    while (keys.hasNext()) { String key = keys.next(); set(root, key, empty.opt(key)); }
                })) startGame();
            }));
        }
    }

    /**
     * Derived each time from the game JSON; nothing in it is saved.
     */
    static final class Progress {
        /**
         * level and need start at 1 and 100; rest is the XP inside the current level and
         * callsToday the calls logged today.
         */
        int level = 1, xp, need = 100, rest, streak, callsToday, neg, won, callbacks;
        boolean tipped, trained;
        Set<Integer> skills = new HashSet<>();
        Progress(JSONObject root) {
            String day = today();
            Set<String> days = new HashSet<>();
            // A profile name is worth 20 XP and each stored customer 15.
            xp += (root.optString("name").isEmpty() ? 0 : 20) + root.optJSONArray("people").length() * 15;
            for (JSONObject call : items(root.optJSONArray("calls"))) {
                xp += points(call);
                String d = call.optString("day"); days.add(d);
                // Only today's calls count toward the daily goal and the tip mission.
                if (d.equals(day)) { callsToday++; tipped |= points(call) == 30; }
                int outcome = call.optInt("result");
                // Results 1 and 6 count as negative outcomes for the badge, result 5 as a win.
                if (outcome == 1 || outcome == 6) neg++;
                if (outcome == 5) won++;
            }
            for (JSONObject run : items(root.optJSONArray("runs"))) {
                // A training run earns 20 XP when it stored exactly 20, otherwise 15.
                xp += run.optInt("xp") == 20 ? 20 : 15;
                days.add(run.optString("day")); trained |= run.optString("day").equals(day);
                // Runs flagged free do not count toward the scene badge; duplicate ids collapse in
                // the set.
                if (!run.optBoolean("free")) skills.add(run.optInt("id"));
            }
            for (JSONObject customer : items(root.optJSONArray("people"))) if (due(customer)) callbacks++;
            rest = xp;
            // Each level costs 25 XP more than the one before: 250 XP gives 250 - 100 = 150 at
            // level 2, then 150 - 125 = 25 at level 3, with need 150.
            while (rest >= need) { rest -= need; level++; need += 25; }
            // With no entry today the streak is counted from yesterday, so it does not drop before
            // the day is over; each earlier consecutive day with a call or run adds one.
            LocalDate date = LocalDate.now().minusDays(days.contains(day) ? 0 : 1);
            while (days.contains(date.toString())) { date = date.minusDays(1); streak++; }
        }
        /**
         * Two levels per rank: levels 1 and 2 give rank 0, level 13 and above stay at rank 6.
         */
        String rank() { return RANKS[Math.min(6, (level - 1) / 2)]; }
    }
}
