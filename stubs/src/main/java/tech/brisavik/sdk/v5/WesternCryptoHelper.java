// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

import java.security.MessageDigest;
import tech.brisavik.sdk.v5.utils.PCError;

public class WesternCryptoHelper extends CryptoHelper {
    private static final WesternCryptoHelper INSTANCE = new WesternCryptoHelper();
    public static WesternCryptoHelper getInstance() { return INSTANCE; }

    public CryptographyOperationResult generateHash(PCDataProvider data) {
        try {
            return new CryptographyOperationResult(MessageDigest.getInstance("SHA-256").digest(bytes(data)), null);
        } catch (Exception e) {
            return new CryptographyOperationResult(null, new PCError(2));
        }
    }
}
