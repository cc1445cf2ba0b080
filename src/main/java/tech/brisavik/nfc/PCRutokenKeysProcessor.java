/*
 * Drives a PKCS#11 card reached over NFC to return a user's public key, sign transaction
 * confirmations, build key-renewal requests and change the card PIN, as a process-wide singleton.
 * init must succeed first: it loads the native library and initializes the module on the main
 * thread. getPublicKey, process, renew and changePIN each run inside openSession, which waits on a
 * worker thread for a slot holding a token, logs in with the held PIN and hands over the session.
 * Before signing, submitPassword reads a password data object stored on the card and registers it
 * with the SDK. The encoded PIN and password, lastError and the listener are shared between those
 * worker threads, callers and the lifecycle callbacks, which drop the PIN after a long stay in
 * background.
 */
package tech.brisavik.nfc;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.sun.jna.Native;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.rutoken.pkcs11jna.RtPkcs11;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11Attribute;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11BooleanAttribute;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11ByteArrayAttribute;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11StringAttribute;
import ru.rutoken.pkcs11wrapper.attribute.longvalue.Pkcs11KeyTypeAttribute;
import ru.rutoken.pkcs11wrapper.attribute.longvalue.Pkcs11ObjectClassAttribute;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11KeyType;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11MechanismType;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11ObjectClass;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11ReturnValue;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11UserType;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11InitializeArgs;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11KeyPair;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11TokenInfo;
import ru.rutoken.pkcs11wrapper.main.Pkcs11BaseModule;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Exception;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Module;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Slot;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Token;
import ru.rutoken.pkcs11wrapper.mechanism.Pkcs11Mechanism;
import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;
import ru.rutoken.pkcs11wrapper.object.data.Pkcs11DataObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PrivateKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PublicKeyObject;
import ru.rutoken.pkcs11wrapper.rutoken.attribute.RtPkcs11AttributeFactory;
import ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna.RtPkcs11JnaLowLevelApi;
import ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna.RtPkcs11JnaLowLevelFactory;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11Api;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11HighLevelFactory;
import ru.rutoken.rtpcscbridge.RtPcscBridge;
import ru.rutoken.rttransport.InitParameters;
import ru.rutoken.rttransport.TokenInterface;

import tech.brisavik.sdk.v5.ByteConverter;
import tech.brisavik.sdk.v5.CryptoHelper;
import tech.brisavik.sdk.v5.CryptoStoreUtils;
import tech.brisavik.sdk.v5.GostCryptoHelper;
import tech.brisavik.sdk.v5.PCConfirmation;
import tech.brisavik.sdk.v5.PCConfirmationResult;
import tech.brisavik.sdk.v5.PCDataProvider;
import tech.brisavik.sdk.v5.PCDeclinationResult;
import tech.brisavik.sdk.v5.PCPlainDataProvider;
import tech.brisavik.sdk.v5.PCRenewRequest;
import tech.brisavik.sdk.v5.PCTransaction;
import tech.brisavik.sdk.v5.PCTransactionsManager;
import tech.brisavik.sdk.v5.PCUser;
import tech.brisavik.sdk.v5.PCUsersManager;
import tech.brisavik.sdk.v5.WesternCryptoHelper;
import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetPublicKeyCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCMultipleProcessingCallback;
import tech.brisavik.sdk.v5.utils.PCRenewRequestCallback;

/**
 * Класс для выполнения работы с токеном Рутокен.
 * Предоставляет методы для подтверждения транзакций и смены PIN.
 * Может использовать как для работы с российскими ключами RU, так и с международными EU.
 */

public class PCRutokenKeysProcessor implements PCKeysProcessor, DefaultLifecycleObserver {

    private static final String TAG = "PCRutokenKeysProcessor";
    /**
     * Created lazily by getInstance and set back to null by finish, so the first getInstance after
     * finish builds a fresh, uninitialized object.
     */
    private static PCRutokenKeysProcessor instance = null;
    /**
     * Milliseconds the app may stay in background before onStart discards the held PIN; 15000 ms
     * is 15 seconds.
     */
    private static final long MAX_TIME_KEEPING_PIN_IN_BACKGROUND = 15000;
    /**
     * Cause of the most recent failure, recorded by the catch blocks; successful operations set it
     * back to null. Read through getLastError.
     */
    Throwable lastError;
    /**
     * Optional observer; every call to it is posted to the main looper rather than made from the
     * worker thread.
     */
    SlotEventListener slotEventListener;
    /**
     * Assigned by initRutokenLibraries and finalized and cleared by finish; openSession reads it
     * only after checking isInitialized.
     */
    private Pkcs11Module pkcs11Module;
    /**
     * OID 1.2.840.10045.3.1.7 (prime256v1)
     */
    private static final byte[] DER_OID_PRIME_256_v1 = new byte[]{
            0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x03, 0x01, 0x07
    };
    /**
     * OID 1.2.643.2.2.35.1
     */
    private static final byte[] DER_OID_GOST_3410_2012_256_A_PARAM_SET = new byte[]{
            0x06, 0x07, 0x2A, (byte) 0x85, 0x03, 0x02, 0x02, 0x23, 0x01
    };
    /**
     * DER-префикс открытого ключа prime256v1 (OID 1.2.840.10045.3.1.7)
     */
    private static final byte[] PUBLIC_KEY_PRIME_256_v1_PREFIX = new byte[]{
            0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x02, 0x01, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00
    };
    /**
     * DER-префикс открытого ключа ГОСТ (OID 1.2.643.7.1.1.1.1, параметры 1.2.643.2.2.35.1)
     */
    private static final byte[] PUBLIC_KEY_GOST_PREFIX = new byte[]{
            0x30, 0x66, 0x30, 0x1f, 0x06, 0x08, 0x2a, (byte) 0x85, 0x03, 0x07, 0x01, 0x01, 0x01, 0x01, 0x30,
            0x13, 0x06, 0x07, 0x2a, (byte) 0x85, 0x03, 0x02, 0x02, 0x23, 0x01, 0x06,
            0x08, 0x2a, (byte) 0x85, 0x03, 0x07, 0x01, 0x01, 0x02, 0x02, 0x03, 0x43, 0x00, 0x04, 0x40};
    /**
     * UTF-8 bytes used as CKA_OBJECT_ID to tag password data objects. savePassword writes this id,
     * and submitPassword and extractPasswords filter on it together with the package name and the
     * key alias label.
     */
    private static final byte[] OBJECT_PASSWORD = "PASSWORD".getBytes(StandardCharsets.UTF_8);
    /**
     * Time of the latest onStop; it stays zero until the first move to background, and onStart
     * skips the timeout check while it is zero.
     */
    private long enterBackgroundTimestamp;
    /**
     * PIN in CryptoStoreUtils-encoded form; null means no PIN is held. Cleared on
     * CKR_PIN_INCORRECT and on the background timeout, which makes openSession report error 4
     * until submitPin is called again.
     */
    private byte[] encryptedPIN;
    /**
     * Set only by initRutokenLibraries after the module initializes, and reset by finish;
     * openSession refuses to run while it is false.
     */
    private boolean isInitialized;
    /**
     * Encoded password set by setPassword; while non-null, every getPublicKey call writes it to
     * the card under the user's key alias.
     */
    private byte[] encryptedPassword;
    /**
     * Application context; its package name is written as CKA_APPLICATION so only this app's
     * password objects are found.
     */
    private Application context;

    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private PCRutokenKeysProcessor() {
    }

    /**
     * Get singleton instance of the @PCRutokenKeysProcessor
     *
     * @return @PCRutokenKeysProcessor singleton
     */
    public static PCRutokenKeysProcessor getInstance() {
        // No instance yet, or finish has cleared it: create a new one.
        if (PCRutokenKeysProcessor.instance == null) {
            Logger.i(TAG, "Creating a new instance");
            PCRutokenKeysProcessor.instance = new PCRutokenKeysProcessor();
        }
        return PCRutokenKeysProcessor.instance;
    }

