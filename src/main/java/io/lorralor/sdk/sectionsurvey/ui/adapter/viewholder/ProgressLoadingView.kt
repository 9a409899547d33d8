/*
 * A FrameLayout that stacks an upload label over a horizontal ProgressBar and swaps between them.
 * showLoadingIndicator disables the view and replaces the label with an indeterminate bar.
 * setProgress turns the bar into a percentage bar. hideLoadingIndicator brings the label back and
 * makes the view clickable again. Each of the three methods hands its view changes to
 * Util.runOnMainThread.
 */
package io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.lorralor.sdk.common.util.Util
import io.lorralor.sharedmodule.R

/**
 * An upload button that turns into a progress bar while its upload runs.
 */
class ProgressLoadingView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val label = TextView(context).apply {
        gravity = Gravity.CENTER
        setText(R.string.common_text_upload)
        setTextColor(context.getColor(R.color.mtk_common_lightTextColor))
        setBackgroundResource(R.drawable.bg_clear_blue_radius_28)
    }
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        visibility = View.GONE
        isIndeterminate = true
    }

    init {
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun showLoadingIndicator() {
        Util.runOnMainThread {
            isEnabled = false
            // INVISIBLE rather than GONE keeps the label in the FrameLayout's measurement, so the
            // view keeps its size while the bar shows.
            label.visibility = View.INVISIBLE
            // Resets the bar to indeterminate, because an earlier setProgress call leaves it
            // determinate.
            progressBar.isIndeterminate = true
            progressBar.visibility = View.VISIBLE
        }
    }

    fun hideLoadingIndicator() {
        Util.runOnMainThread {
            isEnabled = true
            progressBar.visibility = View.GONE
            label.visibility = View.VISIBLE
        }
    }

    /** Shows progress of total (bytes); a total of 0 shows the bar full. */
    fun setProgress(progress: Long, total: Long) {
        Util.runOnMainThread {
            progressBar.isIndeterminate = false
            progressBar.max = 100
            // The percentage is worked out in Long before it is narrowed to Int. For example, 512
            // of 2048 bytes gives 512*100/2048 = 25. A total of 0 or less skips the division and
            // shows 100.
            progressBar.progress = if (total > 0) (progress * 100 / total).toInt() else 100
        }
    }
}
