// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

import java.io.ByteArrayOutputStream;
import tech.brisavik.sdk.v5.utils.PCAbstractError;

public abstract class CryptoHelper {
    public static class CryptographyOperationResult {
        public byte[] result;
        public PCAbstractError error;

        public CryptographyOperationResult(byte[] result, PCAbstractError error) {
            this.result = result;
            this.error = error;
        }
    }

    public abstract CryptographyOperationResult generateHash(PCDataProvider data);

    // All blocks joined; null blocks skipped.
    static byte[] bytes(PCDataProvider data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (data.hasMoreData()) {
            byte[] b = data.getNextDataBlock();
            if (b != null) out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }
}
