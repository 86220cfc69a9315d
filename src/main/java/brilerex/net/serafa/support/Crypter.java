/*
 * Turns strings into Base64 text with AES in CBC mode and PKCS5 padding, and back, using a fixed
 * key and IV held in the class. Both directions return "" on any failure instead of throwing.
 * Values written to SessionStore can only be read back while these constants stay the same, since
 * decrypt otherwise gives "".
 */
package brilerex.net.serafa.support;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypter {
    /**
     * 16 UTF-8 bytes, so AES-128; the key must stay 16, 24 or 32 bytes long.
     */
    private static final byte[] key = "SerafaAgentKey16".getBytes(StandardCharsets.UTF_8);
    /**
     * CBC needs an IV of exactly one 16-byte block.
     */
    private static final byte[] iv = "SerafaAgentIv016".getBytes(StandardCharsets.UTF_8);

    /**
     * A new Cipher on each call, since an initialised Cipher carries state between uses.
     */
    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    public String encrypt(String value) {
        try {
            // A null value throws inside the try and gives "".
            byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public String decrypt(String value) {
        // Null or empty input gives "" without trying to decrypt.
        if (value == null || value.isEmpty()) return "";
        try {
            // Bad Base64, a wrong key or broken padding all give "".
            byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(value, Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
