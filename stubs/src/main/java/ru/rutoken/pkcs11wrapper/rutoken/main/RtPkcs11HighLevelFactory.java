// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.rutoken.main;

import ru.rutoken.pkcs11jna.Pkcs11Constants;
import ru.rutoken.pkcs11wrapper.main.Pkcs11BaseModule;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Slot;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Token;
import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;
import ru.rutoken.pkcs11wrapper.object.data.Pkcs11DataObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PrivateKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PublicKeyObject;

public class RtPkcs11HighLevelFactory {
    public Pkcs11Slot makeSlot(Pkcs11BaseModule module, long id) { return new Pkcs11Slot(module, id); }

    public Pkcs11Token makeToken(Pkcs11Slot slot) { return new Pkcs11Token(slot); }

    public Pkcs11Session makeSession(Pkcs11BaseModule module, long handle) { return new Pkcs11Session(module, handle); }

    /** An object of the class that its CKA_CLASS value calls for. */
    public Pkcs11Object makeObject(long objectClass, long handle) {
        if (objectClass == Pkcs11Constants.CKO_DATA) {
            return new Pkcs11DataObject(handle);
        } else if (objectClass == Pkcs11Constants.CKO_PUBLIC_KEY) {
            return new Pkcs11PublicKeyObject(handle);
        } else if (objectClass == Pkcs11Constants.CKO_PRIVATE_KEY) {
            return new Pkcs11PrivateKeyObject(handle);
        }
        return new Pkcs11Object(handle);
    }
}
