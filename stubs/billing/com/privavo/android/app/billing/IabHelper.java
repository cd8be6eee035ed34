/* Stand-in for the in-app billing helper IabHelper: only the members this app calls. No billing
 * service is contacted. Setup, inventory queries and consumes succeed later on the main looper;
 * a purchase flow answers at once, cancelled unless a test called setNextPurchase. */
package com.privavo.android.app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

public class IabHelper {
    private static boolean nextPurchase;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context and key are ignored here; the helper's constructor keeps the key to check
     * purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /* Test-only: the next purchase flow (only that one) succeeds instead of being cancelled. */
    public static void setNextPurchase() {
        nextPurchase = true;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful"));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        if (!nextPurchase) {
            listener.onIabPurchaseFinished(new IabResult(1, "User cancelled"), null);
            return;
        }
        nextPurchase = false;
        String token = UUID.randomUUID().toString();
        String json = "{\"productId\":" + JSONObject.quote(sku)
                + ",\"developerPayload\":" + JSONObject.quote(payload)
                + ",\"purchaseToken\":" + JSONObject.quote(token) + "}";
        // The signature is a hex SHA-1 of the JSON, not the Base64 RSA signature Google Play
        // returns, so it would fail a real key check.
        Purchase purchase = new Purchase(payload, token, json, sha1Hex(json));
        listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
    }

    /* No purchase activity is ever started, so no result is pending. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful"),
                        new Inventory());
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume"));
            }
        });
    }

    /* Drops answers that were posted but not yet delivered. */
    public void dispose() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    private static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
