/*
 * Stand-in for the PayPal Retail SDK's AppInfo (the SDK core is not served and is not rebuilt):
 * it only keeps the values the app hands to RetailSDK.initialize.
 */
package com.paypal.paypalretailsdk;

public class AppInfo {
    private final String appId;
    private final String appVersion;
    private final String buildId;

    public AppInfo(String appId, String appVersion, String buildId) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.buildId = buildId;
    }
}
