/*
 * Works out one participant's KmmInterviewStatus from an interview request, then turns that status
 * into a group, yes/no flags, a string code and a map of screen content keys. parseInterviewStatus
 * is the entry point. It reads the request's status strings and session state and compares its
 * epoch-second times with the system clock, so the same request can give a different status as
 * time passes. The other public methods take only that status; contentsForInterviewStatus also
 * reads the request's device and interview type. Each content call fills a new map, ends in
 * putBottomContent and uses the companion constants as keys; no state is kept between calls.
 */
package io.lorralor.sharedmodule

import kotlinx.datetime.Clock
import io.lorralor.sharedmodule.enum_.KmmInterviewStatus
import io.lorralor.sharedmodule.enum_.KmmInterviewStatusType
import io.lorralor.sharedmodule.model.KmmInterviewRequest

/**
 * Has no fields. Results depend only on the arguments, the system clock and Platform.
 */
class KmmInterviewParser {

    /**
     * Branches first on interviewType. Only the exact string "focus group" takes the
     * per-participant path, which is keyed by interviewId. Any other value, null included, takes
     * the path keyed by the request-level status. Thresholds are written as 60*n seconds: 10, 15,
     * 30 and 60 minutes.
     */
    fun parseInterviewStatus(interviewRequest: KmmInterviewRequest?, interviewId: String?, userId: String): KmmInterviewStatus {
        // A null request gives INTERVIEW_UNKNOWN_STATUS. interviewStatusGroup maps that to the
        // expired group, localizedStringCodeForInterview returns null for it, and
        // contentsForInterviewStatus sends it to its fallback branch.
        interviewRequest ?: return KmmInterviewStatus.INTERVIEW_UNKNOWN_STATUS

        // A null no-show list counts as the user having attended.
        val isNoShow = interviewRequest.noShowUserIds?.contains(userId) ?: false
        // Checks interviewId, not userId, against the rated list. A null list counts as unrated.
        val isUnratedForUser = !(interviewRequest.participantsGivenRating?.contains(interviewId) ?: false)

        // A missing start or end time becomes 0, so every "time + margin < now" check passes. For
        // example, a null endTime gives 0 + 3600 < now, which is past or expired.
        val startTime = interviewRequest.startTime?.epoch ?: 0L
        val endingTime = interviewRequest.endTime?.epoch ?: 0L
        // Left nullable. The deadline rule applies only when a deadline exists and
        // enableAcceptDeadline is true.
        val acceptDeadline = interviewRequest.acceptDeadline?.epoch
        val enableAcceptDeadline = interviewRequest.enableAcceptDeadline
        // Whole seconds, the same unit as the request epochs.
        val currentTime = Clock.System.now().epochSeconds


        return when (interviewRequest.interviewType) {
            "focus group" ->
            {   // focus group case
                when {
                    // A request-level cancellation overrides the participant's own status. A null
                    // session status gives expired; any session status gives past.
                    interviewRequest.status == "businessCancelled" ->
                        if (interviewRequest.interviewSessionStatus == null) KmmInterviewStatus.INTERVIEW_EXPIRED else KmmInterviewStatus.INTERVIEW_PAST
                    else -> {
                        // A null interviewId gives expired, as does a missing participantsStatus
                        // entry for that id.
                        interviewId?.let {
                            val status = interviewRequest.participantsStatus?.get(interviewId)
                            if (status != null) {
                                when (status) {
                                    "businessCancelled" -> KmmInterviewStatus.INTERVIEW_EXPIRED
                                    "confirmed" ->
                                        when (interviewRequest.interviewSessionStatus) {
                                            "explicitly ended by business", "ended" ->
                                                when {
                                                    // No-show wins over rating. After that, a rated
                                                    // participant is past. An unrated one is unrated
                                                    // only if the session exists and has a start time; a
                                                    // session without a start time gives past, and no
                                                    // session at all gives expired.
                                                    isNoShow -> KmmInterviewStatus.INTERVIEW_EXPIRED
                                                    !isUnratedForUser -> KmmInterviewStatus.INTERVIEW_PAST
                                                    else -> interviewRequest.interviewSession?.let { if (it.startTime == null) KmmInterviewStatus.INTERVIEW_PAST else KmmInterviewStatus.INTERVIEW_UNRATED } ?: KmmInterviewStatus.INTERVIEW_EXPIRED
                                                }
                                            else -> when {
                                                isNoShow -> KmmInterviewStatus.INTERVIEW_EXPIRED
                                                // The focus group keeps a one-hour grace after the
                                                // end and then reports past. For example, with end =
                                                // 10000, the result becomes past once now exceeds
                                                // 13600.
                                                endingTime + 60*60 < currentTime -> KmmInterviewStatus.INTERVIEW_PAST
                                                // Joinable from 10 minutes before the start. For
                                                // example, with start = 1000 and now = 500, the
                                                // check 1000 < 1100 holds, so the status is join.
                                                startTime < currentTime + 60*10 -> KmmInterviewStatus.INTERVIEW_UPCOMING_JOIN_INTERVIEW
                                                else -> KmmInterviewStatus.INTERVIEW_UPCOMING
                                            }
                                        }
                                    "asked" ->
                                        when {
                                            (acceptDeadline != null && acceptDeadline < currentTime && enableAcceptDeadline) -> KmmInterviewStatus.INTERVIEW_EXPIRED
                                            (startTime + 60*15 < currentTime) -> KmmInterviewStatus.INTERVIEW_EXPIRED
                                            else -> KmmInterviewStatus.INTERVIEW_UPCOMING_NEED_ACCEPT
                                        }
                                    "declined" -> KmmInterviewStatus.INTERVIEW_EXPIRED
                                    "confirmRevision" ->
                                        when {
                                            // Unlike "asked", this ignores acceptDeadline and
                                            // expires 15 minutes after the start time.
                                            startTime + 60*15 < currentTime -> KmmInterviewStatus.INTERVIEW_EXPIRED
                                            else -> KmmInterviewStatus.INTERVIEW_UPCOMING_NEGOTIATION_NEED_ACCEPT
                                        }
                                    else -> KmmInterviewStatus.INTERVIEW_EXPIRED
                                }
                            } else KmmInterviewStatus.INTERVIEW_EXPIRED
                        } ?: KmmInterviewStatus.INTERVIEW_EXPIRED
                    }
                }
            }
            else -> // interview case
                when (interviewRequest.status) {
                    "businessCancelled" ->
                        when (interviewRequest.interviewSessionStatus) {
                            "explicitly ended by business", "ended" ->
                                when {
                                    // Only a cancelled request whose session ended can reach past
                                    // or unrated. The unrated rule matches the focus group's,
                                    // including its check of the session's start time.
                                    isNoShow -> KmmInterviewStatus.INTERVIEW_EXPIRED
                                    !isUnratedForUser -> KmmInterviewStatus.INTERVIEW_PAST
                                    else -> interviewRequest.interviewSession?.let { if (it.startTime == null) KmmInterviewStatus.INTERVIEW_PAST else KmmInterviewStatus.INTERVIEW_UNRATED } ?: KmmInterviewStatus.INTERVIEW_EXPIRED
                                }
                            else -> KmmInterviewStatus.INTERVIEW_EXPIRED
                        }
                    "negotiating" ->
                        when {
                            // Expires one hour after the end. actionBy must be exactly "biz" to
                            // give waiting for confirmation; any other value, null included, gives
                            // need accept.
                            endingTime + 60*60 < currentTime -> KmmInterviewStatus.INTERVIEW_EXPIRED
                            interviewRequest.actionBy == "biz" -> KmmInterviewStatus.INTERVIEW_UPCOMING_WAITING_FOR_CONFIRMATION
                            else -> KmmInterviewStatus.INTERVIEW_UPCOMING_NEGOTIATION_NEED_ACCEPT
                        }
                    "customerCancelled" -> KmmInterviewStatus.INTERVIEW_EXPIRED
                    "confirmed" ->
                        when (interviewRequest.interviewSessionStatus) {
                            "explicitly ended by business", "ended", "explicitly ended by customer" ->
                                when {
                                    // Also accepts "explicitly ended by customer". Unrated here
                                    // does not look at interviewSession.
                                    isNoShow -> KmmInterviewStatus.INTERVIEW_EXPIRED
                                    !isUnratedForUser -> KmmInterviewStatus.INTERVIEW_PAST
                                    else -> KmmInterviewStatus.INTERVIEW_UNRATED
                                }
                            else -> when {
                                // Grace here is 30 minutes and leads to expired, where the focus
                                // group gets 60 minutes and leads to past. This check comes before
                                // the join check, so a missing endTime gives expired even when the
                                // start is near.
                                endingTime + 60*30 < currentTime -> KmmInterviewStatus.INTERVIEW_EXPIRED
                                startTime < currentTime + 60*10 -> KmmInterviewStatus.INTERVIEW_UPCOMING_JOIN_INTERVIEW
                                else -> KmmInterviewStatus.INTERVIEW_UPCOMING
                            }
                        }
                    "asked" ->
                        when {
                            (acceptDeadline != null && acceptDeadline < currentTime && enableAcceptDeadline) -> KmmInterviewStatus.INTERVIEW_EXPIRED
                            (startTime + 60*15 < currentTime) -> KmmInterviewStatus.INTERVIEW_EXPIRED
                            else -> KmmInterviewStatus.INTERVIEW_UPCOMING_NEED_ACCEPT
                        }
                    "confirmRevision" ->
                        when {
                            // Uses the same rules as "negotiating". Any status not matched below,
                            // null included, gives past.
                            endingTime + 60*60 < currentTime -> KmmInterviewStatus.INTERVIEW_EXPIRED
                            interviewRequest.actionBy == "biz" -> KmmInterviewStatus.INTERVIEW_UPCOMING_WAITING_FOR_CONFIRMATION
                            else -> KmmInterviewStatus.INTERVIEW_UPCOMING_NEGOTIATION_NEED_ACCEPT
                        }
                else -> KmmInterviewStatus.INTERVIEW_PAST
            }
        }
    }

