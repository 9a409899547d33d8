/*
 * Robolectric tests of the section survey screen, driven through its rows and the shared survey
 * data. Setup starts a local AppTestServer, stores a user code, and points the identity manager at
 * the server under campaign "camp". It then adds a five-question section under "pack1", launches
 * MTKSectionSurveyActivity with that pack id, and waits until all five rows are bound. Tests act
 * on row views found by adapter position and read answers back from KmmSurveyDataManager's data
 * objects, so row i and question(i) refer to the same question only while the section keeps its
 * order. Dialogs are reached through ShadowDialog's latest dialog, so each step depends on which
 * dialog was shown last.
 */
package io.lorralor.sdk.sectionsurvey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.callalin.standin.AppTestServer;
import com.callalin.standin.SurveyServer;

import io.lorralor.sdk.sectionsurvey.ui.MTKSectionSurveyActivity;
import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.GridViewHolder;
import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.MultipleChoiceViewHolder;
import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.OpenEndViewHolder;
import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.ProgressLoadingView;
import io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.UploadProgressListener;
import io.lorralor.sharedmodule.R;
import io.lorralor.sharedmodule.manager.KmmIdentityManager;
import io.lorralor.sharedmodule.manager.KmmSurveyDataManager;
import io.lorralor.sharedmodule.manager.KmmSurveyValidationManager;
import io.lorralor.sharedmodule.manager.KmmSurveyValidationManagerTest;
import io.lorralor.sharedmodule.model.KmmCampaignParticipant;
import io.lorralor.sharedmodule.model.KmmQuestion;
import io.lorralor.sharedmodule.model.KmmSurveyPack;
import io.lorralor.sharedmodule.model.KmmSurveyQuestion;
import io.lorralor.sharedmodule.model.KmmUserImageUpload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/** The section survey screen on a section of the app-test stand-in and its rows. */
@RunWith(RobolectricTestRunner.class)
public class SectionSurveyTest {
    /**
     * Five questions, in this order: required multiple choice q1 with two choices, required open
     * end q2, and required grid q3 with rows g1 and g2 and three labels. Then come the optional
     * image upload q4 and the optional voice question q5, whose recordingRule length is 4. Tests
     * rely on these positions 0 to 4, and on exactly three questions being required.
     */
    private static final String SECTION = "{\"questions\":["
            + "{\"questionType\":\"multipleChoice\",\"isRequired\":true,\"question\":{\"objectId\":\"q1\",\"localizedText_2\":\"Mode?\",\"choices\":[{\"choiceText\":\"Solo\"},{\"choiceText\":\"Party\"}]}},"
            + "{\"questionType\":\"openEnd\",\"isRequired\":true,\"question\":{\"objectId\":\"q2\",\"localizedText_2\":\"Liked?\"}},"
            + "{\"questionType\":\"grid\",\"isRequired\":true,\"question\":{\"objectId\":\"q3\"},\"gridQuestions\":[{\"objectId\":\"g1\",\"localizedText_2\":\"Graphics\"},{\"objectId\":\"g2\"}],\"gridRule\":{\"labels\":[\"Bad\",\"OK\",\"Good\"]}},"
            + "{\"questionType\":\"imageUpload\",\"question\":{\"objectId\":\"q4\",\"localizedText_2\":\"Shot\"}},"
            + "{\"questionType\":\"voice\",\"question\":{\"objectId\":\"q5\",\"localizedText_2\":\"Say\",\"recordingRule\":{\"length\":4}}}]}";

    private AppTestServer server;
    private MTKSectionSurveyActivity activity;
    private RecyclerView rows;

