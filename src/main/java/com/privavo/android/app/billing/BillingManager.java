/*
 * Wraps IabHelper in-app billing. The constructor starts setup with the manager as listener. When
 * setup succeeds, purchasing is enabled and inventory is queried for the product keys, and a
 * still-owned product is consumed. StartPurchase launches the flow with a fixed request code, and
 * the activity result comes back through ProcessPurchaseResult. Each finished purchase is
 * consumed, and only the consume outcome posts a SuccessfulPurchaseEvent to the default EventBus.
 * Failed purchases and failed consumes post a FailedPurchaseEvent.
 */
package com.privavo.android.app.billing;

import android.content.Context;
import android.content.Intent;

import com.privavo.android.app.IActivityProvider;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

/**
 * Process-wide singleton. Get builds it when none is held, so later providers and product keys
 * are ignored until Dispose releases it.
 */
public abstract class BillingManager extends IabHelper
{
    private static BillingManagerImpl instance;
    /**
     * Used both to launch the purchase flow and to hand results back to handleActivityResult, so
     * the two calls match.
     */
    public static final int BILLING_REQUEST_CODE = 4;

    protected BillingManager(Context context, String base64EncodedPublicKey)
    {
        super(context, base64EncodedPublicKey);
    }

    public static IBillingManager Get(IActivityProvider activityProvider, List<String> productKeys)
    {
        if (instance == null)
        {
            instance = new BillingManagerImpl(activityProvider, productKeys);
        }

        return instance;
    }

    private static class BillingManagerImpl extends BillingManager implements IBillingManager, OnIabSetupFinishedListener, OnIabPurchaseFinishedListener, QueryInventoryFinishedListener, OnConsumeFinishedListener
    {
        private final IActivityProvider activityProvider;

        /**
         * Stays false until setup succeeds. Only onIabSetupFinished sets it to true.
         */
        private Boolean canPurchase = false;
        private final List<String> debugKeys = Arrays.asList("android.test.purchased", "android.test.canceled");
        private List<String> productKeys;

        public BillingManagerImpl(IActivityProvider provider, List<String> productKeys)
        {
            super(provider.GetActivity(), "YOUR_GOOGLE_PLAY_PUBLIC_KEY");
            this.enableDebugLogging(false);
            // The setup outcome arrives in onIabSetupFinished on this object.
            this.startSetup(this);

            activityProvider = provider;
            this.productKeys = productKeys;
        }

        public void StartPurchase(String productId)
        {
            // The product id serves as both the SKU and the developer payload. The payload later
            // becomes the orderId of SuccessfulPurchaseEvent.
            launchPurchaseFlow(activityProvider.GetActivity(), productId, BILLING_REQUEST_CODE, this, productId);
        }

        /**
         * The fixed BILLING_REQUEST_CODE fills the request-code slot.
         */
        public void ProcessPurchaseResult(int resultCode, Intent data)
        {
            handleActivityResult(BILLING_REQUEST_CODE, resultCode, data);
        }

        public Boolean CanPurchase()
        {
            return canPurchase;
        }

        public void Dispose()
        {
            dispose();
            // Clearing the shared instance lets the next Get build a new manager with new
            // arguments.
            instance = null;
        }

        @Override
        public void onIabSetupFinished(IabResult result)
        {
            if (result.isSuccess())
            {
                canPurchase = true;
                // The inventory result for the product keys arrives in onQueryInventoryFinished.
                queryInventoryAsync(true, getProductKeys(), this);
            }
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            // A failed inventory query ends quietly, and no event is posted.
            if (result.isFailure())
                return;

            // Consume the first owned product that is still pending
            for (String key : getProductKeys())
            {
                Purchase purchase = inventory.getPurchase(key);
                if (purchase != null)
                {
                    consumeAsync(purchase, this);
                    // At most one purchase is consumed per inventory query. Any other owned
                    // products stay until a later query.
                    return;
                }
            }
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info)
        {
            // A failure, or success without purchase details, posts a failure label mapped from
            // the response code.
            if (result.isFailure() || info == null)
            {
                EventBus.getDefault().post(new FailedPurchaseEvent(getFailureTypeFromResponseCode(result.getResponse())));
                return;
            }

            // Consuming first means a success event is posted only once the product is consumed,
            // from onConsumeFinished.
            consumeAsync(info, this);
        }

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            if (result.isSuccess())
            {
                // The developer payload, which is the product id given to StartPurchase, is posted
                // as the order id.
                EventBus.getDefault().post(new SuccessfulPurchaseEvent(purchase.getDeveloperPayload(),
                        purchase.getToken(),
                        purchase.getSignature(),
                        purchase.getOriginalJson()));
            }
            else
            {
                EventBus.getDefault().post(new FailedPurchaseEvent(getFailureTypeFromResponseCode(result.getResponse())));
            }
        }

        @Override
        public void dispose()
        {
            super.dispose();
        }

        private String getDebugSkuBySystemTime()
        {
            // picks one of the test SKUs depending on whether the system time is odd or even
            return System.currentTimeMillis() % 2 == 1 ? debugKeys.get(0) : debugKeys.get(1);
        }

        private List<String> getProductKeys()
        {
            return productKeys;
        }

        private String getFailureTypeFromResponseCode(int responseCode)
        {
            // Codes map as follows: 1 gives "cancelled"; 3, 4 and 7 give "notAllowed"; 5 and 6
            // give "failure"; any other code, including 0 and 2, gives "none".
            String result = "none";

            switch (responseCode)
            {
                case 1:
                    result = "cancelled";
                    break;
                case 3:
                case 4:
                case 7:
                    result = "notAllowed";
                    break;
                case 5:
                case 6:
                    result = "failure";
                    break;
            }

            return result;
        }
    }
}
