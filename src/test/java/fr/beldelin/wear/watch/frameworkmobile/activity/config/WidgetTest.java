/*
 * Covers the home screen widget: binding a widget id to the provider, running the config activity
 * as its configure step, the rendered face image, the refresh alarm, the tap that reopens
 * configuration, and a per-widget config kept apart from the watch face's. image reads the bitmap
 * shown by the widget views the shadow manager inflates. A last test checks that a face built for
 * the widget draws the same pixels two seconds apart.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import static fr.beldelin.wear.watch.frameworkmobile.activity.config.ConfigScreenTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.GregorianCalendar;

import fr.beldelin.wear.watch.christmaslights.R;
import fr.beldelin.wear.watch.christmaslights.WatchFaceCompanionConfigActivity;
import fr.beldelin.wear.watch.christmaslights.WatchFaceView;
import fr.beldelin.wear.watch.frameworkmobile.ConfigStorage;
import fr.beldelin.wear.watch.frameworkmobile.WatchFaceWidgetProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    private Bitmap image(int widgetId) {
        // getViewFor inflates the views last pushed for this id, so the bitmap reflects the latest
        // update.
        ImageView image = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widget_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void widgetShowsTheFaceAndItsConfigScreenReRendersIt() {
        int widgetId = 42;
        // Binding needs permission, which is granted through the shadow before
        // bindAppWidgetIdIfAllowed.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        assertTrue(manager.bindAppWidgetIdIfAllowed(widgetId, new ComponentName(app, WatchFaceWidgetProvider.class)));
        Intent place = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, WatchFaceCompanionConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Started with the configure action and the widget id, the activity must return RESULT_OK
        // carrying the same id.
        ActivityController<WatchFaceCompanionConfigActivity> placing = Robolectric.buildActivity(WatchFaceCompanionConfigActivity.class, place).setup();
        assertEquals(Activity.RESULT_OK, shadowOf(placing.get()).getResultCode());
        assertEquals(widgetId, shadowOf(placing.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Finishing the configure activity must leave a rendered widget behind: a square image at
        // least 110 px wide.
        placing.pause().stop().destroy();
        assertNotNull(shadowOf(manager).getViewFor(widgetId));
        Bitmap first = image(widgetId);
        assertEquals(first.getWidth(), first.getHeight());
        assertTrue(first.getWidth() >= 110);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Firing the next scheduled alarm and idling the main looper triggers a re-render.
        // assertNotSame only checks that a new bitmap object was set.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, image(widgetId));
        first = image(widgetId);

        // Tapping the image opens the config activity for this widget, which hides rows such as
        // ANIMATION and WIDGET_LEFT.
        shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widget_image).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(WatchFaceCompanionConfigActivity.class.getName(), open.getComponent().getClassName());
        WatchFaceCompanionConfigActivity activity = Robolectric.buildActivity(WatchFaceCompanionConfigActivity.class, open).setup().get();
        assertNull(activity.getViewFromConfigKey("ANIMATION"));
        assertNull(activity.getViewFromConfigKey("WIDGET_LEFT"));

        LinearLayout colours = (LinearLayout) find(activity.getViewFromConfigKey("DIGIT_TEXT_COLOR"), HorizontalScrollView.class).getChildAt(0);
        // Colour item 1, -65536, goes into the widget's own config only. The face config stays
        // empty, and the widget image changes.
        colours.getChildAt(1).performClick();
        assertEquals(-65536, ConfigStorage.load(app, widgetId).getInt("DIGIT_TEXT_COLOR"));
        assertEquals(0, ConfigStorage.load(app, AppWidgetManager.INVALID_APPWIDGET_ID).size());
        assertFalse(first.sameAs(image(widgetId)));
    }

    @Test
    public void widgetFaceShowsNoSeconds() {
        // Built with true, unlike the previews built with false elsewhere.
        WatchFaceView face = new WatchFaceView(app, true);
        face.getPainter().setSize(300, 300);
        Bitmap two = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // Seconds 2 and 4 fall in the same minute, so equal crops mean the seconds are not drawn.
        face.getPainter().draw(new Canvas(two), new GregorianCalendar(2026, 11, 17, 10, 5, 2).getTimeInMillis());
        Bitmap four = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        face.getPainter().draw(new Canvas(four), new GregorianCalendar(2026, 11, 17, 10, 5, 4).getTimeInMillis());
        // Where the seconds of a preview stand, at 556, 301 of 600.
        assertTrue(Bitmap.createBitmap(two, 265, 140, 25, 12).sameAs(Bitmap.createBitmap(four, 265, 140, 25, 12)));
    }
}
