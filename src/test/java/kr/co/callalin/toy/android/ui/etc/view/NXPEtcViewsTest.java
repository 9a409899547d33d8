/*
 * Inflates two small views from the etc package and checks how they are set up and how their
 * buttons reach the listeners given to them.
 */
package kr.co.callalin.toy.android.ui.etc.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.callalin.npaccount.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NXPEtcViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void datePickerOffersPastYearsAndConfirmsYearAndMonth() {
        NXPDatePickerView picker = (NXPDatePickerView) LayoutInflater.from(activity).inflate(R.layout.nxp_date_picker_view, null);
        List<String> heard = new ArrayList<>();
        picker.setOnDatePickerListener(new NXPDatePickerView.NXPDatePcikerListener() {
            @Override
            public void onCancel() {
                heard.add("cancel");
            }

            @Override
            public void onConfirm(int year, int month) {
                heard.add(year + "/" + month);
            }
        });
        NumberPicker year = picker.findViewById(R.id.number_picker_year);
        NumberPicker month = picker.findViewById(R.id.number_picker_month);
        // With the current year written as N, the year picker spans N-150 to N-1 and starts on
        // N-21. The month picker spans 1 to 12.
        int now = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(now - 150, year.getMinValue());
        assertEquals(now - 1, year.getMaxValue());
        assertEquals(now - 21, year.getValue());
        assertEquals(1, month.getMinValue());
        assertEquals(12, month.getMaxValue());

        // After month 3 is chosen and OK is pressed, the listener hears once: onConfirm with the
        // default year N-21 and 3. onCancel is never called.
        month.setValue(3);
        picker.findViewById(R.id.number_picker_ok_btn).performClick();
        assertEquals(List.of((now - 21) + "/3"), heard);
    }

    @Test
    public void settlementConfirmHandsEachAnswerToItsListener() {
        NXPSettlementFundConfirmView confirm = (NXPSettlementFundConfirmView) LayoutInflater.from(activity).inflate(R.layout.nxp_settlement_fund_confirm_view, null);
        List<String> heard = new ArrayList<>();
        confirm.setYesButton("Yes", v -> heard.add("yes"));
        confirm.setNoButton("No", v -> heard.add("no"));
        Button yes = confirm.findViewById(R.id.btnYes);
        // setYesButton also sets the button's label, not just its listener.
        assertEquals("Yes", yes.getText().toString());

        // The recorded order follows the click order, and each button reached only the listener
        // passed with it.
        confirm.findViewById(R.id.btnNo).performClick();
        yes.performClick();
        assertEquals(List.of("no", "yes"), heard);
    }
}
