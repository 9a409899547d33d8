/*
 * Decides whether a participant may open a survey pack and checks whether survey questions hold
 * acceptable answers. canProceedToSurvey runs a fixed sequence of gates, and the first gate that
 * fails shows a toast and reports through onComplete. Its flags are: proceed or not, a second flag
 * set only by the choices that start the survey over, an optional section id to resume from, and
 * any caught error. The validation functions read the question list in
 * KmmSurveyDataManager.dataObjects and all defer to validateOnSurveyQuestion for the per-question
 * rules.
 */
package io.lorralor.sharedmodule.manager

import kotlinx.datetime.Clock
import io.lorralor.sharedmodule.model.KmmCampaignParticipant
import io.lorralor.sharedmodule.model.KmmMobileUX
import io.lorralor.sharedmodule.model.KmmSurveyPack
import io.lorralor.sharedmodule.model.KmmSurveyQuestion
import io.lorralor.sharedmodule.utils.KmmStrings
import io.lorralor.sharedmodule.utils.KmmUtility

object KmmSurveyValidationManager {

    /**
     * Each branch returns right after reporting, so onComplete is called once per check run. The
     * two alert branches call it later from the button callbacks, not before returning.
     */
    suspend fun canProceedToSurvey(platformContext : Any?,
                                   surveyPack: KmmSurveyPack?,
                                   backTo : List<String>?,
                                   participant: KmmCampaignParticipant?,
                                   testerSelection : Boolean,
                                   onComplete : (Boolean, Boolean, String?, Throwable?) -> Unit) {
        // Any exception from the checks is reported as (false, false, null, error).
        try {
            if (surveyPack == null || platformContext == null) {
                onComplete(false, false, null, null)
                return
            }
            val isSurveyExpired = KmmSurveyDataManager.checkSurveyExpired(surveyPack)
            if (isSurveyExpired) {
                KmmUtility.showToast(platformContext, KmmStrings.get(platformContext, "common_msg_survey_expired"), 2)
                onComplete(false, false, null, null)
                return
            }
            val campaignObject = KmmThinkerDataManager.getCampaignObject(participant?.objectId)
            val unfinishedPacks = KmmProfileSurveyManager.getUnfinishedRequiredProfilePacksFor(campaignObject)
            // Packs of type "profile" are exempt, so a participant can still open the required
            // profile packs. The check only runs when testerSelection is true.
            val shouldNoticeProfilePack = testerSelection && unfinishedPacks.isNotEmpty() && surveyPack.packType != "profile"
            if (shouldNoticeProfilePack) {
                KmmUtility.showToast(platformContext, KmmStrings.get(platformContext, "common_msg_profile_required_for_participation"), 3)
                onComplete(false, false, null, null)
                return
            }

            // A missing startAvailable counts as epoch 0, so it never blocks. Example:
            // startAvailable 2000 with now at 1500 blocks non-internal participants. A null
            // participant or an internal tester passes.
            if((surveyPack.startAvailable?.epoch ?: 0L) > Clock.System.now().epochSeconds){
                if(participant!=null && !participant.isInternalTester){
                    // The start time is formatted with this pattern and inserted into the
                    // localized message shown in the toast.
                    val availableDate = KmmUtility.getFormattedTimeStringFromKmmDate("dMMM EEE h:mm a", surveyPack.startAvailable) as String
                    val availableDateText = KmmStrings.format(platformContext, "survey_msg_complete_profile_survey_first", listOf(availableDate))
                    KmmUtility.showToast(platformContext, availableDateText, 3)
                    onComplete(false, false, null, null)
                    return
                }
            }
            // This applies only when backTo is non-empty and does not list this pack. Packs
            // unlocked by session time are then refused to everyone except internal testers and a
            // null participant.
            if(!backTo.isNullOrEmpty() &&
                !backTo.contains(surveyPack.objectId)){
                if(surveyPack.unlockBySessionTime &&
                    participant!=null && !participant.isInternalTester){
                    val text = KmmStrings.get(platformContext, "survey_msg_survey_will_be_available_session_time")
                    KmmUtility.showToast(platformContext, text, 3)
                    onComplete(false, false, null, null)
                    return
                }
            }
            // Only the first mobile UX entry of the participant is consulted. Its post survey
            // stays closed until at least one mobile UX task is recorded as complete.
            participant?.objectId?.let { participantId ->
                val currentTester = KmmThinkerDataManager.getParticipantDetail(participantId)
                val mobileUx : KmmMobileUX? = currentTester?.mobileUx?.getOrNull(0)

                if(mobileUx != null && surveyPack.objectId == mobileUx.postSurvey?.objectId){
                    val currentTester = KmmThinkerDataManager.getParticipantDetail(participantId)
                    val mobileUxComplete = currentTester?.mobileUxTaskComplete ?: emptyList()
                    if(mobileUxComplete.isEmpty()){
                        val text = KmmStrings.get(platformContext, "common_msg_please_complete_mobile_ux")
                        KmmUtility.showToast(platformContext, text, 3)
                        onComplete(false, false, null, null)
                        return
                    }
                }
            }
            // Sequence gate: the pack is blocked if any unexpired pack returned for the
            // participant starts strictly earlier. Example: this pack starts at 2000 and another
            // unexpired pack starts at 1000, so the pack is blocked unless ignoreSurveySequence is
            // set. The strict comparison keeps this pack itself, and packs with the same start,
            // from blocking.
            participant?.objectId?.let { participantId ->
                val surveyPacksOfTester = KmmThinkerDataManager.getSurveyItems(participantId, false)
                    .filter { !KmmSurveyDataManager.checkSurveyExpired(it) }
                if(surveyPacksOfTester.isNotEmpty()){
                    val packsOfCampaign = surveyPacksOfTester.filter { (it.startAvailable?.epoch ?: 0L) < (surveyPack.startAvailable?.epoch ?: 0L) }
                    if(packsOfCampaign.isNotEmpty()){
                        if(!surveyPack.ignoreSurveySequence) {
                            val text = KmmStrings.get(
                                platformContext,
                                "survey_warning_msg_not_completed_previous_survey"
                            )
                            KmmUtility.showToast(platformContext, text, 3)
                            onComplete(false, false, null, null)
                            return
                        }
                    }
                }
            }
            // For an already completed pack, blockRedo refuses outright. Otherwise the alert maps
            // cancel to (false, false) and confirm to (true, true).
            if (participant != null &&
                participant.surveyCompleted?.contains(surveyPack.objectId) == true) {
                if (surveyPack.blockRedo) {
                    val text = KmmStrings.get(platformContext,"common_msg_you_finished_survey_thank")
                    KmmUtility.showToast(platformContext, text, 3)
                    onComplete(false, false, null, null)
                    return
                } else {
                    val text = KmmStrings.get(platformContext, "android_survey_msg_already_completed_re_do")
                    KmmUtility.showAlert(platformContext,
                        null,
                        text,
                        KmmStrings.cancel(platformContext),
                        KmmStrings.confirm(platformContext),
                        null,
                        { onComplete(false, false, null, null) },
                        { onComplete(true, true, null, null) },
                        null)
                    // Returning here leaves the decision to the alert callbacks.
                    return
                }
            }
            participant?.objectId?.let { participantId ->
                try {
                    // Saved progress counts only when it is unfinished and names a next section.
                    // Continue passes that section id; start over reports (true, true) with no
                    // section.
                    val existingSurveyDataObject = KmmParseCloud.getSurveyPackCompletionObjectWithParticipant(surveyPack.objectId, participantId)
                    if (existingSurveyDataObject != null && !existingSurveyDataObject.isFinished && existingSurveyDataObject.nextSectionId != null) { // Unfinished Survey Exists
                        val textContinue = KmmStrings.get(platformContext, "common_text_continue")
                        val textRedo = KmmStrings.get(platformContext, "common_text_start_over")
                        KmmUtility.showAlert(platformContext,
                            KmmStrings.get(platformContext, "common_text_continue_questionmark"),
                            KmmStrings.get(platformContext, "survey_msg_progress_found"),
                            null,
                            textContinue,
                            textRedo,
                            null,
                            { onComplete(true, false, existingSurveyDataObject.nextSectionId, null) },
                            { onComplete(true, true, null, null) })
                        return
                    }
                } catch (e : Throwable) {
                    // a failed progress lookup still lets the survey start from the beginning
                }
            }
            // Every gate passed and no saved progress was offered, so the survey starts fresh.
            onComplete(true, false, null, null)
        } catch (e : Throwable) {
            onComplete(false, false, null, e)
        }
    }

