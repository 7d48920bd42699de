/*
 * Builds an ApiService on each call from the given URL and runs the panel request through it. The
 * download also writes the response body into the profile folder and emits that file.
 */
package com.evvodor.kingrepository

import android.content.Context
import com.evvodor.kingutil.FileUtil
import com.evvodor.kingwebservice.ApiClient
import com.evvodor.kingwebservice.ApiService
import com.evvodor.kingwebservice.response.OVPNFileResponse
import com.evvodor.kingwebservice.response.OVPNFilesResponse
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File

class FileRepositoryImpl : FileRepository {

    private fun apiService(url: String?): ApiService =
        ApiClient.getApiService(url) ?: throw IllegalStateException("No panel URL selected")

    /**
     * defer builds the service at subscription, so a missing URL ends the stream with an error
     * instead of throwing here.
     */
    override fun getOVPNFiles(url: String?): Observable<OVPNFilesResponse> =
        Observable.defer { apiService(url).getOVPNFiles() }

    override fun downloadFile(url: String?, file: OVPNFileResponse, context: Context): Single<File> =
        Single.defer { apiService(url).downloadProfile(file.profileName!!) }.map { body ->
            val dataDir = FileUtil.dataDir(context)
            dataDir.mkdirs()
            val profile = File(dataDir, file.profileName!!)
            // use closes the body even when writing fails.
            body.use { profile.writeBytes(it.bytes()) }
            profile
        }
}
