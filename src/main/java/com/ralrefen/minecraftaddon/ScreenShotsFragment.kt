/*
 * Loads a banner ad for the screenshots screen and shows a rewarded ad over the activity as soon
 * as one finishes loading. onCreateView inflates the layout, starts the banner load, then starts
 * an asynchronous rewarded-ad load. Its callback stores the ad in mRewardedAd, attaches the
 * full-screen callback and shows the ad. The full-screen callback is assigned after the load call;
 * it only logs events and clears mRewardedAd on dismissal. Each call of onCreateView starts a
 * fresh rewarded load, so every re-creation of the view can show another ad.
 */
package com.ralrefen.minecraftaddon

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class ScreenShotsFragment : Fragment() {
    companion object {
        private var TAG = "ScreenShotsFragment"
    }
    /**
     * Built once per fragment instance and reused for every banner load of adView5.
     */
    private val adRequest1 = AdRequest.Builder().build()
    private lateinit var adView5: AdView
    private var mRewardedAd: RewardedAd? = null
    private val adRequestRew = AdRequest.Builder().build()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_screen_shots, container, false)
        adView5 = view.findViewById(R.id.adView5)
        adView5.loadAd(adRequest1)
        // Declared before the load call so the load callback can capture it. It must be assigned
        // before onAdLoaded runs, because reading an unset lateinit throws
        // UninitializedPropertyAccessException.
        lateinit var rewardedAdCallback: FullScreenContentCallback
        RewardedAd.load(requireContext(), getString(R.string.rew_dash_1), adRequestRew, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(DownloadActivity.TAG, adError.message)
                mRewardedAd = null
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                Log.d(DownloadActivity.TAG, "Ad was loaded.")
                mRewardedAd = rewardedAd
                rewardedAd.fullScreenContentCallback = rewardedAdCallback
                // The load completes asynchronously. If the fragment was detached in the meantime,
                // requireActivity would throw, so the ad is kept but not shown.
                if (!isAdded) return
                if (mRewardedAd != null) {
                    mRewardedAd?.show(requireActivity(), OnUserEarnedRewardListener { rewardItem ->
                        Log.d(DownloadActivity.TAG, "User earned the reward.")
                    })
                } else {
                    Log.d(DownloadActivity.TAG, "The rewarded ad wasn't ready yet.")
                }
            }
        })
        rewardedAdCallback = object: FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d(DownloadActivity.TAG, "Ad was shown.")
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                Log.d(DownloadActivity.TAG, "Ad failed to show.")
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                // Set the ad reference to null so you don't show the ad a second time.
                Log.d(DownloadActivity.TAG, "Ad was dismissed.")
                mRewardedAd = null
            }
        }
        return view
    }


}
