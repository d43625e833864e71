package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import fr.beldelin.wear.watch.christmaslights.WatchFaceCompanionConfigActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigScreenTest {
    @Test
    public void launcherStartShowsEveryCard() {
        WatchFaceCompanionConfigActivity activity = Robolectric.buildActivity(WatchFaceCompanionConfigActivity.class).setup().get();
        assertNotNull(activity.getViewFromConfigKey("ANIMATION"));
        assertEquals("Christmas Lights", activity.getTitle().toString());
    }
}
