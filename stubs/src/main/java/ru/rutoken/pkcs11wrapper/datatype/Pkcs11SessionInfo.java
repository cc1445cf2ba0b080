// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.datatype;

import ru.rutoken.pkcs11jna.CK_SESSION_INFO;
import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class Pkcs11SessionInfo {
    private final CK_SESSION_INFO info;

    public Pkcs11SessionInfo(CK_SESSION_INFO info) { this.info = info; }

    /** Null for a state outside the standard ones. */
    public State getState() {
        for (State state : State.values()) {
            if (state.value == info.state.longValue()) {
                return state;
            }
        }
        return null;
    }

    public long getDeviceError() { return info.ulDeviceError.longValue(); }

    public enum State {
        CKS_RO_PUBLIC_SESSION(Pkcs11Constants.CKS_RO_PUBLIC_SESSION),
        CKS_RO_USER_FUNCTIONS(Pkcs11Constants.CKS_RO_USER_FUNCTIONS),
        CKS_RW_PUBLIC_SESSION(Pkcs11Constants.CKS_RW_PUBLIC_SESSION),
        CKS_RW_USER_FUNCTIONS(Pkcs11Constants.CKS_RW_USER_FUNCTIONS),
        CKS_RW_SO_FUNCTIONS(Pkcs11Constants.CKS_RW_SO_FUNCTIONS);

        private final long value;

        State(long value) { this.value = value; }
    }
}
