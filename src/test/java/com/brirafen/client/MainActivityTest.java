package com.brirafen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsEveryPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.app.groups.containsKey("vip1"));
        for (int page = 3; page >= 0; page--) {
            activity.selectPage(page);
            ShadowLooper.idleMainLooper();
            assertEquals(page, activity.page);
        }
        assertTrue(((TextView) activity.content.getChildAt(2)).getText().toString().contains("VIP 1"));
    }
}
