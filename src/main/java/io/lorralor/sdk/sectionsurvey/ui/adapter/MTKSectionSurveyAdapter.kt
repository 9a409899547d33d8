/*
 * Turns KmmSurveyDataManager's row list into typed survey rows and collects their answers.
 * getItemViewType picks a view type from questionType, onCreateViewHolder creates the matching
 * holder, and onBindViewHolder binds it with a callback that recolours the guide label once the
 * row reports an answer. As OnCellListener it runs the grid answer sheet as a chain of dialogs,
 * one per grid row, and passes permission requests on to the activity.
 */
package io.lorralor.sdk.sectionsurvey.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import io.lorralor.sdk.common.util.Util
import io.lorralor.sdk.sectionsurvey.listener.OnCellListener
import io.lorralor.sdk.sectionsurvey.ui.MTKSectionSurveyActivity
import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.BaseScrollSurveyViewHolder
import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.GridViewHolder
import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.ImageUploadViewHolder
import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.MultipleChoiceViewHolder
import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.OpenEndViewHolder
import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.VoiceViewHolder
import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.baseSurveyCallback
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.manager.KmmSurveyDataManager
import io.lorralor.sharedmodule.media.MediaPicker
import io.lorralor.sharedmodule.model.KmmSurveyQuestion

/**
 * The rows of a survey section: its header, then one row per question by type. Types without a
 * row of their own show their header only. Answers go to the question and KmmSurveyDataManager;
 * the guide text turns red while an answered-wrong question is being marked.
 */
