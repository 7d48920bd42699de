/*
 * Holds VPN server and account state for screens. It builds the server list from the stored
 * profile response, and reads and writes the last-selected and connected servers through
 * SharedPrefUtil. It also calls the API to check PIN expiry and to log out. Both network calls
 * read the PIN and base URL from preferences, retry once after setUpBaseUrl on failure, and report
 * through LiveData with postValue, so the callbacks may run off the main thread. A rejected PIN or
 * a confirmed logout deletes local files and clears preferences before observers are told.
 */
package com.evvodor.kingcore

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.evvodor.freeversion.model.Server
import com.evvodor.kingutil.FileUtil
import com.evvodor.kingutil.SharedPrefUtil
import com.evvodor.kingutil.hasInternetConnection
import com.evvodor.kingwebservice.ApiClient
import com.evvodor.kingwebservice.response.ApiCallback
import org.spongycastle.util.encoders.Base64
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

open class AppViewModel : BaseViewModel() {

    /**
     * Set to true only after the server confirms logout and local files and preferences have been
     * wiped.
     */
    val logoutSuccess: MutableLiveData<Boolean> by lazy { MutableLiveData() }

    /**
     * Receives the raw text of a PIN check whose reply matched none of the rejection prefixes.
     */
    val expiryDate: MutableLiveData<String> by lazy { MutableLiveData() }
    /**
     * Set to true when the PIN check returns a rejection; files and preferences are already
     * cleared by then.
     */
    val isExpired: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    /**
     * Receives the server given to checkPinExpiry, and only when the check yields an expiry date.
     */
    val selectedServer: MutableLiveData<Server> by lazy { MutableLiveData() }

    /**
     * Returns an empty list when no profile response is stored. Each server's file path is built
     * as cacheDir/data/<profileName>; the method only builds this path and never checks that the
     * file exists.
     */
    fun getServerList(context: Context): ArrayList<Server> {
        val serverList = ArrayList<Server>()
        val ovpnFilesResponse = SharedPrefUtil.getOVPNFilesResponse(context)
        val files = ovpnFilesResponse?.files
        files?.forEach {
            val filePath =
                context.cacheDir.toString() + File.separator + "data" + File.separator + it.profileName
            // Servers without credentials are skipped
            it.credentials?.let { credentials ->
                val content =
                    String(Base64.decode(credentials), Charsets.UTF_8).split(":")
                val user = content[0]
                val pass = content[1]
                serverList.add(Server(it.fileName, it.flag, filePath, user, pass))
            }
        }
        return serverList
    }

    fun getSavedServer(context: Context): Server? {
        return SharedPrefUtil.getLastSelectedServer(context)
    }

    fun saveLastSelectedServerToSharedPref(context: Context, server: Server?) {
        SharedPrefUtil.putLastSelectedServer(context, server)
    }

    fun saveConnectedServer(server: Server, context: Context) {
        SharedPrefUtil.putServer(context, server)
    }

    fun getConnectedServer(context: Context): Server? {
        return SharedPrefUtil.getServer(context)
    }

    fun clearSelectedServer(context: Context) {
        SharedPrefUtil.clearSelectedServer(context)
    }

    fun getSavedExpiryDate(context: Context): String? {
        return SharedPrefUtil.getExpiryDate(context)
    }

