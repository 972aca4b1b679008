/*
 * Stand-in for the update feed (https://updates.example/, UpdateFeed.java). It serves the folder
 * that -Dcally.feed names (target/feed, where the build puts a newer signed APK of the app):
 * update.json is computed on each request from the newest Cally-<version>.apk there (package,
 * version and minSdk as Debian's `aapt dump badging` reads them, size and SHA-256 of the bytes it
 * serves), and each APK is served with its Content-Length.
 */
package de.mivatro.cally;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class UpdateFeedStandIn {
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (!started) StandIns.serve("updates.example", UpdateFeedStandIn::handle);
		started = true;
	}

	static File folder() {
		return new File(System.getProperty("cally.feed", "target/feed"));
	}

	/** What update.json says of an APK: its manifest as aapt reads it, and its bytes. */
	static JSONObject describe(File apk) throws Exception {
		Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
		String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (aapt.waitFor() != 0) throw new IllegalStateException(badging);
		Matcher name = Pattern.compile("package: name='([^']*)' versionCode='([0-9]+)' versionName='([^']*)'").matcher(badging);
		Matcher sdk = Pattern.compile("sdkVersion:'([0-9]+)'").matcher(badging);
		if (!name.find() || !sdk.find()) throw new IllegalStateException(badging);
		byte[] bytes = Files.readAllBytes(apk.toPath());
		return Vault.obj("packageName", name.group(1), "versionName", name.group(3), "versionCode", Integer.parseInt(name.group(2)),
			"size", bytes.length, "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)), "minSdk", Integer.parseInt(sdk.group(1)));
	}

	static void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		File[] apks = folder().listFiles((dir, name) -> name.matches("Cally-[0-9.]+\\.apk"));
		if (!exchange.getRequestMethod().equals("GET") || apks == null) { StandIns.send(exchange, 404, "text/plain", new byte[0]); return; }
		if (path.equals("/update.json")) {
			JSONObject newest = null;
			for (File apk : apks) {
				JSONObject release = describe(apk);
				if (newest == null || release.getInt("versionCode") > newest.getInt("versionCode")) newest = release;
			}
			if (newest == null) StandIns.send(exchange, 404, "text/plain", new byte[0]);
			else StandIns.reply(exchange, 200, newest);
			return;
		}
		for (File apk : apks) if (path.equals("/" + apk.getName())) {
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			exchange.sendResponseHeaders(200, apk.length());
			try (InputStream in = Files.newInputStream(apk.toPath()); OutputStream out = exchange.getResponseBody()) { in.transferTo(out); }
			return;
		}
		StandIns.send(exchange, 404, "text/plain", new byte[0]);
	}
}
