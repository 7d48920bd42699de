/*
 * Callback for a tap on a list row, given the row's position and view.
 */
package com.evvodor.kingcore

import android.view.View

interface OnItemClickListener {
    fun onItemClick(position: Int, view: View?)
}
