// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.attribute;

import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;

public class Pkcs11ByteArrayAttribute extends Pkcs11Attribute {
    private byte[] value;

    public Pkcs11ByteArrayAttribute(Pkcs11AttributeType type) { super(type); }

    public Pkcs11ByteArrayAttribute(Pkcs11AttributeType type, byte[] value) {
        super(type);
        this.value = value;
    }

    public byte[] getByteArrayValue() { return value; }

    public boolean isEmpty() { return value == null || value.length == 0; }

    @Override
    public byte[] toBytes() { return value == null ? new byte[0] : value; }

    @Override
    public void fromBytes(byte[] bytes) { value = bytes; }
}
