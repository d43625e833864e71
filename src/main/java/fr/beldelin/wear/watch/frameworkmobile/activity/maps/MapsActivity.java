/*
 * Shows a map whose first tap stores that position as the manual weather latitude and longitude in
 * the default preferences and closes the screen. The MapView is created in code and each activity
 * lifecycle call is forwarded to it, as the MapView requires.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.maps;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import fr.beldelin.wear.watch.frameworkmobile.WeatherFetcher;

/**
 * A map; a tap on it stores that position as the manual weather position and closes it.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener {
    private MapView mMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMapView = new MapView(this);
        setContentView(mMapView);
        // Must receive the saved state before getMapAsync.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Taps are handled only once the map is ready.
        map.setOnMapClickListener(this);
    }

    @Override
    public void onMapClick(LatLng position) {
        // Doubles are narrowed to floats under the keys WeatherFetcher reads; finish then closes
        // the map.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putFloat(WeatherFetcher.PREF_LATITUDE, (float) position.latitude)
                .putFloat(WeatherFetcher.PREF_LONGITUDE, (float) position.longitude).apply();
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        // Paused and stopped before the activity, the reverse of start and resume.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mMapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
