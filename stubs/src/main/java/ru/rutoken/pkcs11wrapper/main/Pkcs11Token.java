// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.main;

import ru.rutoken.pkcs11jna.Pkcs11Constants;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11TokenInfo;

public class Pkcs11Token {
    private final Pkcs11Slot slot;

    public Pkcs11Token(Pkcs11Slot slot) { this.slot = slot; }

    public Pkcs11TokenInfo getTokenInfo() { return slot.getModule().getApi().C_GetTokenInfo(slot.getId()); }

    public Pkcs11Session openSession(boolean readWrite) {
        long flags = Pkcs11Constants.CKF_SERIAL_SESSION | (readWrite ? Pkcs11Constants.CKF_RW_SESSION : 0);
        long handle = slot.getModule().getApi().C_OpenSession(slot.getId(), flags);
        return slot.getModule().getHighLevelFactory().makeSession(slot.getModule(), handle);
    }

    public void closeAllSessions() { slot.getModule().getApi().C_CloseAllSessions(slot.getId()); }
}
