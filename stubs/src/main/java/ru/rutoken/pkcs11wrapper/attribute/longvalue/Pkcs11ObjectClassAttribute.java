// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.attribute.longvalue;

import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11ObjectClass;

public class Pkcs11ObjectClassAttribute extends Pkcs11LongAttribute {
    public Pkcs11ObjectClassAttribute(Pkcs11AttributeType type) { super(type, 0); }

    public Pkcs11ObjectClassAttribute(Pkcs11AttributeType type, Pkcs11ObjectClass objectClass) { super(type, objectClass.getAsLong()); }
}
