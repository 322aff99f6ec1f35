/*
 * Labels each ServerRequest with the operation it performs; getRequestCode reads the label back.
 */
package com.prilaro.mcoin.request;

public enum ServerRequestCode {

    GET_PRICE_POINTS,
    OPEN_TRANSACTION_MECHANIC,
    CHECK_TRANSACTION_MECHANIC,
    CHECK_CLIENT_PASSWORD,
    CHECK_STATUS
}
