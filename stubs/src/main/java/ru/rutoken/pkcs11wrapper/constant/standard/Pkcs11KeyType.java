// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.constant.standard;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public enum Pkcs11KeyType {
    CKK_EC(Pkcs11Constants.CKK_EC),
    CKK_GOSTR3410(Pkcs11Constants.CKK_GOSTR3410);

    private final long value;

    Pkcs11KeyType(long value) { this.value = value; }

    public long getAsLong() { return value; }
}
