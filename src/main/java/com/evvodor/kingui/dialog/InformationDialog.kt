/*
 * Shows the dialog_information layout as a dialog with no title that spans the full screen width,
 * wraps its content height and closes on a touch outside it. Callers create it through getInstance
 * and show it under TAG.
 */
package com.evvodor.kingui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.evvodor.freeversion.R

class InformationDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_information, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The window size is set in onStart, once the dialog and its window exist. Passing
        // widthPixels makes the dialog as wide as the screen.
        val width = resources.displayMetrics.widthPixels
        dialog?.window?.let {
            it.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog?.setCanceledOnTouchOutside(true)
        }
    }

    companion object {
        var TAG: String = javaClass.simpleName

        @JvmStatic
        fun getInstance(): InformationDialog {
            // The arguments are an empty Bundle, and nothing in this class reads them.
            val alertDialog = InformationDialog()
            val args = Bundle()
            alertDialog.arguments = args
            return alertDialog
        }
    }

}
