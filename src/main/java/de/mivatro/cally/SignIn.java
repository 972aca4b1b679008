package de.mivatro.cally;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class SignIn implements Closeable {
	private static final String PATH = "/auth/callback";
	/**
	 * state guards the callback, nonce is passed to the token exchange, and the SHA-256 of
	 * verifier becomes the code challenge.
	 */
	final String state = OpenAi.nonce(), nonce = OpenAi.nonce(), verifier = OpenAi.nonce();
	final OpenAi.Call call = new OpenAi.Call();
	final boolean consent;
	final String client, host, redirect;
	private final ServerSocket listener;
	/**
	 * Guarded by this object's monitor and set only through visible().
	 */
	private boolean foreground;

	SignIn(JSONObject auth, boolean consent) throws Exception {
		this.consent = consent && ChatData.canRequestConsent(auth);
		client = auth.optString("client");
		host = auth.getString("host");
		// Port 0 picks a free port, with a backlog of 5, bound to loopback only; the redirect URI
		// embeds that port.
		listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		redirect = "http://127.0.0.1:" + listener.getLocalPort() + PATH;
	}

	SignIn(JSONObject auth) throws Exception {
		this(auth, false);
	}

	String url() throws Exception {
		String challenge = OpenAi.encode(MessageDigest.getInstance("SHA-256").digest(OpenAi.utf(verifier)));
		// Without a configured client, a placeholder client_id and an agent name hint are sent,
		// and the real id comes back on the callback.
		return OpenAi.AUTH + "?" + OpenAi.form(
			"client_id", client.isEmpty() ? OpenAi.DYNAMIC : client,
			"ext_agent_host_id", host,
			"response_type", "code",
			"redirect_uri", redirect,
			"scope", OpenAi.SCOPE,
			"resource", OpenAi.API,
			"state", state,
			"nonce", nonce,
			"code_challenge_method", "S256",
			"code_challenge", challenge) + (client.isEmpty() ? "&agent_name_hint=Cally" : "") + (consent ? "&prompt=consent" : "");
	}

	@Override
	public void close() {
		try { listener.close(); } catch (IOException e) {}
	}

	synchronized void visible(boolean visible) {
		foreground = visible;
		notifyAll();
	}

	/**
	 * Closing the listener makes a blocked accept() fail, and visible(false) wakes waitForApp, so
	 * each waiting loop reaches call.check().
	 */
	void cancel() {
		call.cancel();
		close();
		visible(false);
	}

	private void waitForApp() throws Exception {
		synchronized (this) {
			long deadline = System.nanoTime() + 120_000_000_000L;
			while (!foreground) {
				call.check(); long left = deadline - System.nanoTime();
				if (left <= 0) throw new OpenAi.Problem("expired");
				// The wait lasts at most 120 s in total; wait(0) would block without limit, hence
				// the 1 ms minimum.
				wait(Math.max(1, left / 1_000_000));
			}
			call.check();
		}
	}

	private String line(InputStream in, long deadline) throws Exception {
		StringBuilder out = new StringBuilder();
		for (;;) {
			// Caps a line at 12,288 characters and reads byte by byte, so the deadline and
			// cancellation are checked between bytes; CR is dropped and LF ends the line.
			if (out.length() >= 12288) throw new IOException();
			if (System.nanoTime() >= deadline) throw new SocketTimeoutException();
			call.check();
			int b = in.read();
			if (b == -1) throw new EOFException();
			if (b == '\n') return out.toString().trim();
			if (b != '\r') out.append((char) b);
		}
	}

	Map<String, String> callback(String target) throws Exception {
		if (!target.startsWith(PATH + "?")) return null;
		Map<String, String> out = new HashMap<>();
		for (String part : target.substring(PATH.length() + 1).split("&")) {
			String[] kv = part.split("=", 2);
			// Each parameter must be key=value and keys must be unique; a repeated key makes put
			// return the earlier value and rejects the callback. A bad escape throws
			// IllegalArgumentException, which await() catches.
			if (kv.length != 2 || out.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8")) != null) return null;
		}
		// Constant-time comparison; a missing state is compared as empty and fails.
		if (!MessageDigest.isEqual(OpenAi.utf(state), OpenAi.utf(out.getOrDefault("state", "")))) return null;
		return out;
	}

	String registered(Map<String, String> response) throws OpenAi.Problem {
		// An iss value, when present, must be exactly the authorization server's origin.
		if (response.containsKey("iss") && !OpenAi.ISSUER.equals(response.get("iss"))) throw new OpenAi.Problem("identity");
		if (response.containsKey("error")) switch (response.get("error")) {
			case "access_denied", "user_cancelled" -> throw new OpenAi.Problem("denied");
			case "login_required", "interaction_required" -> throw new OpenAi.Problem("expired");
			case "invalid_scope", "consent_required" -> throw new OpenAi.Problem("credentials");
			case "temporarily_unavailable", "server_error" -> throw new OpenAi.Problem("service");
			case "invalid_client", "unauthorized_client" -> throw new OpenAi.Problem("client");
			default -> throw new OpenAi.Problem("request");
		}
		String id = response.getOrDefault("client_id", client);
		// Refuses the placeholder id and anything outside 1 to 256 of these characters; a
		// configured client must match exactly.
		if (id.equals(OpenAi.DYNAMIC) || !id.matches("[A-Za-z0-9._:-]{1,256}") || (!client.isEmpty() && !client.equals(id))) throw new OpenAi.Problem("client");
		if (response.getOrDefault("code", "").trim().isEmpty()) throw new OpenAi.Problem("expired");
		return id;
	}

	private String target(Socket socket, long deadline) throws Exception {
		socket.setSoTimeout(2200);
		BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
		// Header reading gets at most 5 s, and the 2.2 s socket timeout bounds each blocking read.
		long phase = Math.min(deadline, System.nanoTime() + 5_000_000_000L);
		String[] first = line(in, phase).split(" "); boolean hostSeen = false;
		if (first.length != 3 || !"GET".equals(first[0])) return null;
		for (int headers = 0; headers <= 80; headers++) {
			String header = line(in, phase);
			// Yields the request target only once a blank line ends the headers and a Host header
			// was seen.
			if (header.isEmpty()) return hostSeen ? first[1] : null;
			if (!header.regionMatches(true, 0, "Host:", 0, 5)) continue;
			if (hostSeen || !header.substring(5).trim().equals("127.0.0.1:" + listener.getLocalPort())) return null;
			hostSeen = true;
		}
		return null;
	}

	private void redirectToStatus(Socket socket) {
		try {
			OutputStream out = socket.getOutputStream();
			// The 303 sends the browser to /weiter, so the result page is fetched from a URL
			// without the code.
			out.write("HTTP/1.1 303 See Other\r\nLocation: /weiter\r\nConnection: close\r\nCache-Control: no-store\r\nReferrer-Policy: no-referrer\r\nContent-Security-Policy: default-src 'none'; frame-ancestors 'none'\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
		} catch (IOException e) {}
	}

	/**
	 * For up to 3 s, serves the result page to the first request for /weiter and the STATE page to
	 * any other; returns quietly if none comes.
	 */
	private void sendStatus(LoginResult result) throws Exception {
		long deadline = System.nanoTime() + 3_000_000_000L;
		listener.setSoTimeout(300);
		while (System.nanoTime() < deadline) {
			call.check();
			try (Socket socket = listener.accept()) {
				if ("/weiter".equals(target(socket, deadline))) { respond(socket, result); return; }
				respond(socket, LoginResult.STATE);
			} catch (IOException e) { call.check(); }
		}
	}

	LoginResult await(ChatData data, Runnable persistWork) throws Exception {
		long deadline = System.nanoTime() + 300_000_000_000L;
		// A 1.5 s accept timeout lets the loop check the call and the 300 s deadline regularly.
		listener.setSoTimeout(1500);
		while (System.nanoTime() < deadline) {
			call.check();
			String clientId;
			Map<String, String> response;
			try (Socket socket = listener.accept()) {
				String target = target(socket, deadline);
				response = target == null ? null : callback(target);
				// Malformed or foreign requests get the STATE page, and waiting goes on.
				if (response == null) { respond(socket, LoginResult.STATE); continue; }
				redirectToStatus(socket);
			} catch (IOException | IllegalArgumentException e) { call.check(); continue; }
			call.check();
			try {
				// A failure here still serves its LoginResult page in the browser before the
				// exception propagates.
				clientId = registered(response);
				if (client.isEmpty()) data.register(clientId, call);
			} catch (Exception e) { sendStatus(LoginResult.from(e)); throw e; }
			sendStatus(LoginResult.RECEIVED);
			// No further callbacks are accepted once a code is in hand.
			close();
			// The code is exchanged only after the app is back in the foreground, within 120 s.
			waitForApp();
			persistWork.run();
			call.check();
			return data.authorize(clientId, response.get("code"), verifier, nonce, redirect, call);
		}
		throw new OpenAi.Problem("timeout");
	}

	static String page(LoginResult result) {
		// Only CONNECTED links to the plain return URI, and NEEDS_PLAN gets its own button label;
		// the hint code line appears only when the result has a code.
		String target = result == LoginResult.CONNECTED ? "zoningcally://return" : "zoningcally://return/connect";
		String label = result == LoginResult.NEEDS_PLAN ? "Freigabe in Cally öffnen" : "Zurück zu Cally";
		return "<!doctype html><html lang='de'><meta charset='utf-8'>"
			+ "<meta name='viewport' content='width=device-width,initial-scale=1'>"
			+ "<title>Cally</title><style>:root{color-scheme:light dark}"
			+ "body{margin:0;padding:12vh 7%;font:17px/1.5 system-ui;background:#fff;color:#203446}"
			+ "main{max-width:28rem;margin:auto}h1{font-size:clamp(1.55rem,7vw,2rem);line-height:1.15;"
			+ "overflow-wrap:anywhere;margin:1.3rem 0 .7rem}p{margin:0 0 1.4rem}"
			+ "small{display:block;color:#546476;margin-top:1rem}"
			+ "a{display:inline-block;background:#203446;color:white;padding:13px 22px;border-radius:32px;"
			+ "text-decoration:none}@media(prefers-color-scheme:dark){body{background:#121619;color:#fff}"
			+ "small{color:#c3ced4}a{background:#fff;color:#203446}}</style><main><b>Cally</b>"
			+ "<h1>" + result.title + "</h1><p>" + result.detail + "</p>"
			+ "<a href='" + target + "'>" + label + "</a>"
			+ (result.code.isEmpty() ? "" : "<small>Hinweiscode " + result.code + "</small>")
			+ "</main></html>";
	}

	private static void respond(Socket socket, LoginResult result) {
		byte[] body = OpenAi.utf(page(result));
		try {
			OutputStream out = socket.getOutputStream();
			// RECEIVED and verified results answer 200, and all others answer 400; Content-Length
			// counts the UTF-8 bytes of the page.
			String status = result == LoginResult.RECEIVED || result.verified() ? "200 OK" : "400 Bad Request";
			String head = "HTTP/1.1 " + status + "\r\nConnection: close\r\nCache-Control: no-store\r\nReferrer-Policy: no-referrer\r\nContent-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; frame-ancestors 'none'\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: " + body.length + "\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
		} catch (IOException e) {}
	}
}
