/*
 * Keeps one JSON object per user, encrypted with AES-GCM, in that user's private SharedPreferences
 * file, using a key kept in the Android Keystore under a per-user alias. write seals the object as
 * a Base64 IV, a colon and Base64 ciphertext. read reverses this, and any failure wipes the stored
 * value and returns null.
 */
package ua.belvozo.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class AccountSecrets {
    private final SharedPreferences prefs;
    private final String alias;

    AccountSecrets(Context context, String userId) {
        prefs = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
        alias = "belvozo-" + userId;
    }

    /**
     * Creates the AES key for this alias on first use, limited to GCM without padding; later calls
     * return the existing key.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(alias, null);
    }

    JSONObject read() {
        String sealed = prefs.getString("sealed", null);
        if (sealed == null) return null;
        try {
            // Splitting at ':' yields the IV, then the ciphertext. A value without a colon throws
            // on parts[1] and ends in the catch below.
            String[] parts = sealed.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit tag, so tampered data or the wrong key fails in doFinal.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Unreadable data is removed, so later reads return null at once instead of failing
            // again.
            clear();
            return null;
        }
    }

    void write(JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider picks a fresh one, which getIV reads back to store in
        // front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String sealed = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit writes synchronously and reports failure; the exception tells the caller the
        // value was not saved.
        if (!prefs.edit().putString("sealed", sealed).commit()) {
            throw new IOException("Session storage unavailable");
        }
    }

    void clear() {
        // Wipes every key in this user's preferences file, not only the sealed value.
        if (!prefs.edit().clear().commit()) {
            throw new IllegalStateException("Session storage unavailable");
        }
    }
}
