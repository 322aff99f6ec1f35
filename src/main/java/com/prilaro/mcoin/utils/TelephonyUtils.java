/*
 * Reads state from TelephonyManager. getMcc and getMnc split the network operator string: its
 * first three characters are the country code and the rest the network code. Both return null
 * unless the SIM is ready and the string has at least three characters.
 */
package com.prilaro.mcoin.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyUtils {

	public static String getMcc(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = telephonyManager.getNetworkOperator();
		
		String mcc = null;
		if (networkOperator != null && networkOperator.length() >= 3 && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			// For example "310260" gives mcc "310".
			mcc = networkOperator.substring(0, 3);
		}
		
		return mcc;
	}
	
	public static String getMnc(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = telephonyManager.getNetworkOperator();
		
		String mnc = null;
		if (networkOperator != null && networkOperator.length() >= 3 && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			// For "310260" this gives "260"; a string of exactly three characters gives an empty
			// mnc rather than null.
			mnc = networkOperator.substring(3);
		}
		
		return mnc;
	}
	
	public static boolean isNetworkTypeCdma(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Only NETWORK_TYPE_CDMA counts; other network type constants, including other CDMA-family
		// ones, return false.
		if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isNetworkRoaming(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Reports whether the current network is treated as roaming.
		return telephonyManager.isNetworkRoaming();
	}

}
