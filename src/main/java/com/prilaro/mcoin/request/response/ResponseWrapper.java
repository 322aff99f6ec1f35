package com.prilaro.mcoin.request.response;

import com.prilaro.mcoin.exception.ApiResponseInvalidErrorCodeException;

/**
 * Wrapper from all server api response.
 */
public abstract class ResponseWrapper {

    private String mResponse;

    public ResponseWrapper(String response) {
        mResponse = response;
    }

    public String getResponse() {
        return mResponse;
    }

    /**
     * Call only after hasErrorCode() returns true. A non-numeric body makes parseInt throw
     * NumberFormatException, and an unlisted number returns null.
     */
    public ApiResponseErrorCode getErrorCode() {
        int errorCode = Integer.parseInt(mResponse);
        try {
            return ApiResponseErrorCode.fromInt(errorCode);
        } catch (ApiResponseInvalidErrorCodeException exception) {
            // If we don't have an errorCode it means its a response from the server
            return null;
        }
    }

    /**
     * @return true if server api response has errorCode or false otherwise.
     */
    public boolean hasErrorCode() {
        // A body counts as an error only if it is an integer listed in ApiResponseErrorCode. Other
        // numbers, such as "5", are treated as data.
        int errorCode;

        try {
            errorCode = Integer.parseInt(mResponse);
            ApiResponseErrorCode.fromInt(errorCode);
            return true;
        } catch (ApiResponseInvalidErrorCodeException | NumberFormatException exception) {
            return false;
        }

    }
}
