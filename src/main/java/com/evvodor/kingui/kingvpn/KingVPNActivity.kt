/*
 * Hosts the VPN screen. It binds KingViewModel to activity_king, places a KingVPNFragment in the
 * container and sends the logout, refresh and settings clicks to that fragment or to dialogs.
 * Observers turn the view model's LiveData into toasts, loaders and, after logout, a move to the
 * login screen. When no VPN is connected, onCreate either checks for a newer file version, if the
 * cached data folder exists, or downloads the OVPN files outright. A bus subscription to
 * UrlSelectedEvent resets the fragment, and it is released in onDestroy.
 */
package com.evvodor.kingui.kingvpn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.evvodor.freeversion.R
import com.evvodor.freeversion.databinding.ActivityKingBinding
import com.evvodor.kingcore.BaseActivity
import com.evvodor.kingevents.UrlSelectedEvent
import com.evvodor.kingui.login.LoginActivity
import com.evvodor.kingui.urlpickerdialog.UrlPickerDialog
import com.michaelflisar.rxbus2.RxBusBuilder
import com.michaelflisar.rxbus2.rx.RxDisposableManager
import java.io.File

class KingVPNActivity : BaseActivity() {

    /**
     * Stays null until it is assigned near the end of onCreate, so every use goes through a safe
     * call.
     */
    private var fragment: KingVPNFragment? = null
    private lateinit var viewModel: KingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding: ActivityKingBinding = DataBindingUtil.setContentView(activity, R.layout.activity_king)
        viewModel = ViewModelProviders.of(activity).get(KingViewModel::class.java)
        binding.viewModel = viewModel
        // The observers are attached before the version check or download at the end of onCreate
        // starts posting loader and toast values.
        setUpObservers()
        val isFromLogin = intent.getBooleanExtra(EXTRA_IS_FROM_LOGIN, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        binding.logOutImageView.setOnClickListener {
            showLogoutAlert()
        }

        binding.refreshButton.setOnClickListener {
            fragment?.restoreInitialState()
        }

        binding.settingsImageView.setOnClickListener {
            val instance = UrlPickerDialog.getInstance()
            instance?.isCancelable = true
            instance?.show(supportFragmentManager, UrlPickerDialog.TAG)
        }

        // Each UrlSelectedEvent from the URL picker resets the fragment to its initial state. The
        // subscription is keyed to this activity and removed in onDestroy.
        RxDisposableManager.addDisposable(
            this,
            RxBusBuilder.create(UrlSelectedEvent::class.java)
                .subscribe { fragment?.restoreInitialState() })

        fragment = KingVPNFragment.newInstance(isFromLogin)
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment!!, KingVPNFragment.TAG).commit()

        // These two checks exclude each other. When the data folder exists, only the version check
        // runs. When it is missing, a full download runs. While a VPN is connected, neither runs.
        if (isDirectoryExists() && !isConnectedWithVPN) {
            viewModel.checkVersionStatus(this, 1)
        }

        if (!isDirectoryExists() && !isConnectedWithVPN) {
            viewModel.getOVPNFiles(this, 1)
        }
    }

    private fun isDirectoryExists(): Boolean {
        // The downloaded files are expected under a "data" folder in the app's cache directory, so
        // the folder's presence serves as the sign of an earlier download.
        val folder = File("$cacheDir${File.separator}data")
        return folder.isDirectory
    }

    private fun showLogoutAlert() {
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setTitle(R.string.alert)
        alertBuilder.setMessage(R.string.logout_message)
        alertBuilder.setIcon(R.drawable.ic_warning)
        // The VPN is stopped before logout. Navigation happens only later, when logoutSuccess
        // turns true.
        alertBuilder.setPositiveButton("Yes") { _, _ ->
            fragment?.stopVpn()
            viewModel.logout(context, 1)
        }
        alertBuilder.setNegativeButton("No") { _, _ ->

        }

        val alertDialog: AlertDialog = alertBuilder.create()
        // The dialog cannot be dismissed by back or an outside touch, so the user must choose Yes
        // or No.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    private fun setUpObservers() {
        viewModel.toastMessage.observe(activity, Observer {
            showToast(it)
        })
        viewModel.showLoader.observe(activity, Observer {
            if (it) showLoader() else hideLoader()
        })
        viewModel.logoutSuccess.observe(activity, Observer {
            if (it) {
                navigateToLogin()
            }
        })
        viewModel.showDownloadingLoader.observe(activity, Observer {
            if (it) showDownloadingLoader() else hideDownloadingLoader()
        })
    }

    private fun navigateToLogin() {
        startActivity(LoginActivity.newIntent(context))
        // The activity is finished so that back from the login screen does not return here.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        RxDisposableManager.unsubscribe(this)
    }

    companion object {
        private const val EXTRA_IS_FROM_LOGIN = "is_from_login"

        @JvmStatic
        fun newIntent(context: Context, isFromLogin: Boolean): Intent {
            val intent = Intent(context, KingVPNActivity::class.java)
            intent.putExtra(EXTRA_IS_FROM_LOGIN, isFromLogin)
            return intent
        }
    }
}