    /**
     * All five upcoming variants share one group. The else branch catches INTERVIEW_UNKNOWN_STATUS
     * and any other constant not listed, and maps them to the expired group.
     */
    fun interviewStatusGroup(interviewStatus: KmmInterviewStatus): KmmInterviewStatusType {
        return when (interviewStatus) {
            KmmInterviewStatus.INTERVIEW_UPCOMING, KmmInterviewStatus.INTERVIEW_UPCOMING_WAITING_FOR_CONFIRMATION,
            KmmInterviewStatus.INTERVIEW_UPCOMING_NEED_ACCEPT, KmmInterviewStatus.INTERVIEW_UPCOMING_NEGOTIATION_NEED_ACCEPT,
            KmmInterviewStatus.INTERVIEW_UPCOMING_JOIN_INTERVIEW -> KmmInterviewStatusType.INTERVIEW_UPCOMING
            KmmInterviewStatus.INTERVIEW_UNRATED -> KmmInterviewStatusType.INTERVIEW_UNRATED
            KmmInterviewStatus.INTERVIEW_EXPIRED -> KmmInterviewStatusType.INTERVIEW_EXPIRED
            KmmInterviewStatus.INTERVIEW_PAST -> KmmInterviewStatusType.INTERVIEW_PAST
            else -> KmmInterviewStatusType.INTERVIEW_EXPIRED
        }
    }

