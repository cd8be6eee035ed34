/* Stand-in for the in-app billing helper's IabResult: a billing response code and its message.
 * Code 0 is success. */
package com.privavo.android.app.billing;

public class IabResult {
    private final int response;

    /**
     * The message is discarded here and there is no getMessage, unlike the helper's IabResult.
     */
    public IabResult(int response, String message) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
