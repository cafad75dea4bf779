/*
 * Shows a download screen that fills four banner ad views, preloads two rewarded ads and fetches
 * one add-on file through the system DownloadManager. The second rewarded ad is shown as soon as
 * it loads. The button's click handler asks for storage permission, creates the hidden folder,
 * shows the first rewarded ad if one is ready, then enqueues the download and starts a polling
 * thread. That thread and a completion broadcast receiver share the isDownloading flag and
 * downloadId. The receiver then opens the finished file in a chooser.
 */
package com.ralrefen.minecraftaddon

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermissionUtil
import com.gun0912.tedpermission.normal.TedPermission

import java.io.File

class DownloadActivity : AppCompatActivity() {
    companion object {
        private const val url = "https://addons.example/files/ZombieApocalypse.mcaddon"
        val TAG = DownloadActivity::class.java.simpleName
    }
    lateinit var adView: AdView
    lateinit var adView1: AdView
    lateinit var adView2: AdView
    lateinit var adView3: AdView
    private var isDownloading:Boolean = false
    private var mRewardedAd: RewardedAd? = null
    private var mRewardedAd2: RewardedAd? = null
    private val adRequest: AdRequest = AdRequest.Builder().build()
    private val adRequest1: AdRequest = AdRequest.Builder().build()
    private val adRequest2: AdRequest = AdRequest.Builder().build()
    private val adRequest3: AdRequest = AdRequest.Builder().build()
    private val adRequestRew = AdRequest.Builder().build()
    private val adRequestRew2 = AdRequest.Builder().build()
    /**
     * The file name is the text after the last slash of url, and title is that name up to its last
     * dot, so "ZombieApocalypse.mcaddon" gives "ZombieApocalypse"; the download's destination path
     * appends ".mcaddon" to title again.
     */
    private val fileName: String = url.substring(url.lastIndexOf('/') + 1)
    private val title: String = fileName.substring(0, fileName.lastIndexOf('.'))
    /**
     * Holds -1 until downloadFile returns the DownloadManager id that the progress thread filters
     * its query by.
     */
    private var downloadId: Long = -1
    private val downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /**
     * Every view lookup and ad load happens here, and the download flow runs only from the
     * button's click listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)
        adView = findViewById(R.id.adView)
        adView1 = findViewById(R.id.adView1)
        adView2 = findViewById(R.id.adView2)
        adView3 = findViewById(R.id.adView3)
        adView.loadAd(adRequest)
        adView1.loadAd(adRequest1)
        adView2.loadAd(adRequest2)
        adView3.loadAd(adRequest3)
        val button: Button = findViewById(R.id.dlButton)
        val progress:TextView = findViewById(R.id.progressTxt)
        val size:TextView = findViewById(R.id.sizze)
        // Declared before the load call but assigned below it; the load result is delivered later,
        // after onCreate returns, so the callback is set by the time onAdLoaded reads it.
        lateinit var rewardedAdCallback2: FullScreenContentCallback
        RewardedAd.load(this, getString(R.string.rew_down_2), adRequestRew2, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(TAG, adError.message)
                mRewardedAd2 = null
            }
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                Log.d(TAG, "Ad was loaded.")
                mRewardedAd2 = rewardedAd
                rewardedAd.fullScreenContentCallback = rewardedAdCallback2
                // This ad is shown as soon as it loads, without any user action, and it has no
                // effect on the download.
                if(mRewardedAd2 != null) {
                    mRewardedAd2?.show(this@DownloadActivity, OnUserEarnedRewardListener { rewardItem ->
                        // Handle the reward.
                        Log.d(TAG, "User earned the reward.")
                    })
                }
            }
        })

        rewardedAdCallback2 = object: FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d(TAG, "Ad was shown.")
            }

            override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                // Called when ad fails to show.
                Log.d(TAG, "Ad failed to show.")
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d(TAG, "Ad was dismissed.")
                mRewardedAd2 = null
            }
        }

        lateinit var rewardedAdCallback: FullScreenContentCallback
        // This ad is only stored when it loads; the click handler shows it later and starts the
        // download from its reward callback.
        RewardedAd.load(this, getString(R.string.rew_down_1), adRequestRew, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(TAG, adError.message)
                mRewardedAd = null
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                Log.d(TAG, "Ad was loaded.")
                mRewardedAd = rewardedAd
                rewardedAd.fullScreenContentCallback = rewardedAdCallback
            }
        })

        rewardedAdCallback = object: FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d(TAG, "Ad was shown.")
            }

            override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                // Called when ad fails to show.
                Log.d(TAG, "Ad failed to show.")
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d(TAG, "Ad was dismissed.")
                // Clearing the reference means a later click takes the path that downloads without
                // an ad, since no second load is made.
                mRewardedAd = null
            }
        }
        button.setOnClickListener {
            checkPermissions()
            // The permission request above completes asynchronously, so this check sees the state
            // at click time; the folder is created only if both permissions were already granted.
            if(TedPermissionUtil.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                var file:File = File(downloadPath.toString()+"/.addon/")
                if(!file.exists()) file.mkdirs()
            }
            // Built on each click but started only once a download id exists, either after the
            // reward or straight away when no ad is ready.
            val progressThread = Thread {
                while (isDownloading) {
                    val downloadManager =
                        getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                    val query = DownloadManager.Query()
                    query.setFilterById(downloadId)
                    val cursor = downloadManager.query(query)
                    // An empty result ends the loop, for instance if the download entry was
                    // removed.
                    if (!cursor.moveToFirst()) { cursor.close(); break }
                    val bytesDownloaded = cursor.getInt(
                        cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
                        )
                    )
                    val bytesTotal =
                        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    // A successful status clears the flag, so the loop posts this final update and
                    // then exits; the completion receiver also clears it.
                    if (cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                        ) == DownloadManager.STATUS_SUCCESSFUL
                    ) {
                        isDownloading = false
                    }
                    // Multiplying by 100L makes the arithmetic Long, so large Int byte counts do
                    // not overflow; 512000 of 2048000 bytes gives "25".
                    val dl_progress = (bytesDownloaded * 100L / bytesTotal).toString()
                    val downloaded = human(bytesDownloaded.toDouble())
                    val total = human(bytesTotal.toDouble())
                    // Views are only touched on the UI thread, and the button stays unclickable
                    // while updates arrive.
                    runOnUiThread {
                        button.isClickable = false
                        progress.text = "Progress: $dl_progress%"
                        size.text = "$downloaded"+"  /  "+ total
                        cursor.close()
                    }
                }
            }
            if(mRewardedAd != null) {
                mRewardedAd?.show(this@DownloadActivity, OnUserEarnedRewardListener { rewardItem ->
                    // Handle the reward.
                    Log.d(TAG, "User earned the reward.")
                    this.downloadId = this.downloadFile(title, "Downloading...", url)
                    progressThread.start()
                })
            } else {
                println("executed")
                Log.d(TAG, "The rewarded ad wasn't ready yet.")
                this.downloadId = this.downloadFile(title, "Downloading...", url)
                progressThread.start()
            }
        }
    }
    /**
     * The completion receiver is registered only between onStart and onStop, so completion
     * broadcasts are handled only while the activity is started.
     */
    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)

        registerReceiver(onDownloadComplete, filter)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(onDownloadComplete)
    }

    /**
     * Picks the largest binary unit the size reaches, so 3145728 gives "3.0 MB", 1536 gives "2 kB"
     * because kB has no decimals, and 500 gives "500.0 bytes" because the Double is printed
     * directly.
     */
    private fun human(bytes: Double): String {
        var ret = ""
        if (bytes >= 1 shl 30) {
            ret = String.format("%.1f GB", bytes / (1 shl 30).toDouble())
        }
        else if (bytes >= 1 shl 20) {
            ret = String.format("%.1f MB", bytes / (1 shl 20).toDouble())
        }
        else if (bytes >= 1 shl 10) {
            ret = String.format("%.0f kB", bytes / (1 shl 10).toDouble())
        }
        else {
            ret = "$bytes bytes"
        }
        return ret
    }

    private fun openFile(context: Context, fileContentUri: Uri?) {
        val openFileIntent = Intent(Intent.ACTION_VIEW).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setDataAndType(fileContentUri, "*/*")
        }
        context.startActivity(Intent.createChooser(openFileIntent, Intent.ACTION_CHOOSER))
    }

    private val onDownloadComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // The flag is cleared before the action is checked, so any broadcast delivered here
            // stops the progress loop.
            isDownloading = false
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE != intent?.action) return
            // Get the download id from the broadcast
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)

            // Fetch the file info
            val query = DownloadManager.Query()
            query.setFilterById(id)
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE)
            val cursor: Cursor = (dm as DownloadManager).query(query)
            if (cursor.moveToFirst()) {
                // We have the file, continue with opening file
                if (cursor.count > 0) {
                    val status: Int = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            // Download was successful, continue
                            val localUri: String? = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                            println("File uri: $localUri")
                            val parsedUri: Uri = Uri.parse(localUri)
                            // COLUMN_LOCAL_URI is a file URI, and its path becomes the File that
                            // is shared below.
                            val filePath: String? = parsedUri.path

                            // On Nougat or above, the file is exposed through the FileProvider
                            val file = File(filePath!!)
                            // From API 24 the file is exposed through FileProvider, whose
                            // authority string must match a provider the app declares, or
                            // getUriForFile throws. Older versions use a plain file URI.
                            val uri: Uri = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                val packageName = context.packageName
                                FileProvider.getUriForFile(context, "$packageName.provider", file)
                            } else {
                                Uri.fromFile(file)
                            }
                            if(file.exists()){
                                val mainLooper = Looper.getMainLooper()
                                val handler = Handler(mainLooper)
                                // Opening is posted to the main looper with a one-second delay,
                                // and the chooser starts only if the file exists.
                                handler.postDelayed({
                                    openFile(context, uri)
                                },1000)
                            }
                        }
                        // Statuses other than success and failure are ignored.
                        DownloadManager.STATUS_FAILED -> {
                            Toast.makeText(this@DownloadActivity, "Download Failed!!" , Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            cursor.close()
        }
    }
    /**
     * Granting does nothing here; a denial shows a short toast that lists the denied permissions.
     */
    private var permissionListener: PermissionListener = object : PermissionListener {
        override fun onPermissionGranted() {}
        override fun onPermissionDenied(deniedPermissions: List<String>) {
            Toast.makeText(this@DownloadActivity, "Permission Denied\n$deniedPermissions", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sets isDownloading before enqueueing so the progress thread's loop runs, and returns the id
     * that the click handler stores in downloadId.
     */
    private fun downloadFile(fileName: String, desc: String, url: String): Long {
        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        isDownloading = true
        Toast.makeText(this, "Downloading...", Toast.LENGTH_LONG).show()
        val uri = Uri.parse(url)
        // Network types are limited to Wi-Fi, the notification stays after completion, and the
        // file goes under ".addon" in the public Downloads directory.
        val request = DownloadManager.Request(uri)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
            .setTitle(fileName)
            .setDescription(desc)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/.addon/$fileName.mcaddon")
        return downloadManager.enqueue(request)
    }

    /**
     * Requests both storage permissions through TedPermission, showing the denial message and
     * routing results to permissionListener; it returns before the user answers.
     */
    private fun checkPermissions() {
        TedPermission.create()
            .setPermissionListener(permissionListener)
            .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
            .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .check()
    }

}
