/*
 * Validates the PIN, sends it with a device key to the login endpoint through ApiClient and
 * reports the outcome through LiveData the activity observes. login checks input and network,
 * shows the loader, resolves a base URL and enqueues the call. The response callback stores the
 * logged-in status and PIN only when the body's data text equals the success message, and
 * otherwise shows that text as a toast. Network failures trigger one retry after setUpBaseUrl,
 * tracked through the callCounter argument.
 */
package com.evvodor.kingui.login

import android.content.Context
import androidx.databinding.ObservableField
import androidx.lifecycle.MutableLiveData
import com.evvodor.freeversion.R
import com.evvodor.kingcore.BaseViewModel
import com.evvodor.kingutil.SharedPrefUtil
import com.evvodor.kingwebservice.ApiClient
import com.evvodor.kingwebservice.response.ApiCallback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.HashMap

class LoginViewModel : BaseViewModel() {

    init {
        printMap()
    }

    /**
     * Two-way bound to the PIN field; fieldMap reads it with !!, relying on isInputOkay having
     * rejected a null value first.
     */
    val pin = ObservableField<String>()
    private val pinError = ObservableField<String>()
    /**
     * Posted true only after a successful login, which makes the activity navigate away.
     */
    val performNavigation: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    fun getPreviousPin(context: Context): String? {
        return SharedPrefUtil.getPin(context)
    }

    fun login(context: Context, androidId: String, callCounter: Int) {
        // If either check fails no request is made and the loader is not shown.
        if (isInputOkay() && checkNetwork(context)) {
            showLoader.postValue(true)
            val hashMap = fieldMap(androidId)
            var baseUrl = SharedPrefUtil.getSelectedUrl(context)
            // With no saved URL, the value returned by setUpBaseUrl is used instead.
            if (baseUrl == null) {
                baseUrl = setUpBaseUrl(context)
            }
            ApiClient.getApiService(baseUrl)?.loginUser(hashMap)?.enqueue(object : Callback<ApiCallback> {
                override fun onResponse(call: Call<ApiCallback>, response: Response<ApiCallback>) {
                    showLoader.postValue(false)
                    if (response.isSuccessful) {
                        // A successful response with no body or null data only hides the loader
                        // and shows nothing else.
                        response.body()?.data?.let {
                            // Success is detected by exact text match, so any other message, even
                            // a differently worded success, is shown as a toast and nothing is
                            // stored.
                            if (it == "Logged in successfully") {
                                SharedPrefUtil.putLoggedInStatus(context, true)
                                SharedPrefUtil.putPin(context, pin.get()!!)
                                performNavigation.postValue(true)
                            } else {
                                toastMessage.postValue(it)
                            }
                        }
                    } else {
                        toastMessage.postValue(context.getString(R.string.login_error))
                    }
                }

                override fun onFailure(call: Call<ApiCallback>, t: Throwable) {
                    // On the first attempt, reset the base URL before retrying once. A second
                    // failure hides the loader and ends the login.
                    val count = callCounter + 1
                    if (callCounter == 1) {
                        setUpBaseUrl(context)
                    } else {
                        showLoader.postValue(false)
                        toastMessage.postValue(context.getString(R.string.login_error))
                        return
                    }
                    // The retry reruns the whole login, so input and network are checked again and
                    // the loader is posted once more.
                    login(context, androidId, count)
                }
            })
        }
    }

    private fun fieldMap(androidId: String): HashMap<String, String> {
        val hashMap = HashMap<String, String>()
        hashMap["login_pin"] = pin.get()!!
        hashMap["unique_key"] = androidId
        hashMap["brand_name"] = "afra-vpn"

        return hashMap
    }

    private fun isInputOkay(): Boolean {
        hideAllError()
        val pin = pin.get()
        // A null PIN counts as length 0, so null and "" both fail, while any non-empty PIN, even
        // spaces, passes.
        val pinLength: Int = pin?.length ?: 0
        val valid = pinLength > 0
        if (!valid) {
            pinError.set("Enter a valid pin")
        }
        return valid
    }

    private fun hideAllError() {
        pinError.set(null)
    }
}
