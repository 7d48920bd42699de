/*
 * Shows the PIN login screen and wires its views to a LoginViewModel, which it creates directly
 * and hands to the data binding layout. Observers are registered before any click can start a
 * login, so toast, loader and navigation events from the view model reach the screen. A successful
 * login opens KingVPNActivity and closes this screen. The settings image opens UrlPickerDialog,
 * and a stored PIN, if present, is pre-filled into the bound field.
 */
package com.evvodor.kingui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import com.evvodor.freeversion.R
import com.evvodor.freeversion.databinding.ActivityLoginBinding
import com.evvodor.kingcore.BaseActivity
import com.evvodor.kingui.kingvpn.KingVPNActivity
import com.evvodor.kingui.urlpickerdialog.UrlPickerDialog

class LoginActivity : BaseActivity() {

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
        }
    }

    private lateinit var viewModel: LoginViewModel

    /**
     * Read from the system on every access; it is sent as the unique key of the login request.
     */
    private val androidId: String
        get() = Settings.Secure.getString(contentResolver,
                Settings.Secure.ANDROID_ID)


    /**
     * False while the PIN is masked; each tap on the visibility icon switches the transformation
     * first and then flips this flag.
     */
    private var passVisibility = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DataBindingUtil.setContentView<ActivityLoginBinding>(activity, R.layout.activity_login)
        viewModel = LoginViewModel()
        binding.viewModel = viewModel
        setUpObservers()
        binding.settingsImageView.setOnClickListener {
            val instance = UrlPickerDialog.getInstance()
            // The safe calls skip the dialog when getInstance gives null.
            instance?.isCancelable = true
            instance?.show(supportFragmentManager, UrlPickerDialog.TAG)
        }
        binding.loginButton.setOnClickListener {
            // Starting the call counter at 1 lets the view model retry once after a network
            // failure.
            viewModel.login(context, androidId, 1)
        }

        // Setting the bound field fills the PIN box with the value saved by the last successful
        // login.
        viewModel.getPreviousPin(context)?.let {
            viewModel.pin.set(it)
        }

        binding.visibilityImageView.setOnClickListener {
            if (!passVisibility) {
                binding.pinEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                binding.visibilityImageView.setImageResource(R.drawable.ic_visibility_off)
            } else {
                binding.pinEditText.transformationMethod = PasswordTransformationMethod.getInstance()
                binding.visibilityImageView.setImageResource(R.drawable.ic_visibility)
            }
            // Changing the transformation method moves the cursor, so it is put back after the
            // text; the length is taken after trimming, so "12 " (three characters) places it at
            // 2, not at the very end.
            binding.pinEditText.text?.trim().toString().let {
                if (it.isNotEmpty()) {
                    binding.pinEditText.setSelection(it.length)
                }
            }
            passVisibility = !passVisibility
        }
    }

    private fun setUpObservers() {
        viewModel.toastMessage.observe(activity, Observer {
            showToast(it)
        })

        viewModel.showLoader.observe(activity, Observer {
            if (it) {
                showLoader()
            } else {
                hideLoader()
            }
        })

        viewModel.performNavigation.observe(activity, Observer {
            if (it) {
                startActivity(KingVPNActivity.newIntent(context, true))
                // finish removes the login screen, so pressing back from the VPN screen does not
                // return here.
                finish()
            }
        })
    }
}
