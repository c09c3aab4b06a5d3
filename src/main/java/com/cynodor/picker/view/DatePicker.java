/*
 * A dialog laid out as a bottom sheet, with year, month and day NumberPickers opened on today's
 * date. Changing the year or month resets the day wheel's upper bound to that month's length
 * through updateDays. Confirm turns the three wheel values into a midnight Date for the listener
 * set by setOnDateSelectListener; with no listener it only closes.
 */
package com.cynodor.picker.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;

import com.cynodor.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker sheet at the bottom of the screen: year, month and day wheels; "确定" reports the
 * chosen date and closes it, "取消" only closes it.
 */
public class DatePicker extends Dialog {

    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;
    private OnDateSelectListener dateSelectListener;

    public DatePicker(Context context, DateType type) {
        super(context);
        // Has to come before setContentView, since window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.datepicker);
        Window window = getWindow();
        // A transparent background, bottom gravity and full width make the dialog sit along the
        // screen's bottom edge.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        yearPicker = (NumberPicker) findViewById(R.id.datepicker_year);
        monthPicker = (NumberPicker) findViewById(R.id.datepicker_month);
        dayPicker = (NumberPicker) findViewById(R.id.datepicker_day);
        yearPicker.setMinValue(MIN_YEAR);
        yearPicker.setMaxValue(MAX_YEAR);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        dayPicker.setMinValue(1);
        // One listener serves both wheels because the year matters for February: 2024 gives 29
        // days, 2023 gives 28.
        NumberPicker.OnValueChangeListener monthChanged = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        yearPicker.setOnValueChangedListener(monthChanged);
        monthPicker.setOnValueChangedListener(monthChanged);
        // NumberPicker.setValue doesn't fire onValueChange, so setTime calls updateDays itself
        // rather than relying on these listeners.
        setTime(new Date());

        findViewById(R.id.datepicker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.datepicker_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (dateSelectListener != null) {
                    Calendar calendar = Calendar.getInstance();
                    // clear() drops the time of day that getInstance filled in, so the Date is
                    // midnight of the chosen day in the default time zone.
                    calendar.clear();
                    // Calendar months start at 0, so wheel value 3 (March) is passed as 2.
                    calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue());
                    dateSelectListener.onDateSelect(calendar.getTime());
                }
            }
        });
    }

    // The day wheel runs to the last day of the chosen month.
    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Using day 1 avoids roll-over while the bound is read; getActualMaximum gives 28 to 31.
        calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void setTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        yearPicker.setValue(calendar.get(Calendar.YEAR));
        monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
        // The bound must fit the new month before the day is set, or setValue would clamp the day,
        // e.g. day 31 against a previous 30-day month.
        updateDays();
        dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Whether the wheels run round from their last value to their first.
     */
    public void setCyclic(boolean cyclic) {
        yearPicker.setWrapSelectorWheel(cyclic);
        monthPicker.setWrapSelectorWheel(cyclic);
        dayPicker.setWrapSelectorWheel(cyclic);
    }

    public void setOnDateSelectListener(OnDateSelectListener listener) {
        this.dateSelectListener = listener;
    }

    public enum DateType {
        YEAR_MONTH_DAY
    }

    public interface OnDateSelectListener {
        void onDateSelect(Date date);
    }
}
