// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.util.List;

import ru.rutoken.pkcs11jna.*;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11Attribute;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11InitializeArgs;
import ru.rutoken.pkcs11wrapper.mechanism.Pkcs11Mechanism;

/** The JNA calls, with attributes and mechanisms marshalled; each returns the CK_RV. */
public class RtPkcs11JnaLowLevelApi {
    private final RtPkcs11 pkcs11;
    private final RtPkcs11JnaLowLevelFactory factory;

    public RtPkcs11JnaLowLevelApi(RtPkcs11 pkcs11, RtPkcs11JnaLowLevelFactory factory) {
        this.pkcs11 = pkcs11;
        this.factory = factory;
    }

    private static NativeLong nl(long value) { return new NativeLong(value); }

    /** Null for no attributes; the values lie in Memory that the structures keep referenced. */
    private CK_ATTRIBUTE[] toCk(List<Pkcs11Attribute> attributes) {
        CK_ATTRIBUTE[] result = factory.makeAttributes(attributes.size());
        for (int i = 0; i < attributes.size(); i++) {
            byte[] value = attributes.get(i).toBytes();
            result[i].type = nl(attributes.get(i).getType().getAsLong());
            result[i].ulValueLen = nl(value.length);
            if (value.length > 0) {
                result[i].pValue = new Memory(value.length);
                result[i].pValue.write(0, value, 0, value.length);
            }
        }
        return result;
    }

    private CK_MECHANISM toCk(Pkcs11Mechanism mechanism) { return factory.makeMechanism(mechanism.getType().getAsLong()); }

    public NativeLong C_Initialize(Pkcs11InitializeArgs args) {
        CK_C_INITIALIZE_ARGS ckArgs = new CK_C_INITIALIZE_ARGS();
        ckArgs.flags = nl(args.isOsLockingOk() ? Pkcs11Constants.CKF_OS_LOCKING_OK : 0);
        return pkcs11.C_Initialize(ckArgs);
    }

    public NativeLong C_Finalize() { return pkcs11.C_Finalize(null); }

    public NativeLong C_WaitForSlotEvent(long flags, NativeLongByReference slot) {
        return pkcs11.C_WaitForSlotEvent(nl(flags), slot, null);
    }

    public NativeLong C_GetSlotInfo(long slot, CK_SLOT_INFO info) { return pkcs11.C_GetSlotInfo(nl(slot), info); }

    public NativeLong C_GetTokenInfo(long slot, CK_TOKEN_INFO info) { return pkcs11.C_GetTokenInfo(nl(slot), info); }

    public NativeLong C_OpenSession(long slot, long flags, NativeLongByReference session) {
        return pkcs11.C_OpenSession(nl(slot), nl(flags), null, null, session);
    }

    public NativeLong C_CloseAllSessions(long slot) { return pkcs11.C_CloseAllSessions(nl(slot)); }

    public NativeLong C_GetSessionInfo(long session, CK_SESSION_INFO info) {
        return pkcs11.C_GetSessionInfo(nl(session), info);
    }

    public NativeLong C_Login(long session, long userType, byte[] pin) {
        return pkcs11.C_Login(nl(session), nl(userType), pin, nl(pin.length));
    }

    public NativeLong C_Logout(long session) { return pkcs11.C_Logout(nl(session)); }

    public NativeLong C_SetPIN(long session, byte[] oldPin, byte[] newPin) {
        return pkcs11.C_SetPIN(nl(session), oldPin, nl(oldPin.length), newPin, nl(newPin.length));
    }

    public NativeLong C_CreateObject(long session, List<Pkcs11Attribute> template, NativeLongByReference object) {
        return pkcs11.C_CreateObject(nl(session), toCk(template), nl(template.size()), object);
    }

    public NativeLong C_DestroyObject(long session, long object) {
        return pkcs11.C_DestroyObject(nl(session), nl(object));
    }

    /** Reads the value into the attribute: its length first, then the value. */
    public NativeLong C_GetAttributeValue(long session, long object, Pkcs11Attribute attribute) {
        CK_ATTRIBUTE[] template = factory.makeAttributes(1);
        template[0].type = nl(attribute.getType().getAsLong());
        template[0].ulValueLen = nl(0);
        NativeLong rv = pkcs11.C_GetAttributeValue(nl(session), nl(object), template, nl(1));
        template[0].read();
        Memory value = null;
        if (rv.longValue() == Pkcs11Constants.CKR_OK && template[0].ulValueLen.longValue() > 0) {
            template[0].pValue = value = new Memory(template[0].ulValueLen.longValue());
            rv = pkcs11.C_GetAttributeValue(nl(session), nl(object), template, nl(1));
            template[0].read();
        }
        if (rv.longValue() == Pkcs11Constants.CKR_OK) {
            attribute.fromBytes(value == null ? new byte[0] : value.getByteArray(0, template[0].ulValueLen.intValue()));
        }
        return rv;
    }

    public NativeLong C_FindObjectsInit(long session, List<Pkcs11Attribute> template) {
        return pkcs11.C_FindObjectsInit(nl(session), toCk(template), nl(template.size()));
    }

    public NativeLong C_FindObjects(long session, NativeLong[] objects, NativeLongByReference count) {
        return pkcs11.C_FindObjects(nl(session), objects, nl(objects.length), count);
    }

    public NativeLong C_FindObjectsFinal(long session) { return pkcs11.C_FindObjectsFinal(nl(session)); }

    public NativeLong C_GenerateKeyPair(long session, Pkcs11Mechanism mechanism, List<Pkcs11Attribute> publicTemplate,
                                        List<Pkcs11Attribute> privateTemplate, NativeLongByReference publicKey,
                                        NativeLongByReference privateKey) {
        return pkcs11.C_GenerateKeyPair(nl(session), toCk(mechanism), toCk(publicTemplate), nl(publicTemplate.size()),
                toCk(privateTemplate), nl(privateTemplate.size()), publicKey, privateKey);
    }

    public NativeLong C_SignInit(long session, Pkcs11Mechanism mechanism, long key) {
        return pkcs11.C_SignInit(nl(session), toCk(mechanism), nl(key));
    }

    /** With signature null, only its length is put into length. */
    public NativeLong C_Sign(long session, byte[] data, byte[] signature, NativeLongByReference length) {
        return pkcs11.C_Sign(nl(session), data, nl(data.length), signature, length);
    }

    public NativeLong C_DigestInit(long session, Pkcs11Mechanism mechanism) {
        return pkcs11.C_DigestInit(nl(session), toCk(mechanism));
    }

    public NativeLong C_DigestUpdate(long session, byte[] data) {
        return pkcs11.C_DigestUpdate(nl(session), data, nl(data.length));
    }

    /** With digest null, only its length is put into length. */
    public NativeLong C_DigestFinal(long session, byte[] digest, NativeLongByReference length) {
        return pkcs11.C_DigestFinal(nl(session), digest, length);
    }
}
