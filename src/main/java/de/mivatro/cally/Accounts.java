/*
 * Manages where the game state lives and how it reaches the server. boot chooses between a guest
 * profile, a stored session and the login screen, and enter restores a session and its cached
 * profile before openAccount asks the server for its current revision. From that reply the user
 * either creates and confirms a recovery key (setup, backup, verifyBackup, migrate), types a key
 * to open the sealed backup (recover), or starts playing. While playing, save writes locally and
 * schedules sync, which uploads packed state through request and settles server changes via apply
 * or conflict. Network work runs on one background thread, and each result returns to the UI
 * thread, where the token captured beforehand must still match.
 */
package de.mivatro.cally;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the screens and game hooks declared abstract near the end; this class holds
 * the shared session state those screens read.
 */
abstract class Accounts extends UI {
    /**
     * Minimum password length in code points, checked by longEnough and also quoted in the 422
     * error text.
     */
    static final int PASSWORD_MIN = 15;

    /**
     * A single thread, so auth calls, syncs and logouts reach the server one after another in
     * submission order.
     */
    final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Runs flush and deadline on the main thread; forget and onDestroy clear every pending
     * callback on it.
     */
    final Handler timer = new Handler(Looper.getMainLooper());
    Api api = new Api();
    Vault disk;
    /**
     * auth is the stored session, guest the device-only profile, game the state currently being
     * played.
     */
    JSONObject auth, guest, game;
    SealedGame cipher;
    /**
     * uid stays empty while no session is active; cloud() depends on that.
     */
    String uid = "", syncText = "", initialLogin = "";
    TextView badge;
    /**
     * syncing blocks a second request, signing blocks a second auth call, dirty marks local
     * changes the server has not yet confirmed.
     */
    boolean hasCache, sealedCache, signing, syncing, playing, dirty;
    /**
     * revision is the last server revision this device accepted; edits counts successful saves so
     * sync can tell whether the game changed while a request was in flight; expiry is the session
     * end in milliseconds.
     */
    long revision, edits, expiry;
    boolean expired;
    /**
     * Debounced upload posted by save and sync.
     */
    final Runnable flush = () -> sync(false);
    /**
     * Fires at session expiry and logs out only if a session is still active.
     */
    final Runnable deadline = () -> { if (cloud()) expiredLogin(); };

    /**
     * A session counts only with both the auth object and a non-empty uid.
     */
    boolean cloud() { return auth != null && !uid.isEmpty(); }
    /**
     * Empty when signed out; request and the logout calls pass it as the token.
     */
    String token() { return cloud() ? auth.optString("token") : ""; }

    /**
     * boot is handed to gate.start rather than called directly here.
     */
    @Override public void onCreate(Bundle restored) {
        super.onCreate(restored);
        disk = new Vault(this);
        page(null);
        gate.start(this::boot);
    }

    /**
     * A stored session takes priority over a named guest profile; with neither, the login screen
     * appears. Any read or validation failure, including an invalid guest profile, ends on the
     * locked screen, which offers to rerun boot.
     */
    void boot() {
        try {
            guest = disk.read("cally");
            if (guest != null && !Vault.valid(guest)) throw new Exception();
            JSONObject session = disk.read("session");
            if (session != null) enter(session);
            else if (guest != null && !guest.optString("name").isEmpty()) local();
            else login(false);
        } catch (Exception e) { locked(); }
    }

    /**
     * Shown when stored data can't be read; its retry button reruns boot from scratch.
     */
    void locked() {
        page(null);
        h2("Daten gesperrt");
        note("Entsperre dein Gerät und versuche es erneut. Dein Spielstand bleibt unverändert.");
        primary("Erneut versuchen", this::boot);
    }

    /**
     * Plays without an account: game is a copy of the guest profile, or a fresh empty one, so
     * edits only reach guest when save stores them.
     */
    void local() {
        auth = null; uid = ""; game = guest == null ? Vault.empty() : Vault.copy(guest); revision = 0;
        edits = 0; expired = false; dirty = false; playing = true; startGame();
    }

    /**
     * The token is read before forget clears auth. The logout call then uses it in the background
     * and ignores any failure, because the local session is already gone.
     */
    void expiredLogin() {
        String ended = token();
        forget();
        login(false);
        message("Sitzung beendet. Melde dich erneut an. Lokale Änderungen bleiben erhalten.");
        if (!ended.isEmpty()) network.execute(() -> {
            try { api.post("logout", Vault.obj(), ended); } catch (Exception ignored) { }
        });
    }

    /**
     * Resets every account field but removes only the stored session from disk. The profile and
     * key files stay, so a later login with the same uid can reuse the cached profile and stored
     * key.
     */
    void forget() {
        timer.removeCallbacksAndMessages(null);
        gate.clearDialogs();
        disk.remove("session");
        auth = null; game = null; uid = ""; cipher = null; expired = false; syncing = false; dirty = false; playing = false;
        sealedCache = hasCache = false; badge = null; initialLogin = "";
        clearPrivate();
    }

