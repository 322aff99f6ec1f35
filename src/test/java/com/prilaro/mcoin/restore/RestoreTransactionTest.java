package com.prilaro.mcoin.restore;

import static org.junit.Assert.assertEquals;

import com.prilaro.mcoin.PaymentHost;
import com.prilaro.mcoin.fragment.mo.MOProductDescriptionFragment;
import com.prilaro.mcoin.restore.RestoreTransaction.State;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the app learns of a transaction later, from the workflow row that a real payment run wrote
 * and the billing API's status.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreTransactionTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own
     * PaymentHost.
     */
    @Rule
    public final PaymentHost mHost = new PaymentHost();

    @Test
    public void answersFromTheStoredRowAndTheApiStatus() {
        String transactionId = mHost.openMoTransaction();

        assertEquals(State.PROCESSING, RestoreTransaction.isTransactionPending(mHost.application, transactionId));
        // An id that was never opened is expected to give FAILED, which keeps it apart from the
        // QUERYING_ERROR of a status query that could not be made.
        assertEquals(State.FAILED, RestoreTransaction.isTransactionPending(mHost.application, "999999"));
        mHost.billingApi.pay(transactionId);
        assertEquals(State.ENDED_SUCCESSFULLY, RestoreTransaction.isTransactionPending(mHost.application, transactionId));
        mHost.billingApi.stop();
        // The stopped server keeps the proxy settings, so the status request fails to connect
        // instead of getting an answer.
        assertEquals(State.QUERYING_ERROR, RestoreTransaction.isTransactionPending(mHost.application, transactionId));
    }

    @Test
    public void anMtTransactionWaitingForItsPasswordIsProcessing() {
        mHost.openMtTransaction();

        assertEquals(State.PROCESSING, RestoreTransaction.isTransactionPending(mHost.application, mHost.transactionId()));
    }

    @Test
    public void anEarlierTransactionIsStillAnsweredAfterANewPaymentStarts() {
        String transactionId = mHost.openMoTransaction();
        mHost.billingApi.pay(transactionId);
        // Tearing the activity down without finishing leaves the paid transaction's workflow row
        // behind, never resumed.
        mHost.controller.pause().stop().destroy();

        // The new payment's start cleans the workflows that were never resumed, and only those.
        mHost.start(PaymentHost.MO_OPERATOR);
        // Waiting for the product description screen makes sure the new payment's start has run
        // before the earlier transaction is queried.
        mHost.await(MOProductDescriptionFragment.class);

        assertEquals(State.ENDED_SUCCESSFULLY, RestoreTransaction.isTransactionPending(mHost.application, transactionId));
    }
}
