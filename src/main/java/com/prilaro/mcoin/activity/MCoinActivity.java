/*
 * Runs a purchase flow inside one activity, with each step recorded in a workflow row of a content
 * provider. onCreate stores the caller's product and partner data, plus operator and country ids
 * derived from the SIM's MCC/MNC, in a new row; every later step reads or updates that row through
 * mCurrentWorkflowId. Fragments report back through the listener interfaces this class implements.
 * Server results pick either the MO branch (a device message whose delivery is watched by a
 * service and reported back by local broadcast) or the MT branch (phone number, then client
 * password). The screens replace one another in one container, and the flow ends with finish() and
 * a result code.
 */
package com.prilaro.mcoin.activity;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.prilaro.mcoin.R;
import com.prilaro.mcoin.extra.Extra;
import com.prilaro.mcoin.fragment.ConfirmPaymentDialogFragment;
import com.prilaro.mcoin.fragment.ErrorDialogFragment;
import com.prilaro.mcoin.fragment.ErrorFragment;
import com.prilaro.mcoin.fragment.LoadingFragment;
import com.prilaro.mcoin.fragment.ProcessingFragment;
import com.prilaro.mcoin.fragment.StopProcessingDialogFragment;
import com.prilaro.mcoin.fragment.base.BaseRequestFragment;
import com.prilaro.mcoin.fragment.base.CustomAnimationFragment;
import com.prilaro.mcoin.fragment.mo.MOProductDescriptionFragment;
import com.prilaro.mcoin.fragment.mo.MOSendMessageFragment;
import com.prilaro.mcoin.fragment.mt.MTGetPasswordFragment;
import com.prilaro.mcoin.fragment.mt.MTGetPhoneNumberFragment;
import com.prilaro.mcoin.fragment.mt.MTProductDescriptionFragment;
import com.prilaro.mcoin.fragment.mt.MTSendPasswordFragment;
import com.prilaro.mcoin.fragment.mt.MTSendPhoneNumberFragment;
import com.prilaro.mcoin.fragment.mt.StopTransactionDialogFragment;
import com.prilaro.mcoin.provider.Contract.ClientPasswordCheckId;
import com.prilaro.mcoin.provider.Contract.DirectionId;
import com.prilaro.mcoin.provider.Contract.Workflow;
import com.prilaro.mcoin.provider.Contract.WorkflowStateId;
import com.prilaro.mcoin.request.ServerRequestCode;
import com.prilaro.mcoin.request.response.ApiResponseErrorCode;
import com.prilaro.mcoin.request.response.CheckClientPasswordResponseWrapper;
import com.prilaro.mcoin.request.response.GetStatusResponseWrapper;
import com.prilaro.mcoin.request.response.TransactionMechanicResponseWrapper;
import com.prilaro.mcoin.service.CheckTextMessageDeliveryIntentService;
import com.prilaro.mcoin.utils.FragmentTransactionUtils;
import com.prilaro.mcoin.utils.NetworkUtils;
import com.prilaro.mcoin.utils.OperatorCountryMapperUtils;
import com.prilaro.mcoin.utils.TelephonyUtils;

/**
 * Each implemented listener is one screen's or dialog's callback; the activity holds all
 * navigation, and fragments only receive the workflow id.
 */
