/*
 * Robolectric tests of the two popups: each test asks a shared instance to launch its popup from a
 * bare host activity, builds the popup from the started intent, fills and clicks its form, then
 * checks the Unity message captured from standard output.
 */
package kr.co.elvotra.ngtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class popupActivityTest {
    /**
     * Kept so tearDown can restore the real stream; without it, output from later tests would keep
     * going into the buffer.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Autoflush makes each println reach the buffer at once, so the assertions can read it
        // straight after the click.
        System.setOut(new PrintStream(unity, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    @Test
    public void keyPopupSendsTheTypedKeyToUnity() {
        popupActivity.getInstance().CallAcivity(game, "Obj");
        // Robolectric only records the started intent, so the next line builds the popup from it
        // to let its extras reach the popup.
        Intent started = shadowOf(game).getNextStartedActivity();
        popupActivity popup = Robolectric.buildActivity(popupActivity.class, started).setup().get();
        assertFalse(popupActivity.getInstance().isChecked());

        ((EditText) popup.findViewById(R.id.editText)).setText("abc");
        popup.findViewById(R.id.button).performClick();

        assertEquals("UnitySendMessage Obj OnMessageKey abc", unity.toString().trim());
        assertTrue(popupActivity.getInstance().isChecked());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void noticePopupShowsTheDeviceIdAndSendsCheckDevice() {
        popupNotiActivity.getInstance().CallAcivity(game, "Obj", "dev-42");
        Intent started = shadowOf(game).getNextStartedActivity();
        popupNotiActivity popup = Robolectric.buildActivity(popupNotiActivity.class, started).setup().get();
        assertFalse(popupNotiActivity.getInstance().isChecked());

        EditText device = popup.findViewById(R.id.editText);
        assertEquals("dev-42", device.getText().toString());
        device.setText("edited");
        popup.findViewById(R.id.button).performClick();

        // The message carries the fixed word checkDevice, not the text that was typed over the
        // device id.
        assertEquals("UnitySendMessage Obj OnMessageDevice checkDevice", unity.toString().trim());
        assertTrue(popupNotiActivity.getInstance().isChecked());
    }
}
