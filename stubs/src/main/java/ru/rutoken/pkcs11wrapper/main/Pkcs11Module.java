// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.main;

import ru.rutoken.pkcs11wrapper.datatype.Pkcs11InitializeArgs;

public interface Pkcs11Module {
    void initializeModule(Pkcs11InitializeArgs args);

    void finalizeModule();

    /** The slot of the event; null if dontBlock is set and there is no event. */
    Pkcs11Slot waitForSlotEvent(boolean dontBlock);
}
