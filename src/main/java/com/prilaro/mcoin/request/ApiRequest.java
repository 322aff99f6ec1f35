/*
 * Builds GET URLs for the server's servlets and queues them through RequestManager. Each method
 * starts from a ServerApi.EndPoint URL and appends its arguments as query parameters in a fixed
 * order. It then wraps the URL in a ServerRequest carrying the matching ServerRequestCode, tags it
 * with TAG, queues it and returns it. Results reach the caller only through the Response.Listener
 * and Response.ErrorListener passed in, as raw strings or Volley errors. The two overloads of
 * requestOpenTransaction and of requestStatus differ only in whether OpId and Destination are
 * sent.
 */
package com.prilaro.mcoin.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;

/**
 * Builds API requests and adds them to the request queue but doesn't
 * make any decisions about how to save the data.
 */
public class ApiRequest {

    /**
     * Every request built here shares this tag, so a Volley cancelAll(TAG) on the queue they were
     * added to cancels all of them at once.
     */
    public static final String TAG = ApiRequest.class.getSimpleName();

    /**
     * Queries the CHECK_TRANSACTION servlet for a product, purchase value, operator and country.
     * The URL takes the form
     * <endpoint>?PartnerRoleId=..&Password=..&ProductId=..&PurchaseValue=..&OpId=..&CountryId=..,
     * and Uri.Builder percent-encodes each value.
     */
    public static ServerRequest requestCheckTransactionMechanic(Context context, String partnerRoleId, String partnerPassword, String productId, String productPurchaseValue, String operatorId, String countryId, Response.Listener<String> listener, Response.ErrorListener error) {
        String url = Uri.parse(ServerApi.EndPoint.CHECK_TRANSACTION.get()).buildUpon()
                .appendQueryParameter(ServerApi.PARAMETER_PARTNER_ROLE_ID, partnerRoleId)
                .appendQueryParameter(ServerApi.PARAMETER_PASSWORD, partnerPassword)
                .appendQueryParameter(ServerApi.PARAMETER_PRODUCT_ID, productId)
                .appendQueryParameter(ServerApi.PARAMETER_PURCHASE_VALUE, productPurchaseValue)
                .appendQueryParameter(ServerApi.PARAMETER_OPERATOR_ID, operatorId)
                .appendQueryParameter(ServerApi.PARAMETER_COUNTRY_ID, countryId)
                .build().toString();
        // The returned request is already queued. The caller may keep it to cancel it or to read
        // getRequestCode, which here is CHECK_TRANSACTION_MECHANIC.
        ServerRequest request = new ServerRequest(url, ServerRequestCode.CHECK_TRANSACTION_MECHANIC, listener, error);
        request.setTag(TAG);
        RequestManager.getInstance(context).addToRequestQueue(request);
        return request;
    }

    /**
     * Opens a transaction that names both an operator and a destination phone number. direction is
     * sent as whatever text is passed, after ClientId, OpId, Destination and CountryId.
     */
    public static ServerRequest requestOpenTransaction(Context context, String partnerRoleId, String partnerPassword, String productId, String productPurchaseValue, String clientId, String operatorId, String phoneNumber, String countryId, String direction, Response.Listener<String> listener, Response.ErrorListener error) {
        String url = Uri.parse(ServerApi.EndPoint.OPEN_TRANSACTION.get()).buildUpon()
                .appendQueryParameter(ServerApi.PARAMETER_PARTNER_ROLE_ID, partnerRoleId)
                .appendQueryParameter(ServerApi.PARAMETER_PASSWORD, partnerPassword)
                .appendQueryParameter(ServerApi.PARAMETER_PRODUCT_ID, productId)
                .appendQueryParameter(ServerApi.PARAMETER_PURCHASE_VALUE, productPurchaseValue)
                .appendQueryParameter(ServerApi.PARAMETER_CLIENT_ID, clientId)
                .appendQueryParameter(ServerApi.PARAMETER_OPERATOR_ID, operatorId)
                .appendQueryParameter(ServerApi.PARAMETER_DESTINATION_PHONE_NUMBER, phoneNumber)
                .appendQueryParameter(ServerApi.PARAMETER_COUNTRY_ID, countryId)
                .appendQueryParameter(ServerApi.PARAMETER_DIRECTION, direction)
                .build().toString();
        // Both requestOpenTransaction overloads use OPEN_TRANSACTION_MECHANIC, so the request code
        // alone does not show which variant produced a response.
        ServerRequest request = new ServerRequest(url, ServerRequestCode.OPEN_TRANSACTION_MECHANIC, listener, error);
        request.setTag(TAG);
        RequestManager.getInstance(context).addToRequestQueue(request);
        return request;
    }

    /**
     * Variant without operator and phone number: OpId and Destination are left out of the URL
     * entirely, not sent empty.
     */
    public static ServerRequest requestOpenTransaction(Context context, String partnerRoleId, String partnerPassword, String productId, String productPurchaseValue, String clientId, String countryId, String direction, Response.Listener<String> listener, Response.ErrorListener error) {
        String url = Uri.parse(ServerApi.EndPoint.OPEN_TRANSACTION.get()).buildUpon()
                .appendQueryParameter(ServerApi.PARAMETER_PARTNER_ROLE_ID, partnerRoleId)
                .appendQueryParameter(ServerApi.PARAMETER_PASSWORD, partnerPassword)
                .appendQueryParameter(ServerApi.PARAMETER_PRODUCT_ID, productId)
                .appendQueryParameter(ServerApi.PARAMETER_PURCHASE_VALUE, productPurchaseValue)
                .appendQueryParameter(ServerApi.PARAMETER_CLIENT_ID, clientId)
                .appendQueryParameter(ServerApi.PARAMETER_COUNTRY_ID, countryId)
                .appendQueryParameter(ServerApi.PARAMETER_DIRECTION, direction)
                .build().toString();
        ServerRequest request = new ServerRequest(url, ServerRequestCode.OPEN_TRANSACTION_MECHANIC, listener, error);
        request.setTag(TAG);
        RequestManager.getInstance(context).addToRequestQueue(request);
        return request;
    }

