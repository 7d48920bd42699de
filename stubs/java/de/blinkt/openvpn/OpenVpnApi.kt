/*
 * Stand-in for the OpenVPN library's OpenVpnApi (no registry serves the library): there is no VPN
 * engine and no device tunnel here. startVpn records what it was given and reports CONNECTED as the
 * engine would, through OpenVPNService's status and the local "connectionState" broadcast.
 */
package de.blinkt.openvpn

import android.content.Context
import android.os.RemoteException
import de.blinkt.openvpn.core.OpenVPNService

object OpenVpnApi {
    var config: String? = null
        private set
    var name: String? = null
        private set
    var userName: String? = null
        private set
    var password: String? = null
        private set

    @JvmStatic
    @Throws(RemoteException::class)
    fun startVpn(context: Context?, inlineConfig: String, sCountry: String?, userName: String?, pw: String?) {
        if (context == null) throw RemoteException("No context to start the VPN from")
        config = inlineConfig
        name = sCountry
        this.userName = userName
        password = pw
        OpenVPNService.updateStatus(context, "CONNECTED")
    }
}
