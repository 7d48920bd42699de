/*
 * Reports whether a connected network exists; a null context gives false.
 */
package com.evvodor.freeversion

import android.content.Context
import com.evvodor.kingutil.hasInternetConnection

class CheckInternetConnection {
    fun netCheck(context: Context?): Boolean = context?.hasInternetConnection() == true
}