    /**
     * Runs only when checkNetwork passes and a PIN is stored; otherwise nothing is posted.
     * callCounter is 1 for the caller's attempt and 2 for the single retry. The server argument is
     * only echoed back through selectedServer on success.
     */
    fun checkPinExpiry(context: Context, server: Server? = null, callCounter: Int = 1) {
        if (checkNetwork(context)) {
            SharedPrefUtil.getPin(context)?.let { pin ->
                val baseUrl = SharedPrefUtil.getSelectedUrl(context)
                ApiClient.getApiService(baseUrl)?.checkPinExpiry(pin)?.enqueue(
                    object : Callback<ApiCallback> {
                        override fun onFailure(call: Call<ApiCallback>, t: Throwable) {
                            // After a first-attempt failure, setUpBaseUrl runs and the request
                            // is sent once more. The retry reads the selected URL from
                            // preferences again; a second failure ends the check.
                            val counter = callCounter + 1
                            if (callCounter == 1) {
                                setUpBaseUrl(context)
                            } else {
                                return
                            }
                            checkPinExpiry(context, server, counter)
                        }

                        override fun onResponse(
                            call: Call<ApiCallback>,
                            response: Response<ApiCallback>
                        ) {
                            // Hides the loader on any response, HTTP errors included. A
                            // non-successful response, an empty body or null data posts nothing
                            // else.
                            showLoader.postValue(false)
                            if (response.isSuccessful) {
                                response.body()?.let { apiCallback ->
                                    apiCallback.data?.let { data ->
                                        var message: String? = null
                                        // Prefixes are checked in this order and are
                                        // case-sensitive; the first match picks the message. Any
                                        // other text, such as an expiry date, is treated as a
                                        // valid PIN and stored.
                                        when {
                                            data.startsWith("Pin expired") -> {
                                                message = "Your PIN has expired"
                                            }
                                            data.startsWith("PIN is blocked") -> {
                                                message = "Your PIN is blocked"
                                            }
                                            data.startsWith("PIN not found") -> {
                                                message = "Your PIN not found"
                                            }
                                            data.startsWith("Reseller blocked") -> {
                                                message = "Your Reseller blocked"
                                            }
                                            data.startsWith("Parent reseller blocked") -> {
                                                message = "Your Parent reseller blocked"
                                            }
                                            data.startsWith("IMI blank") -> {
                                                message = "Your device ID Removed"
                                            }
                                            else -> {
                                                SharedPrefUtil.putExpiryDate(context, data)
                                                expiryDate.postValue(data)
                                                server?.let {
                                                    selectedServer.postValue(it)
                                                }
                                            }
                                        }
                                        // For example, data starting with "PIN is blocked" posts
                                        // "Your PIN is blocked", deletes files and clears
                                        // preferences. It then posts the raw server text as a
                                        // second toast before setting isExpired.
                                        message?.let {
                                            toastMessage.postValue(it)
                                            FileUtil.deleteFiles(context)
                                            SharedPrefUtil.clear(context)
                                            toastMessage.postValue(data)
                                            isExpired.postValue(true)
                                        }
                                    }
                                }
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Unlike checkPinExpiry, this uses hasInternetConnection and shows the loader itself. The
     * loader is hidden on any response or on the second failure, and it stays up across the first
     * retry.
     */
    fun logout(context: Context, callCounter: Int = 1) {
        if (context.hasInternetConnection()) {
            SharedPrefUtil.getPin(context)?.let { pin ->
                showLoader.postValue(true)
                val baseUrl = SharedPrefUtil.getSelectedUrl(context)
                ApiClient.getApiService(baseUrl)?.logoutUser(pin)?.enqueue(
                    object : Callback<ApiCallback> {
                        override fun onFailure(call: Call<ApiCallback>, t: Throwable) {
                            val counter = callCounter + 1
                            if (callCounter == 1) {
                                setUpBaseUrl(context)
                            } else {
                                showLoader.postValue(false)
                                return
                            }
                            logout(context, counter)
                        }

                        override fun onResponse(
                            call: Call<ApiCallback>,
                            response: Response<ApiCallback>
                        ) {
                            showLoader.postValue(false)
                            if (response.isSuccessful) {
                                response.body()?.let { apiCallback ->
                                    apiCallback.data?.let { data ->
                                        if (data == "Logged out successfully") {
                                            FileUtil.deleteFiles(context)
                                            SharedPrefUtil.clear(context)
                                            toastMessage.postValue(data)
                                            logoutSuccess.postValue(true)
                                        }
                                    }
                                }
                            }
                        }
                    }
                )
            }
        }
    }
}
