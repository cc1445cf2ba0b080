// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5.utils;

import java.util.List;
import tech.brisavik.sdk.v5.PCTransaction;
import tech.brisavik.sdk.v5.PCUser;

public interface PCKeysProcessor {
    void getPublicKey(PCUser user, PCGetPublicKeyCallback callback);
    void process(PCUser user, List<PCTransaction> toConfirm, List<PCTransaction> toDecline, PCMultipleProcessingCallback callback);
}
