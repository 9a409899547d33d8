/*
 * Loads one survey section from the server, shows it as rows and sends the answers back.
 * loadSection turns surveySectionSdkCall into a suspension. showSection decodes the result into a
 * KmmSurveySection and KmmSurveyQuestion objects and stores them as KmmSurveyDataManager's
 * dataObjects, which the adapter shows. submit asks KmmSurveyValidationManager for invalid
 * questions and redraws the rows; when there are none, it posts the answers to
 * /completeSurveySection and finishes. A row's permission request is kept with its listener until
 * onRequestPermissionsResult; all other permission and activity results go to the MediaPicker.
 */
package io.lorralor.sdk.sectionsurvey.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.lorralor.sdk.sectionsurvey.ui.adapter.MTKSectionSurveyAdapter
import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.Constants
import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.baseSurveyCallback
import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.manager.KmmIdentityManager
import io.lorralor.sharedmodule.manager.KmmNetworkManager
import io.lorralor.sharedmodule.manager.KmmParseCloud
import io.lorralor.sharedmodule.manager.KmmSurveyDataManager
import io.lorralor.sharedmodule.manager.KmmSurveyValidationManager
import io.lorralor.sharedmodule.manager.SurveyPackHeaders
import io.lorralor.sharedmodule.manager.surveySectionSdkCall
import io.lorralor.sharedmodule.media.MediaPicker
import io.lorralor.sharedmodule.model.KmmGridRule
import io.lorralor.sharedmodule.model.KmmQuestion
import io.lorralor.sharedmodule.model.KmmSurveyQuestion
import io.lorralor.sharedmodule.model.KmmSurveySection
import io.lorralor.sharedmodule.model.ParseCloudCallObjectResponse
import io.lorralor.sharedmodule.utils.KmmSurveyUtil
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The section survey screen: shows one section of a survey pack (extras "surveyPackId" and
 * "sectionIndex", from 0) as fetched from the app-test server, one row per question. Done checks
 * the answers: unanswered required questions are marked and alerted, else the answers are sent.
 */
class MTKSectionSurveyActivity : AppCompatActivity() {
    /** Set while a row's dialog or permission request is on its way, so repeated taps are dropped. */
    var initDialogInProgress = false

