package com.evvodor

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.evvodor.kingui.kingvpn.KingVPNActivity
import com.evvodor.kingui.login.LoginActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensLoginAndVpnScreenOpens() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertTrue(login.findViewById<android.view.View>(com.evvodor.freeversion.R.id.loginButton)!!.isShown)
        val king = Robolectric.buildActivity(KingVPNActivity::class.java, KingVPNActivity.newIntent(context, true)).setup().get()
        assertTrue(king.supportFragmentManager.findFragmentById(com.evvodor.freeversion.R.id.container)!!.isResumed)
    }
}
