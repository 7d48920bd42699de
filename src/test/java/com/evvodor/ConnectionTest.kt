/*
 * Robolectric tests of the VPN screen against TestPanel. They cover the following: tapping a
 * server connects, moves or drops the connection; a missing profile keeps the VPN stopped; state
 * broadcasts update the state and traffic texts; a destroyed screen stops listening; a reopened
 * screen marks the saved server; and refresh or a picked URL reloads the list. Background work is
 * awaited with waitUntil.
 */
package com.evvodor

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evvodor.TestPanel.Companion.adapter
import com.evvodor.TestPanel.Companion.tap
import com.evvodor.TestPanel.Companion.text
import com.evvodor.TestPanel.Companion.waitUntil
import com.evvodor.freeversion.R
import com.evvodor.kingui.kingvpn.KingVPNActivity
import com.evvodor.kingutil.FileUtil
import com.evvodor.kingutil.SharedPrefUtil
import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val panel = TestPanel(context)
    private val notConnected = context.getString(R.string.not_connected_to_any_server)

    @Before
    fun setUp() = SharedPrefUtil.putPin(context, "1234")

    @After
    fun tearDown() = panel.close()

    private fun state(activity: KingVPNActivity) = text(activity, R.id.connectionStateTextView)

    private fun marks(activity: KingVPNActivity) = adapter(activity).getItems().map { it.isConnected }

    private fun connect(activity: KingVPNActivity, position: Int) {
        tap(activity, position)
        // Waits until both the VPN's profile name matches the row's country and the state text
        // reads Connected.
        waitUntil { OpenVpnApi.name == adapter(activity).getItem(position).country && state(activity) == "Connected" }
    }

    @Test
    fun tapConnectsWithTheProfileAnotherTapMovesItAndASecondTapDisconnects() {
        val activity = panel.openVpnScreen()
        connect(activity, 0)
        // The config handed to OpenVpnApi equals the profile text served for the first row, and
        // the user and password come from that row's credentials.
        assertEquals("remote de.example 1194\nauth-user-pass\n", OpenVpnApi.config)
        assertEquals("user-germany.ovpn" to "pass-germany.ovpn", OpenVpnApi.userName to OpenVpnApi.password)
        assertEquals(listOf(true, false), marks(activity))

        connect(activity, 1)
        assertEquals(listOf(false, true), marks(activity))

        // Tapping the connected row again disconnects and clears every mark.
        tap(activity, 1)
        waitUntil { state(activity) == notConnected }
        assertEquals(listOf(false, false), marks(activity))
        assertNotEquals("CONNECTED", OpenVPNService.getStatus())
    }

    @Test
    fun missingProfileLeavesTheVpnStopped() {
        val activity = panel.openVpnScreen()
        // Removes the first row's profile from the data folder before the tap, so the connect has
        // no file to read.
        File(FileUtil.dataDir(context), "germany.ovpn").delete()
        tap(activity, 0)
        // Waits for a second PIN expiry request, then drains the main looper so the tap's handling
        // has run before the checks.
        waitUntil { panel.requests("/api/pin-expiry").size == 2 }
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals("CONNECTED", OpenVPNService.getStatus())
        assertEquals(notConnected, state(activity))
    }

    @Test
    fun connectionStateBroadcastSetsStateAndTraffic() {
        val activity = panel.openVpnScreen()
        // A saved last server lets the DISCONNECTED broadcast below be checked for clearing it.
        SharedPrefUtil.putLastSelectedServer(context, adapter(activity).getItem(0))
        val broadcasts = LocalBroadcastManager.getInstance(context)
        // State AUTH is shown as Authenticating; byteIn and byteOut go to the download and upload
        // texts as given.
        broadcasts.sendBroadcast(Intent("connectionState").putExtra("state", "AUTH")
            .putExtra("duration", "00:00:05").putExtra("byteIn", "12 kB").putExtra("byteOut", "3 kB"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Authenticating", "12 kB", "3 kB"),
            listOf(state(activity), text(activity, R.id.downloadSpeedTextView), text(activity, R.id.uploadSpeedTextView)))

        broadcasts.sendBroadcast(Intent("connectionState").putExtra("state", "DISCONNECTED"))
        shadowOf(Looper.getMainLooper()).idle()
        // Disconnecting resets the state text and shows -- for both speeds.
        assertEquals(listOf(notConnected, "--", "--"),
            listOf(state(activity), text(activity, R.id.downloadSpeedTextView), text(activity, R.id.uploadSpeedTextView)))
        assertNull(SharedPrefUtil.getLastSelectedServer(context))
    }

    @Test
    fun closedScreenStopsReceivingConnectionState() {
        Robolectric.buildActivity(KingVPNActivity::class.java, KingVPNActivity.newIntent(context, true)).setup().pause().stop().destroy()
        // LocalBroadcastManager returns false when no receiver matches, so the destroyed activity
        // must have unregistered.
        assertFalse(LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("connectionState")))
    }

    @Test
    fun reopeningWhileConnectedMarksTheSavedServer() {
        connect(panel.openVpnScreen(), 1)
        // A second screen, opened after connecting row 1, must start with that row marked and the
        // state Connected.
        val activity = panel.open(KingVPNActivity::class.java, KingVPNActivity.newIntent(context, false))
        assertEquals(listOf(false, true), marks(activity))
        assertEquals("Connected", state(activity))
    }

    @Test
    fun refreshAndAChosenUrlResetTheScreen() {
        val activity = panel.openVpnScreen()
        // Runs the same reset checks first for the refresh button, then for picking a URL in the
        // settings dialog.
        for (reset in listOf(R.id.refreshButton, R.id.settingsImageView)) {
            connect(activity, 0)
            val listed = adapter(activity).getItem(0)
            val fetches = panel.requests("/api/files").size
            // For the settings case the URL is cleared; for refresh it points at the test server.
            SharedPrefUtil.putSelectedUrl(context, if (reset == R.id.settingsImageView) null else panel.server.url("/").toString())
            activity.findViewById<View>(reset)!!.performClick()
            if (reset == R.id.settingsImageView) {
                shadowOf(Looper.getMainLooper()).idle()
                (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            }
            // The row listed before the reset is unmarked as soon as the click returns.
            assertEquals(false, listed.isConnected)
            // !== waits for a new Server object, which shows the list was rebuilt.
            waitUntil { adapter(activity).getItem(0) !== listed && state(activity) == notConnected }
            assertEquals(fetches + 1, panel.requests("/api/files").size)
            // Both resets leave the first panel URL of the resources selected, even after the
            // refresh case stored the test server's URL.
            assertEquals(context.resources.getStringArray(R.array.panel_urls)[0], SharedPrefUtil.getSelectedUrl(context))
            assertEquals(listOf(false, false), marks(activity))
        }
    }
}