    /**
     * WAITING_FOR_CONFIRMATION and plain INTERVIEW_UPCOMING belong to the upcoming group but are
     * not counted as needing action.
     */
    fun isActionRequiredInterview(interviewStatus: KmmInterviewStatus): Boolean {
        return listOf(KmmInterviewStatus.INTERVIEW_UPCOMING_JOIN_INTERVIEW,
                KmmInterviewStatus.INTERVIEW_UPCOMING_NEED_ACCEPT,
                KmmInterviewStatus.INTERVIEW_UPCOMING_NEGOTIATION_NEED_ACCEPT)
                .contains(interviewStatus)
    }

    /**
     * True only for INTERVIEW_UNRATED, the one status that maps to the unrated group.
     */
    fun isUnratedInterview(interviewStatus: KmmInterviewStatus): Boolean {
        return interviewStatus == KmmInterviewStatus.INTERVIEW_UNRATED
    }

    /**
     * Lists the same five statuses that interviewStatusGroup puts in the upcoming group. Keep the
     * two in step.
     */
    fun isUpcomingInterview(interviewStatus: KmmInterviewStatus): Boolean {
        return listOf(
            KmmInterviewStatus.INTERVIEW_UPCOMING_WAITING_FOR_CONFIRMATION,
            KmmInterviewStatus.INTERVIEW_UPCOMING_JOIN_INTERVIEW,
            KmmInterviewStatus.INTERVIEW_UPCOMING_NEGOTIATION_NEED_ACCEPT,
            KmmInterviewStatus.INTERVIEW_UPCOMING_NEED_ACCEPT,
            KmmInterviewStatus.INTERVIEW_UPCOMING).contains(interviewStatus)
    }

