/*
 * Parses a getstatus body according to the billing type passed in by the caller, since the body
 * alone does not say whether it is MO or MT. An MO body is read as phase,keyword,largeAccount and
 * an MT body only for its leading phase code. Each phase code is turned into an enum constant by a
 * linear lookup. When the body is a known error code, only the billing type is set and every other
 * getter returns null.
 */
package com.prilaro.mcoin.request.response;

import com.prilaro.mcoin.exception.MOBillingPhaseInvalidCodeException;
import com.prilaro.mcoin.exception.MTBillingPhaseInvalidCodeException;

/**
 * Wrapper from all server api response from getstatus.
 */
public class GetStatusResponseWrapper
        extends ResponseWrapper {

    /**
     * Billing type enum
     */
    public static enum BillingType {
        MO,
        MT;
    }

    /**
     * MO billing phases
     */
    public static enum MOBillingPhase {
        WAITING_MESSAGE("200"),
        NOTIFYING_PARTNER("203");

        /**
         * Three-digit code the server puts in the first comma field; 203 appears in both the MO
         * and the MT phases.
         */
        private final String mPhaseCode;

        private MOBillingPhase(String phaseCode) {
            mPhaseCode = phaseCode;
        }

        public final String getPhaseCode() {
            return mPhaseCode;
        }

        public static MOBillingPhase fromString(String phaseCode)
                throws MOBillingPhaseInvalidCodeException {
            // Compares by string equality, so "200" matches but " 200" or "0200" do not.
            for (MOBillingPhase phaseResponse : MOBillingPhase.values()) {
                if (phaseCode.equals(phaseResponse.mPhaseCode)) {
                    return phaseResponse;
                }
            }
            throw new MOBillingPhaseInvalidCodeException("Invalid phase code");
        }
    }

    /**
     * MT billing phases
     */
    public static enum MTBillingPhase {
        PASSWORD_SENT("201"),
        MESSAGE_SENT("202"),
        NOTIFYING_PARTNER("203"),
        WAITING_CONFIRMATION("204");

        private final String mPhaseCode;

        private MTBillingPhase(String phaseCode) {
            mPhaseCode = phaseCode;
        }

        public final String getPhaseCode() {
            return mPhaseCode;
        }

        public static MTBillingPhase fromString(String phaseCode)
                throws MTBillingPhaseInvalidCodeException {
            for (MTBillingPhase phaseResponse : MTBillingPhase.values()) {
                if (phaseCode.equals(phaseResponse.mPhaseCode)) {
                    return phaseResponse;
                }
            }
            throw new MTBillingPhaseInvalidCodeException("Invalid phase code");
        }
    }

    /**
     * Set even for error bodies, so callers can tell which phase getter applies.
     */
    private BillingType mBillingType;
    /**
     * At most one of the two phase fields is ever set, matching mBillingType.
     */
    private MOBillingPhase mMOBillingPhase;
    private MTBillingPhase mMTBillingPhase;
    private String mKeyword;
    private String mLargeAccount;
    private String mDigit1;
    private String mDigit2;

    public BillingType getBillingType() {
        return mBillingType;
    }

    public MOBillingPhase getMOBillingPhase() {
        return mMOBillingPhase;
    }

    public MTBillingPhase getMTBillingPhase() {
        return mMTBillingPhase;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public String getLargeAccount() {
        return mLargeAccount;
    }

    /**
     * constructor
     * 
     * @param response response
     * @param billingType billing type
     */
    public GetStatusResponseWrapper(String response, BillingType billingType) {
        super(response);
        mBillingType = billingType;
        if (!hasErrorCode()) {
            switch (billingType) {
                case MO:
                    try {
                        // Body "200,kw,77" gives WAITING_MESSAGE, keyword "kw" and large account
                        // "77".
                        mMOBillingPhase = MOBillingPhase.fromString(response.split(",")[0]);
                    } catch (MOBillingPhaseInvalidCodeException ex) {
                        // Unknown phase code leaves the mo phase unset
                    }

                    // These reads run even when the phase was unknown. A body with fewer than
                    // three comma fields throws ArrayIndexOutOfBoundsException here.
                    mKeyword = response.split(",")[1];
                    mLargeAccount = response.split(",")[2];
                    break;

                case MT:
                    try {
                        // MT bodies carry only the phase, so keyword and large account stay null.
                        mMTBillingPhase = MTBillingPhase.fromString(response.split(",")[0]);
                    } catch (MTBillingPhaseInvalidCodeException ex) {
                        // Unknown phase code leaves the mt phase unset
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
