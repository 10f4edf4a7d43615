/*
 * Stores account tokens in the "profiles" SharedPreferences, each encrypted with an AES-GCM key
 * kept in the Android Keystore under the alias "xmq-accounts". Each entry is saved as
 * "account.<name>", and its value is the Base64 IV, a dot, then the Base64 ciphertext. The account
 * name is fed in as associated data, so a value copied under another name fails to decrypt.
 * "selected" holds the current account and "clientId" a lasting id for this install.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.brirafen.client.ClientApp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class AccountStore {
    public final String clientId;
    public final SharedPreferences prefs;

    public AccountStore(ClientApp app) {
        this.prefs = app.getSharedPreferences("profiles", Context.MODE_PRIVATE);
        // A new dashless UUID of 32 hex characters is built on every start, but only used when no
        // clientId is stored yet. Writing it back keeps the first id across launches.
        String clientIdValue =
                prefs.getString("clientId", UUID.randomUUID().toString().replace("-", ""));
        this.clientId = clientIdValue;
        prefs.edit().putString("clientId", clientIdValue).apply();
    }

    /**
     * synchronized so that two first calls cannot both find the alias missing and each generate a
     * key.
     */
    public synchronized SecretKey getOrCreateKey()
            throws IOException,
                    InvalidAlgorithmParameterException,
                    KeyStoreException,
                    NoSuchAlgorithmException,
                    NoSuchProviderException,
                    UnrecoverableKeyException,
                    CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before it can be queried.
        keyStore.load(null);
        if (keyStore.containsAlias("xmq-accounts")) {
            return (SecretKey) keyStore.getKey("xmq-accounts", null);
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Encrypt and decrypt together let the same key serve both saveAccount and decryptToken.
        keyGenerator.init(
                new KeyGenParameterSpec.Builder("xmq-accounts", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes("GCM")
                        .setEncryptionPaddings("NoPadding")
                        .build());
        return keyGenerator.generateKey();
    }

    /**
     * Every key starting with "account." is cut to the part after its 8-character prefix, then
     * sorted. This is why ConfirmClickListener's index 0 is the first name alphabetically.
     */
    public ArrayList<String> listAccounts() {
        ArrayList<String> accounts = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("account.")) {
                accounts.add(key.substring(8));
            }
        }
        Collections.sort(accounts);
        return accounts;
    }

    public void saveAccount(String name, String token)
            throws IOException,
                    InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    KeyStoreException,
                    NoSuchAlgorithmException,
                    NoSuchProviderException,
                    UnrecoverableKeyException,
                    CertificateException,
                    BadPaddingException,
                    IllegalBlockSizeException,
                    NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the keystore picks a new random IV for each encryption; getIV reads
        // it back to store next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        String value =
                Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                        + "."
                        + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        // Saving also makes this account the selected one.
        prefs.edit().putString("account.".concat(name), value).putString("selected", name).apply();
    }

    public String getSelectedAccount() {
        return prefs.getString("selected", "");
    }

    public String decryptToken(String name)
            throws IOException,
                    InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    KeyStoreException,
                    NoSuchAlgorithmException,
                    NoSuchProviderException,
                    UnrecoverableKeyException,
                    CertificateException,
                    BadPaddingException,
                    IllegalBlockSizeException,
                    NoSuchPaddingException {
        String text = prefs.getString("account." + name, "");
        // index < 1 covers a missing entry (the empty default gives -1) and an empty IV part (0).
        int index = text.indexOf('.');
        if (index < 1) {
            throw new IllegalStateException("请先保存 Token");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = Base64.decode(text.substring(0, index), Base64.NO_WRAP);
        // The 128-bit tag length matches the GCM default used when encrypting. If a different name
        // is fed as AAD, doFinal throws AEADBadTagException, a BadPaddingException.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        byte[] ciphertext = Base64.decode(text.substring(index + 1), Base64.NO_WRAP);
        return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }

    /** The selected account's decrypted token, empty when none is selected or it cannot be read. */
    public String currentToken() {
        String name = getSelectedAccount();
        if (name.isEmpty()) return "";
        try {
            return decryptToken(name);
        } catch (Exception e) {
            return "";
        }
    }
}
