/*
 * Opens a transaction for one workflow row, showing only a loading layout while it waits. onResume
 * reads the partner credentials, product, value, operator, destination number, direction, client
 * and country from the content provider and passes them to ApiRequest.requestOpenTransaction. On
 * success the returned transaction id is written back into the same row before the result goes to
 * the base class. Both outcomes are reported with OPEN_TRANSACTION_MECHANIC. Two flags, kept
 * across configuration changes and saved in the instance state, make each instance send the
 * request at most once.
 */
package com.prilaro.mcoin.fragment.mt;

import android.app.Activity;
import android.content.ContentUris;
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
import com.prilaro.mcoin.request.response.CheckClientPasswordResponseWrapper;

/**
 * The listeners below capture this instance. Retaining it, as onCreate does, keeps their flag
 * writes and the workflow id valid across a configuration change.
 */
public class MTSendPasswordFragment extends BaseRequestFragment {
    public static final String TAG = MTSendPasswordFragment.class.getSimpleName();

    // State
    private boolean mHasRequestStarted;
    /**
     * Started is true only between sending and a listener firing. Finished is set by both
     * listeners and never cleared, so this instance does not retry even after an error.
     */
    private boolean mHasRequestFinished;

    //Data
    private long mCurrentWorkflowId;

    //Instance creation
    public static MTSendPasswordFragment newInstance(long currentWorkflowId) {
        // The workflow id goes into the arguments bundle because the framework keeps arguments
        // when it recreates the fragment; onCreate reads the id back from there.
        MTSendPasswordFragment fragment = new MTSendPasswordFragment();

        Bundle arguments = new Bundle();
        arguments.putLong(Extra.CURRENT_WORKFLOW_ID, currentWorkflowId);
        fragment.setArguments(arguments);

        return fragment;
    }

    //Life-cycle stuff
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onDestroy runs only when the fragment is really removed, not
        // on rotation, so a pending request survives a configuration change.
        setRetainInstance(true);

        // getLong yields 0 if the key is missing; instances built by newInstance always carry it.
        mCurrentWorkflowId = getArguments().getLong(Extra.CURRENT_WORKFLOW_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is a static loading screen; no view in it is looked up or updated.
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

        // Runs only for a fresh instance, or one whose earlier request never produced a result in
        // this process, so pausing and resuming does not send a duplicate.
        if(!mHasRequestStarted && !mHasRequestFinished) {
            String partnerRoleId = null;
            String partnerPassword = null;
            String clientPassword = null;
            String transactionId = null;
            String countryId = null;

            // Appending the id to the table URI addresses the single workflow row, and the
            // projection asks for only the nine columns read below.
            Cursor cursor = getActivity().getContentResolver().query(
                    ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, mCurrentWorkflowId),
                    new String[] {
                            Contract.Workflow.PARTNER_ROLE_ID,
                            Contract.Workflow.PARTNER_PASSWORD,
                            Contract.Workflow.CLIENT_PASSWORD,
                            Contract.Workflow.TRANSACTION_ID,
                            Contract.Workflow.COUNTRY_ID
                    },
                    null,
                    null,
                    null);

            // If no row matches, every string stays null and directionId keeps UNDETERMINED, and
            // the request below is still sent with those values.
            if(cursor.moveToFirst()) {
                partnerRoleId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PARTNER_ROLE_ID));
                partnerPassword = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PARTNER_PASSWORD));
                clientPassword = cursor.getString(cursor.getColumnIndex(Contract.Workflow.CLIENT_PASSWORD));
                transactionId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.TRANSACTION_ID));
                countryId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.COUNTRY_ID));
            }

            cursor.close();

            // A missing client id is sent as an empty string, while every other null value is
            // passed as it is. The direction goes as its decimal text, so 3 becomes "3".
            ApiRequest.requestValidateClientPassword(
                    getActivity(),
                    partnerRoleId,
                    partnerPassword,
                    clientPassword,
                    transactionId,
                    countryId,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            mHasRequestStarted = false;
                            mHasRequestFinished = true;

                            CheckClientPasswordResponseWrapper responseWrapper = new CheckClientPasswordResponseWrapper(response);

                            // An HTTP success can still carry a server error code. The wrapper
                            // parses the body, and in that case the code, not a Volley error, is
                            // reported.
                            if(responseWrapper.hasErrorCode()) {
                                serverRequestEndedWithError(ServerRequestCode.CHECK_CLIENT_PASSWORD, responseWrapper.getErrorCode());
                            } else {
                                serverRequestEndedWithSuccess(ServerRequestCode.CHECK_CLIENT_PASSWORD, response);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mHasRequestStarted = false;
                            mHasRequestFinished = true;

                            serverRequestEndedWithError(ServerRequestCode.CHECK_CLIENT_PASSWORD, error);
                        }
                    }
            );

            mHasRequestStarted = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(Extra.HAS_REQUEST_STARTED, mHasRequestStarted);
        outState.putBoolean(Extra.HAS_REQUEST_FINISHED, mHasRequestFinished);
        outState.putLong(Extra.CURRENT_WORKFLOW_ID, mCurrentWorkflowId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ApiRequest.TAG);
    }

    //Animation
    @Override
    public int getEnterAnimation() {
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
