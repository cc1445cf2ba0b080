// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.object.key;

import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;

public class Pkcs11PrivateKeyObject extends Pkcs11Object {
    public Pkcs11PrivateKeyObject(long handle) { super(handle); }
}
