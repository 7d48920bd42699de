package com.evvodor

import android.view.View
import com.evvodor.freeversion.R
import com.evvodor.kingui.kingvpn.KingVPNActivity
import com.evvodor.kingui.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context = RuntimeEnvironment.getApplication()
    private val panel = TestPanel(context)

    @After
    fun tearDown() = panel.server.shutdown()

    @Test
    fun launcherOpensLoginAndVpnScreenOpens() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertTrue(login.findViewById<View>(R.id.loginButton)!!.isShown)
        val king = Robolectric.buildActivity(KingVPNActivity::class.java, KingVPNActivity.newIntent(context, true)).setup().get()
        assertTrue(king.supportFragmentManager.findFragmentById(R.id.container)!!.isResumed)
    }
}
