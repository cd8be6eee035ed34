package com.privavo.android.app;

import com.privavo.android.app.billing.IabHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PurchaseTest extends AppTest {

    @Test
    public void checkoutGetsTheProviderAndAnUnpaidPurchaseIsCancelled() throws Exception {
        Home home = billingHome();

        assertTrue(follow(home, "http://m.privavo.com/S-pay/check_fp"));
        assertEquals("http://m.privavo.com/S-pay/check_fp?ppid=4", loadedUrl(home));

        assertTrue(follow(home, "http://m.privavo.com/S-pay/google_play/premium_1_month/buy"));
        waitFor(() -> true);
        assertEquals("http://m.privavo.com/S-pay/my_fp?result=cancelled&providerId=4&token=&oid=&signature=&data=",
                loadedUrl(home));
    }

    @Test
    public void aPaidPurchaseIsConsumedAndShownAsSuccess() throws Exception {
        Home home = billingHome();
        // The flag is static and only launchPurchaseFlow clears it, so it stays set for the next
        // test if no purchase flow starts.
        IabHelper.setNextPurchase();

        assertTrue(follow(home, "http://m.privavo.com/S-pay/google_play/premium_3_months/buy"));

        waitFor(() -> loadedUrl(home).contains("my_fp?result=success"));
        assertTrue(loadedUrl(home).contains("&oid=premium_3_months&"));
        assertTrue(loadedUrl(home).contains("premium_3_months%22"));
    }

    private static Home billingHome() throws Exception {
        settings().SetHashKey("known");
        Home home = startHome();
        waitFor(() -> true);
        return home;
    }
}
