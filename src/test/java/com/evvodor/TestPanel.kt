package com.evvodor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvodor.freeversion.R
import com.evvodor.kingui.kingvpn.KingVPNActivity
import com.evvodor.kingui.kingvpn.adapter.KingServerAdapter
import com.evvodor.kingutil.SharedPrefUtil
import de.blinkt.openvpn.core.OpenVPNService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import java.net.URL
import java.time.Duration

/**
 * The panel for tests, at the app's panel URL setting: answers every path of ApiService from the
 * replies and profiles below. The device gets an ANDROID_ID, the user has allowed the VPN before, no
 * VPN runs, and the app's selected URL points here.
 */
class TestPanel(private val context: Context) {
    val server = MockWebServer()
    val requests = mutableListOf<RecordedRequest>()
    var loginReply: MockResponse = reply("Logged in successfully")
    var expiryReply = "2027-12-31"
    var version = "1"
    /** Path prefixes whose requests fail: the panel drops the connection. */
    val failing = mutableSetOf<String>()
    /** Profile file name to (country, content). */
    val profiles = linkedMapOf(
        "germany.ovpn" to ("Germany" to "remote de.example 1194\nauth-user-pass\n"),
        "japan.ovpn" to ("Japan" to "remote jp.example 1194\n")
    )

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests.add(request) }
                val path = request.path!!
                return when {
                    failing.any { path.startsWith(it) } -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                    path == "/api/login" -> loginReply
                    path == "/api/pin-expiry" -> reply(expiryReply)
                    path == "/api/logout" -> reply("Logged out successfully")
                    path == "/api/files" -> MockResponse().setBody(filesJson())
                    path.startsWith("/profiles/") -> MockResponse().setBody(profiles[path.substringAfterLast('/')]!!.second)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(URL(context.resources.getStringArray(R.array.panel_urls)[0]).port)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        ShadowVpnService.setPrepareResult(null)
        OpenVPNService.setDefaultStatus()
        SharedPrefUtil.putSelectedUrl(context, server.url("/").toString())
    }

    private val screens = mutableListOf<ActivityController<*>>()

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { screens.add(it) }.get()

    /** Opens the VPN screen and waits until it lists the panel's servers. */
    fun openVpnScreen(): KingVPNActivity =
        open(KingVPNActivity::class.java, KingVPNActivity.newIntent(context, true)).also { activity ->
            waitUntil { adapter(activity).itemCount == profiles.size }
        }

    /** Closes the screens the test opened, which ends their bus subscriptions, and the panel. */
    fun close() {
        screens.forEach { it.pause().stop().destroy() }
        server.shutdown()
    }

    /** The requests so far whose path starts with path. */
    fun requests(path: String) = synchronized(requests) { requests.filter { it.path!!.startsWith(path) } }

    private fun filesJson() = """{"version":"$version","files":[""" + profiles.entries.joinToString(",") { (file, profile) ->
        val credentials = Base64.encodeToString("user-$file:pass-$file".toByteArray(), Base64.NO_WRAP)
        """{"fileName":"${profile.first}","profileName":"$file","flag":"${server.url("/flags/$file.png")}","credentials":"$credentials"}"""
    } + "]}"

    companion object {
        const val DEVICE_ID = "device-1"

        fun recyclerView(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recyclerView)!!

        fun adapter(activity: Activity) = recyclerView(activity).adapter as KingServerAdapter

        fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

        /** Taps the server row at position once the list is laid out. */
        fun tap(activity: Activity, position: Int) {
            waitUntil { recyclerView(activity).findViewHolderForAdapterPosition(position) != null }
            recyclerView(activity).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }

        fun reply(data: String): MockResponse = MockResponse().setBody("""{"data":"$data"}""")

        /** Runs the main looper until condition holds, while the panel's replies come in. */
        fun waitUntil(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            }
        }
    }
}
