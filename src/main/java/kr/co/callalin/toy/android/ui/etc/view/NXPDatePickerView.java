/*
 * A deprecated year-and-month picker that reports the user's choice through a listener. initView
 * looks up two NumberPickers and sets their ranges and starting values from the current date, then
 * gives their text the theme's on-surface colour. It also wires the OK and close buttons to one
 * shared click listener and hides the back button. That listener forwards OK as onConfirm with
 * both picker values and close as onCancel. A listener must be registered with
 * setOnDatePickerListener first; until then clicks are only logged.
 */
package kr.co.callalin.toy.android.ui.etc.view;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.callalin.core.toylog.ToyLog;
import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.util.NUIThemeUtils;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;

/**
 * @deprecated
 */
@Deprecated
public class NXPDatePickerView extends NXPLinearLayout {
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NXPDatePcikerListener datePickerListener;

    /**
     * Both buttons share this instance and it branches on the clicked view's id, so any button
     * added later needs its own id branch here.
     */
    private final NUIClickListener onSwallowClickListener = new NUIClickListener() {
        @Override
        protected void onSwallowClick(final View view) {
            // Clicks that arrive before setOnDatePickerListener are logged and dropped, so neither
            // callback fires.
            if (datePickerListener == null) {
                ToyLog.d("datePickerListener is null.");
                return;
            }

            int id = view.getId();

            // 확인
            if (id == R.id.number_picker_ok_btn) {
                // Focus is cleared before the values are read so that a number typed into a
                // picker's text field is committed to the picker before getValue runs.
                yearPicker.clearFocus();
                monthPicker.clearFocus();

                // The month passed on is 1 to 12, as set up in initView, not the zero-based
                // Calendar month.
                datePickerListener.onConfirm(yearPicker.getValue(), monthPicker.getValue());
            }
            // 취소
            else if (id == com.callalin.platform.ui.R.id.closeBtn) {
                datePickerListener.onCancel();
            }
        }
    };

    public NXPDatePickerView(Context context) {
        super(context);
    }
    public NXPDatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public NXPDatePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        // The picker ranges are fixed from the current date at the time initView runs.
        Calendar calendar = GregorianCalendar.getInstance();

        // 현재 시간 불러오기
        final int initYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), so it is shifted by one when it becomes the
        // month picker's value.
        final int initMonth = calendar.get(Calendar.MONTH);

        int colorOnSurface = NUIThemeUtils.getAttributeData(getContext(), com.callalin.platform.ui.R.attr.toyColorOnSurface, new TypedValue(), true);
        // 년 선택
        yearPicker = (NumberPicker)findViewById(R.id.number_picker_year);
        if(yearPicker != null){
            // With current year Y the range is Y-150 through Y-1, so the current year itself
            // cannot be chosen, and the wheel starts at Y-21.
            yearPicker.setMaxValue(initYear - 1);
            yearPicker.setMinValue(initYear - 150);
            yearPicker.setValue(initYear - 21);
            // With wrapping off, scrolling stops at the first and last year instead of cycling
            // round.
            yearPicker.setWrapSelectorWheel(false);
            setTextColor(yearPicker, colorOnSurface);
        }

        // 월 선택
        monthPicker = (NumberPicker)findViewById(R.id.number_picker_month);
        if(monthPicker != null){
            monthPicker.setMinValue(1);
            monthPicker.setMaxValue(12);
            // Example: in January calendar.get returns 0, so the picker starts on 1.
            monthPicker.setValue(initMonth + 1);
            monthPicker.setWrapSelectorWheel(false);

            setTextColor(monthPicker, colorOnSurface);
        }

        // 확인버튼
        View view = findViewById(R.id.number_picker_ok_btn);
        if(view != null){
            view.setOnClickListener(onSwallowClickListener);
        }

        // 취소버튼
        view = findViewById(com.callalin.platform.ui.R.id.closeBtn);
        if(view != null){
            view.setOnClickListener(onSwallowClickListener);
        }

        // INVISIBLE rather than GONE keeps the back button's space in the layout while hiding it.
        view = findViewById(com.callalin.platform.ui.R.id.backBtn);
        if(view != null){
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Styles the picker's inner EditText. From Android Q the cursor drawable and the text colour are
     * set through public API. Older versions reach private fields by reflection to set the cursor,
     * the wheel paint colour and the text colour. Any reflection failure is swallowed, and the
     * remaining steps are then left unapplied.
     */
    private void setTextColor(final NumberPicker numberPicker, final int color){
        // Only the EditText children are styled. If the picker has no such child, neither the
        // colour nor the cursor changes.
        int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            if(child instanceof EditText){
                EditText editText = (EditText)child;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    editText.setTextCursorDrawable(com.callalin.platform.ui.R.drawable.text_cursor);
                    numberPicker.setTextColor(color);
                } else {

                    try {
                        Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                        f.setAccessible(true);
                        f.set(editText, com.callalin.platform.ui.R.drawable.text_cursor);

                        f = NumberPicker.class.getDeclaredField("mSelectorWheelPaint");
                        f.setAccessible(true);
                        ((Paint)f.get(numberPicker)).setColor(color);

                        editText.setTextColor(color);
                        // Invalidation makes the picker redraw its wheel with the paint colour
                        // changed just above.
                        numberPicker.invalidate();
                    }
                    catch (Exception e){}
                }
            }

        }

    }

    /**
     * The listener is only read when a button is clicked, so it can be set or replaced at any time
     * after construction.
     */
    public void setOnDatePickerListener(final NXPDatePcikerListener listener){
        this.datePickerListener = listener;
    }

    /**
     * onConfirm receives a year from the year picker's range and a month from 1 to 12.
     */
    public interface NXPDatePcikerListener{
        void onCancel();
        void onConfirm(int year, int month);
    }
}
