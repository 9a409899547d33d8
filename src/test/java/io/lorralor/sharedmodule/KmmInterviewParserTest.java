/*
 * Checks how KmmInterviewParser.parseInterviewStatus turns a decoded KmmInterviewRequest into a
 * status from its status field, times, deadline flag and per-participant entries. It also checks
 * how interviewStatusGroup maps a status to its group. Requests are built from JSON through the
 * shared test decoder, and each case is one assertion.
 */
package io.lorralor.sharedmodule;

import static org.junit.Assert.assertEquals;

import io.lorralor.sharedmodule.enum_.KmmInterviewStatus;
import io.lorralor.sharedmodule.enum_.KmmInterviewStatusType;
import io.lorralor.sharedmodule.manager.KmmSurveyValidationManagerTest;
import io.lorralor.sharedmodule.model.KmmInterviewRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KmmInterviewParserTest {
    /**
     * Fixed far-past and far-future instants make each case independent of the day the test runs.
     */
    private static final String PAST = "{\"iso\":\"2000-01-01T00:00:00.000Z\"}";
    private static final String FUTURE = "{\"iso\":\"2100-01-01T00:00:00.000Z\"}";

    private static KmmInterviewStatus status(String json, String interviewId) {
        KmmInterviewRequest request = KmmSurveyValidationManagerTest.decode(KmmInterviewRequest.Companion.serializer(), json);
        return new KmmInterviewParser().parseInterviewStatus(request, interviewId, "me");
    }

    @Test
    public void interviewStatusFollowsItsTimesAndStates() {
        // A null request gives the unknown status.
        assertEquals(KmmInterviewStatus.INTERVIEW_UNKNOWN_STATUS, new KmmInterviewParser().parseInterviewStatus(null, "i", "me"));
        // Confirmed with start and end both ahead is upcoming; a past start with a future end
        // allows joining, and both past is expired.
        assertEquals(KmmInterviewStatus.INTERVIEW_UPCOMING, status("{\"status\":\"confirmed\",\"startTime\":" + FUTURE + ",\"endTime\":" + FUTURE + "}", "i"));
        assertEquals(KmmInterviewStatus.INTERVIEW_UPCOMING_JOIN_INTERVIEW, status("{\"status\":\"confirmed\",\"startTime\":" + PAST + ",\"endTime\":" + FUTURE + "}", "i"));
        assertEquals(KmmInterviewStatus.INTERVIEW_EXPIRED, status("{\"status\":\"confirmed\",\"startTime\":" + PAST + ",\"endTime\":" + PAST + "}", "i"));
        // An asked request past its accept deadline is expired only with enableAcceptDeadline
        // true; without the flag it still needs acceptance.
        assertEquals(KmmInterviewStatus.INTERVIEW_EXPIRED, status("{\"status\":\"asked\",\"startTime\":" + FUTURE + ",\"acceptDeadline\":" + PAST + ",\"enableAcceptDeadline\":true}", "i"));
        assertEquals(KmmInterviewStatus.INTERVIEW_UPCOMING_NEED_ACCEPT, status("{\"status\":\"asked\",\"startTime\":" + FUTURE + ",\"acceptDeadline\":" + PAST + "}", "i"));
        assertEquals(KmmInterviewStatus.INTERVIEW_UPCOMING_WAITING_FOR_CONFIRMATION, status("{\"status\":\"negotiating\",\"actionBy\":\"biz\",\"endTime\":" + FUTURE + "}", "i"));
        // An ended session is unrated until participantsGivenRating contains the id passed as the
        // second argument, here "i".
        assertEquals(KmmInterviewStatus.INTERVIEW_UNRATED, status("{\"status\":\"confirmed\",\"interviewSessionStatus\":\"ended\"}", "i"));
        assertEquals(KmmInterviewStatus.INTERVIEW_PAST, status("{\"status\":\"confirmed\",\"interviewSessionStatus\":\"ended\",\"participantsGivenRating\":[\"i\"]}", "i"));
        // For a focus group, the request's participantsStatus entry for the given id decides: "i"
        // is asked and needs acceptance, while "other" has no entry and is expired.
        String group = "{\"interviewType\":\"focus group\",\"startTime\":" + FUTURE + ",\"participantsStatus\":{\"i\":\"asked\"}}";
        assertEquals(KmmInterviewStatus.INTERVIEW_UPCOMING_NEED_ACCEPT, status(group, "i"));
        assertEquals(KmmInterviewStatus.INTERVIEW_EXPIRED, status(group, "other"));
        assertEquals(KmmInterviewStatusType.INTERVIEW_UPCOMING, new KmmInterviewParser().interviewStatusGroup(KmmInterviewStatus.INTERVIEW_UPCOMING_NEED_ACCEPT));
    }
}
