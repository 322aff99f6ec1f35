/*
 * Polls a server status endpoint for one workflow and reports the outcome through local
 * broadcasts. It loads the workflow's partner, transaction, operator, phone and country fields
 * from the content provider by the id passed in the intent, and builds one query URL from them. It
 * then requests that URL up to six times, sleeping ten seconds after each answer that is not done.
 * A body of exactly "4" sends the success action at once; any exception, or using up the tries,
 * sends the error action.
 */
package com.prilaro.mcoin.service;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.prilaro.mcoin.extra.Extra;
import com.prilaro.mcoin.provider.Contract;
import com.prilaro.mcoin.request.ServerApi;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckStatusIntentService extends IntentService {

	/**
	 * Both actions go out through LocalBroadcastManager without extras, so only receivers
	 * registered in this process hear them and must tell workflows apart some other way.
	 */
	public static final String ACTION_PURCHASE_SUCCESS = "com.prilaro.mcoin.action.PURCHASE_SUCCESS";
	public static final String ACTION_PURCHASE_ERROR = "com.prilaro.mcoin.action.PURCHASE_ERROR";
	
	public CheckStatusIntentService() {
		super("CheckStatusIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = null;
		
		// Counted down before each request, so six requests are made at most; with the ten second
		// sleeps that is about a minute plus request time.
		int numberOfTries = 6;
		int defaultSleepTimeInMilliseconds = 10000;
		boolean gotDoneStatus = false;
		
		// A missing extra gives id 0, which queries the row with that id.
		long currentWorkflowId = intent.getLongExtra(Extra.CURRENT_WORKFLOW_ID, 0);
		
		// get parameters for url from database
        Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, currentWorkflowId), new String[] {
        		Contract.Workflow.PARTNER_ROLE_ID,
        		Contract.Workflow.PARTNER_PASSWORD,
        		Contract.Workflow.DIRECTION_ID,
        		Contract.Workflow.TRANSACTION_ID,
        		Contract.Workflow.OPERATOR_ID,
        		Contract.Workflow.DESTINATION_PHONE_NUMBER,
        		Contract.Workflow.COUNTRY_ID }, null, null, null);
        // With no matching row url stays null, so new URL(null) throws in the first try and the
        // error action is sent.
        if (cursor.moveToFirst()) {
        	String partnerRoleId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PARTNER_ROLE_ID));
        	String partnerPassword = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PARTNER_PASSWORD));
        	// The direction column is read as an integer and sent as its decimal text.
        	String directionId = String.valueOf(cursor.getInt(cursor.getColumnIndex(Contract.Workflow.DIRECTION_ID)));
        	String transactionId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.TRANSACTION_ID));
        	String operatorId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.OPERATOR_ID));
        	String destinationPhoneNumber = cursor.getString(cursor.getColumnIndex(Contract.Workflow.DESTINATION_PHONE_NUMBER));
        	String countryId = cursor.getString(cursor.getColumnIndex(Contract.Workflow.COUNTRY_ID));
        	// appendQueryParameter encodes each value, so spaces or symbols in the stored fields
        	// do not break the query string.
        	url = Uri.parse(ServerApi.EndPoint.CHECK_STATUS.get())
					.buildUpon()
					.appendQueryParameter(ServerApi.PARAMETER_PARTNER_ROLE_ID, partnerRoleId)
					.appendQueryParameter(ServerApi.PARAMETER_PASSWORD, partnerPassword)
					.appendQueryParameter(ServerApi.PARAMETER_DIRECTION, directionId)
					.appendQueryParameter(ServerApi.PARAMETER_TRANSACTION_ID, transactionId)
					.appendQueryParameter(ServerApi.PARAMETER_OPERATOR_ID, operatorId)
					.appendQueryParameter(ServerApi.PARAMETER_DESTINATION_PHONE_NUMBER, destinationPhoneNumber)
					.appendQueryParameter(ServerApi.PARAMETER_COUNTRY_ID, countryId)
					.build()
					.toString();
        }
        cursor.close();
		
		// try 6 times (1minute) and sleep for 10s each time
		HttpURLConnection urlConnection = null;
		while (numberOfTries > 0 && !gotDoneStatus) {
			numberOfTries--;
			
			try {
				// The URL is rebuilt on every try from the same string; nothing in it changes
				// between tries.
				URL urlObject = new URL(url);
				urlConnection = (HttpURLConnection) urlObject.openConnection();
				
				// get server response
			    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			    StringBuilder sb = new StringBuilder();
			    BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
			    
			    String inputStr;
			    // readLine drops line breaks, so a body of "4" followed by a newline still
			    // compares equal to "4".
			    while ((inputStr = streamReader.readLine()) != null) {
			    	sb.append(inputStr);
			    }
			    
			    // if the response is "Done" then report success
			    String serverResponse = sb.toString();
			    // Only the exact text "4" counts; any other body, including one with spaces, leads
			    // to another try.
			    if (serverResponse.equals("4")) {
			    	// if we got here then stop querying and report success
			    	gotDoneStatus = true;
			    	LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_PURCHASE_SUCCESS));
			    	return;
			    }
			    
				// if we're not finished sleep for a bit again
			    Thread.sleep(defaultSleepTimeInMilliseconds);
			} catch (Exception e) {
				// something went wrong here.. report error
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_PURCHASE_ERROR));
				// Returning here skips the timeout broadcast below, so a failure sends the error
				// action only once. An HTTP error status makes getInputStream throw, and an
				// interrupted sleep lands here too.
				return;
			} finally {
				// The finally block also runs on both return paths, so the connection is released
				// on success and error alike.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
		
		// if we got here then we timed out. report error
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_PURCHASE_ERROR));
	}
}
