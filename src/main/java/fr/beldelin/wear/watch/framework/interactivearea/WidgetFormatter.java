package fr.beldelin.wear.watch.framework.interactivearea;

import android.util.SparseArray;

/**
 * The String.format pattern of each widget type, e.g. "%s\u00B0%s" for a value and its unit.
 */
public class WidgetFormatter {
    private final SparseArray<String> mFormats = new SparseArray<>();

    public void addFormatter(int type, String format) {
        mFormats.put(type, format);
    }

    public String format(int type, Object[] data) {
        return String.format(mFormats.get(type, "%s"), data);
    }
}
