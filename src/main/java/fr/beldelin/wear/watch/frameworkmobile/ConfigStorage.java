package fr.beldelin.wear.watch.frameworkmobile;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.wearable.DataMap;

/**
 * The configs saved on the phone, one for the watch face and one per home-screen widget, each as
 * "KEY=value;" pairs like a preset. Values are ints, but DRIVER_NAME, a string, kept encoded so that
 * it may hold ';' and '='.
 */
public class ConfigStorage {
    public static final String STRING_KEY = "DRIVER_NAME";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("configs", Context.MODE_PRIVATE);
    }

    private static String name(int widgetId) {
        return widgetId == AppWidgetManager.INVALID_APPWIDGET_ID ? "watch" : "widget_" + widgetId;
    }

    public static DataMap load(Context context, int widgetId) {
        return parse(prefs(context).getString(name(widgetId), ""));
    }

    public static void save(Context context, int widgetId, DataMap config) {
        StringBuilder value = new StringBuilder();
        for (String key : config.keySet()) {
            value.append(key).append('=').append(key.equals(STRING_KEY) ? Uri.encode(config.getString(key)) : config.get(key).toString()).append(';');
        }
        prefs(context).edit().putString(name(widgetId), value.toString()).apply();
    }

    public static DataMap parse(String value) {
        DataMap config = new DataMap();
        for (String pair : value.split(";")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            String key = pair.substring(0, equals);
            if (key.equals(STRING_KEY)) config.putString(key, Uri.decode(pair.substring(equals + 1)));
            else config.putInt(key, Integer.parseInt(pair.substring(equals + 1)));
        }
        return config;
    }
}
