package io.lorralor.sharedmodule.manager

import io.ktor.client.plugins.onUpload
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.UploadProgressListener
import io.lorralor.sharedmodule.Platform
import kotlinx.datetime.Clock
import io.lorralor.sharedmodule.model.KmmSurveyQuestion
import io.lorralor.sharedmodule.model.KmmUserImageUpload
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.lorralor.sharedmodule.model.KmmSurveyPack
import io.lorralor.sharedmodule.model.KmmSurveySection
import io.lorralor.sharedmodule.model._AutocompleteOptionsContent

/**
 * The survey being taken: the section shown, its objects (questions among them) and whether
 * unanswered questions are being marked.
 */
object KmmSurveyDataManager {
    var section: KmmSurveySection? = null
    var dataObjects: List<Any>? = null
    var isInvalidQuestionCheckMode = false

    /** A pack is expired once its end time has passed; a pack with no end never expires. */
    fun checkSurveyExpired(surveyPack: KmmSurveyPack): Boolean {
        val end = surveyPack.endAvailable?.epoch ?: return false
        return end < Clock.System.now().epochSeconds
    }

    /** An answer picked from a dropdown is the option's JSON; its key is kept. Typed text stays. */
    fun getKeyOnlyValueFromAutocompleteAnswer(answer: String): String {
        return try {
            KmmNetworkManager.json.decodeFromString(_AutocompleteOptionsContent.serializer(), answer).key
        } catch (e: Throwable) {
            answer
        }
    }
    /** The question's number among the section's questions (info rows not counted), from 1. */
    fun getCurrentQuestionNumber(question: KmmSurveyQuestion?): Int {
        val questions = dataObjects?.filterIsInstance<KmmSurveyQuestion>()?.filter { it.questionType != "info" } ?: return 0
        return questions.indexOf(question) + 1
    }

    /** Keeps the answered question in the section's objects, in place of the one it answers. */
    fun updateSurveyQuestionWith(question: KmmSurveyQuestion) {
        dataObjects = dataObjects?.map {
            if (it is KmmSurveyQuestion && it !== question && it.objectId != null && it.objectId == question.objectId) question else it
        }
    }

    /** Drops every answer the question holds. */
    fun removeAnswer(question: KmmSurveyQuestion) {
        question.answers = null
        question.gridAnswers = null
        question.localImages = listOf()
        question.localRecording = null
        updateSurveyQuestionWith(question)
    }

    /** The answers without the typed "other" one: only the listed choices stay. */
    fun removeCustomAnswerFromTempAnswers(tempAnswers: MutableList<String>, question: KmmSurveyQuestion): MutableList<String> {
        val choices = question.question?.choiceTextArray ?: listOf()
        val noneOfAbove = question.question?.multipleChoiceRule?.localizedNoneOfAbove_2
        return tempAnswers.filter { choices.contains(it) || it == noneOfAbove }.toMutableList()
    }

    /**
     * Uploads the image file at currentUri for the survey question and answers the stored upload,
     * whose objectId becomes the answer; uploadListener hears the bytes sent on the main thread.
     */
    suspend fun makeUserUploadImage(
        surveyId: String?,
        extensionType: String,
        currentUri: String,
        fileSize: List<Int>,
        mediaExif: Map<String, String>,
        order: Int,
        uploadListener: UploadProgressListener?
    ): KmmUserImageUpload? = withContext(Dispatchers.IO) {
        val bytes = File(currentUri).readBytes()
        val body = KmmNetworkManager.convertMapToJson(KmmParseCloud.mapOfNotNull(
            "surveyId" to surveyId,
            "extensionType" to extensionType,
            "fileSize" to fileSize,
            "mediaExif" to mediaExif,
            "order" to order,
            "data" to Base64.getEncoder().encodeToString(bytes)
        ))
        val response = Platform.httpClient().post {
            url(KmmIdentityManager.serverUrlStr + "/makeUserUploadS3Image")
            headers(SurveyPackHeaders(KmmIdentityManager.getUserCode()))
            contentType(ContentType.Application.Json)
            setBody(body)
            onUpload { sent, total ->
                Platform.runOnUiThread { uploadListener?.onFraction(sent, sent, total ?: sent) }
            }
        }
        if (!response.status.isSuccess()) throw Throwable(response.bodyAsText())
        KmmNetworkManager.json.decodeFromString(KmmUserImageUpload.serializer(), response.bodyAsText())
    }
}
