/*
 * Reads the panel URLs from resources when the dialog is created. The click handler keeps that
 * same list, so the tapped index always maps to the entry that was shown.
 */
package com.evvodor.kingui.urlpickerdialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evvodor.kingcore.BaseViewModel
import com.evvodor.kingevents.UrlSelectedEvent
import com.evvodor.kingutil.SharedPrefUtil
import com.michaelflisar.rxbus2.RxBus

/**
 * Lists the panel URLs. A choice becomes the selected URL and is sent as UrlSelectedEvent.
 */
class UrlPickerDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val urls = BaseViewModel.getPanelUrls(requireContext())
        return AlertDialog.Builder(requireContext())
            .setItems(urls.toTypedArray()) { _, which ->
                SharedPrefUtil.putSelectedUrl(requireContext(), urls[which])
                // The URL is stored before the event is sent, so a subscriber that reads the
                // selected URL sees the new one.
                RxBus.get().send(UrlSelectedEvent(urls[which]))
                dismiss()
            }
            .create()
    }

    companion object {
        /**
         * Holds the class's simple name.
         */
        var TAG: String = UrlPickerDialog::class.java.simpleName

        @JvmStatic
        fun getInstance(): UrlPickerDialog = UrlPickerDialog()
    }
}