    /**
     * Sets isInvalidQuestionCheckMode and leaves it set. Returns null when there are no data
     * objects, and skips non-question objects.
     */
    fun invalidQuestionObjects() : List<KmmSurveyQuestion>? {
        // The flag is set before filtering and is never reset here.
        KmmSurveyDataManager.isInvalidQuestionCheckMode = true
        // The result is null when dataObjects is null. Otherwise it holds only the question
        // objects that fail validateOnSurveyQuestion, in their original order.
        return KmmSurveyDataManager.dataObjects?.filter {
            if (it is KmmSurveyQuestion) {
                !validateOnSurveyQuestion(it)
            } else {
                false
            }
        }?.filterIsInstance<KmmSurveyQuestion>()
    }

    /**
     * Counts questions that currently pass. A required question must validate. An optional
     * question counts only when it has an answer that validates, so unanswered optional questions
     * add nothing even though validateOnSurveyQuestion calls them valid. Non-question objects are
     * ignored, and the result is 0 when dataObjects is null.
     */
    fun validAnswerObjectCount() : Int {
        return KmmSurveyDataManager.dataObjects?.filter {
            if (it is KmmSurveyQuestion) {
                var isValid = false
                if (it.isRequired) {
                    isValid = validateOnSurveyQuestion(it)
                } else {
                    if (hasAnswers(it)) {
                        isValid = validateOnSurveyQuestion(it)
                    }
                }
                isValid
            } else {
                false
            }
        }?.size ?: 0
    }

