// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.attribute.longvalue;

import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11KeyType;

public class Pkcs11KeyTypeAttribute extends Pkcs11LongAttribute {
    public Pkcs11KeyTypeAttribute(Pkcs11AttributeType type) { super(type, 0); }

    public Pkcs11KeyTypeAttribute(Pkcs11AttributeType type, Pkcs11KeyType keyType) { super(type, keyType.getAsLong()); }
}
