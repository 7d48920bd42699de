package com.evvodor

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import com.evvodor.kingutil.SharedPrefUtil
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The panel for tests: answers every path of ApiService from the replies and profiles below. The
 * device gets an ANDROID_ID and the app's selected URL points here.
 */
class TestPanel(context: Context) {
    val server = MockWebServer()
    val requests = mutableListOf<RecordedRequest>()
    var loginReply: MockResponse = reply("Logged in successfully")
    var expiryReply = "2027-12-31"
    var version = "1"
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
                    path == "/api/login" -> loginReply
                    path == "/api/pin-expiry" -> reply(expiryReply)
                    path == "/api/logout" -> reply("Logged out successfully")
                    path == "/api/files" -> MockResponse().setBody(filesJson())
                    path.startsWith("/profiles/") -> MockResponse().setBody(profiles[path.substringAfterLast('/')]!!.second)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        SharedPrefUtil.putSelectedUrl(context, server.url("/").toString())
    }

    fun requests(path: String) = synchronized(requests) { requests.filter { it.path == path } }

    private fun filesJson() = """{"version":"$version","files":[""" + profiles.entries.joinToString(",") { (file, profile) ->
        val credentials = Base64.encodeToString("user-$file:pass-$file".toByteArray(), Base64.NO_WRAP)
        """{"fileName":"${profile.first}","profileName":"$file","flag":"${server.url("/flags/$file.png")}","credentials":"$credentials"}"""
    } + "]}"

    companion object {
        const val DEVICE_ID = "device-1"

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
