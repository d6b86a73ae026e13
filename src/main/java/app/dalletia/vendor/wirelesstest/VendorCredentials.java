/*
 * Keeps a store authorization token encrypted in a private SharedPreferences file, with the store
 * name stored beside it in plain form. The AES-GCM key lives in the Android Keystore under a fixed
 * alias and is created on first use. save writes the 12-byte IV followed by the ciphertext as
 * Base64, and read reverses that. read also checks the 43-character token format and wipes the
 * stored data on any failure.
 */
package app.dalletia.vendor.wirelesstest;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class VendorCredentials {
    private static final String PREFS = "store-login";
    private static final String ALIAS = "dalletia-vendor-login";
    private final Context context;

    VendorCredentials(Context context) { this.context = context; }

    /**
     * Reuses the key under ALIAS if present; otherwise it generates an AES key limited to GCM
     * without padding.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with a null parameter, before aliases can be
        // queried.
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    String read() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A missing token returns "" without clearing anything.
            String encoded = prefs.getString("token", "");
            if (encoded.isEmpty()) return "";
            byte[] encrypted = Base64.decode(encoded, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV and the authentication tag is 128 bits; a 43-byte
            // token gives 59 ciphertext bytes, stored as 71.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, encrypted, 0, 12));
            String result = new String(cipher.doFinal(encrypted, 12, encrypted.length - 12),
                    StandardCharsets.UTF_8);
            // The decrypted text must fit the same format save enforces, or it is treated as
            // unreadable.
            if (result.matches("[A-Za-z0-9_-]{43}")) return result;
            throw new Exception();
        } catch (Exception ignored) {
            clear();
        }
        return "";
    }

    String storeName() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("storeName", "");
    }

    void save(String token, String storeName) throws Exception {
        if (!token.matches("[A-Za-z0-9_-]{43}")) throw new IllegalArgumentException("Invalid store authorization.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates one, which getIV returns to be stored ahead of
        // the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        ByteBuffer stored = ByteBuffer.allocate(12 + encrypted.length)
                .put(cipher.getIV()).put(encrypted);
        // commit writes synchronously and returns false on failure, so a failed save throws
        // instead of passing silently.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("token", Base64.encodeToString(stored.array(), Base64.NO_WRAP))
                .putString("storeName", storeName).commit()) {
            throw new IOException("Store authorization could not be saved.");
        }
    }

    void clear() {
        // Removes both the token and the store name.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
