/*
 * Shows a popup with edit and delete choices for one post. Either button returns RESULT_OK with
 * the chosen action and the same postId the screen was started with, then closes.
 */
package io.lorralor.sdk.forum.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import io.lorralor.sharedmodule.R

class PostEditActivity : AppCompatActivity() {
    private var edit : TextView? = null
    private var delete : TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.post_edit_dialog)

        edit = findViewById(R.id.post_edit)

        delete = findViewById(R.id.post_delete)
        // The post list that opened this popup does what was chosen with the post.
        edit?.setOnClickListener { choose("edit") }
        delete?.setOnClickListener { choose("delete") }
    }

    private fun choose(action: String) {
        // postId is copied from the launching intent unchanged, so it is null if the caller sent
        // none.
        setResult(RESULT_OK, Intent().putExtra("action", action).putExtra("postId", intent.getStringExtra("postId")))
        finish()
    }
}
