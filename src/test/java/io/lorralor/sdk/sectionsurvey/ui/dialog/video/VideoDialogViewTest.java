/*
 * One Robolectric test that walks VideoDialogView through its ready, recording and recorded
 * states. At each state it checks which of the record, stop and play buttons are visible and
 * whether submit is enabled. The dialog is shown through the activity's fragment manager. The
 * camera container's first child text shows which camera is previewed. The looper clock is
 * advanced by 2000 ms between record and stop, so the submit callback should report a duration
 * near 2 seconds together with the question id and clip path.
 */
package io.lorralor.sdk.sectionsurvey.ui.dialog.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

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
public class VideoDialogViewTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int shown(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    @Test
    public void buttonsFollowTheRecordingStatusAndSubmitSendsTheClip() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        File clip = File.createTempFile("answer", ".mp4");
        // Only the temporary file's path is kept; the file is deleted so the dialog writes the
        // clip there itself.
        clip.delete();
        List<Object[]> answers = new ArrayList<>();
        VideoDialogView dialog = new VideoDialogView("q7", clip, 10000,
                (base64, question, path, duration) -> { answers.add(new Object[] {question, path, duration}); return Unit.INSTANCE; });
        // The looper is idled after show so the fragment creates its view before requireView is
        // called.
        dialog.show(activity.getSupportFragmentManager(), VideoDialogView.Companion.getTAG());
        idle();
        View root = dialog.requireView();
        FrameLayout camera = root.findViewById(io.lorralor.sharedmodule.R.id.fl_camera_container);

        // ready: record shown, stop and play hidden, nothing to submit, front camera previewed
        assertEquals(RecordingStatus.ready, dialog.getCurrentRecordingStatus());
        assertEquals(View.VISIBLE, shown(root, io.lorralor.sharedmodule.R.id.iv_record_btn));
        assertEquals(View.GONE, shown(root, io.lorralor.sharedmodule.R.id.iv_stop_record));
        assertEquals(View.GONE, shown(root, io.lorralor.sharedmodule.R.id.iv_start_video));
        assertFalse(root.findViewById(io.lorralor.sharedmodule.R.id.tv_submit).isEnabled());
        assertEquals("front camera", ((TextView) camera.getChildAt(0)).getText().toString());
        // Tapping the rear-camera option swaps the preview text from "front camera" to "rear
        // camera".
        root.findViewById(io.lorralor.sharedmodule.R.id.ll_rear_cam).performClick();
        idle();
        assertEquals("rear camera", ((TextView) camera.getChildAt(0)).getText().toString());

        // recording: only stop
        root.findViewById(io.lorralor.sharedmodule.R.id.iv_record_btn).performClick();
        idle();
        assertEquals(RecordingStatus.recording, dialog.getCurrentRecordingStatus());
        assertEquals(View.GONE, shown(root, io.lorralor.sharedmodule.R.id.iv_record_btn));
        assertEquals(View.VISIBLE, shown(root, io.lorralor.sharedmodule.R.id.iv_stop_record));
        assertEquals(View.VISIBLE, shown(root, io.lorralor.sharedmodule.R.id.tv_record_sec));

        // recorded: play and submit, no record or stop
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        root.findViewById(io.lorralor.sharedmodule.R.id.iv_stop_record).performClick();
        idle();
        assertEquals(RecordingStatus.recorded, dialog.getCurrentRecordingStatus());
        assertEquals(View.GONE, shown(root, io.lorralor.sharedmodule.R.id.iv_record_btn));
        assertEquals(View.GONE, shown(root, io.lorralor.sharedmodule.R.id.iv_stop_record));
        assertEquals(View.VISIBLE, shown(root, io.lorralor.sharedmodule.R.id.iv_start_video));
        assertEquals(View.VISIBLE, shown(root, io.lorralor.sharedmodule.R.id.tv_record_sec));
        assertTrue(root.findViewById(io.lorralor.sharedmodule.R.id.tv_submit).isEnabled());

        root.findViewById(io.lorralor.sharedmodule.R.id.tv_submit).performClick();
        idle();
        assertEquals(1, answers.size());
        assertEquals("q7", answers.get(0)[0]);
        assertEquals(clip.getAbsolutePath(), answers.get(0)[1]);
        // The duration arrives as a Double and must be within 0.2 of 2.0.
        assertEquals(2.0, (Double) answers.get(0)[2], 0.2);
    }
}