    /**
     * Returns a localization key, not display text. Unlisted statuses such as
     * INTERVIEW_UNKNOWN_STATUS give null, which callers must handle.
     */
    fun localizedStringCodeForInterview(interviewStatus: KmmInterviewStatus): String? {
        return when (interviewStatus) {
            // Upcoming and waiting for confirmation share one label. Only NEED_ACCEPT and
            // NEGOTIATION_NEED_ACCEPT get the action-required label.
            KmmInterviewStatus.INTERVIEW_UPCOMING, KmmInterviewStatus.INTERVIEW_UPCOMING_WAITING_FOR_CONFIRMATION ->
                "common_text_upcoming"
            KmmInterviewStatus.INTERVIEW_UPCOMING_NEED_ACCEPT, KmmInterviewStatus.INTERVIEW_UPCOMING_NEGOTIATION_NEED_ACCEPT ->
                "common_text_action_required"
            KmmInterviewStatus.INTERVIEW_UNRATED ->
                "common_text_rate_your_experience"
            KmmInterviewStatus.INTERVIEW_UPCOMING_JOIN_INTERVIEW ->
                "common_text_join_interview_now"
            KmmInterviewStatus.INTERVIEW_EXPIRED ->
                "common_text_expired"
            KmmInterviewStatus.INTERVIEW_PAST ->
                "common_text_finished"
            else -> null
        }
    }

    /**
     * INTERVIEW_UPCOMING_NEED_ACCEPT returns false here, even though isUpcomingInterview counts it
     * as upcoming.
     */
    fun shouldShowCameraPreviewOnInterview(status: KmmInterviewStatus): Boolean {
        return when (status) {
            KmmInterviewStatus.INTERVIEW_UPCOMING,
            KmmInterviewStatus.INTERVIEW_UPCOMING_WAITING_FOR_CONFIRMATION,
            KmmInterviewStatus.INTERVIEW_UPCOMING_NEGOTIATION_NEED_ACCEPT,
            KmmInterviewStatus.INTERVIEW_UPCOMING_JOIN_INTERVIEW -> true
            else -> false
        }
    }

