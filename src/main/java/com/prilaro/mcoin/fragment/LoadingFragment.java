/*
 * Loads the workflow row for the current id from the content provider and asks the server for
 * price points with its partner credentials and country. On success it stores the large account of
 * the matching price point back into the same row, then sends a transaction mechanic check. The
 * two requests run in sequence: the second is sent only from the first one's success listener, and
 * each outcome goes to serverRequestEndedWithError or serverRequestEndedWithSuccess. Four started
 * and finished flags, retained across configuration changes and saved in the instance state, keep
 * onResume from sending the price point request twice, and onDestroy cancels queued requests by
 * tag.
 */
package com.prilaro.mcoin.fragment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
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
import com.prilaro.mcoin.request.response.ApiResponseErrorCode;
import com.prilaro.mcoin.request.response.GetPricePointsResponseWrapper;
import com.prilaro.mcoin.request.response.ResponseWrapper;
import com.prilaro.mcoin.request.response.TransactionMechanicResponseWrapper;

import java.util.List;

/**
 * Holds no request data itself; it keeps only the workflow id and the request flags, and rereads
 * the provider row each time it needs values.
 */
public class LoadingFragment extends BaseRequestFragment {

    public static final String TAG = LoadingFragment.class.getSimpleName();


    /**
     * Row id of the workflow in Contract.Workflow; every query and the update append it to
     * CONTENT_URI.
     */
    private long mCurrentWorkflowId;

    /**
     * Started is true only while the price point request is in flight. Finished becomes true once
     * either of its listeners runs and then stays true, so onResume never sends it again from this
     * instance.
     */
    private boolean mHasPricePointsRequestStarted;
    private boolean mHasPricePointsRequestFinished;

    /**
     * Set when the transaction mechanic check is sent from the price point success listener and
     * changed by its own listeners; onResume does not test these two, since the check is only sent
     * as a follow-up.
     */
    private boolean mHasTransactionMechanicRequestStarted;
    private boolean mHasTransactionMechanicRequestFinished;

