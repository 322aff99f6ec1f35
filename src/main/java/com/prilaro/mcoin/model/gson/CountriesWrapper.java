/*
 * Gson target for a JSON object whose "countries" array maps to Country entries.
 */
package com.prilaro.mcoin.model.gson;

import com.google.gson.annotations.SerializedName;

public class CountriesWrapper {

    @SerializedName("countries")
    public Country[] countries;
}
