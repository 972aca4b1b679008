/*
 * Stores JSON entries in one SQLite table, each encrypted with AES-GCM under an Android keystore
 * key. The constructors choose the key alias and database file, and getKey creates that key on
 * first use. write encrypts an entry and upserts its row, while find reads a row and decode
 * decrypts it. The id stays in clear text because it is both the primary key and the associated
 * data that must match on decryption.
 */
package de.mivatro.cally;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class Journal extends SQLiteOpenHelper {
    private final Context app;
    private final SecretKey key;

    Journal(Context context) throws GeneralSecurityException, IOException {
        this(context, getKey("cally.journal"), "journal.db");
    }

    Journal(Context context, SecretKey key) {
        this(context, key, "journal.db");
    }

    /**
     * A name sets both alias and file: "companion" gives alias "cally.companion" and file
     * "companion.db", and a name starting with "safe" gives an alias that needs user
     * authentication.
     */
    Journal(Context context, String name) throws GeneralSecurityException, IOException {
        this(context, getKey("cally." + name), name + ".db");
    }

    Journal(Context context, SecretKey key, String file) {
        super(context, file, null, 1);
        app = context.getApplicationContext();
        this.key = key;
    }

    /**
     * Synchronized so two threads cannot both find the alias missing and generate it twice; later
     * calls reuse the stored key.
     */
    static synchronized SecretKey getKey(String name)
            throws GeneralSecurityException, IOException {
        var store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(name)) {
            var generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            var parameters = new KeyGenParameterSpec.Builder(name,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
            // Keys of the safe require a recent device unlock.
            if (name.startsWith("cally.safe")) {
                parameters.setUserAuthenticationRequired(true);
                // From Android 11 the 300-second window uses the newer API and allows a device
                // credential or strong biometrics; older releases use the validity duration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    parameters.setUserAuthenticationParameters(300,
                            KeyProperties.AUTH_DEVICE_CREDENTIAL
                                    | KeyProperties.AUTH_BIOMETRIC_STRONG);
                else
                    parameters.setUserAuthenticationValidityDurationSeconds(300);
            }
            generator.init(parameters.build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(name, null);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(
                "create table entries(id text primary key,iv blob not null,body blob not null)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int from, int to) {
        // Version 1 is the only known schema, so any upgrade fails instead of migrating.
        throw new IllegalStateException("Unknown schema");
    }

    // Only companion databases accept private entries.
    void privateWrite(JSONObject payload) throws Exception {
        // Accepts only "companion.db" or "companion" plus exactly 32 lowercase hex digits and
        // ".db"; any other file throws before anything is encrypted.
        if (!getDatabaseName().matches("companion([a-f0-9]{32})?[.]db"))
            throw new IllegalStateException();
        write(payload);
    }

    JSONObject find(String id) throws Exception {
        try (var cursor = getReadableDatabase().rawQuery(
                "select id,iv,body from entries where id=?",
                new String[]{id})) {
            // Returns null when no row has the id; decryption throws if the ciphertext, IV or id
            // was altered or a different key is used.
            return cursor.moveToFirst() ? decode(cursor) : null;
        }
    }

    private JSONObject decode(Cursor cursor) throws Exception {
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(128, cursor.getBlob(1)));
        // Must equal the id bytes used at encryption and come before doFinal, or the tag check
        // fails.
        cipher.updateAAD(cursor.getString(0).getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(
                cipher.doFinal(cursor.getBlob(2)), StandardCharsets.UTF_8));
    }

    private void write(JSONObject entry) throws Exception {
        // Throws if the entry has no "id" string.
        var id = entry.getString("id");
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher makes one; it is read back and stored for decode.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The id is bound to the ciphertext as associated data.
        cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
        var values = new ContentValues();
        values.put("id", id);
        values.put("iv", cipher.getIV());
        values.put("body", cipher.doFinal(entry.toString().getBytes(StandardCharsets.UTF_8)));
        // A row with the same id is replaced; a database error throws.
        getWritableDatabase().replaceOrThrow("entries", null, values);
    }
}
