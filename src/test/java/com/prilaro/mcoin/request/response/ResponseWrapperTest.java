/*
 * Each case builds a response wrapper straight from a hand-written body, so no server or network
 * takes part, and the bodies match what BillingApiStandIn sends for the same situations.
 */
package com.prilaro.mcoin.request.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prilaro.mcoin.request.response.GetStatusResponseWrapper.BillingType;
import com.prilaro.mcoin.request.response.GetStatusResponseWrapper.MOBillingPhase;
import com.prilaro.mcoin.request.response.GetStatusResponseWrapper.MTBillingPhase;

import org.junit.Test;

/**
 * How the billing API's plain-text bodies are read: which count as error codes, and how price
 * points and statuses are split.
 */
public class ResponseWrapperTest {

    @Test
    public void onlyListedCodesAreErrors() {
        assertTrue(new OpenTransactionMechanicResponseWrapper("-3").hasErrorCode());
        assertEquals(ApiResponseErrorCode.INVALID_PARTNER_PASSWORD,
                new OpenTransactionMechanicResponseWrapper("-3").getErrorCode());
        // For this wrapper "0" is expected to be the GENERIC error, while "1" is a passed check,
        // so the same number can be an error in one wrapper and data in another.
        assertEquals(ApiResponseErrorCode.GENERIC, new CheckClientPasswordResponseWrapper("0").getErrorCode());

        // A transaction id, an unlisted code and text are data.
        assertEquals("1001", new OpenTransactionMechanicResponseWrapper("1001").getTransactionId());
        // "-5" is a negative number but no listed code, so hasErrorCode is expected to be false.
        assertFalse(new OpenTransactionMechanicResponseWrapper("-5").hasErrorCode());
        assertEquals("1", new CheckClientPasswordResponseWrapper("1").getCheck());
        assertNull(new CheckClientPasswordResponseWrapper("-9").getCheck());
    }

    @Test
    public void pricePointsAreSplitIntoCountryValueOperatorAndLargeAccount() {
        GetPricePointsResponseWrapper wrapper =
                new GetPricePointsResponseWrapper("version=7\r\n1.199.3=68800\n2.0.5=25500");

        assertEquals("7", wrapper.getVersion());
        assertEquals(2, wrapper.getPricePoints().size());
        // Index 1 is the second entry, "2.0.5=25500", so the list keeps body order: country 2,
        // price value 0, operator 5, large account 25500.
        GetPricePointsResponseWrapper.PricePoint pricePoint = wrapper.getPricePoints().get(1);
        assertEquals("2", pricePoint.getCountryId());
        assertEquals("0", pricePoint.getPriceValue());
        assertEquals("5", pricePoint.getOperatorId());
        assertEquals("25500", pricePoint.getLargeAccount());
        assertNull(new GetPricePointsResponseWrapper("-7").getPricePoints());
    }

    @Test
    public void statusIsReadByTheGivenBillingType() {
        GetStatusResponseWrapper mo = new GetStatusResponseWrapper("200,PAY1001,68800", BillingType.MO);
        assertEquals(MOBillingPhase.WAITING_MESSAGE, mo.getMOBillingPhase());
        assertEquals("PAY1001", mo.getKeyword());
        assertEquals("68800", mo.getLargeAccount());

        // An unknown phase leaves the phase unset but still reads the rest.
        GetStatusResponseWrapper unknownPhase = new GetStatusResponseWrapper("299,PAY1001,68800", BillingType.MO);
        // Phase 299 has no MOBillingPhase, yet the fields after the first comma are still read.
        assertNull(unknownPhase.getMOBillingPhase());
        assertEquals("68800", unknownPhase.getLargeAccount());

        assertEquals(MTBillingPhase.MESSAGE_SENT, new GetStatusResponseWrapper("202", BillingType.MT).getMTBillingPhase());
        // 200 is an MO phase, so read under BillingType.MT it gives null: the billing type, not
        // the number alone, picks the enum.
        assertNull(new GetStatusResponseWrapper("200", BillingType.MT).getMTBillingPhase());
    }

    @Test
    public void transactionMechanicIsDirectionThenOperator() {
        TransactionMechanicResponseWrapper wrapper = new TransactionMechanicResponseWrapper("1,3");
        assertEquals("1", wrapper.getDirection());
        assertEquals("3", wrapper.getOperatorId());
    }
}
