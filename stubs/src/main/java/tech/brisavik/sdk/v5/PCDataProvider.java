// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

public interface PCDataProvider {
    boolean hasMoreData();
    byte[] getNextDataBlock();
}
