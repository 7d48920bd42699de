package com.evvodor.kingwebservice.response

/** The panel's profile list; version changes whenever a profile changes. */
class OVPNFilesResponse(val version: String?, val files: List<OVPNFileResponse>?)
