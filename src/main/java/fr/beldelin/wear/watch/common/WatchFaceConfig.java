/*
 * Holds the string keys under which watch face settings are stored in a config data item, plus
 * three static strings that hold the parts of a Base64 public key; the class has no behavior, only
 * fields.
 */
package fr.beldelin.wear.watch.common;

/**
 *
 * Keys for the config data item
 *
 */
public class WatchFaceConfig {

    /**
     * Each key's string matches its constant name; changing a string would stop lookups of values
     * already stored under the old key.
     */
    public static final String KEY_WIDGET_LEFT = "WIDGET_LEFT";
    public static final String KEY_WIDGET_RIGHT = "WIDGET_RIGHT";
    public static final String KEY_WIDGET_CENTER = "WIDGET_CENTER";
    public static final String KEY_SHORTCUT_BLEFT = "SHORTCUT_BLEFT";
    public static final String KEY_SHORTCUT_BRIGHT = "SHORTCUT_BRIGHT";
    public static final String KEY_SHORTCUT_TLEFT = "SHORTCUT_TLEFT";
    public static final String KEY_SHORTCUT_TRIGHT = "SHORTCUT_TRIGHT";
    public static final String KEY_BACKGROUND_IDX = "BACKGROUND_IDX";
    public static final String KEY_ANIMATION = "ANIMATION";
    public static final String KEY_DIGIT_TEXT_COLOR = "DIGIT_TEXT_COLOR";
    public static final String KEY_COLOR_A = "COLOR_A";
    public static final String KEY_COLOR_B = "COLOR_B";
    public static final String KEY_COLOR_C = "COLOR_C";
    public static final String KEY_COLOR_D = "COLOR_D";
    public static final String KEY_BACKGROUND_SW = "BACKGROUND_SW";
    public static final String KEY_BACKGROUND_COL = "BACKGROUND_COL";

    // Base64 public key, split into three parts
    public static String base64EncodedPublicKey1 = "YOUR_BASE64_PUBLIC_KEY_PART1";
    /**
     * Unlike the keys, these parts are not final, so any code can reassign them at runtime.
     */
    public static String base64EncodedPublicKey2 = "YOUR_BASE64_PUBLIC_KEY_PART2";
    public static String base64EncodedPublicKey3 = "YOUR_BASE64_PUBLIC_KEY_PART3";

}
