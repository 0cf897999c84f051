// Stand-in for the Facebook Audience Network SDK (not served): a load error.
package com.facebook.ads;

/**
 * Holds no code or message, unlike the SDK's, which has getErrorCode and getErrorMessage.
 */
public class AdError {
    public static final AdError NO_FILL = new AdError();
}
