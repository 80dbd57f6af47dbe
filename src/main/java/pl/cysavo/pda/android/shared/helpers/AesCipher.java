package pl.cysavo.pda.android.shared.helpers;

import android.content.Context;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;

/**
 * AES/CBC encryption of short texts such as the remembered password. The output is a random
 * 16-byte IV followed by the cipher text. The 128-bit key is generated on first use and kept in
 * a file in the app's private storage, so it is lost (and stored texts become unreadable) only
 * when the app data is cleared.
 */
public class AesCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_FILE = "aes_cipher.key";
    private static final int KEY_BITS = 128;
    private static final int IV_LENGTH = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static byte[] encrypt(String text) throws GeneralSecurityException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV per call, so the same text encrypts to different bytes each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, loadKey(context()), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
        // copyOf pads with zeros to the full length, and the cipher text then fills in after the
        // IV. A 5-byte text pads to one 16-byte block, giving 32 bytes in all.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public static String decrypt(byte[] data) throws GeneralSecurityException, IOException {
        // Data no longer than the IV holds no cipher text. Other malformed lengths fail in
        // doFinal.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Data too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, loadKey(context()), new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
    }

    /**
     * The callers hold no context, so the application instance is used.
     */
    private static Context context() {
        Context context = AltTaxiApplication.getInstance();
        if (context == null) {
            throw new IllegalStateException("No application instance");
        }
        return context;
    }

    /**
     * Synchronized so two first calls cannot each generate and write a different key.
     */
    private static synchronized SecretKeySpec loadKey(Context context) throws GeneralSecurityException, IOException {
        byte[] key = new byte[KEY_BITS / 8];
        try (DataInputStream in = new DataInputStream(context.openFileInput(KEY_FILE))) {
            // A key file shorter than 16 bytes makes readFully throw EOFException, which reaches
            // the caller.
            in.readFully(key);
        } catch (FileNotFoundException e) {
            // Only a missing file leads to a new key. Once it is written, later calls read the
            // same key back.
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(KEY_BITS);
            key = generator.generateKey().getEncoded();
            try (FileOutputStream out = context.openFileOutput(KEY_FILE, Context.MODE_PRIVATE)) {
                out.write(key);
            }
        }
        return new SecretKeySpec(key, "AES");
    }
}
