/*
 * Robolectric test that taps the home screen's settings view, checks that the recorded intent
 * targets EB_SettingActivity, then builds that activity from the same intent and checks that setup
 * gave it a holder, a notch switch and an outline path.
 */
package com.almelix.borderlightwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EB_HomePageTest {

    @Test
    public void launcherOpensTheSettingsScreen() {
        EB_HomePage home = Robolectric.buildActivity(EB_HomePage.class).setup().get();
        home.findViewById(R.id.settings).performClick();

        // getNextStartedActivity only returns the recorded intent and launches nothing, so the
        // settings screen is built by hand from it.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(EB_SettingActivity.class.getName(), started.getComponent().getClassName());
        EB_SettingActivity settings = Robolectric.buildActivity(EB_SettingActivity.class, started).setup().get();
        assertNotNull(settings.surfaceHolder);
        assertNotNull(settings.notchSwitch);
        assertNotNull(settings.borderPath);
    }
}
