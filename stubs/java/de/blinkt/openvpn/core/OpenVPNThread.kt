/*
 * Stand-in for the OpenVPN library's OpenVPNThread (no registry serves the library): stop() ends
 * the pretended connection and reports DISCONNECTED.
 */
package de.blinkt.openvpn.core

object OpenVPNThread {
    @JvmStatic
    fun stop() {
        OpenVPNService.updateStatus(null, "DISCONNECTED")
    }
}
