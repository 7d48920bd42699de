/*
 * Contract for screens that show toasts and show or hide a blocking loader.
 */
package com.evvodor.kingcore

interface BaseCommunicator {
    fun showToast(message: String)
    fun showLoader()
    fun hideLoader()
}
