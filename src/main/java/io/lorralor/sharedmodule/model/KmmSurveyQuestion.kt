package io.lorralor.sharedmodule.model

/**
 * One question as a survey screen shows it: the question, its type, whether it must be answered,
 * the rows of a grid question, and the answers given so far (texts, numbers or, for fill-blank,
 * maps with a "value"; a grid's per row).
 */
class KmmSurveyQuestion(
    val question: KmmQuestion? = null,
    val questionType: String? = null,
    val isRequired: Boolean = false,
    val gridQuestions: List<KmmQuestion>? = null,
    val gridRule: KmmGridRule? = null
) {
    var answers: List<Any?>? = null
    var gridAnswers: Map<String, List<String>>? = null
    var localImages: List<Map<String, Any>> = listOf()
    var localRecording: KmmLocalRecording? = null
    val objectId: String?
        get() = question?.objectId
}

/** A voice answer recorded on this device: the file, its length in seconds and the locale. */
class KmmLocalRecording(val url: String? = null, val duration: Int? = null, val locale: String? = null)

/** A picture or text shown between a section's questions. */
@kotlinx.serialization.Serializable
data class KmmSectionAsset(
    val localizedDesc_2: String? = null,
    val attachedImageURL: String? = null,
    val attachedVideoURL: String? = null,
    val attachedVideoThumbnailURL: String? = null
) : KmmParseObject()

/** An image a survey answer uploaded: its id is kept as the answer. */
@kotlinx.serialization.Serializable
data class KmmUserImageUpload(val surveyId: String? = null, val order: Int? = null) : KmmParseObject()

