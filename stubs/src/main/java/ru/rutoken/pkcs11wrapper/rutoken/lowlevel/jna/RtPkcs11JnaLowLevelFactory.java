// Stand-in (stubs/) for Rutoken's pkcs11wrapper, handing calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna;

import ru.rutoken.pkcs11jna.CK_ATTRIBUTE;
import ru.rutoken.pkcs11jna.CK_MECHANISM;

public class RtPkcs11JnaLowLevelFactory {
    /** Contiguous, as a template must be; null for none (JNA refuses empty arrays). */
    public CK_ATTRIBUTE[] makeAttributes(int count) {
        return count == 0 ? null : (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(count);
    }

    public CK_MECHANISM makeMechanism(long type) {
        // Always parameterless in this stub, unlike the wrapper.
        return new CK_MECHANISM(type, null, 0);
    }
}