    /**
     * Main dispatcher, so results can update views directly; submit moves its HTTP exchange to IO.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)
    private lateinit var adapter: MTKSectionSurveyAdapter
    /**
     * Shared with the adapter, so image rows and this activity's result callbacks use the same
     * picker.
     */
    private lateinit var mediaPicker: MediaPicker
    /**
     * Only one row permission request is kept: a second request before the first answers replaces
     * the listener and the code.
     */
    private var permissionListener: baseSurveyCallback.onRequestPermissionsListener? = null
    private var permissionRequestCode = 0
    private var surveyPackId: String? = null
    /**
     * Taken from the intent, default 0, and sent unchanged to both server calls.
     */
    private var sectionIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mtk_section_survey)
        Constants.CURRENT_CONTEXT_HASH_CODE = hashCode()
        surveyPackId = intent.getStringExtra("surveyPackId")
        sectionIndex = intent.getIntExtra("sectionIndex", 0)

        mediaPicker = MediaPicker(this)
        adapter = MTKSectionSurveyAdapter(this, mediaPicker)
        findViewById<RecyclerView>(R.id.rv_survey).let {
            it.layoutManager = LinearLayoutManager(this)
            it.isNestedScrollingEnabled = false
            it.adapter = adapter
        }
        findViewById<TextView>(R.id.tv_submit).setOnClickListener { submit() }
        loadSection()
    }

    override fun onDestroy() {
        // Stops this screen's coroutines together with the activity.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Used here for load and submit errors and for the required-questions warning.
     */
    fun alert(title: String, msg: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(R.string.common_text_ok, null)
            .show()
    }

    private fun loadSection() {
        // Without surveyPackId an error alert is shown and nothing is loaded.
        val packId = surveyPackId ?: return alert(getString(R.string.common_text_error), "no surveyPackId")
        scope.launch {
            try {
                // surveySectionSdkCall runs in KmmNetworkManager.scope and receives this
                // continuation. The coroutine waits here until the call resumes it.
                val response = suspendCoroutine<ParseCloudCallObjectResponse> { continuation ->
                    KmmNetworkManager.scope.launch {
                        // sectionIndex is sent as a string here, but as an Int in submit.
                        surveySectionSdkCall("/getSurveySection", mapOf("surveyPackId" to packId, "sectionIndex" to sectionIndex.toString()), continuation)
                    }
                }
                // A null result shows an empty section instead of failing.
                showSection(response.result ?: JsonObject(mapOf()))
            } catch (e: Throwable) {
                // Errors from the call and from decoding in showSection both end up here.
                alert(getString(R.string.common_text_error), e.message ?: "")
            }
        }
    }

    /** Shows the section object: its header fields, then its "questions". */
    private fun showSection(result: JsonObject) {
        val json = KmmNetworkManager.json
        val section = json.decodeFromJsonElement(KmmSurveySection.serializer(), result)
        // Questions are built field by field. Missing fields become null, and a missing or
        // non-boolean isRequired becomes false. A result without "questions" gives no question
        // rows.
        val questions = result["questions"]?.jsonArray?.map { element ->
            val o = element.jsonObject
            KmmSurveyQuestion(
                question = o["question"]?.let { json.decodeFromJsonElement(KmmQuestion.serializer(), it) },
                questionType = o["questionType"]?.jsonPrimitive?.contentOrNull,
                isRequired = o["isRequired"]?.jsonPrimitive?.booleanOrNull ?: false,
                gridQuestions = o["gridQuestions"]?.let { json.decodeFromJsonElement(ListSerializer(KmmQuestion.serializer()), it) },
                gridRule = o["gridRule"]?.let { json.decodeFromJsonElement(KmmGridRule.serializer(), it) }
            )
        } ?: listOf()
        // The data manager holds the state that submit's validation reads. Check mode is reset, so
        // a freshly loaded section starts unmarked.
        KmmSurveyDataManager.section = section
        KmmSurveyDataManager.isInvalidQuestionCheckMode = false
        // The section is the first row only when KmmSurveyUtil.hasSectionInfo() is true. For
        // example, with section info and 3 questions, dataObjects has 4 items and the section is
        // row 0.
        KmmSurveyDataManager.dataObjects = (if (KmmSurveyUtil.hasSectionInfo()) listOf<Any>(section) else listOf()) + questions
        adapter.items = KmmSurveyDataManager.dataObjects ?: listOf()
        adapter.notifyDataSetChanged()
    }

    /** Marks and alerts unanswered required questions; when there are none, sends the answers. */
    private fun submit() {
        // A null from validation counts as nothing invalid. The rows are redrawn before the result
        // is checked, so the validation state shows on screen either way.
        val invalid = KmmSurveyValidationManager.invalidQuestionObjects() ?: listOf()
        adapter.items = KmmSurveyDataManager.dataObjects ?: listOf()
        adapter.notifyDataSetChanged()
        if (invalid.isNotEmpty()) {
            // The number of invalid questions fills the message's format argument; two unanswered
            // required questions give 2.
            alert(getString(R.string.common_text_required), getString(R.string.common_msg_answer_required_questions, invalid.size))
            return
        }
        // Only question rows are sent, and the section row is skipped. Each question becomes a map
        // of questionId, answers and gridAnswers.
        val answers = adapter.items.filterIsInstance<KmmSurveyQuestion>().map {
            KmmParseCloud.mapOfNotNull("questionId" to it.objectId, "answers" to it.answers, "gridAnswers" to it.gridAnswers)
        }
        // The body is built before launch, so it holds the answers as they were when Done was
        // tapped.
        val body = KmmNetworkManager.convertMapToJson(mapOf("surveyPackId" to surveyPackId, "sectionIndex" to sectionIndex, "answers" to answers))
        scope.launch {
            try {
                // Only the HTTP exchange runs on IO; the toast and finish run back on Main.
                withContext(Dispatchers.IO) {
                    val response = Platform.httpClient().post {
                        url(KmmIdentityManager.serverUrlStr + "/completeSurveySection")
                        // The headers come from SurveyPackHeaders with the user code, while the
                        // load goes through surveySectionSdkCall instead.
                        headers(SurveyPackHeaders(KmmIdentityManager.getUserCode()))
                        contentType(ContentType.Application.Json)
                        setBody(body)
                    }
                    // A non-success status throws with the response body as its message, so the
                    // alert shows the server's text.
                    if (!response.status.isSuccess()) throw Throwable(response.bodyAsText())
                }
                Toast.makeText(this@MTKSectionSurveyActivity, R.string.common_msg_you_finished_survey_thank, Toast.LENGTH_SHORT).show()
                finish()
            } catch (e: Throwable) {
                alert(getString(R.string.common_text_error), e.message ?: "")
            }
        }
    }

    /** A row's permission request: answered at once when granted, else after the system asks. */
    fun onRequestPermissions(requestCode: Int, permissions: Array<String>, listener: baseSurveyCallback.onRequestPermissionsListener) {
        // Counts as granted only when every permission is granted. The listener is then answered
        // at once and nothing is stored.
        if (permissions.all { ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            listener.onPermissionGranted(permissions)
            return
        }
        permissionListener = listener
        permissionRequestCode = requestCode
        // The listener learns of the request before the system dialog appears.
        listener.onPermissionRequested(permissions)
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val listener = permissionListener
        // Only a result that matches the stored request goes to the row's listener. The listener
        // is cleared first, so one request is answered only once.
        if (listener != null && requestCode == permissionRequestCode) {
            permissionListener = null
            // An empty grantResults, as when the request is interrupted, counts as denied.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                listener.onPermissionGranted(permissions)
            } else {
                listener.onPermissionDenied(permissions)
            }
            return
        }
        // Every other request code goes to the media picker. The cast drops the out variance,
        // which the picker's parameter type does not have.
        @Suppress("UNCHECKED_CAST")
        mediaPicker.onRequestPermissionsResult(requestCode, permissions as Array<String>, grantResults)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is passed to the media picker.
        mediaPicker.onActivityResult(requestCode, resultCode, data)
    }
}
