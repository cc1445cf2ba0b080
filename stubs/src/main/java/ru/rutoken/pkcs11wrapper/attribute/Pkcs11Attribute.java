// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.attribute;

import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;

/** A type and a value, which travels to and from the token as bytes. */
public abstract class Pkcs11Attribute {
    private final Pkcs11AttributeType type;

    protected Pkcs11Attribute(Pkcs11AttributeType type) { this.type = type; }

    public Pkcs11AttributeType getType() { return type; }

    public abstract byte[] toBytes();

    public abstract void fromBytes(byte[] bytes);
}
