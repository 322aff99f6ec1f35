/*
 * Sends one SMS per intent, to the large account number with the keyword as body, and turns the
 * radio's sent report into a workflow state and a local broadcast. onCreate registers a receiver
 * for a private sent action and onDestroy removes it, so reports are handled only while the
 * service exists. After sending, onHandleIntent sleeps ten seconds, which keeps the service alive
 * to catch the report. A result of OK marks the row sent; four listed error codes mark it failed;
 * any other code changes nothing.
 */
package com.prilaro.mcoin.service;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;

import com.prilaro.mcoin.extra.Extra;
import com.prilaro.mcoin.provider.Contract;

public class CheckTextMessageDeliveryIntentService extends IntentService {

	public static final String ACTION_TEXT_MESSAGE_SENT = "com.prilaro.mcoin.action.TEXT_MESSAGE_SENT";
	public static final String ACTION_TEXT_MESSAGE_NOT_SENT = "com.prilaro.mcoin.action.TEXT_MESSAGE_NOT_SENT";
	/**
	 * The sent report is fired by the system through a PendingIntent, so its receiver is
	 * registered with the context rather than LocalBroadcastManager.
	 */
	private final String ACTION_SENT_SMS = "com.prilaro.mcoin.action.SENT_SMS";
	
	/**
	 * Set at the start of each onHandleIntent on the worker thread and read by sendSMS in the same
	 * call.
	 */
	private long mCurrentWorkflowId;
	private String mLargeAccount;
	private String mKeyword;
	
	public CheckTextMessageDeliveryIntentService() {
		super("CheckTextMessageDeliveryIntentService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_SENT_SMS));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra gives id 0, and the row with that id is then updated.
		mCurrentWorkflowId = intent.getLongExtra(Extra.CURRENT_WORKFLOW_ID, 0);
		mLargeAccount = intent.getStringExtra(Extra.LARGE_ACCOUNT);
		mKeyword = intent.getStringExtra(Extra.KEYWORD);
		
		// send sms
		sendSMS(mLargeAccount, mKeyword);
		
		// sleep for 10s to wait for the sent result
		try {
			// Once no intents are queued the service is destroyed and its receiver unregistered,
			// so a report arriving later is not handled.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			// An interrupted wait is only printed; the intent counts as handled.
			e.printStackTrace();
		}
	}
	
	private void sendSMS(String largeAccount, String keyword) {
		// The report carries its own workflow id, since the next intent may already have replaced
		// mCurrentWorkflowId when it comes; the id as request code keeps each report's extras apart.
		Intent sentIntent = new Intent(ACTION_SENT_SMS);
		sentIntent.putExtra(Extra.CURRENT_WORKFLOW_ID, mCurrentWorkflowId);
		// FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take this
		// intent's extras.
		PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), (int) mCurrentWorkflowId, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		SmsManager sms = SmsManager.getDefault();
		// A null service centre uses the default, and a null delivery intent asks only for the
		// sent report.
		sms.sendTextMessage(largeAccount, null, keyword, sentPI, null);
		
		ContentValues contentValues = new ContentValues();
		// Marks the row as tried right after handing the message to SmsManager; the report later
		// moves it on.
		contentValues.put(Contract.Workflow.UPDATE_TIMESTAMP, System.currentTimeMillis());
		contentValues.put(Contract.Workflow.WORKFLOW_STATE_ID, Contract.WorkflowStateId.MO_TRIED_TO_SEND);
		getContentResolver().update(ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, mCurrentWorkflowId), contentValues, null, null);
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The id comes from the report itself, not the field, so each report updates the
			// workflow that sent it.
			long currentWorkflowId = intent.getLongExtra(Extra.CURRENT_WORKFLOW_ID, 0);
			ContentValues contentValues = new ContentValues();
			contentValues.put(Contract.Workflow.UPDATE_TIMESTAMP, System.currentTimeMillis());
			// The result code is the one the radio set when it fired the sent PendingIntent.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				contentValues.put(Contract.Workflow.WORKFLOW_STATE_ID, Contract.WorkflowStateId.MO_SENT);
				getContentResolver().update(ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, currentWorkflowId), contentValues, null, null);
				LocalBroadcastManager.getInstance(CheckTextMessageDeliveryIntentService.this).sendBroadcast(new Intent(ACTION_TEXT_MESSAGE_SENT));
				break;
			// These four error codes share one branch and one state.
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			case SmsManager.RESULT_ERROR_NO_SERVICE:
			case SmsManager.RESULT_ERROR_RADIO_OFF:
			case SmsManager.RESULT_ERROR_NULL_PDU:
				contentValues.put(Contract.Workflow.WORKFLOW_STATE_ID, Contract.WorkflowStateId.MO_FAILED_TO_SEND);
				getContentResolver().update(ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, currentWorkflowId), contentValues, null, null);
				LocalBroadcastManager.getInstance(CheckTextMessageDeliveryIntentService.this).sendBroadcast(new Intent(ACTION_TEXT_MESSAGE_NOT_SENT));
                break;
			}
		}
	};
}
