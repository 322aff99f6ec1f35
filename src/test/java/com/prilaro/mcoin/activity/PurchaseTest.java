package com.prilaro.mcoin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.View;

import com.prilaro.mcoin.PaymentHost;
import com.prilaro.mcoin.R;
import com.prilaro.mcoin.fragment.ConfirmPaymentDialogFragment;
import com.prilaro.mcoin.fragment.ErrorDialogFragment;
import com.prilaro.mcoin.fragment.ErrorFragment;
import com.prilaro.mcoin.fragment.ProcessingFragment;
import com.prilaro.mcoin.fragment.StopProcessingDialogFragment;
import com.prilaro.mcoin.fragment.mo.MOProductDescriptionFragment;
import com.prilaro.mcoin.fragment.mt.MTGetPasswordFragment;
import com.prilaro.mcoin.fragment.mt.MTGetPhoneNumberFragment;
import com.prilaro.mcoin.fragment.mt.MTProductDescriptionFragment;
import com.prilaro.mcoin.fragment.mt.StopTransactionDialogFragment;
import com.prilaro.mcoin.service.CheckStatusIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MO and MT purchases through MCoinActivity as the app starts it, with their dialogs and errors.
 * The device's part (services, the radio's report on the text message) is played by PaymentHost.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Rule
    public final PaymentHost mHost = new PaymentHost();

    /** From the MO product screen through Yes in the confirm dialog to the text message. */
    private void buyMo() {
        // Returns once the activity has started the text message service; that service has not run
        // yet, so nothing has been texted.
        mHost.openMoTransaction();
        // After this the SmsManager shadow holds the sent message, but the radio's report on it is
        // still owed, so each caller replays one.
        mHost.runTextMessageService();
    }

    /** Types the password into the password screen and confirms it. */
    private void sendPassword(MTGetPasswordFragment password, String clientPassword) {
        mHost.type(password, R.id.password_edit_text, clientPassword);
        // Sending the password only opens the confirm dialog; the Yes click below is what moves on
        // to processing.
        mHost.click(password, R.id.send_client_password_button_frame_layout);
        mHost.click(mHost.dialog(ConfirmPaymentDialogFragment.TAG), R.id.confirm_payment_yes_button_frame_layout);
    }

    /** Runs the status polling of the processing screen and waits for Done to be enabled. */
    private ProcessingFragment poll() {
        // The status service is run only after the screen shows, so the fragment whose Done button
        // is checked is the one on screen.
        ProcessingFragment processing = mHost.await(ProcessingFragment.class);
        // runService fails unless CheckStatusIntentService is the next started service, so any
        // service started earlier must already have been run or cleared.
        mHost.runService(CheckStatusIntentService.class);
        // Done is enabled on failure as well as on success, so callers tell the outcome apart by
        // the status image and the information text.
        mHost.await("Done enabled", () -> processing.getView().findViewById(R.id.done_button_frame_layout).isEnabled());
        return processing;
    }

    @Test
    public void moPurchaseReturnsOkOnceThePaymentIsConfirmed() {
        mHost.start(PaymentHost.MO_OPERATOR);
        MOProductDescriptionFragment product = mHost.await(MOProductDescriptionFragment.class);

        // The description toggles open and shut.
        View description = product.getView().findViewById(R.id.product_description_text_view);
        // await idles the main looper in 50 ms steps, so a height change that takes time can
        // complete before each check.
        mHost.await("the description collapsed", () -> description.getHeight() == 0);
        mHost.click(product, R.id.toggle_product_description_relative_layout);
        mHost.await("the description open", () -> description.getHeight() > 0);
        mHost.click(product, R.id.toggle_product_description_relative_layout);
        mHost.await("the description shut", () -> description.getHeight() == 0);

        // No closes the confirm dialog.
        mHost.click(product, R.id.buy_product_button_frame_layout);
        mHost.click(mHost.dialog(ConfirmPaymentDialogFragment.TAG), R.id.confirm_payment_no_button_frame_layout);
        // isShown idles the looper first, so the dismissal by No has been applied when the tag is
        // looked up.
        assertFalse(mHost.isShown(ConfirmPaymentDialogFragment.TAG));

        mHost.click(product, R.id.buy_product_button_frame_layout);
        mHost.click(mHost.dialog(ConfirmPaymentDialogFragment.TAG), R.id.confirm_payment_yes_button_frame_layout);
        // The service starts only after the API has opened the transaction, so the test waits for
        // it instead of running it straight away.
        mHost.await("the text message service", () -> shadowOf(mHost.application).peekNextStartedService() != null);
        mHost.runTextMessageService();

        String transactionId = mHost.transactionId();
        assertEquals("68800", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The text is PAY followed by the transaction id: an id of 42 would give PAY42.
        assertEquals("PAY" + transactionId, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        // The report comes first and the payment is then marked paid, so the status poll that
        // poll() runs finds it paid.
        mHost.reportTextMessage(Activity.RESULT_OK);
        mHost.billingApi.pay(transactionId);
        ProcessingFragment processing = poll();

        assertEquals(View.VISIBLE, processing.getView().findViewById(R.id.done_status_image_view).getVisibility());
        assertEquals(mHost.application.getString(R.string.mcoin_purchase_done),
                PaymentHost.text(processing, R.id.information_text_view));
        mHost.click(processing, R.id.done_button_frame_layout);
        assertTrue(mHost.isFinishing());
        assertEquals(Activity.RESULT_OK, mHost.resultCode());
        // A successful purchase returns no transaction id; only the timeout and cancel results
        // carry one.
        assertNull(mHost.resultIntent().getStringExtra(MCoinActivity.EXTRA_TRANSACTION_ID));
    }
    @Test
    public void moTextMessageNotSentShowsTheNotSentError() {
        buyMo();
        // A radio error code, here no service, leads to the not-sent error screen rather than to
        // processing.
        mHost.reportTextMessage(SmsManager.RESULT_ERROR_NO_SERVICE);

        mHost.awaitError(R.string.mcoin_mo_not_sent_error);
    }

    @Test
    public void mtPurchaseReturnsOkOnceThePaymentIsConfirmed() {
        MTGetPasswordFragment password = mHost.openMtTransaction();
        // The purchase value 199 is shown as 1,99€, as on the product screen.
        assertEquals("1,99€", PaymentHost.text(password, R.id.price_text_view));

        String transactionId = mHost.transactionId();
        // The API gives the password it issued for this transaction, so the client's check passes.
        sendPassword(password, mHost.billingApi.password(transactionId));
        mHost.await(ProcessingFragment.class);
        mHost.billingApi.pay(transactionId);
        ProcessingFragment processing = poll();

        mHost.click(processing, R.id.done_button_frame_layout);
        assertTrue(mHost.isFinishing());
        assertEquals(Activity.RESULT_OK, mHost.resultCode());
    }

    @Test
    public void mtPurchaseGoesOnWhenTheProcessDiesAtEachRequest() {
        // hold keeps the API from answering, so each killAndRestore below lands while a request is
        // still open; the held requests die with the process and the restored activity has to
        // carry on by itself.
        mHost.billingApi.hold();
        mHost.start(PaymentHost.MT_OPERATOR);
        // Killed while loading, the restored activity must reach the product screen again from its
        // saved state.
        mHost.killAndRestore();
        mHost.click(mHost.await(MTProductDescriptionFragment.class), R.id.buy_product_button_frame_layout);
        MTGetPhoneNumberFragment phoneNumber = mHost.await(MTGetPhoneNumberFragment.class);
        mHost.type(phoneNumber, R.id.phone_number_edit_text, "351912345678");
        // Held again just before the phone number goes out, so the kill falls between opening the
        // transaction and its answer.
        mHost.billingApi.hold();
        mHost.click(phoneNumber, R.id.send_phone_number_button_frame_layout);
        mHost.killAndRestore();

        // The workflow row outlives the kill, which is why the transaction id can still be read
        // here.
        MTGetPasswordFragment password = mHost.await(MTGetPasswordFragment.class);
        String transactionId = mHost.transactionId();
        String clientPassword = mHost.billingApi.password(transactionId);
        mHost.billingApi.hold();
        sendPassword(password, clientPassword);
        mHost.killAndRestore();
        mHost.await(ProcessingFragment.class);
        // killAndRestore clears started services, so the restored processing screen must start its
        // status polling again for poll() to find it.
        mHost.killAndRestore();

        mHost.billingApi.pay(transactionId);
        mHost.click(poll(), R.id.done_button_frame_layout);
        assertEquals(Activity.RESULT_OK, mHost.resultCode());
    }

    @Test
    public void moPurchaseGoesOnWhenTheProcessDiesWhileTheTransactionOpens() {
        mHost.start(PaymentHost.MO_OPERATOR);
        mHost.click(mHost.await(MOProductDescriptionFragment.class), R.id.buy_product_button_frame_layout);
        // Held just before Yes, so the kill comes while the MO transaction is being opened.
        mHost.billingApi.hold();
        mHost.click(mHost.dialog(ConfirmPaymentDialogFragment.TAG), R.id.confirm_payment_yes_button_frame_layout);
        mHost.killAndRestore();

        mHost.await("the text message service", () -> shadowOf(mHost.application).peekNextStartedService() != null);
    }

    @Test
    public void aResultThatComesWhileProcessingIsPausedStillShowsAfterRotation() {
        buyMo();
        // Paused before the report, so the sent result reaches a paused activity and the
        // processing screen appears only on resume.
        mHost.controller.pause();
        mHost.reportTextMessage(Activity.RESULT_OK);
        mHost.controller.resume();
        ProcessingFragment paused = mHost.await(ProcessingFragment.class);
        mHost.billingApi.pay(mHost.transactionId());
        // Paused again while the status service runs, so the final result also arrives while
        // paused; the old fragment is still the one on screen, as there has been no recreate.
        mHost.controller.pause();
        mHost.runService(CheckStatusIntentService.class);
        mHost.await("Done enabled", () -> paused.getView().findViewById(R.id.done_button_frame_layout).isEnabled());
        mHost.controller.resume();

        // recreate rebuilds the activity without running the service again, so the enabled Done
        // button must come back from the saved state.
        mHost.controller.recreate();
        ProcessingFragment processing = mHost.await(ProcessingFragment.class);
        assertTrue(processing.getView().findViewById(R.id.done_button_frame_layout).isEnabled());
        mHost.click(processing, R.id.done_button_frame_layout);
        assertEquals(Activity.RESULT_OK, mHost.resultCode());
    }

    @Test
    public void failedPollingReturnsTimeoutWithTheTransactionId() {
        buyMo();
        mHost.reportTextMessage(Activity.RESULT_OK);
        mHost.await(ProcessingFragment.class);
        // With the API stopped, the status poll fails and the screen shows the error state.
        mHost.billingApi.stop();
        ProcessingFragment processing = poll();

        assertEquals(View.VISIBLE, processing.getView().findViewById(R.id.error_status_image_view).getVisibility());
        assertEquals(mHost.application.getString(R.string.mcoin_purchase_error),
                PaymentHost.text(processing, R.id.information_text_view));
        mHost.click(processing, R.id.done_button_frame_layout);
        assertEquals(MCoinActivity.RESULT_TIMEOUT_ON_PROCESSING, mHost.resultCode());
        // The timeout result must carry the same transaction id that the workflow row holds.
        assertEquals(mHost.transactionId(), mHost.resultIntent().getStringExtra(MCoinActivity.EXTRA_TRANSACTION_ID));
    }

    @Test
    public void backOnThePasswordScreenAsksBeforeGoingBack() {
        mHost.openMtTransaction();

        // Back on the password screen opens the stop-transaction dialog instead of leaving, and No
        // keeps the screen.
        mHost.back();
        mHost.click(mHost.dialog(StopTransactionDialogFragment.TAG), R.id.confirm_stop_transaction_no_button_frame_layout);
        assertFalse(mHost.isShown(StopTransactionDialogFragment.TAG));
        assertTrue(mHost.current() instanceof MTGetPasswordFragment);

        mHost.back();
        // Yes goes back one step, to the phone number screen, not out of the activity.
        mHost.click(mHost.dialog(StopTransactionDialogFragment.TAG), R.id.confirm_stop_transaction_yes_button_frame_layout);
        mHost.await(MTGetPhoneNumberFragment.class);
    }

    @Test
    public void backOnTheProcessingScreenAsksBeforeCancelling() {
        buyMo();
        mHost.reportTextMessage(Activity.RESULT_OK);
        mHost.await(ProcessingFragment.class);

        mHost.back();
        mHost.click(mHost.dialog(StopProcessingDialogFragment.TAG), R.id.confirm_stop_processing_no_button_frame_layout);
        assertFalse(mHost.isShown(StopProcessingDialogFragment.TAG));
        // No in the stop-processing dialog neither finishes the activity nor changes the screen.
        assertFalse(mHost.isFinishing());
        assertTrue(mHost.current() instanceof ProcessingFragment);

        mHost.back();
        mHost.click(mHost.dialog(StopProcessingDialogFragment.TAG), R.id.confirm_stop_processing_yes_button_frame_layout);
        assertTrue(mHost.isFinishing());
        assertEquals(MCoinActivity.RESULT_CANCELLED_ON_PROCESSING, mHost.resultCode());
        assertEquals(mHost.transactionId(), mHost.resultIntent().getStringExtra(MCoinActivity.EXTRA_TRANSACTION_ID));
    }

    /** Clicks with no network, expects the no-internet dialog, closes it and checks nothing moved on. */
    private void clickWithoutNetwork(Fragment fragment, int id) {
        ConnectivityManager connectivityManager = mHost.application.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be put back at the end, as later steps in the same
        // test need it.
        android.net.NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // A null active network is what NetworkUtils.isNetworkAvailable treats as no network.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        Fragment before = mHost.current();

        mHost.click(fragment, id);
        DialogFragment error = mHost.dialog(ErrorDialogFragment.TAG);
        assertEquals(mHost.application.getString(R.string.mcoin_no_internet_connection),
                PaymentHost.text(error, R.id.message_text_view));
        mHost.click(error, R.id.ok_button_frame_layout);
        assertFalse(mHost.isShown(ErrorDialogFragment.TAG));
        // The same fragment instance shows that the click did not move to another screen.
        assertEquals(before, mHost.current());

        shadowOf(connectivityManager).setActiveNetworkInfo(network);
    }

    @Test
    public void withoutNetworkEachStepShowsTheNoInternetDialogAndStays() {
        mHost.start(PaymentHost.MT_OPERATOR);
        MTProductDescriptionFragment product = mHost.await(MTProductDescriptionFragment.class);
        // Each step is tried offline first and then again online, reusing the fragment that the
        // helper has shown is still current.
        clickWithoutNetwork(product, R.id.buy_product_button_frame_layout);

        mHost.click(product, R.id.buy_product_button_frame_layout);
        MTGetPhoneNumberFragment phoneNumber = mHost.await(MTGetPhoneNumberFragment.class);
        mHost.type(phoneNumber, R.id.phone_number_edit_text, "351912345678");
        clickWithoutNetwork(phoneNumber, R.id.send_phone_number_button_frame_layout);
        // No transaction id proves that the offline phone number step opened no transaction.
        assertNull(mHost.transactionId());

        mHost.click(phoneNumber, R.id.send_phone_number_button_frame_layout);
        MTGetPasswordFragment password = mHost.await(MTGetPasswordFragment.class);
        clickWithoutNetwork(password, R.id.send_client_password_button_frame_layout);
        // Offline, sending the password shows the no-internet dialog instead of the confirm
        // dialog.
        assertFalse(mHost.isShown(ConfirmPaymentDialogFragment.TAG));

        mHost.click(password, R.id.send_client_password_button_frame_layout);
        clickWithoutNetwork(mHost.dialog(ConfirmPaymentDialogFragment.TAG), R.id.confirm_payment_yes_button_frame_layout);
        // Offline, Yes leaves the confirm dialog open rather than dismissing it.
        assertTrue(mHost.isShown(ConfirmPaymentDialogFragment.TAG));
    }

    @Test
    public void mtErrorsShowTheirTextAndRetryGoesBackToTheStepsScreen() {
        mHost.start(PaymentHost.MT_OPERATOR);
        mHost.click(mHost.await(MTProductDescriptionFragment.class), R.id.buy_product_button_frame_layout);

        // No phone number: the API answers with the invalid-destination code.
        mHost.click(mHost.await(MTGetPhoneNumberFragment.class), R.id.send_phone_number_button_frame_layout);
        ErrorFragment error = mHost.awaitError(R.string.mcoin_error_code_invalid_destination);
        // Retry on an MT error returns to the screen of the step that failed, here the phone
        // number screen.
        mHost.click(error, R.id.retry_button_frame_layout);

        MTGetPhoneNumberFragment phoneNumber = mHost.await(MTGetPhoneNumberFragment.class);
        mHost.type(phoneNumber, R.id.phone_number_edit_text, "351912345678");
        mHost.click(phoneNumber, R.id.send_phone_number_button_frame_layout);

        // A wrong password passes the confirm dialog and fails at the API with the
        // invalid-client-password code.
        sendPassword(mHost.await(MTGetPasswordFragment.class), "wrong");
        error = mHost.awaitError(R.string.mcoin_error_code_invalid_client_password);
        mHost.click(error, R.id.retry_button_frame_layout);
        mHost.await(MTGetPasswordFragment.class);
    }

    @Test
    public void moTransportErrorShowsTheGenericErrorAndRetryGoesBackToTheProductScreen() {
        mHost.start(PaymentHost.MO_OPERATOR);
        MOProductDescriptionFragment product = mHost.await(MOProductDescriptionFragment.class);
        // The API is stopped only after loading, so only the transaction request fails, at the
        // transport level rather than with an API code.
        mHost.billingApi.stop();
        mHost.click(product, R.id.buy_product_button_frame_layout);
        mHost.click(mHost.dialog(ConfirmPaymentDialogFragment.TAG), R.id.confirm_payment_yes_button_frame_layout);

        ErrorFragment error = mHost.awaitError(R.string.mcoin_generic_error);
        mHost.click(error, R.id.retry_button_frame_layout);
        // For MO, retry returns to the product screen, where the confirm dialog that failed was
        // opened.
        mHost.await(MOProductDescriptionFragment.class);
    }

    @Test
    public void textMessageSentWhilePausedShowsProcessingOnResume() {
        buyMo();
        mHost.controller.pause();
        mHost.reportTextMessage(Activity.RESULT_OK);
        // While the activity is paused the screen does not change; the report takes effect only on
        // resume.
        assertFalse(mHost.current() instanceof ProcessingFragment);

        mHost.controller.resume();
        mHost.await(ProcessingFragment.class);
    }

    @Test
    public void textMessageNotSentWhilePausedShowsTheErrorOnResume() {
        buyMo();
        mHost.controller.pause();
        // Radio off, like no service, gives the not-sent error, here shown only once the activity
        // resumes.
        mHost.reportTextMessage(SmsManager.RESULT_ERROR_RADIO_OFF);

        mHost.controller.resume();
        mHost.awaitError(R.string.mcoin_mo_not_sent_error);
    }
}