    /**
     * Initializing libraries necessary to work with Rutoken
     */
    private void initRutokenLibraries() {
        // The PC/SC bridge gets the context before the transport is attached to the lifecycle with
        // only the NFC token interface enabled; only then is the PKCS#11 module built and
        // initialized.
        try {
            RtPcscBridge.setAppContext(context);
            RtPcscBridge.getTransportExtension().attachToLifecycle(context, true,
                    new InitParameters.Builder().setEnabledTokenInterfaces(
                            TokenInterface.NFC
                    ).build());

            // The module stack wraps the JNA-loaded "rtpkcs11ecp" native library in the low-level
            // API, then in RtPkcs11Api, then in the base module with its high-level and attribute
            // factories.
            Pkcs11Module pkcs11Module = new Pkcs11BaseModule(
                    new RtPkcs11Api(
                            new RtPkcs11JnaLowLevelApi(
                                    Native.load("rtpkcs11ecp", RtPkcs11.class),
                                    new RtPkcs11JnaLowLevelFactory()
                            )
                    ),
                    new RtPkcs11HighLevelFactory(),
                    new RtPkcs11AttributeFactory()
            );

            // The field is assigned before initializeModule, so if initialization throws the
            // module reference stays set while isInitialized remains false.
            this.pkcs11Module = pkcs11Module;
            pkcs11Module.initializeModule(
                    new Pkcs11InitializeArgs.Builder()
                            .setOsLockingOk(true)
                            .build()
            );
            lastError = null;
            isInitialized = true;
        } catch (Throwable e) {
            Logger.e(TAG, "Failed to init Pkcs11 Module", e);
            lastError = e;
            isInitialized = false;
        }
    }

    /**
     * Reverses the encoding done in submitPin and reads the bytes as UTF-8. Returns null when no
     * PIN is held or when decoding yields null; openSession treats either as error 4.
     */
    private String getRawPINFromEncryptedPIN() {
        if (encryptedPIN == null) {
            return null;
        }
        byte[] rawPIN = CryptoStoreUtils.decode(encryptedPIN);
        if (rawPIN == null) {
            return null;
        }
        return new String(rawPIN, StandardCharsets.UTF_8);
    }

    /**
     * Поиск пароля для пользователя на карте.
     * Пароль необходим для продолжения подтверждения транзакций.
     * Если пароль не найден, то считается, что подписание для данного пользователя невозможно.
     *
     * @param session  текущая сессия, в рамках которой выполняется поиск.
     * @param user     пользователь, для которого производится поиск пароля.
     * @param callback получает результат поиска и регистрации пароля в SDK.
     * @throws Pkcs11Exception
     */
    final void submitPassword(Pkcs11Session session, PCUser user, SubmitPasswordCallback callback) {

        // The search uses the same package name, object id and label that savePassword writes, so
        // only password objects created by this app for this alias match.
        List<Pkcs11Attribute> attributes = new ArrayList<>();
        attributes.add(new Pkcs11StringAttribute(Pkcs11AttributeType.CKA_APPLICATION, context.getPackageName()));
        attributes.add(new Pkcs11ByteArrayAttribute(Pkcs11AttributeType.CKA_OBJECT_ID, OBJECT_PASSWORD));
        attributes.add(new Pkcs11StringAttribute(Pkcs11AttributeType.CKA_LABEL, user.getExternalKeyAlias()));

        List<Pkcs11DataObject> passwords = session.getObjectManager().findObjectsAtOnce(Pkcs11DataObject.class, attributes);
        // No stored password for this alias means signing cannot proceed; PKCS#11 failures during
        // the search are not caught here and reach openSession's handler.
        if (passwords.isEmpty()) {
            callback.error(new PCRutokenError(12));
            return;
        }

        Logger.i(TAG, "Found " + passwords.size() + " passwords for the user " + user.getName());
        // With several matches only the first one returned by the token is used.
        Pkcs11ByteArrayAttribute values = passwords.get(0).getValueAttributeValue(session);
        byte[] data = values.getByteArrayValue();
        if (data == null) {
            callback.error(new PCError(4));
            return;
        }

        // Stored values are in CryptoStoreUtils-encoded form, because setPassword encodes the
        // password before getPublicKey saves it, so the value is decoded before the SDK sees it.
        byte[] passwordRaw = CryptoStoreUtils.decode(data);
        if (passwordRaw == null) {
            callback.error(new PCError(16));
            return;
        }

        // A nonzero SDK result code is passed to the caller unchanged, wrapped in PCError.
        int resultCode = PCUsersManager.submitPassword(user, new String(passwordRaw, StandardCharsets.UTF_8));
        if (resultCode != 0) {
            callback.error(new PCError(resultCode));
            return;
        }

        // Acceptance of the password is not enough: the user must also report being ready to sign,
        // otherwise error 13 is returned.
        if (!user.isReadyToSign()) {
            callback.error(new PCError(13));
            return;
        }

        // Invoked on the same worker thread while openSession's login is still active, so the
        // callback can keep using the session.
        callback.success();

    }

    /**
     * Генерация пары ключей для указанного пользователя.
     * После генерации пара ключей автоматически сохранится на носителе.
     *
     * @param keysAlias алиас пары ключей на устройстве.
     * @param keysType  тип генерируемой пары ключей.
     * @param session   текущая сессия, в рамках которой выполняется операция.
     * @return сгенерированная пара ключей.
     * @throws Pkcs11Exception
     */
    final Pkcs11KeyPair<?, ?> generateKeyPair(String keysAlias, int keysType, Pkcs11Session session) {
        // These attributes are copied into both templates, so the public and private halves share
        // one label, the CKA_TOKEN flag, one random CKA_ID and the key type.
        List<Pkcs11Attribute> commonAttributes = new ArrayList<>();
        commonAttributes.add(new Pkcs11StringAttribute(Pkcs11AttributeType.CKA_LABEL, keysAlias));
        commonAttributes.add(new Pkcs11BooleanAttribute(Pkcs11AttributeType.CKA_TOKEN, true));
        // A fresh UUID per generation gives each pair its own id even when the same alias is
        // reused.
        commonAttributes.add(new Pkcs11StringAttribute(Pkcs11AttributeType.CKA_ID, UUID.randomUUID().toString()));
        // keysType 1 selects a GOST key; any other value selects an EC key.
        if (keysType == 1) {
            commonAttributes.add(new Pkcs11KeyTypeAttribute(Pkcs11AttributeType.CKA_KEY_TYPE, Pkcs11KeyType.CKK_GOSTR3410));
        } else {
            commonAttributes.add(new Pkcs11KeyTypeAttribute(Pkcs11AttributeType.CKA_KEY_TYPE, Pkcs11KeyType.CKK_EC));
        }

        List<Pkcs11Attribute> publicKeyAttributes = new ArrayList<>(commonAttributes);
        // CKA_PRIVATE false lets the public half be read without login, while the private half
        // below requires it.
        publicKeyAttributes.add(new Pkcs11BooleanAttribute(Pkcs11AttributeType.CKA_PRIVATE, false));
        publicKeyAttributes.add(new Pkcs11ObjectClassAttribute(Pkcs11AttributeType.CKA_CLASS, Pkcs11ObjectClass.CKO_PUBLIC_KEY));
        // Type 0 receives the prime256v1 curve OID as CKA_EC_PARAMS and type 1 the GOST parameter
        // set as CKA_GOSTR3410_PARAMS.
        if (keysType == 0) {
            publicKeyAttributes.add(new Pkcs11ByteArrayAttribute(Pkcs11AttributeType.CKA_EC_PARAMS, DER_OID_PRIME_256_v1));
        } else if (keysType == 1) {
            publicKeyAttributes.add(new Pkcs11ByteArrayAttribute(Pkcs11AttributeType.CKA_GOSTR3410_PARAMS, DER_OID_GOST_3410_2012_256_A_PARAM_SET));
        }

        List<Pkcs11Attribute> privateKeyAttributes = new ArrayList<>(commonAttributes);
        privateKeyAttributes.add(new Pkcs11BooleanAttribute(Pkcs11AttributeType.CKA_PRIVATE, true));
        privateKeyAttributes.add(new Pkcs11ObjectClassAttribute(Pkcs11AttributeType.CKA_CLASS, Pkcs11ObjectClass.CKO_PRIVATE_KEY));

        Pkcs11MechanismType pkcs11MechanismType;

        // The generation mechanism follows the same rule as the key type: GOST for 1, EC for
        // everything else.
        if (keysType == 1) {
            pkcs11MechanismType = Pkcs11MechanismType.CKM_GOSTR3410_KEY_PAIR_GEN;
        } else {
            pkcs11MechanismType = Pkcs11MechanismType.CKM_EC_KEY_PAIR_GEN;
        }
        // Because CKA_TOKEN is true, the pair is stored on the card and stays there after
        // closeAllSessions.
        Pkcs11KeyPair<?, ?> keyPair = session.getKeyManager().generateKeyPair(
                Pkcs11Mechanism.make(pkcs11MechanismType),
                publicKeyAttributes,
                privateKeyAttributes
        );
        Logger.i(TAG, "Generated key pair with handle: " + keyPair.getPublicKey().getHandle());
        return keyPair;

    }

