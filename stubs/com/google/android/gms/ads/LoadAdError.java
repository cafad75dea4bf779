// Stand-in for Google Mobile Ads, which no registry here serves: only what the app calls.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** Every load answers with this: there is no ad service here. */
    public static final LoadAdError NO_AD_SERVICE =
            new LoadAdError("No ad service here: Google Mobile Ads is a stand-in");

    public LoadAdError(String message) {
        super(message);
    }
}
