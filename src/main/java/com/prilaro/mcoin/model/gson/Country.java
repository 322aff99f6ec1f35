/*
 * Gson model of one country entry: each field is filled from the JSON key named in its
 * SerializedName, and the nested "operators" array becomes Operator objects.
 */
package com.prilaro.mcoin.model.gson;

import com.google.gson.annotations.SerializedName;

public class Country {

    @SerializedName("name")
    public String name;
    @SerializedName("mcc")
    public String mcc;
    @SerializedName("languageCode")
    public String languageCode;
    @SerializedName("currencySymbol")
    public String currencySymbol;
    @SerializedName("countryId")
    public String countryId;
    @SerializedName("operators")
    public Operator[] operators;
}
