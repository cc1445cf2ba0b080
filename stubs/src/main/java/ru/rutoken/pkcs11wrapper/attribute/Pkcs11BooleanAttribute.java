// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.attribute;

import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;

public class Pkcs11BooleanAttribute extends Pkcs11Attribute {
    private boolean value;

    public Pkcs11BooleanAttribute(Pkcs11AttributeType type) { super(type); }

    public Pkcs11BooleanAttribute(Pkcs11AttributeType type, boolean value) {
        super(type);
        this.value = value;
    }

    @Override
    public byte[] toBytes() { return new byte[]{(byte) (value ? 1 : 0)}; }

    @Override
    public void fromBytes(byte[] bytes) { value = bytes.length > 0 && bytes[0] != 0; }
}
