package com.evvodor

import android.os.Looper
import android.widget.EditText
import com.evvodor.TestPanel.Companion.reply
import com.evvodor.TestPanel.Companion.waitUntil
import com.evvodor.freeversion.R
import com.evvodor.kingui.kingvpn.KingVPNActivity
import com.evvodor.kingui.login.LoginActivity
import com.evvodor.kingutil.SharedPrefUtil
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val context = RuntimeEnvironment.getApplication()
    private val panel = TestPanel(context)

    @After
    fun tearDown() = panel.server.shutdown()

    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun pinField(activity: LoginActivity) = activity.findViewById<EditText>(R.id.pinEditText)!!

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
        assertTrue(activity.isFinishing)
        assertEquals("1234", SharedPrefUtil.getPin(context))
        val fields = panel.requests("/api/login").single().body.readUtf8().split("&").toSet()
        assertEquals(setOf("login_pin=1234", "unique_key=${TestPanel.DEVICE_ID}", "brand_name=afra-vpn"), fields)
    }

    @Test
    fun refusalTextIsToasted() {
        panel.loginReply = reply("PIN not found")
        val activity = login("9999")
        waitUntil { ShadowToast.getTextOfLatestToast() == "PIN not found" }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(SharedPrefUtil.getPin(context))
    }

    @Test
    fun httpErrorToastsLoginError() {
        panel.loginReply = MockResponse().setResponseCode(500)
        login("1234")
        waitUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.login_error) }
    }

    @Test
    fun emptyPinSendsNothing() {
        val activity = login("")
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, panel.server.requestCount)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun savedPinIsPrefilled() {
        SharedPrefUtil.putPin(context, "4321")
        val activity = open()
        waitUntil { pinField(activity).text.toString() == "4321" }
    }
}
