/*
 * Runs one session in order, and each step waits on a latch before the next begins. The steps are
 * init, the listener, PIN and password, key registration, a mixed process call, renewal, a PIN
 * change, a second key request, and finish. Results and errors are printed rather than asserted,
 * so the run passes whatever the token answers. A step still unanswered after 30 seconds simply
 * lets the next one start.
 */
package tech.brisavik.nfc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tech.brisavik.sdk.v5.ByteConverter;
import tech.brisavik.sdk.v5.PCConfirmationResult;
import tech.brisavik.sdk.v5.PCDeclinationResult;
import tech.brisavik.sdk.v5.PCRenewRequest;
import tech.brisavik.sdk.v5.PCTransaction;
import tech.brisavik.sdk.v5.PCUser;
import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCGetPublicKeyCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleProcessingCallback;
import tech.brisavik.sdk.v5.utils.PCRenewRequestCallback;

/**
 * Plays the host app: registers a user's key on the card, confirms and declines transactions, renews
 * the key and changes the PIN, printing what comes back. Run with mvn -B test -Dtest=RutokenExample.
 */
@RunWith(RobolectricTestRunner.class)
public class RutokenExample {

    private static final String PIN = "12345678";
    private static final String NEW_PIN = "87651234";

    @Test
    public void run() throws Exception {
        PCRutokenKeysProcessor processor = PCRutokenKeysProcessor.getInstance();
        System.out.println("init: " + processor.init(RuntimeEnvironment.getApplication()));
        processor.setSlotEventListener(new PCRutokenKeysProcessor.SlotEventListener() {
            @Override
            public void onSlotDiscovered() {
                System.out.println("listener: card discovered");
            }

            @Override
            public void onWorkFinished() {
                System.out.println("listener: work finished");
            }
        });

        processor.submitPin(PIN);
        // The token password matches the user's password string, which process needs before a
        // confirmation can go through.
        processor.setPassword("example-password");
        // The alias includes the current time so each run registers a new key. The user expires
        // one day (86400000 ms) later.
        PCUser user = new PCUser("Alice", "example-" + System.currentTimeMillis(), 0,
                new Date(System.currentTimeMillis() + 86400000L), "example-password", "alice-secret".getBytes());
        PCTransaction first = new PCTransaction("tx-1", "Pay 100 to Bob");
        PCTransaction second = new PCTransaction("tx-2", "Pay 250 to Carol");
        PCTransaction third = new PCTransaction("tx-3", "Pay 999 to Mallory");

        // Registers the key and stores the password before process, which needs both on the token.
        getPublicKey(processor, user);

        // One count per transaction, two confirmations and one declination. A whole-call error
        // drains the latch so the wait returns at once.
        CountDownLatch processed = new CountDownLatch(3);
        processor.process(user, List.of(first, second), List.of(third), new PCMultipleProcessingCallback() {
            @Override
            public void onNextConfirmationResult(PCConfirmationResult result) {
                // A per-transaction error travels inside the result, so the confirmation is read
                // only when getError is null.
                System.out.println("confirmed " + result.getTransaction().getTransactionId() + ": "
                        + (result.getError() != null ? result.getError()
                        : "code " + result.getConfirmation().getConfirmCode() + ", signature " + result.getConfirmation().getSignature()));
                processed.countDown();
            }

            @Override
            public void onNextDeclinationResult(PCDeclinationResult result) {
                System.out.println("declined " + result.getTransaction().getTransactionId() + ": "
                        + (result.getError() != null ? result.getError() : "code " + result.getDeclination().getDeclineCode()));
                processed.countDown();
            }

            @Override
            public void error(PCAbstractError error) {
                System.out.println("process: " + error);
                while (processed.getCount() > 0) {
                    processed.countDown();
                }
            }
        });
        await(processed);

        CountDownLatch renewed = new CountDownLatch(1);
        // Renews against the first transaction and names the new key the old alias plus -renewed.
        processor.renew(user, first, user.getExternalKeyAlias() + "-renewed", new PCRenewRequestCallback() {
            @Override
            public void success(PCRenewRequest request) {
                System.out.println("renew: hmac " + request.getHmac() + "\n  signature " + request.getSignature()
                        + "\n  activation code " + request.getActivationCode()
                        + "\n  new public key " + ByteConverter.byteToHex(request.getNewPublicKey())
                        + "\n  new public key signature " + request.getNewPublicKeySignature());
                renewed.countDown();
            }

            @Override
            public void error(PCAbstractError error) {
                System.out.println("renew: " + error);
                renewed.countDown();
            }
        });
        await(renewed);

        changePin(processor, NEW_PIN);
        // Runs after the PIN change, so this login uses NEW_PIN.
        getPublicKey(processor, user);

        processor.finish();
        System.out.println("finished");
    }

    /**
     * Each helper blocks on its own latch, which both success and error count down, so the run
     * moves on either way.
     */
    private static void getPublicKey(PCRutokenKeysProcessor processor, PCUser user) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        processor.getPublicKey(user, new PCGetPublicKeyCallback() {
            @Override
            public void success(byte[] publicKey) {
                System.out.println("public key: " + ByteConverter.byteToHex(publicKey));
                done.countDown();
            }

            @Override
            public void error(PCAbstractError error) {
                System.out.println("public key: " + error);
                done.countDown();
            }
        });
        await(done);
    }

    private static void changePin(PCRutokenKeysProcessor processor, String newPin) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        processor.changePIN(newPin, new PCRutokenKeysProcessor.ChangePINCallback() {
            @Override
            public void success() {
                System.out.println("PIN changed to " + newPin);
                done.countDown();
            }

            @Override
            public void error(PCRutokenError error) {
                System.out.println("change PIN: " + error);
                done.countDown();
            }
        });
        await(done);
    }

    /**
     * The result of await is not checked, so a step that times out is passed over. Idling the main
     * looper then runs any callbacks posted there.
     */
    private static void await(CountDownLatch done) throws InterruptedException {
        done.await(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
