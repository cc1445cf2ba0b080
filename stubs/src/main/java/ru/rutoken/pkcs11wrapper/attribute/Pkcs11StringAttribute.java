// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.attribute;

import java.nio.charset.StandardCharsets;

import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;

public class Pkcs11StringAttribute extends Pkcs11Attribute {
    private String value;

    public Pkcs11StringAttribute(Pkcs11AttributeType type) { super(type); }

    public Pkcs11StringAttribute(Pkcs11AttributeType type, String value) {
        super(type);
        this.value = value;
    }

    @Override
    public byte[] toBytes() { return value.getBytes(StandardCharsets.UTF_8); }

    @Override
    public void fromBytes(byte[] bytes) { value = new String(bytes, StandardCharsets.UTF_8); }
}
