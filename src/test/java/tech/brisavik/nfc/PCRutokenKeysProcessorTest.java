/*
 * Robolectric tests that drive the PCRutokenKeysProcessor singleton end to end. setUp initializes
 * it and submits the PIN. tearDown finishes it, so each test starts on a new instance. Every
 * asynchronous call is bridged to the test thread through a CompletableFuture or CountDownLatch
 * with a 30-second limit, and the main looper is then idled so posted callbacks run. Registered
 * keys are checked by decoding the returned X.509 bytes as EC public keys and verifying DER hex
 * signatures with SHA256withECDSA. Each user gets a random alias, so no test finds another test's
 * key under its alias.
 */
package tech.brisavik.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tech.brisavik.sdk.v5.CryptoStoreUtils;
import tech.brisavik.sdk.v5.PCConfirmation;
import tech.brisavik.sdk.v5.PCConfirmationResult;
import tech.brisavik.sdk.v5.PCDataProvider;
import tech.brisavik.sdk.v5.PCDeclinationResult;
import tech.brisavik.sdk.v5.PCRenewRequest;
import tech.brisavik.sdk.v5.PCTransaction;
import tech.brisavik.sdk.v5.PCUser;
import tech.brisavik.sdk.v5.PCUsersManager;
import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetPublicKeyCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleProcessingCallback;
import tech.brisavik.sdk.v5.utils.PCRenewRequestCallback;

@RunWith(RobolectricTestRunner.class)
public class PCRutokenKeysProcessorTest {

