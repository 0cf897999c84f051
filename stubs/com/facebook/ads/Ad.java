// Stand-in for the Facebook Audience Network SDK (not served): an ad.
package com.facebook.ads;

/**
 * Declares nothing here, while the SDK's Ad declares loadAd and destroy.
 */
public interface Ad {
}
