// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.v5.PCRenewRequest;

public interface PCRenewRequestCallback {
    void success(PCRenewRequest request);
    void error(PCAbstractError error);
}
