package com.evvodor.kingwebservice.response

/**
 * One profile of the panel's list: fileName is the country shown, profileName the profile's file
 * name, flag the flag image's URL and credentials the Base64 of "user:pass".
 */
class OVPNFileResponse(
    val fileName: String?,
    val profileName: String?,
    val flag: String?,
    val credentials: String?
)
