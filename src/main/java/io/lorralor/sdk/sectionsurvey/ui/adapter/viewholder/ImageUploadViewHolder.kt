/*
 * A view holder for a survey question answered by uploading images. onBind stores the question and
 * callback, redraws one tile per entry in the question's localImages, and wires the upload button
 * to the media picker. A picked file is uploaded inside the main-thread coroutine scope. On
 * success its object id and bitmap are appended to localImages, answers are rebuilt from the keys,
 * and the data manager and callback are told. Each tile's remove button undoes this by matching
 * the image name held in view tags, and currentQuestion is the shared state that every handler
 * reads first.
 */
package io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.content.res.AppCompatResources

import io.lorralor.sdk.common.util.Util
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.databinding.ItemImageUploadViewHolderBinding
import io.lorralor.sharedmodule.manager.KmmParseCloud
import io.lorralor.sharedmodule.manager.KmmSurveyDataManager
import io.lorralor.sharedmodule.media.MediaFile
import io.lorralor.sharedmodule.media.MediaPicker
import io.lorralor.sharedmodule.media.MediaUtil
import io.lorralor.sharedmodule.model.KmmSurveyQuestion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ImageUploadViewHolder(val binding: ItemImageUploadViewHolderBinding):
    BaseScrollSurveyViewHolder(binding.root) {

    /**
     * Coroutines launched here run on the main dispatcher, so handleFileUri can redraw the image
     * list directly after the upload suspends.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)

    private var currentQuestion: KmmSurveyQuestion? = null
    /**
     * Starts as a no-op, so invoking it before onBind has stored a real callback does nothing.
     */
    private var questionCallback: (KmmSurveyQuestion) -> Unit = {_ ->}

    companion object {
        /**
         * Inflates with attachToRoot false, leaving it to the caller to add the view to the
         * parent.
         */
        fun from(parent: ViewGroup): ImageUploadViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val binding = ItemImageUploadViewHolderBinding.inflate(layoutInflater, parent, false)
            return ImageUploadViewHolder(binding)
        }
    }

    /**
     * Each localImages entry is a map whose first key is the image name and whose first value must
     * be a Bitmap, or the cast throws. The list is cleared first so that calling this again after
     * an upload does not duplicate tiles.
     */
    private fun addLocalImages(context: Context, question: KmmSurveyQuestion) {
        binding.llImageList.removeAllViews()
        for (image in question.localImages) {
            val bitmap = image.values.first() as Bitmap
            binding.llImageList.addView(getLayout(context, bitmap, image.keys.first()))
        }
    }

    /**
     * Builds a 100x100 dp tile with 2 dp side margins and 1 dp padding. It is tagged with the
     * image name so the remove handler can find it among llImageList's children.
     */
    private fun getLayout(context: Context, bitmap: Bitmap, imageName: String) : RelativeLayout {
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.width = Util.convertDpToPixel(context, 100F).toInt()
        layoutParams.height = Util.convertDpToPixel(context, 100F).toInt()
        layoutParams.setMargins(Util.convertDpToPixel(context, 2F).toInt(), 0, Util.convertDpToPixel(context, 2F).toInt(), 0)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)

        val relativeLayout = RelativeLayout(context)
        relativeLayout.addView(getUploadedImage(context, bitmap))
        relativeLayout.addView(getRemoveImage(context, imageName))
        relativeLayout.background = AppCompatResources.getDrawable(context, R.drawable.bg_stroke_pale_grey_two_radius_4)
        relativeLayout.layoutParams = layoutParams
        relativeLayout.tag = imageName
        relativeLayout.setPadding(
            Util.convertDpToPixel(context, 1F).toInt(),
            Util.convertDpToPixel(context, 1F).toInt(),
            Util.convertDpToPixel(context, 1F).toInt(),
            Util.convertDpToPixel(context, 1F).toInt()
        )
        return relativeLayout
    }

    /**
     * The button carries the same image name as its tile. A click only acts when that name is
     * still in the current question's answers.
     */
    private fun getRemoveImage(context: Context, imageName: String) : ImageView {
        val imageView = ImageView(context)
        imageView.tag = imageName
        imageView.setImageResource(R.drawable.btn_image_remove_charcoal_grey_32)
        imageView.scaleType = ImageView.ScaleType.CENTER
        imageView.setOnClickListener(fun(view: View?) {
            val currentQuestion = currentQuestion ?: return
            val answers = currentQuestion.answers ?: return
            if(!answers.contains(view!!.tag as String)) {
                return
            } else {
                // Remove the image's view from the list.
                for(index in 0 until binding.llImageList.childCount) {
                    // Matches the tile by tag and removes only the first match. The removal goes
                    // through Util.runOnMainThread with the index captured at this point.
                    if(binding.llImageList.getChildAt(index).tag as String == view.tag) {
                        Util.runOnMainThread { binding.llImageList.removeViewAt(index) }
                        break
                    }
                }

                //Remove image data from answers.
                currentQuestion.answers = currentQuestion.answers?.filter { answer ->
                    answer != view.tag
                }

                //Remove bitmap image data from localImages.
                currentQuestion.localImages = currentQuestion.localImages.filterNot {
                    it.keys.first() == view.tag
                }

                // Persists the question only after both lists have been filtered, so the stored
                // answers and localImages stay aligned.
                KmmSurveyDataManager.updateSurveyQuestionWith(currentQuestion)
                questionCallback.invoke(currentQuestion)
            }
        })
        return imageView
    }

    /**
     * Scales the bitmap to fit a 100 dp box while keeping its aspect ratio, using integer
     * division. For example, a 400x200 bitmap gives 200*100/400 = 50, so it becomes 100x50 dp. A
     * 200x300 bitmap gives 66, so it becomes 66x100 dp.
     */
    private fun getUploadedImage(context: Context, bitmap: Bitmap) : ImageView {
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)

        val width = bitmap.width
        val height = bitmap.height
        val imageView = ImageView(context)
        imageView.layoutParams = layoutParams
        imageView.scaleType = ImageView.ScaleType.CENTER
        imageView.setImageBitmap(
            if (width == height) {
                MediaUtil.resizeBitmapWithDP(context, bitmap, 100, 100)
            } else if (width > height) {
                val percentage = (height* 100) / width
                MediaUtil.resizeBitmapWithDP(context, bitmap, 100, percentage)
            } else {
                val percentage = (width * 100) / height
                MediaUtil.resizeBitmapWithDP(context, bitmap, percentage, 100)
            }
        )
        return imageView
    }

    private suspend fun handleFileUri(activity: Activity, file: MediaFile) {
        val question = currentQuestion ?: return
        // A failed upload gives null, and listOfNotNull drops it, so the existing images stay
        // unchanged. They are read after the upload, so a tile removed meanwhile stays removed.
        val uploaded = listOfNotNull(uploadAndGetThumbnail(activity, file, question))
        val images = question.localImages + uploaded
        question.localImages = images
        // Answers are rebuilt from the first key of every entry, so their order always follows
        // localImages.
        question.answers = images.map { image ->
            image.keys.toList()[0]
        }
        KmmSurveyDataManager.updateSurveyQuestionWith(question)
        questionCallback.invoke(question)
        // The list is redrawn from the updated question rather than by appending one tile.
        addLocalImages(activity, question)
    }

    /**
     * The loading indicator is hidden after the picker returns in every case, including a null
     * file, which is skipped.
     */
    private fun showPicker(activity: Activity, view: View, mediaPicker: MediaPicker) {
        Util.addHaptic(view)
        binding.uploadButton.showLoadingIndicator()
        mediaPicker.show(MediaPicker.PickType.ALL, true, fun (file: MediaFile?) {
            scope.launch {
                if(file != null) handleFileUri(activity, file)
                binding.uploadButton.hideLoadingIndicator()
            }
        })
    }

    /**
     * Uploads the file and returns a one-entry map from the new object id to the file's bitmap. It
     * returns null when no object id comes back or when anything is thrown, and hides the upload
     * progress on both paths.
     */
    private suspend fun uploadAndGetThumbnail(activity: Activity, file: MediaFile, question: KmmSurveyQuestion) : Map<String, Any>? {
        try {
            val progressListener = object: UploadProgressListener {
                private var progressLoadingView: ProgressLoadingView? = null

                override fun getUploadObservable(loadingView: ProgressLoadingView?) {
                    progressLoadingView = loadingView
                    // The initial 0/100 progress is posted through the window's decor view so it
                    // is applied on the UI thread.
                    activity.window.decorView.post { progressLoadingView?.let { it.setProgress(0, 100) } }
                }
                override fun onFraction(current: Long, progress: Long, total: Long) {
                    progressLoadingView?.setProgress(progress, total)
                }
            }
            // The order is one past the current image count. For example, with two images already
            // attached, the new upload gets order 3.
            val userImageUpload = KmmSurveyDataManager.makeUserUploadImage(
                surveyId = question.objectId,
                extensionType = file.type.value,
                currentUri = file.path,
                fileSize = file.size,
                mediaExif = file.exif,
                order = question.localImages.count() + 1,
                uploadListener = progressListener
            )
            Util.hideUploadProgress(activity)
            val objectId = userImageUpload?.objectId
            return objectId?.let {
                KmmParseCloud.mapOfNotNull(it to file.bitmap)
            }
        } catch (e: Throwable) {
            Util.hideUploadProgress(activity)
        }
        return null
    }

    /**
     * The base class sets the header, attachments and guide text first, then the question's own
     * state is applied.
     */
    fun onBind(activity: Activity, question: KmmSurveyQuestion, mediaPicker: MediaPicker, callback: (KmmSurveyQuestion) -> Unit) {
        super.setHeaderArea(question)
        super.setAttachmentInteractions()
        super.setQuestionNumberAndGuideText(activity, question)
        // Header and guide text are set before this check, so they are updated even when the
        // question has no text; the previous question's tiles and uploads are let go.
        if(question.question == null) {
            this.currentQuestion = null
            binding.llImageList.removeAllViews()
            return
        }
        this.currentQuestion = question
        this.questionCallback = callback

        binding.llImageList.removeAllViews()
        addLocalImages(activity, currentQuestion!!)
        // The listener is replaced on every bind, so the picker always works with the activity and
        // picker from the latest bind.
        binding.uploadButton.setOnClickListener { view ->
            showPicker(activity, view, mediaPicker)
        }
    }
}
