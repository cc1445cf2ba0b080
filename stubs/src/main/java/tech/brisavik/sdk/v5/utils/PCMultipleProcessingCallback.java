// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.v5.PCConfirmationResult;
import tech.brisavik.sdk.v5.PCDeclinationResult;

public interface PCMultipleProcessingCallback {
    void onNextConfirmationResult(PCConfirmationResult result);
    void onNextDeclinationResult(PCDeclinationResult result);
    void error(PCAbstractError error);
}
