/*
 * Carries the failure label posted on the event bus when a purchase or consume fails.
 */
package com.privavo.android.app.billing;

public class FailedPurchaseEvent
{
    private final String failure;

    public FailedPurchaseEvent(String failure)
    {
        this.failure = failure;
    }

    public String getFailure()
    {
        return failure;
    }
}
