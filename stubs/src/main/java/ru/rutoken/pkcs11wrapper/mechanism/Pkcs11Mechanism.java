// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.mechanism;

import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11MechanismType;

public class Pkcs11Mechanism {
    private final Pkcs11MechanismType type;

    private Pkcs11Mechanism(Pkcs11MechanismType type) { this.type = type; }

    /**
     * No mechanism parameter here, unlike the wrapper.
     */
    public static Pkcs11Mechanism make(Pkcs11MechanismType type) { return new Pkcs11Mechanism(type); }

    public Pkcs11MechanismType getType() { return type; }
}
