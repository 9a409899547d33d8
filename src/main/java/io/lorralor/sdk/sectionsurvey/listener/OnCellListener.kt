package io.lorralor.sdk.sectionsurvey.listener

import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.baseSurveyCallback
import io.lorralor.sharedmodule.model.KmmSurveyQuestion

/**
 * What a survey row asks of its screen: the grid answer sheet and runtime permissions.
 */
interface OnCellListener {
    fun startGridAnswers(question: KmmSurveyQuestion, position: Int)

    fun onRequestPermissions(requestCode: Int, permissions: Array<String>, listener: baseSurveyCallback.onRequestPermissionsListener)
}
