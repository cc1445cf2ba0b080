// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.constant.standard;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

/**
 * A subset only; the library lists every standard mechanism.
 */
public enum Pkcs11MechanismType {
    CKM_SHA256(Pkcs11Constants.CKM_SHA256),
    CKM_EC_KEY_PAIR_GEN(Pkcs11Constants.CKM_EC_KEY_PAIR_GEN),
    CKM_ECDSA(Pkcs11Constants.CKM_ECDSA),
    CKM_GOSTR3410_KEY_PAIR_GEN(Pkcs11Constants.CKM_GOSTR3410_KEY_PAIR_GEN),
    CKM_GOSTR3410(Pkcs11Constants.CKM_GOSTR3410);

    private final long value;

    Pkcs11MechanismType(long value) { this.value = value; }

    public long getAsLong() { return value; }
}
