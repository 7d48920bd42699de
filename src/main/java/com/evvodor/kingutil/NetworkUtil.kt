/*
 * Treats the context as online only when an active network exists and reports itself connected.
 */
package com.evvodor.kingutil

import android.content.Context
import android.net.ConnectivityManager

fun Context.hasInternetConnection(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.activeNetworkInfo?.isConnected == true
}