    /**
     * Получение открытого ключа в DER-кодировке из объекта открытого ключа на носителе.
     *
     * @param publicKey  публичный ключ, из которого будет взят открытый ключ.
     * @param session    текущая сессия, в рамках которой выполняется операция.
     * @param keysType   тип ключа, для которого нужно решить вопрос формы ключа (EC или ГОСТ).
     * @return открытый ключ, полученный из пары ключей на носителе
     */
    final byte[] getPublicKeyFromPkcs11PublicKeyObject(Pkcs11PublicKeyObject publicKey, Pkcs11Session session, int keysType) {
        // Reads the raw public value from the card: CKA_VALUE for a GOST key, CKA_EC_POINT for an
        // EC key.
        byte[] pkcs11PublicKeyEcPoint;
        if (keysType == 1) {
            pkcs11PublicKeyEcPoint = ((Pkcs11ByteArrayAttribute)publicKey.getAttributeValue(session, Pkcs11AttributeType.CKA_VALUE)).getByteArrayValue();
        } else {
            pkcs11PublicKeyEcPoint = ((Pkcs11ByteArrayAttribute)publicKey.getAttributeValue(session, Pkcs11AttributeType.CKA_EC_POINT)).getByteArrayValue();
        }
        Logger.i(TAG, "point = " + byteToHex(pkcs11PublicKeyEcPoint) + "; size = " + pkcs11PublicKeyEcPoint.length);
        // For GOST the fixed prefix already holds every header the key needs, so the value is
        // appended unchanged; a 64-byte value, for example, gives 40 + 64 = 104 bytes.
        if(keysType == 1) {
            byte[] publicKeyResult = new byte[PUBLIC_KEY_GOST_PREFIX.length + pkcs11PublicKeyEcPoint.length];
            System.arraycopy(PUBLIC_KEY_GOST_PREFIX, 0, publicKeyResult, 0, PUBLIC_KEY_GOST_PREFIX.length);
            System.arraycopy(pkcs11PublicKeyEcPoint, 0, publicKeyResult, PUBLIC_KEY_GOST_PREFIX.length, pkcs11PublicKeyEcPoint.length);
            return publicKeyResult;
        }
        // The copy offsets assume a 67-byte CKA_EC_POINT: a two-byte octet-string header, the 0x04
        // uncompressed-point marker, 32 bytes of x starting at offset 3 and 32 bytes of y starting
        // at offset 35. A shorter value makes arraycopy throw, and the fallback below handles it.
        try {
            byte[] x = new byte[32];
            byte[] y = new byte[32];
            System.arraycopy(pkcs11PublicKeyEcPoint, 3, x, 0, 32);
            System.arraycopy(pkcs11PublicKeyEcPoint, 35, y, 0, 32);

            Logger.i(TAG, "x = " + byteToHex(x) + "; y = " + byteToHex(y));
            // Signum 1 keeps a coordinate whose top bit is set from being read as negative.
            BigInteger pointX = new BigInteger(1, x);
            BigInteger pointY = new BigInteger(1, y);
            ECPoint ecPoint = new ECPoint(pointX, pointY);
            // The secp256r1 parameters come from the platform provider; KeyFactory then builds the
            // key, whose getEncoded returns the X.509 SubjectPublicKeyInfo DER form.
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec ecParameters = parameters.getParameterSpec(ECParameterSpec.class);
            ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(ecPoint, ecParameters);
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            return keyFactory.generatePublic(publicKeySpec).getEncoded();
        } catch (Throwable e) {
            Logger.w(TAG, "Failed to get DER-encoded public key from EC point, trying to decode EC point manually", e);
            byte[] publicKeyResult = new byte[PUBLIC_KEY_PRIME_256_v1_PREFIX.length + pkcs11PublicKeyEcPoint.length - 2];
            System.arraycopy(PUBLIC_KEY_PRIME_256_v1_PREFIX, 0, publicKeyResult, 0, PUBLIC_KEY_PRIME_256_v1_PREFIX.length);
            System.arraycopy(pkcs11PublicKeyEcPoint, 2, publicKeyResult, PUBLIC_KEY_PRIME_256_v1_PREFIX.length, pkcs11PublicKeyEcPoint.length - 2);
            return publicKeyResult;
        }
    }

    /**
     * Получить PCRutokenError на основе возвращенного токеном кода
     */
    private PCRutokenError getErrorFromPkcs11Exception(Pkcs11Exception e) {
        // Only codes of type Pkcs11ReturnValue are mapped; a null code, another code type or an
        // unlisted return value falls through to the generic error 2.
        if(e.getCode() != null && e.getCode() instanceof Pkcs11ReturnValue) {
            switch ((Pkcs11ReturnValue) e.getCode()) {
                case CKR_PIN_INCORRECT:
                    // A wrong PIN also discards the held PIN, so isReadyToSign turns false and the
                    // next session fails with error 4 until submitPin is called.
                    encryptedPIN = null;
                    return new PCRutokenError(5);

                // Card absent, device failure and device removed all map to the same error, 6.
                case CKR_TOKEN_NOT_PRESENT:
                case CKR_DEVICE_ERROR:
                case CKR_DEVICE_REMOVED:
                    return new PCRutokenError(6);

                case CKR_HOST_MEMORY:
                    return new PCRutokenError(13);

                case CKR_FUNCTION_FAILED:
                    return new PCRutokenError(14);

                case CKR_SESSION_HANDLE_INVALID:
                case CKR_SESSION_CLOSED:
                    return new PCRutokenError(15);

                case CKR_DEVICE_MEMORY:
                    return new PCRutokenError(16);

                case CKR_ARGUMENTS_BAD:
                case CKR_ATTRIBUTE_READ_ONLY:
                case CKR_ATTRIBUTE_SENSITIVE:
                case CKR_ATTRIBUTE_TYPE_INVALID:
                case CKR_ATTRIBUTE_VALUE_INVALID:
                    return new PCRutokenError(17);

                case CKR_CANT_LOCK:
                case CKR_CRYPTOKI_NOT_INITIALIZED:
                    return new PCRutokenError(3);

                case CKR_CRYPTOKI_ALREADY_INITIALIZED:
                    return new PCRutokenError(18);

                case CKR_DATA_INVALID:
                case CKR_DATA_LEN_RANGE:
                    return new PCRutokenError(19);

                case CKR_PIN_LOCKED:
                    return new PCRutokenError(20);

                case CKR_PIN_EXPIRED:
                    return new PCRutokenError(21);

                case CKR_PIN_LEN_RANGE:
                    return new PCRutokenError(22);

                case CKR_PIN_INVALID:
                    return new PCRutokenError(23);
            }
        }

        return new PCRutokenError(2);
    }

