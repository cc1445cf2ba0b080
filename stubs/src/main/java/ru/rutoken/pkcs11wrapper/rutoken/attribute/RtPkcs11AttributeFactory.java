// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.rutoken.attribute;

import ru.rutoken.pkcs11wrapper.attribute.Pkcs11Attribute;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11BooleanAttribute;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11ByteArrayAttribute;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11StringAttribute;
import ru.rutoken.pkcs11wrapper.attribute.longvalue.Pkcs11KeyTypeAttribute;
import ru.rutoken.pkcs11wrapper.attribute.longvalue.Pkcs11ObjectClassAttribute;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;

public class RtPkcs11AttributeFactory {
    /** An empty attribute of the kind that holds this type's value. */
    public Pkcs11Attribute make(Pkcs11AttributeType type) {
        return switch (type) {
            case CKA_CLASS -> new Pkcs11ObjectClassAttribute(type);
            case CKA_KEY_TYPE -> new Pkcs11KeyTypeAttribute(type);
            case CKA_TOKEN, CKA_PRIVATE -> new Pkcs11BooleanAttribute(type);
            case CKA_LABEL, CKA_APPLICATION -> new Pkcs11StringAttribute(type);
            // Here every other type, booleans and longs included, is read as raw bytes, unlike the
            // wrapper's typed attributes.
            default -> new Pkcs11ByteArrayAttribute(type);
        };
    }
}
