package com.cynodor.getui;

import android.content.Intent;

import com.cynodor.account.MessageCountDao;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.WindialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GtntentServiceTest {

    @Test
    public void aWinMessageCountsAndOpensTheWinPopup() throws Exception {
        DDApplication app = (DDApplication) RuntimeEnvironment.getApplication();
        app.setUserId("7");
        MessageCountDao.initCounts(app, "7");

        Intent push = new Intent(app, GtntentService.class)
                .putExtra("getui_payload", "{\"type\":\"1\",\"order_id\":\"42\",\"title\":\"中奖\"}".getBytes("UTF-8"));
        Robolectric.buildService(GtntentService.class, push).create().startCommand(0, 1);

        assertEquals("1", MessageCountDao.getMessageCount(app, "1", "7").getCount());
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(WindialogActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("42", popup.getStringExtra("order_id"));
    }
}