    /**
     * A null request makes deviceType and interviewType null, which rules out the desktop and
     * focus group variants. A null status goes to the fallback branch. Each action value is a map
     * with title, enabled, bgColor and textColor.
     */
    fun contentsForInterviewStatus(interviewRequest: KmmInterviewRequest?, interviewStatus: KmmInterviewStatus?): HashMap<String, Any> {
        val map = hashMapOf<String, Any>()
        val deviceType = interviewRequest?.deviceType
        val interviewType = interviewRequest?.interviewType

        when (interviewStatus) {
            KmmInterviewStatus.INTERVIEW_UPCOMING_WAITING_FOR_CONFIRMATION -> {
                map[KEY_ACTION_STRING] = "common_msg_waiting_for_reschedule_request"
                map[KEY_FIRST_ACTION] = mapOf("title" to "common_text_reschedule", "enabled" to true, "bgColor" to "baseTextColor", "textColor" to "reverseTextColor")
                // The reject flag is set only in branches that call putBottomContent with isActive
                // true. The unrated, expired and past branches never set it.
                map[KEY_HAS_REJECT_ACTION] = true
                // Active bottom section with the precall test offered.
                putBottomContent(map, true, true)
            }
            KmmInterviewStatus.INTERVIEW_UPCOMING_NEED_ACCEPT -> {
                // Focus group invites get no reschedule first action. They keep only the accept
                // button in the second action slot.
                if (interviewType == "focus group") {
                    map[KEY_ACTION_STRING] = "common_msg_invited_to_focus_group"
                } else {
                    map[KEY_ACTION_STRING] = "common_msg_invited_to_interview"
                    map[KEY_FIRST_ACTION] = mapOf("title" to "common_text_reschedule", "enabled" to true, "bgColor" to "baseTextColor", "textColor" to "reverseTextColor")
                }
                map[KEY_SECOND_ACTION] = mapOf("title" to "common_text_accept", "enabled" to true, "bgColor" to "primaryColor", "textColor" to "whiteColor")
                map[KEY_HAS_REJECT_ACTION] = true
                putBottomContent(map, true, false)
            }
            KmmInterviewStatus.INTERVIEW_UPCOMING_NEGOTIATION_NEED_ACCEPT -> {
                map[KEY_ACTION_STRING] = "common_msg_confirm_revised_schedule"
                // A null, empty or non-focus-group type gets the reschedule action, so only "focus
                // group" omits it.
                if (interviewType.isNullOrEmpty() || (interviewType != "focus group")) {
                    map[KEY_FIRST_ACTION] = mapOf("title" to "common_text_reschedule", "enabled" to true, "bgColor" to "baseTextColor", "textColor" to "reverseTextColor")
                }
                map[KEY_SECOND_ACTION] = mapOf("title" to "common_text_accept", "enabled" to true, "bgColor" to "primaryColor", "textColor" to "whiteColor")
                map[KEY_HAS_REJECT_ACTION] = true
                putBottomContent(map, true, true)
            }
            KmmInterviewStatus.INTERVIEW_UPCOMING_JOIN_INTERVIEW -> {
                // The desktop message replaces the join-now message. The join action is added
                // whatever the device type.
                if (deviceType == "desktop") map[KEY_ACTION_STRING] = "common_msg_join_interview_using_desktop"
                else map[KEY_ACTION_STRING] = "common_msg_you_can_join_interview_now"
                map[KEY_FIRST_ACTION] = mapOf("title" to "common_text_join_interview", "enabled" to true, "bgColor" to "primaryColor", "textColor" to "whiteColor")
                putBottomContent(map, true, false)
            }
            KmmInterviewStatus.INTERVIEW_UPCOMING -> {
                if (deviceType == "desktop") {
                    map[KEY_ACTION_STRING] = "common_msg_join_interview_using_desktop"
                } else {
                    map[KEY_ACTION_STRING] = "common_msg_waiting_for_interview_start"
                }
                // The title comes from Platform.getOSPrefix instead of a fixed key. enabled is
                // false, so the button is shown disabled.
                map[KEY_FIRST_ACTION] = mapOf("title" to Platform.getOSPrefix("text_starts_in"), "enabled" to false, "bgColor" to "base2GrayColor", "textColor" to "baseTextColor")
                map[KEY_HAS_REJECT_ACTION] = true
                // Unlike the join branch, this one still offers rejection and the precall test.
                putBottomContent(map, true, true)
            }
            KmmInterviewStatus.INTERVIEW_UNRATED -> {
                map[KEY_ACTION_STRING] = "common_msg_interview_ended"
                map[KEY_FIRST_ACTION] = mapOf("title" to "common_text_rate_your_experience", "enabled" to true, "bgColor" to "baseTextColor", "textColor" to "reverseTextColor")
                // Inactive bottom section: only the project details entry.
                putBottomContent(map, false, false)
            }
            KmmInterviewStatus.INTERVIEW_EXPIRED -> {
                map[KEY_ACTION_STRING] = "common_msg_interview_invitation_expired"
                // Expired and past have no action buttons, only a message and the inactive bottom
                // section.
                putBottomContent(map, false, false)
            }
            KmmInterviewStatus.INTERVIEW_PAST -> {
                map[KEY_ACTION_STRING] = "common_msg_interview_ended"
                putBottomContent(map, false, false)
            }
            else -> {
                // Used for INTERVIEW_UNKNOWN_STATUS and a null status. It offers schedule
                // selection, rejection and an active bottom section without the precall test.
                map[KEY_ACTION_STRING] = "common_msg_invited_to_interview"
                map[KEY_FIRST_ACTION] = mapOf("title" to "common_text_select_schedule", "enabled" to true, "bgColor" to "primaryColor", "textColor" to "whiteColor")
                map[KEY_HAS_REJECT_ACTION] = true
                putBottomContent(map, true, false)
            }
        }
        return map
    }

