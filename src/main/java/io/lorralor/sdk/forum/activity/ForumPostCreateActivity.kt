/*
 * Runs the screen for writing a new forum post or editing an existing one, with a title, a
 * rich-text description and a list of attached images and videos. onCreate reads the section and
 * post ids from the intent, fills the form from the post when editing, and builds the attachment
 * list. The options menu adds media through MediaPicker or opens the profile screen. Saving checks
 * the fields, turns the description into HTML, gathers the newly picked files, then creates or
 * updates the post in a main-thread coroutine and finishes with RESULT_OK. attachedMedias is
 * shared by the picker, the adapter's remove callback and the save path.
 */
package io.lorralor.sdk.forum.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.SpannedString
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import io.lorralor.sdk.common.util.Util
import io.lorralor.sdk.forum.adapter.ImagesAdapter
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.databinding.ForumPostCreateBinding
import io.lorralor.sharedmodule.manager.KmmForumManager
import io.lorralor.sharedmodule.manager.KmmIdentityManager
import io.lorralor.sharedmodule.manager.KmmUserCodeManager
import io.lorralor.sharedmodule.media.MediaFile
import io.lorralor.sharedmodule.media.MediaPicker
import io.lorralor.sharedmodule.model.ForumAttachedFile
import io.lorralor.sharedmodule.model.KmmForumPost
import io.lorralor.sharedmodule.model.KmmForumSection
import io.lorralor.sharedmodule.model._AttachedMedia
import io.lorralor.sharedmodule.utils.showErrorSnackBar
import io.lorralor.sharedmodule.utils.showSnackBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ForumPostCreateActivity : AppCompatActivity() {
    lateinit var binding: ForumPostCreateBinding

    private var imageLayoutManager: RecyclerView.LayoutManager? = null
    internal var imagesAdapter: ImagesAdapter? = null
    internal var postInEdit: KmmForumPost? = null

    private var section: KmmForumSection? = null
    /**
     * The scope has its own Job on the main dispatcher, so coroutine code can touch views
     * directly. onDestroy cancels it, which stops pending uploads or deletions from reaching views
     * after the activity is gone.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)
    /**
     * Holds both entries rebuilt from the edited post's stored medias, which carry an object id,
     * and newly picked local files, which have none. Save uploads only the entries without an
     * object id.
     */
    internal var attachedMedias: List<ImagesAdapter.Companion.RawImageDic> = listOf()

    /**
     * Built with the activity at field init; it only works because activity results and permission
     * results are passed on to it further down.
     */
    private val mediaPicker = MediaPicker(this)

    companion object {
        // Tags the launch of the profile screen so that onActivityResult can refresh the writer's
        // icon and nickname.
        private const val REQUEST_CODE_PROFILE_UPDATE = 4997
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ForumPostCreateBinding.inflate(layoutInflater)
        setContentView(binding.getRoot())

        imageLayoutManager = LinearLayoutManager(this)

        setSupportActionBar(binding.toolbarLayout.toolbar)
        val toolbar: MaterialToolbar? = binding.toolbarLayout.toolbar
        toolbar?.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) { finish() }
        })
        binding.postImageAttachingPanel.setLayoutManager(imageLayoutManager)

        val sectionId: String? = getIntent().getStringExtra("sectionId")
        if (sectionId != null) {
            // When the intent has no sectionId, section stays null, and the post lookup and later
            // calls get a null section id.
            section = KmmForumManager.getForumSection(sectionId)
        }
        val postId: String? = getIntent().getStringExtra("postId")
        if (postId != null) {
            // A non-null postInEdit puts the screen in edit mode: title prefilled, edit toolbar
            // title, update instead of create, and server-side deletion of stored attachments.
            postInEdit = KmmForumManager.getForumPost(section?.objectId, postId)
        }
        binding.postWriterProfileIcon.setImageResource(io.lorralor.sdk.forum.util.Util.getForumImageId(this, KmmIdentityManager.participant?.forumEmoji))
        binding.postWriterNickname.setText(KmmIdentityManager.participant?.forumNickName)

        // The callback re-checks the save button only when the new text is non-blank.
        binding.descEditor.setupTextEdit(postInEdit?.postText, resources.getString(R.string.common_text_description), object : Function1<String?, Unit> {
            override fun invoke(str: String?) {
                if (str != null && str.isNotBlank()) {
                    enableSaveButtonIfneeded()
                }
            }

        })
        binding.descEditor.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)

        binding.titleEditor.setHintText(resources.getString(R.string.common_text_title))
        binding.titleEditor.addTextChangeListener(null, null, object : Function1<Editable?, Unit> {
            override fun invoke(editable: Editable?) {
                enableSaveButtonIfneeded()
            }

        })
        binding.titleEditor.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)

        binding.saveNewPost.setOnClickListener(saveOnClickListener)
        // Starts disabled; enableSaveButtonIfneeded turns it on once both title and description
        // have non-blank text.
        binding.saveNewPost.setEnabled(false)

        if (postInEdit != null) {
            binding.titleEditor.textField.setText(postInEdit?.postTitle)
            binding.toolbarLayout.setTitleText(resources.getString(R.string.common_text_edit_post))
        } else {
            binding.toolbarLayout.setTitleText(resources.getString(R.string.common_text_new_post))
        }
        postInEdit?.medias?.let {
            // Stored medias are rebuilt from their url and object id without a bitmap, so they are
            // shown in the panel but skipped by the upload filter in saveNewPost.
            attachedMedias = it.map {
                ImagesAdapter.Companion.RawImageDic(it.url, null, it.url, it.objectId, it)
            }
        }
        setupAttachedImagesAdapterIfNeeded()

        binding.titleEditor.requestFocus()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.image_add_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.getItemId()) {
            R.id.action_add_photo -> {
                Util.addHaptic(getWindow().getDecorView().getRootView())
                // The picker offers all media types plus the camera; a null file is ignored.
                mediaPicker.show(MediaPicker.PickType.ALL, withCamera = true, object : Function1<MediaFile?, Unit> {
                    override fun invoke(file: MediaFile?) {
                        file?.let { setMedia(it) }
                    }

                })
            }
            R.id.action_edit_profile -> {
                Util.addHaptic(getWindow().getDecorView().getRootView())
                val profileIntent = Intent(this, ForumProfileCreateActivity::class.java)
                // The result comes back through onActivityResult under
                // REQUEST_CODE_PROFILE_UPDATE.
                startActivityForResult(profileIntent, ForumPostCreateActivity.REQUEST_CODE_PROFILE_UPDATE)
            }
        }
        // Returns the superclass result even for the two handled items.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Appends the picked file as a new local entry with no object id and resubmits the list. A
     * video is added without a bitmap. An image whose bitmap is null is dropped, because the
     * bitmap supplies the width and height sent on save.
     */
    private fun setMedia(file: MediaFile) {
        val fileStr = file.uri.toString()

        val rawUrlDic: ImagesAdapter.Companion.RawImageDic
        if (file.type === MediaFile.Type.VIDEO) {
            rawUrlDic = ImagesAdapter.Companion.RawImageDic(fileStr, media = _AttachedMedia(url = fileStr, type = "video"))
        } else {
            val bitmap = file.bitmap ?: return
            rawUrlDic = ImagesAdapter.Companion.RawImageDic(fileStr, bitmap, media = _AttachedMedia(url = fileStr, type = "image"))
        }
        attachedMedias = attachedMedias + rawUrlDic
        setupAttachedImagesAdapterIfNeeded()
    }

    private val saveOnClickListener = View.OnClickListener { view ->
        Util.addHaptic(view)
        // The spinner is shown before saveNewPost checks the fields.
        binding.saveNewPost.showLoadingSpinner()
        saveNewPost()
    }

    /**
     * Needs both fields: title "Hi" with description "   " gives false, so the button stays
     * disabled.
     */
    private fun enableSaveButtonIfneeded() {
        val isTitleFilled = !binding.titleEditor.text.isBlank()
        val isDescFilled = !binding.descEditor.text.isBlank()
        val shouldEnable = isTitleFilled && isDescFilled
        binding.saveNewPost.setEnabled(shouldEnable)
    }

    internal fun saveNewPost() {
        if (binding.titleEditor.text.isBlank()) {
            Toast.makeText(this, R.string.forum_no_title, Toast.LENGTH_LONG).show()
            return
        }
        if (binding.descEditor.text.isBlank()) {
            Toast.makeText(this, R.string.forum_no_description, Toast.LENGTH_LONG).show()
            return
        }
        // Keeps only local picks. For example, editing a post with two stored images and one new
        // image leaves one entry to upload.
        val postAttachedMedias: List<ImagesAdapter.Companion.RawImageDic> = attachedMedias.filter { it.url != null && it.parseObjectId == null }
        val forumAttachedFiles: MutableList<ForumAttachedFile> = mutableListOf<ForumAttachedFile>()
        postAttachedMedias.forEach { dic ->
            val file = dic.url?.let {
                // Util.getMediaPath turns the content Uri into a file path; an entry with no path
                // is left out. Dimensions are [width, height] from the bitmap, or null for videos.
                Util.getMediaPath(this, Uri.parse(dic.url))?.let { path ->
                    val dimentions = dic.bitmap?.let { bitmap ->
                        listOf(bitmap.width, bitmap.height)
                     }
                     ForumAttachedFile(path, dimentions)
                 }
             }
             file?.let {
                forumAttachedFiles.add(it)
             }
        }

        scope.launch {
            try {
                // The encrypted user code is fetched again on each save.
                val userCode = KmmUserCodeManager.getEncryptedUserCode(KmmIdentityManager.getAppTestUserCode(this@ForumPostCreateActivity))
                val descrString = binding.descEditor.text
                // HtmlCompat.toHtml closes paragraphs with </p>; adding <br> after each closing
                // tag that is followed by a newline adds a line break after every such paragraph.
                val postTextHtmlString = HtmlCompat.toHtml(SpannedString(descrString), 0).replace("</p>\n", "</p><br>\n")
                if (postInEdit != null) {
                    // Suspends until the upload and update finish; the progress callback passes
                    // the current and total byte counts to Util.showUploadProgress.
                    KmmForumManager.updateForumPostWithImages(
                       forumAttachedFiles,
                       KmmIdentityManager.campaignId,
                       KmmIdentityManager.participant?.objectId,
                       postInEdit?.objectId,
                       binding.titleEditor.text.trim(),
                       postTextHtmlString,
                       section?.objectId,
                       userCode,
                       object : Function2<Long, Long, Unit> {
                           override fun invoke(currentSize: Long, totalSize: Long) {
                               Util.showUploadProgress(this@ForumPostCreateActivity, currentSize, totalSize)
                           }
                       }
                    )
                    Util.hideUploadProgress(this@ForumPostCreateActivity)
                    showSnackBar(this@ForumPostCreateActivity, resources.getString(R.string.common_text_successfully_updated), null, null)
                    val resultIntent = Intent()
                    // forceUpdate tells the calling screen to reload its posts.
                    resultIntent.putExtra("forceUpdate", true)
                    setResult(RESULT_OK, resultIntent)
                    finish()
                } else {
                    // postInEdit is null in this branch, so the post id argument is null.
                    KmmForumManager.createForumPostWithImages(forumAttachedFiles,
                       KmmIdentityManager.campaignId,
                       KmmIdentityManager.participant?.objectId,
                       postInEdit?.objectId,
                       binding.titleEditor.text.trim(),
                       postTextHtmlString,
                       section?.objectId,
                       userCode, object : Function2<Long, Long, Unit> {
                           override fun invoke(currentSize: Long, totalSize: Long) {
                               Util.showUploadProgress(this@ForumPostCreateActivity, currentSize, totalSize)
                           }

                       }
                    )
                    Util.hideUploadProgress(this@ForumPostCreateActivity)
                    showSnackBar(this@ForumPostCreateActivity, resources.getString(R.string.common_text_successfully_created), null, null)
                    val resultIntent = Intent()
                    resultIntent.putExtra("forceUpdate", true)
                    setResult(RESULT_OK, resultIntent)
                    finish()
                }
            } catch(error: Throwable) {
                // On any failure the progress UI and spinner are cleared. The retry action calls
                // saveNewPost again, which re-checks the fields and re-reads the current
                // attachedMedias.
                Util.hideUploadProgress(this@ForumPostCreateActivity)
                binding.saveNewPost.hideLoadingSpinner()
                showErrorSnackBar(this@ForumPostCreateActivity, error, true, object : Function1<Unit, Unit> {
                    override fun invoke(unit: Unit) {
                        saveNewPost()
                    }

                })
            }
        }
    }

    /**
     * Creates the adapter once and attaches it to the panel; later calls only resubmit
     * attachedMedias. In the remove callback, an entry with a remoteUrl on a post being edited is
     * first deleted on the server. postInEdit is then replaced by the returned post, and the entry
     * is dropped only if that call succeeds. Any other entry is only dropped from the list.
     * Removal matches on url, so all entries with the same url go together.
     */
    private fun setupAttachedImagesAdapterIfNeeded() {
        if (imagesAdapter == null) {
            imagesAdapter = ImagesAdapter(this, object : Function1<ImagesAdapter.Companion.RawImageDic?, Unit> {
                override fun invoke(dic: ImagesAdapter.Companion.RawImageDic?) {
                    if (this@ForumPostCreateActivity.postInEdit != null && dic?.remoteUrl != null) {
                        scope.launch {
                            // The toolbar loading indicator wraps the server call and is hidden
                            // after both success and error.
                            binding.toolbarLayout.showLoadingOnNavigationBar()
                            try {
                                val userCode = KmmUserCodeManager.getEncryptedUserCode(KmmIdentityManager.getAppTestUserCode(this@ForumPostCreateActivity))
                                val updatedPost = KmmForumManager.deleteForumPostAttachment(dic.parseObjectId, this@ForumPostCreateActivity.postInEdit?.objectId,
                                    KmmIdentityManager.participant?.objectId, userCode,
                                )
                                this@ForumPostCreateActivity.postInEdit = updatedPost
                                this@ForumPostCreateActivity.attachedMedias = attachedMedias.filter { it.url != dic.url }
                                this@ForumPostCreateActivity.imagesAdapter?.addDataAndSubmit(this@ForumPostCreateActivity.attachedMedias)
                            } catch (error: Throwable) {
                                showErrorSnackBar(this@ForumPostCreateActivity, error, true, null)
                            }
                            binding.toolbarLayout.hideLoadingOnNavigationBar()
                        }
                    } else {
                        this@ForumPostCreateActivity.attachedMedias = attachedMedias.filter { it.url != dic?.url }
                        this@ForumPostCreateActivity.imagesAdapter?.addDataAndSubmit(this@ForumPostCreateActivity.attachedMedias)
                    }
                }

            })

            // The adapter is set only on first creation.
            binding.postImageAttachingPanel.setAdapter(imagesAdapter)
            imagesAdapter?.addDataAndSubmit(attachedMedias)
        } else {
            imagesAdapter?.addDataAndSubmit(attachedMedias)
        }
    }

    // ================================================================================================
    // MediaPicker
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)  {
        super.onActivityResult(requestCode, resultCode, data)

        // The picker gets every result first, whatever the result code, so it can handle its own
        // request codes.
        mediaPicker.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // Refresh the writer's icon and nickname after the profile was edited
                ForumPostCreateActivity.REQUEST_CODE_PROFILE_UPDATE -> {
                    // Reads the participant again, since the profile screen may have changed the
                    // emoji and nickname.
                    binding.postWriterProfileIcon.setImageResource(io.lorralor.sdk.forum.util.Util.profileIconResourceId(this, KmmIdentityManager.participant))
                    binding.postWriterNickname.setText(KmmIdentityManager.participant?.forumNickName)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission answers go to the picker so a pending camera or gallery request can go on.
        mediaPicker.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStop() {
        super.onStop()
        // Hides the spinner when the screen is no longer visible, for example after a failed field
        // check or a save that is still running.
        binding.saveNewPost.hideLoadingSpinner()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope aborts any running save or attachment deletion.
        scope.cancel()
    }
}
