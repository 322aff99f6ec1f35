/*
 * Maps each numeric error code the server can return in place of a normal body to a string
 * resource for showing to the user. ResponseWrapper parses a body as an integer and asks fromInt
 * whether it is one of these codes. getDescription then turns the matching constant into text
 * using a Context.
 */
package com.prilaro.mcoin.request.response;

import android.content.Context;

import com.prilaro.mcoin.R;
import com.prilaro.mcoin.exception.ApiResponseInvalidErrorCodeException;

/**
 * ApiResponse error code.
 */
public enum ApiResponseErrorCode {
    GENERIC(0, R.string.mcoin_error_code_generic),
    INVALID_DESTINATION(-1, R.string.mcoin_error_code_invalid_destination),
    INVALID_OPERATOR(-2, R.string.mcoin_error_code_invalid_operator),
    INVALID_PARTNER_PASSWORD(-3, R.string.mcoin_error_code_invalid_partner_password),
    INVALID_PRICE_POINT(-4, R.string.mcoin_error_code_invalid_price_point),
    INVALID_PRODUCT_ID(-6, R.string.mcoin_error_code_invalid_product_id),
    INVALID_COUNTRY_ID(-7, R.string.mcoin_error_code_invalid_country_id),
    INVALID_DIRECTION(-8, R.string.mcoin_error_code_invalid_direction),
    INVALID_CLIENT_PASSWORD(-9, R.string.mcoin_error_code_invalid_client_password),
    INVALID_TRANSACTION_ID(-10, R.string.mcoin_error_code_invalid_transaction_id),
    INVALID_PURCHASE_VALUE(-11, R.string.mcoin_error_code_invalid_purchase_value),
    BLOCKED_DESTINATION(-12, R.string.mcoin_error_code_blocked_destination),
    MISSING_PARTNER_TRANSACTION_ID(-13, R.string.mcoin_error_code_missing_partner_transaction_id),
    INVALID_TRANSACTION_CODE(-14, R.string.mcoin_error_code_invalid_transaction_code);

    /**
     * Code exactly as the server sends it. The values are distinct, so fromInt matches at most one
     * constant.
     */
    private final int mErrorCode;
    /**
     * String resource id, resolved only in getDescription so the enum itself holds no Context.
     */
    private final int mResourceString;

    private ApiResponseErrorCode(int errorCode, int resourceString) {
        mErrorCode = errorCode;
        mResourceString = resourceString;
    }

    public static ApiResponseErrorCode fromInt(int errorCode)
            throws ApiResponseInvalidErrorCodeException {
        // Linear scan over all constants: fromInt(-7) returns INVALID_COUNTRY_ID, while -5 or any
        // positive number matches nothing and throws.
        for (ApiResponseErrorCode errorResponse : ApiResponseErrorCode.values()) {
            if (errorCode == errorResponse.mErrorCode) {
                return errorResponse;
            }
        }
        throw new ApiResponseInvalidErrorCodeException("Invalid error code");
    }

    public final int getErrorCode() {
        return mErrorCode;
    }

    public final String getDescription(Context context) {
        return context.getString(mResourceString);
    }
}
