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
    val gridQuestions: List<String>? = null,
    val gridRule: KmmGridRule? = null
) {
    var answers: List<Any?>? = null
    var gridAnswers: Map<String, List<String>>? = null
}
