/*
 * Inflates NXPPlayNowCodeAlertContentView in a plain activity whose
 * NXToyCommonPreferenceController has been initialised. It checks that the negative button stays
 * hidden until given text and that the second conflict line shows its string resource. It also
 * checks that each of the three buttons runs the runnable registered for it.
 */
package kr.co.callalin.toy.android.ui.auth.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.npaccount.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NXPPlayNowCodeAlertContentViewTest {

    @Test
    public void eachButtonRunsItsRunnable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NXToyCommonPreferenceController.getInstance().init(activity);
        NXPPlayNowCodeAlertContentView alert = (NXPPlayNowCodeAlertContentView) LayoutInflater.from(activity).inflate(R.layout.nxp_play_now_code_alert_content_view, null);
        List<String> ran = new ArrayList<>();
        alert.setShowPlayNowCodeButtonClickListener(() -> ran.add("code"));
        alert.setNegativeButtonClickListener(() -> ran.add("negative"));
        alert.setPositiveButtonClickListener(() -> ran.add("positive"));
        View negative = alert.findViewById(R.id.alert_btn_negative);
        // The negative button starts GONE, and setNegativeButtonText makes it VISIBLE as well as
        // setting its label.
        assertEquals(View.GONE, negative.getVisibility());
        alert.setNegativeButtonText("Later");
        assertEquals(View.VISIBLE, negative.getVisibility());
        assertEquals(activity.getString(com.callalin.platform.ui.R.string.npres_playnow_account_link_conflict_message_line_2),
                ((TextView) alert.findViewById(R.id.play_now_change_conflict_message_two)).getText().toString());

        // The three buttons share one listener that drops taps closer than its interval.
        for (int id : new int[] {R.id.play_now_alert_show_play_now_code_button, R.id.alert_btn_negative, R.id.alert_btn_positive}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            alert.findViewById(id).performClick();
        }
        // The exact order, one entry per tap, shows each button ran only its own runnable, once.
        assertEquals(List.of("code", "negative", "positive"), ran);
    }
}