    /**
     * Sends the client's password with a transaction id to VALIDATE_PASSWORD. The partner password
     * travels as Password and the client's as ClientPass, both in the query string. For example,
     * TxId 42 gives <endpoint>?PartnerRoleId=r&Password=p&ClientPass=c&TxId=42&CountryId=k.
     */
    public static ServerRequest requestValidateClientPassword(Context context, String partnerRoleId, String partnerPassword, String clientPassword, String transactionId, String countryId, Response.Listener<String> listener, Response.ErrorListener error) {
        String url = Uri.parse(ServerApi.EndPoint.VALIDATE_PASSWORD.get()).buildUpon()
                .appendQueryParameter(ServerApi.PARAMETER_PARTNER_ROLE_ID, partnerRoleId)
                .appendQueryParameter(ServerApi.PARAMETER_PASSWORD, partnerPassword)
                .appendQueryParameter(ServerApi.PARAMETER_CLIENT_PASSWORD, clientPassword)
                .appendQueryParameter(ServerApi.PARAMETER_TRANSACTION_ID, transactionId)
                .appendQueryParameter(ServerApi.PARAMETER_COUNTRY_ID, countryId)
                .build().toString();
        ServerRequest request = new ServerRequest(url, ServerRequestCode.CHECK_CLIENT_PASSWORD, listener, error);
        request.setTag(TAG);
        RequestManager.getInstance(context).addToRequestQueue(request);
        return request;
    }

    /**
     * Asks CHECK_STATUS about a transaction, identified by direction and id, in a country.
     */
    public static ServerRequest requestStatus(Context context, String partnerRoleId, String partnerPassword, String direction, String transactionId, String countryId, Response.Listener<String> listener, Response.ErrorListener error) {
        String url = Uri.parse(ServerApi.EndPoint.CHECK_STATUS.get()).buildUpon()
                .appendQueryParameter(ServerApi.PARAMETER_PARTNER_ROLE_ID, partnerRoleId)
                .appendQueryParameter(ServerApi.PARAMETER_PASSWORD, partnerPassword)
                .appendQueryParameter(ServerApi.PARAMETER_DIRECTION, direction)
                .appendQueryParameter(ServerApi.PARAMETER_TRANSACTION_ID, transactionId)
                .appendQueryParameter(ServerApi.PARAMETER_COUNTRY_ID, countryId)
                .build().toString();
        ServerRequest request = new ServerRequest(url, ServerRequestCode.CHECK_STATUS, listener, error);
        request.setTag(TAG);
        RequestManager.getInstance(context).addToRequestQueue(request);
        return request;
    }

    /**
     * Same call as the overload above, with OpId and Destination added between TxId and CountryId;
     * both overloads are tagged CHECK_STATUS.
     */
    public static ServerRequest requestStatus(Context context, String partnerRoleId, String partnerPassword, String direction, String transactionId, String operatorId, String phoneNumber, String countryId, Response.Listener<String> listener, Response.ErrorListener error) {
        String url = Uri.parse(ServerApi.EndPoint.CHECK_STATUS.get()).buildUpon()
                .appendQueryParameter(ServerApi.PARAMETER_PARTNER_ROLE_ID, partnerRoleId)
                .appendQueryParameter(ServerApi.PARAMETER_PASSWORD, partnerPassword)
                .appendQueryParameter(ServerApi.PARAMETER_DIRECTION, direction)
                .appendQueryParameter(ServerApi.PARAMETER_TRANSACTION_ID, transactionId)
                .appendQueryParameter(ServerApi.PARAMETER_OPERATOR_ID, operatorId)
                .appendQueryParameter(ServerApi.PARAMETER_DESTINATION_PHONE_NUMBER, phoneNumber)
                .appendQueryParameter(ServerApi.PARAMETER_COUNTRY_ID, countryId)
                .build().toString();
        ServerRequest request = new ServerRequest(url, ServerRequestCode.CHECK_STATUS, listener, error);
        request.setTag(TAG);
        RequestManager.getInstance(context).addToRequestQueue(request);
        return request;
    }

    /**
     * Fetches price points for a country. versionId is sent as VersionId, which no other method in
     * this class sends.
     */
    public static ServerRequest requestPricePoints(Context context, String partnerRoleId, String partnerPassword, String versionId, String countryId, Response.Listener<String> listener, Response.ErrorListener error) {
        String url = Uri.parse(ServerApi.EndPoint.GET_PRICE_POINTS.get()).buildUpon()
                .appendQueryParameter(ServerApi.PARAMETER_PARTNER_ROLE_ID, partnerRoleId)
                .appendQueryParameter(ServerApi.PARAMETER_PASSWORD, partnerPassword)
                .appendQueryParameter(ServerApi.PARAMETER_VERSION_ID, versionId)
                .appendQueryParameter(ServerApi.PARAMETER_COUNTRY_ID, countryId)
                .build().toString();
        ServerRequest request = new ServerRequest(url, ServerRequestCode.GET_PRICE_POINTS, listener, error);
        request.setTag(TAG);
        RequestManager.getInstance(context).addToRequestQueue(request);
        return request;
    }
}
