/*
 * Gives each screen that extends it a long toast, two blocking loader dialogs and a check for a
 * VPN-style network interface. Each dialog is built on first use from its own layout and cannot be
 * cancelled by the user. Show and hide run on the UI thread, so callers may call them from
 * background threads, and the isShowing checks make repeated show or hide calls do nothing extra.
 * The plain loader and the toast implement BaseCommunicator.
 */
package com.evvodor.kingcore

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.evvodor.freeversion.R
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

open class BaseActivity : AppCompatActivity(), BaseCommunicator {
    val activity: AppCompatActivity
        get() = this
    val context: Context
        get() = this

    /**
     * The content view is passed as parent only to resolve layout params; with attachToRoot false
     * the view stays free for the dialog to host.
     */
    private val loaderDialog: AlertDialog by lazy {
        val builder = MaterialAlertDialogBuilder(
            context,
            R.style.LoaderDialog
        )
        builder.setView(
            LayoutInflater.from(applicationContext)
                .inflate(
                    R.layout.dialog_loader,
                    findViewById<ViewGroup>(android.R.id.content), false
                )
        )
        builder.setCancelable(false)
        builder.create()
    }

    private val downloadingLoaderDialog: AlertDialog by lazy {
        val builder = MaterialAlertDialogBuilder(
            context,
            R.style.LoaderDialog
        )
        builder.setView(
            LayoutInflater.from(applicationContext)
                .inflate(
                    R.layout.dialog_download_loader,
                    findViewById<ViewGroup>(android.R.id.content), false
                )
        )
        builder.setCancelable(false)
        builder.create()
    }

    fun showDownloadingLoader() {
        runOnUiThread {
            if (!downloadingLoaderDialog.isShowing) {
                downloadingLoaderDialog.show()
            }
        }
    }

    fun hideDownloadingLoader() {
        runOnUiThread {
            if (downloadingLoaderDialog.isShowing) {
                downloadingLoaderDialog.dismiss()
            }
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    override fun showLoader() {
        runOnUiThread {
            if (!loaderDialog.isShowing) {
                loaderDialog.show()
            }
        }
    }

    override fun hideLoader() {
        runOnUiThread {
            if (loaderDialog.isShowing) {
                loaderDialog.dismiss()
            }
        }
    }

    /**
     * Returns true as soon as the name of the latest up interface contains tun, socks-proxy or
     * pptp. A down interface keeps the previous up name, so that name is checked again. With no
     * interface up, or on SocketException, the result is false.
     */
    protected val isConnectedWithVPN: Boolean
        get() {
            try {
                val networkInterfaceList: List<NetworkInterface> =
                    Collections.list(NetworkInterface.getNetworkInterfaces())
                var interfaceName = ""
                for (networkInterface in networkInterfaceList) {
                    if (networkInterface.isUp) interfaceName = networkInterface.name
                    Log.d("HomeActivity", "IFACE NAME: $interfaceName")
                    if (interfaceName.contains("tun") || interfaceName.contains("socks-proxy") || interfaceName.contains("pptp")) {
                        return true
                    }
                }
            } catch (e: SocketException) {
                e.printStackTrace()
            }
            return false
        }
}