    /**
     * Сохраняем пароль пользователя на носитель
     * @param session текущая сессия
     * @param password байты с паролем
     * @param keyAlias алиас ключа
     */
    final void savePassword(Pkcs11Session session, byte[] password, String keyAlias) {
        // Creates a persistent CKO_DATA object whose value is the given bytes as they are.
        // getPublicKey passes the encoded password; renew passes bytes read from another password
        // object. Objects already present under the same label are left alone; callers follow up
        // with extractPasswords and checkPasswordIsAccessibleAndDestroyOld.
        List<Pkcs11Attribute> attributes = new ArrayList<>();
        attributes.add(new Pkcs11ObjectClassAttribute(Pkcs11AttributeType.CKA_CLASS, Pkcs11ObjectClass.CKO_DATA));
        attributes.add(new Pkcs11StringAttribute(Pkcs11AttributeType.CKA_APPLICATION, context.getPackageName()));
        attributes.add(new Pkcs11ByteArrayAttribute(Pkcs11AttributeType.CKA_OBJECT_ID, OBJECT_PASSWORD));
        attributes.add(new Pkcs11ByteArrayAttribute(Pkcs11AttributeType.CKA_VALUE, password));
        attributes.add(new Pkcs11StringAttribute(Pkcs11AttributeType.CKA_LABEL, keyAlias));
        attributes.add(new Pkcs11BooleanAttribute(Pkcs11AttributeType.CKA_TOKEN, true));

        session.getObjectManager().createObject(attributes);
        Logger.i(TAG, "Password has been saved");
    }

    /**
     * Uses the same three filters as submitPassword and may return an empty list; the order is
     * whatever the token reports.
     */
    final List<Pkcs11DataObject> extractPasswords(Pkcs11Session session, String alias) {
        List<Pkcs11Attribute> attributes = new ArrayList<>();
        attributes.add(new Pkcs11StringAttribute(Pkcs11AttributeType.CKA_LABEL, alias));
        attributes.add(new Pkcs11StringAttribute(Pkcs11AttributeType.CKA_APPLICATION, context.getPackageName()));
        attributes.add(new Pkcs11ByteArrayAttribute(Pkcs11AttributeType.CKA_OBJECT_ID, OBJECT_PASSWORD));

        List<Pkcs11DataObject> passwords = session.getObjectManager().findObjectsAtOnce(Pkcs11DataObject.class, attributes);
        Logger.d(TAG, "Found " + passwords.size() + " data objects");

        return passwords;
    }

    /**
     * Keeps each object whose value equals expectedPassword and destroys every other one,
     * including objects with an empty value. For example, with [old, new] where only new matches,
     * old is destroyed and true is returned. Equal duplicates are all kept. Returns false when
     * nothing matches.
     */
    final boolean checkPasswordIsAccessibleAndDestroyOld(Pkcs11Session session, List<Pkcs11DataObject> passwords, byte[] expectedPassword) {
        Logger.i(TAG, "Checking password");
        boolean hasPasswordSaved = false;
        for (Pkcs11DataObject savedPassword : passwords) {
            Pkcs11ByteArrayAttribute valueAttributeValue = savedPassword.getValueAttributeValue(session);
            if (!valueAttributeValue.isEmpty() && Arrays.equals(valueAttributeValue.getByteArrayValue(), expectedPassword)) {
                hasPasswordSaved = true;
                Logger.i(TAG, "Password is accessible");
            } else {
                Logger.i(TAG, "Found some old password value, it will be deleted");
                session.getObjectManager().destroyObject(savedPassword);
            }
        }
        return hasPasswordSaved;
    }

    /**
     * Matches on the label alone, so every object with that label is destroyed, whatever its
     * class; this includes a password object saved under the same alias. PKCS#11 errors are logged
     * and swallowed.
     */
    final void deleteKeyPair(Pkcs11Session session, String alias) {
        try {
            List<Pkcs11Attribute> attributes = new ArrayList<>();
            attributes.add(new Pkcs11StringAttribute(Pkcs11AttributeType.CKA_LABEL, alias));
            List<Pkcs11Object> objects = session.getObjectManager().findObjectsAtOnce(attributes);
            for (Pkcs11Object object : objects) {
                Log.w(TAG, "Found object of type " + object.getClass().getSimpleName());
                session.getObjectManager().destroyObject(object);
            }
        } catch (Pkcs11Exception e) {
            Logger.e(TAG, "Can't delete keypair", e);
        }
    }

    /**
     * Извлекаем приватный ключ из токена
     * @param session текущая сессия
     * @param alias алиас ключа
     * @return первый найденный приватный ключ или null, если ключ не найден
     */
    final Pkcs11PrivateKeyObject extractPrivateKey(Pkcs11Session session, String alias) {
        // Returns the first private key carrying the alias label, or null when there is none;
        // confirmTransaction turns null into error 10.
        List<Pkcs11Attribute> attributes = new ArrayList<>();
        attributes.add(new Pkcs11ObjectClassAttribute(Pkcs11AttributeType.CKA_CLASS, Pkcs11ObjectClass.CKO_PRIVATE_KEY));
        attributes.add(new Pkcs11StringAttribute(Pkcs11AttributeType.CKA_LABEL, alias));
        List<Pkcs11PrivateKeyObject> privateKeys = session.getObjectManager().findObjectsAtOnce(Pkcs11PrivateKeyObject.class, attributes);

        if (privateKeys.isEmpty()) {
            return null;
        }
        Logger.i(TAG, "Found " + privateKeys.size() + " private key objects ");

        return privateKeys.get(0);
    }

    /**
     * Конвертация подписи в необходимый формат
     * @param signature исходные байты подписи
     * @param keysType тип подписи
     * @return подпись нужном формате
     */
    final String calculateSignatureFromPkcs11(byte[] signature, int keysType) {
        // GOST signatures are returned as hex of the raw bytes. EC signatures arrive as 64 bytes,
        // r followed by s, and are rewritten as a DER SEQUENCE of two INTEGERs before hex
        // encoding.
        try {
            if (keysType == 1) {
                return ByteConverter.byteToHex(signature);
            } else {
                byte[] rBytes = new byte[32];
                byte[] sBytes = new byte[32];
                System.arraycopy(signature, 0, rBytes, 0, 32);
                System.arraycopy(signature, 32, sBytes, 0, 32);

                // BigInteger with signum 1 followed by toByteArray gives the minimal DER INTEGER
                // content: leading zeros are dropped and a 0x00 is prepended when the top bit is
                // set. An r starting with 0x9A becomes 33 bytes starting 0x00; an r starting 0x00
                // 0x45 becomes 31 bytes.
                BigInteger r = new BigInteger(1, rBytes);
                BigInteger s = new BigInteger(1, sBytes);
                byte[] rArray = r.toByteArray();
                byte[] sArray = s.toByteArray();
                // The extra 6 bytes are the SEQUENCE tag and length plus the tag and length of
                // each INTEGER.
                byte[] derSignature = new byte[rArray.length + sArray.length + 6];

                derSignature[0] = 0x30;
                // The SEQUENCE length counts both integers plus their four header bytes, for
                // example 33 + 32 + 4 = 69. A one-byte length is enough here, since two integers
                // of at most 33 bytes give at most 70.
                derSignature[1] = (byte) (rArray.length + sArray.length + 4);
                derSignature[2] = 0x02;
                derSignature[3] = (byte) rArray.length;
                System.arraycopy(rArray, 0, derSignature, 4, rArray.length);
                derSignature[4 + rArray.length] = 0x02;
                derSignature[4 + rArray.length + 1] = (byte) sArray.length;
                System.arraycopy(sArray, 0, derSignature, 4 + rArray.length + 2, sArray.length);
                return byteToHex(derSignature);
            }
        } catch (Exception e){
            lastError = e;
            return null;
        }
    }

