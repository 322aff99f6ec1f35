/*
 * Treats the whole body as the new transaction id unless it parses to a known error code such as
 * "-10", which leaves getTransactionId null.
 */
package com.prilaro.mcoin.request.response;

/**
 * Wrapper from all server api response from opentransaction.
 */
public class OpenTransactionMechanicResponseWrapper
        extends ResponseWrapper {

    private String mTransactionId;

    public String getTransactionId() {
        return mTransactionId;
    }

    public OpenTransactionMechanicResponseWrapper(String response) {
        super(response);
        if (!hasErrorCode()) {
            mTransactionId = response;
        }
    }
}
