package com.evvodor

import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.evvodor.TestPanel.Companion.adapter
import com.evvodor.TestPanel.Companion.waitUntil
import com.evvodor.freeversion.R
import com.evvodor.kingui.kingvpn.KingVPNActivity
import com.evvodor.kingui.login.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start on the host (Robolectric) as its users run it, against the panel stand-in at the
 * app's own panel URL (start stubs/panel/server.py first). It opens the launcher activity, logs in
 * with the PIN -Dpin, shows the servers and the expiry date, and logs out. Not part of the tests:
 *
 *     mvn -B test -Dtest=StartApp -Dpin=1234
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, System.getProperty("device", "start-device"))
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        login.findViewById<EditText>(R.id.pinEditText)!!.setText(System.getProperty("pin", ""))
        login.findViewById<View>(R.id.loginButton)!!.performClick()
        waitUntil { shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null }
        val next = shadowOf(login).nextStartedActivity ?: error("Login refused: ${ShadowToast.getTextOfLatestToast()}")
        println("Logged in; opening ${next.component!!.shortClassName}")

        val king = Robolectric.buildActivity(KingVPNActivity::class.java, next).setup().get()
        val adapter = adapter(king)
        val expiry = king.findViewById<AppCompatTextView>(R.id.expiryDateTextView)!!
        waitUntil { adapter.itemCount > 0 && expiry.text.isNotEmpty() }
        adapter.getItems().forEach { println("Server: ${it.country}, flag ${it.flagUrl}") }
        println("PIN expires: ${expiry.text}")

        king.findViewById<View>(R.id.logOutImageView)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(king).peekNextStartedActivity() != null }
        println("${ShadowToast.getTextOfLatestToast()}; back at ${shadowOf(king).nextStartedActivity.component!!.shortClassName}")
    }
}
