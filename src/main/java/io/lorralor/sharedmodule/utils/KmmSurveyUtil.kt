/*
 * Builds the instruction line shown with a survey question. It picks the text by questionType and
 * then by that question's rule fields, such as selection limits, short-form counts, numeric
 * bounds, recording length or rank bounds. It also reports whether the current section in
 * KmmSurveyDataManager has anything to display. All text goes through KmmStrings, so a missing
 * resource appears as its key name, and an unknown question type yields "".
 */
package io.lorralor.sharedmodule.utils

import io.lorralor.sharedmodule.manager.KmmSurveyDataManager
import io.lorralor.sharedmodule.model.KmmSurveyQuestion

object KmmSurveyUtil {
    /**
     * A null section gives false. Otherwise the result is true when the title or description is
     * non-empty and not the literal text "null", or when either attachment URL is set.
     */
    fun hasSectionInfo() : Boolean {
        KmmSurveyDataManager.section?.let {
            return it.title.run { !isNullOrEmpty() && this != "null" }
                    || it.desc.run { !isNullOrEmpty() && this != "null" }
                    || (it.attachedImageURL != null || it.attachedVideoURL != null)
        } ?: return false
    }

    fun getGuideDescription(appContext: Any?, attendSurvey: KmmSurveyQuestion?): String {
        // attendSurvey must not be null; the !! throws before any type is checked.
        return when (attendSurvey!!.questionType) {
            "multipleChoice" -> {
                if(attendSurvey.question?.multipleChoiceRule?.allowMultipleSelection == true) {
                    val minMax = attendSurvey.question.multipleChoiceRule.selectionRule
                    print(minMax)
                    val desc = if (minMax != null) {
                        // Missing "at least" or "up to" entries count as 0, which selects the
                        // generic all-that-apply text. For example, at least 2 and up to 2 gives
                        // the exact-count text with "2", and 1 and 3 gives the range text, while
                        // at least 2 with no "up to" falls back.
                        val min = minMax["at least"] ?: 0
                        val max = minMax["up to"] ?: 0
                        if (min > 0 && max > 0) {
                            if (min == max) KmmStrings.format(appContext, "android_msg_select_exact_num_answers", listOf(min.toString()))
                            else KmmStrings.format(appContext, "android_msg_select_atleast_upto_answers", listOf(min.toString(), max.toString()))
                        } else KmmStrings.get(appContext,"common_msg_select_all_that_apply")
                    } else { KmmStrings.get(appContext,"common_msg_select_all_that_apply") }
                    print(desc)
                    desc
                } else KmmStrings.get(appContext,"common_text_select_one_answer")
            }
            "likert" -> KmmStrings.get(appContext,"common_msg_tap_to_select")
            "smiley" -> KmmStrings.get(appContext,"common_msg_tap_to_select")
            "range" -> KmmStrings.get(appContext,"common_msg_move_head_to_rate")
            "imageUpload" -> KmmStrings.get(appContext,"common_msg_upload_from_device")
            "fillBlank" -> {
                // For a decimal answer type the total is shown as a double, so 100 becomes
                // "100.0"; for other types it is shown as an integer. A missing total shows 0.
                if (attendSurvey.question?.fillBlankRule?.answerType == "decimal") KmmStrings.format(appContext,"common_aos_msg_constant_sum", listOf((attendSurvey.question.fillBlankRule.totalNumber?.toDouble() ?: 0.0).toString()))
                else KmmStrings.format(appContext,"common_aos_msg_constant_sum", listOf((attendSurvey.question?.fillBlankRule?.totalNumber?.toInt() ?: 0).toString()))
            }
            "openEnd" -> {
                // Only short-form open-end rules produce a specific text; a long-form or missing
                // rule leaves null and falls to the generic type-your-answer text.
                val ruleDesc = attendSurvey.question?.openEndRule?.takeIf { it.isShortForm }?.let {
                    val min = it.minShortFormCount ?: 0
                    val max = it.maxShortFormCount ?: 0
                    val numericMax = it.numericMax
                    val numericMin = it.numericMin
                    val keyboardType = it.keyboardType

                    var desc = ""
                    // This branch applies when exactly one answer is expected: a numeric range
                    // takes priority when both bounds exist, then the email hint, then the plain
                    // single-line text.
                    if (min == 1 && max == 1) {
                        desc = if (numericMax != null && numericMin != null) {
                            KmmStrings.format(appContext,"android_msg_single_line_answer_number_between", listOf(numericMin.toString(), numericMax.toString()))
                        } else if (keyboardType == "email") {
                            KmmStrings.get(appContext,"common_msg_enter_valid_email")
                        } else {
                            KmmStrings.get(appContext,"common_msg_single_line_answer")
                        }
                    } else {
                        // For multiple answers, numeric bounds still win. Otherwise min above 1
                        // asks for at least min answers, e.g. min 3 shows "3", and min 0 or 1 asks
                        // for at least one; the email keyboard replaces either count text.
                        if (numericMax != null && numericMin != null) {
                            desc = KmmStrings.format(appContext,"android_msg_single_line_answers_numbers_between", listOf(numericMin.toString(), numericMax.toString()))
                        } else if (min > 1) {
                            desc = if (keyboardType == "email") {
                                KmmStrings.get(appContext,"common_msg_enter_valid_email")
                            } else {
                                KmmStrings.format(appContext,"android_msg_enter_at_least_answers", listOf(min.toString()))
                            }
                        } else {
                            desc = if (keyboardType == "email") {
                                KmmStrings.get(appContext,"common_msg_enter_valid_email")
                            } else {
                                KmmStrings.format(appContext,"android_msg_enter_at_least_answer", listOf(1.toString()))
                            }
                        }
                    }
                    // The no-duplicates line is appended only when more than one answer can be
                    // given, e.g. max 3 with allowDuplicate false.
                    if (!it.allowDuplicate && max > 1)
                        desc += "\n" + KmmStrings.get(appContext,"common_msg_no_duplicate_allowed")

                    return@let desc
                }
                ruleDesc ?: KmmStrings.get(appContext,"common_msg_type_your_answer")
            }
            "grid" -> if (attendSurvey.gridRule?.allowMultipleSelection == true) KmmStrings.get(appContext,"common_msg_select_all_per_row") else KmmStrings.get(appContext,"common_msg_select_1_per_row")
            "video" -> {
                // The recording length is shown as a whole number; a missing rule or length shows
                // "30".
                attendSurvey.question?.recordingRule?.length?.let {
                    KmmStrings.format(appContext,"common_msg_video_record_response", listOf(it.toInt().toString()))
                } ?: KmmStrings.format(appContext,"common_msg_video_record_response", listOf("30"))
            }
            "voice" -> {
                attendSurvey.question?.recordingRule?.length?.let {
                    KmmStrings.format(appContext,"common_msg_audio_record_response", listOf(it.toInt().toString()))
                } ?: KmmStrings.format(appContext,"common_msg_audio_record_response", listOf("30"))
            }
            "rankOrder", "imageRankOrder" -> {
                // Both partial bounds are needed for a count text: different values give the range
                // text, e.g. 2 and 4, and equal values give the exact text. Otherwise the rule
                // yields the tap-in-order text.
                val ruleDesc = attendSurvey.question?.rankOrderRule?.let {
                    val partialMax = it.partialRankMax
                    val partialMin = it.partialRankMin
                    if (partialMax != null && partialMin != null) {
                        if (partialMax != partialMin)
                            return@let KmmStrings.format(appContext,"android_msg_rank_atleast_upto", listOf(partialMin.toString(), partialMax.toString()))
                        else
                            return@let KmmStrings.format(appContext,"android_msg_rank_exact_num", listOf(partialMax.toString()))
                    }
                    return@let KmmStrings.get(appContext,"common_msg_tap_in_order")
                }
                // A missing rank-order rule gives the same tap-in-order text as a rule without
                // both bounds.
                ruleDesc ?: KmmStrings.get(appContext,"common_msg_tap_in_order")
            }
            else -> ""
        }
    }
}
