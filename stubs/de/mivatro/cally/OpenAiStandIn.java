/*
 * Stand-in for ChatGPT's sign-in server (https://auth.openai.com: authorize, token, revoke, JWKS)
 * and its model API (https://api.openai.com/v1: models, responses), as OpenAi, ChatData and SignIn
 * call them. Authorize signs the user in at once (the stand-in's user, -Dcally.openai.user) and
 * redirects to the app's loopback address with a code; the token endpoint checks code, client,
 * redirect and PKCE verifier, and answers with an RS256 ID token signed by its own RSA key, which
 * the JWKS publishes. Responses are streamed as server-sent events and computed from the request by
 * a tiny local rule set: companies built from the search's words, or coaching on the attempt. It
 * never calls out. State is kept in memory for the run.
 */
package de.mivatro.cally;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OpenAiStandIn {
	static final String ISSUER = "https://auth.openai.com", RESOURCE = "https://api.openai.com/v1", DIRECT = "chatgpt.tokens.use.direct";
	static final Set<String> SCOPES = Set.of("openid", "profile", "email", "offline_access", "resource.invoke", DIRECT);
	static final long ACCESS_SECONDS = 3600, CODE_MILLIS = 120_000;

	record Grant(String client, String redirect, String challenge, String nonce, String scope, long expires) {}

	record Token(String client, String scope, long expires) {}

	static KeyPair key;
	static final String KID = "standin-" + StandIns.random(4);
	/** Clients issued on a first sign-in. */
	static final Set<String> clients = new HashSet<>();
	static final Map<String, Grant> codes = new HashMap<>();
	static final Map<String, Token> access = new HashMap<>(), refresh = new HashMap<>();

	public static synchronized void start() throws Exception {
		if (key != null) return;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		key = generator.generateKeyPair();
		StandIns.serve("auth.openai.com", OpenAiStandIn::auth);
		StandIns.serve("api.openai.com", OpenAiStandIn::api);
	}

	static String b64(byte[] value) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
	}

	static byte[] unsigned(BigInteger value) {
		byte[] bytes = value.toByteArray();
		return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}

	static Map<String, String> form(String text) {
		Map<String, String> out = new HashMap<>();
		if (text != null && !text.isEmpty()) for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return out;
	}

	static String query(String... pairs) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) out.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		return out.toString();
	}

	/** A signed ID token for the stand-in's user; nonce only on the code exchange. */
	static String idToken(String client, String nonce) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		JSONObject claims = Vault.obj("iss", ISSUER, "sub", System.getProperty("cally.openai.user", "user-standin"), "aud", client, "iat", now, "exp", now + ACCESS_SECONDS);
		if (nonce != null) claims.put("nonce", nonce);
		String signed = b64(Vault.obj("alg", "RS256", "kid", KID, "typ", "JWT").toString().getBytes(StandardCharsets.UTF_8)) + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key.getPrivate());
		signature.update(signed.getBytes(StandardCharsets.US_ASCII));
		return signed + "." + b64(signature.sign());
	}

	static void auth(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		synchronized (OpenAiStandIn.class) {
			if (path.equals("/.well-known/jwks.json")) {
				RSAPublicKey rsa = (RSAPublicKey) key.getPublic();
				StandIns.reply(exchange, 200, Vault.obj("keys", new JSONArray().put(Vault.obj("kty", "RSA", "kid", KID, "alg", "RS256", "use", "sig",
					"n", b64(unsigned(rsa.getModulus())), "e", b64(unsigned(rsa.getPublicExponent()))))));
			} else if (path.equals("/api/accounts/authorize") && exchange.getRequestMethod().equals("GET")) authorize(exchange, form(exchange.getRequestURI().getRawQuery()));
			else if (path.equals("/api/accounts/oauth/token") && exchange.getRequestMethod().equals("POST")) token(exchange, form(new String(StandIns.body(exchange, 65_536), StandardCharsets.UTF_8)));
			else if (path.equals("/api/accounts/oauth/revoke") && exchange.getRequestMethod().equals("POST")) {
				Map<String, String> body = form(new String(StandIns.body(exchange, 65_536), StandardCharsets.UTF_8));
				Token token = refresh.get(body.getOrDefault("token", ""));
				if (token != null && !token.client.equals(body.get("client_id"))) { StandIns.reply(exchange, 401, Vault.obj("error", "invalid_client")); return; }
				refresh.remove(body.getOrDefault("token", ""));
				StandIns.reply(exchange, 200, new JSONObject());
			} else StandIns.send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	static void authorize(HttpExchange exchange, Map<String, String> in) throws Exception {
		String redirect = in.getOrDefault("redirect_uri", ""), client = in.getOrDefault("client_id", "");
		URI target = URI.create(redirect.isEmpty() ? "x:" : redirect);
		// Without a loopback redirect or a known client there is nowhere safe to send an error.
		if (!"http".equals(target.getScheme()) || !"127.0.0.1".equals(target.getHost()) || target.getPort() <= 0 || !"/auth/callback".equals(target.getPath())
			|| !client.equals("dynamic_agent_client") && !clients.contains(client)) {
			StandIns.send(exchange, 400, "text/plain; charset=utf-8", "Unbekannter Client oder unzulässige Rückleitung.".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String error = null;
		Set<String> scope = new LinkedHashSet<>(Arrays.asList(in.getOrDefault("scope", "").trim().split("\\s+")));
		if (!"code".equals(in.get("response_type"))) error = "unsupported_response_type";
		else if (!scope.contains("openid") || !SCOPES.containsAll(scope)) error = "invalid_scope";
		else if (!"S256".equals(in.get("code_challenge_method")) || !in.getOrDefault("code_challenge", "").matches("[A-Za-z0-9_-]{43}")
			|| in.getOrDefault("state", "").isEmpty() || in.getOrDefault("nonce", "").isEmpty() || !RESOURCE.equals(in.get("resource"))) error = "invalid_request";
		String answer;
		if (error != null) answer = query("error", error, "state", in.getOrDefault("state", ""), "iss", ISSUER);
		else {
			if (client.equals("dynamic_agent_client")) { client = "cally-" + StandIns.random(8); clients.add(client); }
			String code = StandIns.random(24);
			codes.put(code, new Grant(client, redirect, in.get("code_challenge"), in.get("nonce"), String.join(" ", scope), System.currentTimeMillis() + CODE_MILLIS));
			answer = query("code", code, "state", in.get("state"), "client_id", client, "iss", ISSUER);
		}
		exchange.getResponseHeaders().set("Location", redirect + "?" + answer);
		StandIns.send(exchange, 302, "text/plain", new byte[0]);
	}

	static void token(HttpExchange exchange, Map<String, String> in) throws Exception {
		String client = in.getOrDefault("client_id", "");
		if (!clients.contains(client)) { StandIns.reply(exchange, 401, Vault.obj("error", "invalid_client")); return; }
		if (!RESOURCE.equals(in.get("resource"))) { StandIns.reply(exchange, 400, Vault.obj("error", "invalid_target")); return; }
		String scope, nonce = null;
		if ("authorization_code".equals(in.get("grant_type"))) {
			Grant grant = codes.remove(in.getOrDefault("code", ""));
			String verifier = in.getOrDefault("code_verifier", "");
			if (grant == null || grant.expires < System.currentTimeMillis() || !grant.client.equals(client) || !grant.redirect.equals(in.get("redirect_uri"))
				|| !b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))).equals(grant.challenge)) {
				StandIns.reply(exchange, 400, Vault.obj("error", "invalid_grant"));
				return;
			}
			scope = grant.scope;
			nonce = grant.nonce;
		} else if ("refresh_token".equals(in.get("grant_type"))) {
			// Each refresh token works once: the reply brings the next one.
			Token old = refresh.remove(in.getOrDefault("refresh_token", ""));
			if (old == null || !old.client.equals(client)) { StandIns.reply(exchange, 400, Vault.obj("error", "invalid_grant")); return; }
			scope = old.scope;
		} else { StandIns.reply(exchange, 400, Vault.obj("error", "unsupported_grant_type")); return; }
		long now = System.currentTimeMillis() / 1000;
		String accessToken = StandIns.random(32), refreshToken = StandIns.random(32);
		access.put(accessToken, new Token(client, scope, now + ACCESS_SECONDS));
		refresh.put(refreshToken, new Token(client, scope, 0));
		StandIns.reply(exchange, 200, Vault.obj("id_token", idToken(client, nonce), "access_token", accessToken, "token_type", "Bearer",
			"expires_in", ACCESS_SECONDS, "scope", scope, "refresh_token", refreshToken));
	}

	static void api(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath(), bearer = exchange.getRequestHeaders().getFirst("Authorization");
		Token token;
		synchronized (OpenAiStandIn.class) { token = bearer == null || !bearer.startsWith("Bearer ") ? null : access.get(bearer.substring(7)); }
		// Error bodies here hold only a code, while the public OpenAI API's error object also
		// carries a message and a type.
		if (token == null || token.expires <= System.currentTimeMillis() / 1000) { StandIns.reply(exchange, 401, Vault.obj("error", Vault.obj("code", "invalid_token"))); return; }
		if (!Arrays.asList(token.scope.split(" ")).contains(DIRECT)) { StandIns.reply(exchange, 403, Vault.obj("error", Vault.obj("code", "insufficient_scope"))); return; }
		if (path.equals("/v1/models") && exchange.getRequestMethod().equals("GET")) {
			StandIns.reply(exchange, 200, Vault.obj("models", new JSONArray().put(Vault.obj("slug", "cally-standin-1", "display_name", "Stand-in", "visibility", "list"))));
			return;
		}
		JSONObject request = path.equals("/v1/responses") && exchange.getRequestMethod().equals("POST") ? StandIns.json(exchange) : null;
		JSONArray input = request == null ? null : request.optJSONArray("input");
		// The public Responses API also answers requests without stream, with one JSON response;
		// this stub refuses them with 400 and accepts no model but cally-standin-1.
		if (input == null || !request.optBoolean("stream") || !"cally-standin-1".equals(request.optString("model"))) {
			StandIns.reply(exchange, request == null ? 404 : 400, Vault.obj("error", Vault.obj("code", request != null && !"cally-standin-1".equals(request.optString("model")) ? "model_not_found" : "invalid_request")));
			return;
		}
		String user = "";
		for (int i = 0; i < input.length(); i++) if ("user".equals(input.optJSONObject(i).optString("role"))) user = input.optJSONObject(i).optString("content");
		JSONArray tools = request.optJSONArray("tools");
		String text = tools != null && tools.toString().contains("web_search") ? search(user) : coach(user);
		exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			// The public stream also sends events such as response.created and
			// response.output_text.done, each with a sequence number; this stub sends only one
			// text delta per word, with its trailing space, then a response.completed whose
			// response holds nothing but the status.
			for (String piece : text.split("(?<= )")) {
				out.write(("event: response.output_text.delta\ndata: " + Vault.obj("type", "response.output_text.delta", "delta", piece) + "\n\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			out.write(("event: response.completed\ndata: " + Vault.obj("type", "response.completed", "response", Vault.obj("status", "completed")) + "\n\ndata: [DONE]\n\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	static final Set<String> FILLER = Set.of("in", "im", "am", "an", "bei", "mit", "und", "oder", "für", "fuer", "von", "der", "die", "das", "den", "dem", "des",
		"ein", "eine", "einen", "nahe", "rund", "um", "nach", "zu", "zum", "zur", "auf", "aus", "ohne", "sehr", "gute", "guter", "gutes", "lokale", "lokal");

	static String slug(String text) {
		return Normalizer.normalize(text.toLowerCase(Locale.GERMAN).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss"), Normalizer.Form.NFD)
			.replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
	}

	/** Up to three firms built from the search's words: the trade, the place after "in", and what else it asks for. */
	static String search(String query) {
		List<String> words = new ArrayList<>();
		String place = "";
		String[] raw = query.replaceAll("[^\\p{L}\\p{N} -]", " ").trim().split("\\s+");
		for (int i = 0; i < raw.length; i++) {
			if ((raw[i].equalsIgnoreCase("in") || raw[i].equalsIgnoreCase("bei")) && i + 1 < raw.length && Character.isUpperCase(raw[i + 1].charAt(0))) place = raw[++i];
			else if (raw[i].length() > 2 && !FILLER.contains(raw[i].toLowerCase(Locale.GERMAN))) words.add(raw[i]);
		}
		JSONArray out = new JSONArray();
		if (words.isEmpty()) return out.toString();
		String trade = words.get(0), detail = words.size() > 1 ? String.join(", ", words.subList(1, words.size())) : trade;
		for (String kind : new String[] {"Zentrum", "Werkstatt", "Team"}) {
			String name = trade + " " + kind + (place.isEmpty() ? "" : " " + place);
			int hash = Math.abs(name.hashCode());
			out.put(Vault.obj("name", name, "phone", "+49 " + (200 + hash % 700) + " " + (100000 + hash % 900000),
				"url", "https://" + slug(name) + ".example/kontakt",
				"note", (place.isEmpty() ? "Ort laut Webseite" : place) + " · Gesprächsanlass: " + detail));
		}
		return out.toString();
	}

	/** The nouns of a German text (capitalised words of four letters or more), or with all, every longer word. */
	static Set<String> terms(String text, boolean all) {
		Set<String> out = new LinkedHashSet<>();
		for (String word : text.replaceAll("[^\\p{L}\\p{N} ]", " ").trim().split("\\s+"))
			if (word.length() > 3 && (all || Character.isUpperCase(word.charAt(0))) && !FILLER.contains(word.toLowerCase(Locale.GERMAN))) out.add(word);
		return out;
	}

	/** Feedback on the attempt: what of the situation it took up, what it missed, and a next step. */
	static String coach(String input) {
		int mark = input.lastIndexOf("Meine Antwort:");
		String scene = mark < 0 ? "" : input.substring(0, mark), attempt = mark < 0 ? input : input.substring(mark + "Meine Antwort:".length()).trim();
		Set<String> situation = terms(scene, false), said = new LinkedHashSet<>(), taken = new LinkedHashSet<>(), missed = new LinkedHashSet<>();
		for (String word : terms(attempt, true)) said.add(word.toLowerCase(Locale.GERMAN));
		for (String word : situation) (said.contains(word.toLowerCase(Locale.GERMAN)) ? taken : missed).add(word);
		boolean asks = attempt.contains("?"), polite = attempt.toLowerCase(Locale.GERMAN).matches("(?s).*\\b(sie|ihnen|ihr|ihre)\\b.*");
		StringBuilder out = new StringBuilder("Kunde: „" + (asks ? "Gute Frage, da erzähle ich kurz." : "Und was genau wollen Sie von mir?") + "“ ");
		out.append(taken.isEmpty() ? "Du greifst die Lage des Kunden noch nicht auf. " : "Gut aufgegriffen: " + String.join(", ", new ArrayList<>(taken).subList(0, Math.min(3, taken.size()))) + ". ");
		if (!missed.isEmpty()) out.append("Offen bleibt: ").append(String.join(", ", new ArrayList<>(missed).subList(0, Math.min(3, missed.size())))).append(". ");
		out.append(asks ? "Tipp: Hör nach deiner Frage aktiv zu. " : "Tipp: Ende mit einer offenen Frage. ");
		if (!polite) out.append("Sprich den Kunden mit „Sie“ an. ");
		out.append("Besser: „Verstehe. Was wäre für Sie dabei am wichtigsten?“");
		return out.toString();
	}
}