    /**
     * A grid question counts as answered as soon as gridAnswers is non-null. Otherwise at least
     * one answer must be a positive number, a non-blank string, or any other value, null included.
     * Example: [0, " "] gives false and [0, "a"] gives true.
     */
    private fun hasAnswers(question: KmmSurveyQuestion?): Boolean {
        question?.let {
            if (question.gridQuestions != null) {
                return question.gridAnswers != null
            }
            question.answers?.let { answers ->
                return answers.filter {
                    when (it) {
                        is Number -> {
                            it.toFloat() > 0F
                        }
                        is String -> {
                            it.isNotBlank()
                        }
                        else -> true
                    }
                }.isNotEmpty()
            } ?: return false
        } ?: return false
    }

    /**
     * The checks run in order: optional unanswered questions, grid questions, missing question
     * detail, empty answers, then the rules for each questionType. The first rule that decides
     * returns.
     */
    fun validateOnSurveyQuestion(it: KmmSurveyQuestion?): Boolean {
        if (it == null) return false
        if (!it.isRequired && !hasAnswers(it)) {   // Non-mandatory question w/o answer is valid
            return true
        }

        // Check grid questions validation
        it.gridQuestions?.let { gridQuestions ->
            // Check if all of grid questions are replied
            it.gridAnswers?.let { gridAnswers ->
                if (gridAnswers.size != gridQuestions.size) {
                    return false
                } else { // Check if any of given answer is blank or not
                    gridAnswers.forEach {
                        if (it.value.isEmpty()) {
                            return false
                        }
                    }
                }
            } ?: return false
            return true
        }

        // Without question detail the rules cannot be read, so the question is invalid.
        val question = it.question ?: return false;

        val answers = it.answers
        if (answers.isNullOrEmpty()) {
            // info questions don't need an answer
            return it.questionType == "info"
        }

        // With answers present and no type set, the question is valid.
        val questionType = it.questionType ?: return answers.isNotEmpty()

        when (questionType) {
            "openEnd" -> {
                // e-mail validation
                if (question.openEndRule?.keyboardType == "email" && answers.isNotEmpty()) {
                    answers.forEach {
                        if (!(it as? String).isNullOrBlank()) {
                            if (!KmmUtility.isValidEmail(it)) {
                                return false
                            }
                        }
                    }
                }
                // numeric range minimum
                question.openEndRule?.numericMin?.let { numericMin ->
                    val minimum = numericMin.toInt()
                    answers.forEach {
                        val answer = it as String
                        if (answer.isNotBlank()) {
                            val numericAnswer = answer.toIntOrNull()
                            if (numericAnswer != null && numericAnswer < minimum) {
                                return false
                            }
                        }
                    }
                }
                // numeric range maximum
                question.openEndRule?.numericMax?.let { numericMax ->
                    val maximum = numericMax.toInt()
                    answers.forEach {
                        val answer = it as String
                        if (answer.isNotBlank()) {
                            val numericAnswer = answer.toIntOrNull()
                            if (numericAnswer != null && numericAnswer > maximum) {
                                return false
                            }
                        }
                    }
                }

                // check if answers are distinct in case of allowDuplicate is false
                question.openEndRule?.let {
                    // Blank answers are dropped, and autocomplete answers are reduced to their
                    // key, before duplicates are counted. Example: ["a", "a", " "] fails.
                    if (it.allowDuplicate == false) {
                        // we need to take out blank answers
                        var validAnswers: List<Any?> = answers.filter {
                            !(it is String && it.isBlank())
                        }

                        // we need to take out specific ids and names if this is an auto complete question
                        if (question.shouldShowAutoCompleteDropdown()) {
                            validAnswers = validAnswers.map {
                                KmmSurveyDataManager.getKeyOnlyValueFromAutocompleteAnswer(it as String)
                            }
                        }

                        if (validAnswers.size != validAnswers.distinct().size) {
                            return false
                        }
                    }
                }

                // check minShortFormCount for open ended block
                question.openEndRule?.let {
                    // When minShortFormCount is set it decides the result directly, so
                    // shortFormCount and the final non-blank check are never reached. Example: a
                    // minimum of 2 with ["x", "", ""] gives 1 < 2, which fails.
                    it.minShortFormCount?.let { minShortFormCount ->
                        val validateCheckAnswers = answers.filter { !(it as String).isBlank() }
                        return validateCheckAnswers.size >= minShortFormCount.toInt()
                    }
                }

                // check shortFormCount for open ended block
                question.openEndRule?.let {
                    // shortFormCount applies the same threshold, but only when minShortFormCount
                    // is absent.
                    it.shortFormCount?.let { shortFormCount ->
                        val validateCheckAnswers = answers.filter { !(it as String).isBlank() }
                        return validateCheckAnswers.size >= shortFormCount.toInt()
                    }
                }

                // With no count rule, at least one non-blank answer is required.
                answers.forEach {
                    if ((it as String).isNotBlank()) {
                        return true
                    }
                }
                return false
            }
            "multipleChoice" -> {

                // Picking the none-of-the-above option satisfies the question even when an "at
                // least" rule would otherwise fail.
                question.multipleChoiceRule?.localizedNoneOfAbove_2?.let {
                    if (answers.contains(it)) {
                        return true
                    }
                }

                // The "at least" entry sets the minimum number of selections, for example 2
                // selections with at least 3 fails.
                question.multipleChoiceRule?.selectionRule?.get("at least")?.let {
                    return answers.size >= it
                }

                return answers.isNotEmpty()
            }
            "rankOrder" -> {
                // A partial-rank question passes only with at least partialRankMin ranked items.
                // Without partialRankMin it fails here.
                if (question.rankOrderRule?.allowPartialRank == true) {
                    question.rankOrderRule?.partialRankMin?.let {
                        return answers.size >= it.toInt()
                    }

                    if (it.questionType == "info") {
                        return true
                    }

                    return false
                } else {
                    // A full ranking needs as many answers as there are choices, so no choices
                    // means any answer passes.
                    return answers.size >= (question.choices?.size ?: 0)
                }
            }
            "fillBlank" -> {
                // The "value" of each answer map is summed. Only Int and Float values count, and
                // any other numeric type adds 0.
                var checkedSum = 0F
                answers.forEach {
                    it as Map<*, *>
                    it["value"]?.let {
                        checkedSum += when(it) {
                            is Int -> it.toFloat()
                            is Float -> it
                            else -> 0F
                        }
                    }
                }

                question.fillBlankRule?.totalNumber?.let {
                    // return true if the total number is not positive, else check the sum is as same as total number
                    val totalNumber = it.toFloat()
                    // A positive total must be matched exactly. Example: a total of 100 passes
                    // with 60 and 40 but fails with 60 and 30.
                    return if (totalNumber > 0F) totalNumber == checkedSum else true
                }
                return true
            }
            else -> {
                // Other question types pass once they have any answer.
                return answers.isNotEmpty()
            }
        }
    }
}
