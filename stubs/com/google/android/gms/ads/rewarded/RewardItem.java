// Stand-in for Google Mobile Ads, which no registry here serves: the reward that a listener is handed.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
