/*
 * Shows a DatePicker in year-month-day mode, preset to a leap day. It checks that the day wheel's
 * range follows the shown month, and that the confirm button hands the shown date to the listener
 * and then dismisses the picker.
 */
package com.cynodor.view.widget;

import android.app.Activity;
import android.app.Application;
import android.widget.NumberPicker;

import com.cynodor.R;
import com.cynodor.picker.view.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatePickerTest {

    @Test
    public void confirmReportsTheShownDateAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DatePicker picker = new DatePicker(activity, DatePicker.DateType.YEAR_MONTH_DAY);
        Calendar calendar = Calendar.getInstance();
        // Clearing the calendar zeroes every time field, so the expected Date has no hour, minute,
        // second or millisecond part, and the reported date must match that exactly.
        calendar.clear();
        calendar.set(2000, Calendar.FEBRUARY, 29);
        picker.setTime(calendar.getTime());
        final List<Date> dates = new ArrayList<>();
        picker.setOnDateSelectListener(new DatePicker.OnDateSelectListener() {
            @Override
            public void onDateSelect(Date date) {
                dates.add(date);
            }
        });
        picker.show();
        // February of a leap year has 29 days on the day wheel.
        assertEquals(29, ((NumberPicker) picker.findViewById(R.id.datepicker_day)).getMaxValue());

        picker.findViewById(R.id.datepicker_confirm).performClick();
        // Date equality compares milliseconds, so this checks the time of day as well as year,
        // month and day.
        assertEquals(calendar.getTime(), dates.get(0));
        assertFalse(picker.isShowing());
    }
}
