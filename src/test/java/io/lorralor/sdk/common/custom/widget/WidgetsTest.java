/*
 * Builds the custom input widgets, either directly or inflated from the forum post layout, under
 * the forum theme. It checks their input rules: the boxed text field's length limit and emoji
 * filter, an autocomplete that keeps only listed suggestions, the confirm button's spinner state,
 * and the choice box's selection.
 */
package io.lorralor.sdk.common.custom.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import androidx.appcompat.view.ContextThemeWrapper;

import io.lorralor.sdk.sectionsurvey.widget.MTKMultipleChoiceBox;
import io.lorralor.sdk.sectionsurvey.widget.MTKMultipleChoiceBox.Companion.BoxType;
import io.lorralor.sharedmodule.R;
import io.lorralor.sharedmodule.model.KmmChoice;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Wraps the application in the forum theme style so the widgets' attributes resolve from it.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.MTKForumTheme);

    @Test
    public void boxedTextFieldLimitsLengthDropsEmojiAndRejectsUnknownSuggestions() {
        MTKBoxedTextField field = new MTKBoxedTextField(context, null);
        field.setMaxLength(10);
        // The second limit replaces the first, so eight letters come out as the first five.
        field.setMaxLength(5);
        field.disableEmoji();
        field.getTextField().setText("abcdefgh");
        assertEquals("abcde", field.getText());
        // Text holding an emoji surrogate pair must leave the field empty, not just lose the
        // emoji.
        field.getTextField().setText("hi \uD83D\uDE00");
        assertEquals("", field.getText());

        List<String> reported = new ArrayList<>();
        // With the flag set to true, Done on "Seo", which is not in the list, clears the field and
        // reports the empty string. The exact "Busan" stays.
        field.setAutocompleteSuggestions(Arrays.asList("Seoul", "Busan"), true);
        field.setOnTextChangedCallBack(s -> { reported.add(s); return Unit.INSTANCE; });
        field.getAutoCompleteTextField().setText("Seo");
        field.getAutoCompleteTextField().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", field.getAutoCompleteTextField().getText().toString());
        assertEquals("", reported.get(reported.size() - 1));
        field.getAutoCompleteTextField().setText("Busan");
        field.getAutoCompleteTextField().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Busan", field.getAutoCompleteTextField().getText().toString());
    }

    @Test
    public void confirmButtonSpinnerHidesAndRestoresItsXmlTitle() {
        View screen = LayoutInflater.from(context).inflate(R.layout.forum_post_create, null);
        MTKConfirmButton save = screen.findViewById(R.id.save_new_post);
        Button button = save.findViewById(R.id.confirm_button_internal);
        assertEquals("Save", button.getText().toString());
        save.showLoadingSpinner();
        // A second show before any hide must not lose the title: one hide still restores "Save".
        save.showLoadingSpinner();
        // Runs anything the widget posted to the main looper before its text and state are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", button.getText().toString());
        assertFalse(button.isEnabled());
        save.hideLoadingSpinner();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Save", button.getText().toString());
        assertTrue(button.isEnabled());
        // When the button is disabled beforehand, a show/hide pair leaves it disabled.
        save.setEnabled(false);
        save.showLoadingSpinner();
        save.hideLoadingSpinner();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(button.isEnabled());

        MTKExpandingEditText desc = screen.findViewById(R.id.desc_editor);
        // The expanding editor passes its input type on to its inner EditText.
        desc.setInputType(InputType.TYPE_CLASS_NUMBER);
        assertEquals(InputType.TYPE_CLASS_NUMBER, desc.getEditText().getInputType());
    }

    @Test
    public void choiceBoxTogglesOnceAndOtherTextSelects() {
        MTKMultipleChoiceBox box = new MTKMultipleChoiceBox(context, null);
        List<Boolean> clicks = new ArrayList<>();
        box.setMultipleChoiceBox(new KmmChoice("Red", null, null, null), BoxType.checkBox, false,
                selected -> { clicks.add(selected); return Unit.INSTANCE; });
        assertEquals("Red", box.getBinding().choiceText.getText().toString());
        // One click on the row selects the box, checks its checkbox and calls the callback once,
        // with true.
        box.getBinding().getRoot().performClick();
        assertTrue(box.isSelected());
        assertTrue(box.getBinding().checkbox.isChecked());
        assertEquals(Arrays.asList(true), clicks);

        MTKMultipleChoiceBox other = new MTKMultipleChoiceBox(context, null);
        // Set up as the free-text last entry with a radio button. Typing text is expected to
        // select it and check the radio button.
        other.setAsLastTextEntry(context, null, null, null, BoxType.radioButton, null, null, null);
        assertFalse(other.isSelected());
        other.getBinding().lastTextEntry.setText("Blue");
        assertTrue(other.isSelected());
        assertTrue(other.getBinding().radioButton.isChecked());
    }
}
