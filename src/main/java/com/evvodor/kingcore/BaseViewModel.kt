/*
 * Base for view models. It gives screens three LiveData channels (loader, toast and download
 * loader) and collects RxJava disposables, which onCleared drops when the view model ends. The
 * companion reads the panel URL list from resources, and setUpBaseUrl stores its first entry as
 * the selected URL.
 */
package com.evvodor.kingcore

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evvodor.freeversion.R
import com.evvodor.kingutil.SharedPrefUtil
import com.evvodor.kingutil.hasInternetConnection
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseViewModel : ViewModel() {

    val showLoader: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val toastMessage: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val showDownloadingLoader: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    private val disposables = CompositeDisposable()

    fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    /** Selects the first panel URL of the setting and returns it. */
    fun setUpBaseUrl(context: Context): String {
        // first() throws NoSuchElementException when the resource array is empty.
        val url = getPanelUrls(context).first()
        SharedPrefUtil.putSelectedUrl(context, url)
        return url
    }

    fun checkNetwork(context: Context): Boolean = context.hasInternetConnection()

    fun printMap() {
        // Logs the list kept by the last getPanelUrls call; it is empty before any call.
        Log.d("BaseViewModel", "Panel URLs: $panelUrls")
    }

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }

    companion object {
        /** The panel URLs as last read from R.array.panel_urls. */
        private var panelUrls: List<String> = emptyList()

        /**
         * Reads the array anew on every call and keeps the result for printMap.
         */
        fun getPanelUrls(context: Context): List<String> =
            context.resources.getStringArray(R.array.panel_urls).toList().also { panelUrls = it }
    }
}
