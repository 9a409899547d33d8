package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * An interview (one-to-one or focus group) a participant is asked to: its times, statuses and who
 * must act next.
 */
@Serializable
data class KmmInterviewRequest(
    val interviewType: String? = null,
    val status: String? = null,
    val interviewSessionStatus: String? = null,
    val interviewSession: KmmInterviewSession? = null,
    val participantsStatus: Map<String, String>? = null,
    val participantsGivenRating: List<String>? = null,
    val noShowUserIds: List<String>? = null,
    val startTime: KmmParseDate? = null,
    val endTime: KmmParseDate? = null,
    val acceptDeadline: KmmParseDate? = null,
    val enableAcceptDeadline: Boolean = false,
    val actionBy: String? = null,
    val deviceType: String? = null
) : KmmParseObject()

/** The video session of an interview. */
@Serializable
data class KmmInterviewSession(val startTime: KmmParseDate? = null) : KmmParseObject()
