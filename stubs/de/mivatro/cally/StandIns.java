/*
 * Starts the stand-ins for the servers the app talks to (BackendStandIn, OpenAiStandIn,
 * UpdateFeedStandIn) and holds what they share: an HTTPS server on port 443 of the address that
 * the JVM's hosts file (-Djdk.net.hosts.file) gives each host name, with the self-signed
 * certificate the build makes (target/standin.p12, SAN for every name; the trust store
 * -Djavax.net.ssl.trustStore holds it), and JSON in and out. The app's URLs stay as written.
 */
package de.mivatro.cally;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandIns {
	static final SecureRandom RANDOM = new SecureRandom();
	private static SSLContext tls;
	private static boolean started;

	/**
	 * Starts every stand-in once per JVM; the start and the tests call it before the activity is
	 * built. One that a test has taken offline stays so until the test starts it again.
	 */
	public static synchronized void start() throws Exception {
		if (started) return;
		started = true;
		BackendStandIn.start();
		OpenAiStandIn.start();
		UpdateFeedStandIn.start();
	}

	interface Handler { void handle(HttpExchange exchange) throws Exception; }

	/** An HTTPS server for host on port 443 of the address that the hosts file gives it. */
	static synchronized HttpsServer serve(String host, Handler handler) throws Exception {
		if (tls == null) {
			char[] password = System.getProperty("cally.standin.password", "changeit").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("cally.standin.keystore", "target/standin.p12"))) { keys.load(in, password); }
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password);
			tls = SSLContext.getInstance("TLS");
			tls.init(factory.getKeyManagers(), null, null);
		}
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.setExecutor(Executors.newCachedThreadPool(run -> { Thread thread = new Thread(run, "stand-in " + host); thread.setDaemon(true); return thread; }));
		server.createContext("/", exchange -> {
			try { handler.handle(exchange); }
			catch (Exception error) { error.printStackTrace(); try { send(exchange, 500, "text/plain", new byte[0]); } catch (IOException sent) { } }
			finally { exchange.close(); }
		});
		server.start();
		return server;
	}

	static String random(int bytes) {
		byte[] value = new byte[bytes];
		RANDOM.nextBytes(value);
		return HexFormat.of().formatHex(value);
	}

	static byte[] body(HttpExchange exchange, int limit) throws IOException {
		byte[] body = exchange.getRequestBody().readNBytes(limit + 1);
		if (body.length > limit) throw new IOException("body too large");
		return body;
	}

	static JSONObject json(HttpExchange exchange) throws IOException {
		try { return new JSONObject(new String(body(exchange, 16_000_000), StandardCharsets.UTF_8)); }
		catch (org.json.JSONException bad) { return null; }
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Cache-Control", "no-store");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
	}

	static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}
}
