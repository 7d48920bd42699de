/*
 * Application subclass that only runs the base onCreate; its companion holds a shared flag.
 */
package com.evvodor

import android.app.Application

class App : Application() {
    companion object {
        var calledOnce = false
    }

    override fun onCreate() {
        super.onCreate()
    }
}
