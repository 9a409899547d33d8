/*
 * One Robolectric test of VoiceDialogView with a 3000 ms limit. A first recording is left running
 * until the limit stops it at "00:03"; it is then discarded with refresh and replaced by a
 * one-second recording stopped by hand. Submitting that second take must report the audio path and
 * a time near 1.0, and close the dialog. The looper clock is advanced with idleFor, so durations
 * follow that clock rather than wall time.
 */
package io.lorralor.sdk.sectionsurvey.ui.dialog.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import io.lorralor.sdk.sectionsurvey.ui.dialog.voice.VoiceDialogView.VoiceRecordingStatus;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceDialogViewTest {
    @Test
    public void recordingStopsAtTheLimitThenAgainByStopAndSubmits() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File audio = File.createTempFile("answer", ".m4a");
        // Only the path is kept; the file is deleted so the dialog creates it when recording.
        audio.delete();
        List<Object[]> answers = new ArrayList<>();
        VoiceDialogView dialog = new VoiceDialogView(activity, "q1", "en", audio, 3000,
                (path, text, locale, time) -> { answers.add(new Object[] {path, time}); return Unit.INSTANCE; });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VoiceRecordingStatus.ready, dialog.getCurrentRecordingStatus());
        assertFalse(dialog.binding.tvSubmit.isEnabled());
        assertEquals(View.GONE, dialog.binding.ivStopRecord.getVisibility());

        dialog.binding.ivRecordBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VoiceRecordingStatus.recording, dialog.getCurrentRecordingStatus());
        assertEquals(View.VISIBLE, dialog.binding.ivStopRecord.getVisibility());

        // The time limit stops the recording by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        assertEquals(VoiceRecordingStatus.recorded, dialog.getCurrentRecordingStatus());
        assertEquals("00:03", dialog.binding.tvRecordSec.getText().toString());
        assertTrue(dialog.binding.tvSubmit.isEnabled());
        assertEquals(View.VISIBLE, dialog.binding.ivStartAudio.getVisibility());

        // Refresh returns the dialog to ready and disables submit again.
        dialog.binding.ivRefreshBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VoiceRecordingStatus.ready, dialog.getCurrentRecordingStatus());
        assertFalse(dialog.binding.tvSubmit.isEnabled());

        dialog.binding.ivRecordBtn.performClick();
        // One second on the looper clock before stop gives the duration checked at submit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        dialog.binding.ivStopRecord.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VoiceRecordingStatus.recorded, dialog.getCurrentRecordingStatus());
        dialog.binding.tvSubmit.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, answers.size());
        assertEquals(audio.getAbsolutePath(), answers.get(0)[0]);
        assertEquals(1.0, (Double) answers.get(0)[1], 0.2);
        // Submitting hands the path and time to the callback and dismisses the dialog.
        assertFalse(dialog.isShowing());
    }
}
