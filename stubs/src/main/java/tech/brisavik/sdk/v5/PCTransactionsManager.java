// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PCTransactionsManager {
    // Null while the user is not ready to sign.
    public static PCConfirmation signOffline(PCUser user, PCTransaction transaction) {
        long ts = System.currentTimeMillis();
        String code = code(user, transaction, ts, "");
        return code == null ? null : new PCConfirmation(ts, code);
    }

    // Null while the user is not ready to sign.
    public static PCDeclination declineOffline(PCUser user, PCTransaction transaction) {
        long ts = System.currentTimeMillis();
        String code = code(user, transaction, ts, "DECLINE");
        return code == null ? null : new PCDeclination(ts, code);
    }

    private static String code(PCUser user, PCTransaction t, long ts, String marker) {
        return user.isReadyToSign() ? ByteConverter.byteToHex(hmac(user.secret, t.toDataProvider(user, ts), marker)) : null;
    }

    // HMAC-SHA256 over all blocks and then the marker; null on failure.
    static byte[] hmac(byte[] key, PCDataProvider data, String marker) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(CryptoHelper.bytes(data));
            return mac.doFinal(PCTransaction.utf8(marker));
        } catch (Exception e) {
            return null;
        }
    }
}
