/*
 * Runs the two-step MO request chain for one workflow while a loading layout is shown, and reports
 * the outcome to the host through the BaseRequestFragment callbacks. onResume reads the workflow's
 * partner, product and country fields and sends the open transaction request. On success it stores
 * the returned transaction id, then sends a status request; that response's large account and
 * keyword are stored before success is reported with CHECK_STATUS. A failure at either step stops
 * the chain and is reported with that step's code, as either a Volley error or an API error code.
 * Started and finished flags, kept on the retained instance and in saved state, keep onResume from
 * sending the chain twice, and onDestroy cancels queued requests.
 */
package com.prilaro.mcoin.fragment.mo;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prilaro.mcoin.R;
import com.prilaro.mcoin.extra.Extra;
import com.prilaro.mcoin.fragment.base.BaseRequestFragment;
import com.prilaro.mcoin.provider.Contract;
import com.prilaro.mcoin.request.ApiRequest;
import com.prilaro.mcoin.request.RequestManager;
import com.prilaro.mcoin.request.ServerRequestCode;
import com.prilaro.mcoin.request.response.GetStatusResponseWrapper;
import com.prilaro.mcoin.request.response.OpenTransactionMechanicResponseWrapper;

/**
 * Displays a busy indicator while the open transaction and status requests are processed.
 */
public class MOSendMessageFragment extends BaseRequestFragment {

    /**
     * The app's logs tag.
     */
    public static final String TAG = MOSendMessageFragment.class.getSimpleName();

    /**
     * The current workflow's ID. Needed to load and update the current workflow's data.
     */
    private long mCurrentWorkflowId;

    /**
     * True if open transaction request started, false otherwise.
     */
    private boolean mHasOpenTransactionRequestStarted;

    /**
     * True if open transaction request end with success or error, false otherwise.
     */
    private boolean mHasOpenTransactionRequestFinished;


    /**
     * True if get status request started, false otherwise.
     */
    private boolean mHasGetStatusRequestStarted;

    /**
     * True if get status request end with success or error, false otherwise.
     */
    private boolean mHasGetStatusRequestFinished;

