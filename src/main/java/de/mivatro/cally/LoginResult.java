/*
 * Maps the outcome of a sign-in attempt to a German title, detail text and hint code. Three values
 * describe progress or success and carry no code; the rest are failures numbered A01 to A20. from
 * classifies a caught exception by checking concrete network exception types first, then the kind
 * string of OpenAi.Problem, then any remaining IOException, and falls back to OTHER.
 */
package de.mivatro.cally;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

enum LoginResult {
    RECEIVED("", "Weiter in Cally", "Tippe auf „Zurück zu Cally“, um die Anmeldung abzuschließen. Du kannst auch diesen Tab schließen und Cally öffnen."),
    CONNECTED("", "Verbunden", "Öffne Cally, um dein Training zu starten."),
    NEEDS_PLAN("", "Konto angemeldet", "Für den Chat fehlt noch die Freigabe deines ChatGPT-Tarifs. In Cally kannst du sie anfragen."),
    DECLINED("A01", "Freigabe abgebrochen", "Es wurde keine neue Freigabe erteilt. Du kannst es in Cally erneut versuchen."),
    STATE("A02", "Anmeldung passt nicht", "Schließe ältere Anmeldefenster. Verwende nur das zuletzt aus Cally geöffnete Fenster."),
    CLIENT("A03", "Zuordnung fehlt", "OpenAI konnte diese Anmeldung keiner gültigen Cally-Verbindung zuordnen. Beginne in Cally erneut."),
    CODE("A04", "Anmeldung abgelaufen", "Starte die Anmeldung in Cally erneut. Bestätige die Freigabe nur im neuen Fenster."),
    NETWORK("A05", "Antwort ausgeblieben", "Die Verbindung zu OpenAI wurde unterbrochen. Versuche die Anmeldung in Cally erneut."),
    RESTRICTED("A06", "Zugriff abgelehnt", "OpenAI lässt diese Anfrage aktuell nicht zu. Prüfe, ob dein Konto und dein Arbeitsbereich die Verbindung erlauben."),
    KEYS("A07", "Prüfschlüssel fehlen", "Die Anmeldeschlüssel von OpenAI sind gerade nicht verfügbar. Versuche es später erneut."),
    IDENTITY("A08", "Identität nicht bestätigt", "Prüfe Datum und Uhrzeit deines Handys. Melde dich anschließend erneut an."),
    ACCOUNT("A09", "Anderes Konto gewählt", "Wähle das bisherige Konto. Zum Wechsel kannst du in Cally die alte Kontozuordnung entfernen."),
    CREDENTIALS("A10", "Freigabe unvollständig", "OpenAI hat keine vollständige Freigabe für den Chat zurückgegeben. Fordere die Freigabe in Cally erneut an."),
    BUSY("A11", "Bitte kurz warten", "Versuche die Anmeldung in einigen Minuten erneut."),
    STORAGE("A12", "Speichern fehlgeschlagen", "Entsperre dein Handy und prüfe den freien Speicher. Versuche die Anmeldung dann erneut."),
    EXCHANGE("A13", "Anmeldung nicht angenommen", "OpenAI hat die Anmeldung nicht akzeptiert. Starte die Verbindung in Cally erneut."),
    TIMEOUT("A14", "Anmeldezeit abgelaufen", "Starte eine neue Anmeldung in Cally."),
    SERVICE("A15", "Dienst vorübergehend nicht verfügbar", "Versuche es später noch einmal. Dein Journal bleibt verfügbar."),
    OTHER("A16", "Anmeldung unterbrochen", "Starte die Anmeldung in Cally erneut."),
    DNS("A17", "Adresse nicht gefunden", "Dein Gerät konnte die OpenAI-Adresse nicht auflösen. Versuche es in einem anderen Netz."),
    TLS("A18", "Sichere Verbindung fehlgeschlagen", "Cally konnte die verschlüsselte Verbindung nicht herstellen. Prüfe Datum und Uhrzeit und versuche es in einem anderen Netz."),
    CONNECTION("A19", "Verbindung nicht aufgebaut", "Cally konnte keine Verbindung zu OpenAI öffnen. Prüfe den Netzwerkzugriff für Cally oder wechsle das Netz."),
    BROKEN("A20", "Übertragung unterbrochen", "Cally hat keine vollständige Antwort erhalten. Starte die Anmeldung erneut und lasse Cally danach geöffnet.");

    /**
     * Empty for RECEIVED, CONNECTED and NEEDS_PLAN, "A01" to "A20" otherwise; hint depends on the
     * empty case.
     */
    final String code;
    final String title;
    final String detail;

    LoginResult(String code, String title, String detail) {
        this.code = code;
        this.title = title;
        this.detail = detail;
    }

    /**
     * RECEIVED is not verified: only CONNECTED and NEEDS_PLAN count as a finished sign-in.
     */
    boolean verified() {
        return this == CONNECTED || this == NEEDS_PLAN;
    }

    String hint() {
        // For DECLINED this gives its detail, a blank line and "Hinweiscode A01"; values with an
        // empty code return the detail alone.
        return code.isEmpty() ? detail : detail + "\n\nHinweiscode " + code;
    }

    static LoginResult from(Exception e) {
        // Order matters because several of these types are subclasses of later ones; every network
        // type here is an IOException, so each must be tested before the catch-all near the end.
        if (e instanceof UnknownHostException)
            return DNS;
        if (e instanceof SSLException)
            return TLS;
        // ConnectException and NoRouteToHostException extend SocketException, so they must be
        // tested here, before the BROKEN test, to map to CONNECTION.
        if (e instanceof ConnectException || e instanceof NoRouteToHostException)
            return CONNECTION;
        // Includes socket timeouts, since SocketTimeoutException extends InterruptedIOException.
        if (e instanceof InterruptedIOException)
            return TIMEOUT;
        if (e instanceof SocketException
                || e instanceof EOFException
                || e instanceof ProtocolException)
            return BROKEN;
        if (e instanceof OpenAi.Problem) {
            // Each recognised kind string picks one value; "timeout" shares TIMEOUT with the I/O
            // timeout above, "expired" maps to CODE, and any unlisted kind becomes OTHER.
            return switch (((OpenAi.Problem) e).kind) {
                case "denied" -> DECLINED;
                case "request" -> EXCHANGE;
                case "access" -> RESTRICTED;
                case "storage" -> STORAGE;
                case "network" -> NETWORK;
                case "keys" -> KEYS;
                case "identity" -> IDENTITY;
                case "account" -> ACCOUNT;
                case "client" -> CLIENT;
                case "expired" -> CODE;
                case "credentials" -> CREDENTIALS;
                case "timeout" -> TIMEOUT;
                case "limit" -> BUSY;
                case "service" -> SERVICE;
                default -> OTHER;
            };
        }
        // I/O failures not matched above, such as a plain IOException, map to NETWORK.
        if (e instanceof IOException)
            return NETWORK;
        // Exceptions outside I/O, for example a runtime error, end as OTHER.
        return OTHER;
    }
}
