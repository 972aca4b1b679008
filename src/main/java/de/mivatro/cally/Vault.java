/*
 * Stores named JSON documents as AES-GCM encrypted files in the app's no-backup directory, using a
 * key obtained from Journal under a name derived from the document name. read and write share that
 * file and key mapping, so a document written under one name must be read back under the same
 * name. The static helpers build, copy, create and check the progress document, which has version,
 * goal, skin, runs, calls and people fields.
 */
package de.mivatro.cally;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Vault {
    final Context ctx;
    Vault(Context c) { ctx = c.getApplicationContext(); }

    AtomicFile file(String name) { return new AtomicFile(new File(ctx.getNoBackupFilesDir(), name + ".dat")); }
    /**
     * The name "cally" maps to "cally.progress"; any other name such as "x" maps to "cally.x".
     */
    String key(String name) { return "cally".equals(name) ? "cally.progress" : "cally." + name; }
    javax.crypto.SecretKey secret(String name) throws Exception { return Journal.getKey(key(name)); }

    // File layout: 12-byte GCM IV followed by the ciphertext.
    JSONObject read(String name) throws Exception {
        AtomicFile af = file(name);
        // AtomicFile can restore from the ".bak" copy, so a document counts as absent only when
        // both files are missing, and read then returns null.
        if (!af.getBaseFile().exists() && !new File(af.getBaseFile() + ".bak").exists()) return null;
        byte[] data = af.readFully();
        javax.crypto.Cipher ci = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes hold the IV, and the authentication tag is 128 bits, so a tampered
        // file or a wrong key makes doFinal throw.
        ci.init(javax.crypto.Cipher.DECRYPT_MODE, secret(name), new javax.crypto.spec.GCMParameterSpec(128, data, 0, 12));
        return new JSONObject(new String(ci.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8));
    }

    void write(String name, JSONObject value) throws Exception {
        byte[] raw = value.toString().getBytes(StandardCharsets.UTF_8);
        // The size is checked before encrypting, so a document that is too large never replaces
        // the stored file.
        if (raw.length > 8_500_000) throw new java.io.IOException();
        javax.crypto.Cipher ci = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        ci.init(javax.crypto.Cipher.ENCRYPT_MODE, secret(name));
        byte[] data = ci.doFinal(raw);
        AtomicFile af = file(name);
        FileOutputStream out = af.startWrite();
        try {
            // The sync runs before finishWrite so the new file is on disk before it replaces the
            // old one; on any failure failWrite keeps the previous file.
            out.write(ci.getIV()); out.write(data); out.getFD().sync(); af.finishWrite(out);
        } catch (Exception e) { af.failWrite(out); throw e; }
    }

    void remove(String name) { file(name).delete(); }
    static JSONObject obj(Object... values) {
        JSONObject result = new JSONObject();
        // Arguments alternate key, value; an odd count or a key that is not a String throws.
        try { for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return result;
    }
    /**
     * Round-tripping through text gives a deep copy that shares no nested objects with the source.
     */
    static JSONObject copy(JSONObject source) { try { return new JSONObject(source.toString()); } catch (Exception e) { throw new IllegalStateException(e); } }
    static JSONObject empty() { return obj("version", 1, "name", "", "goal", 5, "skin", 0, "runs", new JSONArray(), "calls", new JSONArray(), "people", new JSONArray()); }

    static boolean valid(JSONObject d) {
        // optInt yields 0 for a missing field, so a missing version or goal fails here, while a
        // missing skin passes as 0.
        if (d == null || d.optInt("version") != 1 || d.optInt("goal") < 1 || d.optInt("goal") > 100 || d.optInt("skin") < 0 || d.optInt("skin") > 3) return false;
        for (String field : new String[]{"calls", "runs", "people"}) {
            JSONArray values = d.optJSONArray(field);
            if (values == null) return false;
            for (int i = 0; i < values.length(); i++) {
                JSONObject o = values.optJSONObject(i);
                if (o == null) return false;
                // A missing result defaults to -1 and fails; for example result 6 with rating 5
                // passes, while result 7 or rating 0 fails.
                if ("calls".equals(field) && (o.optInt("result", -1) < 0 || o.optInt("result") > 6 || o.optInt("rating") < 1 || o.optInt("rating") > 5)) return false;
            }
        }
        return true;
    }
}
