/*
 * Creates and checks 32-symbol access codes, and uses one to seal a uid's profile JSON. The
 * constructor turns a normalized code into an AES-256 key and a hex write key. Both come from
 * HMAC-SHA256 over two labels that include the uid. pack() and open() use AES-GCM with the uid and
 * the revision as associated data. migrate() stages a sealed draft through Api, checks the
 * server's echo by opening it, then commits.
 */
package de.mivatro.cally;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class SealedGame {
	/**
	 * Leaves out I, O, 0 and 1; with 32 symbols each character is worth 5 bits, so a 32-character
	 * code carries 160 bits.
	 */
	private static final String ABC = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final SecureRandom random = new SecureRandom();
	private final String uid;
	private final SecretKeySpec key;
	private final String writeKey;

	static String create() {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < 32; i++) out.append(ABC.charAt(random.nextInt(ABC.length())));
		return out.toString();
	}

	static String normalize(String code) {
		// Accepts the spaced, line-broken form that display() produces; a wrong length or any
		// symbol outside ABC gives "".
		String out = code.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "");
		if (out.length() != 32) return "";
		for (int i = 0; i < out.length(); i++) if (ABC.indexOf(out.charAt(i)) < 0) return "";
		return out;
	}

	static String display(String code) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < 32; i += 4) {
			// Eight groups of four characters, two spaces apart, with a line break after the
			// fourth group.
			if (i > 0) out.append(i == 16 ? "\n" : "  ");
			out.append(code, i, i + 4);
		}
		return out.toString();
	}

	SealedGame(String uid, String code) throws Exception {
		if (!uid.matches("[0-9a-f]{32}") || code.isEmpty() || !normalize(code).equals(code)) throw new InvalidKeyException();
		this.uid = uid;
		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(new SecretKeySpec(code.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		// doFinal resets the Mac to the code key, so the second derivation needs no re-init; the
		// 32-byte output makes an AES-256 key.
		key = new SecretKeySpec(hmac.doFinal(("Cally/v2/aes/" + uid).getBytes(StandardCharsets.UTF_8)), "AES");
		StringBuilder out = new StringBuilder();
		for (byte b : hmac.doFinal(("Cally/v2/write/" + uid).getBytes(StandardCharsets.UTF_8))) out.append(String.format(Locale.ROOT, "%02x", b));
		writeKey = out.toString();
	}

	private Cipher cipher(int mode, byte[] iv, long rev) throws Exception {
		// rev goes into the associated data, so a box opens only under the revision it was sealed
		// for.
		if (rev < 1) throw new GeneralSecurityException();
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, key, new GCMParameterSpec(128, iv, 0, 12));
		c.updateAAD(("Cally/v2/profile/" + uid + "/" + rev).getBytes(StandardCharsets.UTF_8));
		return c;
	}

	JSONObject removal(String password, long rev) {
		return Vault.obj("rev", rev, "write", writeKey, "password", password);
	}

	JSONObject pack(JSONObject draft, long rev) throws Exception {
		if (!Vault.valid(draft)) throw new GeneralSecurityException();
		byte[] iv = new byte[12]; random.nextBytes(iv);
		// Sealed for rev + 1, the revision the profile gets after commit, while the request
		// carries the current rev.
		byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv, rev + 1).doFinal(draft.toString().getBytes(StandardCharsets.UTF_8));
		// Blob layout: the 12-byte IV, then the ciphertext with its 16-byte tag; cipher() reads
		// the nonce from the first 12 bytes of whatever array it gets.
		byte[] blob = Arrays.copyOf(iv, iv.length + enc.length); System.arraycopy(enc, 0, blob, iv.length, enc.length);
		return Vault.obj("rev", rev, "box", Base64.getUrlEncoder().encodeToString(blob), "write", writeKey);
	}

	JSONObject open(JSONObject box) throws Exception {
		byte[] blob = Base64.getUrlDecoder().decode(box.getString("box"));
		// 30 = 12-byte IV + 16-byte tag + the 2 bytes of "{}"; the upper bound leaves room for
		// 8,500,000 plaintext bytes.
		if (blob.length < 30 || blob.length > 8500028) throw new GeneralSecurityException();
		byte[] dec = cipher(Cipher.DECRYPT_MODE, blob, box.getLong("rev")).doFinal(blob, 12, blob.length - 12);
		JSONObject out = new JSONObject(new String(dec, StandardCharsets.UTF_8));
		if (!Vault.valid(out)) throw new GeneralSecurityException();
		return out;
	}

	long migrate(Api api, String password, long rev, JSONObject draft) throws Exception {
		JSONObject ticket = api.post("stage", pack(draft, rev), password);
		JSONObject done = Vault.obj("rev", rev, "ticket", ticket.getString("ticket"));
		JSONObject box = api.post("check", done, password);
		// The echo must sit at rev + 1 and decrypt to exactly the staged draft before its proof is
		// committed.
		if (box.getLong("rev") != rev + 1 || !open(box).toString().equals(draft.toString())) throw new GeneralSecurityException();
		done.put("proof", box.getString("proof"));
		JSONObject out = api.post("commit", done, password);
		if (!"sealed".equals(out.getString("mode")) || out.getLong("rev") != rev + 1) throw new GeneralSecurityException();
		return rev + 1;
	}
}
