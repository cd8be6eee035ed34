/* Stand-in for the in-app billing helper's Purchase: only the members this app reads. Built by
 * the stand-in IabHelper. */
package com.privavo.android.app.billing;

public class Purchase {
    private final String developerPayload;
    private final String token;
    private final String originalJson;
    private final String signature;

    /**
     * Fields are passed in directly; the helper's Purchase parses them from the JSON.
     */
    Purchase(String developerPayload, String token, String originalJson, String signature) {
        this.developerPayload = developerPayload;
        this.token = token;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
