/*
 * Sends a JSON POST to a fixed backend base path through one shared client and returns the parsed
 * JSON reply. The client follows no redirects, never retries, and gives each call up to 35
 * seconds. A non-2xx status throws Failure with the status code, and the body is read through
 * OpenAi.read with a cap of 24,000,000.
 */
package de.mivatro.cally;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

class Api {
	static final OkHttpClient client = new OkHttpClient.Builder()
			.followRedirects(false)
			.followSslRedirects(false)
			.retryOnConnectionFailure(false)
			.callTimeout(35, TimeUnit.SECONDS)
			.readTimeout(32, TimeUnit.SECONDS)
			.build();

	JSONObject post(String path, JSONObject data, String token) throws Exception {
		Request.Builder builder = new Request.Builder()
				.url("https://backend.example/api/v2/" + path)
				.post(RequestBody.create(data.toString(), MediaType.get("application/json; charset=utf-8")));
		// An empty token sends no Authorization header.
		if (!token.isEmpty()) builder.header("Authorization", "Bearer " + token);
		try (Response response = client.newCall(builder.build()).execute()) {
			if (!response.isSuccessful()) throw new Failure(response.code());
			return new JSONObject(OpenAi.read(response.body().byteStream(), 24_000_000));
		}
	}

	static class Failure extends IOException {
		final int status;

		Failure(int status) {
			this.status = status;
		}
	}
}
