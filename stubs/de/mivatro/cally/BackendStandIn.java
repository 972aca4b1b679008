/*
 * Stand-in for the Cally backend (https://backend.example/api/v2/<action>, Api.java): accounts
 * with password and e-mail code, sessions, the sealed game state with its revision and write key,
 * the staged migration, the session list, the admin figures, removal and logout. State is kept in
 * memory for the run. The mail service is replaced by printing each code and appending it to the
 * file that -Dcally.mail names (target/mail.txt). The first account, or the one that
 * -Dcally.backend.admin names, is the admin. It never decrypts a box.
 */
package de.mivatro.cally;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStandIn {
	static final long SESSION_SECONDS = 7 * 24 * 3600, CODE_MILLIS = 10 * 60_000;
	static final int TRIES = 5;

	static final class Account {
		final String uid = StandIns.random(16), login;
		final boolean admin;
		byte[] salt, hash;
		boolean confirmed;
		int failures;
		long rev;
		String box, write;

		Account(String login, boolean admin) { this.login = login; this.admin = admin; }
	}

	record Session(Account account, String token, long expires) {}

	static final class Challenge {
		final Account account;
		final String code;
		final long expires;
		int tries;

		Challenge(Account account, String code, long expires) { this.account = account; this.code = code; this.expires = expires; }
	}

	record Draft(Account account, long rev, String box, String write, String proof) {}

	static final Map<String, Account> accounts = new HashMap<>();
	static final Map<String, Session> sessions = new HashMap<>();
	static final Map<String, Challenge> challenges = new HashMap<>();
	static final Map<String, Draft> drafts = new HashMap<>();
	private static HttpsServer server;

	/** Serves backend.example until stop; the state stays for the run. */
	public static synchronized void start() throws Exception {
		if (server == null) server = StandIns.serve("backend.example", BackendStandIn::handle);
	}

	/** Takes the server off the network, as when the device is offline. */
	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	static byte[] hash(byte[] salt, String password) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(salt);
		return digest.digest(password.getBytes(StandardCharsets.UTF_8));
	}

	static void password(Account account, String password) throws Exception {
		account.salt = StandIns.random(16).getBytes(StandardCharsets.US_ASCII);
		account.hash = hash(account.salt, password);
	}

	static boolean matches(Account account, String password) throws Exception {
		return account.hash != null && MessageDigest.isEqual(account.hash, hash(account.salt, password));
	}

	static void mail(String login, String code) throws IOException {
		String text = "An: " + login + "\nBetreff: Dein Cally-Code\nCode: " + code + "\n\n";
		System.out.print("[Cally-Mail] " + text);
		try (Writer out = new FileWriter(System.getProperty("cally.mail", "target/mail.txt"), StandardCharsets.UTF_8, true)) { out.write(text); }
	}

	static void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/api/v2/")) { StandIns.send(exchange, 404, "text/plain", new byte[0]); return; }
		JSONObject body = StandIns.json(exchange);
		if (body == null) { StandIns.send(exchange, 400, "text/plain", new byte[0]); return; }
		String action = path.substring("/api/v2/".length());
		String bearer = exchange.getRequestHeaders().getFirst("Authorization");
		Object reply;
		synchronized (BackendStandIn.class) {
			long now = System.currentTimeMillis();
			if (action.equals("start")) reply = start(body, now);
			else if (action.equals("confirm")) reply = confirm(body, now);
			else {
				Session session = bearer == null || !bearer.startsWith("Bearer ") ? null : sessions.get(bearer.substring(7));
				if (session == null || session.expires * 1000 <= now) reply = 401;
				else reply = switch (action) {
					case "sync" -> sync(session.account, body);
					case "stage" -> stage(session.account, body);
					case "check" -> check(session.account, body);
					case "commit" -> commit(session.account, body);
					case "devices" -> devices(session, body, now);
					case "admin" -> session.account.admin ? Vault.obj("accounts", count(false), "saved", count(true)) : 403;
					case "remove" -> remove(session.account, body);
					case "logout" -> logout(session, body);
					default -> 404;
				};
			}
		}
		if (reply instanceof JSONObject json) StandIns.reply(exchange, 200, json);
		else StandIns.send(exchange, (Integer) reply, "text/plain", new byte[0]);
	}

	static boolean strong(String password) {
		String core = password.strip();
		return core.codePointCount(0, core.length()) >= Accounts.PASSWORD_MIN;
	}

	static Object start(JSONObject body, long now) throws Exception {
		String login = body.optString("login").trim().toLowerCase(java.util.Locale.ROOT), password = body.optString("password");
		if (login.isEmpty() || password.isEmpty()) return 400;
		Account account = accounts.get(login);
		if (body.optBoolean("signup")) {
			if (!login.contains("@")) return 400;
			if (account != null && account.confirmed) return 409;
			if (!strong(password)) return 422;
			String admin = System.getProperty("cally.backend.admin");
			account = new Account(login, admin == null ? count(false) == 0 : admin.equalsIgnoreCase(login));
			password(account, password);
			accounts.put(login, account);
		} else {
			if (account == null || !account.confirmed) return 401;
			if (account.failures >= TRIES) return 429;
			if (!matches(account, password)) { account.failures++; return 401; }
			account.failures = 0;
		}
		String code = String.format("%06d", StandIns.RANDOM.nextInt(1_000_000)), challenge = StandIns.random(24);
		challenges.put(challenge, new Challenge(account, code, now + CODE_MILLIS));
		mail(login, code);
		return Vault.obj("challenge", challenge, "initial", false);
	}

	static Object confirm(JSONObject body, long now) throws Exception {
		Challenge challenge = challenges.get(body.optString("challenge"));
		if (challenge == null || challenge.expires <= now || accounts.get(challenge.account.login) != challenge.account) return 401;
		if (!MessageDigest.isEqual(challenge.code.getBytes(StandardCharsets.US_ASCII), body.optString("code").getBytes(StandardCharsets.US_ASCII))) {
			if (++challenge.tries >= TRIES) challenges.remove(body.optString("challenge"));
			return 401;
		}
		String replacement = body.optString("replacement");
		if (!replacement.isEmpty() && !strong(replacement)) return 422;
		challenges.remove(body.optString("challenge"));
		Account account = challenge.account;
		if (!replacement.isEmpty()) password(account, replacement);
		account.confirmed = true;
		account.failures = 0;
		Session session = new Session(account, StandIns.random(32), now / 1000 + SESSION_SECONDS);
		sessions.put(session.token, session);
		return Vault.obj("uid", account.uid, "token", session.token, "protocol", 2, "expires", session.expires, "admin", account.admin);
	}

	static Object sync(Account account, JSONObject body) throws Exception {
		long rev = body.optLong("rev", Long.MIN_VALUE);
		if (body.has("box")) {
			String box = body.optString("box");
			if (box.length() > 12_000_000) return 413;
			if (rev != account.rev || account.write != null && !account.write.equals(body.optString("write"))) return 409;
			account.box = box;
			account.write = body.optString("write");
			account.rev++;
			return Vault.obj("mode", "sealed", "rev", account.rev);
		}
		if (account.box == null) return Vault.obj("mode", "new", "rev", account.rev);
		JSONObject state = Vault.obj("mode", "sealed", "rev", account.rev);
		if (rev != account.rev) state.put("box", account.box);
		return state;
	}

	static Object stage(Account account, JSONObject body) {
		if (body.optLong("rev", -1) != account.rev || account.write != null && !account.write.equals(body.optString("write")) || body.optString("box").isEmpty()) return 409;
		String ticket = StandIns.random(24);
		drafts.put(ticket, new Draft(account, account.rev, body.optString("box"), body.optString("write"), StandIns.random(24)));
		return Vault.obj("ticket", ticket);
	}

	static Object check(Account account, JSONObject body) {
		Draft draft = drafts.get(body.optString("ticket"));
		if (draft == null || draft.account != account || draft.rev != body.optLong("rev", -1)) return 409;
		return Vault.obj("rev", draft.rev + 1, "box", draft.box, "proof", draft.proof);
	}

	static Object commit(Account account, JSONObject body) {
		Draft draft = drafts.get(body.optString("ticket"));
		if (draft == null || draft.account != account || draft.rev != body.optLong("rev", -1) || draft.rev != account.rev || !draft.proof.equals(body.optString("proof"))) return 409;
		drafts.remove(body.optString("ticket"));
		account.box = draft.box;
		account.write = draft.write;
		account.rev++;
		return Vault.obj("mode", "sealed", "rev", account.rev);
	}

	static Object devices(Session current, JSONObject body, long now) {
		if (body.optBoolean("revokeOthers")) sessions.values().removeIf(other -> other.account == current.account && other != current);
		JSONArray list = new JSONArray();
		for (Session session : sessions.values())
			if (session.account == current.account && session.expires * 1000 > now) list.put(Vault.obj("current", session == current, "expires", session.expires));
		return Vault.obj("sessions", list);
	}

	static Object remove(Account account, JSONObject body) throws Exception {
		if (!matches(account, body.optString("password")) || account.write == null || !account.write.equals(body.optString("write")) || body.optLong("rev", -1) != account.rev) return 403;
		accounts.remove(account.login);
		sessions.values().removeIf(session -> session.account == account);
		drafts.values().removeIf(draft -> draft.account == account);
		return Vault.obj("removed", true);
	}

	static Object logout(Session current, JSONObject body) {
		if (body.optBoolean("thisDevice")) sessions.remove(current.token);
		else sessions.values().removeIf(session -> session.account == current.account);
		return new JSONObject();
	}

	/** Confirmed accounts, or those with a saved state. */
	static int count(boolean saved) {
		int count = 0;
		for (Account account : accounts.values()) if (saved ? account.box != null : account.confirmed) count++;
		return count;
	}
}
