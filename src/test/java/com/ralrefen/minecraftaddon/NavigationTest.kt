/*
 * Robolectric tests of navigation from MainActivity. Each test starts the app afresh, clicks
 * through buttons and runs the main looper. It then checks either the fragment that the nav host
 * in fragmentContainerView shows or the intent that was started. The disclaimer comes first, and
 * btnContinue leads to the dashboard, whose buttons open the other screens.
 */
package com.ralrefen.minecraftaddon

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a newly started app.
     */
    private val activity = startApp()

    /**
     * The current destination's fragment is the primary navigation fragment of the nav host's
     * child manager. The !! fails if the container holds no fragment.
     */
    private fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainerView)!!
        .childFragmentManager.primaryNavigationFragment

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Navigation commits fragment transactions through the main looper, so it must be idled
        // before checking.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * This pops the earliest started intent. If nothing was started, the null fails at once on the
     * non-null return type.
     */
    private fun startedActivity(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun startsOnTheDisclaimer() {
        assertTrue(screen() is DisclaimerFragment)
        assertTrue(activity.findViewById<View>(R.id.btnContinue).isShown)
    }

    @Test
    fun continueOpensTheDashboard() {
        click(R.id.btnContinue)
        assertTrue(screen() is DashFragment)
    }

    @Test
    fun downloadOpensTheDownloadScreen() {
        shadowOf(activity.application).checkActivities(true) // as on a device, only a declared activity starts
        click(R.id.btnContinue)
        click(R.id.download)
        assertEquals(DownloadActivity::class.java.name, startedActivity().component!!.className)
    }

    @Test
    fun setUpOpensTheSetupGuide() {
        click(R.id.btnContinue)
        click(R.id.setup)
        assertTrue(screen() is SetupFragment)
    }

    @Test
    fun screenshotsOpensTheScreenshots() {
        click(R.id.btnContinue)
        click(R.id.screenShots)
        assertTrue(screen() is ScreenShotsFragment)
    }

    @Test
    fun privacyPolicyOpensTheStudioPage() {
        click(R.id.btnContinue)
        click(R.id.privacyBtn)
        val intent = startedActivity()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://studio.example/"), intent.data)
    }
}