    /**
     * Restores a session from disk or from the confirm reply. The uid must be 32 lowercase hex
     * characters and the token non-empty, or the caller's catch takes over. An outdated protocol
     * or an elapsed expiry returns to login instead.
     */
    void enter(JSONObject session) throws Exception {
        String id = session.getString("uid");
        if (!id.matches("[0-9a-f]{32}") || session.getString("token").isEmpty()) throw new Exception();
        // expires is in seconds and is multiplied by 1000 to compare with the millisecond clock.
        if (session.optInt("protocol") != 2 || session.optLong("expires") * 1000 <= System.currentTimeMillis()) {
            forget();
            login(false);
            note("Bitte neu anmelden. Dein bisheriger Spielstand bleibt auf dem Gerät.");
            return;
        }
        // The cached profile holds game, rev, dirty and sealed as written by store; without one,
        // the game starts empty at revision 0.
        JSONObject cached = disk.read("profile" + id);
        JSONObject cachedGame = cached == null ? Vault.empty() : cached.getJSONObject("game");
        if (!Vault.valid(cachedGame)) throw new Exception();
        // The session is persisted only after the checks above have passed.
        disk.write("session", session);
        expiry = session.getLong("expires") * 1000;
        timer.removeCallbacks(deadline);
        // The delay is clamped between 1 ms and 604,800,000 ms (seven days). A session ending in 2
        // hours schedules deadline after 7,200,000 ms.
        timer.postDelayed(deadline, Math.min(604_800_000, Math.max(1, expiry - System.currentTimeMillis())));
        auth = session; uid = id; game = cachedGame;
        revision = cached == null ? 0 : cached.getLong("rev");
        dirty = cached != null && cached.optBoolean("dirty");
        sealedCache = cached != null && cached.optBoolean("sealed");
        hasCache = cached != null;
        // cipher is reset, then restored from the saved key. If that file is missing or
        // unreadable, cipher stays null and openAccount will ask for the key.
        cipher = null;
        try {
            JSONObject safe = disk.read("safe" + id);
            if (safe != null) cipher = new SealedGame(id, safe.getString("secret"));
        } catch (Exception ignored) { }
        expired = false; edits = 0; playing = false;
        openAccount();
    }

    /**
     * Work run on the network thread; its JSON result goes to the done callback on the UI thread.
     */
    interface Job { JSONObject run() throws Exception; }

    /**
     * Runs one job at a time: while syncing is set, further calls return without invoking either
     * callback. Results are dropped if the activity is gone or the token changed meanwhile, and
     * forget resets syncing in that case. Failures map to a status: an Api.Failure keeps its HTTP
     * status, an IOException becomes 0 (offline) and anything else -1. A 401 ends the session
     * instead of calling failed. A RuntimeException thrown inside done is reported to failed as
     * -1.
     */
    void request(Job job, Consumer<JSONObject> done, Consumer<Integer> failed) {
        if (syncing) return;
        syncing = true;
        String id = token();
        network.execute(() -> {
            try {
                JSONObject response = job.run();
                runOnUiThread(() -> {
                    if (isDestroyed() || !token().equals(id)) return;
                    syncing = false;
                    try { done.accept(response); } catch (RuntimeException e) { failed.accept(-1); }
                });
            } catch (Exception e) {
                int status = e instanceof Api.Failure ? ((Api.Failure) e).status : e instanceof IOException ? 0 : -1;
                runOnUiThread(() -> {
                    if (isDestroyed() || !token().equals(id)) return;
                    syncing = false;
                    if (status == 401) expiredLogin();
                    else failed.accept(status);
                });
            }
        });
    }

    /**
     * Asks the server for its current state with rev -1. A stale server revision, an unexpected
     * mode or a failed request leads to retry. A sealed box is opened with the stored key or
     * through recover, and an unsealed or new account goes through key setup.
     */
    void openAccount() {
        loading();
        String id = token();
        request(() -> api.post("sync", Vault.obj("rev", -1), id), result -> {
            long incomingRevision = result.optLong("rev", -1);
            String mode = result.optString("mode");
            // The server is behind the local cache, for example local revision 7 against server 5,
            // so nothing is accepted.
            if (incomingRevision < revision) { retry(); return; }
            if (mode.equals("sealed") && incomingRevision > 0 && result.has("box")) {
                // A key that fails to open falls through to recover, so the user can type the
                // right one.
                if (cipher != null) {
                    try { acceptRemote(cipher.open(result), incomingRevision); return; }
                    catch (Exception ignored) { }
                }
                recover(result);
            } else if (!sealedCache && cipher == null && (mode.equals("legacy") && incomingRevision > 0 && Vault.valid(result.optJSONObject("legacy")) || mode.equals("new") && incomingRevision == 0)) {
                JSONObject existing = incomingRevision == 0 ? Vault.empty() : result.optJSONObject("legacy");
                // The choice screen appears only when the cached game has unsynced edits, its
                // revision differs from the server's and the contents differ. Otherwise dirty
                // local state wins over the server copy.
                if (hasCache && dirty && incomingRevision != revision && !game.toString().equals(existing.toString())) {
                    title("Stand auswählen", null);
                    note("Beide Stände unterscheiden sich. Der ausgewählte Stand wird nach der Schlüsselprüfung übernommen.");
                    note("Dieses Gerät · " + summary(game));
                    primary("Gerätestand schützen", () -> setup(game, incomingRevision));
                    note("Bisherige Sicherung · " + summary(existing));
                    button(body, "Serverstand schützen", PURPLE, () -> setup(existing, incomingRevision));
                    link("Abbrechen und abmelden", this::exitAccount);
                } else setup(dirty ? game : existing, incomingRevision);
            } else retry();
        }, status -> {
            // Offline play needs a sealed local cache, a loaded key and an unexpired session.
            if (status == 0 && sealedCache && cipher != null && System.currentTimeMillis() < expiry) {
                playing = true; status("Offline · lokal gespeichert"); startGame();
            } else retry();
        });
    }

    /**
     * Accepts an opened server state. With unsynced local edits at the same revision, the local
     * game is kept and pushed. At a newer server revision, the game starts with local state and
     * the conflict dialog lets the user choose. Without local edits, or with identical content,
     * the server state is applied clean.
     */
    void acceptRemote(JSONObject incoming, long incomingRevision) {
        if (incomingRevision < revision) { retry(); return; }
        if (dirty && !incoming.toString().equals(game.toString())) {
            if (incomingRevision == revision) {
                apply(game, incomingRevision, true, true);
                sync(false);
            } else { playing = true; startGame(); conflict(incoming, incomingRevision); }
        } else apply(incoming, incomingRevision, false, true);
    }

