/*
 * Lets the user pick a forum emoji and enter a nickname, both prefilled from the current
 * participant. The emoji row is built from the forum_emoji_image_name string array, one ImageView
 * per name, and each ImageView keeps its name in contentDescription. The current choice lives in
 * emoji, and showChoice highlights the icon whose name matches it. Save trims the nickname,
 * requires both values, then sends them with the encrypted user code on a background coroutine.
 */
package io.lorralor.sdk.forum.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import io.lorralor.sdk.common.custom.widget.MTKNavigationBar
import io.lorralor.sdk.common.util.Util
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.manager.KmmForumManager
import io.lorralor.sharedmodule.manager.KmmIdentityManager
import io.lorralor.sharedmodule.manager.KmmUserCodeManager
import io.lorralor.sharedmodule.utils.showErrorSnackBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The forum profile: an emoji (forum_emoji) and a nickname. Save stores them through the forum
 * manager and finishes with RESULT_OK.
 */
class ForumProfileCreateActivity : AppCompatActivity() {
    private val scope = CoroutineScope(Job() + Dispatchers.Default)
    /**
     * Starts as the participant's stored emoji: null when there is no participant or nothing is
     * stored. onCreate then supplies a default.
     */
    private var emoji: String? = KmmIdentityManager.participant?.forumEmoji

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forum_profile_create)
        val toolbarLayout: MTKNavigationBar = findViewById<MTKNavigationBar>(R.id.toolbar_layout)!!
        toolbarLayout.toolbar.setNavigationOnClickListener { finish() }
        toolbarLayout.setTitleText(getString(R.string.forum_profile_title))
        val nickname: EditText = findViewById<EditText>(R.id.profile_nickname)!!
        nickname.setText(KmmIdentityManager.participant?.forumNickName)

        val names = resources.getStringArray(R.array.forum_emoji_image_name)
        val emojiList: LinearLayout = findViewById<LinearLayout>(R.id.profile_emoji_list)!!
        val icons = names.map { name ->
            ImageView(this).apply {
                // The drawable comes from the forum Util's getForumImageId, not from the common
                // Util imported here.
                setImageResource(io.lorralor.sdk.forum.util.Util.getForumImageId(this@ForumProfileCreateActivity, name))
                contentDescription = name
                // Width 0 with weight 1 splits the row equally; with five names, each icon gets a
                // fifth of the width.
                emojiList.addView(this, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        // Compares each icon's name with emoji. The match is activated and fully opaque; the rest
        // dim to 0.4 alpha. A stored emoji that is not among the names leaves every icon dimmed.
        fun showChoice() = icons.forEach { it.isActivated = it.contentDescription == emoji; it.alpha = if (it.isActivated) 1f else 0.4f }
        // A tap makes that icon's name the choice and redraws all icons.
        icons.forEach { icon -> icon.setOnClickListener { Util.addHaptic(it); emoji = icon.contentDescription.toString(); showChoice() } }
        // Without a stored emoji the first name is preselected. With an empty array emoji stays
        // null, and save then does nothing.
        if (emoji == null) emoji = names.firstOrNull()
        showChoice()

        findViewById<Button>(R.id.profile_save)!!.setOnClickListener { button ->
            Util.addHaptic(button)
            val name = nickname.text.toString().trim()
            // A nickname that is blank after trimming, or no emoji, returns silently with no
            // message.
            if (name.isEmpty() || emoji == null) return@setOnClickListener
            scope.launch {
                try {
                    val userCode = KmmUserCodeManager.getEncryptedUserCode(KmmIdentityManager.getAppTestUserCode(this@ForumProfileCreateActivity))
                    // emoji is non-null here: it was checked before launch, and taps only ever set
                    // it to a non-null name.
                    KmmForumManager.updateForumProfile(emoji!!, name, userCode)
                    // The result is set and the screen finished only after the update returns. On
                    // a throw the screen stays open and shows the error.
                    setResult(RESULT_OK)
                    finish()
                } catch (error: Throwable) {
                    showErrorSnackBar(this@ForumProfileCreateActivity, error, false, null)
                }
            }
        }
    }
}