    @Before
    public void openSurvey() throws Exception {
        server = AppTestServer.start(0);
        // A plain host Activity supplies the Context the identity manager needs before the survey
        // activity exists; the user code is stored before the init call.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KmmIdentityManager.INSTANCE.setAppTestUserCode(host, "tester-1");
        KmmIdentityManager.INSTANCE.initAppTestServerWith(host, "camp", server.url());
        SurveyServer.running().addSection("pack1", SECTION);
        Intent intent = new Intent(host, MTKSectionSurveyActivity.class).putExtra("surveyPackId", "pack1");
        activity = Robolectric.buildActivity(MTKSectionSurveyActivity.class, intent).setup().get();
        rows = activity.findViewById(R.id.rv_survey);
        // A full item count is not enough, because findViewHolderForAdapterPosition finds only
        // attached children; without five children, row() would hit a null holder.
        waitFor(() -> rows.getAdapter().getItemCount() == 5 && rows.getChildCount() == 5, 10000);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls the condition, idling the main looper on each pass so posted UI work runs, and sleeps
     * 10 ms so background work can progress. A final check after the deadline makes a condition
     * met on the last pass still count.
     */
    private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private KmmSurveyQuestion question(int i) {
        // The cast assumes item i of the manager's shared list is a KmmSurveyQuestion.
        return (KmmSurveyQuestion) KmmSurveyDataManager.INSTANCE.getDataObjects().get(i);
    }

    private static KmmSurveyQuestion asked(String type, String questionJson) {
        // Builds an unattached, not-required question from question JSON, for rebinding an
        // existing row holder with different rules.
        return new KmmSurveyQuestion(KmmSurveyValidationManagerTest.decode(KmmQuestion.Companion.serializer(), questionJson), type, false, null, null);
    }

    private <T extends View> T row(int i, int id) {
        // The list is measured before the lookup; a position with no attached holder would make
        // the next line throw.
        rows.measure(0, 0);
        return rows.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    @Test
    public void multipleChoiceRowAnswersThePickedChoice() {
        // Child 1 of the choice container is the second choice, "Party"; clicking its radio button
        // stores that choice text as the only answer.
        View party = ((android.view.ViewGroup) row(0, R.id.multiple_choice_container)).getChildAt(1);
        party.findViewById(R.id.radio_button).performClick();
        assertEquals(Collections.singletonList("Party"), question(0).getAnswers());

        // a saved "none of the above" is no custom text
        KmmSurveyQuestion none = asked("multipleChoice", "{\"choices\":[{\"choiceText\":\"Solo\"}],\"multipleChoiceRule\":{\"localizedNoneOfAbove_2\":\"None\",\"allowLastTextEntry\":true}}");
        none.setAnswers(List.of("None"));
        ((MultipleChoiceViewHolder) rows.findViewHolderForAdapterPosition(0)).onBind(activity, none, q -> Unit.INSTANCE);
        ViewGroup boxes = row(0, R.id.multiple_choice_container);
        // The box at index 2 carries the free-text field; an empty field shows the saved answer
        // was not copied into it.
        assertEquals("", ((TextView) boxes.getChildAt(2).findViewById(R.id.last_text_entry)).getText().toString());
    }

    @Test
    public void openEndRowAnswersTheTypedText() {
        TextView field = row(1, R.id.edit_text);
        field.requestFocus();
        // Leading and trailing spaces are trimmed: "  Great maps " is stored as "Great maps".
        field.setText("  Great maps ");
        assertEquals(Collections.singletonList("Great maps"), question(1).getAnswers());
        field.setText(" ");
        // A whitespace-only entry clears the answer to null rather than storing an empty string.
        assertNull(question(1).getAnswers());
    }

    @Test
    public void openEndRowReboundTakesTheNewQuestionsKeyboardLimitAndAttachments() {
        OpenEndViewHolder holder = (OpenEndViewHolder) rows.findViewHolderForAdapterPosition(1);
        TextView field = row(1, R.id.edit_text);
        // The first rebind asks for a decimal keyboard, a text limit of 3 and an attached video.
        holder.onBind(activity, asked("openEnd", "{\"openEndRule\":{\"keyboardType\":\"decimal\",\"textLimit\":3},\"attachedVideoURL\":\"file:///clip.mp4\"}"), q -> Unit.INSTANCE);
        // keyboardType "decimal" becomes the number class combined with the decimal flag.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, field.getInputType());
        assertEquals(View.VISIBLE, row(1, R.id.attached_video_thumbnail).getVisibility());

        // The same holder is rebound with email keyboard rules and only an image attached, so
        // nothing from the first binding should carry over.
        holder.onBind(activity, asked("openEnd", "{\"openEndRule\":{\"keyboardType\":\"email\"},\"attachedImageURL\":\"file:///shot.png\"}"), q -> Unit.INSTANCE);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field.getInputType());
        field.setText("me@mail.example");
        // All 15 characters stay, so the earlier textLimit of 3 no longer applies after the
        // rebind.
        assertEquals("me@mail.example", field.getText().toString());
        // The video thumbnail is hidden because this question attaches an image, not a video.
        assertEquals(View.GONE, row(1, R.id.attached_video_thumbnail).getVisibility());
    }

    @Test
    public void gridRowAnswersEachRowFromItsSheet() {
        // Opens the grid answer sheet; sheets then come one per grid row, in row order.
        row(2, R.id.btn_open_grid_answer).performClick();
        // Picks label index 2 ("Good") for g1, then index 1 ("OK") for g2.
        pickInSheet(2);
        pickInSheet(1);
        Map<String, List<String>> answers = question(2).getGridAnswers();
        assertEquals(Collections.singletonList("Good"), answers.get("g1"));
        assertEquals(Collections.singletonList("OK"), answers.get("g2"));
        // Once answered, the button text changes to the tap-to-answer-again string.
        assertEquals(activity.getString(R.string.common_text_tap_to_answer_again), ((TextView) row(2, R.id.btn_open_grid_answer)).getText().toString());
    }

    @Test
    public void gridRowLettersEveryRowPastSixteen() {
        // Seventeen empty sub-questions give one row more than sixteen.
        List<KmmQuestion> subQuestions = new ArrayList<>();
        for (int i = 0; i < 17; i++)
            subQuestions.add(KmmSurveyValidationManagerTest.decode(KmmQuestion.Companion.serializer(), "{}"));
        ((GridViewHolder) rows.findViewHolderForAdapterPosition(2)).onBind(activity, null, new KmmSurveyQuestion(null, "grid", false, subQuestions, null), 2);
        ViewGroup grid = row(2, R.id.grids_container);
        // The first text of child 17 must read "Q", the seventeenth letter, so lettering goes on
        // past sixteen rows.
        assertEquals("Q", ((TextView) ((ViewGroup) grid.getChildAt(17)).getChildAt(0)).getText().toString());
    }

    /**
     * Clicks the label at the given list position in the latest dialog and confirms with the
     * positive button. It then idles the looper so the answer is stored and the next sheet is
     * shown. The list's children must already be laid out, or getChildAt returns null.
     */
    private void pickInSheet(int label) {
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = sheet.getListView();
        list.performItemClick(list.getChildAt(label), label, label);
        sheet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doneMarksRequiredUnansweredQuestions() {
        // Tapping Done with q1 to q3 unanswered switches the data manager into invalid-question
        // check mode.
        activity.findViewById(R.id.tv_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(KmmSurveyDataManager.INSTANCE.isInvalidQuestionCheckMode());
        int red = activity.getColor(R.color.mtk_common_baseRedColor);
        // Row 0 is required and unanswered, so its guide description turns red.
        assertEquals(red, ((TextView) row(0, R.id.tv_question_guide_description)).getCurrentTextColor());
        // the optional upload question stays unmarked
        assertEquals(activity.getColor(R.color.mtk_common_primaryColor), ((TextView) row(3, R.id.tv_question_guide_description)).getCurrentTextColor());
        // The alert message names the count of unanswered required questions, three here.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("(3)"));
    }

    @Test
    public void imageUploadStoresTheImageAndReportsProgress() throws Throwable {
        File image = File.createTempFile("shot", ".jpg");
        byte[] bytes = {1, 2, 3, 4, 5};
        // Five known bytes are written to a temporary file so the server's stored copy can be
        // compared byte for byte.
        Files.write(image.toPath(), bytes);
        List<long[]> progress = new ArrayList<>();
        UploadProgressListener listener = new UploadProgressListener() {
            @Override
            public void getUploadObservable(ProgressLoadingView loadingView) {
            }

            @Override
            public void onFraction(long current, long sent, long total) {
                // Each progress callback is recorded as a pair: bytes sent, then total bytes.
                progress.add(new long[] {sent, total});
            }
        };
        Object[] answer = new Object[1];
        Continuation<Object> continuation = new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                answer[0] = result;
            }
        };
        // The suspend function either returns its value at once or returns the COROUTINE_SUSPENDED
        // marker and resumes the continuation later.
        Object r = KmmSurveyDataManager.INSTANCE.makeUserUploadImage("q4", "image", image.getPath(), Arrays.asList(1, 1),
                Collections.emptyMap(), 1, listener, continuation);
        if (r == IntrinsicsKt.getCOROUTINE_SUSPENDED())
            waitFor(() -> answer[0] != null && !progress.isEmpty(), 10000);
        else
            answer[0] = r;
        KmmUserImageUpload upload = (KmmUserImageUpload) answer[0];
        // The upload's objectId is used to fetch what the server stored, which must equal the five
        // bytes written.
        assertArrayEquals(bytes, SurveyServer.running().image(upload.getObjectId()));
        long[] last = progress.get(progress.size() - 1);
        // The last report's sent count equals its total, so the upload was reported complete.
        assertEquals(last[1], last[0]);
    }

    @Test
    public void voiceRowSavesTheRecordingAtTheTimeLimit() throws Exception {
        // Granting RECORD_AUDIO lets the row start recording without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        // The list is synchronized because afterTextChanged may run on whichever thread sets the
        // text.
        List<Thread> statusSetters = Collections.synchronizedList(new ArrayList<>());
        ((TextView) row(4, R.id.tv_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { statusSetters.add(Thread.currentThread()); }
        });
        row(4, R.id.iv_record_btn_voice).performClick();
        // No stop is tapped, so only the 4-second recordingRule limit can end this recording.
        waitFor(() -> question(4).getLocalRecording() != null, 15000);
        // The saved duration equals the rule's length of 4.
        assertEquals(Integer.valueOf(4), question(4).getLocalRecording().getDuration());
        // The recording's URL becomes the question's only answer.
        assertEquals(Collections.singletonList(question(4).getLocalRecording().getUrl()), question(4).getAnswers());
        waitFor(() -> activity.getString(R.string.common_text_audio_recorded).equals(((TextView) row(4, R.id.tv_status)).getText().toString()), 2000);
        // the status text is set on the main thread only, as Android demands
        assertTrue(statusSetters.stream().allMatch(t -> t == Looper.getMainLooper().getThread()));

        // recorded again and stopped by a tap before the limit
        row(4, R.id.iv_refresh_btn).performClick();
        // The refresh button discards the saved recording.
        assertNull(question(4).getLocalRecording());
        row(4, R.id.iv_record_btn_voice).performClick();
        // once recording, the bar starts full (4000), then counts the recorded milliseconds
        String recording = activity.getString(R.string.common_text_audio_recording);
        TextView status = row(4, R.id.tv_status);
        ProgressBar bar = row(4, R.id.pb_record);
        // The stop tap waits until the bar reads between 3100 and 4000, meaning more than three
        // seconds counted but the limit not yet reached.
        waitFor(() -> recording.equals(status.getText().toString()) && bar.getProgress() > 3100 && bar.getProgress() < 4000, 15000);
        row(4, R.id.iv_stop_record).performClick();
        waitFor(() -> question(4).getLocalRecording() != null, 15000);
        // A recording stopped between 3.1 and 4 seconds is saved with a duration of 3.
        assertEquals(Integer.valueOf(3), question(4).getLocalRecording().getDuration());
    }

    @Test
    public void aPackLeftAfterItsFirstSectionOffersToContinueAtTheNext() throws Exception {
        // A second, empty section added to pack1 leaves the pack unfinished after this first
        // section.
        SurveyServer.running().addSection("pack1", "{\"questions\":[]}");
        question(0).setAnswers(List.of("Solo"));
        question(1).setAnswers(List.of("Fun"));
        // All three required questions are answered, so Done passes validation and ends the
        // section.
        question(2).setGridAnswers(Map.of("g1", List.of("OK"), "g2", List.of("Good")));
        activity.findViewById(R.id.tv_submit).performClick();
        // Submitting finishes the activity once the answers are sent.
        waitFor(activity::isFinishing, 10000);
        KmmCampaignParticipant participant = KmmSurveyValidationManagerTest.decode(KmmCampaignParticipant.Companion.serializer(), "{\"objectId\":\"pt\"}");
        // The participant "pt" is stored for canProceedToSurvey to check.
        KmmIdentityManager.INSTANCE.updateParticipant(participant);
        // button1, the alert's positive button, continues: ok true, restart false, and the next
        // section "pack1-s2".
        assertEquals("[true, false, pack1-s2, null]", proceed("pack1", participant, android.R.id.button1));
        // button3, the neutral button, restarts: ok and restart true, with no section.
        assertEquals("[true, true, null, null]", proceed("pack1", participant, android.R.id.button3));
        // No section of "pack2" was started, so no alert is shown and the answer comes at once as
        // ok without restart.
        assertEquals("[true, false, null, null]", proceed("pack2", participant, 0));
    }

    /** canProceedToSurvey's answer for the pack, after a tap on the button of the alert it shows (0: none). */
    private String proceed(String packId, KmmCampaignParticipant participant, int button) throws Exception {
        // The pack is decoded with only its objectId set.
        KmmSurveyPack pack = KmmSurveyValidationManagerTest.decode(KmmSurveyPack.Companion.serializer(), "{\"objectId\":\"" + packId + "\"}");
        List<Object> answer = new ArrayList<>();
        // The previous dialog is remembered so that a newly shown alert can be told apart by
        // identity.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        KmmSurveyValidationManager.INSTANCE.canProceedToSurvey(activity, pack, null, participant, true, (ok, restart, section, error) -> {
            answer.addAll(Arrays.asList(ok, restart, section, error));
            return Unit.INSTANCE;
        }, new Continuation<Unit>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
            }
        });
        // Waits until either the callback has answered or a new dialog has appeared.
        waitFor(() -> !answer.isEmpty() || ShadowDialog.getLatestDialog() != before, 10000);
        if (button != 0) {
            // When a button is expected, the answer must not arrive before the alert is tapped.
            assertTrue(answer.isEmpty());
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The list prints as "[ok, restart, section, error]", which the test compares as a string.
        return answer.toString();
    }
}
