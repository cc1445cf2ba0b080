// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.constant.standard;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public enum Pkcs11UserType {
    /**
     * Only CKU_USER is defined in this stub, unlike the wrapper, which also has CKU_SO and
     * CKU_CONTEXT_SPECIFIC.
     */
    CKU_USER(Pkcs11Constants.CKU_USER);

    private final long value;

    Pkcs11UserType(long value) { this.value = value; }

    public long getAsLong() { return value; }
}
