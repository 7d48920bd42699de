package com.evvodor.freeversion.model

/**
 * A VPN server of the list: its country, flag URL, the path of its downloaded profile and the
 * profile's user and password.
 */
class Server(
    val country: String?,
    val flagUrl: String?,
    val ovpn: String,
    val ovpnUserName: String?,
    val ovpnUserPassword: String?
) {
    var isConnected = false
}