    /**
     * Creates a new instance of this fragment.
     *
     * @param currentWorkflowId The workflow's ID.
     * @return A newly created instance of this fragment.
     */
    public static MOSendMessageFragment newInstance(long currentWorkflowId) {
        // Only the workflow id is passed in; every request parameter is read from the workflow row
        // in onResume.
        MOSendMessageFragment fragment = new MOSendMessageFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(Extra.CURRENT_WORKFLOW_ID, currentWorkflowId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the started flags and in-flight callbacks on this same
        // object across configuration changes, which the flag restore in onCreateView relies on.
        setRetainInstance(true);
        mCurrentWorkflowId = getArguments().getLong(Extra.CURRENT_WORKFLOW_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only a loading layout is inflated; no views are bound, and all work happens in onResume.
        View rootView = inflater.inflate(R.layout.fragment_loading, container, false);

        // Missing keys default to false. A fragment restored without these values will start the
        // request chain again. The started flag holds only in the instance that sent the request,
        // since a request in flight dies with the process.
        if (savedInstanceState != null) {
            mHasGetStatusRequestStarted = savedInstanceState.getBoolean(Extra.HAS_GET_STATUS_REQUEST_STARTED, false);
            mHasGetStatusRequestFinished = savedInstanceState.getBoolean(Extra.HAS_GET_STATUS_REQUEST_FINISHED, false);
            mHasOpenTransactionRequestStarted = mHasOpenTransactionRequestStarted && savedInstanceState.getBoolean(Extra.HAS_OPEN_TRANSACTION_REQUEST_STARTED, false);
            mHasOpenTransactionRequestFinished = savedInstanceState.getBoolean(Extra.HAS_OPEN_TRANSACTION_REQUEST_FINISHED, false);
            // The saved id replaces the argument value; a bundle without the key gives 0.
            mCurrentWorkflowId = savedInstanceState.getLong(Extra.CURRENT_WORKFLOW_ID, 0);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every flag is saved, so the restore in onCreateView can tell whether the chain already
        // reached an end.
        outState.putBoolean(Extra.HAS_GET_STATUS_REQUEST_STARTED, mHasGetStatusRequestStarted);
        outState.putBoolean(Extra.HAS_GET_STATUS_REQUEST_FINISHED, mHasGetStatusRequestFinished);
        outState.putBoolean(Extra.HAS_OPEN_TRANSACTION_REQUEST_STARTED, mHasOpenTransactionRequestStarted);
        outState.putBoolean(Extra.HAS_OPEN_TRANSACTION_REQUEST_FINISHED, mHasOpenTransactionRequestFinished);
        outState.putLong(Extra.CURRENT_WORKFLOW_ID, mCurrentWorkflowId);
    }

    @Override
    public void onResume() {
        super.onResume();

        // start getting MO message from server
        if (!mHasOpenTransactionRequestStarted && !mHasOpenTransactionRequestFinished) {
            String partnerRoleId = null;
            String partnerPassword = null;
            String countryId = null;
            String purchaseValue = null;
            String productId = null;
            String clientId = null;
            // When the workflow row is missing, this stays UNDETERMINED and the strings stay null,
            // and those values are sent unchanged.
            int directionId = Contract.DirectionId.UNDETERMINED;

            Cursor cursor = getActivity().getContentResolver().query(ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, mCurrentWorkflowId),
                    new String[]{Contract.Workflow.PARTNER_ROLE_ID, Contract.Workflow.PARTNER_PASSWORD, Contract.Workflow.COUNTRY_ID, Contract.Workflow.PURCHASE_VALUE, Contract.Workflow.PRODUCT_ID, Contract.Workflow.DIRECTION_ID, Contract.Workflow.CLIENT_ID},
                    null, null, null);

            // Only the first row is read; the URI addresses a single workflow by id.
            if (cursor.moveToFirst()) {
                partnerRoleId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PARTNER_ROLE_ID));
                partnerPassword = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PARTNER_PASSWORD));
                countryId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.COUNTRY_ID));
                purchaseValue = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PURCHASE_VALUE));
                productId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PRODUCT_ID));
                directionId = cursor.getInt(cursor.getColumnIndex(Contract.Workflow.DIRECTION_ID));
                clientId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.CLIENT_ID));
            }

            cursor.close();

            // Copies are needed because the anonymous listeners can capture only final locals, and
            // these locals are reassigned above.
            final String finalPartnerRoleId = partnerRoleId;
            final String finalPartnerPassword = partnerPassword;
            final int finalDirectionId = directionId;
            final String finalCountryId = countryId;
            // A null clientId is sent as an empty string, and the direction id is sent as its
            // decimal text, so 2 becomes "2".
            ApiRequest.requestOpenTransaction(getActivity(),
                    partnerRoleId,
                    partnerPassword,
                    productId,
                    purchaseValue,
                    clientId == null ? "" : clientId,
                    countryId,
                    String.valueOf(directionId),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Set before parsing, so the chain counts as finished whatever the
                            // response holds.
                            mHasOpenTransactionRequestStarted = false;
                            mHasOpenTransactionRequestFinished = true;

                            OpenTransactionMechanicResponseWrapper responseWrapper = new OpenTransactionMechanicResponseWrapper(response);
                            // An API error code inside an HTTP success is reported as an error,
                            // and the status step is skipped.
                            if (responseWrapper.hasErrorCode()) {
                                serverRequestEndedWithError(ServerRequestCode.OPEN_TRANSACTION_MECHANIC, responseWrapper.getErrorCode());
                            } else {
                                // open transaction done, let's check status
                                final String transactionId = responseWrapper.getTransactionId();

                                // save stuff in database
                                ContentValues contentValues = new ContentValues();
                                // The transaction id is written to the workflow row before the
                                // status request, with the current time in milliseconds as the
                                // update time.
                                contentValues.put(Contract.Workflow.TRANSACTION_ID, transactionId);
                                contentValues.put(Contract.Workflow.UPDATE_TIMESTAMP, System.currentTimeMillis());
                                getActivity().getContentResolver().update(ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, mCurrentWorkflowId),
                                        contentValues, null, null);

                                // check status
                                ApiRequest.requestStatus(getActivity(),
                                        finalPartnerRoleId,
                                        finalPartnerPassword,
                                        String.valueOf(finalDirectionId),
                                        transactionId,
                                        finalCountryId,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                // The status callbacks update the open transaction
                                                // flags, which are the ones onResume checks, leaving
                                                // started false and finished true when the chain
                                                // ends.
                                                mHasOpenTransactionRequestStarted = false;
                                                mHasOpenTransactionRequestFinished = true;

                                                // The response is parsed as MO billing; an error
                                                // code here skips the database write.
                                                GetStatusResponseWrapper responseWrapper = new GetStatusResponseWrapper(response, GetStatusResponseWrapper.BillingType.MO);
                                                if (responseWrapper.hasErrorCode()) {
                                                    serverRequestEndedWithError(ServerRequestCode.CHECK_STATUS, responseWrapper.getErrorCode());
                                                } else {
                                                    // get status done, save stuff in database
                                                    ContentValues contentValues = new ContentValues();
                                                    // The large account and keyword are stored in the
                                                    // workflow row before the host hears of success, so
                                                    // the host can read them from the provider.
                                                    contentValues.put(Contract.Workflow.LARGE_ACCOUNT, responseWrapper.getLargeAccount());
                                                    contentValues.put(Contract.Workflow.KEYWORD, responseWrapper.getKeyword());
                                                    contentValues.put(Contract.Workflow.UPDATE_TIMESTAMP, System.currentTimeMillis());
                                                    getActivity().getContentResolver().update(ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, mCurrentWorkflowId),
                                                            contentValues, null, null);

                                                    // Success carries the raw status response string to
                                                    // the host.
                                                    serverRequestEndedWithSuccess(ServerRequestCode.CHECK_STATUS, response);
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // A transport failure of the status step is reported
                                                // with CHECK_STATUS.
                                                mHasOpenTransactionRequestStarted = false;
                                                mHasOpenTransactionRequestFinished = true;
                                                serverRequestEndedWithError(ServerRequestCode.CHECK_STATUS, error);
                                            }
                                        }
                                );
                                // Set again after the status request is queued, because this
                                // callback cleared it above. This keeps the chain marked in flight
                                // until a status callback sets it back to false.
                                mHasOpenTransactionRequestStarted = true;
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A transport failure of the first step is reported with
                            // OPEN_TRANSACTION_MECHANIC, and the status request is never sent.
                            mHasOpenTransactionRequestStarted = false;
                            mHasOpenTransactionRequestFinished = true;
                            serverRequestEndedWithError(ServerRequestCode.OPEN_TRANSACTION_MECHANIC, error);
                        }
                    }
            );
            // Set right after queuing, so a resume before any callback does not send a second open
            // transaction request; the callbacks run later and reset it.
            mHasOpenTransactionRequestStarted = true;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels every request in the shared queue tagged ApiRequest.TAG, not only this
        // fragment's. Volley delivers no callback for a cancelled request, so no host method is
        // called for those requests.
        super.onDestroy();
        // cancel all requests
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ApiRequest.TAG);
    }

    @Override
    public int getEnterAnimation() {
        // A fade is used in every direction, so the popping flag in CustomAnimationFragment makes
        // no visible difference here.
        return android.R.anim.fade_in;
    }

    @Override
    public int getExitAnimation() {
        return android.R.anim.fade_out;
    }

    @Override
    public int getEnterPopAnimation() {
        return android.R.anim.fade_in;
    }

    @Override
    public int getExitPopAnimation() {
        return android.R.anim.fade_out;
    }
}
