/*
 * Shows a dashboard screen whose buttons lead to a download screen, a setup screen, a screenshots
 * screen and an external privacy page, with Google Mobile Ads placed along each path. onCreateView
 * inflates the layout, loads two banners, and starts asynchronous loads for two rewarded ads and
 * three interstitials. Each load callback either stores its ad in a nullable field or clears that
 * field on failure. The click handlers read those fields at click time: they show an ad when one
 * is stored and otherwise go straight to the destination. Because loading is asynchronous, a click
 * that comes before its load finishes finds null and skips the ad.
 */
package com.ralrefen.minecraftaddon

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class DashFragment : Fragment() {
    companion object {
        private const val TAG = "Dash Fragment"
    }

    /**
     * Every ad field starts as null and is filled only by its load callback. Click handlers treat
     * null as "no ad ready" and navigate without showing anything.
     */
    private var mInterstitialAd: InterstitialAd? = null //for privacypolicy
    private var mInterstitialAd2: InterstitialAd? = null // for setup
    private var mInterstitialAd3: InterstitialAd? = null // for screenshot
    private var mRewardedAd: RewardedAd? = null //for download page
    /**
     * This rewarded ad is not tied to any button; it is shown automatically as soon as its load
     * succeeds.
     */
    private var mRewardedAd2: RewardedAd? = null
    /**
     * Each AdRequest is built once, when the fragment instance is constructed, and passed to
     * exactly one load call in onCreateView.
     */
    private val adRequestRew2= AdRequest.Builder().build()
    /**
     * Assigned from the inflated layout in onCreateView. Reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAdView3: AdView
    private val adRequest3 = AdRequest.Builder().build()
    private lateinit var mAdView4: AdView
    private val adRequest4 = AdRequest.Builder().build()
    private val adRequestInt= AdRequest.Builder().build()
    private val adRequestInt2 = AdRequest.Builder().build()
    private  val adRequestInt3 = AdRequest.Builder().build()
    private val adRequestRew = AdRequest.Builder().build()

    /**
     * Inflates the layout, starts all banner, rewarded and interstitial loads, and wires the three
     * buttons plus the privacy button. It returns before any load completes, so the ad fields are
     * filled later by the callbacks.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_dash, container, false)
        val download = view.findViewById<View>(R.id.download)
        val setup = view.findViewById<View>(R.id.setup)
        val privacy = view.findViewById<Button>(R.id.privacyBtn)
        val screenshots = view.findViewById<Button>(R.id.screenShots)

        mAdView3 = view.findViewById(R.id.adView3)
        mAdView4 = view.findViewById(R.id.adView4)

        // The banners reload every time the view is created, for example after returning to this
        // fragment from the back stack.
        mAdView4.loadAd(adRequest4)
        mAdView3.loadAd(adRequest3)

        // Declared as lateinit before the load call so the load callback below can capture it. It
        // is assigned after the load request is issued and must be set before onAdLoaded reads it.
        lateinit var rewardedAdCallback2: FullScreenContentCallback
        RewardedAd.load(
            requireContext(),
            getString(R.string.rew_dash_2), adRequestRew2,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(DownloadActivity.TAG, adError.message)
                    mRewardedAd2 = null
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    Log.d(DownloadActivity.TAG, "Ad was loaded.")
                    mRewardedAd2 = rewardedAd
                    rewardedAd.setFullScreenContentCallback(rewardedAdCallback2)
                    // The load can finish after the fragment has been detached, and
                    // requireActivity would then throw IllegalStateException. The auto-show is
                    // therefore skipped when the fragment is no longer added.
                    if (!isAdded) return
                    mRewardedAd2?.show(requireActivity(),  OnUserEarnedRewardListener() {
                        Log.d(TAG, "User earned the reward.")
                    })
                }
            })


        // Clearing mRewardedAd2 on dismissal stops the same ad object from being shown twice.
        // Nothing reloads it here, so at most one auto-shown ad appears per view creation.
        rewardedAdCallback2 = object: FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                Log.d(DownloadActivity.TAG, "Ad was shown.")
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when fullscreen content failed to show.
                Log.d(DownloadActivity.TAG, "Ad failed to show.")
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                Log.d(DownloadActivity.TAG, "Ad was dismissed.")
                // Don't forget to set the ad reference to null so you
                // don't show the ad a second time.
                mRewardedAd2 = null
            }
        }






        // Loads the rewarded ad that gates the download button. It is stored only; showing it is
        // left to the click handler.
        lateinit var rewardedAdCallback: FullScreenContentCallback
        RewardedAd.load(
            requireContext(),
            getString(R.string.rew_dash_1), adRequestRew,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, adError.message)
                    mRewardedAd = null
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    Log.d(TAG, "Ad was loaded.")
                    mRewardedAd = rewardedAd
                    // Attaches the dismissal callback so that mRewardedAd returns to null after
                    // the ad closes.
                    rewardedAd.setFullScreenContentCallback(rewardedAdCallback)
                }
            })


        rewardedAdCallback = object: FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                Log.d(TAG, "Ad was shown.")
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when fullscreen content failed to show.
                Log.d(TAG, "Ad failed to show.")
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                Log.d(TAG, "Ad was dismissed.")
                // Don't forget to set the ad reference to null so you
                // don't show the ad a second time.
                mRewardedAd = null
            }
        }

        // With an ad loaded, the user reaches the download screen only by earning the reward. With
        // none loaded, navigation happens at once.
        download.setOnClickListener {
            if (mRewardedAd != null) {
                mRewardedAd?.let { ad ->
                    ad.show(requireActivity(), OnUserEarnedRewardListener() {
                        Log.d(TAG, "User earned the reward.")
                        findNavController().navigate(R.id.action_dashFragment_to_downloadActivity)
                    })
                }
            } else {
                // Fallback path, taken when the ad failed to load, has not arrived yet, or was
                // already shown and dismissed.
                println("line called")
                findNavController().navigate(R.id.action_dashFragment_to_downloadActivity)
                Log.d(TAG, "The rewarded ad wasn't ready yet.")
            }
        }

        // Loads the interstitial used by the privacy button. Its id comes from a string resource,
        // and the result lands in mInterstitialAd.
        InterstitialAd.load(
            requireContext(),
            getString(R.string.int_dash_1), adRequestInt,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, adError.message)
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(TAG, "Ad was loaded.")
                    mInterstitialAd = interstitialAd

                }
            })

        mInterstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "Ad was dismissed.")
                startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://studio.example/")
                ))
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(TAG, "Ad failed to show.")
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "Ad showed fullscreen content.")
                mInterstitialAd = null
            }
        })
        // Loads the interstitial for the setup button into mInterstitialAd2, following the same
        // store-or-clear pattern.
        InterstitialAd.load(
            requireContext(),
            getString(R.string.int_dash_2), adRequestInt2,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, adError.message)
                    mInterstitialAd2 = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(TAG, "Ad was loaded.")
                    mInterstitialAd2 = interstitialAd

                }
            })

        mInterstitialAd2?.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "Ad was dismissed.")
                findNavController().navigate(R.id.action_dashFragment_to_setupFragment)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(TAG, "Ad failed to show.")
                mInterstitialAd2?.show(requireActivity())

            }

            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "Ad showed fullscreen content.")
                mInterstitialAd2 = null
            }
        })

        // Loads the interstitial for the screenshots button into mInterstitialAd3.
        InterstitialAd.load(
            requireContext(),
            getString(R.string.int_dash_3), adRequestInt3,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, adError.message)
                    mInterstitialAd3 = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(TAG, "Ad was loaded.")
                    mInterstitialAd3 = interstitialAd

                }
            })

        mInterstitialAd3?.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "Ad was dismissed.")
                findNavController().navigate(R.id.action_dashFragment_to_screenShotsFragment)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(TAG, "Ad failed to show.")
                mInterstitialAd3?.show(requireActivity())

            }

            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "Ad showed fullscreen content.")
                mInterstitialAd3 = null
            }
        })


        // Both branches start an ACTION_VIEW intent for the same external page. The interstitial,
        // when present, is shown just before the browser is launched, so the page opens whether or
        // not an ad loaded.
        privacy.setOnClickListener {
            if (mInterstitialAd != null) {
                mInterstitialAd!!.show(requireActivity())
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://studio.example/")
                    )
                )
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.")
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://studio.example/")
                    )
                )
            }
        }

        // Both branches navigate to the setup screen. The only difference between them is whether
        // an interstitial is shown first.
        setup.setOnClickListener {
            if (mInterstitialAd2 != null){
                mInterstitialAd2!!.show(requireActivity())
                findNavController().navigate(R.id.action_dashFragment_to_setupFragment)
            }else{
                findNavController().navigate(R.id.action_dashFragment_to_setupFragment)
            }

        }

        // This follows the same pattern as setup: the screenshots screen is reached in both
        // branches, preceded by the interstitial only when mInterstitialAd3 is non-null.
        screenshots.setOnClickListener {
            if (mInterstitialAd3 != null){
                mInterstitialAd3!!.show(requireActivity())
                findNavController().navigate(R.id.action_dashFragment_to_screenShotsFragment)
            }else{
                findNavController().navigate(R.id.action_dashFragment_to_screenShotsFragment)
            }

        }


        // Ad loads started above keep running after this return, and their callbacks write the
        // fields once the view is already on screen.
        return view
    }



}
