/*
 * Checks KingVPNActivity under Robolectric against the mock panel of TestPanel. JUnit builds a new
 * instance for each test, so each test gets a fresh panel, and setUp then saves the PIN "1234" so
 * the screen opens as if the user were logged in. A test opens the screen, then drives it by taps
 * or by changing the panel's version, profiles, replies and failing paths. Because replies arrive
 * on OkHttp threads, results are polled with waitUntil before checking files in dataDir, shared
 * preferences, toasts, started activities and dialogs. tearDown must run so the next test's panel
 * can bind the same port.
 */
package com.evvodor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import com.evvodor.TestPanel.Companion.adapter
import com.evvodor.TestPanel.Companion.tap
import com.evvodor.TestPanel.Companion.text
import com.evvodor.TestPanel.Companion.waitUntil
import com.evvodor.freeversion.R
import com.evvodor.kingui.kingvpn.KingVPNActivity
import com.evvodor.kingui.kingvpn.KingViewModel
import com.evvodor.kingui.login.LoginActivity
import com.evvodor.kingutil.FileUtil
import com.evvodor.kingutil.SharedPrefUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VpnScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Starting the panel here also sets the device id, the VPN permission and the selected URL
     * before any screen opens.
     */
    private val panel = TestPanel(context)
    private val dataDir = FileUtil.dataDir(context)

    @Before
    fun setUp() = SharedPrefUtil.putPin(context, "1234")

    @After
    fun tearDown() = panel.close()

    private fun open() = panel.openVpnScreen()

    /** Waits for the return to login, then checks that the files and the saved PIN are gone. */
    private fun assertClearedAndBackAtLogin(activity: KingVPNActivity, toast: String) {
        // peekNextStartedActivity leaves the intent queued, so polling it repeatedly does not
        // consume the start.
        waitUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertFalse(dataDir.exists())
        assertNull(SharedPrefUtil.getPin(context))
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    private fun viewModel(activity: KingVPNActivity) = ViewModelProviders.of(activity).get(KingViewModel::class.java)

    private fun profileRequests() = panel.requests("/profiles/").size

    @Test
    fun firstOpenDownloadsEveryProfileAndListsServers() {
        val activity = open()
        panel.profiles.forEach { (file, profile) -> assertEquals(profile.second, File(dataDir, file).readText()) }
        val servers = adapter(activity).getItems()
        assertEquals(listOf("Germany", "Japan"), servers.map { it.country })
        assertEquals(panel.server.url("/flags/germany.ovpn.png").toString(), servers[0].flagUrl)
        assertEquals("user-germany.ovpn" to "pass-germany.ovpn", servers[0].ovpnUserName to servers[0].ovpnUserPassword)
        // "1" is the panel's default version, saved only once every profile is stored.
        assertEquals("1", SharedPrefUtil.getVersion(context))
    }

    @Test
    fun sameVersionKeepsTheFilesAndANewVersionReplacesThem() {
        open()
        val downloads = profileRequests()
        open()
        // Nothing signals that no download happens, so the test sleeps to give any stray profile
        // request time to reach the panel.
        Thread.sleep(300)
        assertEquals(downloads, profileRequests())

        panel.version = "2"
        panel.profiles["germany.ovpn"] = "Germany" to "remote de2.example 1194\n"
        open()
        // A new version must overwrite the old file, so the test waits for the new content rather
        // than just for the file.
        waitUntil { File(dataDir, "germany.ovpn").let { it.exists() && it.readText() == "remote de2.example 1194\n" } }
        waitUntil { SharedPrefUtil.getVersion(context) == "2" }

        panel.version = "3"
        // Only the Japan profile fails, while Germany still downloads.
        panel.failing.add("/profiles/japan.ovpn")
        open()
        waitUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.error_file_downloading) }
        // The version stays "2" after a partial download, so that the next open with an unchanged
        // version "3" still fetches.
        assertEquals("2", SharedPrefUtil.getVersion(context))
        panel.failing.clear()
        open()
        // With the failure cleared, the same version now completes and is saved.
        waitUntil { SharedPrefUtil.getVersion(context) == "3" }
    }

    @Test
    fun failingVersionCheckStopsAsking() {
        open()
        panel.failing.add("/api/files")
        val fetches = panel.requests("/api/files").size
        panel.open(KingVPNActivity::class.java, KingVPNActivity.newIntent(context, false))
        // Waits for at least two failed fetches, then checks over 300 ms that the count stops
        // growing, i.e. the retries end.
        waitUntil { panel.requests("/api/files").size >= fetches + 2 }
        Thread.sleep(300)
        val settled = panel.requests("/api/files").size
        Thread.sleep(300)
        assertEquals(settled, panel.requests("/api/files").size)
    }

    @Test
    fun failedFirstFetchOrDownloadToastsTheErrorHidesTheLoaderAndSavesNoVersion() {
        for (path in listOf("/api/files", "/profiles/japan.ovpn")) {
            // Each pass fails a single path and clears it at the end, so the passes stay
            // independent.
            panel.failing.add(path)
            // Resetting the toast keeps the previous pass's error from satisfying the wait at
            // once.
            ShadowToast.reset()
            val activity = panel.open(KingVPNActivity::class.java, KingVPNActivity.newIntent(context, true))
            waitUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.error_file_downloading) }
            assertEquals(false, viewModel(activity).showDownloadingLoader.value)
            // No fetch succeeds in this test, so no version was ever saved.
            assertNull(SharedPrefUtil.getVersion(context))
            panel.failing.clear()
        }
    }

    @Test
    fun expiryDateIsShownAndSaved() {
        val activity = open()
        waitUntil { text(activity, R.id.expiryDateTextView) == "2027-12-31" }
        assertEquals("2027-12-31", SharedPrefUtil.getExpiryDate(context))
    }

    @Test
    fun refusedPinClearsEverythingAndReturnsToLogin() {
        val activity = open()
        // The first expiry reply must arrive before it changes, or the screen would already read
        // "PIN is blocked" on opening.
        waitUntil { SharedPrefUtil.getExpiryDate(context) != null }
        panel.expiryReply = "PIN is blocked"
        // The test expects tapping a server to ask the panel for the expiry again, now with the
        // refusal text.
        tap(activity, 0)
        // The panel's refusal text itself is expected as the toast.
        assertClearedAndBackAtLogin(activity, "PIN is blocked")
        assertNull(SharedPrefUtil.getExpiryDate(context))
    }

    @Test
    fun logoutClearsEverythingAndReturnsToLogin() {
        val activity = open()
        activity.findViewById<View>(R.id.logOutImageView)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertClearedAndBackAtLogin(activity, "Logged out successfully")
        // The logout body is form-encoded with the PIN saved in setUp; single() also fails if
        // logout was sent more than once.
        assertEquals("pin=1234", panel.requests("/api/logout").single().body.readUtf8())
    }

    @Test
    fun failingLogoutHidesTheLoaderAndKeepsThePin() {
        val activity = open()
        panel.failing.add("/api/logout")
        activity.findViewById<View>(R.id.logOutImageView)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dropped connection is expected to be attempted at least twice.
        waitUntil { panel.requests("/api/logout").size >= 2 }
        // Runs the posted callbacks of the failed attempts so the loader state settles.
        shadowOf(Looper.getMainLooper()).idle()
        waitUntil { viewModel(activity).showLoader.value == false }
        assertEquals("1234", SharedPrefUtil.getPin(context))
    }

    @Test
    fun informationDialogOpensFullWidth() {
        val activity = open()
        activity.findViewById<View>(R.id.infoTextView)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Full width means the dialog window's width equals the display width in pixels.
        assertEquals(activity.resources.displayMetrics.widthPixels, dialog.window!!.attributes.width)
    }

    @Test
    fun appButtonsOpenAnInstalledAppOrAskToInstallIt() {
        // Only WhatsApp gets a launcher entry, so it counts as installed and Skype does not.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.whatsapp")
        shadowOf(context.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.whatsapp"; name = "com.whatsapp.Main" }
        })
        val activity = open()
        activity.findViewById<View>(R.id.whatsAppImageView)!!.performClick()
        // nextStartedActivity removes the intent it returns, so the later assertNull sees only
        // starts made after the WhatsApp tap.
        assertEquals("com.whatsapp", shadowOf(activity).nextStartedActivity.component!!.packageName)
        activity.findViewById<View>(R.id.skypeAppImageView)!!.performClick()
        assertEquals("Install skype", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun loadersFollowTheViewModel() {
        val activity = open()
        waitUntil { SharedPrefUtil.getExpiryDate(context) != null }
        // Lets the startup loaders finish first, so the dialogs captured below belong to the
        // values set here.
        shadowOf(Looper.getMainLooper()).idle()
        val viewModel = viewModel(activity)
        viewModel.showLoader.value = true
        val loader = ShadowDialog.getLatestDialog()
        viewModel.showDownloadingLoader.value = true
        val downloadingLoader = ShadowDialog.getLatestDialog()
        // Each flag is expected to drive its own dialog, so both can show at once and hide
        // independently.
        assertNotSame(loader, downloadingLoader)
        assertTrue(loader.isShowing && downloadingLoader.isShowing)
        viewModel.showLoader.value = false
        viewModel.showDownloadingLoader.value = false
        assertFalse(loader.isShowing || downloadingLoader.isShowing)
    }
}
