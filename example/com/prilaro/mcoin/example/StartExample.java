/*
 * The start example: the app's part, under Robolectric, the Android host here. It starts the
 * billing API stand-in (stubs/), gives the device a SIM of Vodafone Portugal, builds the launch
 * intent with MCoinActivity.Builder, starts MCoinActivity, lets loading finish and prints what the
 * screen reached shows. Run it with: mvn -q -Pexample test
 */
package com.prilaro.mcoin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilaro.mcoin.R;
import com.prilaro.mcoin.activity.MCoinActivity;
import com.prilaro.mcoin.fragment.LoadingFragment;
import com.prilaro.mcoin.stubs.BillingApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        BillingApiStandIn billingApi = new BillingApiStandIn();
        billingApi.start();

        Application application = RuntimeEnvironment.getApplication();
        TelephonyManager telephonyManager = application.getSystemService(TelephonyManager.class);
        shadowOf(telephonyManager).setNetworkOperator("26801");
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_READY);

        Intent intent = new MCoinActivity.Builder(application, BillingApiStandIn.PRODUCT_ID,
                BillingApiStandIn.PARTNER_ROLE_ID, BillingApiStandIn.PARTNER_PASSWORD, "Gems", "199")
                .setProductDescription("A pack of 100 gems")
                .build();
        MCoinActivity activity = Robolectric.buildActivity(MCoinActivity.class, intent).setup().get();

        Fragment screen;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } while (screen == null || screen instanceof LoadingFragment);

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getView());
        billingApi.stop();
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