class MTKSectionSurveyAdapter(
    private val activity: MTKSectionSurveyActivity,
    private val mediaPicker: MediaPicker
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), OnCellListener {

    /**
     * Set and redrawn by MTKSectionSurveyActivity; it holds the section object and
     * KmmSurveyQuestion entries.
     */
    var items: List<Any> = listOf()

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // Any item that is not a question, such as the section, becomes a header row.
        val item = items[position] as? KmmSurveyQuestion ?: return TYPE_HEADER
        // A grid without gridQuestions has nothing to ask, so it falls back to a header row, as do
        // null and unknown types.
        return when (item.questionType) {
            "multipleChoice" -> TYPE_MULTIPLE_CHOICE
            "openEnd" -> TYPE_OPEN_END
            "grid" -> if (item.gridQuestions.isNullOrEmpty()) TYPE_HEADER else TYPE_GRID
            "imageUpload" -> TYPE_IMAGE_UPLOAD
            "voice" -> TYPE_VOICE
            else -> TYPE_HEADER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_MULTIPLE_CHOICE -> MultipleChoiceViewHolder.from(parent)
            TYPE_OPEN_END -> OpenEndViewHolder.from(parent)
            TYPE_GRID -> GridViewHolder.from(parent)
            TYPE_IMAGE_UPLOAD -> ImageUploadViewHolder.from(parent)
            TYPE_VOICE -> VoiceViewHolder.from(parent)
            else -> BaseScrollSurveyViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_header_view_holder, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The typed holders are also BaseScrollSurveyViewHolder, since answered takes them as one,
        // so the plain header branch must stay last. An open-end callback with null records
        // nothing.
        when (holder) {
            is MultipleChoiceViewHolder -> holder.onBind(activity, item as KmmSurveyQuestion) { answered(holder, it) }
            is OpenEndViewHolder -> holder.onBind(activity, item as KmmSurveyQuestion) { it?.let { q -> answered(holder, q) } }
            is GridViewHolder -> holder.onBind(activity, this, item as KmmSurveyQuestion, position)
            is ImageUploadViewHolder -> holder.onBind(activity, item as KmmSurveyQuestion, mediaPicker) { answered(holder, it) }
            is VoiceViewHolder -> holder.onBind(activity, item as KmmSurveyQuestion, this) { question ->
                // A recording is answered by its file; a discarded one leaves no answer.
                question.answers = question.localRecording?.url?.let { listOf(it) }
                // The answer is stored in the data manager first. The recolour is posted to the
                // main thread because this callback is not bound to it.
                KmmSurveyDataManager.updateSurveyQuestionWith(question)
                Util.runOnMainThread { answered(holder, question) }
            }
            is BaseScrollSurveyViewHolder -> {
                // Header rows, including question types that fall back to the header; only
                // questions also get a number and guide text.
                holder.setHeaderArea(item)
                holder.setAttachmentInteractions()
                if (item is KmmSurveyQuestion) holder.setQuestionNumberAndGuideText(activity, item)
            }
        }
    }

    /**
     * Recolours the row's guide label from the question's current answer state.
     */
    private fun answered(holder: BaseScrollSurveyViewHolder, question: KmmSurveyQuestion) {
        holder.updateGuideLabelColor(activity, question)
    }

    /** Asks each grid row in turn for its label(s); the answers are kept once every row was asked. */
    override fun startGridAnswers(question: KmmSurveyQuestion, position: Int) {
        // Nothing is asked when there are no grid rows or no labels.
        if (question.gridQuestions.isNullOrEmpty()) return
        val labels = question.gridRule?.labels?.toTypedArray() ?: return
        // Works on a copy of the stored answers, so cancelling midway leaves question.gridAnswers
        // as it was.
        askGridRow(question, position, labels, question.gridAnswers?.toMutableMap() ?: mutableMapOf(), 0)
    }

    private fun askGridRow(question: KmmSurveyQuestion, position: Int, labels: Array<String>, answers: MutableMap<String, List<String>>, row: Int) {
        val rows = question.gridQuestions ?: return
        // Past the last row: an empty map is stored as null, the question is saved to the data
        // manager and the row is redrawn.
        if (row >= rows.size) {
            question.gridAnswers = answers.takeIf { it.isNotEmpty() }
            KmmSurveyDataManager.updateSurveyQuestionWith(question)
            notifyItemChanged(position)
            return
        }
        // Answers are keyed by the grid row's objectId, or by its index as text when it has none.
        val key = rows[row].objectId ?: row.toString()
        val picked = answers[key]?.toMutableSet() ?: mutableSetOf()
        // Row letters count up from 'A': row 0 is A, row 2 is C.
        val builder = AlertDialog.Builder(activity).setTitle("${'A' + row}. ${rows[row].localizedText_2 ?: ""}")
        // Multiple choice pre-checks every label already in picked and toggles it on each tap.
        if (question.gridRule?.allowMultipleSelection == true) {
            builder.setMultiChoiceItems(labels, labels.map { picked.contains(it) }.toBooleanArray()) { _, which, checked ->
                if (checked) picked.add(labels[which]) else picked.remove(labels[which])
            }
        } else {
            // Single choice preselects the stored label. indexOf gives -1 for null or an unknown
            // label, so nothing is checked. Each pick replaces the set.
            builder.setSingleChoiceItems(labels, labels.indexOf(picked.firstOrNull())) { _, which ->
                picked.clear()
                picked.add(labels[which])
            }
        }
        // Next saves this row (an empty pick removes its key) in label order, not tap order, then
        // opens the next row. With labels [Low, Mid, High], picking High then Low stores [Low,
        // High].
        builder.setPositiveButton(R.string.common_text_next) { _, _ ->
            if (picked.isEmpty()) answers.remove(key) else answers[key] = labels.filter { picked.contains(it) }
            askGridRow(question, position, labels, answers, row + 1)
        }
        // Cancel only closes the dialog; the copy is dropped and nothing is saved.
        builder.setNegativeButton(R.string.common_text_cancel, null)
        builder.show()
    }

    override fun onRequestPermissions(requestCode: Int, permissions: Array<String>, listener: baseSurveyCallback.onRequestPermissionsListener) {
        // Handled by the activity, which keeps the listener until the result arrives.
        activity.onRequestPermissions(requestCode, permissions, listener)
    }

    companion object {
        /**
         * View type ids; 0 is also the fallback for every type without a row of its own.
         */
        const val TYPE_HEADER = 0
        const val TYPE_MULTIPLE_CHOICE = 1
        const val TYPE_OPEN_END = 2
        const val TYPE_GRID = 3
        const val TYPE_IMAGE_UPLOAD = 4
        const val TYPE_VOICE = 5
    }
}
