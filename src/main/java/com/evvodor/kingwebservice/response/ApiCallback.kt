package com.evvodor.kingwebservice.response

/** The panel's reply to login, PIN expiry and logout: {"data": "..."}. */
class ApiCallback(val data: String?)
