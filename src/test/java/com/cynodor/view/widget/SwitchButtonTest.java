/*
 * Checks that a SwitchButton shown in an activity flips its checked state on each click and
 * reports the new state to a CompoundButton.OnCheckedChangeListener. From an unchecked start, two
 * clicks report true and then false.
 */
package com.cynodor.view.widget;

import android.app.Activity;
import android.app.Application;
import android.widget.CompoundButton;

import com.cynodor.view.widget.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwitchButtonTest {

    @Test
    public void aTapTogglesAndReportsTheNewState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwitchButton button = new SwitchButton(activity, null);
        activity.setContentView(button);
        final List<Boolean> states = new ArrayList<>();
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                states.add(isChecked);
            }
        });
        // The first expected value is true, so the button must start unchecked when built with no
        // attributes.
        button.performClick();
        button.performClick();
        assertEquals(Arrays.asList(true, false), states);
    }
}
