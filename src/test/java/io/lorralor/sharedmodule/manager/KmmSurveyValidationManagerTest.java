/*
 * Checks the survey gate and the per-question answer checks in KmmSurveyValidationManager, using
 * packs and participants decoded from JSON. The gate helper sets the participant in
 * KmmIdentityManager, runs the suspending check to its end, and turns a refusal into the toast
 * text shown. The gate test goes through cases in order, and each case fails only the rule it
 * names. That shows which rule is checked first when more than one could apply.
 */
package io.lorralor.sharedmodule.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import io.lorralor.sharedmodule.model.KmmCampaignParticipant;
import io.lorralor.sharedmodule.model.KmmQuestion;
import io.lorralor.sharedmodule.model.KmmSurveyPack;
import io.lorralor.sharedmodule.model.KmmSurveyQuestion;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.serialization.KSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KmmSurveyValidationManagerTest {
    /**
     * Dates are written in the tagged form the serializer reads. PAST is well before and FUTURE
     * well after any run, so expiry and opening checks give fixed results.
     */
    private static final String PAST = "{\"__type\":\"Date\",\"iso\":\"2000-01-01T00:00:00.000Z\"}";
    private static final String FUTURE = "{\"__type\":\"Date\",\"iso\":\"2100-01-01T00:00:00.000Z\"}";

    /**
     * Uses the shared Json instance from KmmNetworkManager, so the test decodes with the same
     * configuration as the network code.
     */
    public static <T> T decode(KSerializer<T> serializer, String json) {
        return KmmNetworkManager.INSTANCE.getJson().decodeFromString(serializer, json);
    }

    /** The gate's answer for the pack: "true" or the toast it showed. */
    private static String gate(String packJson, List<String> backTo, String participantJson) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KmmSurveyPack pack = decode(KmmSurveyPack.Companion.serializer(), packJson);
        // A null participantJson passes null on, which tests the gate with no participant at all.
        KmmCampaignParticipant participant = participantJson == null ? null : decode(KmmCampaignParticipant.Companion.serializer(), participantJson);
        // The identity manager holds global state across gate calls. Setting it on every call,
        // including to null, stops one case's participant from leaking into the next.
        KmmIdentityManager.INSTANCE.updateParticipant(participant);
        StringBuilder out = new StringBuilder();
        // runBlocking drives the suspend function through its continuation. Only the first
        // callback argument is recorded, and restart, section and error are ignored.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> KmmSurveyValidationManager.INSTANCE.canProceedToSurvey(
                app, pack, backTo, participant, true, (ok, restart, section, error) -> { out.append(ok); return Unit.INSTANCE; }, cont));
        // The refusal toast is posted to the main looper, so the looper is idled before the latest
        // toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        // If the callback never ran, the result is an empty string, which matches no expected
        // answer.
        return out.toString().equals("false") ? ShadowToast.getTextOfLatestToast() : out.toString();
    }

    @Test
    public void surveyGatesStopAtTheFirstRuleNotMet() throws Exception {
        // Defines a campaign with a profile pack "prof" and a plain pack "first" that has already
        // opened. The pack "p" under test is neither, so it counts as coming after both.
        String campaign = "\"campaign\":{\"surveyPacks\":[{\"objectId\":\"prof\",\"packType\":\"profile\"},{\"objectId\":\"first\",\"startAvailable\":" + PAST + "}]}";
        // With no participant, an expired end date is refused before any participant-based rule
        // runs.
        assertEquals("This survey has expired.", gate("{\"objectId\":\"p\",\"endAvailable\":" + PAST + "}", null, null));
        assertEquals("Please complete the profile survey first.",
                gate("{\"objectId\":\"p\"}", null, "{\"objectId\":\"pt\"," + campaign + "}"));
        // An empty participant object is not an internal tester, so a future start date refuses
        // with the opening date appended to the message.
        assertTrue(gate("{\"objectId\":\"p\",\"startAvailable\":" + FUTURE + "}", null, "{}").startsWith("This survey opens on "));
        // The same future pack passes for an internal tester, so testers skip the opening-date
        // rule.
        assertEquals("true", gate("{\"objectId\":\"p\",\"startAvailable\":" + FUTURE + "}", null, "{\"isInternalTester\":true}"));
        assertEquals("This survey opens after you have played for the session time.",
                gate("{\"objectId\":\"p\",\"unlockBySessionTime\":true}", List.of("other"), "{}"));
        assertEquals("true", gate("{\"objectId\":\"p\",\"unlockBySessionTime\":true}", List.of("p"), "{}"));
        // Being a tester skips the date but not the order rule. "prof" is completed but "first" is
        // not, so the previous-survey message wins.
        assertEquals("Please complete the previous survey first.", gate("{\"objectId\":\"p\",\"startAvailable\":" + FUTURE + "}", null,
                "{\"objectId\":\"pt\",\"isInternalTester\":true,\"surveyCompleted\":[\"prof\"]," + campaign + "}"));
        // blockRedo refuses only when the participant's surveyCompleted list already contains this
        // pack's objectId.
        assertEquals("You have finished this survey. Thank you!",
                gate("{\"objectId\":\"p\",\"blockRedo\":true}", null, "{\"surveyCompleted\":[\"p\"]}"));
        // A pack with no rules and no participant passes.
        assertEquals("true", gate("{\"objectId\":\"p\"}", null, null));
    }

    @Test
    public void answersAreCheckedByTheirQuestionsRules() {
        // Allows whole answers from 1 to 10. With no answers set, an open-end question fails, as
        // does "11", while "7" passes.
        KmmQuestion numbers = decode(KmmQuestion.Companion.serializer(), "{\"openEndRule\":{\"numericMin\":1,\"numericMax\":10}}");
        KmmSurveyQuestion open = new KmmSurveyQuestion(numbers, "openEnd", true, null, null);
        assertFalse(KmmSurveyValidationManager.INSTANCE.validateOnSurveyQuestion(open));
        open.setAnswers(List.of("11"));
        assertFalse(KmmSurveyValidationManager.INSTANCE.validateOnSurveyQuestion(open));
        open.setAnswers(List.of("7"));
        assertTrue(KmmSurveyValidationManager.INSTANCE.validateOnSurveyQuestion(open));

        // The question needs at least two selections. A single ordinary choice fails, but the
        // localized none-of-the-above text alone passes.
        KmmQuestion atLeast = decode(KmmQuestion.Companion.serializer(), "{\"multipleChoiceRule\":{\"selectionRule\":{\"at least\":2},\"localizedNoneOfAbove_2\":\"None\"}}");
        KmmSurveyQuestion choice = new KmmSurveyQuestion(atLeast, "multipleChoice", true, null, null);
        choice.setAnswers(List.of("A"));
        assertFalse(KmmSurveyValidationManager.INSTANCE.validateOnSurveyQuestion(choice));
        choice.setAnswers(List.of("None"));
        assertTrue(KmmSurveyValidationManager.INSTANCE.validateOnSurveyQuestion(choice));
    }
}
