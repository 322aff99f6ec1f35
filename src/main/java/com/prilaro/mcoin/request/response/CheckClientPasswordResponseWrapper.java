/*
 * Keeps the whole body as the check value unless it parses to a known error code, in which case
 * getCheck returns null.
 */
package com.prilaro.mcoin.request.response;

/**
 * Wrapper from all server api response from checkclientpassword.
 */
public class CheckClientPasswordResponseWrapper
        extends ResponseWrapper {

    private String mCheck;

    public String getCheck() {
        return mCheck;
    }

    public CheckClientPasswordResponseWrapper(String response) {
        super(response);
        if (!hasErrorCode()) {
            mCheck = response;
        }
    }
}
