/*
 * Keeps the app's session in one private preferences file: login flag, PIN, selected panel URL,
 * profile list version and response, expiry date and servers. Plain strings are stored as they
 * are; the profile list and servers are stored as Gson JSON and read back through getJson. Every
 * write uses apply, so it reaches memory at once and disk later.
 */
package com.evvodor.kingutil

import android.content.Context
import android.content.SharedPreferences
import com.evvodor.freeversion.model.Server
import com.evvodor.kingwebservice.response.OVPNFilesResponse
import com.google.gson.Gson

object SharedPrefUtil {
    private const val PREF_NAME = "king_vpn_pref"
    private const val KEY_LOGGED_IN = "logged_in"
    private const val KEY_PIN = "pin"
    private const val KEY_SELECTED_URL = "selected_url"
    private const val KEY_VERSION = "version"
    private const val KEY_FILES_RESPONSE = "files_response"
    private const val KEY_EXPIRY_DATE = "expiry_date"
    private const val KEY_SERVER = "server"
    private const val KEY_LAST_SELECTED_SERVER = "last_selected_server"

    private val gson = Gson()

    /**
     * The file is looked up by name on each call; Android returns the same instance for the same
     * name within a process.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun putString(context: Context, key: String, value: String?) =
        prefs(context).edit().putString(key, value).apply()

    private fun getString(context: Context, key: String): String? = prefs(context).getString(key, null)

    /**
     * Returns null when the key is missing; a stored string that isn't valid JSON makes Gson
     * throw.
     */
    private fun <T> getJson(context: Context, key: String, type: Class<T>): T? =
        getString(context, key)?.let { gson.fromJson(it, type) }

    fun putLoggedInStatus(context: Context, loggedIn: Boolean) =
        prefs(context).edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply()

    fun putPin(context: Context, pin: String) = putString(context, KEY_PIN, pin)

    fun getPin(context: Context) = getString(context, KEY_PIN)

    fun putSelectedUrl(context: Context, url: String?) = putString(context, KEY_SELECTED_URL, url)

    fun getSelectedUrl(context: Context) = getString(context, KEY_SELECTED_URL)

    fun putVersion(context: Context, version: String?) = putString(context, KEY_VERSION, version)

    fun getVersion(context: Context) = getString(context, KEY_VERSION)

    fun putFilesResponse(context: Context, response: OVPNFilesResponse) =
        putString(context, KEY_FILES_RESPONSE, gson.toJson(response))

    fun getOVPNFilesResponse(context: Context) =
        getJson(context, KEY_FILES_RESPONSE, OVPNFilesResponse::class.java)

    fun putExpiryDate(context: Context, expiryDate: String) = putString(context, KEY_EXPIRY_DATE, expiryDate)

    fun getExpiryDate(context: Context) = getString(context, KEY_EXPIRY_DATE)

    fun putServer(context: Context, server: Server) = putString(context, KEY_SERVER, gson.toJson(server))

    /**
     * Gson fills the fields by reflection, so the Server read back keeps the isConnected value
     * that was stored.
     */
    fun getServer(context: Context) = getJson(context, KEY_SERVER, Server::class.java)

    /**
     * A null server stores null, which SharedPreferences treats as removing the key, so
     * getLastSelectedServer then returns null.
     */
    fun putLastSelectedServer(context: Context, server: Server?) =
        putString(context, KEY_LAST_SELECTED_SERVER, server?.let { gson.toJson(it) })

    fun getLastSelectedServer(context: Context) = getJson(context, KEY_LAST_SELECTED_SERVER, Server::class.java)

    fun clearSelectedServer(context: Context) = prefs(context).edit().remove(KEY_LAST_SELECTED_SERVER).apply()

    /**
     * Wipes every key, including the PIN, the login flag and the selected URL.
     */
    fun clear(context: Context) = prefs(context).edit().clear().apply()
}
