// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.object;

import ru.rutoken.pkcs11wrapper.attribute.Pkcs11Attribute;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;

public class Pkcs11Object {
    private final long handle;

    public Pkcs11Object(long handle) { this.handle = handle; }

    public long getHandle() { return handle; }

    public Pkcs11Attribute getAttributeValue(Pkcs11Session session, Pkcs11AttributeType type) {
        Pkcs11Attribute attribute = session.getModule().getAttributeFactory().make(type);
        session.getModule().getApi().C_GetAttributeValue(session.getHandle(), handle, attribute);
        return attribute;
    }
}
