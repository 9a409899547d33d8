package com.callalin.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * App-private preferences whose string values are stored AES-GCM encrypted (base64 of IV and
 * ciphertext). The key is made once per install and kept in a preferences file of its own. Other
 * value types are stored as they are.
 */
public class NPTEncryptedSharedPreferences implements SharedPreferences {

    private static final String KEY_STORE = "npt_key_store";
    private static final int IV_LENGTH = 12;

    private final SharedPreferences store;
    private final SecretKeySpec key;

    public NPTEncryptedSharedPreferences(Context context, String name) {
        store = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences keys = context.getSharedPreferences(KEY_STORE, Context.MODE_PRIVATE);
        String encoded = keys.getString(name, null);
        if (encoded == null) {
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            encoded = Base64.encodeToString(raw, Base64.NO_WRAP);
            keys.edit().putString(name, encoded).apply();
        }
        key = new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A value that does not decrypt (written before, or damaged) reads as absent. */
    private String decrypt(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<>(store.getAll());
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            if (entry.getValue() instanceof String) {
                entry.setValue(decrypt((String) entry.getValue()));
            }
        }
        return all;
    }

    @Override
    public String getString(String name, String defValue) {
        String stored = store.getString(name, null);
        String value = stored == null ? null : decrypt(stored);
        return value == null ? defValue : value;
    }

    @Override
    public Set<String> getStringSet(String name, Set<String> defValues) {
        return store.getStringSet(name, defValues);
    }

    @Override
    public int getInt(String name, int defValue) {
        return store.getInt(name, defValue);
    }

    @Override
    public long getLong(String name, long defValue) {
        return store.getLong(name, defValue);
    }

    @Override
    public float getFloat(String name, float defValue) {
        return store.getFloat(name, defValue);
    }

    @Override
    public boolean getBoolean(String name, boolean defValue) {
        return store.getBoolean(name, defValue);
    }

    @Override
    public boolean contains(String name) {
        return store.contains(name);
    }

    @Override
    public Editor edit() {
        final Editor editor = store.edit();
        return new Editor() {
            @Override
            public Editor putString(String name, String value) {
                editor.putString(name, value == null ? null : encrypt(value));
                return this;
            }

            @Override
            public Editor putStringSet(String name, Set<String> values) {
                editor.putStringSet(name, values);
                return this;
            }

            @Override
            public Editor putInt(String name, int value) {
                editor.putInt(name, value);
                return this;
            }

            @Override
            public Editor putLong(String name, long value) {
                editor.putLong(name, value);
                return this;
            }

            @Override
            public Editor putFloat(String name, float value) {
                editor.putFloat(name, value);
                return this;
            }

            @Override
            public Editor putBoolean(String name, boolean value) {
                editor.putBoolean(name, value);
                return this;
            }

            @Override
            public Editor remove(String name) {
                editor.remove(name);
                return this;
            }

            @Override
            public Editor clear() {
                editor.clear();
                return this;
            }

            @Override
            public boolean commit() {
                return editor.commit();
            }

            @Override
            public void apply() {
                editor.apply();
            }
        };
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        store.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        store.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
