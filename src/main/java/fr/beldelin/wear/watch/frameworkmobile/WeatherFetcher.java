/*
 * Gets the current temperature for a position and shares it with the phone's dials and the watch.
 * update takes the position from manual preferences or from the first last-known location, builds
 * the API address, then fetches and parses the JSON on a new thread. On success it stores the
 * rounded temperature and its unit in the default preferences, where getLastWeather later reads
 * them, and sends them to the watch under /weather. One message reaches done: directly when no
 * position is known, otherwise posted to the main thread after the fetch.
 */
package fr.beldelin.wear.watch.frameworkmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataMap;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Fetches the current weather from the provider's HTTP API (OpenWeatherMap's form, the one
 * provider of WEATHER_PROVIDER), keeps it in the phone's preferences and sends it to the watch.
 */
public class WeatherFetcher {
    /** Phone setting: the provider's base address; its default is the public one. */
    public static final String PREF_BASE_URL = "WEATHER_BASE_URL";
    /**
     * Manual coordinates, stored as floats and read only when WEATHER_POSITION_MANUAL is 1.
     */
    public static final String PREF_LATITUDE = "WEATHER_LATITUDE";
    public static final String PREF_LONGITUDE = "WEATHER_LONGITUDE";
    private static final String PREF_TEMPERATURE = "WEATHER_TEMPERATURE";
    private static final String PREF_TEMPERATURE_UNIT = "WEATHER_TEMPERATURE_UNIT";

    /** The last weather as a dial shows it (value, unit), or null before the first one. */
    public static Object[] getLastWeather(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The temperature key is present only after a fetch has succeeded; the unit defaults to C.
        if (!prefs.contains(PREF_TEMPERATURE)) return null;
        return new Object[]{prefs.getInt(PREF_TEMPERATURE, 0), prefs.getString(PREF_TEMPERATURE_UNIT, "C")};
    }

    /** Fetches off the main thread, then hands a short message to done on the main thread. */
    public static void update(AbstractMobileApplication app, DataMap config, Consumer<String> done) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        double[] position = getPosition(app, prefs);
        if (position == null) {
            done.accept(app.getString(R.string.noPosition));
            return;
        }
        // Only WEATHER_UNIT 1 selects imperial; the same flag picks the unit letter stored below.
        boolean imperial = config.getInt("WEATHER_UNIT", 0) == 1;
        // Locale.US keeps a dot as the decimal separator, so 12.34567 becomes 12.3457 rather than
        // 12,3457 under a French locale.
        String url = String.format(Locale.US, "%s/data/2.5/weather?lat=%.4f&lon=%.4f&units=%s&appid=%s",
                prefs.getString(PREF_BASE_URL, app.getString(R.string.weather_base_url)), position[0], position[1],
                imperial ? "imperial" : "metric", app.getOwmId());
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String message;
            try {
                // Reads main.temp and rounds it: 21.5 gives 22, and -0.6 gives -1.
                int temperature = (int) Math.round(new JSONObject(get(url)).getJSONObject("main").getDouble("temp"));
                String unit = imperial ? "F" : "C";
                prefs.edit().putInt(PREF_TEMPERATURE, temperature).putString(PREF_TEMPERATURE_UNIT, unit).apply();
                DataMap weather = new DataMap();
                weather.putInt("TEMPERATURE", temperature);
                weather.putString("UNIT", unit);
                app.sendToWatch("/weather", weather);
                message = temperature + "\u00B0" + unit;
            } catch (Exception e) {
                message = app.getString(R.string.weatherError) + ": " + e.getMessage();
            }
            // Copied to an effectively final local so that the posted lambda can capture it.
            String result = message;
            main.post(() -> done.accept(result));
        }).start();
    }

    private static double[] getPosition(Context context, SharedPreferences prefs) {
        if (prefs.getInt("WEATHER_POSITION_MANUAL", 0) == 1) {
            // Manual mode without a saved latitude gives no position rather than 0,0.
            if (!prefs.contains(PREF_LATITUDE)) return null;
            return new double[]{prefs.getFloat(PREF_LATITUDE, 0), prefs.getFloat(PREF_LONGITUDE, 0)};
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers are tried, in the order returned; the first non-null
            // last-known fix wins, whatever its age.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) return new double[]{location.getLatitude(), location.getLongitude()};
            }
        } catch (SecurityException e) {
            return null;
        }
        return null;
    }

    private static String get(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Any status other than 200 fails with its code in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in 4 KB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, including the HTTP error.
            connection.disconnect();
        }
    }
}
