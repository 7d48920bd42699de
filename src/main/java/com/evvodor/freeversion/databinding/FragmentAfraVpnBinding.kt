/*
 * Holds the VPN fragment's views, each looked up by id once at construction; a missing id throws
 * there. Nothing is observed or bound, so callers set the text and listeners of these views
 * themselves.
 */
package com.evvodor.freeversion.databinding

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.databinding.DataBindingComponent
import com.evvodor.freeversion.R
import com.evvodor.kingui.kingvpn.KingViewModel

/** Written by hand for fragment_afra_vpn.xml, as the data binding compiler would. */
class FragmentAfraVpnBinding(component: DataBindingComponent?, root: View) : ViewOnlyBinding(component, root) {
    /**
     * The expiry date, the connection state and the two traffic speeds are text views; the four
     * app icons below are image views.
     */
    val expiryDateTextView: AppCompatTextView = root.findViewById(R.id.expiryDateTextView)!!
    val connectionStateTextView: AppCompatTextView = root.findViewById(R.id.connectionStateTextView)!!
    val downloadSpeedTextView: AppCompatTextView = root.findViewById(R.id.downloadSpeedTextView)!!
    val uploadSpeedTextView: AppCompatTextView = root.findViewById(R.id.uploadSpeedTextView)!!
    val infoTextView: AppCompatTextView = root.findViewById(R.id.infoTextView)!!
    val whatsAppImageView: AppCompatImageView = root.findViewById(R.id.whatsAppImageView)!!
    val messengerAppImageView: AppCompatImageView = root.findViewById(R.id.messengerAppImageView)!!
    val youtubeAppImageView: AppCompatImageView = root.findViewById(R.id.youtubeAppImageView)!!
    val skypeAppImageView: AppCompatImageView = root.findViewById(R.id.skypeAppImageView)!!

    /**
     * Stored only: ViewOnlyBinding's executeBindings is empty, so setting this changes no view.
     */
    var viewModel: KingViewModel? = null
}
