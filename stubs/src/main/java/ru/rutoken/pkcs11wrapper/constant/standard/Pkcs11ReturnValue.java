// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.constant.standard;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public enum Pkcs11ReturnValue {
    CKR_HOST_MEMORY(Pkcs11Constants.CKR_HOST_MEMORY),
    CKR_FUNCTION_FAILED(Pkcs11Constants.CKR_FUNCTION_FAILED),
    CKR_ARGUMENTS_BAD(Pkcs11Constants.CKR_ARGUMENTS_BAD),
    CKR_NO_EVENT(Pkcs11Constants.CKR_NO_EVENT),
    CKR_CANT_LOCK(Pkcs11Constants.CKR_CANT_LOCK),
    CKR_ATTRIBUTE_READ_ONLY(Pkcs11Constants.CKR_ATTRIBUTE_READ_ONLY),
    CKR_ATTRIBUTE_SENSITIVE(Pkcs11Constants.CKR_ATTRIBUTE_SENSITIVE),
    CKR_ATTRIBUTE_TYPE_INVALID(Pkcs11Constants.CKR_ATTRIBUTE_TYPE_INVALID),
    CKR_ATTRIBUTE_VALUE_INVALID(Pkcs11Constants.CKR_ATTRIBUTE_VALUE_INVALID),
    CKR_DATA_INVALID(Pkcs11Constants.CKR_DATA_INVALID),
    CKR_DATA_LEN_RANGE(Pkcs11Constants.CKR_DATA_LEN_RANGE),
    CKR_DEVICE_ERROR(Pkcs11Constants.CKR_DEVICE_ERROR),
    CKR_DEVICE_MEMORY(Pkcs11Constants.CKR_DEVICE_MEMORY),
    CKR_DEVICE_REMOVED(Pkcs11Constants.CKR_DEVICE_REMOVED),
    CKR_PIN_INCORRECT(Pkcs11Constants.CKR_PIN_INCORRECT),
    CKR_PIN_INVALID(Pkcs11Constants.CKR_PIN_INVALID),
    CKR_PIN_LEN_RANGE(Pkcs11Constants.CKR_PIN_LEN_RANGE),
    CKR_PIN_EXPIRED(Pkcs11Constants.CKR_PIN_EXPIRED),
    CKR_PIN_LOCKED(Pkcs11Constants.CKR_PIN_LOCKED),
    CKR_SESSION_CLOSED(Pkcs11Constants.CKR_SESSION_CLOSED),
    CKR_SESSION_HANDLE_INVALID(Pkcs11Constants.CKR_SESSION_HANDLE_INVALID),
    CKR_TOKEN_NOT_PRESENT(Pkcs11Constants.CKR_TOKEN_NOT_PRESENT),
    CKR_CRYPTOKI_NOT_INITIALIZED(Pkcs11Constants.CKR_CRYPTOKI_NOT_INITIALIZED),
    CKR_CRYPTOKI_ALREADY_INITIALIZED(Pkcs11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED);

    private final long value;

    Pkcs11ReturnValue(long value) { this.value = value; }

    /**
     * Only these CKR codes are listed, so of gives null for any other, CKR_OK included. The
     * library's enum defines every standard return value.
     */
    public static Pkcs11ReturnValue of(long value) {
        for (Pkcs11ReturnValue constant : values()) {
            if (constant.value == value) {
                return constant;
            }
        }
        return null;
    }
}
