/*
 * Shows one forum section's posts and sends every change to them through one helper. onCreate
 * wires PostAdapter's four callbacks (menu, send comment, like, comment setting) and the new-post
 * button, then loads the posts. Each server call goes through forumCall, which runs it on a
 * background coroutine with the encrypted user code and, on success, re-reads the section's cached
 * posts into the adapter. The post menu and the create screen answer through onActivityResult,
 * told apart by the two request codes. A delete or a forced update sets RESULT_OK with "force" for
 * the calling screen.
 */
package io.lorralor.sdk.forum.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.lorralor.sdk.common.custom.widget.MTKNavigationBar
import io.lorralor.sdk.common.util.Util
import io.lorralor.sdk.forum.adapter.PostAdapter
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.manager.KmmForumManager
import io.lorralor.sharedmodule.manager.KmmIdentityManager
import io.lorralor.sharedmodule.manager.KmmUserCodeManager
import io.lorralor.sharedmodule.model.KmmForumPost
import io.lorralor.sharedmodule.utils.showErrorSnackBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The posts of one section ("sectionId" extra), newest first, with their comments. Writing or
 * editing a post opens ForumPostCreateActivity; after a change the list reloads and tells the
 * section list to refresh ("force").
 */
class ForumPostListActivity : AppCompatActivity() {
    private lateinit var toolbarLayout: MTKNavigationBar
    private lateinit var emptyText: TextView
    private lateinit var postAdapter: PostAdapter
    /**
     * Null when the extra is missing; it is passed as is to every forum manager call and to the
     * create screen.
     */
    private var sectionId: String? = null
    /**
     * Background scope for forumCall; its coroutines run on the Default dispatcher, not the main
     * thread.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Default)

    companion object {
        // Request codes that tell onActivityResult which screen answered: the create/edit screen
        // or the post menu.
        const val REQUEST_CODE_CREATE_POST = 4998
        const val REQUEST_CODE_POST_MENU = 4996
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forum_post_list_activity)
        sectionId = intent.getStringExtra("sectionId")
        toolbarLayout = findViewById<MTKNavigationBar>(R.id.toolbar_layout)!!
        emptyText = findViewById<TextView>(R.id.empty_post_text)!!
        setSupportActionBar(toolbarLayout.toolbar)
        toolbarLayout.toolbar.setNavigationOnClickListener { finish() }
        // Falls back to an empty title when the section lookup returns null.
        toolbarLayout.setTitleText(KmmForumManager.getForumSection(sectionId)?.title ?: "")

        // Callbacks in PostAdapter's constructor order. A menu tap opens PostEditActivity with the
        // post id. A sent comment carries the reply target's id, or null for a top-level comment.
        // A like passes the new liked state. A comment setting acts only on "delete"; any other
        // action is ignored.
        postAdapter = PostAdapter(this, { post ->
            val intent = Intent(this, PostEditActivity::class.java).putExtra("postId", post.objectId)
            // The menu screen answers with "postId" and "action" extras, which are handled under
            // REQUEST_CODE_POST_MENU.
            startActivityForResult(intent, REQUEST_CODE_POST_MENU)
        }, { post, replyTo, text ->
            forumCall { KmmForumManager.createForumComment(post.objectId, replyTo?.objectId, text, it) }
        }, { liked, comment ->
            forumCall { KmmForumManager.likeForumComment(comment.objectId, liked, it) }
        }, { comment, action ->
            if (action == "delete") forumCall { KmmForumManager.deleteForumComment(comment.objectId, it) }
        })
        val list: RecyclerView = findViewById<RecyclerView>(R.id.post_recycler_view)!!
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = postAdapter

        findViewById<Button>(R.id.new_post_button)!!.setOnClickListener {
            Util.addHaptic(it)
            val intent = Intent(this, ForumPostCreateActivity::class.java).putExtra("sectionId", sectionId)
            startActivityForResult(intent, REQUEST_CODE_CREATE_POST)
        }
        // First load: fetch from the server; forumCall then shows the cached list.
        forumCall { KmmForumManager.fetchForumPosts(sectionId, it) }
    }

    /** Runs a forum call with the encrypted user code, then shows the section's posts. */
    private fun forumCall(call: suspend (String?) -> Any?) {
        // The call gets the encrypted user code as its only argument. Its return value is ignored,
        // because after success the list is re-read from KmmForumManager.
        scope.launch {
            toolbarLayout.showLoadingOnNavigationBar()
            try {
                // A throw from the user-code lookup or from the call skips the refresh and goes to
                // the snackbar.
                call(KmmUserCodeManager.getEncryptedUserCode(KmmIdentityManager.getAppTestUserCode(this@ForumPostListActivity)))
                // The adapter and the empty text are changed through runOnUiThread.
                runOnUiThread { showPosts(KmmForumManager.getForumPosts(sectionId)) }
            } catch (error: Throwable) {
                showErrorSnackBar(this@ForumPostListActivity, error, false, null)
            }
            // Reached after both success and failure, since the catch does not rethrow.
            toolbarLayout.hideLoadingOnNavigationBar()
        }
    }

    /**
     * Toggles the empty-state text from the list size, then hands the whole list to the adapter.
     * An empty list shows the text and clears the rows.
     */
    private fun showPosts(posts: List<KmmForumPost>) {
        emptyText.visibility = if (posts.isEmpty()) View.VISIBLE else View.GONE
        postAdapter.addDataAndSubmit(posts)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data are ignored, so a menu closed without a
        // choice changes nothing.
        if (resultCode != RESULT_OK || data == null) return
        if (requestCode == REQUEST_CODE_POST_MENU) {
            val postId = data.getStringExtra("postId")
            // Only "edit" and "delete" act. Edit reopens the create screen with the post id, so
            // its result comes back under REQUEST_CODE_CREATE_POST.
            when (data.getStringExtra("action")) {
                "edit" -> startActivityForResult(Intent(this, ForumPostCreateActivity::class.java)
                    .putExtra("sectionId", sectionId).putExtra("postId", postId), REQUEST_CODE_CREATE_POST)
                "delete" -> {
                    // forumCall only launches the deletion, so the setResult below runs at once,
                    // not after the deletion completes.
                    forumCall { KmmForumManager.deleteForumPost(postId, it) }
                    setResult(RESULT_OK, Intent().putExtra("force", true))
                }
            }
        } else if (requestCode == REQUEST_CODE_CREATE_POST && data.getBooleanExtra("forceUpdate", false)) {
            // Only a result with "forceUpdate" set to true reloads; otherwise the list stays as it
            // is.
            forumCall { KmmForumManager.fetchForumPosts(sectionId, it) }
            // The section list reads this extra as "force".
            setResult(RESULT_OK, Intent().putExtra("force", true))
        }
    }
}
