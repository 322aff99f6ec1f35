package com.prilaro.mcoin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.prilaro.mcoin.activity.MCoinActivity;
import com.prilaro.mcoin.fragment.ConfirmPaymentDialogFragment;
import com.prilaro.mcoin.fragment.ErrorFragment;
import com.prilaro.mcoin.fragment.mo.MOProductDescriptionFragment;
import com.prilaro.mcoin.fragment.mt.MTGetPasswordFragment;
import com.prilaro.mcoin.fragment.mt.MTGetPhoneNumberFragment;
import com.prilaro.mcoin.fragment.mt.MTProductDescriptionFragment;
import com.prilaro.mcoin.provider.Contract;
import com.prilaro.mcoin.service.CheckTextMessageDeliveryIntentService;
import com.prilaro.mcoin.stubs.BillingApiStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Plays the app's and the device's part around MCoinActivity: starts the billing stand-in, gives
 * the device a SIM, starts the activity through its Builder and runs what it starts. A test rule:
 * the stand-in runs for each test.
 */
public class PaymentHost extends ExternalResource {

    public static final String MO_OPERATOR = "26801";
    public static final String MT_OPERATOR = "26806";

    public final BillingApiStandIn billingApi = new BillingApiStandIn();
    public final Application application = RuntimeEnvironment.getApplication();
    public ActivityController<MCoinActivity> controller;
    public int simState = TelephonyManager.SIM_STATE_READY;

    @Override
    protected void before() throws IOException {
        billingApi.start();
    }

    @Override
    protected void after() {
        billingApi.stop();
    }

    public MCoinActivity start(String networkOperator, String purchaseValue, String partnerPassword) {
        TelephonyManager telephonyManager = application.getSystemService(TelephonyManager.class);
        shadowOf(telephonyManager).setNetworkOperator(networkOperator);
        shadowOf(telephonyManager).setSimState(simState);
        Intent intent = new MCoinActivity.Builder(application, BillingApiStandIn.PRODUCT_ID,
                BillingApiStandIn.PARTNER_ROLE_ID, partnerPassword, "Gems", purchaseValue)
                .setProductDescription("A pack of 100 gems")
                .build();
        controller = Robolectric.buildActivity(MCoinActivity.class, intent).setup();
        return controller.get();
    }

    public MCoinActivity start(String networkOperator) {
        return start(networkOperator, "199", BillingApiStandIn.PARTNER_PASSWORD);
    }

    /**
     * Starts an MO payment and confirms it on the product screen, up to the transaction that the
     * API opens and the text message service that the activity starts for it.
     */
    public String openMoTransaction() {
        start(MO_OPERATOR);
        click(await(MOProductDescriptionFragment.class), R.id.buy_product_button_frame_layout);
        click(dialog(ConfirmPaymentDialogFragment.TAG), R.id.confirm_payment_yes_button_frame_layout);
        await("the text message service", () -> shadowOf(application).peekNextStartedService() != null);
        return transactionId();
    }

    /** Starts an MT payment and goes on to the password screen, with the transaction opened. */
    public MTGetPasswordFragment openMtTransaction() {
        start(MT_OPERATOR);
        click(await(MTProductDescriptionFragment.class), R.id.buy_product_button_frame_layout);
        MTGetPhoneNumberFragment phoneNumber = await(MTGetPhoneNumberFragment.class);
        type(phoneNumber, R.id.phone_number_edit_text, "351912345678");
        click(phoneNumber, R.id.send_phone_number_button_frame_layout);
        return await(MTGetPasswordFragment.class);
    }

    /**
     * Plays the system killing the process and restoring the activity from its saved state: the
     * requests that the API holds back and the services not yet run die with the process.
     */
    public void killAndRestore() {
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        shadowOf(application).clearStartedServices();
        billingApi.release();
        controller = Robolectric.buildActivity(MCoinActivity.class, controller.getIntent()).setup(state);
    }

    /** Lets the main looper and its clock run until the condition holds. */
    public void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Waited in vain for " + what + "; showing " + current());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    /** Waits until the fragment container shows a resumed fragment of the given type. */
    public <T extends Fragment> T await(Class<T> type) {
        await(type.getSimpleName(), () -> type.isInstance(current()) && current().isResumed());
        return type.cast(current());
    }

    /** Waits for the error screen and checks that it shows the given message. */
    public ErrorFragment awaitError(int messageId) {
        ErrorFragment error = await(ErrorFragment.class);
        assertEquals(application.getString(messageId), text(error, R.id.error_text_view));
        return error;
    }

    public Fragment current() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public DialogFragment dialog(String tag) {
        await(tag, () -> {
            Fragment fragment = controller.get().getSupportFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.getView() != null;
        });
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    public boolean isShown(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    public static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    public void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void type(Fragment fragment, int id, String text) {
        ((TextView) fragment.getView().findViewById(id)).setText(text);
    }

    public void back() {
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service that the code started, as the system would. */
    public <T extends Service> T runService(Class<T> type) {
        Intent intent = shadowOf(application).getNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("Expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /**
     * Runs the text message service that the activity started, and waits until it has texted the
     * keyword and recorded that in the workflow row, which it does before any report can come.
     */
    public void runTextMessageService() {
        AtomicBoolean recorded = new AtomicBoolean();
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                recorded.set(true);
            }
        };
        application.getContentResolver().registerContentObserver(Contract.Workflow.CONTENT_URI, true, observer);
        runService(CheckTextMessageDeliveryIntentService.class);
        await("the text message recorded", recorded::get);
        application.getContentResolver().unregisterContentObserver(observer);
    }

    /** Reports the sent text message with the radio's result code. */
    public void reportTextMessage(int resultCode) {
        Intent sent = shadowOf(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent())
                .getSavedIntent();
        application.sendOrderedBroadcast(sent, null, null, null, resultCode, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The transaction id stored in the workflow row of the running activity. */
    public String transactionId() {
        Cursor cursor = application.getContentResolver().query(Contract.Workflow.CONTENT_URI,
                new String[]{"transaction_id"}, "transaction_id IS NOT NULL", null, "_id DESC");
        String transactionId = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return transactionId;
    }

    public int resultCode() {
        return shadowOf(controller.get()).getResultCode();
    }

    public Intent resultIntent() {
        return shadowOf(controller.get()).getResultIntent();
    }

    public boolean isFinishing() {
        return controller.get().isFinishing();
    }
}