    /**
     * Подтверждается транзакция, ключ для подписи извлекается из токена
     * @param session Текущая сессия
     * @param user Пользователь-владелец транзакции
     * @param transaction транзакция для подтверждения
     * @param privateKey приватный ключ для подписи
     * @param digestMechanism Алгоритм хеширования
     * @param signMechanism Алгоритм подписи
     * @return Результат из 3-х полей. 1 - оригинальная транзакция 2 - объект подтверждения 3 - ошибка, если возникла
     */
    final PCConfirmationResult confirmTransaction(Pkcs11Session session, PCUser user, PCTransaction transaction, Pkcs11PrivateKeyObject privateKey, Pkcs11Mechanism digestMechanism, Pkcs11Mechanism signMechanism) {
        // The result always carries the transaction; each failure sets an error and returns early,
        // so a confirmation can be present without a signature.
        PCConfirmationResult result = new PCConfirmationResult();
        result.setTransaction(transaction);
        // The SDK signs offline first; its confirmation supplies the timestamp for the card's data
        // and later receives the card signature. A null confirmation gives error 7.
        result.setConfirmation(PCTransactionsManager.signOffline(user, transaction));
        if (result.getConfirmation() == null) {
            result.setError(new PCError(7));
            return result;
        }

        // The key is checked only after offline signing, so an error 10 result still carries the
        // SDK confirmation.
        if (privateKey == null) {
            result.setError(new PCRutokenError(10));
            return result;
        }

        byte[] signature;
        // The data to hash is built from the user and the confirmation's timestamp.
        PCDataProvider dataProvider = transaction.toDataProvider(user, result.getConfirmation().getTimeStamp());
        // With no digest mechanism, which process and renew pass for type 1 users, the hash is
        // computed in software (GOST helper for type 1, Western helper otherwise) and the card
        // only signs it. Otherwise the card computes the digest through calculateDigest.
        if (digestMechanism == null) {
            CryptoHelper.CryptographyOperationResult hashResult = null;
            if (user.getType() == 1) {
                hashResult = GostCryptoHelper.getInstance().generateHash(dataProvider);
            } else {
                hashResult = WesternCryptoHelper.getInstance().generateHash(dataProvider);
            }
            // A software hashing error is passed to the caller unchanged.
            if (hashResult.error != null) {
                Logger.e(TAG, "Failed to calculate digest: " + hashResult.error);
                result.setError(hashResult.error);
                return result;
            }
            signature = session.getSignManager().signAtOnce(hashResult.result, signMechanism, privateKey);
        } else {
            byte[] digest = calculateDigest(session, dataProvider, digestMechanism);
            signature = session.getSignManager().signAtOnce(
                    digest,
                    signMechanism,
                    privateKey
            );
        }

        // A null signature from the sign manager and a failed format conversion both give error
        // 11.
        if(signature == null){
            result.setError(new PCRutokenError(11));
            return result;
        }

        // The output format follows the user type, the same value that chose the key type when the
        // pair was generated.
        String signatureFromPkcs11 = calculateSignatureFromPkcs11(signature, user.getType());
        if(signatureFromPkcs11 == null){
            result.setError(new PCRutokenError(11));
            return result;
        }
        Logger.i(TAG, "Signature for transaction " + transaction.getTransactionId() + ": " + signatureFromPkcs11);
        result.getConfirmation().setSignature(signatureFromPkcs11);
        return result;
    }

    /**
     * Подсчитать хеш-сумму на основе предоставленных фрагментов
     * @param session Текущая сессия смарткарты
     * @param dataProvider Провайдер данных по частям
     * @param digestMechanism Алгоритм, по которому рассчитать
     * @return Хеш-сумма
     */
    final byte[] calculateDigest(Pkcs11Session session, PCDataProvider dataProvider, Pkcs11Mechanism digestMechanism) {
        // Runs a multi-part digest on the card: init, then one update per non-empty block, then
        // final. The three steps must stay on this session in this order, because PKCS#11 allows
        // one active digest per session. Null and empty blocks are skipped; a provider with no
        // data yields the digest of empty input.
        session.getDigestManager().digestInit(
                digestMechanism
        );

        while (dataProvider.hasMoreData()) {
            byte[] data = dataProvider.getNextDataBlock();
            if (data != null && data.length > 0) {
                Logger.v(TAG, "Update digest: " + byteToHex(data));
                session.getDigestManager().digestUpdate(data);
            }
        }
        byte[] digest = session.getDigestManager().digestFinal();
        Logger.i(TAG, "Calculated digest (" + digest.length + " bytes): " + byteToHex(digest));
        return digest;
    }

