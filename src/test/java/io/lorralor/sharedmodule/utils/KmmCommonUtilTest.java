/*
 * Checks the screen-name rules in KmmCommonUtil, the check that lets only a valid name go on, a
 * permission check with nothing to check, and the keyboard type of KmmUtility's single-input
 * alert. The suspending check runs under runBlocking, once for each name. The alert checks read
 * the latest dialog's custom view through Robolectric's shadows.
 */
package io.lorralor.sharedmodule.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import io.lorralor.sharedmodule.enum_.KmmKeyboardType;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KmmCommonUtilTest {
    @Test
    public void screenNamesAreTwoToThirtyCharactersNotOnlyDigitsWithoutPunctuation() {
        KmmCommonUtil util = KmmCommonUtil.INSTANCE;
        // The cases fix the rule: 2 to 30 characters, Hangul and spaces allowed. Null, 1 or 31
        // characters, all digits, and underscore punctuation fail.
        assertTrue(util.isValidScreenName("ab"));
        assertTrue(util.isValidScreenName("홍길동 3"));
        assertFalse(util.isValidScreenName(null));
        assertFalse(util.isValidScreenName("a"));
        assertFalse(util.isValidScreenName("a".repeat(31)));
        assertFalse(util.isValidScreenName("12345"));
        assertFalse(util.isValidScreenName("a_b"));
    }

    @Test
    public void onlyAValidScreenNameGoesOnAfterTheCheck() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        List<String> passed = new ArrayList<>();
        // Each name runs to the end under runBlocking before the next one starts.
        for (String name : new String[] {"a".repeat(31), "a_b", "12345", "Mina"})
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> KmmCommonUtil.INSTANCE.showScreenNameValidationError(
                    context, name, () -> { passed.add(name); return Unit.INSTANCE; }, cont));
        assertEquals(List.of("Mina"), passed);
    }

    @Test
    public void nothingToCheckCountsAsGranted() {
        // A null permission list passes with nothing to request.
        assertTrue(KmmPermissionManager.INSTANCE.getPermissions(RuntimeEnvironment.getApplication(), null, 1));
    }

    @Test
    public void inputAlertsGetTheKeyboardOfTheirType() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the expected input types by index, in the same order as types.
        int[] expected = {InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS};
        KmmKeyboardType[] types = {KmmKeyboardType.DECIMAL, KmmKeyboardType.EMAIL};
        for (int i = 0; i < types.length; i++) {
            KmmUtility.INSTANCE.showSingleInputAlert(activity, null, null, null, null, null, types[i], null, null, null, s -> Unit.INSTANCE);
            // The dialog's view is a LinearLayout whose first child is the input field.
            LinearLayout fields = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            assertEquals(expected[i], ((EditText) fields.getChildAt(0)).getInputType());
        }
    }
}