    /**
     * Submitted in setUp before every test. The PIN-change test restores it in a finally block so
     * later tests can still log in.
     */
    private static final String PIN = "12345678";
    /**
     * The password every newUser carries and register puts on the token. One test stores a
     * different password on purpose to get a refusal.
     */
    private static final String PASSWORD = "user-password";
    /**
     * About a year ahead (365 days of milliseconds), computed once when the class loads, so users
     * built with it are not expired.
     */
    private static final Date NEXT_YEAR = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);

    private PCRutokenKeysProcessor processor;
    /**
     * The thread that delivered the latest openSession callback, kept so a test can check that it
     * ends.
     */
    private Thread lastWorker;

    @Before
    public void setUp() {
        // init returns true on success and also when the processor is already initialized, as the
        // first test shows.
        processor = PCRutokenKeysProcessor.getInstance();
        assertTrue(processor.init(RuntimeEnvironment.getApplication()));
        processor.submitPin(PIN);
    }

    @After
    public void tearDown() {
        // Calls getInstance again instead of using the field, because a test may already have
        // finished that processor and left a new instance behind.
        PCRutokenKeysProcessor.getInstance().finish();
    }

    @Test
    public void initIsTrueTwiceAndFinishLeavesAFreshInstance() {
        assertTrue(processor.isInitialized());
        assertTrue(processor.init(RuntimeEnvironment.getApplication()));

        processor.finish();
        // After finish, getInstance builds a new object that has neither been initialized nor
        // given a PIN.
        PCRutokenKeysProcessor fresh = PCRutokenKeysProcessor.getInstance();
        assertNotSame(processor, fresh);
        assertFalse(fresh.isInitialized());
        assertFalse(fresh.isReadyToSign());
    }

    @Test
    public void getPublicKeyRegistersOneKeyAndPutsThePasswordOnTheCard() throws Exception {
        PCUser user = newUser(PASSWORD, NEXT_YEAR);
        processor.setPassword(PASSWORD);

        // The key arrives as X.509 bytes. A second request for the same user must return identical
        // bytes, so only one key is made per alias.
        byte[] key = (byte[]) getPublicKey(user);
        assertEquals("EC", KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key)).getAlgorithm());
        assertArrayEquals(key, (byte[]) getPublicKey(user));

        // Reads back the first password object stored under the user's alias. Once decoded with
        // CryptoStoreUtils, it must equal the UTF-8 bytes of the password set before registration.
        CompletableFuture<byte[]> stored = new CompletableFuture<>();
        processor.openSession(new PCRutokenKeysProcessor.SessionCallback() {
            @Override
            public void onSessionOpened(ru.rutoken.pkcs11wrapper.main.Pkcs11Session session) {
                stored.complete(processor.extractPasswords(session, user.getExternalKeyAlias())
                        .get(0).getValueAttributeValue(session).getByteArrayValue());
            }

            @Override
            public void onError(PCRutokenError error) {
                // Wrapped in an AssertionError so that stored.get throws and carries the token
                // error.
                stored.completeExceptionally(new AssertionError(error));
            }
        });
        assertArrayEquals(PASSWORD.getBytes(StandardCharsets.UTF_8),
                CryptoStoreUtils.decode(stored.get(30, TimeUnit.SECONDS)));
    }

    @Test
    public void processSignsConfirmationsWithTheCardKeyAndDeclines() throws Exception {
        PCUser user = newUser(PASSWORD, NEXT_YEAR);
        PublicKey key = register(user);
        List<PCTransaction> toConfirm = List.of(new PCTransaction("t1", "Pay 10"), new PCTransaction("t2", "Pay 20"));
        PCTransaction toDecline = new PCTransaction("t3", "Pay 30");

        // Two confirmations and one declination give three results. The index-based checks below
        // expect the confirmations, in list order, ahead of the declination.
        List<Object> results = process(user, toConfirm, List.of(toDecline));

        assertEquals(3, results.size());
        for (int i = 0; i < 2; i++) {
            PCConfirmationResult result = (PCConfirmationResult) results.get(i);
            assertNull(result.getError());
            assertEquals(toConfirm.get(i), result.getTransaction());
            PCConfirmation confirmation = result.getConfirmation();
            // Each signature must verify over the data provider's bytes for this user at the
            // confirmation's own timestamp, so the timestamp is part of the signed data.
            assertTrue(verifies(key, data(toConfirm.get(i), user, confirmation.getTimeStamp()), confirmation.getSignature()));
        }
        PCDeclinationResult declination = (PCDeclinationResult) results.get(2);
        assertNull(declination.getError());
        assertEquals(toDecline, declination.getTransaction());
        assertNotNull(declination.getDeclination());
    }

    @Test
    public void processRejectsAnExpiredUserBeforeTheCard() throws Exception {
        // Expired one second ago, so process answers with a plain PCError, code 1, as its only
        // result.
        PCUser user = newUser(PASSWORD, new Date(System.currentTimeMillis() - 1000));
        assertError(PCError.class, 1, process(user, List.of(new PCTransaction("t1", "Pay")), List.of()).get(0));
    }

    @Test
    public void processNeedsThePasswordOnTheCardAndTheSdkToAcceptIt() throws Exception {
        PCUser withoutPassword = newUser(PASSWORD, NEXT_YEAR);
        // Registering without setPassword leaves no password on the token, which process reports
        // as PCRutokenError 12.
        getPublicKey(withoutPassword);
        assertError(PCRutokenError.class, 12, process(withoutPassword, List.of(new PCTransaction("t1", "Pay")), List.of()).get(0));

        PCUser refused = newUser(PASSWORD, NEXT_YEAR);
        // The token now holds a password other than the user's, so the SDK refuses it with
        // WRONG_PASSWORD.
        processor.setPassword("another-password");
        getPublicKey(refused);
        assertError(PCError.class, PCUsersManager.WRONG_PASSWORD,
                process(refused, List.of(new PCTransaction("t1", "Pay")), List.of()).get(0));
    }

    @Test
    public void renewSignsTheNewPublicKeyWithTheNewKey() throws Exception {
        PCUser user = newUser(PASSWORD, NEXT_YEAR);
        PublicKey oldKey = register(user);
        PCTransaction transaction = new PCTransaction("t1", "Renew");

        CompletableFuture<Object> result = new CompletableFuture<>();
        processor.renew(user, transaction, "renewed-" + UUID.randomUUID(), new PCRenewRequestCallback() {
            @Override
            public void success(PCRenewRequest request) {
                result.complete(request);
            }

            @Override
            public void error(PCAbstractError error) {
                result.complete(error);
            }
        });
        PCRenewRequest request = (PCRenewRequest) await(result);

        // The request carries the new key as X.509 bytes and a DER hex signature of those bytes
        // made with the new key itself. The new key must differ from the registered one.
        PublicKey newKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(request.getNewPublicKey()));
        assertFalse(newKey.equals(oldKey));
        assertFalse(request.getActivationCode().isEmpty());
        assertNotNull(request.getHmac());
        assertNotNull(request.getSignature());
        assertTrue(verifies(newKey, request.getNewPublicKey(), request.getNewPublicKeySignature()));
    }

    @Test
    public void changePinLeavesTheNextJobWorkingOnTheNewPin() throws Exception {
        PCUser user = newUser(PASSWORD, NEXT_YEAR);
        register(user);
        // The next job must log in with the changed PIN. The finally block puts the original back,
        // because every later setUp submits PIN.
        changePin("87651234");
        try {
            PCConfirmationResult result = (PCConfirmationResult) process(user, List.of(new PCTransaction("t1", "Pay")), List.of()).get(0);
            assertNull(result.getError());
            assertNotNull(result.getConfirmation().getSignature());
        } finally {
            changePin(PIN);
        }
    }

    @Test
    public void openSessionDropsAWrongPinAndThenReportsItMissing() throws Exception {
        // A wrong PIN fails the first session with code 5 and drops the stored PIN. The second
        // attempt then fails with code 4 because no PIN is left.
        processor.submitPin("00000000");
        assertError(PCRutokenError.class, 5, openSession());
        assertFalse(processor.isReadyToSign());
        assertError(PCRutokenError.class, 4, openSession());
        // The worker thread ends once the session work is done.
        lastWorker.join(10000);
        assertFalse(lastWorker.isAlive());
    }

    @Test
    public void slotListenerHearsTheCardAndTheEndOfWork() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // Events go into a synchronized list in case the listener runs off the test thread. One
        // getPublicKey must give exactly a discovery followed by a finish.
        processor.setSlotEventListener(new PCRutokenKeysProcessor.SlotEventListener() {
            @Override
            public void onSlotDiscovered() {
                events.add("discovered");
            }

            @Override
            public void onWorkFinished() {
                events.add("finished");
            }
        });
        getPublicKey(newUser(PASSWORD, NEXT_YEAR));
        assertEquals(List.of("discovered", "finished"), events);
    }

    /**
     * Instrumenting the processor points its clock at Robolectric's, which SystemClock.sleep moves.
     */
    @Test
    @Config(instrumentedPackages = "tech.brisavik.nfc")
    public void aLongStayInTheBackgroundDropsThePin() {
        // The lifecycle owner is passed as null. 15000 ms in the background keeps the PIN and
        // 15001 ms drops it, so exactly 15 seconds is still allowed.
        processor.onStop(null);
        SystemClock.sleep(15000);
        processor.onStart(null);
        assertTrue(processor.isReadyToSign());

        processor.onStop(null);
        SystemClock.sleep(15001);
        processor.onStart(null);
        assertFalse(processor.isReadyToSign());
    }

    @Test
    public void anEcdsaSignatureWithTheTopBitOfRSetComesOutAsValidDer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        java.security.KeyPair pair = generator.generateKeyPair();
        byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        byte[] raw;
        // Signs again until the P1363 signature (r then s, 32 bytes each for P-256) starts with a
        // byte that has its top bit set. That is the case where DER must put a zero byte before r.
        // Roughly every second try qualifies.
        do {
            Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
            signer.initSign(pair.getPrivate());
            signer.update(data);
            raw = signer.sign();
        } while (raw[0] >= 0);

        // calculateSignatureFromPkcs11, given 0 as its second argument, must turn the raw r and s
        // bytes into DER hex that Java accepts.
        assertTrue(verifies(pair.getPublic(), data, processor.calculateSignatureFromPkcs11(raw, 0)));
    }

    private static PCUser newUser(String password, Date expirationDate) {
        // Only the alias varies (a random UUID), so users from different tests never share one.
        return new PCUser("alice", "alias-" + UUID.randomUUID(), 0, expirationDate, password,
                "user-secret".getBytes(StandardCharsets.UTF_8));
    }

    private PublicKey register(PCUser user) throws Exception {
        processor.setPassword(PASSWORD);
        // Stores PASSWORD on the token first, then decodes the registered key so signatures can be
        // verified against it.
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec((byte[]) getPublicKey(user)));
    }

    /**
     * Returns either the key bytes or the PCAbstractError, so callers cast or check the type
     * themselves.
     */
    private Object getPublicKey(PCUser user) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        processor.getPublicKey(user, new PCGetPublicKeyCallback() {
            @Override
            public void success(byte[] publicKey) {
                result.complete(publicKey);
            }

            @Override
            public void error(PCAbstractError error) {
                result.complete(error);
            }
        });
        return await(result);
    }

    /**
     * Collects callbacks in arrival order. The latch counts one per transaction, and a whole-call
     * error drains it so the wait ends at once with the error as the only entry. If the latch does
     * not reach zero within 30 seconds, the test fails.
     */
    private List<Object> process(PCUser user, List<PCTransaction> toConfirm, List<PCTransaction> toDecline) throws Exception {
        List<Object> results = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(toConfirm.size() + toDecline.size());
        processor.process(user, toConfirm, toDecline, new PCMultipleProcessingCallback() {
            @Override
            public void onNextConfirmationResult(PCConfirmationResult result) {
                results.add(result);
                done.countDown();
            }

            @Override
            public void onNextDeclinationResult(PCDeclinationResult result) {
                results.add(result);
                done.countDown();
            }

            @Override
            public void error(PCAbstractError error) {
                results.add(error);
                while (done.getCount() > 0) {
                    done.countDown();
                }
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return results;
    }

    /**
     * Fails the test unless the change reports success.
     */
    private void changePin(String newPin) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        processor.changePIN(newPin, new PCRutokenKeysProcessor.ChangePINCallback() {
            @Override
            public void success() {
                result.complete("changed");
            }

            @Override
            public void error(PCRutokenError error) {
                result.complete(error);
            }
        });
        assertEquals("changed", await(result));
    }

    /**
     * Null once a logged-in session has been handed over, else the error.
     */
    private PCRutokenError openSession() throws Exception {
        CompletableFuture<PCRutokenError> result = new CompletableFuture<>();
        processor.openSession(new PCRutokenKeysProcessor.SessionCallback() {
            @Override
            public void onSessionOpened(ru.rutoken.pkcs11wrapper.main.Pkcs11Session session) {
                // Records the delivering thread so the wrong-PIN test can join it afterwards.
                lastWorker = Thread.currentThread();
                result.complete(null);
            }

            @Override
            public void onError(PCRutokenError error) {
                lastWorker = Thread.currentThread();
                result.complete(error);
            }
        });
        return await(result);
    }

    /**
     * Waits up to 30 seconds, then throws TimeoutException if nothing arrived. Otherwise it runs
     * tasks queued on the main looper, which Robolectric holds until idled.
     */
    private static <T> T await(CompletableFuture<T> result) throws Exception {
        T value = result.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return value;
    }

    /**
     * Concatenates the provider's blocks, which are the bytes a confirmation signature covers.
     */
    private static byte[] data(PCTransaction transaction, PCUser user, long timeStamp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PCDataProvider provider = transaction.toDataProvider(user, timeStamp);
        while (provider.hasMoreData()) {
            out.writeBytes(provider.getNextDataBlock());
        }
        return out.toByteArray();
    }

    /**
     * The signature arrives as hex of DER-encoded ECDSA, the form SHA256withECDSA verification
     * expects.
     */
    private static boolean verifies(PublicKey key, byte[] data, String derHex) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(HexFormat.of().parseHex(derHex));
    }

    /**
     * Checks the error class and then the code. When the type differs, the message shows the
     * actual result.
     */
    private static void assertError(Class<?> type, int code, Object result) {
        assertTrue(String.valueOf(result), type.isInstance(result));
        assertEquals(code, ((PCAbstractError) result).getCode());
    }
}
