/*
 * Immutable purchase details posted on the event bus after a purchase is consumed. BillingManager
 * fills orderId with the developer payload, which is the product id passed to StartPurchase. The
 * other three fields come from the purchase's token, signature and original JSON.
 */
package com.privavo.android.app.billing;

public class SuccessfulPurchaseEvent
{
    final private String orderId;
    final private String token;
    final private String signature;
    final private String originalJson;

    public SuccessfulPurchaseEvent(String orderId, String token, String signature, String originalJson)
    {
        this.orderId = orderId;
        this.token = token;
        this.signature = signature;
        this.originalJson = originalJson;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getToken()
    {
        return token;
    }

    public String getSignature()
    {
        return signature;
    }

    public String getOriginalJson()
    {
        return originalJson;
    }
}
