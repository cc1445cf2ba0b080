// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.constant.standard;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

/**
 * A subset only; the library's enum names every standard CKA attribute type.
 */
public enum Pkcs11AttributeType {
    CKA_CLASS(Pkcs11Constants.CKA_CLASS),
    CKA_TOKEN(Pkcs11Constants.CKA_TOKEN),
    CKA_PRIVATE(Pkcs11Constants.CKA_PRIVATE),
    CKA_LABEL(Pkcs11Constants.CKA_LABEL),
    CKA_APPLICATION(Pkcs11Constants.CKA_APPLICATION),
    CKA_VALUE(Pkcs11Constants.CKA_VALUE),
    CKA_OBJECT_ID(Pkcs11Constants.CKA_OBJECT_ID),
    CKA_KEY_TYPE(Pkcs11Constants.CKA_KEY_TYPE),
    CKA_ID(Pkcs11Constants.CKA_ID),
    CKA_EC_PARAMS(Pkcs11Constants.CKA_EC_PARAMS),
    CKA_EC_POINT(Pkcs11Constants.CKA_EC_POINT),
    CKA_GOSTR3410_PARAMS(Pkcs11Constants.CKA_GOSTR3410_PARAMS);

    private final long value;

    Pkcs11AttributeType(long value) { this.value = value; }

    public long getAsLong() { return value; }
}
