/*
 * Keeps the OVPN files in app storage in step with the server at the URL saved in SharedPrefUtil.
 * checkVersionStatus compares the server's version with the saved one and downloads only on a
 * change, while getOVPNFiles fetches the list and downloads without comparing. Each retries once
 * after setUpBaseUrl when its first call fails. downloadUsingRx fetches every file concurrently
 * and, only when all succeed, saves the version and file response, clears the loaders and posts
 * refreshData. Any failure posts an error toast instead.
 */
package com.evvodor.kingui.kingvpn

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.evvodor.freeversion.R
import com.evvodor.kingcore.AppViewModel
import com.evvodor.kingrepository.FileRepository
import com.evvodor.kingrepository.FileRepositoryImpl
import com.evvodor.kingutil.FileUtil
import com.evvodor.kingutil.SharedPrefUtil
import com.evvodor.kingwebservice.ApiClient
import com.evvodor.kingwebservice.response.OVPNFileResponse
import com.evvodor.kingwebservice.response.OVPNFilesResponse
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class KingViewModel : AppViewModel() {

    private val fileRepository: FileRepository = FileRepositoryImpl()
    /**
     * Reset to -1 whenever a changed version is about to be downloaded.
     */
    var prevConnectedPosition = -1
    val refreshData: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }


    fun checkVersionStatus(context: Context, callCounter: Int) {
        val selectedUrl = SharedPrefUtil.getSelectedUrl(context)
        val filesCall = ApiClient.getApiService(selectedUrl)?.getFiles()
        // The loader is hidden before the request. It is shown only when a changed version starts
        // a download.
        showLoader.postValue(false)

        filesCall?.enqueue(object : Callback<OVPNFilesResponse> {
            override fun onFailure(call: Call<OVPNFilesResponse>, t: Throwable) {
                // A failure with the counter at 1 calls setUpBaseUrl and retries once with the
                // counter raised by one. A second failure ends the check.
                val counter = callCounter + 1
                if (callCounter == 1) {
                    setUpBaseUrl(context)
                } else {
                    return
                }
                checkVersionStatus(context, counter)
            }

            override fun onResponse(
                call: Call<OVPNFilesResponse>,
                response: Response<OVPNFilesResponse>?
            ) {
                val body = response?.body()
                // With a null body nothing is posted, so the loader stays hidden from the earlier
                // post.
                if (body != null) {
                    // For example, a saved version equal to the server's leaves the files
                    // untouched and only hides the loader.
                    if (body.version == SharedPrefUtil.getVersion(context)) {
                        showLoader.postValue(false)
                    } else {
                        // A changed version is saved only by the download success path, once
                        // every file has downloaded.
                        prevConnectedPosition = -1
                        proceedToDownload(context, body)
                        showLoader.postValue(true)
                    }
                }
            }

        })
    }

    internal fun proceedToDownload(context: Context, filesResponse: OVPNFilesResponse) {
        // Existing files are deleted first. With an empty or null list, they are kept.
        val fileList = filesResponse.files
        if (!fileList.isNullOrEmpty()) {
            FileUtil.deleteFiles(context)
            downloadUsingRx(fileList, filesResponse, context)
        }
    }

    fun getOVPNFiles(context: Context, callCounter: Int) {
        val selectedUrl = SharedPrefUtil.getSelectedUrl(context)
        // Results are observed on the io scheduler, so LiveData is updated with postValue rather
        // than setValue.
        val disposable =
            fileRepository.getOVPNFiles(selectedUrl).observeOn(Schedulers.io())
                .doOnSubscribe { showDownloadingLoader.postValue(true) }
                .subscribeOn(Schedulers.io())
                .subscribe({ response: OVPNFilesResponse? ->
                    if (response == null) return@subscribe
                    // The version is saved once every file has downloaded.
                    val fileList = response.files
                    if (!fileList.isNullOrEmpty()) {
                        downloadUsingRx(fileList, response, context)
                    }

                }, { e: Throwable? ->
                    val counter = callCounter + 1
                    if (callCounter == 1) {
                        setUpBaseUrl(context)
                    } else {
                        showDownloadingLoader.postValue(false)
                        toastMessage.postValue(context.getString(R.string.error_file_downloading))
                        return@subscribe
                    }
                    getOVPNFiles(context, counter)
                })
        // The subscription is handed to AppViewModel's addDisposable.
        addDisposable(disposable)
    }

    private fun downloadUsingRx(
        fileList: List<OVPNFileResponse>,
        body: OVPNFilesResponse,
        context: Context
    ) {
        val selectedUrl = SharedPrefUtil.getSelectedUrl(context)
        val disposable =
            Observable.fromIterable(fileList).flatMapSingle { fileRepository.downloadFile(selectedUrl, it, context).subscribeOn(Schedulers.io()) }
                .observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).toList()
                .subscribe({ _ ->
                    SharedPrefUtil.putVersion(context, body.version)
                    SharedPrefUtil.putFilesResponse(context, body)
                    showLoader.postValue(false)
                    showDownloadingLoader.postValue(false)
                    // Posting true tells observers that the new file set is in place.
                    refreshData.postValue(true)
                }, {
                    showLoader.postValue(false)
                    showDownloadingLoader.postValue(false)
                    // On failure the version and response are not saved. Loaders are hidden and
                    // the user gets the download error message.
                    toastMessage.postValue(context.getString(R.string.error_file_downloading))
                })
        addDisposable(disposable)
    }

}
