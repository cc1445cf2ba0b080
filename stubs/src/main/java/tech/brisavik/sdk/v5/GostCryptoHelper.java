// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;

// GOST R 34.11-2012, 256 bit.
public class GostCryptoHelper extends CryptoHelper {
    private static final GostCryptoHelper INSTANCE = new GostCryptoHelper();
    public static GostCryptoHelper getInstance() { return INSTANCE; }

    public CryptographyOperationResult generateHash(PCDataProvider data) {
        byte[] in = bytes(data), out = new byte[32];
        GOST3411_2012_256Digest d = new GOST3411_2012_256Digest();
        d.update(in, 0, in.length);
        d.doFinal(out, 0);
        return new CryptographyOperationResult(out, null);
    }
}
