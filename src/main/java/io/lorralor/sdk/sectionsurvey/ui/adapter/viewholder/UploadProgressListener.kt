package io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder

/**
 * Hears an upload's progress: the view showing it, then the bytes sent of the total.
 */
interface UploadProgressListener {
    fun getUploadObservable(loadingView: ProgressLoadingView?)

    fun onFraction(current: Long, progress: Long, total: Long)
}
