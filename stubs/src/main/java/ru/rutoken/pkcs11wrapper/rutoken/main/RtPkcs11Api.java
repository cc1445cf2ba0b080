// Stand-in (stubs/) for Rutoken's pkcs11wrapper; hands calls on to pkcs11jna.
package ru.rutoken.pkcs11wrapper.rutoken.main;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.util.Arrays;
import java.util.List;

import ru.rutoken.pkcs11jna.CK_SESSION_INFO;
import ru.rutoken.pkcs11jna.CK_SLOT_INFO;
import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;
import ru.rutoken.pkcs11jna.Pkcs11Constants;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11Attribute;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11InitializeArgs;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11SessionInfo;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11SlotInfo;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11TokenInfo;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Exception;
import ru.rutoken.pkcs11wrapper.mechanism.Pkcs11Mechanism;
import ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna.RtPkcs11JnaLowLevelApi;

/** The low-level calls with their outputs returned; a return value other than CKR_OK is thrown. */
public class RtPkcs11Api {
    private final RtPkcs11JnaLowLevelApi low;

    public RtPkcs11Api(RtPkcs11JnaLowLevelApi lowLevelApi) { low = lowLevelApi; }

    private static void check(NativeLong rv) {
        if (rv.longValue() != Pkcs11Constants.CKR_OK) {
            throw new Pkcs11Exception(rv.longValue());
        }
    }

    private static long checkAndGet(NativeLong rv, NativeLongByReference out) {
        check(rv);
        return out.getValue().longValue();
    }

    public void C_Initialize(Pkcs11InitializeArgs args) { check(low.C_Initialize(args)); }

    public void C_Finalize() { check(low.C_Finalize()); }

    public long C_WaitForSlotEvent(long flags) {
        NativeLongByReference slot = new NativeLongByReference();
        return checkAndGet(low.C_WaitForSlotEvent(flags, slot), slot);
    }

    public Pkcs11SlotInfo C_GetSlotInfo(long slot) {
        CK_SLOT_INFO info = new CK_SLOT_INFO();
        check(low.C_GetSlotInfo(slot, info));
        return new Pkcs11SlotInfo(info);
    }

    public Pkcs11TokenInfo C_GetTokenInfo(long slot) {
        CK_TOKEN_INFO info = new CK_TOKEN_INFO();
        check(low.C_GetTokenInfo(slot, info));
        return new Pkcs11TokenInfo(info);
    }

    public long C_OpenSession(long slot, long flags) {
        NativeLongByReference session = new NativeLongByReference();
        return checkAndGet(low.C_OpenSession(slot, flags, session), session);
    }

    public void C_CloseAllSessions(long slot) { check(low.C_CloseAllSessions(slot)); }

    public Pkcs11SessionInfo C_GetSessionInfo(long session) {
        CK_SESSION_INFO info = new CK_SESSION_INFO();
        check(low.C_GetSessionInfo(session, info));
        return new Pkcs11SessionInfo(info);
    }

    public void C_Login(long session, long userType, byte[] pin) { check(low.C_Login(session, userType, pin)); }

    public void C_Logout(long session) { check(low.C_Logout(session)); }

    public void C_SetPIN(long session, byte[] oldPin, byte[] newPin) { check(low.C_SetPIN(session, oldPin, newPin)); }

    public long C_CreateObject(long session, List<Pkcs11Attribute> template) {
        NativeLongByReference object = new NativeLongByReference();
        return checkAndGet(low.C_CreateObject(session, template, object), object);
    }

    public void C_DestroyObject(long session, long object) { check(low.C_DestroyObject(session, object)); }

    public void C_GetAttributeValue(long session, long object, Pkcs11Attribute attribute) {
        check(low.C_GetAttributeValue(session, object, attribute));
    }

    public void C_FindObjectsInit(long session, List<Pkcs11Attribute> template) {
        check(low.C_FindObjectsInit(session, template));
    }

    /** Up to maxCount handles; none once the search is over. */
    public long[] C_FindObjects(long session, int maxCount) {
        NativeLong[] objects = new NativeLong[maxCount];
        Arrays.fill(objects, new NativeLong(0));
        NativeLongByReference count = new NativeLongByReference();
        int found = (int) checkAndGet(low.C_FindObjects(session, objects, count), count);
        return Arrays.stream(objects, 0, found).mapToLong(NativeLong::longValue).toArray();
    }

    public void C_FindObjectsFinal(long session) { check(low.C_FindObjectsFinal(session)); }

    /** The public key's handle, then the private key's. */
    public long[] C_GenerateKeyPair(long session, Pkcs11Mechanism mechanism, List<Pkcs11Attribute> publicTemplate,
                                    List<Pkcs11Attribute> privateTemplate) {
        NativeLongByReference publicKey = new NativeLongByReference();
        NativeLongByReference privateKey = new NativeLongByReference();
        check(low.C_GenerateKeyPair(session, mechanism, publicTemplate, privateTemplate, publicKey, privateKey));
        return new long[]{publicKey.getValue().longValue(), privateKey.getValue().longValue()};
    }

    public void C_SignInit(long session, Pkcs11Mechanism mechanism, long key) {
        check(low.C_SignInit(session, mechanism, key));
    }

    public byte[] C_Sign(long session, byte[] data) {
        NativeLongByReference length = new NativeLongByReference();
        byte[] signature = new byte[(int) checkAndGet(low.C_Sign(session, data, null, length), length)];
        return Arrays.copyOf(signature, (int) checkAndGet(low.C_Sign(session, data, signature, length), length));
    }

    public void C_DigestInit(long session, Pkcs11Mechanism mechanism) { check(low.C_DigestInit(session, mechanism)); }

    public void C_DigestUpdate(long session, byte[] data) { check(low.C_DigestUpdate(session, data)); }

    public byte[] C_DigestFinal(long session) {
        NativeLongByReference length = new NativeLongByReference();
        byte[] digest = new byte[(int) checkAndGet(low.C_DigestFinal(session, null, length), length)];
        return Arrays.copyOf(digest, (int) checkAndGet(low.C_DigestFinal(session, digest, length), length));
    }
}
