/*
 * Robolectric smoke test of the two screens. The launcher intent must open LoginActivity with its
 * login button shown, and KingVPNActivity must come up with the fragment in its container resumed.
 */
package com.evvodor

import android.view.View
import com.evvodor.freeversion.R
import com.evvodor.kingui.kingvpn.KingVPNActivity
import com.evvodor.kingui.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context = RuntimeEnvironment.getApplication()
    private val panel = TestPanel(context)

    @After
    fun tearDown() = panel.close()

    @Test
    fun launcherOpensLoginAndVpnScreenOpens() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val login = panel.open(LoginActivity::class.java, launch)
        assertTrue(login.findViewById<View>(R.id.loginButton)!!.isShown)
        val king = panel.open(KingVPNActivity::class.java, KingVPNActivity.newIntent(context, true))
        // The !! throws when the container holds no fragment.
        assertTrue(king.supportFragmentManager.findFragmentById(R.id.container)!!.isResumed)
    }
}
