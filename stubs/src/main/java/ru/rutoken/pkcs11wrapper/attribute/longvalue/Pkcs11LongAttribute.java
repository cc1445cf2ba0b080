// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.attribute.longvalue;

import com.sun.jna.Native;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.rutoken.pkcs11wrapper.attribute.Pkcs11Attribute;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;

/** A CK_ULONG: native long size, native byte order. */
public abstract class Pkcs11LongAttribute extends Pkcs11Attribute {
    private long value;

    protected Pkcs11LongAttribute(Pkcs11AttributeType type, long value) {
        super(type);
        this.value = value;
    }

    public long getLongValue() { return value; }

    @Override
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(Native.LONG_SIZE).order(ByteOrder.nativeOrder());
        return (Native.LONG_SIZE == 8 ? buffer.putLong(value) : buffer.putInt((int) value)).array();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
        value = bytes.length == 8 ? buffer.getLong() : buffer.getInt() & 0xFFFFFFFFL;
    }
}
