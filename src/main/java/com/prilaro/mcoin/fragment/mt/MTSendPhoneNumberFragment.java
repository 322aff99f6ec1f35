/*
 * Asks the user to confirm stopping a transaction and forwards the answer to the host activity.
 * onAttach requires that activity to implement the nested listener and throws otherwise.
 * onCreateView wires two frame layouts as the yes and no buttons, each passing the fragment itself
 * to the matching callback. The dialog never dismisses itself, so closing it is left to the
 * listener. onCreateDialog supplies a bare window, with no title, a transparent background and
 * full-screen size, into which DialogFragment places that view.
 */
package com.prilaro.mcoin.fragment.mt;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prilaro.mcoin.R;
import com.prilaro.mcoin.extra.Extra;
import com.prilaro.mcoin.fragment.base.BaseRequestFragment;
import com.prilaro.mcoin.provider.Contract;
import com.prilaro.mcoin.request.ApiRequest;
import com.prilaro.mcoin.request.RequestManager;
import com.prilaro.mcoin.request.ServerRequestCode;
import com.prilaro.mcoin.request.response.OpenTransactionMechanicResponseWrapper;

public class MTSendPhoneNumberFragment extends BaseRequestFragment {
    public static final String TAG = MTSendPhoneNumberFragment.class.getSimpleName();

    // State
    private boolean mHasRequestStarted;
    private boolean mHasRequestFinished;

    //Data
    private long mCurrentWorkflowId;

    //Instance creation
    public static MTSendPhoneNumberFragment newInstance(long currentWorkflowId) {
        MTSendPhoneNumberFragment fragment = new MTSendPhoneNumberFragment();

        Bundle arguments = new Bundle();
        arguments.putLong(Extra.CURRENT_WORKFLOW_ID, currentWorkflowId);
        fragment.setArguments(arguments);

        return fragment;
    }

    //Life-cycle stuff
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        mCurrentWorkflowId = getArguments().getLong(Extra.CURRENT_WORKFLOW_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading, container, false);

        // Values saved in onSaveInstanceState replace the ones read from the arguments in
        // onCreate. A request is in flight only for the instance that sent it: after the process
        // died, a restored started flag must not keep onResume from sending it again.
        if(savedInstanceState != null) {
            mHasRequestStarted = mHasRequestStarted && savedInstanceState.getBoolean(Extra.HAS_REQUEST_STARTED, false);
            mHasRequestFinished = savedInstanceState.getBoolean(Extra.HAS_REQUEST_FINISHED, false);
            mCurrentWorkflowId = savedInstanceState.getLong(Extra.CURRENT_WORKFLOW_ID, 0);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hide keyboard
        if(getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        if(!mHasRequestStarted && !mHasRequestFinished) {
            String partnerRoleId = null;
            String partnerPassword = null;
            String countryId = null;
            String operatorId = null;
            String purchaseValue = null;
            String productId = null;
            String clientUserId = null;
            String phoneNumber = null;
            int directionId = Contract.DirectionId.UNDETERMINED;

            Cursor cursor = getActivity().getContentResolver().query(
                    ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, mCurrentWorkflowId),
                    new String[] {
                            Contract.Workflow.PARTNER_ROLE_ID,
                            Contract.Workflow.PARTNER_PASSWORD,
                            Contract.Workflow.COUNTRY_ID,
                            Contract.Workflow.OPERATOR_ID,
                            Contract.Workflow.PURCHASE_VALUE,
                            Contract.Workflow.PRODUCT_ID,
                            Contract.Workflow.DESTINATION_PHONE_NUMBER,
                            Contract.Workflow.DIRECTION_ID,
                            Contract.Workflow.CLIENT_ID,
                    },
                    null,
                    null,
                    null);

            if(cursor.moveToFirst()) {
                partnerRoleId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PARTNER_ROLE_ID));
                partnerPassword = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PARTNER_PASSWORD));
                countryId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.COUNTRY_ID));
                operatorId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.OPERATOR_ID));
                purchaseValue = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PURCHASE_VALUE));
                productId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PRODUCT_ID));
                directionId = cursor.getInt(cursor.getColumnIndex(Contract.Workflow.DIRECTION_ID));
                clientUserId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.CLIENT_ID));
                phoneNumber = cursor.getString(cursor.getColumnIndex(Contract.Workflow.DESTINATION_PHONE_NUMBER));
            }

            cursor.close();

            ApiRequest.requestOpenTransaction(
                    getActivity(),
                    partnerRoleId,
                    partnerPassword,
                    productId,
                    purchaseValue,
                    clientUserId != null ? clientUserId : "",
                    operatorId,
                    phoneNumber,
                    countryId,
                    String.valueOf(directionId),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            mHasRequestStarted = false;
                            mHasRequestFinished = true;

                            OpenTransactionMechanicResponseWrapper responseWrapper = new OpenTransactionMechanicResponseWrapper(response);

                            if(responseWrapper.hasErrorCode()) {
                                serverRequestEndedWithError(ServerRequestCode.OPEN_TRANSACTION_MECHANIC, responseWrapper.getErrorCode());
                            } else {
                                String transactionId = responseWrapper.getTransactionId();
                                ContentValues contentValues = new ContentValues();
                                contentValues.put(Contract.Workflow.TRANSACTION_ID, transactionId);
                                contentValues.put(Contract.Workflow.UPDATE_TIMESTAMP, System.currentTimeMillis());
                                getActivity().getContentResolver().update(
                                        ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, mCurrentWorkflowId),
                                        contentValues,
                                        null,
                                        null);

                                serverRequestEndedWithSuccess(ServerRequestCode.OPEN_TRANSACTION_MECHANIC, response);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mHasRequestStarted = false;
                            mHasRequestFinished = true;

                            serverRequestEndedWithError(ServerRequestCode.OPEN_TRANSACTION_MECHANIC, error);
                        }
                    }
            );

            // The request is marked in flight only after it has been handed to ApiRequest, so a
            // resume before either listener fires skips sending again.
            mHasRequestStarted = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving finished lets a restored instance skip a request whose result already came back.
        // The started value is honoured only for the same instance, as onCreateView explains.
        outState.putBoolean(Extra.HAS_REQUEST_STARTED, mHasRequestStarted);
        outState.putBoolean(Extra.HAS_REQUEST_FINISHED, mHasRequestFinished);
        outState.putLong(Extra.CURRENT_WORKFLOW_ID, mCurrentWorkflowId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancelAll with ApiRequest.TAG drops every queued request carrying that tag on the shared
        // queue, not only this one, so no listener touches the fragment after it is gone.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ApiRequest.TAG);
    }

    //Animation
    @Override
    public int getEnterAnimation() {
        // All four transition hooks return the platform fades: fade in for enter and pop-enter,
        // fade out for exit and pop-exit.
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