    /**
     * First step of sealing: it explains the key, then SealedGame.create produces a fresh key that
     * is passed on unchanged through backup, verifyBackup and migrate.
     */
    void setup(JSONObject existing, long incomingRevision) {
        title("Dein Tresor", null);
        LinearLayout card = card(body);
        glyph(card, "shield_check", LIME, 34);
        label(card, "Nur für dich", 24, INK, 800, 12);
        label(card, "Firmen, Telefonnummern und Calls werden auf deinem Gerät verschlüsselt. Nur du hast den Schlüssel.", 16, MUTED, 500, 8);
        // Only a server revision above 0 has an earlier backup to summarize.
        if (incomingRevision > 0) note("Bisherige Sicherung · " + summary(existing) + "\nNach der Prüfung ersetzt der geschützte Stand die bisherigen Online-Versionen.");
        h2("Schlüssel sichern");
        note("Schreibe ihn auf oder speichere ihn getrennt im Passwortmanager. Beim Gerätewechsel brauchst du ihn zusätzlich zum Login.");
        label(body, "Ohne Gerät und Schlüssel kann auch Zoning die Daten nicht zurückholen. Teile den Schlüssel mit niemandem.", 15, ORANGE, 600, 14);
        spacer();
        primary("Schlüssel erstellen", () -> backup(existing, incomingRevision, SealedGame.create()));
        link("Abbrechen und abmelden", this::exitAccount);
    }

