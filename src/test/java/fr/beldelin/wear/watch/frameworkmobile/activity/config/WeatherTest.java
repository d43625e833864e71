package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import static fr.beldelin.wear.watch.frameworkmobile.activity.config.ConfigScreenTest.find;
import static fr.beldelin.wear.watch.frameworkmobile.activity.config.ConfigScreenTest.select;
import static fr.beldelin.wear.watch.frameworkmobile.activity.config.ConfigScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import fr.beldelin.wear.watch.christmaslights.WatchFaceCompanionConfigActivity;
import fr.beldelin.wear.watch.frameworkmobile.AbstractWatchFaceView;
import fr.beldelin.wear.watch.frameworkmobile.WeatherFetcher;
import fr.beldelin.wear.watch.frameworkmobile.activity.maps.MapsActivity;
import stubs.server.WeatherServer;

/** Weather against the weather server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherTest {
    private HttpServer server;
    private SharedPreferences prefs;
    private WatchFaceCompanionConfigActivity activity;
    private TextView state;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        server = WeatherServer.start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(WeatherFetcher.PREF_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort()).apply();
        activity = Robolectric.buildActivity(WatchFaceCompanionConfigActivity.class).setup().get();
        // The status line is the first child of the parent that holds the update button.
        state = (TextView) ((ViewGroup) text(activity.getWindow().getDecorView(), "Update weather now").getParent()).getChildAt(0);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String updateNow() throws InterruptedException {
        // The text is cleared first so the loop below waits for the new result rather than an
        // earlier one.
        state.setText("");
        text(activity.getWindow().getDecorView(), "Update weather now").performClick();
        // Polls up to 200 times at 25 ms, about five seconds, idling the main looper each time so
        // results posted back to the main thread are delivered. On timeout the empty text is
        // returned.
        for (int i = 0; i < 200 && state.getText().length() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return state.getText().toString();
    }

    private Bitmap preview() {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        AbstractWatchFaceView view = find(activity.getWindow().getDecorView(), AbstractWatchFaceView.class);
        view.getPainter().setSize(300, 300);
        // The instant is fixed, so two previews differ only by what changed in between, here the
        // weather.
        view.getPainter().draw(new Canvas(bitmap), 1_800_000_000_000L);
        return bitmap;
    }

    @Test
    public void mapPositionGivesItsTemperatureInCelsiusThenFahrenheit() throws Exception {
        View manual = activity.getViewFromConfigKey("WEATHER_POSITION_MANUAL");
        find(manual, SwitchCompat.class).performClick();
        // Pick opens the map activity; a map click stores the position and finishes it.
        text(manual, "Pick").performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, map).setup().get();
        maps.onMapClick(new LatLng(40, 2));
        assertTrue(maps.isFinishing());
        assertEquals(40, prefs.getFloat(WeatherFetcher.PREF_LATITUDE, 0), 0.001);

        Bitmap before = preview();
        assertEquals("10\u00B0C", updateNow());
        assertFalse(before.sameAs(preview()));
        select(find(activity.getViewFromConfigKey("WEATHER_UNIT"), Spinner.class), 1);
        assertEquals("50\u00B0F", updateNow());
    }

    @Test
    public void noPositionOrAnHttpErrorSaysSoAndKeepsTheLastWeather() throws Exception {
        assertEquals("No position", updateNow());
        prefs.edit().putInt("WEATHER_POSITION_MANUAL", 1).putFloat(WeatherFetcher.PREF_LATITUDE, 0).putFloat(WeatherFetcher.PREF_LONGITUDE, 0).apply();
        assertEquals("30\u00B0C", updateNow());
        // Appending /missing to the base URL makes the request fail. The error is shown while the
        // last reading, 30, is kept.
        prefs.edit().putString(WeatherFetcher.PREF_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/missing").apply();
        assertTrue(updateNow().startsWith("Weather update failed"));
        assertEquals(30, WeatherFetcher.getLastWeather(activity)[0]);
    }
}
