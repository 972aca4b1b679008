/*
 * Keeps one stored JSON record with id "local" in a Journal and runs sign-in, token renewal, model
 * listing, prompt sending and sign-out against it. Short state edits are serialized by LOCK, while
 * RENEW serializes the longer token flows that include network calls. Every network step goes
 * through the Transport, and the stored "revision", "client" and "sub" are compared with a
 * snapshot via same() around those calls, so a sign-out or account change in between stops the
 * work. Failures surface as OpenAi.Problem kinds such as "storage", "identity", "credentials" and
 * "consent".
 */
package de.mivatro.cally;

import android.content.Context;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatData implements AutoCloseable {
	/**
	 * Mutation run on the live record inside update(); if it throws, the write is skipped.
	 */
	interface Change {
		void apply(JSONObject state) throws Exception;
	}

	/**
	 * Static, so every instance in the process shares it; it guards each read-create and
	 * read-modify-write of the record.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Held for whole token flows in authorize, access and signOut, so these run one at a time
	 * while LOCK stays free for short edits.
	 */
	private static final Object RENEW = new Object();

	final Journal db;
	final OpenAi.Transport transport;

	/**
	 * Key set loaded by prepareSignIn for a single verification; verifySignIn clears it in its
	 * finally block.
	 */
	private JSONObject signInKeys;

	ChatData(Context context) throws Exception {
		this(new Journal(context, "companion"), OpenAi.HTTPS);
	}

	ChatData(Journal journal, OpenAi.Transport transport) {
		db = journal;
		this.transport = transport;
	}

	@Override
	public void close() {
		db.close();
	}

	/**
	 * Returns the stored record or, on first use, creates one with a random "host" URN. The check
	 * and create share LOCK so two first callers cannot create two hosts; monitors are reentrant,
	 * so update can call this while holding LOCK.
	 */
	JSONObject state() throws Exception {
		synchronized (LOCK) {
			JSONObject state = db.find("local");
			if (state != null) return state;
			state = new JSONObject().put("id", "local")
					.put("host", "urn:uuid:" + UUID.randomUUID());
			db.privateWrite(state);
			return state;
		}
	}

	static boolean connected(JSONObject state) {
		JSONObject tokens = state.optJSONObject("tokens");
		return tokens != null && OpenAi.permitted(tokens);
	}

	/**
	 * True only after a sign-in that returned no plan tokens: the flag is set, account and client
	 * are known, but there is no connection.
	 */
	static boolean needsPlan(JSONObject state) {
		return state.optBoolean("needsPlan") && state.has("sub") && state.has("client") && !connected(state);
	}

	static boolean canRequestConsent(JSONObject state) {
		return state.has("client") && !connected(state);
	}

	/**
	 * A known client without a connection is incomplete when no account has signed in yet or the
	 * account still needs a plan.
	 */
	static boolean incomplete(JSONObject state) {
		return canRequestConsent(state) && (!state.has("sub") || needsPlan(state));
	}

	void update(Change change) throws Exception {
		synchronized (LOCK) {
			JSONObject state = state();
			change.apply(state);
			db.privateWrite(state);
		}
	}

	/**
	 * Stores the client id on first use; a later different id fails the require check instead of
	 * overwriting it.
	 */
	void startRegistration(String client, OpenAi.Call call) throws Exception {
		update(state -> {
			call.check();
			if (state.has("client")) OpenAi.require(client.equals(state.optString("client")));
			else state.put("client", client);
		});
	}

	/**
	 * Builds the stored token record, with "expires" as an absolute time: issued 1000 and
	 * expires_in 3600 give 4600. expires_in must lie between 1 and 31,536,000 seconds (one year),
	 * and scope falls back to the previous value.
	 */
	static JSONObject tokens(JSONObject previous, JSONObject response, long issued) throws Exception {
		OpenAi.require(response.opt("access_token") instanceof String value && !value.trim().isEmpty()
				&& "Bearer".equalsIgnoreCase(response.getString("token_type")));
		long expires = response.getLong("expires_in");
		OpenAi.require(expires > 0 && expires <= 31_536_000L);
		JSONObject result = new JSONObject()
				.put("access_token", response.getString("access_token"))
				.put("scope", response.optString("scope", previous.optString("scope")))
				.put("expires", issued + expires);
		// A present id_token or refresh_token must be a string; an absent one keeps the previous
		// value, and empty results are left out.
		for (String name : new String[] {"id_token", "refresh_token"}) {
			if (response.has(name)) {
				OpenAi.require(response.opt(name) instanceof String);
			}
			String value = response.optString(name, previous.optString(name));
			if (!value.isEmpty()) result.put(name, value);
		}
		if (!OpenAi.permitted(result)) {
			throw new OpenAi.Problem("access");
		}
		return result;
	}

	/**
	 * Problems from the check pass through unchanged; any other failure during registration is
	 * reported as "storage".
	 */
	void register(String client, OpenAi.Call call) throws Exception {
		try {
			startRegistration(client, call);
		} catch (OpenAi.Problem problem) {
			throw problem;
		} catch (Exception unused) {
			throw new OpenAi.Problem("storage");
		}
	}

	/**
	 * Loads the key set; a missing or empty "keys" array is reported as "keys". The call is
	 * checked on both sides of the fetch.
	 */
	void prepareSignIn(OpenAi.Call call) throws Exception {
		call.check();
		try {
			JSONObject keys = transport.send(
					call,
					OpenAi.JWKS,
					null,
					null,
					null);
			if (keys.getJSONArray("keys").length() == 0) {
				throw new JSONException("keys");
			}
			signInKeys = keys;
		} catch (JSONException unused) {
			throw new OpenAi.Problem("keys");
		}
		call.check();
	}

	private JSONObject verifySignIn(
			String token,
			String client,
			String nonce,
			OpenAi.Call call) throws Exception {
		// Only keys that were already loaded get one retry on "unknownKey", with a fresh fetch, so
		// a rotated key is picked up; freshly fetched keys get no retry.
		boolean cached = signInKeys != null;
		if (!cached) prepareSignIn(call);
		try {
			return OpenAi.verify(
					token,
					signInKeys,
					client,
					nonce,
					Instant.now().getEpochSecond());
		} catch (OpenAi.Problem problem) {
			if (!cached || !"unknownKey".equals(problem.kind)) throw problem;
			prepareSignIn(call);
			return OpenAi.verify(
					token,
					signInKeys,
					client,
					nonce,
					Instant.now().getEpochSecond());
		} finally {
			signInKeys = null;
		}
	}

	/**
	 * Finishes an authorization-code sign-in: registers or matches the client, exchanges the code
	 * with the verifier, checks the id token against the nonce, then stores the account. Returns
	 * NEEDS_PLAN and stores no tokens when the response is not planGranted, otherwise CONNECTED.
	 */
	LoginResult authorize(
			String client,
			String code,
			String verifier,
			String nonce,
			String redirect,
			OpenAi.Call call) throws Exception {
		synchronized (RENEW) {
			call.check();
			JSONObject state = state();
			if (!state.has("client")) {
				register(client, call);
			} else if (!client.equals(state.optString("client"))) {
				throw new OpenAi.Problem("client");
			}
			JSONObject response;
			try {
				response = transport.send(
						call,
						OpenAi.TOKEN,
						null,
						OpenAi.form(
								"grant_type", "authorization_code",
								"client_id", client,
								"code", code,
								"code_verifier", verifier,
								"redirect_uri", redirect,
								"resource", OpenAi.API),
						null);
			} catch (JSONException unused) {
				throw new OpenAi.Problem("credentials");
			}
			call.check();
			if (!(response.opt("id_token") instanceof String)) {
				throw new OpenAi.Problem("identity");
			}
			// Read right after the exchange, before the key fetch, so token lifetime is counted
			// from the response.
			long issued = Instant.now().getEpochSecond();
			JSONObject claims;
			try {
				claims = verifySignIn(response.getString("id_token"), client, nonce, call);
			} catch (OpenAi.Problem problem) {
				// Verification rejections become "identity"; other Problems and IOExceptions keep
				// their own kind.
				if ("invalid".equals(problem.kind)
						|| "unknownKey".equals(problem.kind)) {
					throw new OpenAi.Problem("identity");
				}
				throw problem;
			} catch (IOException failure) {
				throw failure;
			} catch (Exception unused) {
				throw new OpenAi.Problem("identity");
			}
			String sub = claims.getString("sub");
			JSONObject tokens;
			try {
				tokens = OpenAi.planGranted(response) ? tokens(new JSONObject(), response, issued) : null;
			} catch (Exception unused) {
				throw new OpenAi.Problem("credentials");
			}
			try {
				// Client and account are checked again under LOCK because the record may have
				// changed during the network calls; a different "sub" fails as "account". The new
				// revision makes snapshots held by running requests fail same().
				update(active -> {
					call.check();
					if (!client.equals(active.optString("client"))) {
						throw new OpenAi.Problem("client");
					}
					if (active.has("sub") && !sub.equals(active.getString("sub"))) {
						throw new OpenAi.Problem("account");
					}
					active.put("sub", sub).put("revision", OpenAi.nonce());
					if (tokens == null) {
						active.remove("tokens");
						active.put("needsPlan", true);
					} else {
						active.remove("needsPlan");
						active.put("tokens", tokens);
					}
				});
			} catch (OpenAi.Problem problem) {
				throw problem;
			} catch (Exception unused) {
				throw new OpenAi.Problem("storage");
			}
			return tokens == null ? LoginResult.NEEDS_PLAN : LoginResult.CONNECTED;
		}
	}

	static void same(JSONObject expected, JSONObject current) throws Exception {
		OpenAi.require(expected.optString("revision", "").equals(current.optString("revision", ""))
				&& expected.optString("client").equals(current.optString("client"))
				&& expected.optString("sub").equals(current.optString("sub"))
				&& connected(current));
	}

	/**
	 * Returns the stored token while it has more than 90 seconds left, otherwise refreshes.
	 * Example: expires 10,000 at now 9,950 leaves 50 seconds, so a refresh runs.
	 */
	String access(JSONObject expectedState, OpenAi.Call call) throws Exception {
		synchronized (RENEW) {
			call.check();
			JSONObject state = state();
			same(expectedState, state);
			JSONObject tokens = state.getJSONObject("tokens");
			long now = Instant.now().getEpochSecond();
			if (tokens.getLong("expires") > now + 90) {
				return tokens.getString("access_token");
			}
			if (!tokens.has("refresh_token")) {
				throw new OpenAi.Problem("expired");
			}
			// Uses a new Call, and the caller's call is checked only after the renewed tokens are
			// stored, so a refresh that has already happened is still saved.
			JSONObject refreshed = transport.send(
					new OpenAi.Call(),
					OpenAi.TOKEN,
					null,
					OpenAi.form(
							"grant_type", "refresh_token",
							"client_id", state.getString("client"),
							"refresh_token", tokens.getString("refresh_token"),
							"resource", OpenAi.API),
					null);
			// A new id token from the refresh is verified without a nonce and must name the stored
			// "sub".
			if (refreshed.has("id_token")) {
				String idToken = refreshed.getString("id_token");
				JSONObject keys = transport.send(
						new OpenAi.Call(),
						OpenAi.JWKS,
						null,
						null,
						null);
				JSONObject claims = OpenAi.verify(
						idToken,
						keys,
						state.getString("client"),
						null,
						now);
				OpenAi.require(state.getString("sub").equals(claims.getString("sub")));
			}
			// A reply whose scope lacks the plan drops the tokens, sets needsPlan and changes the
			// revision before failing as "consent".
			if (refreshed.has("scope") && !OpenAi.planGranted(refreshed)) {
				update(active -> {
					same(state, active);
					active.remove("tokens");
					active.put("needsPlan", true).put("revision", OpenAi.nonce());
				});
				throw new OpenAi.Problem("consent");
			}
			JSONObject renewed = tokens(tokens, refreshed, now);
			update(active -> {
				same(state, active);
				active.put("tokens", renewed);
			});
			call.check();
			return renewed.getString("access_token");
		}
	}

	/**
	 * The snapshot is compared before and after the request, so a sign-out during the fetch fails
	 * it.
	 */
	private List<OpenAi.Model> fetchModels(
			JSONObject expectedState, String token, OpenAi.Call call) throws Exception {
		call.check();
		same(expectedState, state());
		JSONObject response = transport.send(call, OpenAi.API + "/models", token, null, null);
		call.check();
		same(expectedState, state());
		return OpenAi.models(response);
	}

	/**
	 * Runs one prompt: snapshot the record, get a token, list models, pick one with OpenAi.choose,
	 * send the prompt and collect the streamed chunks. The snapshot is compared before and after
	 * the send, and the reply must be 1 to 48,000 characters.
	 */
	String request(boolean text, String payload, OpenAi.Call call) throws Exception {
		JSONObject state = state();
		if (!connected(state)) throw new OpenAi.Problem("expired");
		String token = access(state, call);
		List<OpenAi.Model> available = fetchModels(state, token, call);
		OpenAi.Model model = OpenAi.choose(available, "");
		JSONObject request = OpenAi.prompt(model.slug, text, payload);
		same(state, state());
		call.check();
		StringBuilder out = new StringBuilder();
		transport.send(
				call,
				OpenAi.API + "/responses",
				token,
				request.toString(),
				chunk -> out.append(chunk));
		call.check();
		same(state, state());
		OpenAi.require(out.length() > 0 && out.length() <= 48000);
		return out.toString();
	}

	/**
	 * Clears session fields, and with wipe also "sub", "client" and "welcomed", then revokes the
	 * refresh token read beforehand. Returns true when there is nothing to revoke or revocation
	 * succeeds, and false after two failed tries; local data is cleared in either case.
	 */
	boolean signOut(boolean wipe) throws Exception {
		synchronized (RENEW) {
			JSONObject state = state();
			JSONObject tokens = state.optJSONObject("tokens");
			update(active -> {
				for (String name : new String[] {
					"tokens", "share", "day", "history", "revision", "preferences",
					"needsPlan", "model", "modelName"
				}) {
					active.remove(name);
				}
				if (wipe) {
					for (String name : new String[] {"sub", "client", "welcomed"}) {
						active.remove(name);
					}
				}
			});
			if (tokens == null || !tokens.has("refresh_token")) return true;
			String body = OpenAi.form(
					"token", tokens.getString("refresh_token"),
					"client_id", state.getString("client"),
					"token_type_hint", "refresh_token");
			// Revocation is tried twice with a short pause in between.
			for (int pass = 0; pass < 2; pass++) {
				try {
					transport.send(new OpenAi.Call(), OpenAi.REVOKE, null, body, null);
					return true;
				} catch (Exception retry) {
					// Only the first failure waits 750 ms; a second failure ends the loop and
					// returns false.
					if (pass == 0) Thread.sleep(750);
				}
			}
			return false;
		}
	}
}
