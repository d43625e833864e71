/*
 * Renders the face for each home-screen widget into a bitmap and keeps the widgets fresh with a
 * one-shot alarm that is re-armed on every update. onUpdate draws the requested widgets, then sets
 * an alarm for the next minute boundary that re-sends the update broadcast for all of this
 * provider's widgets. render builds a widget-mode view, loads that widget's saved config, lays it
 * out square, draws it off-screen and installs the bitmap with a tap that opens the config screen.
 */
package fr.beldelin.wear.watch.frameworkmobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The home-screen widget: the face rendered square from the widget's own config, each minute;
 * a tap opens the config screen of that widget.
 */
public class WatchFaceWidgetProvider extends AppWidgetProvider {
    /**
     * Lower bound, in dp, of the square side, so a widget that reports a smaller or zero size
     * still renders.
     */
    private static final int MIN_SIZE_DP = 110;

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        for (int widgetId : widgetIds) render(context, manager, widgetId);
        // All widget ids, not only widgetIds, go into the alarm's broadcast, so the next tick
        // refreshes every instance.
        int[] all = manager.getAppWidgetIds(new ComponentName(context, WatchFaceWidgetProvider.class));
        Intent update = new Intent(context, WatchFaceWidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, all);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, update, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long now = System.currentTimeMillis();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, now + 60000 - now % 60000, pending);
    }

    public static void render(Context context, AppWidgetManager manager, int widgetId) {
        AbstractMobileApplication app = (AbstractMobileApplication) context.getApplicationContext();
        Bundle options = manager.getAppWidgetOptions(widgetId);
        // The side is the smaller of min width and min height in dp, never below 110; e.g. 180 by
        // 120 gives 120, which density 2.0 turns into 240 px.
        int sizeDp = Math.max(MIN_SIZE_DP, Math.min(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)));
        int size = (int) (sizeDp * context.getResources().getDisplayMetrics().density);
        AbstractWatchFaceView view = app.createWatchFaceView(context, true);
        view.applyConfig(ConfigStorage.load(context, widgetId));
        // Measure and layout must come before draw; layout triggers onSizeChanged, which hands the
        // size to the painter.
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_face);
        views.setImageViewBitmap(R.id.widget_image, bitmap);
        Intent configure = new Intent(context, app.getConfigClass()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Using widgetId as request code keeps each widget's PendingIntent distinct, since
        // differing extras alone do not.
        views.setOnClickPendingIntent(R.id.widget_image,
                PendingIntent.getActivity(context, widgetId, configure, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(widgetId, views);
    }
}
