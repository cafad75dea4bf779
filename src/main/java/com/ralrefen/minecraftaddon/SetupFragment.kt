/*
 * Shows a banner ad on the setup screen and shows a rewarded ad as soon as one loads, with the
 * same steps as ScreenShotsFragment. onCreateView inflates the layout and loads the banner with a
 * fresh request. It then starts an asynchronous rewarded load. onAdLoaded stores the ad in
 * mRewardedAd2, gives it rewardedAdCallback2 and shows it while the fragment is attached.
 * rewardedAdCallback2 only logs events and drops mRewardedAd2 once the ad is dismissed.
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

class SetupFragment : Fragment() {
    private val adRequestRew7 = AdRequest.Builder().build()
    private lateinit var adView7: AdView
    private var mRewardedAd2: RewardedAd? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_setup, container, false)
        // Unlike adRequestRew7, this banner request is built anew on each onCreateView call.
        val adRequest = AdRequest.Builder().build()
        adView7 = view.findViewById(R.id.adView7)
        adView7.loadAd(adRequest)
        // Captured by the load callback but only assigned further down. This works because
        // onAdLoaded fires after onCreateView has finished; an unset value would throw
        // UninitializedPropertyAccessException.
        lateinit var rewardedAdCallback2: FullScreenContentCallback
        RewardedAd.load(requireContext(), getString(R.string.rew_setup_2), adRequestRew7, object : RewardedAdLoadCallback() {
            // On failure nothing is shown and no new load is started, so no rewarded ad appears
            // until the view is created again.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(DownloadActivity.TAG, adError.message)
                mRewardedAd2 = null
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                Log.d(DownloadActivity.TAG, "Ad was loaded.")
                mRewardedAd2 = rewardedAd
                rewardedAd.fullScreenContentCallback = rewardedAdCallback2
                // Stops here if the fragment is detached, because requireActivity would throw. The
                // loaded ad then stays in mRewardedAd2 unshown.
                if (!isAdded) return
                if (mRewardedAd2 != null) {
                    mRewardedAd2?.show(requireActivity(), OnUserEarnedRewardListener { rewardItem ->
                        Log.d(DownloadActivity.TAG, "User earned the reward.")
                    })
                }
            }
        })
        rewardedAdCallback2 = object: FullScreenContentCallback() {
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
                // Clearing the reference stops the same ad from being shown again. The next ad
                // only comes from a new load in a later onCreateView.
                mRewardedAd2 = null
            }
        }

        return view
    }


}
