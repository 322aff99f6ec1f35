package com.prilaro.mcoin.activity;

import static org.junit.Assert.assertEquals;

import android.telephony.TelephonyManager;

import com.prilaro.mcoin.PaymentHost;
import com.prilaro.mcoin.R;
import com.prilaro.mcoin.fragment.mo.MOProductDescriptionFragment;
import com.prilaro.mcoin.fragment.mt.MTProductDescriptionFragment;
import com.prilaro.mcoin.stubs.BillingApiStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starting a payment through the Builder: loading leads to the operator's product screen, or to
 * the error screen when the price points or the API say no.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPaymentTest {

    @Rule
    public final PaymentHost mHost = new PaymentHost();

    @Test
    public void moOperatorShowsTheMoProductScreenWithItsPrice() {
        mHost.start(PaymentHost.MO_OPERATOR);

        MOProductDescriptionFragment product = mHost.await(MOProductDescriptionFragment.class);
        assertEquals("Gems (1,99€)", PaymentHost.text(product, R.id.header_text_view));
        assertEquals("1,99€", PaymentHost.text(product, R.id.price_text_view));
        assertEquals("A pack of 100 gems", PaymentHost.text(product, R.id.product_description_text_view));
    }

    @Test
    public void mtOperatorShowsTheMtProductScreen() {
        mHost.start(PaymentHost.MT_OPERATOR, "250", BillingApiStandIn.PARTNER_PASSWORD);

        // The operator has only the "0" price point, which takes any value.
        MTProductDescriptionFragment product = mHost.await(MTProductDescriptionFragment.class);
        assertEquals("Gems (2,50€)", PaymentHost.text(product, R.id.header_text_view));
    }

    @Test
    public void operatorIsLookedUpInItsOwnCountry() {
        // Vodafone Spain shares its network code 01 with Vodafone Portugal.
        mHost.start("21401", "250", BillingApiStandIn.PARTNER_PASSWORD);

        mHost.await(MTProductDescriptionFragment.class);
    }

    @Test
    public void noMatchingPricePointGivesTheInvalidProductError() {
        // The operator sells 99 and 199 only, and has no "0" fallback.
        mHost.start(PaymentHost.MO_OPERATOR, "500", BillingApiStandIn.PARTNER_PASSWORD);

        mHost.awaitError(R.string.mcoin_error_code_invalid_product_id);
    }

    @Test
    public void simThatIsNotReadyGivesNoCountry() {
        mHost.simState = TelephonyManager.SIM_STATE_ABSENT;
        mHost.start(PaymentHost.MO_OPERATOR);

        mHost.awaitError(R.string.mcoin_error_code_invalid_country_id);
    }

    @Test
    public void apiErrorCodeGivesItsDescription() {
        mHost.start(PaymentHost.MO_OPERATOR, "199", "wrong-password");

        mHost.awaitError(R.string.mcoin_error_code_invalid_partner_password);
    }

    @Test
    public void unreachableApiGivesTheGenericError() {
        mHost.billingApi.stop();
        mHost.start(PaymentHost.MO_OPERATOR);

        mHost.awaitError(R.string.mcoin_generic_error);
    }
}
