/*
 * Gson model of one operator entry, filled from the JSON keys name, mnc and operatorId.
 */
package com.prilaro.mcoin.model.gson;

import com.google.gson.annotations.SerializedName;

public class Operator {

    @SerializedName("name")
    public String name;
    @SerializedName("mnc")
    public String mnc;
    @SerializedName("operatorId")
    public String operatorId;
}
