/*
 * Fetches a JSON release description, validates it into a Release, downloads the APK it names into
 * a temporary cache file while checking size and SHA-256, and compares that archive with the
 * installed package before streaming it into a PackageInstaller session. The session id is
 * returned uncommitted, so the caller must drive the install itself. Invalid marks a failed
 * validation, letting callers tell a rejected package apart from a network or I/O failure. The
 * running field holds the latest HTTP call so that cancel, called from another thread, can abort
 * check or prepare. prepare needs a Release produced by check.
 */
package de.mivatro.cally;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

class UpdateFeed {

	static final String ROOT = "https://updates.example/";
	/**
	 * Cap on the declared size: 48 MiB is 50,331,648 bytes, which still fits in an int.
	 */
	static final int LIMIT = 48 * 1024 * 1024;

	static final class Invalid extends IOException {
	}

	static final class Release {

		final String version, hash;
		final int code, size, minSdk;

		/**
		 * The instanceof Integer checks run before getInt because org.json's getInt would also
		 * accept strings such as "5" or doubles such as 5.0; a missing key makes get throw
		 * JSONException. The version pattern allows only digits and dots, which keeps url() to a
		 * single path segment.
		 */
		Release(JSONObject info) throws Exception {

			require("de.mivatro.cally".equals(info.get("packageName")));
			require(	info.get("versionCode") instanceof Integer &&
						info.get("size") instanceof Integer &&
						info.get("minSdk") instanceof Integer);

			version = info.getString("versionName");
			code = info.getInt("versionCode");
			size = info.getInt("size");
			minSdk = info.getInt("minSdk");
			hash = info.getString("sha256");

			require(version.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}") &&
					code > 0 && size > 0 && size <= LIMIT && minSdk >= 28 &&
					hash.matches("[a-f0-9]{64}"));
		}

		String url() {
			return ROOT + "Cally-" + version + ".apk";
		}

		/**
		 * The comparison is strict, so a release with the installed version code is never offered;
		 * code 7 against current 6, on sdk 34 with minSdk 28, returns true.
		 */
		boolean newer(long current, int sdk) {
			return code > current && sdk >= minSdk;
		}

