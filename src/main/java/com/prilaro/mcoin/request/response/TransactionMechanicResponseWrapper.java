/*
 * Reads a transaction body of the form direction,operatorId: "1,5" gives direction "1" and
 * operator "5". A body without a comma that is not an error code throws
 * ArrayIndexOutOfBoundsException.
 */
package com.prilaro.mcoin.request.response;

/**
 * Wrapper from all server api response from transaction.
 */
public class TransactionMechanicResponseWrapper
        extends ResponseWrapper {

    private String mDirection;
    private String mOperatorId;
    private String mLastValue;

    public String getDirection() {
        return mDirection;
    }

    public String getOperatorId() {
        return mOperatorId;
    }

    public TransactionMechanicResponseWrapper(String response) {
        super(response);
        if (!hasErrorCode()) {
            this.mDirection = response.split(",")[0];
            this.mOperatorId = response.split(",")[1];
        }
    }
}