    /**
     * The id goes into the arguments rather than a field, so it is still there when the framework
     * recreates the fragment; onCreate reads it back.
     */
    public static LoadingFragment newInstance(long currentWorkflowId) {
        LoadingFragment fragment = new LoadingFragment();
        Bundle args = new Bundle();
        args.putLong(Extra.CURRENT_WORKFLOW_ID, currentWorkflowId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Very important, retain the instance on configuration changes;
        setRetainInstance(true);
        // Get the arguments
        mCurrentWorkflowId = getArguments().getLong(Extra.CURRENT_WORKFLOW_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_loading, container, false);
        // When saved state exists, the flags and workflow id written in onSaveInstanceState
        // replace the field values. A missing boolean key reads as false, and a missing id reads
        // as 0. The started flag holds only in the instance that sent the request, since a
        // request in flight dies with the process.
        if (savedInstanceState != null) {
            mHasPricePointsRequestStarted = mHasPricePointsRequestStarted && savedInstanceState.getBoolean(Extra.HAS_PRICE_POINTS_REQUEST_STARTED, false);
            mHasPricePointsRequestFinished = savedInstanceState.getBoolean(Extra.HAS_PRICE_POINTS_REQUEST_FINISHED, false);
            mHasTransactionMechanicRequestStarted = savedInstanceState.getBoolean(Extra.HAS_TRANSACTION_MECHANIC_REQUEST_STARTED, false);
            mHasTransactionMechanicRequestFinished = savedInstanceState.getBoolean(Extra.HAS_TRANSACTION_MECHANIC_REQUEST_FINISHED, false);
            mCurrentWorkflowId = savedInstanceState.getLong(Extra.CURRENT_WORKFLOW_ID, 0);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start a request to getPricePoints only if it has not yet been started / finished before
        if (!mHasPricePointsRequestStarted && !mHasPricePointsRequestFinished) {

            // Get the required data from the provider
            String partnerRoleId = null;
            String partnerPassword = null;
            String countryId = null;
            String purchaseValue = null;
            String productId = null;
            String operatorId = null;

            // Workflow projection
            String[] projection = new String[]{
                Contract.Workflow.PARTNER_ROLE_ID,
                Contract.Workflow.PARTNER_PASSWORD,
                Contract.Workflow.COUNTRY_ID,
                Contract.Workflow.PURCHASE_VALUE,
                Contract.Workflow.PRODUCT_ID,
                Contract.Workflow.OPERATOR_ID
            };
            // currently running workflow
            Uri uri = ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, mCurrentWorkflowId);
            // Query the provider
            Cursor cursor = getActivity()
                .getContentResolver()
                .query(
                    uri,
                    projection,
                    null,
                    null,
                    null
                );
            // Move the cursor to the first row
            if (cursor.moveToFirst()) {
                // With no matching row the if is skipped, all six values stay null and the price
                // point request below is still sent with them.
                partnerRoleId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PARTNER_ROLE_ID));
                partnerPassword = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PARTNER_PASSWORD));
                countryId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.COUNTRY_ID));
                purchaseValue = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PURCHASE_VALUE));
                productId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PRODUCT_ID));
                operatorId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.OPERATOR_ID));
            }
            // Close the cursor
            cursor.close();

            // Final copies so the anonymous listeners can capture them. Only these three are
            // carried into the transaction check; purchase value, operator and country are read
            // again from the provider after the response arrives.
            final String finalPartnerRoleId = partnerRoleId;
            final String finalPartnerPassword = partnerPassword;
            final String finalProductId = productId;
            // Make request to fetch price points
            ApiRequest.requestPricePoints(
                getActivity(),
                partnerRoleId,
                partnerPassword,
                "1",
                countryId,
                // Success listener
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The flags change before the response is parsed, so every path below,
                        // including the early return, leaves the request marked finished and
                        // onResume will not resend it.
                        mHasPricePointsRequestStarted = false;
                        mHasPricePointsRequestFinished = true;

                        // An error code inside a successful HTTP response is treated as a failure,
                        // the same as a transport error.
                        GetPricePointsResponseWrapper responseWrapper
                            = new GetPricePointsResponseWrapper(response);

                        // On an error code the transaction check is never sent, so its flags stay
                        // false.
                        if (responseWrapper.hasErrorCode()) {
                            serverRequestEndedWithError(
                                ServerRequestCode.GET_PRICE_POINTS,
                                responseWrapper.getErrorCode()
                            );
                        } else {

                                // Projection
                                String[] projection = new String[]{
                                    Contract.Workflow.PURCHASE_VALUE,
                                    Contract.Workflow.OPERATOR_ID,
                                    Contract.Workflow.COUNTRY_ID
                                };
                                // currently running workflow
                                Uri uri = ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, mCurrentWorkflowId);
                                // Query
                                Cursor cursor = getActivity().getContentResolver().query(
                                    uri,
                                    projection,
                                    null,
                                    null,
                                    null
                                );

                            // Variables required
                            String purchaseValue = null;
                            String operatorId = null;
                            String countryId = null;

                            // Move the cursor to the first row
                            if (cursor.moveToNext()) {
                                    purchaseValue = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PURCHASE_VALUE));
                                    operatorId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.OPERATOR_ID));
                                    countryId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.COUNTRY_ID));
                            }

                            // Close the cursor
                            cursor.close();


                            // Find valid price point data and store
                            boolean hasFoundAndUpdatedValidPricePoint = findAndUpdateLargeAccount(
                                purchaseValue,
                                operatorId,
                                countryId,
                                responseWrapper.getPricePoints()
                            );

                            // If we could not find a valid price point, we look for the fallback item
                            if (!hasFoundAndUpdatedValidPricePoint) {
                                // Second pass with the same operator and country but the price
                                // value "0". Example: purchase value "5" with no "5" entry for
                                // that operator and country falls back to the "0" entry, whose
                                // large account is then stored.
                                hasFoundAndUpdatedValidPricePoint = findAndUpdateLargeAccount(
                                    "0",
                                    operatorId,
                                    countryId,
                                    responseWrapper.getPricePoints()
                                );
                            }

                            // If we still could not find a price point, we end the price point request with error
                            if (!hasFoundAndUpdatedValidPricePoint) {
                                // Neither pass matched, so the failure is reported as
                                // INVALID_PRODUCT_ID and the return skips the transaction check,
                                // leaving its flags false.
                                serverRequestEndedWithError(
                                    ServerRequestCode.GET_PRICE_POINTS,
                                    ApiResponseErrorCode.INVALID_PRODUCT_ID
                                );
                                // Jump out of this success event
                                return;
                            }

                            // Make a request to check transaction mechanic
                            ApiRequest.requestCheckTransactionMechanic(
                                getActivity(),
                                finalPartnerRoleId,
                                finalPartnerPassword,
                                finalProductId,
                                purchaseValue,
                                operatorId,
                                countryId,
                                // Success listener
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // Same order as the price point listener: mark finished
                                        // before parsing the response.
                                        mHasTransactionMechanicRequestStarted = false;
                                        mHasTransactionMechanicRequestFinished = true;

                                        // Only the error code is needed here, so the wrapper is
                                        // held as its ResponseWrapper base type.
                                        ResponseWrapper responseWrapper
                                            = new TransactionMechanicResponseWrapper(response);

                                        if (responseWrapper.hasErrorCode()) {
                                            serverRequestEndedWithError(
                                                ServerRequestCode.CHECK_TRANSACTION_MECHANIC,
                                                responseWrapper.getErrorCode()
                                            );
                                        } else {
                                            // On success the raw response string, not the wrapper,
                                            // is passed on.
                                            serverRequestEndedWithSuccess(
                                                ServerRequestCode.CHECK_TRANSACTION_MECHANIC,
                                                response
                                            );
                                        }
                                    }
                                },
                                // Error listener
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A network or HTTP failure also counts as finished, so
                                        // this fragment does not retry the check.
                                        mHasTransactionMechanicRequestStarted = false;
                                        mHasTransactionMechanicRequestFinished = true;

                                        serverRequestEndedWithError(
                                            ServerRequestCode.CHECK_TRANSACTION_MECHANIC,
                                            error
                                        );

                                    }
                                }
                            );
                            // Marked after the call returns; its listeners later clear it and set
                            // the finished flag.
                            mHasTransactionMechanicRequestStarted = true;
                        }
                    }
                },
                // Error listener
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A transport failure ends the chain: the transaction check is not sent
                        // and nothing is retried.
                        mHasPricePointsRequestStarted = false;
                        mHasPricePointsRequestFinished = true;

                        serverRequestEndedWithError(
                            ServerRequestCode.GET_PRICE_POINTS,
                            error
                        );
                    }
                }
            );
            // Marking the request started keeps a later onResume, while the response is still
            // pending, from sending a second one.
            mHasPricePointsRequestStarted = true;
        }
    }

    /**
     * Iterate over list of price points and find the corresponding info using
     * the given data.
     */
    private boolean findAndUpdateLargeAccount(String purchaseValue, String operatorId, String countryId, List<GetPricePointsResponseWrapper.PricePoint> pricePointList) {
        // Compares each price point with the three values. On the first match it writes that
        // item's large account and the current time to the workflow row and stops.
        boolean hasFoundAndUpdatedValidPricePoint = false;
        for (GetPricePointsResponseWrapper.PricePoint item : pricePointList) {

            // All three must be equal as strings, so "5" and "5.00" do not match. A null argument
            // never matches, because equals(null) is false, and an empty list returns false.
            if (item.getPriceValue().equals(purchaseValue)
                && item.getCountryId().equals(countryId)
                && item.getOperatorId().equals(operatorId)) {

                // Only LARGE_ACCOUNT and UPDATE_TIMESTAMP are written; the other columns of the
                // row keep their values.
                ContentValues values = new ContentValues();

                // Put the price point data
                values.put(Contract.Workflow.LARGE_ACCOUNT, item.getLargeAccount());

                // Update timestamp
                values.put(Contract.Workflow.UPDATE_TIMESTAMP, System.currentTimeMillis());

                // Update the workflow
                getActivity().getContentResolver().update(
                    ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, mCurrentWorkflowId),
                    values,
                    null,
                    null
                );

                hasFoundAndUpdatedValidPricePoint = true;

                // The first match wins; later items with the same three values are not looked at.
                break;
            }
        }

        return hasFoundAndUpdatedValidPricePoint;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same five keys that onCreateView reads back when saved state is present.
        super.onSaveInstanceState(outState);

        outState.putBoolean(Extra.HAS_PRICE_POINTS_REQUEST_FINISHED, mHasPricePointsRequestFinished);
        outState.putBoolean(Extra.HAS_PRICE_POINTS_REQUEST_STARTED, mHasPricePointsRequestStarted);

        outState.putBoolean(Extra.HAS_TRANSACTION_MECHANIC_REQUEST_FINISHED, mHasTransactionMechanicRequestFinished);
        outState.putBoolean(Extra.HAS_TRANSACTION_MECHANIC_REQUEST_STARTED, mHasTransactionMechanicRequestStarted);

        outState.putLong(Extra.CURRENT_WORKFLOW_ID, mCurrentWorkflowId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged ApiRequest.TAG in the shared queue, whichever component
        // queued it, so Volley does not deliver responses to the listeners of a destroyed
        // fragment.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ApiRequest.TAG);
    }

    @Override
    public int getEnterAnimation() {
        // All four transition overrides use the platform fade animations: fade in on entering and
        // fade out on leaving, for both push and pop.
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
