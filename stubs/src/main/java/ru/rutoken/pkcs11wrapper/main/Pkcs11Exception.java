// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.main;

import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11ReturnValue;

public class Pkcs11Exception extends RuntimeException {
    private final long code;

    public Pkcs11Exception(long code) {
        super("PKCS#11 error 0x" + Long.toHexString(code)
                + (Pkcs11ReturnValue.of(code) == null ? "" : " " + Pkcs11ReturnValue.of(code)));
        this.code = code;
    }

    /** Null for a code that Pkcs11ReturnValue lacks. */
    public Pkcs11ReturnValue getCode() { return Pkcs11ReturnValue.of(code); }
}
