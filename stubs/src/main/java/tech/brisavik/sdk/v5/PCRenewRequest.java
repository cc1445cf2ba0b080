// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

public class PCRenewRequest {
    private String hmac, signature, activationCode, newKeyAlias, newPublicKeySignature;
    private byte[] newPublicKey, newPrivateKey;

    public String getHmac() { return hmac; }
    public void setHmac(String v) { hmac = v; }
    public String getSignature() { return signature; }
    public void setSignature(String v) { signature = v; }
    public String getActivationCode() { return activationCode; }
    public void setActivationCode(String v) { activationCode = v; }
    public byte[] getNewPublicKey() { return newPublicKey; }
    public void setNewPublicKey(byte[] v) { newPublicKey = v; }
    public byte[] getNewPrivateKey() { return newPrivateKey; }
    public void setNewPrivateKey(byte[] v) { newPrivateKey = v; }
    public String getNewKeyAlias() { return newKeyAlias; }
    public void setNewKeyAlias(String v) { newKeyAlias = v; }
    public String getNewPublicKeySignature() { return newPublicKeySignature; }
    public void setNewPublicKeySignature(String v) { newPublicKeySignature = v; }
}