    /**
     * Lower-case digits, used for log output and EC signature hex.
     */
    private final static char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Returns null for null input. Each byte becomes two characters, high nibble first, so {0x0F,
     * 0xA0} becomes "0fa0".
     */
    private static String byteToHex(byte[] bytes) {
        if(bytes == null) {
            return null;
        }
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public void getPublicKey(PCUser user, PCGetPublicKeyCallback callback) {
        Logger.i(TAG, "Getting public key from smart card");
        openSession(new SessionCallback() {
            @Override
            public void onSessionOpened(Pkcs11Session session) {

                // While a password is set, each call saves it again; the check that follows keeps
                // only objects holding this value and destroys the others under the alias.
                if (encryptedPassword != null) {
                    try {
                        savePassword(session, encryptedPassword, user.getExternalKeyAlias());
                        List<Pkcs11DataObject> passwords = extractPasswords(session, user.getExternalKeyAlias());
                        if (!passwords.isEmpty()) {
                            Logger.d(TAG, "Found password data object for user " + user.getName());
                        }
                        // false means no stored object holds the expected value, which is reported
                        // as error 7.
                        if (!checkPasswordIsAccessibleAndDestroyOld(session, passwords, encryptedPassword)) {
                            callback.error(new PCRutokenError(7));
                            return;
                        }
                    } catch (Pkcs11Exception e) {
                        throw e;
                    } catch (Throwable e) {
                        Logger.e(TAG, "Caught exception while saving a password", e);
                        lastError = e;
                        callback.error(new PCRutokenError(7));
                        return;
                    }
                }

                List<Pkcs11Attribute> publicKeyFindAttributes = new ArrayList<>();
                publicKeyFindAttributes.add(new Pkcs11ObjectClassAttribute(Pkcs11AttributeType.CKA_CLASS, Pkcs11ObjectClass.CKO_PUBLIC_KEY));
                publicKeyFindAttributes.add(new Pkcs11StringAttribute(Pkcs11AttributeType.CKA_LABEL, user.getExternalKeyAlias()));
                // Public keys are looked up by class and label; when there are several, the first
                // is used.
                List<Pkcs11PublicKeyObject> publicKeys = session.getObjectManager().findObjectsAtOnce(Pkcs11PublicKeyObject.class, publicKeyFindAttributes);
                Logger.i(TAG, "Found public keys: " + publicKeys.size());

                byte[] publicKeyDer;
                Pkcs11PublicKeyObject publicKey = null;

                if (!publicKeys.isEmpty()) {
                    publicKey = publicKeys.get(0);
                }
                // With no key on the card a new pair is generated under the alias and the user's
                // type. Non-PKCS#11 failures give error 8 for generation and error 9 for
                // extraction.
                if (publicKey == null) {
                    Logger.i(TAG, "Public key is not found for target user, generating a new one");
                    Pkcs11KeyPair<?, ?> pkcs11KeyPair;
                    try {
                        pkcs11KeyPair = generateKeyPair(user.getExternalKeyAlias(), user.getType(), session);
                    } catch (Pkcs11Exception e) {
                        throw e;
                    } catch (Throwable e) {
                        Logger.e(TAG, "Caught exception while generating key pair", e);
                        lastError = e;
                        callback.error(new PCRutokenError(8));
                        return;
                    }
                    try {
                        publicKeyDer = getPublicKeyFromPkcs11PublicKeyObject(pkcs11KeyPair.getPublicKey(), session, user.getType());
                    } catch (Pkcs11Exception e) {
                        throw e;
                    } catch (Throwable e) {
                        Logger.e(TAG, "Caught exception while extracting public key", e);
                        lastError = e;
                        callback.error(new PCRutokenError(9));
                        return;
                    }
                } else {
                    try {
                        publicKeyDer = getPublicKeyFromPkcs11PublicKeyObject(publicKey, session, user.getType());
                    } catch (Pkcs11Exception e) {
                        throw e;
                    } catch (Throwable e) {
                        Logger.e(TAG, "Caught exception while extracting public key", e);
                        lastError = e;
                        callback.error(new PCRutokenError(9));
                        return;
                    }
                }

                // The listener is posted to the main thread, while the result callback below runs
                // on the worker thread, so the two can arrive in either order.
                if (slotEventListener != null) {
                    Logger.d(TAG, "Calling SlotEventListener");
                    new Handler(Looper.getMainLooper()).post(() -> slotEventListener.onWorkFinished());
                }

                // Cleared only after every step succeeded.
                lastError = null;
                callback.success(publicKeyDer);
            }

            @Override
            public void onError(PCRutokenError error) {
                callback.error(error);
            }
        });
    }

    @Override
    public void process(PCUser user, List<PCTransaction> transactionsToConfirm, List<PCTransaction> transactionsToDecline, PCMultipleProcessingCallback callback) {
        // The expiration date is checked before the card is touched; an invalid date ends with
        // PCError 1 and no session is opened.
        if(!Utils.isValidDate(user.getExpirationDate())){
            callback.error(new PCError(1));
            return;
        }

        openSession(new SessionCallback() {
            @Override
            public void onSessionOpened(Pkcs11Session session) {


                // The stored password must be registered with the SDK before anything is signed;
                // on failure only the error callback runs and no transaction is handled.
                submitPassword(session, user, new SubmitPasswordCallback() {
                    @Override
                    public void success() {
                        Logger.i(TAG, "Calculating confirmations");
                        PCConfirmationResult confirmationResult;
                        // Null and empty lists are both treated as nothing to do.
                        boolean hasConfirmations = transactionsToConfirm != null && !transactionsToConfirm.isEmpty();
                        boolean hasDeclinations = transactionsToDecline != null && !transactionsToDecline.isEmpty();
                        // Пребываем в режиме собирания подтверждений

                        // Получаем приватный ключ
                        if (hasConfirmations) {
                            // The key is looked up once and reused for every transaction. A
                            // missing key does not abort the loop: each result carries error 10
                            // instead.
                            Pkcs11PrivateKeyObject privateKey = extractPrivateKey(session, user.getExternalKeyAlias());
                            Pkcs11Mechanism pkcs11DigestMechanism = null;
                            Pkcs11Mechanism pkcs11SignatureMechanism;
                            // Type 1 signs with GOST after a software hash; every other type
                            // hashes with SHA-256 on the card and then signs with ECDSA.
                            if (user.getType() == 1) {
                                pkcs11SignatureMechanism = Pkcs11Mechanism.make(Pkcs11MechanismType.CKM_GOSTR3410);
                            } else {
                                pkcs11DigestMechanism = Pkcs11Mechanism.make(Pkcs11MechanismType.CKM_SHA256);
                                pkcs11SignatureMechanism = Pkcs11Mechanism.make(Pkcs11MechanismType.CKM_ECDSA);
                            }

                            // Results are delivered one per transaction on the worker thread; a
                            // failed transaction carries its error in the result and the loop goes
                            // on.
                            for (PCTransaction transaction : transactionsToConfirm) {
                                confirmationResult = confirmTransaction(session, user, transaction, privateKey, pkcs11DigestMechanism, pkcs11SignatureMechanism);
                                callback.onNextConfirmationResult(confirmationResult);
                            }
                        } else {
                            Logger.i(TAG, "Nothing to confirm");
                        }

                        Logger.i(TAG, "Executing declination tasks");
                        PCDeclinationResult declinationResult;

                        if (hasDeclinations) {
                            // Declinations are produced offline by the SDK and do not use the
                            // card; a null declination gets error 7.
                            for (PCTransaction transaction : transactionsToDecline) {
                                declinationResult = new PCDeclinationResult();
                                declinationResult.setTransaction(transaction);
                                declinationResult.setDeclination(PCTransactionsManager.declineOffline(user, transaction));
                                if (declinationResult.getDeclination() == null) {
                                    declinationResult.setError(new PCError(7));
                                }
                                callback.onNextDeclinationResult(declinationResult);
                            }
                        } else {
                            Logger.i(TAG, "Nothing to decline");
                        }

                        // No overall success callback follows; completion is signalled only
                        // through the listener, after one result per transaction has been
                        // delivered.
                        lastError = null;
                        if (slotEventListener != null) {
                            Logger.d(TAG, "Calling SlotEventListener");
                            new Handler(Looper.getMainLooper()).post(() -> slotEventListener.onWorkFinished());
                        }
                    }

                    @Override
                    public void error(PCAbstractError error) {
                        callback.error(error);
                    }
                });

            }

            @Override
            public void onError(PCRutokenError error) {
                callback.error(error);
            }
        });

    }

    /**
     * Builds a renewal request. It confirms the given transaction with the current key, obtains
     * the activation code, copies the stored password to newAlias, generates a new pair under
     * newAlias and signs the new public key with the new private key.
     */
    public void renew(PCUser user, PCTransaction transaction, String newAlias, PCRenewRequestCallback callback) {
        openSession(new SessionCallback() {
            @Override
            public void onSessionOpened(Pkcs11Session session) {
                submitPassword(session, user, new SubmitPasswordCallback() {

                    @Override
                    public void success() {
                        PCConfirmationResult confirmationResult;
                        // The current key lives under the old alias; the new pair gets newAlias.
                        Pkcs11PrivateKeyObject privateKey = extractPrivateKey(session, user.getExternalKeyAlias());

                        CryptoHelper.CryptographyOperationResult activationCodeResult = null;
                        Pkcs11Mechanism pkcs11DigestMechanism = null;
                        Pkcs11Mechanism pkcs11SignatureMechanism = null;
                        if (user.getType() == 1) {
                            pkcs11SignatureMechanism = Pkcs11Mechanism.make(Pkcs11MechanismType.CKM_GOSTR3410);
                        } else {
                            pkcs11DigestMechanism = Pkcs11Mechanism.make(Pkcs11MechanismType.CKM_SHA256);
                            pkcs11SignatureMechanism = Pkcs11Mechanism.make(Pkcs11MechanismType.CKM_ECDSA);
                        }

                        // A failed confirmation stops the renewal before anything is written to
                        // the card.
                        confirmationResult = confirmTransaction(session, user, transaction, privateKey, pkcs11DigestMechanism, pkcs11SignatureMechanism);
                        if (confirmationResult.getError() != null) {
                            Logger.e(TAG, "Failed to get confirmation: " + confirmationResult.getError());
                            callback.error(confirmationResult.getError());
                            return;
                        }

                        // The activation code is hex-encoded; a null or empty result gives PCError
                        // 2.
                        activationCodeResult = user.getActivationCodeForRenewal();
                        if (activationCodeResult.error != null) {
                            Logger.e(TAG, "Failed to obtain activation code: " + activationCodeResult);
                            callback.error(activationCodeResult.error);
                            return;
                        }

                        String activationCode = ByteConverter.byteToHex(activationCodeResult.result);
                        if (activationCode == null || activationCode.isEmpty()) {
                            Logger.e(TAG, "Failed to calculate activation code");
                            callback.error(new PCError(2));
                            return;
                        }

                        // The stored value is copied as it is, still encoded, so the copy under
                        // newAlias can be decoded by submitPassword exactly like the original.
                        List<Pkcs11DataObject> passwords = extractPasswords(session, user.getExternalKeyAlias());
                        if (passwords.isEmpty()) {
                            callback.error(new PCRutokenError(12));
                            return;
                        }

                        Logger.i(TAG, "Found " + passwords.size() + " passwords for the user " + user.getName());
                        Pkcs11ByteArrayAttribute values = passwords.get(0).getValueAttributeValue(session);
                        byte[] storedPassword = values.getByteArrayValue();
                        if (storedPassword == null) {
                            callback.error(new PCError(4));
                            return;
                        }

                        // Saved under newAlias before the key pair exists; the check then removes
                        // any other value left under that label.
                        savePassword(session, storedPassword, newAlias);
                        passwords = extractPasswords(session, newAlias);
                        if (!passwords.isEmpty()) {
                            Logger.d(TAG, "Found password data object for user " + user.getName());
                        }
                        if (!checkPasswordIsAccessibleAndDestroyOld(session, passwords, storedPassword)) {
                            callback.error(new PCRutokenError(7));
                            return;
                        }

                        // После этого пароль зарегистрирован. Значит, здесь генерируем новый ключ
                        Logger.i(TAG, "Public key exists, new label created, generating new key pair for the replacement");
                        // PKCS#11 failures in generation are not caught here and reach
                        // openSession's handler, which maps them.
                        Pkcs11KeyPair<?, ?> keyPair = generateKeyPair(newAlias, user.getType(), session);
                        byte[] newPublicKeyDer;

                        try {
                            newPublicKeyDer = getPublicKeyFromPkcs11PublicKeyObject(keyPair.getPublicKey(), session, user.getType());
                        } catch (Pkcs11Exception e) {
                            throw e;
                        } catch (Throwable e) {
                            Logger.e(TAG, "Caught exception while extracting new public key", e);
                            lastError = e;
                            callback.error(new PCRutokenError(9));
                            return;
                        }

                        Logger.i(TAG, "New key pair is generated, signing new public key with a new private key");

                        // The HMAC code and signature in the request come from the confirmation
                        // made with the old key.
                        PCConfirmation confirmation = confirmationResult.getConfirmation();

                        PCRenewRequest renewRequest = new PCRenewRequest();
                        renewRequest.setHmac(confirmation.getConfirmCode());
                        renewRequest.setSignature(confirmation.getSignature());
                        renewRequest.setActivationCode(activationCode);
                        renewRequest.setNewPublicKey(newPublicKeyDer);
                        // Only the public half is sent; the new private key stays on the card as a
                        // token object.
                        renewRequest.setNewPrivateKey(null);
                        renewRequest.setNewKeyAlias(null);

                        // The data to sign is exactly the DER bytes of the new public key.
                        PCDataProvider dataProvider = new PCPlainDataProvider(newPublicKeyDer);
                        // With no digest mechanism (type 1) the hash is computed in software, as in
                        // confirmTransaction.
                        byte[] digest = pkcs11DigestMechanism == null
                                ? GostCryptoHelper.getInstance().generateHash(dataProvider).result
                                : calculateDigest(session, dataProvider, pkcs11DigestMechanism);
                        // The new public key is signed with the new pair's private key.
                        byte[] signature = session.getSignManager().signAtOnce(
                                digest,
                                pkcs11SignatureMechanism,
                                keyPair.getPrivateKey()
                        );
                        // On a null signature every object labelled newAlias is destroyed, which
                        // covers the new pair and the password copy, and PCError 39 is returned.
                        if (signature == null) {
                            deleteKeyPair(session, newAlias);
                            callback.error(new PCError(39));
                            return;
                        }

                        // Formatted the same way as confirmation signatures: hex for type 1, hex
                        // DER otherwise.
                        renewRequest.setNewPublicKeySignature(calculateSignatureFromPkcs11(signature, user.getType()));

                        lastError = null;
                        if (slotEventListener != null) {
                            Logger.d(TAG, "Calling SlotEventListener");
                            new Handler(Looper.getMainLooper()).post(() -> slotEventListener.onWorkFinished());
                        }
                        callback.success(renewRequest);
                    }

                    @Override
                    public void error(PCAbstractError error) {
                        callback.error(error);
                    }
                });
            }

            @Override
            public void onError(PCRutokenError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Инициализация
     *
     * @param context Контекст приложения для rutoken
     * @return true - в случае успеха
     */
    public boolean init(Application context) {
        // Synchronized so concurrent callers run one after another. A failed attempt leaves
        // isInitialized false, so a later call retries with the newly supplied context.
        synchronized (this) {
            if (!isInitialized) {
                Logger.i(TAG, "Initializing rutoken manager");
                this.context = context;
                // Library initialization runs on the main thread: directly when already there,
                // otherwise posted to the main looper while this thread waits on a latch.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Logger.i(TAG, "Called from main thread, initializing rutoken immediately");
                    initRutokenLibraries();
                } else {
                    Logger.i(TAG, "Called from worker thread, initializing rutoken in main thread");
                    CountDownLatch latch = new CountDownLatch(1);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        initRutokenLibraries();
                        latch.countDown();
                    });
                    try {
                        // If interrupted, the current flag is returned, which can be false even
                        // though the posted initialization may still finish later.
                        latch.await();
                    } catch (InterruptedException e) {
                        Logger.e(TAG, "Interrupted while awaiting initialization", e);
                    }
                }
                return isInitialized;
            }
            Logger.w(TAG, "Rutoken manager has already been initialized");
            return true;
        }
    }

    /**
     * Finalizes the module, then drops the singleton reference, context and flag so the next
     * getInstance starts over. If finalizeModule throws, the remaining resets are skipped and the
     * fields keep their values.
     */
    public void finish() {
        try {
            if(pkcs11Module != null) {
                pkcs11Module.finalizeModule();
            }
            pkcs11Module = null;
            instance = null;
            context = null;
            isInitialized = false;
        } catch (Exception e) {
            Logger.e(TAG, "Caught exception while finalizing work", e);
        }
    }

    /**
     * Установить PIN для работы с токеном.
     *
     * @param pin пин для ключа.
     */
    public void submitPin(String pin) {
        // Replaces any held PIN. The value is not checked here; the card checks it at the next
        // login.
        encryptedPIN = CryptoStoreUtils.encode(pin.getBytes());
    }

    /**
     * Проверить, установлен ли PIN для работы с токеном.
     *
     * @return true, если PIN установлен.
     */
    public boolean isReadyToSign() {
        // Tells only whether a PIN is held, not whether the card will accept it.
        if (encryptedPIN != null) {
            return true;
        }
        return false;
    }

    /**
     * Установить слушатель для событий, связанных со сменой состояния слотов.
     * Рекомендуется всегда устанавливать этот слушатель для получения текущего состояния слотов.
     * Примечание. Вызовы слушателя всегда происходят в UI-потоке, небольшая задержка соответствует задержке доставки сообщений из рабочего потока в UI-поток.
     * В рабочем потоке всегда выполняется ожидание каких-либо событий со слотами.
     *
     * @param slotEventListener слушатель событий слотов
     */
    public void setSlotEventListener(SlotEventListener slotEventListener) {
        this.slotEventListener = slotEventListener;
    }

    /**
     * Null after the latest successful operation; otherwise the cause of the latest failure.
     */
    public Throwable getLastError() {
        return lastError;
    }

    /**
     * The password is stored encoded as UTF-8 and stays set until replaced; getPublicKey writes it
     * to the card.
     */
    public void setPassword(String password) {
        encryptedPassword = CryptoStoreUtils.encode(password.getBytes(StandardCharsets.UTF_8));
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Открыть сессию с рутокеном и выдать ее через колбек
     *
     * @param sessionCallback получает открытую сессию или ошибку
     */
    public void openSession(SessionCallback sessionCallback) {
        // Each call runs on its own single-thread executor, so the caller never blocks and every
        // callback method runs on that worker thread. The executor is shut down once the task is
        // queued, so the thread ends when the task does.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        // The finally block closes all of the token's sessions whichever way the task ends.
        executor.execute(() -> {
            Pkcs11Token shouldBeClosed = null;
            try {
                Pkcs11Session session;
                // Without a successful init the card is not touched and error 3 is reported.
                if (!isInitialized) {
                    sessionCallback.onError(new PCRutokenError(3));
                    return;
                }

                Handler uiHandler = new Handler(Looper.getMainLooper());
                Pkcs11Slot slot;
                Pkcs11Token token;
                // Loops on waitForSlotEvent until a slot reports a token; null slots and empty
                // ones, as after a card removal, are skipped. The loop has no timeout, so the
                // worker waits until a card appears.
                while (true) {
                    slot = pkcs11Module.waitForSlotEvent(false);
                    if (slot == null || !slot.getSlotInfo().isTokenPresent()) {
                        // Если пришел пустой слот, значит, только что вынули карту
                        Logger.i(TAG, "Got slot without token");
                        continue;
                    }
                    Logger.i(TAG, "Got valid slot");
                    token = slot.getToken();
                    break;
                }

                Logger.i(TAG, "Slot is discovered");
                // Posted to the main looper, so the listener runs on the UI thread.
                if (slotEventListener != null) {
                    Logger.d(TAG, "Calling SlotEventListener");
                    uiHandler.post(() -> slotEventListener.onSlotDiscovered());
                }
                // Recorded so the finally block closes the token's sessions even when login or the
                // callback fails.
                shouldBeClosed = token;
                // Работаем с токеном
                Pkcs11TokenInfo tokenInfo = token.getTokenInfo();
                // Failures while logging token details are ignored so they cannot stop the
                // operation.
                try {
                    Logger.d(TAG, " --- START DUMPING TOKEN INFO --- ");
                    Logger.d(TAG, "Label: " + tokenInfo.getLabel());
                    Logger.d(TAG, "Version: " + tokenInfo.getHardwareVersion().getMajor() + "." + tokenInfo.getHardwareVersion().getMinor() + "; " + tokenInfo.getFirmwareVersion().getMajor() + "." + tokenInfo.getFirmwareVersion().getMinor());
                    Logger.d(TAG, "Manufacturer ID: " + tokenInfo.getManufacturerId());
                    Logger.d(TAG, "Model: " + tokenInfo.getModel());
                    Logger.d(TAG, "Serial number: " + tokenInfo.getSerialNumber());
                    Logger.d(TAG, "Flags: " + tokenInfo.getFlags());
                    Logger.d(TAG, "Private free memory: " + tokenInfo.getFreePrivateMemory());
                    Logger.d(TAG, "Public free memory: " + tokenInfo.getFreePublicMemory());
                    Logger.d(TAG, " --- END DUMPING TOKEN INFO --- ");
                } catch (Throwable e) {
                    Logger.w(TAG, "Caught exception while dumping token info", e);
                }

                // The PIN is checked only after a card is found, so a missing PIN is reported as
                // error 4 after the user has presented the card.
                String password = getRawPINFromEncryptedPIN();
                if (password == null) {
                    sessionCallback.onError(new PCRutokenError(4));
                    return;
                }
                Logger.i(TAG, "PIN is extracted and will be submitted");
                session = token.openSession(true);
                Logger.i(TAG, "Session state: " + session.getSessionInfo().getState().name());
                Logger.i(TAG, "Session error: " + session.getSessionInfo().getDeviceError());
                // The guard logs out when the block ends, so onSessionOpened must do all its card
                // work before returning, as the callers here do.
                try (Pkcs11Session.LoginGuard ignored = session.login(Pkcs11UserType.CKU_USER, password)) {
                    Logger.i(TAG, "Session state: " + session.getSessionInfo().getState().name());
                    Logger.i(TAG, "Session error: " + session.getSessionInfo().getDeviceError());
                    sessionCallback.onSessionOpened(session);
                }

            } catch (Pkcs11Exception e) {
                Logger.e(TAG, "Caught Pkcs11Exception", e);
                lastError = e;
                sessionCallback.onError(getErrorFromPkcs11Exception(e));
            } catch (Throwable e) {
                Logger.e(TAG, "Caught exception", e);
                lastError = e;
                sessionCallback.onError(new PCRutokenError(1));
            } finally {
                // Failures while closing sessions are only logged.
                try {
                    if(shouldBeClosed != null) {
                        Logger.i(TAG, "Closing all token sessions");
                        shouldBeClosed.closeAllSessions();
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Cannot close sessions", e);
                }
            }
        });
        // shutdown lets the queued task run to completion and then ends the thread.
        executor.shutdown();
    }

    /**
     * Both methods run on openSession's worker thread. onError can follow onSessionOpened when the
     * latter throws.
     */
    public interface SessionCallback {
        void onSessionOpened(Pkcs11Session session);

        void onError(PCRutokenError error);
    }

    /**
     * Changes the card PIN from the held PIN to newPin inside a logged-in session.
     */
    public void changePIN(String newPin, ChangePINCallback callback) {
        openSession(new SessionCallback() {
            @Override
            public void onSessionOpened(Pkcs11Session session) {
                try {
                    // The held PIN is passed to setPin as the old value and, once the card has
                    // accepted the change, replaced by newPin.
                    String pin = getRawPINFromEncryptedPIN();
                    // openSession already fails with error 4 when no PIN is held, so this check
                    // repeats that guard.
                    if (pin == null) {
                        callback.error(new PCRutokenError(4));
                        return;
                    }
                    // The card is changed first; submitPin runs only after setPin succeeds, so the
                    // held PIN keeps matching the card. A failed setPin leaves the old PIN held,
                    // except for CKR_PIN_INCORRECT, whose mapping clears it.
                    session.setPin(pin, newPin);
                    submitPin(newPin);
                    lastError = null;

                    if (slotEventListener != null) {
                        Logger.d(TAG, "Calling SlotEventListener");
                        new Handler(Looper.getMainLooper()).post(() -> slotEventListener.onWorkFinished());
                    }

                    callback.success();
                    return;
                } catch (Pkcs11Exception e) {
                    lastError = e;
                    callback.error(getErrorFromPkcs11Exception(e));
                } catch (Exception e) {
                    Logger.e(TAG, "Caught exception while trying to change PIN");
                    lastError = e;
                    callback.error(new PCRutokenError(1));
                }
            }

            @Override
            public void onError(PCRutokenError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Метод для получения актуального контекста
     *
     * @return Контекст приложения
     */
    public Context getContext() {
        return context;
    }

    /**
     * Части методов, связанные с паролем, могут пользовать этот колбек
     */
    public interface SubmitPasswordCallback {
        void success();

        void error(PCAbstractError error);
    }

    /**
     * Both methods run on the worker thread that openSession started.
     */
    public interface ChangePINCallback {
        void success();

        void error(PCRutokenError error);
    }

    /**
     * Both methods are posted to the main looper.
     */
    public interface SlotEventListener {
        /**
         * Обнаружен и прочитан корректный слот.
         */
        void onSlotDiscovered();

        /**
         * Работа отработала и прекратилась
         */
        void onWorkFinished();
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Returning to foreground after more than MAX_TIME_KEEPING_PIN_IN_BACKGROUND drops the
        // held PIN. Stopped at t and started at t + 20000 ms clears it; started at t + 10000 ms
        // keeps it.
        Logger.i("Lifecycle", "App in foreground");
        if (encryptedPIN == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        if(enterBackgroundTimestamp != 0L && currentTime - enterBackgroundTimestamp > MAX_TIME_KEEPING_PIN_IN_BACKGROUND) {
            encryptedPIN = null;
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Logger.i("Lifecycle", "App in background");
        // Each move to background overwrites the timestamp, so onStart always measures from the
        // latest stop.
        enterBackgroundTimestamp = System.currentTimeMillis();
    }
}
