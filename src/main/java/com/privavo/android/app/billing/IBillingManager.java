/*
 * Declares starting a purchase, handing back its result, checking readiness, and disposing.
 */
package com.privavo.android.app.billing;

import android.content.Intent;

import com.privavo.android.app.IDisposable;

public interface IBillingManager extends IDisposable
{
    void StartPurchase(String sku);
    void ProcessPurchaseResult(int resultCode, Intent data);

    Boolean CanPurchase();
}
