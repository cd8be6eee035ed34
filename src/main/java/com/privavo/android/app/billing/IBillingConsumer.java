/*
 * Declares the callbacks for a purchase outcome: success details, or failure with or without a
 * failure type.
 */
package com.privavo.android.app.billing;

import com.privavo.android.app.IActivityProvider;

public interface IBillingConsumer extends IActivityProvider
{
    void ProcessSuccessfulPurchase(String orderId, String token, String signature, String originalJson);
    void ProcessFailedPurchase();
    void ProcessFailedPurchase(String failureType);
}
