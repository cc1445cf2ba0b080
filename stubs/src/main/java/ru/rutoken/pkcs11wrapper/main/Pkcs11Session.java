// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.rutoken.pkcs11jna.Pkcs11Constants;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11Attribute;
import ru.rutoken.pkcs11wrapper.attribute.longvalue.Pkcs11ObjectClassAttribute;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11UserType;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11KeyPair;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11SessionInfo;
import ru.rutoken.pkcs11wrapper.mechanism.Pkcs11Mechanism;
import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PrivateKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PublicKeyObject;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11Api;

public class Pkcs11Session {
    private final Pkcs11BaseModule module;
    private final long handle;
    private final ObjectManager objectManager = new ObjectManager();
    private final KeyManager keyManager = new KeyManager();
    private final SignManager signManager = new SignManager();
    private final DigestManager digestManager = new DigestManager();

    public Pkcs11Session(Pkcs11BaseModule module, long handle) {
        this.module = module;
        this.handle = handle;
    }

    public Pkcs11BaseModule getModule() { return module; }

    public long getHandle() { return handle; }

    public ObjectManager getObjectManager() { return objectManager; }

    public KeyManager getKeyManager() { return keyManager; }

    public SignManager getSignManager() { return signManager; }

    public DigestManager getDigestManager() { return digestManager; }

    public Pkcs11SessionInfo getSessionInfo() { return api().C_GetSessionInfo(handle); }

    public LoginGuard login(Pkcs11UserType userType, String pin) {
        api().C_Login(handle, userType.getAsLong(), pin.getBytes(StandardCharsets.UTF_8));
        return new LoginGuard();
    }

    public void setPin(String oldPin, String newPin) {
        api().C_SetPIN(handle, oldPin.getBytes(StandardCharsets.UTF_8), newPin.getBytes(StandardCharsets.UTF_8));
    }

    private RtPkcs11Api api() { return module.getApi(); }

    /** Logs out on close. */
    public class LoginGuard implements AutoCloseable {
        private LoginGuard() {
        }

        @Override
        public void close() { api().C_Logout(handle); }
    }

    public class ObjectManager {
        public <T extends Pkcs11Object> List<T> findObjectsAtOnce(Class<T> type, List<Pkcs11Attribute> template) {
            return findObjectsAtOnce(template).stream().filter(type::isInstance).map(type::cast).toList();
        }

        /** Each object is made as the class its CKA_CLASS names. */
        public List<Pkcs11Object> findObjectsAtOnce(List<Pkcs11Attribute> template) {
            List<Long> handles = new ArrayList<>();
            api().C_FindObjectsInit(handle, template);
            try {
                for (long[] found; (found = api().C_FindObjects(handle, 16)).length > 0; ) {
                    Arrays.stream(found).forEach(handles::add);
                }
            } finally {
                api().C_FindObjectsFinal(handle);
            }
            return handles.stream().map(this::makeObject).toList();
        }

        public void createObject(List<Pkcs11Attribute> template) { api().C_CreateObject(handle, template); }

        public void destroyObject(Pkcs11Object object) { api().C_DestroyObject(handle, object.getHandle()); }

        private Pkcs11Object makeObject(long object) {
            Pkcs11ObjectClassAttribute objectClass = (Pkcs11ObjectClassAttribute) new Pkcs11Object(object)
                    .getAttributeValue(Pkcs11Session.this, Pkcs11AttributeType.CKA_CLASS);
            return module.getHighLevelFactory().makeObject(objectClass.getLongValue(), object);
        }
    }

    public class KeyManager {
        public Pkcs11KeyPair<Pkcs11PublicKeyObject, Pkcs11PrivateKeyObject> generateKeyPair(
                Pkcs11Mechanism mechanism, List<Pkcs11Attribute> publicTemplate, List<Pkcs11Attribute> privateTemplate) {
            long[] keys = api().C_GenerateKeyPair(handle, mechanism, publicTemplate, privateTemplate);
            return new Pkcs11KeyPair<>(
                    (Pkcs11PublicKeyObject) module.getHighLevelFactory().makeObject(Pkcs11Constants.CKO_PUBLIC_KEY, keys[0]),
                    (Pkcs11PrivateKeyObject) module.getHighLevelFactory().makeObject(Pkcs11Constants.CKO_PRIVATE_KEY, keys[1]));
        }
    }

    public class SignManager {
        public byte[] signAtOnce(byte[] data, Pkcs11Mechanism mechanism, Pkcs11PrivateKeyObject key) {
            api().C_SignInit(handle, mechanism, key.getHandle());
            return api().C_Sign(handle, data);
        }
    }

    public class DigestManager {
        public void digestInit(Pkcs11Mechanism mechanism) { api().C_DigestInit(handle, mechanism); }

        public void digestUpdate(byte[] data) { api().C_DigestUpdate(handle, data); }

        public byte[] digestFinal() { return api().C_DigestFinal(handle); }
    }
}
