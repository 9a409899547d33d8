package io.lorralor.sdk.forum.activity

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import io.lorralor.sharedmodule.R

/**
 * Shows the post_edit_dialog layout; edit and delete stay null until onCreate binds them.
 */
class PostEditActivity : AppCompatActivity() {
    private var edit : TextView? = null
    private var delete : TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.post_edit_dialog)

        edit = findViewById(R.id.post_edit)

        delete = findViewById(R.id.post_delete)
    }
}
