/*
 * Stand-in for the OpenVPN library's OpenVPNService (no registry serves the library): it keeps the
 * engine's status and sends each change as the local broadcast "connectionState" with extra
 * "state", as the engine does. No tunnel is opened.
 */
package de.blinkt.openvpn.core

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

object OpenVPNService {
    private const val DEFAULT_STATUS = "NOPROCESS"
    private var status = DEFAULT_STATUS
    private var context: Context? = null

    @JvmStatic
    fun getStatus(): String = status

    @JvmStatic
    fun setDefaultStatus() {
        status = DEFAULT_STATUS
    }

    /** Sets the status and broadcasts it to the app that started the VPN. */
    internal fun updateStatus(context: Context?, state: String) {
        status = state
        context?.let { this.context = it.applicationContext }
        this.context?.let {
            LocalBroadcastManager.getInstance(it).sendBroadcast(Intent("connectionState").putExtra("state", state))
        }
    }
}
