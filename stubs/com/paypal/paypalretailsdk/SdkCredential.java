/*
 * Stand-in for the PayPal Retail SDK's SdkCredential (the SDK core is not served and is not
 * rebuilt): it keeps the environment and credentials the app gives for merchant initialisation.
 */
package com.paypal.paypalretailsdk;

public class SdkCredential {
    private final String environment;
    private String clientId;
    private String clientSecret;
    private String tokenRefreshUrl;

    public SdkCredential(String environment) {
        this.environment = environment;
    }

    public void setFirstPartyCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public void setTokenRefreshUrl(String tokenRefreshUrl) {
        this.tokenRefreshUrl = tokenRefreshUrl;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getTokenRefreshUrl() {
        return tokenRefreshUrl;
    }
}