    /**
     * With isActive true, the layout depends on the platform. Android fills slots 1 and 2 and
     * ignores showPrecallTest. Other platforms put the precall test in slot 1 only when
     * showPrecallTest is true, and always fill slots 2 and 3, so slot 1 may be missing. With
     * isActive false, only the title and slot 1 are written.
     */
    private fun putBottomContent(map: HashMap<String, Any>, isActive: Boolean, showPrecallTest: Boolean) {
        if (isActive) {
            map[KEY_BOTTOM_TITLE] = "common_msg_get_ready_for_video_interview"
            // On Android, the how-to entry moves to slot 1 and project details to slot 2, and no
            // third slot is written.
            if (Platform.isAndroid()) {
                map[KEY_BOTTOM_DESC1] = "common_msg_how_to_interview"
                map[KEY_BOTTOM_FIRST_ACTION] = "common_text_how_to_interview"
                map[KEY_BOTTOM_DESC2] = "common_msg_check_project_details"
                map[KEY_BOTTOM_SECOND_ACTION] = "common_text_check_project_details"
            } else {
                if (showPrecallTest) {
                    map[KEY_BOTTOM_DESC1] = "common_msg_check_camera_mic_pre_call"
                    map[KEY_BOTTOM_FIRST_ACTION] = "common_text_start_precall_test"
                }
                map[KEY_BOTTOM_DESC2] = "common_msg_how_to_interview"
                map[KEY_BOTTOM_SECOND_ACTION] = "common_text_how_to_interview"
                map[KEY_BOTTOM_DESC3] = "common_msg_check_project_details"
                map[KEY_BOTTOM_THIRD_ACTION] = "common_text_check_project_details"
            }
        } else {
            // The inactive title reuses the project details action key.
            map[KEY_BOTTOM_TITLE] = "common_text_check_project_details"
            map[KEY_BOTTOM_DESC1] = "common_msg_check_project_details"
            map[KEY_BOTTOM_FIRST_ACTION] = "common_text_check_project_details"
        }
    }

    /**
     * These keys are the contract with whatever reads the content map. Renaming a value changes
     * what readers must look up.
     */
    companion object {
        const val KEY_ACTION_STRING = "actionString"

        const val KEY_BOTTOM_TITLE = "bottomTitle"
        const val KEY_BOTTOM_DESC1 = "bottomDesc1"
        const val KEY_BOTTOM_DESC2 = "bottomDesc2"
        const val KEY_BOTTOM_DESC3 = "bottomDesc3"
        const val KEY_BOTTOM_FIRST_ACTION = "bottomFirstAction"
        const val KEY_BOTTOM_SECOND_ACTION = "bottomSecondAction"
        const val KEY_BOTTOM_THIRD_ACTION = "bottomThirdAction"

        const val KEY_FIRST_ACTION = "firstAction"
        const val KEY_SECOND_ACTION = "secondAction"
        const val KEY_HAS_REJECT_ACTION = "hasRejectAction"

        /**
         * Parallel lists with five entries each, matched by index. For example, index 0 pairs
         * "ScheduleNotWork" with "common_msg_interview_decline_schedule". Adding or reordering a
         * reason means changing both lists at the same position.
         */
        val declineReasonKeys = listOf("ScheduleNotWork", "CompensationNotEnough", "FaceShows", "LongSession", "Other")
        val declineReasonLocalizedKeys = listOf("common_msg_interview_decline_schedule", "common_msg_interview_decline_compensation", "common_msg_interview_decline_face", "common_msg_interview_decline_long", "common_msg_interview_decline_other")
        /**
         * The slot-mismatch reason is kept out of the lists above, as its own key and localized
         * key pair.
         */
        const val slotNotMatchingKey = "NotAvailableSlot"
        const val slotNotMatchingLocalizedKey = "common_msg_interview_decline_slot"
    }
}
