/*
 * Binds the login layout's PIN box both ways to the view model's pin field. Setting viewModel
 * registers that field under local id 0 and marks the binding dirty. A change of the field sets
 * dirty through onFieldChange, and the library's rebind then runs executeBindings, which copies
 * the pin into the box. Typing goes the other way, through the text watcher.
 */
package com.evvodor.freeversion.databinding

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.evvodor.freeversion.R
import com.evvodor.kingui.login.LoginViewModel

/**
 * Written by hand for activity_login.xml, as the data binding compiler would: pinEditText is bound
 * two-way to viewModel.pin.
 */
class ActivityLoginBinding(component: DataBindingComponent?, root: View) :
    ViewDataBinding(component, root, 1) {

    val settingsImageView: AppCompatImageView = root.findViewById(R.id.settingsImageView)!!
    val pinEditText: AppCompatEditText = root.findViewById(R.id.pinEditText)!!
    val visibilityImageView: AppCompatImageView = root.findViewById(R.id.visibilityImageView)!!
    val loginButton: AppCompatButton = root.findViewById(R.id.loginButton)!!

    var viewModel: LoginViewModel? = null
        set(value) {
            field = value
            // Registering null drops the previous registration, so a replaced view model's pin no
            // longer reaches this binding.
            updateRegistration(0, value?.pin)
            invalidateAll()
        }
    private var dirty = false

    init {
        setRootTag(root)
        pinEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Writing only when the text differs keeps the value from echoing back and forth
                // with executeBindings.
                viewModel?.pin?.let { if (it.get() != s?.toString()) it.set(s?.toString()) }
            }
        })
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        synchronized(this) { dirty = true }
        return true
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun executeBindings() {
        synchronized(this) { dirty = false }
        val pin = viewModel?.pin?.get()
        // A null pin compares as empty, so an empty box is left alone. If the box holds "12" and
        // pin is null, then "12" != "" and setText(null) clears it.
        if (pinEditText.text?.toString() != (pin ?: "")) pinEditText.setText(pin)
    }

    override fun invalidateAll() {
        synchronized(this) { dirty = true }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = synchronized(this) { dirty }
}
