/*
 * Asks the server for the current state of an earlier transaction, using the parameters stored for
 * it locally. isTransactionPending reads the workflow row for the id through the content resolver
 * and builds a check-status URL from it. It then performs a blocking HTTP request and maps the
 * text of the reply to a State. Because it does network I/O on the calling thread, it has to be
 * run off Android's main thread.
 */
package com.prilaro.mcoin.restore;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.prilaro.mcoin.provider.Contract;
import com.prilaro.mcoin.request.ServerApi;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Restore transactions.
 */
public class RestoreTransaction {

    /**
     * Restore transaction states
     */
    public static enum State {
        ENDED_SUCCESSFULLY,
        PROCESSING,
        FAILED,
        QUERYING_ERROR;
    }

    /**
     * @param context context
     * @param transactionId the transaction Id
     * @return the transaction state reported by the server, or FAILED when the transaction
     *         isn't stored in the database
     */
    public static State isTransactionPending(Context context, String transactionId) {
        Context applicationContext = context.getApplicationContext();

        String partnerRoleId;
        String password;
        String direction;
        String operatorId;
        String destinationPhoneNumber;
        String countryId;
        String requestUrl = null;

        /*
         * Get the values from the Workflow table and construct the Endpoint
         */
        Cursor cursor = applicationContext
                .getContentResolver().query(Contract.Workflow.CONTENT_URI, new String[] {
                        Contract.Workflow.PARTNER_ROLE_ID,
                        Contract.Workflow.PARTNER_PASSWORD,
                        Contract.Workflow.DIRECTION_ID,
                        Contract.Workflow.OPERATOR_ID,
                        Contract.Workflow.DESTINATION_PHONE_NUMBER,
                        Contract.Workflow.COUNTRY_ID,
                },
                "transaction_id=?",
                new String[] {
                    transactionId
                }, null);
        // Only the first matching row is read if several rows share the transaction id.
        if (cursor.moveToFirst()) {
            partnerRoleId = cursor
                    .getString(cursor.getColumnIndex(Contract.Workflow.PARTNER_ROLE_ID));
            password = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PARTNER_PASSWORD));
            // Direction is stored as an integer column and converted to text for the query string.
            direction = String.valueOf(cursor.getInt(cursor
                    .getColumnIndex(Contract.Workflow.DIRECTION_ID)));
            operatorId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.OPERATOR_ID));
            destinationPhoneNumber = cursor.getString(cursor
                    .getColumnIndex(Contract.Workflow.DESTINATION_PHONE_NUMBER));
            countryId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.COUNTRY_ID));

            // appendQueryParameter percent-encodes each value, so phone numbers or passwords with
            // reserved characters arrive intact.
            requestUrl = Uri.parse(ServerApi.EndPoint.CHECK_STATUS.get())
                    .buildUpon()
                    .appendQueryParameter(ServerApi.PARAMETER_PARTNER_ROLE_ID, partnerRoleId)
                    .appendQueryParameter(ServerApi.PARAMETER_PASSWORD, password)
                    .appendQueryParameter(ServerApi.PARAMETER_DIRECTION, direction)
                    .appendQueryParameter(ServerApi.PARAMETER_TRANSACTION_ID, transactionId)
                    .appendQueryParameter(ServerApi.PARAMETER_OPERATOR_ID, operatorId)
                    .appendQueryParameter(ServerApi.PARAMETER_DESTINATION_PHONE_NUMBER, destinationPhoneNumber)
                    .appendQueryParameter(ServerApi.PARAMETER_COUNTRY_ID, countryId)
                            .build().toString();

            // With no try/finally around the cursor, each branch closes it itself before leaving.
            cursor.close();
        } else {
            cursor.close();
            // Couldn't find the specific entry in the database, report as failed
            return State.FAILED;
        }

        // requestUrl is always set here, since the branch that leaves it null has already
        // returned.
        URL urlServer = null;
        try {
            urlServer = new URL(requestUrl);
        } catch (MalformedURLException e) {
            return State.QUERYING_ERROR;
        }

        HttpURLConnection urlConnection = null;
        try {
            // openConnection makes no network contact yet; the request is sent when the input
            // stream is first requested.
            urlConnection = (HttpURLConnection) urlServer.openConnection();
        } catch (IOException e) {
            return State.QUERYING_ERROR;
        }

        InputStream in = null;
        // getInputStream sends the request and throws IOException on network errors and on HTTP
        // error statuses. Those cases end as QUERYING_ERROR after the connection is released.
        try {
            in = new BufferedInputStream(urlConnection.getInputStream());
        } catch (IOException e) {
            urlConnection.disconnect();
            return State.QUERYING_ERROR;
        }

        StringBuilder sb = new StringBuilder();
        String line = "";

        // readLine drops line terminators and the lines are joined with nothing between them. So a
        // body of "4" followed by a newline compares equal to "4" below.
        BufferedReader buffReader = new BufferedReader(new InputStreamReader(in));
        try {
            while ((line = buffReader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            // The finally block still closes the reader and disconnects before this value is
            // returned.
            return State.QUERYING_ERROR;
        } finally {
            try {
                buffReader.close();
            } catch (IOException e) {
                // The connection is released below all the same
            }
            urlConnection.disconnect();
        }

        String responseText = sb.toString();

        // Order matters. Only the exact body "4" is success, and any body starting with "-" is
        // failure. Prefix checks mean "203,kw,77" counts as processing, as do the MT phases 201
        // to 204. Anything else, including an empty body, is FAILED.
        if (responseText.equals("4")) {
            return State.ENDED_SUCCESSFULLY;
        } else if (responseText.startsWith("-")) {
            // Covers the server's error codes such as "-10" and any other negative number.
            return State.FAILED;
        } else if (responseText.startsWith("200")
                || responseText.startsWith("201")
                || responseText.startsWith("202")
                || responseText.startsWith("203")
                || responseText.startsWith("204")) {
            // 200 and 203 are MO phases and 201 to 204 MT phases in GetStatusResponseWrapper, so
            // any known phase means the transaction is still pending.
            return State.PROCESSING;
        } else {
            // The generic error code "0" lands here too, so it also reports FAILED.
            return State.FAILED;
        }
    }
}