public class MCoinActivity extends FragmentActivity
        implements
        BaseRequestFragment.OnServerRequestListener,
        MTProductDescriptionFragment.OnBuyProductListener,
        MOProductDescriptionFragment.OnBuyProductListener,
        MTGetPhoneNumberFragment.OnSendDestinationPhoneNumberClickListener,
        MTGetPasswordFragment.OnSendClientPasswordClickListener,
        ConfirmPaymentDialogFragment.ConfirmPaymentOnClickListener,
        ErrorFragment.OnRetryListener,
        ProcessingFragment.DoneButtonOnClickListener,
        StopTransactionDialogFragment.StopTransactionOnClickListener,
        StopProcessingDialogFragment.StopProcessingOnClickListener {

    private final static String TAG = MCoinActivity.class.getSimpleName();

    public static final int REQUEST_CODE = 1;
    /**
     * Result codes besides RESULT_OK: cancelling from the processing screen gives
     * RESULT_CANCELLED_ON_PROCESSING, and a Done click on an unfinished transaction gives
     * RESULT_TIMEOUT_ON_PROCESSING.
     */
    public static final int RESULT_CANCELLED_ON_PROCESSING = 2;
    public static final int RESULT_TIMEOUT_ON_PROCESSING = 3;
    /**
     * Key under which the workflow's transaction id is returned with both non-OK result codes.
     */
    public static final String EXTRA_TRANSACTION_ID = "com.prilaro.mcoin.extra.TRANSACTION_ID";

    /**
     * Row id of the current workflow, used by every query and update as
     * ContentUris.withAppendedId(Workflow.CONTENT_URI, id). It is set from the insert in onCreate
     * on a fresh start and restored in onRestoreInstanceState after recreation; getLong's default
     * gives 0 if it was never saved.
     */
    private long mCurrentWorkflowId;

    /**
     * Only reached through Builder.build(); the extras are read back with getString in onCreate,
     * and description and client id are null when their setters were not called.
     */
    private static Intent newIntent(Context context, String productId, String partnerRoleId, String partnerPassword,
                                    String productDescription, String productName, String purchaseValue,
                                    String clientId) {
        Intent intent = new Intent(context, MCoinActivity.class);
        intent.putExtra(Extra.PRODUCT_ID, productId);
        intent.putExtra(Extra.PARTNER_ROLE_ID, partnerRoleId);
        intent.putExtra(Extra.PARTNER_PASSWORD, partnerPassword);
        intent.putExtra(Extra.PRODUCT_DESCRIPTION, productDescription);
        intent.putExtra(Extra.PRODUCT_NAME, productName);
        intent.putExtra(Extra.PURCHASE_VALUE, purchaseValue);
        intent.putExtra(Extra.CLIENT_ID, clientId);
        return intent;
    }

    /**
     * The MO branch uses the same confirmation dialog as the MT branch; onPositiveClick chooses
     * the next screen from the direction stored in the row, which for MO leads to
     * MOSendMessageFragment.
     */
    @Override
    public void onMOBuyProductButtonClicked() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ConfirmPaymentDialogFragment confirmPaymentDialogFragment = ConfirmPaymentDialogFragment.newInstance();
        confirmPaymentDialogFragment.show(fragmentManager, ConfirmPaymentDialogFragment.TAG);
    }

    @Override
    public void onMTBuyProductButtonClicked() {
        // When offline, only the error dialog appears and the description screen stays in place.
        if (checkNetworkConnection()) {
            FragmentTransactionUtils.slideToHierarchy(this, R.id.fragment_container,
                    MTGetPhoneNumberFragment.newInstance(mCurrentWorkflowId), true, false);
        }
    }

    @Override
    public void onSendDestinationPhoneNumberClick(String destinationPhoneNumber) {
        if (checkNetworkConnection()) {
            // The number is written to the row first, because MTSendPhoneNumberFragment receives
            // only the workflow id, so the row is the only way this value reaches it.
            ContentValues contentValues = new ContentValues();
            contentValues.put(Workflow.DESTINATION_PHONE_NUMBER, destinationPhoneNumber);
            contentValues.put(Workflow.UPDATE_TIMESTAMP, System.currentTimeMillis());
            getContentResolver().update(ContentUris.withAppendedId(Workflow.CONTENT_URI, mCurrentWorkflowId),
                    contentValues, null, null);

            FragmentTransactionUtils.fadeToHierarchy(this, R.id.fragment_container,
                    MTSendPhoneNumberFragment.newInstance(mCurrentWorkflowId));
        }
    }

    @Override
    public void onRetry(long currentWorkflowId) {
        // Retry goes through this class's back handling, so the outcome depends on which fragment
        // is current, as decided in onBackPressed.
        onBackPressed();
    }

    @Override
    public void onSendClientPasswordClick(String clientPassword) {
        if (checkNetworkConnection()) {
            ContentValues contentValues = new ContentValues();
            // The password is saved before the confirmation dialog opens; confirming then shows
            // MTSendPasswordFragment, which gets only the workflow id.
            contentValues.put(Workflow.CLIENT_PASSWORD, clientPassword);
            contentValues.put(Workflow.UPDATE_TIMESTAMP, System.currentTimeMillis());
            getContentResolver().update(ContentUris.withAppendedId(Workflow.CONTENT_URI,
                    mCurrentWorkflowId), contentValues, null, null);

            FragmentManager fragmentManager = getSupportFragmentManager();
            ConfirmPaymentDialogFragment confirmPaymentDialogFragment = ConfirmPaymentDialogFragment.newInstance();
            confirmPaymentDialogFragment.show(fragmentManager, ConfirmPaymentDialogFragment.TAG);
        }
    }

    /**
     * Shared guard for steps that need the network: when none is available it shows an error
     * dialog and returns false, and callers skip their step.
     */
    private boolean checkNetworkConnection() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(R.string.mcoin_error_header,
                    R.string.mcoin_no_internet_connection);
            errorDialogFragment.show(fragmentManager, ErrorDialogFragment.TAG);

            return false;
        }

        return true;
    }

    @Override
    public void onPositiveClick(DialogFragment dialogFragment) {
        // The dialog is dismissed only after the network check passes, so when offline the error
        // dialog opens over a confirmation that stays open for another try.
        if (checkNetworkConnection()) {
            dialogFragment.dismiss();

            // Direction stays unknown (2) when the workflow has none stored; then nothing happens.
            int transactionType = DirectionId.UNDETERMINED;
            Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(Workflow.CONTENT_URI,
                            mCurrentWorkflowId),
                    new String[]{Workflow.DIRECTION_ID},
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
                transactionType = cursor.getInt(
                        cursor.getColumnIndex(Workflow.DIRECTION_ID));
            }
            cursor.close();

            // DIRECTION_ID was written when CHECK_TRANSACTION_MECHANIC succeeded, so this step
            // depends on that response having been handled for this workflow.
            switch (transactionType) {
                case DirectionId.MO:
                    FragmentTransactionUtils.fadeToHierarchy(this, R.id.fragment_container,
                            MOSendMessageFragment.newInstance(mCurrentWorkflowId));
                    break;
                case DirectionId.MT:
                    FragmentTransactionUtils.fadeToHierarchy(this, R.id.fragment_container,
                            MTSendPasswordFragment.newInstance(mCurrentWorkflowId));
                    break;
            }
        }
    }

    @Override
    public void onNegativeClick(DialogFragment dialogFragment) {
        // Declining only closes the dialog; the current screen and the stored row are left as they
        // were.
        dialogFragment.dismiss();
    }

    @Override
    public void onDoneButtonClick(boolean didTransactionEnd) {
        // Stays null when no row matches the id, and is then put into the result as null.
        String transactionId = null;
        Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(Workflow.CONTENT_URI,
                        mCurrentWorkflowId),
                new String[]{Workflow.TRANSACTION_ID},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            transactionId = cursor.getString(cursor.getColumnIndex(Workflow.TRANSACTION_ID));
        }
        cursor.close();

        // The launching intent is reused as the result data, so every extra the caller supplied is
        // sent back along with the result.
        Intent intent = getIntent();
        // A finished transaction returns RESULT_OK with no transaction id added; otherwise the id
        // and RESULT_TIMEOUT_ON_PROCESSING are returned.
        if (didTransactionEnd) {
            setResult(RESULT_OK, intent);
        } else {
            intent.putExtra(EXTRA_TRANSACTION_ID, transactionId);
            setResult(RESULT_TIMEOUT_ON_PROCESSING, intent);
        }

        finish();
    }

    @Override
    public void onStopTransactionPositiveClick(DialogFragment dialogFragment) {
        dialogFragment.dismiss();
        // Calls the superclass directly so this class's onBackPressed, which opened this dialog
        // from MTGetPasswordFragment, is not run again and the default back step happens.
        super.onBackPressed();
    }

    @Override
    public void onStopTransactionNegativeClick(DialogFragment dialogFragment) {
        dialogFragment.dismiss();
    }

    @Override
    public void onStopProcessingPositiveClick(DialogFragment dialogFragment) {
        // The result is set and the activity finished only when the row exists; with no row,
        // nothing here changes and the dialog is not dismissed.
        Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(Workflow.CONTENT_URI,
                        mCurrentWorkflowId),
                new String[]{Workflow.TRANSACTION_ID},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            Intent intent = getIntent();
            intent.putExtra(EXTRA_TRANSACTION_ID,
                    cursor.getString(cursor.getColumnIndex(Workflow.TRANSACTION_ID)));
            setResult(RESULT_CANCELLED_ON_PROCESSING, intent);
            finish();
        }
        cursor.close();
    }

    @Override
    public void onStopProcessingNegativeClick(DialogFragment dialogFragment) {
        dialogFragment.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // Sets the window to fill the screen in both directions, whatever size the theme would
        // otherwise give it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Only on first creation. After recreation, the FragmentManager restores the screens and
        // onRestoreInstanceState restores the id, so no second row is inserted.
        if (savedInstanceState == null) {
            // Launch data comes from Builder.build(), and the insert below copies it into the row
            // so later steps need only the workflow id.
            Bundle extras = getIntent().getExtras();

            // This code cleans the useless workflows in the database in order to keep it clean.
            // Since the last creation of a workflow, imagine that the user has killed the process
            // somehow (remove from recents, or something like that). When this workflow is needed
            // again, data will be specified again (client id, amount, currency and so on). So,
            // cleaning old, useless workflows makes sense here.
            getContentResolver().delete(Workflow.CONTENT_URI,
                    "workflow_state_id=?",
                    new String[]{String.valueOf(WorkflowStateId.NONE)});

            // Saving all information provided by the developer into the current workflow object.
            String countryMcc = TelephonyUtils.getMcc(this);
            // Both codes are read once and reused below: the operator id is mapped from MCC and
            // MNC, and the country id from the MCC alone.
            String operatorMnc = TelephonyUtils.getMnc(this);

            ContentValues contentValues = new ContentValues();
            contentValues.put(Workflow.CLIENT_ID, extras.getString(Extra.CLIENT_ID));
            contentValues.put(Workflow.PARTNER_ROLE_ID, extras.getString(Extra.PARTNER_ROLE_ID));
            contentValues.put(Workflow.PARTNER_PASSWORD, extras.getString(Extra.PARTNER_PASSWORD));
            contentValues.put(Workflow.PRODUCT_DESCRIPTION, extras.getString(Extra.PRODUCT_DESCRIPTION));
            contentValues.put(Workflow.PRODUCT_NAME, extras.getString(Extra.PRODUCT_NAME));
            contentValues.put(Workflow.PURCHASE_VALUE, extras.getString(Extra.PURCHASE_VALUE));
            contentValues.put(Workflow.PRODUCT_ID, extras.getString(Extra.PRODUCT_ID));
            contentValues.put(Workflow.COUNTRY_MCC, countryMcc);
            contentValues.put(Workflow.OPERATOR_MNC, operatorMnc);
            contentValues.put(Workflow.OPERATOR_ID, OperatorCountryMapperUtils.getOperatorId(this, countryMcc, operatorMnc));
            contentValues.put(Workflow.COUNTRY_ID, OperatorCountryMapperUtils.getCountryId(this, countryMcc));
            contentValues.put(Workflow.UPDATE_TIMESTAMP, System.currentTimeMillis());
            // A new row starts in WorkflowStateId.NONE, the state the delete above removes, so a
            // row abandoned in that state is cleared at the next fresh launch.
            contentValues.put(Workflow.WORKFLOW_STATE_ID, WorkflowStateId.NONE);

            // parseId takes the trailing number of the returned row URI; a URI ending in /42 gives
            // workflow id 42.
            mCurrentWorkflowId = ContentUris.parseId(
                    getContentResolver().insert(Workflow.CONTENT_URI,
                            contentValues));

            // LoadingFragment is the first screen and, like every later fragment, gets only the
            // workflow id.
            FragmentTransactionUtils.fadeToHierarchy(this, R.id.fragment_container,
                    LoadingFragment.newInstance(mCurrentWorkflowId));
        }
    }

    @Override
    public void onServerRequestEndedWithError(ServerRequestCode requestCode,
                                              VolleyError volleyError) {
        // A switch with only a default branch, so every request code leads to the same generic
        // error screen.
        switch (requestCode) {
            // Volley errors are handled the same way for all endpoints.
            default:
                FragmentTransactionUtils.slideToHierarchy(this,
                        R.id.fragment_container,
                        ErrorFragment.newInstance(mCurrentWorkflowId, getString(R.string.mcoin_generic_error)),
                        true,
                        true);
                break;
        }
    }

    @Override
    public void onServerRequestEndedWithError(ServerRequestCode requestCode,
                                              ApiResponseErrorCode apiResponseErrorCode) {
        // As above, every request code is handled alike; the message is the description the error
        // code gives for this context.
        switch (requestCode) {
            // API response errors are handled the same way for all endpoints.
            default:
                FragmentTransactionUtils.slideToHierarchy(this,
                        R.id.fragment_container,
                        ErrorFragment.newInstance(mCurrentWorkflowId,
                                apiResponseErrorCode.getDescription(this)));
                break;
        }
    }

    @Override
    public void onServerRequestEndedWithSuccess(ServerRequestCode requestCode, String json) {
        // The timestamp is prepared up front but written only in branches that also set a column;
        // the OPEN_TRANSACTION_MECHANIC and CHECK_STATUS branches do not write it.
        ContentValues contentValues = new ContentValues();
        contentValues.put(Workflow.UPDATE_TIMESTAMP, System.currentTimeMillis());

        switch (requestCode) {
            case OPEN_TRANSACTION_MECHANIC:
                FragmentTransactionUtils.slideToHierarchy(this,
                        R.id.fragment_container,
                        MTGetPasswordFragment.newInstance(mCurrentWorkflowId));
                break;
            case CHECK_TRANSACTION_MECHANIC:
                // The direction arrives as a string and is parsed to an int. A value other than MO
                // or MT stores nothing and leaves the screen unchanged.
                TransactionMechanicResponseWrapper transactionResponseWrapper = new TransactionMechanicResponseWrapper(json);
                switch (Integer.parseInt(transactionResponseWrapper.getDirection())) {
                    case DirectionId.MO:
                        // This stored direction is what onPositiveClick reads later to choose
                        // between MOSendMessageFragment and MTSendPasswordFragment.
                        contentValues.put(Workflow.DIRECTION_ID, DirectionId.MO);
                        getContentResolver().update(ContentUris.withAppendedId(Workflow.CONTENT_URI,
                                mCurrentWorkflowId), contentValues, null, null);

                        FragmentTransactionUtils.slideToHierarchy(this, R.id.fragment_container,
                                MOProductDescriptionFragment.newInstance(mCurrentWorkflowId), false, true);
                        break;
                    case DirectionId.MT:
                        contentValues.put(Workflow.DIRECTION_ID, DirectionId.MT);
                        getContentResolver().update(ContentUris.withAppendedId(Workflow.CONTENT_URI,
                                mCurrentWorkflowId), contentValues, null, null);

                        FragmentTransactionUtils.slideToHierarchy(this, R.id.fragment_container,
                                MTProductDescriptionFragment.newInstance(mCurrentWorkflowId), false, true);
                        break;
                }
                break;
            case CHECK_CLIENT_PASSWORD:
                CheckClientPasswordResponseWrapper passwordResponseWrapper = new CheckClientPasswordResponseWrapper(json);
                // Only the VALIDATED check moves the flow on to the processing screen; any other
                // value stores nothing and keeps the current screen.
                switch (Integer.parseInt(passwordResponseWrapper.getCheck())) {
                    case ClientPasswordCheckId.VALIDATED:
                        contentValues.put(Workflow.CLIENT_PASSWORD_CHECK_ID, ClientPasswordCheckId.VALIDATED);
                        getContentResolver().update(ContentUris.withAppendedId(Workflow.CONTENT_URI,
                                mCurrentWorkflowId), contentValues, null, null);

                        FragmentTransactionUtils.slideToHierarchy(this,
                                R.id.fragment_container,
                                ProcessingFragment.newInstance(mCurrentWorkflowId));
                        break;
                }
                break;
            case CHECK_STATUS:
                // The status response is parsed as MO billing. Its large account and keyword go to
                // the delivery-check service together with the workflow id.
                GetStatusResponseWrapper statusResponseWrapper =
                        new GetStatusResponseWrapper(json, GetStatusResponseWrapper.BillingType.MO);

                Intent smsIntent = new Intent(this, CheckTextMessageDeliveryIntentService.class);
                smsIntent.putExtra(Extra.LARGE_ACCOUNT, statusResponseWrapper.getLargeAccount());
                smsIntent.putExtra(Extra.KEYWORD, statusResponseWrapper.getKeyword());
                smsIntent.putExtra(Extra.CURRENT_WORKFLOW_ID, mCurrentWorkflowId);
                // The service's outcome comes back as one of the two local broadcasts handled by
                // mBroadcastReceiver, which is registered only between onResume and onPause.
                startService(smsIntent);

                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved under the same key the delivery service receives it with; restored in
        // onRestoreInstanceState.
        savedInstanceState.putLong(Extra.CURRENT_WORKFLOW_ID, mCurrentWorkflowId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onCreate and before onResume, so onResume's query below already
        // uses the restored id.
        mCurrentWorkflowId = savedInstanceState.getLong(Extra.CURRENT_WORKFLOW_ID);
    }

    @Override
    public void onBackPressed() {
        // The current fragment is flagged as popping before the branches below run, even when a
        // dialog is shown instead of a pop.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (currentFragment != null && currentFragment instanceof CustomAnimationFragment) {
            CustomAnimationFragment customAnimationFragment =
                    (CustomAnimationFragment) currentFragment;

            customAnimationFragment.setIsPoppingFromBackstack(true);
        }

        // The decision depends on the fragment currently shown, not on the back stack.
        if (currentFragment != null && currentFragment instanceof ProcessingFragment) {
            // On the processing screen, back opens a dialog; its positive click returns
            // RESULT_CANCELLED_ON_PROCESSING with the transaction id.
            FragmentManager fragmentManager = getSupportFragmentManager();
            StopProcessingDialogFragment stopProcessingDialogFragment = StopProcessingDialogFragment.newInstance();
            stopProcessingDialogFragment.show(fragmentManager,
                    StopProcessingDialogFragment.TAG);
        } else if (currentFragment != null && currentFragment instanceof MTGetPasswordFragment) {
            // On the password screen, back asks first; confirming runs the default back step
            // through onStopTransactionPositiveClick.
            FragmentManager fragmentManager = getSupportFragmentManager();
            StopTransactionDialogFragment stopTransactionDialogFragment = StopTransactionDialogFragment.newInstance();
            stopTransactionDialogFragment.show(fragmentManager,
                    StopTransactionDialogFragment.TAG);
        } else if (currentFragment != null && currentFragment instanceof MOSendMessageFragment) {
            // Pops the back stack without the default handling, so with an empty back stack the
            // activity stays open instead of finishing.
            getSupportFragmentManager().popBackStack();
        } else {
            // Every other screen gets the default behaviour: pop the back stack, or finish when it
            // is empty.
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listen for the outcome of the text message delivery.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter(CheckTextMessageDeliveryIntentService.ACTION_TEXT_MESSAGE_SENT));
        // The same receiver is registered for both actions, so the single unregisterReceiver call
        // in onPause removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter(CheckTextMessageDeliveryIntentService.ACTION_TEXT_MESSAGE_NOT_SENT));

        // Broadcasts sent while the activity is paused are not received, so on resume the stored
        // workflow state is checked to pick the screen.
        Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(Workflow.CONTENT_URI,
                        mCurrentWorkflowId),
                new String[]{Workflow.WORKFLOW_STATE_ID},
                null,
                null,
                null);
        if (cursor.moveToFirst()) {
            int workflowState = cursor.getInt(
                    cursor.getColumnIndex(Workflow.WORKFLOW_STATE_ID));
            // Both known outcomes lead to the same screens as the broadcast receiver:
            // MO_FAILED_TO_SEND to the not-sent error, MO_SENT to processing.
            switch (workflowState) {
                case WorkflowStateId.MO_FAILED_TO_SEND:
                    FragmentTransactionUtils.slideToHierarchy(this,
                            R.id.fragment_container,
                            ErrorFragment.newInstance(mCurrentWorkflowId,
                                    getString(R.string.mcoin_mo_not_sent_error)));
                    break;
                case WorkflowStateId.MO_SENT:
                    FragmentTransactionUtils.slideToHierarchy(this,
                            R.id.fragment_container,
                            ProcessingFragment.newInstance(mCurrentWorkflowId));
                    break;
            }
        }

        // Other states leave the fragments alone; the stored workflow state is set to 1.
        if (cursor.getCount() > 0) {
            // Runs only when the row exists, the same condition as moveToFirst above. The switch
            // has already read the old state before it is overwritten. Once the state leaves NONE,
            // the cleanup delete in onCreate no longer removes this row.
            ContentValues initialValues = new ContentValues();
            initialValues.put(Workflow.UPDATE_TIMESTAMP, System.currentTimeMillis());
            initialValues.put(Workflow.WORKFLOW_STATE_ID, WorkflowStateId.MO_TRIED_TO_SEND);

            getContentResolver().update(ContentUris.withAppendedId(Workflow.CONTENT_URI, mCurrentWorkflowId),
                    initialValues, null, null);
        }

        cursor.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts are handled only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Handles the delivery service's two outcomes by replacing the current screen with processing
     * or the not-sent error.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Switches on the action string; only the two actions registered in onResume reach
            // this receiver.
            switch (intent.getAction()) {
                case CheckTextMessageDeliveryIntentService.ACTION_TEXT_MESSAGE_SENT:
                    FragmentTransactionUtils.slideToHierarchy(MCoinActivity.this,
                            R.id.fragment_container,
                            ProcessingFragment.newInstance(mCurrentWorkflowId));
                    break;
                case CheckTextMessageDeliveryIntentService.ACTION_TEXT_MESSAGE_NOT_SENT:
                    FragmentTransactionUtils.slideToHierarchy(MCoinActivity.this,
                            R.id.fragment_container,
                            ErrorFragment.newInstance(mCurrentWorkflowId,
                                    getString(R.string.mcoin_mo_not_sent_error)));
                    break;
            }
        }
    };

    /**
     * Required launch data goes through the constructor; description and client id are optional
     * setters that return the builder for chaining.
     */
    public static class Builder {

        private final Context mContext;
        private final String mProductId;
        private final String mPartnerRoleId;
        private final String mPartnerPassword;
        private final String mProductName;
        private final String mPurchaseValue;
        private String mProductDescription;
        private String mClientId;

        public Builder(Context context, String productId, String partnerRoleId, String partnerPassword,
                       String productName, String purchaseValue) {
            mContext = context;
            mProductId = productId;
            mPartnerRoleId = partnerRoleId;
            mPartnerPassword = partnerPassword;
            mProductName = productName;
            mPurchaseValue = purchaseValue;
        }

        public Builder setProductDescription(String productDescription) {
            mProductDescription = productDescription;
            return this;
        }

        public Builder setClientId(String clientId) {
            mClientId = clientId;
            return this;
        }

        /**
         * The intent targets this activity. Its outcome is delivered only through setResult, so
         * the caller must start it for a result to receive the codes and transaction id.
         */
        public Intent build() {
            return MCoinActivity.newIntent(mContext, mProductId, mPartnerRoleId, mPartnerPassword,
                    mProductDescription, mProductName, mPurchaseValue, mClientId);
        }
    }
}
