/*
 * Answers lookups from a bundled JSON table of countries and their operators, keyed by mobile
 * country code and network code. Each public lookup reads the raw resource again and parses it
 * with Gson into CountriesWrapper; nothing is cached between calls. Country lookups return the
 * first country whose mcc matches, and the operator lookup needs the country's mcc and the
 * operator's mnc to match together. getPrice calls two of these lookups to format an amount given
 * in hundredths with the country's locale and currency symbol.
 */
package com.prilaro.mcoin.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.prilaro.mcoin.R;
import com.prilaro.mcoin.model.gson.CountriesWrapper;
import com.prilaro.mcoin.model.gson.Country;
import com.prilaro.mcoin.model.gson.Operator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;

public class OperatorCountryMapperUtils {
	
	private static final int OPERATOR_MAPPING_RESOURCE_IDENTIFIER = R.raw.operator_mapping;
	
	/**
	 * Gives the lines joined without separators, which JSON parsing accepts, or null if a read
	 * fails.
	 */
	private static String readRawResource(Context context, int rawResourceIdentifier) {
		InputStream inputStream = context.getResources().openRawResource(rawResourceIdentifier);
		
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		StringBuilder json = new StringBuilder();
		String nextLine;
		try {
			while ((nextLine = bufferedReader.readLine()) != null) {
				json.append(nextLine);
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				// Closing the buffered reader also closes the wrapped reader and the resource
				// stream.
				bufferedReader.close();
			} catch (IOException e) {
				// Nothing more to release
			}
		}
		
		return json.toString();
	}
	
	/**
	 * Gives null when no country and operator pair matches; a null mcc or mnc never equals a
	 * stored code, so it also gives null.
	 */
	public static String getOperatorId(Context context, String mcc, String mnc) {
		String json = readRawResource(context, OPERATOR_MAPPING_RESOURCE_IDENTIFIER);
		CountriesWrapper countriesOperatorWrapper = new Gson().fromJson(json, CountriesWrapper.class);
		
		// Network codes repeat across countries, so the operator is looked up in its own country.
		for (Country country : countriesOperatorWrapper.countries) {
			for (Operator operator : country.operators) {
				// For example, mnc "01" may appear under two countries, and only the one whose mcc
				// was passed in is taken.
				if (country.mcc.equals(mcc) && operator.mnc.equals(mnc)) {
					return operator.operatorId;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Gives the first matching country's id, or null when no country has this mcc.
	 */
	public static String getCountryId(Context context, String mcc) {
		String json = readRawResource(context, OPERATOR_MAPPING_RESOURCE_IDENTIFIER);
		CountriesWrapper countriesOperatorWrapper = new Gson().fromJson(json, CountriesWrapper.class);
		
		for (Country country : countriesOperatorWrapper.countries) {
			if (country.mcc.equals(mcc)) {
				return country.countryId;
			}
		}
		
		return null;
	}
	
	public static String getCurrencySymbol(Context context, String mcc) {
		String json = readRawResource(context, OPERATOR_MAPPING_RESOURCE_IDENTIFIER);
		CountriesWrapper countriesOperatorWrapper = new Gson().fromJson(json, CountriesWrapper.class);
		
		for (Country country : countriesOperatorWrapper.countries) {
			if (country.mcc.equals(mcc)) {
				return country.currencySymbol;
			}
		}
		
		return null;
	}
	
	public static String getLanguageCode(Context context, String mcc) {
		String json = readRawResource(context, OPERATOR_MAPPING_RESOURCE_IDENTIFIER);
		CountriesWrapper countriesOperatorWrapper = new Gson().fromJson(json, CountriesWrapper.class);
		
		for (Country country : countriesOperatorWrapper.countries) {
			if (country.mcc.equals(mcc)) {
				return country.languageCode;
			}
		}
		
		return null;
	}
	
	public static String getPrice(Context context, String mcc, String price) {
		// Each of these two calls reads and parses the whole table again.
		String languageCode = getLanguageCode(context, mcc);
		String currencySymbol = getCurrencySymbol(context, mcc);
		
		// The language code must have the form language-region, such as "pt-BR", which gives
		// Locale("pt", "BR"); a code without a hyphen has no second part and the index throws.
		NumberFormat numberFormat = NumberFormat.getCurrencyInstance(new Locale(languageCode.split("-")[0], languageCode.split("-")[1]));
		
		// The price is in hundredths: "1990" becomes 19.9 and is formatted by the locale's
		// currency rules. Then every run of characters other than digits, comma, period and space,
		// such as the locale's own sign, is replaced by the table's symbol; quoteReplacement keeps
		// a "$" in that symbol literal.
		return numberFormat.format(Double.valueOf(price) / 100d).replaceAll("[^0-9,. ]+", Matcher.quoteReplacement(currencySymbol));
	}
}
