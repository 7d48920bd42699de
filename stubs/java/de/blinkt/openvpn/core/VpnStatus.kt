/*
 * Stand-in for the OpenVPN library's VpnStatus (no registry serves the library): the engine's log
 * cache is not kept, as no engine runs.
 */
package de.blinkt.openvpn.core

import java.io.File

object VpnStatus {
    @JvmStatic
    fun initLogCache(cacheDir: File?) {}
}
