// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5.utils;

public interface PCGetPublicKeyCallback {
    void success(byte[] publicKey);
    void error(PCAbstractError error);
}
