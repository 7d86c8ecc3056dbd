// Stand-in for Google Play Services' ad size (ad services are not rebuilt here).
package com.google.android.gms.ads;

public class AdSize {

    /**
     * Carries no dimensions, unlike the library.
     */
    public static final AdSize SMART_BANNER = new AdSize();
}
