/*
 * Holds the face's settings as ints by key, plus one string name, and turns each key into a typed
 * getter with its own fallback. Flag getters count a key as on only when its stored value is
 * exactly 1, so any other stored number reads as off. A key never set falls back to the default
 * passed to is, which is 1 for the ambient, decoration and brand flags and 0 for the rest.
 */
package fr.beldelin.wear.watch.framework.bridge;

import java.util.HashMap;
import java.util.Map;

/**
 * The config values by key, as the pickers write them. A missing key gives its picker's default.
 */
public class BridgeConfig {
    /**
     * Holds only the keys passed to setInt; a key set twice keeps its last value.
     */
    private final Map<String, Integer> mValues = new HashMap<>();
    private final String mDefaultWfName;
    /**
     * Stays null until setString receives DRIVER_NAME; every other string key is dropped.
     */
    private String mWfName;

    public BridgeConfig(String defaultWfName) {
        mDefaultWfName = defaultWfName;
    }

    public void setInt(String key, int value) {
        mValues.put(key, value);
    }

    public void setString(String key, String value) {
        if (key.equals("DRIVER_NAME")) mWfName = value;
    }

    public int getInt(String key, int defaultValue) {
        Integer value = mValues.get(key);
        // Unboxes only when the key is present, so a missing key gives defaultValue rather than a
        // null unboxing.
        return value == null ? defaultValue : value;
    }

    /**
     * Example: with AMBIENT_DECO unset it reads true through default 1; stored as 0 or 2 it reads
     * false.
     */
    private boolean is(String key, int defaultValue) {
        return getInt(key, defaultValue) == 1;
    }

    public int getAmbientFull() {
        return getInt("AMBIENT_FULL", 0);
    }

    public int getSecondTimezone() {
        return getInt("TIMEZONE", 0);
    }

    public int getDateFormat() {
        return getInt("DATE_FORMAT", 0);
    }

    public String getWfName() {
        // Falls back to the constructor's name until a DRIVER_NAME string arrives.
        return mWfName == null ? mDefaultWfName : mWfName;
    }

    public boolean getLeadingZero() {
        return is("LEADING_ZERO", 0);
    }

    public boolean getTwelveMode() {
        return is("TWELVE_MODE", 0);
    }

    public boolean getHideSeconds() {
        return is("HIDE_SECONDS", 0);
    }

    public boolean getDateAmb() {
        return is("DATEAMB", 1);
    }

    public boolean getDigitalAmb() {
        return is("DIGITALAMB", 1);
    }

    public boolean getBatteryAmb() {
        return is("BATTERYAMB", 1);
    }

    public boolean getAmbientDeco() {
        return is("AMBIENT_DECO", 1);
    }

    public boolean getHideBattW() {
        return is("WIDGET_HIDE_BATTERY_W", 0);
    }

    public boolean getHideBattM() {
        return is("WIDGET_HIDE_BATTERY_M", 0);
    }

    public boolean getShortcutHide() {
        return is("SHORTCUT_HIDE", 0);
    }

    public boolean getLockerActivated() {
        return is("LOCKER", 0);
    }

    public boolean getBrandName() {
        return is("BRAND_NAME", 1);
    }

    public boolean getForcedUsDate() {
        return is("FORCED_US_DATE", 0);
    }

    public boolean getWeekIso() {
        return is("WEEK_ISO", 0);
    }
}
