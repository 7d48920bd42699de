/*
 * Holds the views of activity_king, each found by id once when the binding is built, so a missing
 * id throws at construction. As a ViewOnlyBinding it observes and updates nothing.
 */
package com.evvodor.freeversion.databinding

import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.databinding.DataBindingComponent
import com.evvodor.freeversion.R
import com.evvodor.kingui.kingvpn.KingViewModel

/** Written by hand for activity_king.xml, as the data binding compiler would. */
class ActivityKingBinding(component: DataBindingComponent?, root: View) : ViewOnlyBinding(component, root) {
    val settingsImageView: AppCompatImageView = root.findViewById(R.id.settingsImageView)!!
    val refreshButton: AppCompatButton = root.findViewById(R.id.refreshButton)!!
    val logOutImageView: AppCompatImageView = root.findViewById(R.id.logOutImageView)!!

    /**
     * Only stored: no view is ever updated from it.
     */
    var viewModel: KingViewModel? = null
}
