// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.datatype;

import ru.rutoken.pkcs11jna.CK_SLOT_INFO;
import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class Pkcs11SlotInfo {
    private final CK_SLOT_INFO info;

    public Pkcs11SlotInfo(CK_SLOT_INFO info) { this.info = info; }

    public boolean isTokenPresent() { return (info.flags.longValue() & Pkcs11Constants.CKF_TOKEN_PRESENT) != 0; }
}
