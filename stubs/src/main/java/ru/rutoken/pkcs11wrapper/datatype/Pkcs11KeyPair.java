// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.datatype;

import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PrivateKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PublicKeyObject;

public class Pkcs11KeyPair<P extends Pkcs11PublicKeyObject, R extends Pkcs11PrivateKeyObject> {
    private final P publicKey;
    private final R privateKey;

    public Pkcs11KeyPair(P publicKey, R privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public P getPublicKey() { return publicKey; }

    public R getPrivateKey() { return privateKey; }
}
