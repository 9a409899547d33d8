/*
 * Shows the forum's sections as a vertical list, once the current participant is found not to be
 * excluded from the forum. When the participant is allowed, a background coroutine requests the
 * sections with an encrypted user code, and the callback swaps the list for an empty container
 * when the request fails or returns nothing. Tapping a section opens ForumPostListActivity for
 * that section. When that screen returns a "force" flag, the existing adapter redraws.
 */
package io.lorralor.sdk.forum.activity

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.lorralor.sdk.common.util.Util
import io.lorralor.sdk.forum.adapter.SectionAdapter
import io.lorralor.sharedmodule.databinding.ForumMainActivityBinding
import io.lorralor.sharedmodule.enum_.KmmSystemType
import io.lorralor.sharedmodule.manager.KmmForumManager
import io.lorralor.sharedmodule.manager.KmmIdentityManager
import io.lorralor.sharedmodule.manager.KmmUserCodeManager
import io.lorralor.sharedmodule.utils.showErrorSnackBar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ForumSectionListActivity: AppCompatActivity() {
    lateinit var binding: ForumMainActivityBinding
    private var sectionLayoutManager: RecyclerView.LayoutManager? = null
    var sectionAdapter: SectionAdapter? = null
    /**
     * Work launched here runs off the main thread, so the callback posts its visibility and
     * adapter changes through runOnUiThread.
     */
    val scope = CoroutineScope(Job() + Dispatchers.Default)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ForumMainActivityBinding.inflate(this.layoutInflater)
        setContentView(binding.root)

        sectionLayoutManager = LinearLayoutManager(this)
        binding.sectionRecyclerView.layoutManager = sectionLayoutManager

        callGetForumSections()
    }

    fun callGetForumSections() {
        // For APP systems the participant's campaign is passed along with the participant; every
        // other system type is checked on the participant alone.
        val excludedFromForum = when (KmmIdentityManager.systemType) {
            KmmSystemType.APP -> KmmForumManager.excludedFromForum(KmmIdentityManager.participant?.campaign, KmmIdentityManager.participant)
            else -> KmmForumManager.excludedFromForum(KmmIdentityManager.participant)
        }

        // An excluded participant gets no request at all; only the empty container is shown.
        if (excludedFromForum) {
            binding.emptyChatContainer.isVisible = true
            binding.sectionRecyclerView.isVisible = false
        } else {
            scope.launch {
                // The user code sent with the request is the app's test user code after it passes
                // through getEncryptedUserCode.
                val testUserCode = KmmIdentityManager.getAppTestUserCode(this@ForumSectionListActivity)
                val userCode = KmmUserCodeManager.getEncryptedUserCode(testUserCode)
                binding.toolbarLayout.showLoadingOnNavigationBar()
                val campaignId = KmmIdentityManager.campaignId
                val participantId = KmmIdentityManager.participant?.objectId
                // The callback only reports a nullable error; on success the sections are read
                // back from the manager afterwards rather than handed to the callback.
                KmmForumManager.getForumSections(campaignId, participantId, userCode) { error ->
                    binding.toolbarLayout.hideLoadingOnNavigationBar()
                    if (error != null) {
                        // The snackbar action reruns this whole method, so the exclusion check and
                        // a fresh coroutine happen again on retry.
                        showErrorSnackBar(this@ForumSectionListActivity, error, true) {
                            callGetForumSections()
                        }
                        runOnUiThread {
                            binding.emptyChatContainer.isVisible = true
                            binding.sectionRecyclerView.isVisible = false
                        }
                    } else {
                        // ifEmpty turns an empty list into null, so zero sections take the same
                        // path as no data and show the empty container.
                        val forumSections = KmmForumManager.getForumSections().ifEmpty { null }
                        if (forumSections != null) {
                            // A new adapter is built on every successful load and replaces the
                            // previous one.
                            sectionAdapter = SectionAdapter(this@ForumSectionListActivity) {
                                Util.addHaptic(binding.root)
                                val intent = Intent(this@ForumSectionListActivity, ForumPostListActivity::class.java)
                                intent.putExtra("sectionId", it.objectId)
                                // The result comes back to onActivityResult under
                                // REQUEST_CODE_VIEW_LIST.
                                startActivityForResult(intent, REQUEST_CODE_VIEW_LIST)
                            }
                            runOnUiThread {
                                binding.emptyChatContainer.isVisible = false
                                binding.sectionRecyclerView.isVisible = true
                                binding.sectionRecyclerView.adapter = sectionAdapter
                                sectionAdapter?.addDataAndSubmit(forumSections)
                            }
                        } else {
                            runOnUiThread {
                                binding.emptyChatContainer.isVisible = true
                                binding.sectionRecyclerView.isVisible = false
                            }
                        }
                    }
                }
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_VIEW_LIST && data != null) {
            // With no extras this is null, and null fails the == true check below just as false
            // does.
            val forced = data.extras?.getBoolean("force")

            if(forced == true) {
                // Only redraws the sections already held by the adapter; nothing is fetched again.
                runOnUiThread { sectionAdapter?.notifyDataSetChanged() }
            }
        }
    }

    companion object {
        const val REQUEST_CODE_VIEW_LIST = 4999
    }
}