    void backup(JSONObject existing, long incomingRevision, String secret) {
        title("Schlüssel sichern", null);
        label(body, "01   /   AUFBEWAHREN", 13, LIME, 700, 17);
        note("Notiere alle acht Gruppen in dieser Reihenfolge. Der Schlüssel bleibt privat.");
        LinearLayout card = card(body);
        glyph(card, "key_round", LIME, 30);
        // The key is shown through SealedGame.display, while verifyBackup compares the typed copy
        // against the raw secret.
        TextView code = label(card, SealedGame.display(secret), 17, INK, 760, 18);
        code.setTypeface(Typeface.MONOSPACE);
        code.setGravity(Gravity.CENTER);
        // The text shrinks from 21 sp down to 10 sp in 1 sp steps to fit the fixed two-line box.
        code.setAutoSizeTextTypeUniformWithConfiguration(10, 21, 1, TypedValue.COMPLEX_UNIT_SP);
        // Keep the recovery key out of autofill and content capture.
        code.setHeight(dp(83)); code.setMaxLines(2); code.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // setImportantForContentCapture exists only from API 30.
        if (Build.VERSION.SDK_INT >= 30) code.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO);
        note("Halte ihn für die Bestätigung bereit. Er wird danach nicht mehr angezeigt.");
        spacer();
        primary("Ich habe ihn gesichert", () -> verifyBackup(existing, incomingRevision, secret));
        link("Abbrechen und abmelden", this::exitAccount);
    }

    /**
     * Shared key entry field: password-style input without suggestions, with long press and text
     * selection turned off.
     */
    EditText recoveryField() {
        EditText field = input("Wiederherstellungsschlüssel", "", "8 Gruppen mit je 4 Zeichen", 80, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setTypeface(Typeface.MONOSPACE); field.setLongClickable(false); field.setTextIsSelectable(false);
        return field;
    }

    /**
     * Back from this screen shows the key again. The typed copy is normalized before comparing, so
     * spacing and hyphens don't matter. On a match the field is cleared before migration starts.
     */
    void verifyBackup(JSONObject existing, long incomingRevision, String secret) {
        title("Schlüssel prüfen", () -> backup(existing, incomingRevision, secret));
        label(body, "02   /   BESTÄTIGEN", 13, LIME, 700, 17);
        note("Gib die 32 Zeichen deiner Kopie ein. Leerzeichen und Bindestriche sind optional.");
        EditText typed = recoveryField();
        TextView info = error();
        primary("Tresor aktivieren", () -> {
            if (!SealedGame.normalize(value(typed)).equals(secret)) { warn(info, "Die Kopie stimmt noch nicht. Bitte alle Gruppen prüfen."); return; }
            typed.setText(""); migrate(existing, incomingRevision, secret);
        });
        link("Schlüssel erneut ansehen", () -> backup(existing, incomingRevision, secret));
        link("Abbrechen und abmelden", this::exitAccount);
    }

    /**
     * Persisting the key lets enter reload cipher next time. If the write fails, the key still
     * lives in cipher for this session only.
     */
    void retainKey(String secret) {
        try { disk.write("safe" + uid, Vault.obj("secret", secret)); }
        catch (Exception e) { message("Schlüssel nur für diese Sitzung verfügbar. Halte deine Kopie bereit."); }
    }

    /**
     * SealedGame.migrate runs on the network thread. Only after the server confirms does cipher
     * take the new key, the key get saved and the existing state become the clean local game at
     * the returned revision. Any failure, including constructing SealedGame, leads to retry and
     * leaves cipher unchanged.
     */
    void migrate(JSONObject existing, long incomingRevision, String secret) {
        page(null); spacer(); brand(); h2("Tresor wird geprüft"); note("Dein Gerät vergleicht die verschlüsselte Sicherung mit dem Original."); spacer();
        String id = token();
        try {
            SealedGame created = new SealedGame(uid, secret);
            request(() -> Vault.obj("rev", created.migrate(api, id, incomingRevision, existing)), result -> {
                cipher = created; retainKey(secret); apply(existing, result.optLong("rev"), false, true);
            }, status -> retry());
        } catch (Exception e) { retry(); }
    }

    /**
     * Opens the server's sealed box with a typed key, entirely on the device. Only a successful
     * open sets cipher and saves the key; acceptRemote then merges the result with local state. A
     * wrong key changes nothing.
     */
    void recover(JSONObject sealed) {
        title("Tresor öffnen", null);
        LinearLayout card = card(body);
        glyph(card, "lock", LIME, 34);
        label(card, "Dein Schlüssel bleibt hier", 21, INK, 760, 12);
        label(card, "Gib die 8 Gruppen ein, die du beim Einrichten gesichert hast. Dein Gerät prüft die Kopie lokal.", 15, MUTED, 500, 8);
        EditText typed = recoveryField();
        TextView info = error();
        primary("Entschlüsseln", () -> {
            String secret = SealedGame.normalize(value(typed));
            try {
                SealedGame created = new SealedGame(uid, secret);
                JSONObject plain = created.open(sealed);
                // The revision comes from the sealed reply itself.
                typed.setText(""); cipher = created; retainKey(secret); acceptRemote(plain, sealed.getLong("rev"));
            } catch (Exception e) { warn(info, "Schlüssel oder Sicherung ungültig. Es wurde nichts überschrieben."); }
        });
        link("Zur Anmeldung", this::exitAccount);
    }

    void loading() {
        page(null); spacer(); brand(); h2("Spielstand laden …");
        note("Dein Konto wird mit diesem Gerät verbunden.");
        spacer();
    }

    /**
     * Also covers Unicode space separators such as no-break spaces, which isWhitespace excludes,
     * and U+0085, which neither check includes.
     */
    static boolean edgeSpace(char c) { return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\u0085'; }

    // Counts code points without leading and trailing whitespace.
    static boolean longEnough(String value) {
        // The scan moves in from both ends. For "  abc  ", start ends at 2 and end at 5, giving
        // three code points, below the 15 needed. A character outside the BMP is two chars but
        // counts as one code point.
        int start = 0, end = value.length();
        while (start < end && edgeSpace(value.charAt(start))) start++;
        while (end > start && edgeSpace(value.charAt(end - 1))) end--;
        return value.codePointCount(start, end) >= PASSWORD_MIN;
    }

    /**
     * Builds the login or signup screen. signup switches the labels, hints and validation, and
     * back from signup returns to plain login.
     */
    void login(boolean signup) {
        playing = false;
        page(signup ? () -> login(false) : null);
        LinearLayout head = brand();
        if (signup) circle(head, "arrow_left", "Zur Anmeldung", () -> login(false), INK);
        // The hero takes 58% of the height above 465, clamped to 106–265. A height of 800 gives
        // 335 × 58 / 100 = 194.
        int heroHeight = Math.max(106, Math.min(265, (height() - 465) * 58 / 100));
        FrameLayout hero = hero(heroHeight, 0);
        int pad = compact ? 28 : 40, titleWidth = Math.min(580, width()) - pad;
        bot(hero, Math.min(titleWidth / 2, heroHeight + 15), heroHeight, Gravity.END | Gravity.CENTER_VERTICAL, 0);
        LinearLayout header = column();
        pad(header, 18, 14, 0, 14);
        label(header, "CALLY  /  " + (signup ? "START" : "LOGIN"), 11, INK, 730, 0);
        label(header, signup ? "Level 1\nwartet." : "Jeder Call\nzählt.", compact ? 25 : Math.min(34, width() / 12), INK, 840, 8);
        hero.addView(header, new FrameLayout.LayoutParams(dp((titleWidth / 2) + 12), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        spacer();
        label(body, signup ? "Konto erstellen" : "Willkommen zurück", compact ? 24 : 27, INK, 790, 18);
        EditText login = input(signup ? "E-Mail" : "E-Mail oder Benutzername", initialLogin, signup ? "name@firma.de" : "Dein Konto", 254, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        login.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        login.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        EditText pass = password("Passwort", signup);
        TextView error = error();
        // Placeholder action: the real click listener is attached below once action exists, since
        // action needs this button to pass to callAuth.
        TextView go = primary(signup ? "Registrieren  →" : "Anmelden  →", () -> { });
        Runnable action = () -> {
            String name = value(login), secret = pass.getText().toString();
            // Signup needs an address containing @ and a password that passes longEnough; login
            // only checks that both fields are filled.
            if (name.isEmpty() || secret.isEmpty() || (signup && (!name.contains("@") || !longEnough(secret)))) {
                warn(error, signup ? "E-Mail und mindestens 15 Zeichen für dein Passwort eingeben." : "Bitte beide Felder ausfüllen."); return;
            }
            // Kept so the name is prefilled when login is shown again, for example after
            // requesting a new code.
            initialLogin = name;
            callAuth("start", Vault.obj("login", name, "password", secret, "signup", signup), go, error, result -> code(result, signup));
        };
        go.setOnClickListener(v -> action.run());
        doneKey(pass, action);
        center(label(body, "Passwort + Einmalcode per E-Mail", 13, MUTED, 460, 10));
        spacer();
        // Mode switches and local play are ignored while an auth call is running.
        button(body, signup ? "Ich habe schon ein Konto" : "Neues Konto erstellen", PURPLE, () -> { if (!signing) login(!signup); });
        if (!signup) {
            link(guest == null ? "Lokal ohne Konto spielen" : "Lokales Profil öffnen", () -> { if (!signing) local(); });
        } else note("Mit der Registrierung speicherst du dein Spiel auf diesem Gerät und im persönlichen Konto auf dem Zoning-Server.");
    }

    /**
     * The keyboard's done key runs the same action as the button.
     */
    void doneKey(EditText field, Runnable action) {
        field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        field.setOnEditorActionListener((v, id, ev) -> {
            if (id == EditorInfo.IME_ACTION_DONE) { action.run(); return true; }
            return false;
        });
    }

    /**
     * input adds the field to body. It is then moved into a FrameLayout so the eye icon can
     * overlay its right edge, which the 52 right padding keeps free of text.
     */
    EditText password(String hint, boolean signup) {
        EditText password = input(hint, "", signup ? "Mindestens 15 Zeichen" : "Dein Passwort", 128, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        password.setAutofillHints(signup ? "newPassword" : View.AUTOFILL_HINT_PASSWORD);
        body.removeView(password);
        // Wrap the field so the visibility toggle can sit on top of it.
        FrameLayout field = put(body, new FrameLayout(this), 6);
        field.addView(password, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pad(password, 15, 12, 52, 12);
        ImageView eye = icon("eye", PURPLE, 21); pad(eye, 13, 13, 13, 13);
        tap(eye, "Passwort anzeigen", () -> {
            // visible means the text is masked now and is about to be revealed; the description
            // and icon then name the next action.
            boolean visible = password.getTransformationMethod() != null;
            password.setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());
            password.setSelection(password.length());
            eye.setContentDescription(visible ? "Passwort verbergen" : "Passwort anzeigen");
            eye.setImageBitmap(iconMap(visible ? "eye_off" : "eye"));
        });
        field.addView(eye, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.CENTER_VERTICAL));
        return password;
    }

    /**
     * icon is called for its effect of filling icons with the bitmap, which is then returned.
     */
    Bitmap iconMap(String name) { icon(name, INK, 20); return icons.get(name); }

    /**
     * Starts hidden; the polite live region lets screen readers announce text set later by warn.
     */
    TextView error() {
        TextView error = label(body, "", 14, RED, 540, 9);
        error.setVisibility(View.GONE);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return error;
    }
    /**
     * Scrolls the error into view after showing it.
     */
    void warn(TextView error, String text) { error.setText(text); error.setVisibility(View.VISIBLE); error.requestRectangleOnScreen(new Rect(0, 0, error.getWidth(), error.getHeight())); }

    /**
     * Second auth step: the server's challenge and the six-digit code are sent to confirm, whose
     * reply is a session passed to enter.
     */
    void code(JSONObject challenge, boolean signup) {
        title("E-Mail prüfen", () -> login(signup));
        spacer();
        LinearLayout card = card(body);
        glyph(card, "mail", PURPLE, 32);
        label(card, "Dein Code", 24, INK, 760, 12);
        label(card, "Öffne dein Postfach und gib die sechs Ziffern ein. Der Code gilt zehn Minuten.", 15, MUTED, 460, 7);
        EditText entered = input("Einmalcode", "", "000000", 6, InputType.TYPE_CLASS_NUMBER);
        entered.setTextSize(27); entered.setLetterSpacing(.24f); entered.setGravity(Gravity.CENTER);
        boolean initial = challenge.optBoolean("initial");
        EditText replacement = password("Neues Passwort", true);
        View row = (View) replacement.getParent();
        // The view just before the wrapper is hidden and shown together with it.
        View rowLabel = body.getChildAt(body.indexOfChild(row) - 1);
        // Without the initial flag the new password is optional and hidden until requested;
        // whether it is checked depends only on its visibility.
        if (!initial) {
            rowLabel.setVisibility(View.GONE); row.setVisibility(View.GONE);
            link("Passwort ändern", () -> { rowLabel.setVisibility(View.VISIBLE); row.setVisibility(View.VISIBLE); });
        } else note("Bitte wähle jetzt ein neues, einzigartiges Passwort mit mindestens 15 Zeichen. Dein bisheriger Zugang bleibt bis zur Bestätigung gültig.");
        TextView error = error();
        TextView go = primary("Bestätigen  →", () -> { });
        Runnable action = () -> {
            if (value(entered).length() != 6) { warn(error, "Bitte sechs Ziffern eingeben."); return; }
            boolean newPassword = row.getVisibility() == View.VISIBLE;
            if (newPassword && !longEnough(replacement.getText().toString())) { warn(error, "Das neue Passwort braucht mindestens 15 Zeichen."); return; }
            callAuth("confirm", Vault.obj("challenge", challenge.optString("challenge"), "code", value(entered), "replacement", replacement.getText().toString()), go, error, result -> {
                try { initialLogin = ""; enter(result); } catch (Exception e) { locked(); }
            });
        };
        go.setOnClickListener(v -> action.run());
        // The done key triggers confirm from the last field the user fills.
        doneKey(initial ? replacement : entered, action);
        link("Neuen Code anfordern", () -> { if (!signing) login(signup); });
        spacer();
    }

    /**
     * Unauthenticated call guarded by signing, with the button showing a wait text and disabled.
     * On success the button stays disabled, and done runs only if the button still belongs to the
     * current stage, meaning the screen wasn't replaced. Failures restore the button and show a
     * message chosen by status: 429, 503, 0 for any non-Failure error, 422 for a rejected
     * password, otherwise one message per action.
     */
    void callAuth(String action, JSONObject body, TextView go, TextView error, Consumer<JSONObject> done) {
        if (signing) return;
        signing = true;
        CharSequence old = go.getText();
        go.setText("Bitte warten …"); go.setEnabled(false); error.setVisibility(View.GONE);
        network.execute(() -> {
            try {
                JSONObject response = api.post(action, body, "");
                runOnUiThread(() -> { signing = false; if (!isDestroyed() && go.getRootView() == stage.getRootView()) done.accept(response); });
            } catch (Exception e) {
                int status = e instanceof Api.Failure ? ((Api.Failure) e).status : 0;
                String text = status == 429 ? "Bitte warte vor dem nächsten Versuch." : status == 503 ? "Der Mailversand ist gerade nicht verfügbar." :
                        status == 0 ? "Keine Verbindung. Prüfe dein Netz." : status == 422 ? "Bitte ein anderes, starkes Passwort mit mindestens " + PASSWORD_MIN + " Zeichen wählen." :
                        action.equals("start") ? "Anmeldedaten prüfen." : "Code ungültig oder abgelaufen. Bitte erneut anmelden.";
                runOnUiThread(() -> { signing = false; go.setEnabled(true); go.setText(old); warn(error, text); });
            }
        });
    }

    /**
     * Guest state goes to the cally file and replaces guest. Account state needs a loaded key and
     * is written with its revision, dirty flag and sealed mark, which enter reads back.
     */
    void store(JSONObject store, long storeRevision, boolean storeDirty) throws Exception {
        if (!cloud()) {
            disk.write("cally", store);
            guest = store;
        } else {
            if (cipher == null) throw new IllegalStateException();
            disk.write("profile" + uid, Vault.obj("game", store, "rev", storeRevision, "dirty", storeDirty, "sealed", true));
        }
    }

    /**
     * Mutations run on a copy, so a failed validation or write leaves game unchanged and returns
     * false. For accounts the upload is debounced: saves at 0, 300 and 600 ms each cancel the
     * earlier flush, and sync runs once at 1250 ms.
     */
    boolean save(Consumer<JSONObject> change) {
        try {
            JSONObject next = Vault.copy(game);
            change.accept(next);
            if (!Vault.valid(next)) throw new IllegalArgumentException();
            store(next, revision, cloud());
            game = next; edits++;
            if (cloud()) { dirty = true; status("Lokal gespeichert"); timer.removeCallbacks(flush); timer.postDelayed(flush, 650); }
            return true;
        } catch (Exception e) { message("Speichern fehlgeschlagen. Prüfe den Speicherplatz."); return false; }
    }

    /**
     * The text is kept so accountPanel can show it when the badge is rebuilt.
     */
    void status(String text) { syncText = text; if (badge != null) badge.setText(text); }

    /**
     * Uploads or polls state. Values are captured first so the callbacks compare against what was
     * sent. With dirty state the game is packed on top of base; otherwise only base is sent. A 409
     * on upload refetches the latest state with rev -1.
     */
    void sync(boolean initial) {
        if (!cloud() || !playing || syncing || cipher == null) return;
        if (System.currentTimeMillis() >= expiry) { expiredLogin(); return; }
        status("Abgleich …");
        String id = token();
        long started = edits, base = revision; boolean had = dirty; SealedGame active = cipher;
        JSONObject snapshot = game;
        request(() -> {
            JSONObject result;
            try { result = api.post("sync", had ? active.pack(snapshot, base) : Vault.obj("rev", base), id); }
            catch (Api.Failure f) {
                if (!had || f.status != 409) throw f;
                result = api.post("sync", Vault.obj("rev", -1), id);
            }
            // Any reply that isn't sealed is rejected.
            if (!"sealed".equals(result.getString("mode"))) throw new GeneralSecurityException();
            long returned = result.getLong("rev");
            // Without a newer box the server must confirm exactly the expected revision.
            if (returned < base || !result.has("box") && returned != (had ? base + 1 : base)) throw new GeneralSecurityException();
            if (result.has("box")) return Vault.obj("rev", returned, "opened", active.open(result));
            return Vault.obj("rev", returned);
        }, response -> {
            long serverRevision = response.optLong("rev");
            JSONObject server = response.optJSONObject("opened");
            // changed means save ran while the request was pending.
            boolean changed = started != edits;
            // Handles a plain acknowledgement without a box, and a poll from a device with no
            // pending edits. A new server state while previous is set needs confirmation and is
            // applied only if no edit happened since; otherwise a newer sync runs. Acknowledged
            // uploads stay dirty when edits happened meanwhile and schedule another flush after
            // 350 ms.
            if (server == null || !had && !changed) {
                if (server != null && previous != null) {
                    status("Neuer Spielstand verfügbar");
                    confirm("Neuere Sicherung", "Serverstand laden? Ungespeicherte Eingaben gehen dabei verloren.", "Laden", () -> {
                        if (started == edits) apply(server, serverRevision, false, true); else sync(false);
                    });
                } else { if (server == null && !had) status("Synchronisiert · Ende-zu-Ende"); else apply(server == null ? game : server, serverRevision, changed, server != null); if (changed) timer.postDelayed(flush, 350); }
                return;
            }
            // A box returned to an uploader means the server moved on. Identical content is
            // accepted; different content opens conflict.
            if (server.toString().equals(game.toString())) apply(game, serverRevision, false, false);
            else conflict(server, serverRevision);
        }, status -> status(status == 0 ? "Offline · lokal gespeichert" : status == 429 ? "Bitte später abgleichen" : status == 413 ? "Stand zu groß · nur lokal" : "Sicherung nicht bestätigt · nur lokal"));
    }

    /**
     * Fallback screen for any unverified state; retrying reruns openAccount.
     */
    void retry() {
        playing = false; page(null); h2("Sicherung prüfen");
        note("Die Prüfung ist noch nicht abgeschlossen. Halte deinen gesicherten Schlüssel bereit und verbinde dich erneut.");
        primary("Erneut versuchen", this::openAccount);
        link("Zur Anmeldung", this::exitAccount);
    }

    /**
     * Writes before updating memory, so a failed write keeps the previous game and revision.
     * restart starts the game, and falls back to retry if the write fails.
     */
    void apply(JSONObject next, long nextRevision, boolean localChanges, boolean restart) {
        try {
            store(next, nextRevision, localChanges);
            game = next; revision = nextRevision; dirty = localChanges; hasCache = true; sealedCache = true;
            status(localChanges ? "Änderungen ausstehend" : "Synchronisiert · Ende-zu-Ende");
            if (restart) { playing = true; startGame(); }
        } catch (Exception e) { status("Gerätespeicher prüfen"); if (restart) retry(); }
    }

    /**
     * revokeOthers asks the server to end other sessions. The list is rebuilt from each reply, and
     * the end button only appears with more than one session.
     */
    void devices(boolean revokeOthers) {
        if (syncing) { message("Abgleich läuft. Versuche es gleich erneut."); return; }
        String id = token();
        request(() -> api.post("devices", Vault.obj("revokeOthers", revokeOthers), id), result -> {
            title("Sitzungen", this::profile);
            note("Eine Sitzung gilt maximal sieben Tage. Ein Widerruf beendet den Serverzugriff. Offline gespeicherte Daten bleiben auf dem anderen Gerät geschützt.");
            JSONArray sessions = result.optJSONArray("sessions");
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.optJSONObject(i);
                LinearLayout row = card(body);
                label(row, session.optBoolean("current") ? "Dieses Gerät" : "Weitere Sitzung", 17, INK, 730, 0);
                // expires is in seconds and is converted to milliseconds for Date.
                label(row, "Gültig bis " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(session.optLong("expires") * 1000)), 14, MUTED, 500, 6);
            }
            if (sessions.length() > 1) button(body, "Andere Sitzungen beenden", RED, () -> confirm("Andere Sitzungen beenden?", "Dein Zugang auf diesem Gerät bleibt bestehen.", "Beenden", () -> devices(true)));
            else note("Keine weiteren Sitzungen aktiv.");
        }, status -> message("Sitzungen konnten nicht abgerufen werden."));
    }

    /**
     * Choosing the server applies it clean and restarts. Keeping this device adopts the server
     * revision but stays dirty, so the following sync uploads the local game on top of it. Later
     * leaves everything pending.
     */
    void conflict(JSONObject server, long serverRevision) {
        status("Stand auswählen");
        gate.show(new AlertDialog.Builder(this)
                .setTitle("Zwei Spielstände")
                .setMessage("Beide Geräte haben Änderungen. Wähle den vollständigen Spielstand, den du behalten möchtest.\n\nGerät: " + summary(game) + "\nServer: " + summary(server))
                .setPositiveButton("Server", (d, w) -> apply(server, serverRevision, false, true))
                .setNegativeButton("Dieses Gerät", (d, w) -> { apply(game, serverRevision, true, false); sync(false); })
                .setNeutralButton("Später", null).create());
    }

    /**
     * One-line summary used on choice screens: name, number of calls and number of companies.
     */
    String summary(JSONObject source) {
        return source.optString("name") + " · " + source.optJSONArray("calls").length() + " Calls · " + source.optJSONArray("people").length() + " Firmen";
    }

    /**
     * Moves the guest profile into the account: it replaces game and is marked dirty, the guest
     * file is deleted and sync uploads it. Offered only to a signed-in user with a named guest
     * profile.
     */
    void importGuest() {
        if (guest == null || guest.optString("name").isEmpty() || !cloud()) return;
        button(body, "Lokalen Spielstand übernehmen", PURPLE, () -> {
            if (syncing) { message("Warte kurz auf den Abgleich."); return; }
            confirm("Ins Konto verschieben?", summary(guest) + "\nDieser Stand wird deinem angemeldeten Konto zugeordnet und auf dem Server gesichert. Er ersetzt den aktuellen Kontostand.", "Übernehmen", () -> {
                try {
                    JSONObject source = Vault.copy(guest);
                    store(source, revision, true); game = source; dirty = true; edits++;
                    disk.remove("cally"); guest = null; startGame(); sync(false);
                } catch (Exception e) { message("Übernahme fehlgeschlagen."); }
            });
        });
    }

    abstract void home(); abstract void profile(); abstract void startGame();
    abstract boolean chatBusy(); abstract void clearPrivate();

    /**
     * Guest users get only the lock and sign-in actions. For accounts, badge is bound here so
     * later status calls update it live.
     */
    void accountPanel() {
        h2("Konto & Sicherung");
        button(body, "Cally sperren", PURPLE, gate::lock);
        if (!cloud()) {
            note("Du spielst nur auf diesem Gerät. Nach der Anmeldung kannst du diesen Spielstand ins Konto verschieben.");
            button(body, "Anmelden oder registrieren", PURPLE, () -> login(false));
            return;
        }
        LinearLayout box = card(body);
        label(box, auth.optBoolean("admin") ? "Admin" : "Persönliches Konto", 17, INK, 700, 0);
        badge = label(box, syncText, 14, LIME, 570, 5);
        button(box, "Jetzt abgleichen", PURPLE, () -> { if (expired) message("Bitte erneut anmelden."); else sync(false); });
        button(box, "Aktive Sitzungen", PURPLE, () -> devices(false));
        importGuest();
        // Admin figures are fetched directly on the network executor rather than through request,
        // and are shown only if the same session is still active.
        if (auth.optBoolean("admin")) button(body, "Admin-Übersicht", PURPLE, () -> {
            String id = token();
            network.execute(() -> {
                try {
                    JSONObject stats = api.post("admin", Vault.obj(), id);
                    runOnUiThread(() -> {
                        if (!isDestroyed() && token().equals(id)) gate.show(new AlertDialog.Builder(this).setTitle("Cally Admin")
                            .setMessage(stats.optInt("accounts") + " Konten\n" + stats.optInt("saved") + " mit Serversicherung")
                            .setPositiveButton("Schließen", null).create());
                    });
                } catch (Exception e) { runOnUiThread(() -> message("Übersicht nicht verfügbar.")); }
            });
        });
        button(body, "Gerätekopie entfernen", PURPLE, () -> removal(false));
        if (!auth.optBoolean("admin")) link("Konto löschen", () -> removal(true));
        button(body, "Abmelden", RED, () -> {
            if (syncing || chatBusy()) { message("Warte bitte auf die laufende Anfrage."); return; }
            confirm("Abmelden?", dirty ? "Ungesicherte Änderungen bleiben verschlüsselt auf diesem Gerät und werden nach erneuter Anmeldung abgeglichen." : "Bei bestehender Verbindung werden alle Sitzungen dieses Kontos beendet.", "Abmelden", this::exitAccount);
        });
    }

    void removal(boolean account) {
        // Refused while anything is unsynced or running, so a local deletion can't drop pending
        // edits. 604,500,000 ms is seven days minus 300,000 ms, so with a seven-day session the
        // account check below passes only within five minutes of sign-in.
        if (!cloud() || syncing || chatBusy() || dirty) { message("Bitte zuerst alle Änderungen abgleichen."); return; }
        // Deleting the account requires a session started within the last five minutes.
        if (account && expiry - System.currentTimeMillis() < 604_500_000) { message("Zum Löschen bitte neu anmelden und innerhalb von fünf Minuten bestätigen."); return; }
        title(account ? "Konto löschen" : "Gerätekopie entfernen", this::profile);
        note(account ? "Dein Konto und alle aktiven Online-Daten werden endgültig gelöscht. Frühere Sicherungen und Kopien auf anderen Geräten können bestehen bleiben." : "Dein Konto auf dem Server bleibt erhalten. Du brauchst zur Rückkehr deinen Wiederherstellungsschlüssel.");
        note("Auf diesem Gerät werden der lokale Kontostand, der Tresorschlüssel und die lokale ChatGPT-Verbindung entfernt. Trenne ChatGPT vorher im Profil, wenn du auch die Freigabe aufheben möchtest.");
        EditText password = account ? password("Passwort", false) : null;
        EditText confirmation = input("Zur Bestätigung LÖSCHEN eingeben", "", "LÖSCHEN", 12, InputType.TYPE_CLASS_TEXT);
        TextView error = error();
        button(body, account ? "Konto endgültig löschen" : "Auf diesem Gerät löschen", RED, () -> {
            // Checked again at tap time, since syncing or dirty may have changed after the screen
            // opened.
            if (!"LÖSCHEN".equals(value(confirmation)) || syncing || dirty || !cloud()) { warn(error, "Bitte Eingabe und Abgleich prüfen."); return; }
            if (!account) { eraseLocal(false); return; }
            String id = token();
            // cipher builds the removal body from the typed password and the current revision; the
            // field is cleared right after.
            JSONObject body = cipher.removal(password.getText().toString(), revision);
            password.setText(""); previous = null;
            page(null); brand(); h2("Konto wird gelöscht");
            request(() -> api.post("remove", body, id), response -> {
                // The local copy is erased only when the server reports removed; otherwise the
                // profile screen returns.
                if (response.optBoolean("removed")) eraseLocal(true); else profile();
            }, status -> { profile(); message(status == 403 ? "Passwort prüfen und frisch anmelden." : "Löschung nicht bestätigt. Bitte Kontostatus prüfen."); });
        });
        link("Abbrechen", this::profile);
    }

    /**
     * uid is captured before forget clears it. The device path also logs out only this device's
     * session, using the token captured before forget. Then the key and profile files, the
     * companion database and three keystore entries are deleted, and the files are checked again
     * so any survivor is reported.
     */
    void eraseLocal(boolean account) {
        String id = uid;
        // Guards the file and entry names built from id.
        if (!id.matches("[0-9a-f]{32}")) return;
        if (account) { forget(); login(false); }
        else {
            String ending = token();
            forget(); login(false);
            network.execute(() -> {
                try { api.post("logout", Vault.obj("thisDevice", true), ending); }
                catch (Exception ignored) { runOnUiThread(() -> message("Sitzung auf dem Server nicht beendet. Über ein anderes Gerät widerrufen.")); }
            });
        }
        try {
            disk.remove("safe" + id); disk.remove("profile" + id); deleteDatabase("companion" + id + ".db");
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            for (String part : new String[] { "safe", "profile", "companion" }) store.deleteEntry("cally." + part + id);
            if (disk.file("safe" + id).getBaseFile().exists() || disk.file("profile" + id).getBaseFile().exists() || getDatabasePath("companion" + id + ".db").exists()) throw new IOException();
            message(account ? "Konto und lokale Kopie gelöscht." : "Lokale Kopie entfernt.");
        } catch (Exception e) { message("Lokale Löschung nicht vollständig bestätigt. Gerätespeicher prüfen."); }
    }

    /**
     * Like expiredLogin, the token is read before forget; unlike it, a failed server logout is
     * reported.
     */
    void exitAccount() {
        String ending = token();
        forget(); login(false);
        network.execute(() -> {
            try { api.post("logout", Vault.obj(), ending); }
            catch (Exception ignored) { runOnUiThread(() -> message("Auf diesem Gerät abgemeldet. Server-Sitzung konnte nicht beendet werden.")); }
        });
    }

    /**
     * Back is ignored while an auth call is running.
     */
    @Override public void onBackPressed() { if (!signing) super.onBackPressed(); }
    boolean active;

    /**
     * On return, an expired session logs out; otherwise a playing account syncs unless previous is
     * set.
     */
    @Override public void onResume() {
        super.onResume(); active = true; gate.resumed();
        if (cloud() && System.currentTimeMillis() >= expiry) expiredLogin();
        else if (playing && cloud() && game != null && previous == null) sync(false);
    }
    @Override public void onPause() { active = false; super.onPause(); }
    /**
     * Pending flush or deadline callbacks must not run after destruction; shutdown lets queued
     * work finish but accepts no new tasks.
     */
    @Override public void onDestroy() { timer.removeCallbacksAndMessages(null); network.shutdown(); super.onDestroy(); }
}
