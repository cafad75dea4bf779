package com.ralrefen.minecraftaddon

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.Navigation
import com.gun0912.tedpermission.provider.TedPermissionProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start in Robolectric, not a test of a job: `mvn -q test -Dtest=Start` prints the screen that shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = startApp()
        // The !! fails the run if the graph has no current destination.
        val destination = Navigation.findNavController(activity, R.id.fragmentContainerView).currentDestination!!
        println("Screen: " + activity.resources.getResourceEntryName(destination.id))
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    /**
     * Hidden views and everything under them print nothing; texts come in depth-first order.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/**
 * Installs TedPermission's provider, as Android does when the app starts and Robolectric does not: TedPermission
 * takes its Context from it. The FileProvider needs no install, and finds its root when it is first asked.
 */
fun installPermissionProvider() {
    Robolectric.setupContentProvider(TedPermissionProvider::class.java)
}

/** Starts the app at its launcher activity. */
fun startApp(): MainActivity {
    // Installed first, as on a device, where providers exist before any activity starts.
    installPermissionProvider()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}
