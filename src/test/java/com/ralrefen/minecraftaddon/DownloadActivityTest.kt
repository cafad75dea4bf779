/*
 * Robolectric tests for DownloadActivity. Each test sets the wanted download state, clicks
 * dlButton and checks the results. The click asks for storage through TedPermission, enqueues the
 * addon in DownloadManager, and starts a progress loop that reads the download's status and sizes.
 * The DeviceDownloadManager shadow feeds that loop from the shared companion fields, which @Before
 * resets and a test may change before or after the click. complete() then delivers the finishing
 * broadcast, so the order is: set fields, click, then complete.
 */
package com.ralrefen.minecraftaddon

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.CursorWrapper
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.gun0912.tedpermission.TedPermissionActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DownloadActivityTest.DeviceDownloadManager::class])
class DownloadActivityTest {
    /**
     * The host's DownloadManager, whose query answers getInt for every column as a device does,
     * with the status and sizes that the test sets (Robolectric's own answers 0 for the sizes).
     */
    @Implements(DownloadManager::class)
    class DeviceDownloadManager : ShadowDownloadManager() {
        /**
         * Only getInt is overridden, so every other getter keeps the answer from
         * ShadowDownloadManager's cursor.
         */
        @Implementation
        override fun query(query: DownloadManager.Query): Cursor = object : CursorWrapper(super.query(query)) {
            // super.getInt runs first so that a cursor with no current row still throws. Its value
            // is kept only for columns other than the three below.
            override fun getInt(columnIndex: Int) = super.getInt(columnIndex).let { // fails without a current row
                when (columnIndex) {
                    getColumnIndex(DownloadManager.COLUMN_STATUS) -> status
                    getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR) -> bytesSoFar
                    getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES) -> totalSize
                    else -> it
                }
            }
        }
    }

    companion object {
        var status = 0
        var bytesSoFar = 0
        var totalSize = 0
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the app's DownloadManager, used to inspect the requests that the activity
     * enqueues.
     */
    private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
    private val publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    /**
     * The expected destination, a hidden .addon folder under the public Downloads directory.
     */
    private val addon = File(publicDownloads, ".addon/ZombieApocalypse.mcaddon")
    private lateinit var activity: DownloadActivity

    @Before
    fun openTheDownloadScreen() {
        status = DownloadManager.STATUS_SUCCESSFUL // so that the progress loop ends after one pass
        bytesSoFar = 0
        // -1 is DownloadManager's value for a size that is not yet known.
        totalSize = -1
        // TedPermission takes its Context from this provider, so it must be installed before the
        // activity starts.
        installPermissionProvider()
        activity = Robolectric.buildActivity(DownloadActivity::class.java).setup().get()
    }

    /**
     * Runs the tasks waiting on the main looper, including those the activity posted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Clicks dlButton and waits for the progress loop's pass, which makes the button unclickable. */
    private fun clickDownload() {
        val button = activity.findViewById<Button>(R.id.dlButton)
        button.performClick()
        // Idles until the button turns unclickable, with a 5-second wall-clock limit so that a
        // loop that never finishes does not hang the test.
        val deadline = System.currentTimeMillis() + 5000
        while (button.isClickable && System.currentTimeMillis() < deadline) idle()
    }

    /**
     * Delivers ACTION_DOWNLOAD_COMPLETE for the download to the receiver that the activity registered, with the
     * activity as its context, as Android does (Robolectric would hand it the activity's base context).
     */
    private fun complete() {
        // Download ID 0 is the same ID that aRemovedDownloadEndsTheProgressWithoutACrash removes
        // from the manager.
        val intent = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
        // Only receivers whose filter matches ACTION_DOWNLOAD_COMPLETE get the intent, and
        // onReceive is called directly on this thread.
        shadowOf(app).registeredReceivers.filter { it.intentFilter.matchAction(intent.action) }
            .forEach { it.broadcastReceiver.onReceive(activity, intent) }
    }

    @Test
    fun downloadAsksForStorageAndEnqueuesTheAddon() {
        clickDownload()
        // nextStartedActivity pops the earliest started intent, which here is the permission
        // screen.
        val permission = shadowOf(app).nextStartedActivity
        assertEquals(TedPermissionActivity::class.java.name, permission.component!!.className)
        assertArrayEquals(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            permission.getStringArrayExtra(TedPermissionActivity.EXTRA_PERMISSIONS)
        )
        // A single click must enqueue exactly one request, even though permission has not been
        // answered yet.
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse("https://addons.example/files/ZombieApocalypse.mcaddon"), request.uri)
        assertEquals("ZombieApocalypse", request.title)
        // The destination is compared in canonical form, so a path that reaches the same file
        // another way still matches.
        assertEquals(addon, File(request.destination.path!!).canonicalFile)
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast())
        assertFalse(addon.parentFile!!.exists()) // storage is not granted yet
    }

    @Test
    fun aRemovedDownloadEndsTheProgressWithoutACrash() {
        // RUNNING keeps the loop polling. After remove(0) the query has no row, so the overridden
        // getInt throws if the loop still reads it.
        status = DownloadManager.STATUS_RUNNING
        var crash: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // This captures an exception thrown on any thread that does not catch it, such as one
        // raised inside the progress loop.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        try {
            activity.findViewById<Button>(R.id.dlButton).performClick()
            app.getSystemService(DownloadManager::class.java).remove(0)
            // Gives the loop 500 ms to query after the removal. The finally block restores the old
            // handler so other tests are not affected.
            Thread.sleep(500)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertNull(crash)
    }

    @Test
    fun progressShowsThePercentAndTheSizes() {
        // 524288 of 3145728 bytes is 16.67%, which must show as 16%, so the percent is rounded
        // down. The sizes use 1024-byte units: 524288 bytes is 512 kB and 3145728 bytes is 3.0 MB.
        bytesSoFar = 512 * 1024
        totalSize = 3 * 1024 * 1024
        clickDownload()
        assertEquals("Progress: 16%", activity.findViewById<TextView>(R.id.progressTxt).text.toString())
        assertEquals("512 kB  /  3.0 MB", activity.findViewById<TextView>(R.id.sizze).text.toString())
    }

    @Test
    fun aCompletedDownloadIsOpenedASecondLater() {
        // As on a device, the public Download folder stands in the external storage
        ShadowEnvironment.setExternalStorageDirectory(publicDownloads.parentFile!!.toPath())
        // With storage granted, the click creates the addon's folder, which createNewFile below
        // needs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        clickDownload()
        addon.createNewFile()
        // Clears the activities started by the click, so the next check sees only what completion
        // starts.
        shadowOf(app).clearNextStartedActivities()
        complete()
        // Nothing opens at once; idling the looper for one second runs the delayed open.
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val open = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The content URI uses the app's provider authority and the addon path segment.
        assertEquals(Uri.parse("content://com.ralrefen.minecraftaddon.provider/addon/ZombieApocalypse.mcaddon"), open.data)
    }

    @Test
    fun aFailedDownloadIsReported() {
        clickDownload()
        // STATUS_FAILED is set after the click, so the loop has already ended on SUCCESSFUL and
        // only the receiver reads FAILED.
        status = DownloadManager.STATUS_FAILED
        complete()
        assertEquals("Download Failed!!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedStoragePermissionsAreReported() {
        clickDownload()
        // Builds TedPermissionActivity from the intent the click started, so it requests the
        // permissions itself.
        val screen = Robolectric.buildActivity(TedPermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val asked = shadowOf(screen).lastRequestedPermission
        // Denies every requested permission.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // The toast lists the denied permissions in Kotlin's list format.
        assertEquals(
            "Permission Denied\n[${Manifest.permission.READ_EXTERNAL_STORAGE}, ${Manifest.permission.WRITE_EXTERNAL_STORAGE}]",
            ShadowToast.getTextOfLatestToast()
        )
    }
}
