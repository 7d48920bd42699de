/*
 * Robolectric tests of the login screen against TestPanel. A good PIN is saved and opens the VPN
 * screen. A refusal or failure shows a toast and goes nowhere, and an empty PIN sends no request.
 * The eye icon toggles masking, the settings dialog picks a URL, and a saved PIN is filled in.
 */
package com.evvodor

import android.os.Looper
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.evvodor.TestPanel.Companion.reply
import com.evvodor.TestPanel.Companion.waitUntil
import com.evvodor.freeversion.R
import com.evvodor.kingui.kingvpn.KingVPNActivity
import com.evvodor.kingui.login.LoginActivity
import com.evvodor.kingutil.SharedPrefUtil
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val context = RuntimeEnvironment.getApplication()
    private val panel = TestPanel(context)

    @After
    fun tearDown() = panel.close()

    private fun open() = panel.open(LoginActivity::class.java)

    private fun pinField(activity: LoginActivity) = activity.findViewById<EditText>(R.id.pinEditText)!!

    /**
     * Opens a fresh login screen, types pin and clicks login; callers wait for the effects with
     * waitUntil.
     */
    private fun login(pin: String): LoginActivity {
        val activity = open()
        pinField(activity).setText(pin)
        activity.findViewById<android.view.View>(R.id.loginButton)!!.performClick()
        return activity
    }

    @Test
    fun loginSavesPinAndOpensVpnScreen() {
        val activity = login("1234")
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(KingVPNActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Login finishes itself after starting the VPN screen.
        assertTrue(activity.isFinishing)
        assertEquals("1234", SharedPrefUtil.getPin(context))
        // Splits the single login request's form body into fields as a set, so their order isn't
        // checked.
        val fields = panel.requests("/api/login").single().body.readUtf8().split("&").toSet()
        // The body carries the typed PIN, the device id and the brand name.
        assertEquals(setOf("login_pin=1234", "unique_key=${TestPanel.DEVICE_ID}", "brand_name=afra-vpn"), fields)
    }

    @Test
    fun refusalTextIsToasted() {
        // The reply text becomes the toast, no screen opens and no PIN is saved.
        panel.loginReply = reply("PIN not found")
        val activity = login("9999")
        waitUntil { ShadowToast.getTextOfLatestToast() == "PIN not found" }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(SharedPrefUtil.getPin(context))
    }

    @Test
    fun httpErrorToastsLoginError() {
        // A 500 status gives the generic login error toast.
        panel.loginReply = MockResponse().setResponseCode(500)
        login("1234")
        waitUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.login_error) }
    }

    @Test
    fun unreachablePanelEndsWithLoginErrorAndHidesTheLoader() {
        // With the login path failing, the screen must still end with the error toast and close
        // its loader.
        panel.failing.add("/api/login")
        val activity = login("1234")
        waitUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.login_error) }
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun emptyPinSendsNothing() {
        val activity = login("")
        // A short sleep gives any stray request time to reach the panel before the count is read.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, panel.server.requestCount)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun visibilityTogglesMaskingAndIconAndKeepsTheCursorAtTheEnd() {
        val activity = open()
        val field = pinField(activity)
        val toggle = activity.findViewById<ImageView>(R.id.visibilityImageView)!!
        field.setText("1234")
        // The cursor starts at 0, so the check below shows the toggle moves it to the end: 4 is
        // the length of 1234.
        field.setSelection(0)
        toggle.performClick()
        assertTrue(field.transformationMethod is HideReturnsTransformationMethod)
        // Showing the PIN switches the icon to ic_visibility_off; the second click restores both
        // the masking and the icon.
        assertEquals(R.drawable.ic_visibility_off, shadowOf(toggle.drawable).createdFromResId)
        assertEquals(4, field.selectionEnd)
        toggle.performClick()
        assertTrue(field.transformationMethod is PasswordTransformationMethod)
        assertEquals(R.drawable.ic_visibility, shadowOf(toggle.drawable).createdFromResId)
    }

    @Test
    fun chosenPanelUrlIsSelected() {
        // With no URL selected, picking the first entry stores panel_urls[0] and closes the
        // dialog.
        SharedPrefUtil.putSelectedUrl(context, null)
        val activity = open()
        activity.findViewById<android.view.View>(R.id.settingsImageView)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 0, 0)
        assertEquals(context.resources.getStringArray(R.array.panel_urls)[0], SharedPrefUtil.getSelectedUrl(context))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun savedPinIsPrefilled() {
        SharedPrefUtil.putPin(context, "4321")
        val activity = open()
        // Waits, because the saved PIN may be filled in after open returns.
        waitUntil { pinField(activity).text.toString() == "4321" }
    }
}