		String label() {
			// With the German locale the decimal separator is a comma: 12,582,912 bytes give "12,0
			// MB".
			return "v" + version + "  ·  " + String.format(Locale.GERMAN, "%.1f MB", size / 1048576d);
		}
	}

	private static final class Clients {
		static final OkHttpClient CHECK = Api.client.newBuilder().callTimeout(8, TimeUnit.SECONDS).build();
		static final OkHttpClient APK = Api.client.newBuilder().callTimeout(120, TimeUnit.SECONDS).build();
	}

	/**
	 * Volatile because the worker thread writes it while cancel may read it from the UI thread.
	 */
	private volatile Call running;

	static void require(boolean ok) throws Invalid {
		if (!ok) throw new Invalid();
	}

	/**
	 * Identity encoding keeps the body bytes equal to the file bytes, so the Content-Length and
	 * the byte counts in copy match the release size. Any status other than 200 closes the
	 * response and fails.
	 */
	private Response get(OkHttpClient client, String url) throws IOException {
		running = client.newCall(new Request.Builder().url(url)
				.header("Cache-Control", "no-cache").header("Accept-Encoding", "identity").build());
		Response response = running.execute();
		if (response.code() != 200) {
			response.close();
			throw new IOException();
		}
		return response;
	}

	void cancel() {
		Call call = running;
		if (call != null) call.cancel();
	}

	Release check() throws Exception {
		try (Response response = get(Clients.CHECK, ROOT + "update.json")) {
			return new Release(new JSONObject(OpenAi.read(response.body().byteStream(), 4096)));
		}
	}

	/**
	 * Used twice by prepare: once from the network and once from the temp file into the session,
	 * so the bytes given to the installer are hashed again. The size check runs before the write,
	 * so an oversized stream stops without writing the extra chunk. The long cast matters:
	 * 50,331,648 × 100 exceeds the int range. Because total only grows, percent never falls, so
	 * progress gets at most 101 calls.
	 */
	static void copy(InputStream in, OutputStream out, Release release, IntConsumer progress) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] bytes = new byte[32768];
		int read, total = 0, last = -1;
		while ((read = in.read(bytes)) != -1) {
			// Lets shutdownNow on the worker stop a long copy.
			if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
			require((total += read) <= release.size);
			digest.update(bytes, 0, read);
			out.write(bytes, 0, read);
			int percent = (int) ((long) total * 100 / release.size);
			if (percent != last) {
				progress.accept(last = percent);
			}
		}
		// A stream that ends short fails here even if every chunk passed; the lowercase hex
		// matches the lowercase pattern enforced on hash.
		require(total == release.size);
		StringBuilder hex = new StringBuilder(64);
		for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value));
		require(release.hash.contentEquals(hex));
	}

	/**
	 * Both PackageInfo objects must carry signing certificates; file is null when the archive
	 * could not be parsed. The version must equal the release exactly and still be newer than the
	 * installed one, and exactly one signer is accepted on each side.
	 */
	static void verify(Release release, PackageInfo current, PackageInfo file, int sdk) throws Invalid {
		require(	file != null && "de.mivatro.cally".equals(file.packageName) &&
					file.packageName.equals(current.packageName) &&
					release.version.equals(file.versionName) &&
					file.getLongVersionCode() == release.code &&
					release.newer(current.getLongVersionCode(), sdk) &&
					file.applicationInfo != null && file.applicationInfo.minSdkVersion == release.minSdk &&
					file.signingInfo != null && current.signingInfo != null);

		Signature[] installed = current.signingInfo.getApkContentsSigners();
		Signature[] downloaded = file.signingInfo.getApkContentsSigners();
		require(installed != null && downloaded != null && installed.length == 1 && downloaded.length == 1 &&
				installed[0].equals(downloaded[0]));
	}

	int prepare(Context context, Release release, IntConsumer progress) throws Exception {
		PackageManager pm = context.getPackageManager();
		PackageInstaller installer = pm.getPackageInstaller();
		// The temp file is deleted in finally on every path, whether the method succeeds or fails.
		File file = File.createTempFile("cally-update-", ".apk", context.getCacheDir());
		int session = -1;
		try {
			try (Response response = get(Clients.APK, release.url());
					OutputStream out = new FileOutputStream(file)) {
				long size = response.body().contentLength();
				// -1 means the server sent no length, so then only copy enforces the size.
				require(size == -1 || size == release.size);
				copy(response.body().byteStream(), out, release, progress);
			}

			verify(release, pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES),
					pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES), Build.VERSION.SDK_INT);

			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			params.setAppPackageName(context.getPackageName());
			params.setSize(release.size);
			if (Build.VERSION.SDK_INT >= 31) {
				params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
			}
			// From here on, any exception leads the catch to abandon the session before
			// rethrowing.
			session = installer.createSession(params);

			try (PackageInstaller.Session install = installer.openSession(session);
					InputStream in = new FileInputStream(file);
					OutputStream out = install.openWrite("base.apk", 0, release.size)) {
				copy(in, out, release, value -> {});
				// Flushes the written bytes to disk before the session id is returned for
				// committing.
				install.fsync(out);
			}
			return session;
		} catch (Exception exception) {
			abandon(context, session);
			throw exception;
		} finally {
			file.delete();
		}
	}

	/**
	 * A negative id means no session was created. Runtime errors are swallowed so that cleanup
	 * cannot replace the exception that prepare rethrows.
	 */
	static void abandon(Context context, int session) {
		if (session >= 0) {
			try {
				context.getPackageManager().getPackageInstaller().abandonSession(session);
			} catch (RuntimeException ignored) {
			}
		}
	}
}
