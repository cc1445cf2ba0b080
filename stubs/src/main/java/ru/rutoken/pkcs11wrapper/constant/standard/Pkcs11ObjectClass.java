// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.constant.standard;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public enum Pkcs11ObjectClass {
    CKO_DATA(Pkcs11Constants.CKO_DATA),
    CKO_PUBLIC_KEY(Pkcs11Constants.CKO_PUBLIC_KEY),
    CKO_PRIVATE_KEY(Pkcs11Constants.CKO_PRIVATE_KEY);

    private final long value;

    Pkcs11ObjectClass(long value) { this.value = value; }

    public long getAsLong() { return value; }
}
