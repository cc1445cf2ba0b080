// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// AES-GCM, key made on first use and kept for the process; output is IV + ciphertext.
public class CryptoStoreUtils {
    private static SecretKey key;

    private static synchronized Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        if (key == null) {
            KeyGenerator g = KeyGenerator.getInstance("AES");
            g.init(256);
            key = g.generateKey();
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, key, new GCMParameterSpec(128, iv, 0, 12));
        return c;
    }

    public static byte[] encode(byte[] data) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher c = cipher(Cipher.ENCRYPT_MODE, iv);
            byte[] out = Arrays.copyOf(iv, 12 + c.getOutputSize(data.length));
            c.doFinal(data, 0, data.length, out, 12);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] decode(byte[] data) {
        try {
            return cipher(Cipher.DECRYPT_MODE, data).doFinal(data, 12, data.length - 12);
        } catch (Exception e) {
            return null;
        }
    }
}
