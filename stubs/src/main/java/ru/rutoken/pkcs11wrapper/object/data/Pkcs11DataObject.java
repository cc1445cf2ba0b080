// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.object.data;

import ru.rutoken.pkcs11wrapper.attribute.Pkcs11ByteArrayAttribute;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;

public class Pkcs11DataObject extends Pkcs11Object {
    public Pkcs11DataObject(long handle) { super(handle); }

    public Pkcs11ByteArrayAttribute getValueAttributeValue(Pkcs11Session session) {
        return (Pkcs11ByteArrayAttribute) getAttributeValue(session, Pkcs11AttributeType.CKA_VALUE);
    }
}
