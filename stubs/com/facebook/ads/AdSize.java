// Stand-in for the Facebook Audience Network SDK (not served): ad view sizes.
package com.facebook.ads;

/**
 * No dimensions here; the SDK's RECTANGLE_HEIGHT_250 is 250 dp high.
 */
public class AdSize {
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize();
}
