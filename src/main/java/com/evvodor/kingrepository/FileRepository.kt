/*
 * Contract for the panel's file calls: fetch the profile list from a panel URL, and download one
 * profile to local storage.
 */
package com.evvodor.kingrepository

import android.content.Context
import com.evvodor.kingwebservice.response.OVPNFileResponse
import com.evvodor.kingwebservice.response.OVPNFilesResponse
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File

interface FileRepository {
    fun getOVPNFiles(url: String?): Observable<OVPNFilesResponse>

    /** Downloads the profile of file into cacheDir/data/<profileName>. */
    fun downloadFile(url: String?, file: OVPNFileResponse, context: Context): Single<File>
}
