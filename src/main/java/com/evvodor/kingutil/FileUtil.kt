package com.evvodor.kingutil

import android.content.Context
import java.io.File

object FileUtil {
    /** The folder the downloaded profiles are kept in: cacheDir/data. */
    fun dataDir(context: Context) = File(context.cacheDir, "data")

    fun deleteFiles(context: Context) {
        dataDir(context).deleteRecursively()
    }
}
