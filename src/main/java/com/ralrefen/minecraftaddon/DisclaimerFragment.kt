/*
 * Shows a disclaimer screen with two banner ads and a continue button that leads to the dashboard,
 * showing an interstitial first when one has loaded. onCreateView starts the interstitial load,
 * whose callback fills mInterstitialAd or clears it on failure, then loads both banners and wires
 * the button. The button reads the field at click time, so a tap before the asynchronous load
 * completes navigates without an ad.
 */
package com.ralrefen.minecraftaddon

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class DisclaimerFragment : Fragment() {

    //banner
    private lateinit var mAdView: AdView
    private lateinit var mAdView1: AdView
    /**
     * Null until the load callback stores an ad, and reset to null when the load fails.
     */
    private var mInterstitialAd: InterstitialAd? = null

    companion object {
        private var TAG = "DisclaimerFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_disclaimer, container, false)
        val btnContinue = view.findViewById<Button>(R.id.btnContinue)


        mAdView = view.findViewById(R.id.adView)
        mAdView1 = view.findViewById(R.id.adView1)
        // A fresh request is built on each view creation, one for each banner and one for the
        // interstitial load.
        val adRequest = AdRequest.Builder().build()
        val adView1Request = AdRequest.Builder().build()
        val adRequestInt = AdRequest.Builder().build()

        // Loads asynchronously with the ad unit id from a string resource. The callback runs
        // later, so mInterstitialAd is still null when the following lines execute.
        InterstitialAd.load(
            requireContext(), getString(R.string.int_dis),
            adRequestInt, object: InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, "Error: ${adError.message}")
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(TAG, "Ad was loaded.")
                    mInterstitialAd = interstitialAd
                }
            })

        mInterstitialAd?.setFullScreenContentCallback(object: FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                Log.d(TAG, "Ad was dismissed.")
                findNavController().navigate(R.id.action_disclaimerFragment_to_dashFragment)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when fullscreen content failed to show.
                Log.d(TAG, "Error: $adError")
            }

            override fun onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                // Make sure to set your reference to null so you don't
                // show it a second time.
                Log.d(TAG, "Ad showed fullscreen content.")
                mInterstitialAd = null
            }
        })

        // Each banner gets its own request. Both start loading on every view creation,
        // independently of the interstitial.
        mAdView.loadAd(adRequest)
        mAdView1.loadAd(adView1Request)

        //button click
        btnContinue.setOnClickListener {
            // Navigation to the dashboard happens in both branches. When an interstitial is
            // loaded, it is shown immediately before the navigate call rather than instead of it.
            if (mInterstitialAd != null) {
                mInterstitialAd!!.show(requireActivity())
                findNavController().navigate(R.id.action_disclaimerFragment_to_dashFragment)
            }else{
                Log.d("TAG", "The interstitial ad wasn't ready yet.")
                findNavController().navigate(R.id.action_disclaimerFragment_to_dashFragment)
            }
        }
        return view
    }
}
