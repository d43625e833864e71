/*
 * Lists preset names and, on a tap, hands the chosen preset's "KEY=value;" string to the config
 * activity. Subclasses fill the list in fillDefault, which runs in onCreate, before the view is
 * built.
 */
package fr.beldelin.wear.watch.frameworkmobile.preset;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;
import java.util.Map;

import fr.beldelin.wear.watch.frameworkmobile.activity.config.AbstractWatchFaceCompanionConfigActivity;

/**
 * Lists the presets by name; choosing one applies its "KEY=value;" pairs to the config screen.
 */
public abstract class AbstractPresetFragment extends Fragment {
    /**
     * Keeps insertion order, so items appear in the order they were added; a repeated name
     * replaces the earlier value in its first position.
     */
    private final Map<String, String> mPresets = new LinkedHashMap<>();

    protected abstract void fillDefault();

    protected void addDefaultPreset(String name, String value) {
        mPresets.put(name, value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fillDefault();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        for (Map.Entry<String, String> preset : mPresets.entrySet()) {
            TextView item = new TextView(getContext());
            item.setText(preset.getKey());
            item.setTextSize(16);
            item.setTextColor(Color.BLACK);
            item.setPadding(0, 24, 0, 24);
            // Requires the host activity to be the config activity; the value is passed as is to
            // applyPreset.
            item.setOnClickListener(v -> ((AbstractWatchFaceCompanionConfigActivity) requireActivity()).applyPreset(preset.getValue()));
            list.addView(item);
        }
        return list;
    }
}
