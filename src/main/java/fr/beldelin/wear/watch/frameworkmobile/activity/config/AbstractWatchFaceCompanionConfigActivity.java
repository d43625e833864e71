/*
 * Builds a watch face's or a home-screen widget's config screen in code and keeps a DataMap config
 * in step with its controls. onCreate reads an optional widget id, loads the saved config with
 * ConfigStorage and hands it to setUpAllPickersImpl, where cards and rows are added through
 * addCard and the add methods. Each row registers a show runnable that copies stored values into
 * its control; refreshPickers reruns them with mRefreshing set so the listeners they fire don't
 * write back. A user edit goes through putInt or putString, which drop unchanged values and locked
 * premium rows, then onConfigChanged refreshes, saves, updates the previews and sends or renders.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.wearable.DataMap;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.AbstractWatchFaceView;
import fr.beldelin.wear.watch.frameworkmobile.ConfigStorage;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.WatchFaceWidgetProvider;
import fr.beldelin.wear.watch.frameworkmobile.WeatherFetcher;
import fr.beldelin.wear.watch.frameworkmobile.preset.AbstractPresetFragment;
import stubs.ads.AdBanner;
import stubs.billing.BillingStandIn;
import stubs.fit.FitSignIn;

/**
 * The config screen of a watch face, or of one home-screen widget when started with a widget id.
 * Each picker shows its value from the saved config; a change is saved at once, drawn by the
 * previews and sent to the watch (or re-renders the widget).
 */
public abstract class AbstractWatchFaceCompanionConfigActivity extends AppCompatActivity {
    /**
     * Data-layer path under which onConfigChanged sends the whole config map to the watch.
     */
    public static final String PATH_CONFIG = "/watch_face_config";
    /**
     * Path under which addSyncPremium sends a map holding only the PREMIUM flag.
     */
    public static final String PATH_PREMIUM = "/premium";
    private static final String PREMIUM_SKU = "premium";
    /**
     * Default-preferences key holding whether the Fit sign-in was granted, written by
     * addFitConnection.
     */
    private static final String PREF_FIT = "FIT_CONNECTED";

    /**
     * True when no widget id came with the intent; it picks sending to the watch over re-rendering
     * the widget, and previews are created in widget mode when it is false.
     */
    protected boolean mForWatch = true;
    /**
     * Every switch added by addSwitch, by config key; refreshPickers calls onSwitchChange for each
     * key after every refresh.
     */
    protected final Map<String, SwitchCompat> mMapSwitches = new HashMap<>();

    /**
     * Widget id from the intent, or INVALID_APPWIDGET_ID for the watch; ConfigStorage uses it to
     * choose which saved config to load and save.
     */
    private int mWidgetId;
    /**
     * Config edited in place by every picker; setUpAllPickersImpl receives this same object, so
     * rows built from its argument read the edited values.
     */
    private DataMap mConfig;
    private LinearLayout mCards;
    /**
     * Rows by config key, used by isLocked and getViewFromConfigKey; a later row with the same key
     * replaces the earlier one.
     */
    private final Map<String, View> mRows = new HashMap<>();
    /**
     * Show runnables of all rows, in the order the rows were added.
     */
    private final List<Runnable> mShows = new ArrayList<>();
    private final List<Row> mPremiumRows = new ArrayList<>();
    private final List<AbstractWatchFaceView> mPreviews = new ArrayList<>();
    /**
     * True while show runnables run, so that setChecked, setSelection and setText calls they make,
     * which fire the change listeners, are not written back to the config.
     */
    private boolean mRefreshing;
    private boolean mPremium;
    /**
     * Current outline state; previews created later start with it.
     */
    private boolean mShowInteractiveAreas;

    /**
     * Base64 X.509 RSA public key that each purchase signature is checked against.
     */
    protected abstract String getInAppPurchasePublicKey();

    /**
     * Fragment placed in the presets card; its items cast their activity to this class to call
     * applyPreset.
     */
    protected abstract AbstractPresetFragment getPresetFragmentInstance();

    /** Called after a switch changed, and after the pickers were refreshed. */
    protected void onSwitchChange(String key) {
    }

    /** A titled card of the screen; its title folds and unfolds it. */
    protected class CardContainer {
        /**
         * Layout the rows go into; the card's title hides and shows it.
         */
        final LinearLayout mContent;
        /**
         * Starts true so the first row of a card gets no divider; addRow sets it false after each
         * row.
         */
        boolean mNoSeparator = true;

        CardContainer(LinearLayout content) {
            mContent = content;
        }
    }

    /** A picker row; a premium row is locked, and a tap on it starts the purchase, until bought. */
    private class Row extends LinearLayout {
        /**
         * While true, onInterceptTouchEvent takes every touch from the children, so the control
         * can't change and the tap reaches the row's click listener instead.
         */
        boolean mLocked;
        /**
         * Premium label, created only for premium rows; lock shows it while not premium.
         */
        TextView mMark;

        Row() {
            super(AbstractWatchFaceCompanionConfigActivity.this);
            setOrientation(VERTICAL);
            setPadding(0, dp(6), 0, dp(6));
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Returning true routes the whole gesture to this row rather than to its control.
            return mLocked;
        }
    }

    /** Fills a spinner with the given entries. */
    protected class SpinnerPopulateRunnable implements Runnable {
        /**
         * May be null when a subclass computes its entries in getEntries instead.
         */
        private final String[] mEntries;
        /**
         * Set by spinner() right before run, which needs it.
         */
        Spinner mSpinner;

        public SpinnerPopulateRunnable(String[] entries) {
            mEntries = entries;
        }

        protected String[] getEntries() {
            return mEntries;
        }

        @Override
        public void run() {
            // A new adapter on each run, built from getEntries at that moment.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(AbstractWatchFaceCompanionConfigActivity.this,
                    android.R.layout.simple_spinner_item, getEntries());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(adapter);
        }
    }

    /** "None", then the zones of R.array.timezones: entry i is zone i - 1, as the painter reads it. */
    protected class TimezonePopulateRunnable extends SpinnerPopulateRunnable {
        public TimezonePopulateRunnable() {
            super(null);
        }

        @Override
        protected String[] getEntries() {
            String[] zones = getResources().getStringArray(R.array.timezones);
            // One more slot than zones for the leading None; with 3 zones there are 4 entries, and
            // zone 0 lands at position 1.
            String[] entries = new String[zones.length + 1];
            entries[0] = getString(R.string.none);
            System.arraycopy(zones, 0, entries, 1, zones.length);
            return entries;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AbstractMobileApplication app = app();
        // A missing extra gives INVALID_APPWIDGET_ID, which means the watch.
        mWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        mForWatch = mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID;
        if (!mForWatch) {
            // Confirms the widget to its host at once, so the widget is kept however the screen is
            // left.
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId));
            // Draws the widget once before any change is made.
            new WatchFaceWidgetProvider().onUpdate(this, AppWidgetManager.getInstance(this), new int[] {mWidgetId});
        }
        setTitle(app.getAppName());
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(true);
            bar.setIcon(app.getPreviewIcon());
        }
        // Read once before layout because the ad banner is added only here; a later setPremium
        // relocks rows but leaves the banner.
        mPremium = isPremium();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        mCards = new LinearLayout(this);
        mCards.setOrientation(LinearLayout.VERTICAL);
        mCards.setPadding(dp(8), dp(8), dp(8), dp(8));
        scroll.addView(mCards);
        // Height 0 with weight 1 lets the scroll take all space above the banner.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (!mPremium) {
            AdBanner banner = new AdBanner(this, app.getAdAppId());
            banner.loadAd(app.getAdUnitId());
            root.addView(banner);
        }
        setContentView(root);

        // Loaded before the pickers are built, since every row's first show reads it.
        mConfig = ConfigStorage.load(this, mWidgetId);
        setUpAllPickersImpl(mConfig);
    }

    /** Adds what every face shares, after the face's own pickers: the presets. */
    protected void setUpAllPickersImpl(DataMap config) {
        CardContainer presets = addCard(R.string.titlePresets, false);
        FrameLayout frame = new FrameLayout(this);
        // The fragment transaction needs an id to place the fragment into.
        frame.setId(R.id.presets);
        presets.mContent.addView(frame);
        // commitNow attaches the fragment before this method returns.
        getSupportFragmentManager().beginTransaction().replace(frame.getId(), getPresetFragmentInstance()).commitNow();
    }

    /** Applies every "KEY=value;" pair of a preset, as if each picker had been changed. */
    public void applyPreset(String preset) {
        // Parsed pairs replace existing keys and leave the others; the refresh, save and send then
        // run once for the whole preset rather than per key.
        mConfig.putAll(ConfigStorage.parse(preset));
        onConfigChanged();
    }

    protected CardContainer addCard(int title, boolean folded) {
        return addCard(title, folded, false);
    }

    /**
     * Builds one card and returns a container that rows are added to.
     */
    protected CardContainer addCard(int title, boolean folded, boolean withPreview) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke(1, 0xffcccccc);
        background.setCornerRadius(dp(6));
        card.setBackground(background);
        TextView titleView = text(title, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(titleView);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setVisibility(folded ? View.GONE : View.VISIBLE);
        card.addView(content);
        // A title tap swaps the content between visible and gone.
        titleView.setOnClickListener(v -> content.setVisibility(content.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        if (withPreview) {
            // Each preview starts from the current config and outline state and is tracked so
            // onConfigChanged and the outline button reach it.
            AbstractWatchFaceView preview = app().createWatchFaceView(this, !mForWatch);
            preview.applyConfig(mConfig);
            preview.setShowInteractiveAreas(mShowInteractiveAreas);
            mPreviews.add(preview);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(180), dp(180));
            params.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            content.addView(preview, params);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(8);
        // Appended at the end, so cards appear in the order addCard is called.
        mCards.addView(card, params);
        return new CardContainer(content);
    }

    /** Leaves out the divider before the next row of the card. */
    protected void forceNoSeparator(CardContainer card) {
        card.mNoSeparator = true;
    }

    protected View getViewFromConfigKey(String key) {
        return mRows.get(key);
    }

    /**
     * Same picker with no description; addRow leaves out a description of 0.
     */
    protected void addColor(CardContainer card, boolean premium, int title, int colors, String key, DataMap config, int defaultColor) {
        addColor(card, premium, title, 0, colors, key, config, defaultColor);
    }

    protected void addColor(CardContainer card, boolean premium, int title, int desc, int colors, String key, DataMap config, int defaultColor) {
        int[] values = getResources().getIntArray(colors);
        // Resource color used when the key is not in the config.
        int def = getResources().getColor(defaultColor);
        LinearLayout swatches = new LinearLayout(this);
        List<View> views = new ArrayList<>();
        for (int color : values) {
            View swatch = new View(this);
            // Stores the swatch's color value itself, not its position in the array.
            swatch.setOnClickListener(v -> putInt(key, color));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(36), dp(36));
            params.setMargins(dp(3), dp(3), dp(3), dp(3));
            swatches.addView(swatch, params);
            views.add(swatch);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(swatches);
        addRow(card, premium, title, desc, key, scroll, () -> {
            // The selected swatch gets a 4dp blue ring, the rest a 1px grey one; a stored color
            // not in the array leaves none ringed.
            int current = config.getInt(key, def);
            for (int i = 0; i < values.length; i++) {
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(values[i]);
                shape.setStroke(values[i] == current ? dp(4) : 1, values[i] == current ? 0xff2196f3 : 0xff888888);
                views.get(i).setBackground(shape);
                views.get(i).setSelected(values[i] == current);
            }
        });
    }

    protected void addSpinner(CardContainer card, boolean premium, int title, int entries, String key, DataMap config, int def) {
        addSpinner(card, premium, title, 0, entries, key, config, def);
    }

    protected void addSpinner(CardContainer card, boolean premium, int title, int desc, int entries, String key, DataMap config, int def) {
        addSpinner(card, premium, title, desc, new SpinnerPopulateRunnable(getResources().getStringArray(entries)), key, config, def);
    }

    protected void addSpinner(CardContainer card, boolean premium, int title, SpinnerPopulateRunnable populate, String key, DataMap config, int def) {
        addSpinner(card, premium, title, 0, populate, key, config, def);
    }

    private void addSpinner(CardContainer card, boolean premium, int title, int desc, SpinnerPopulateRunnable populate, String key, DataMap config,
                            int def) {
        // Stores the chosen position as the value; the supplier lets the listener drop a position
        // equal to the stored one.
        Spinner spinner = spinner(populate, () -> config.getInt(key, def), value -> putInt(key, value));
        // Selects the stored position, or def when the key is absent.
        addRow(card, premium, title, desc, key, spinner, () -> spinner.setSelection(config.getInt(key, def)));
    }

    /**
     * Same as addSpinner with no description.
     */
    protected void addWidgetSpinner(CardContainer card, boolean premium, int title, int entries, String key, DataMap config, int def) {
        addSpinner(card, premium, title, entries, key, config, def);
    }

    /**
     * Same as addSpinner with no description.
     */
    protected void addShortcutSpinner(CardContainer card, boolean premium, int title, int entries, String key, DataMap config, int def) {
        addSpinner(card, premium, title, entries, key, config, def);
    }

    protected void addSwitch(CardContainer card, boolean premium, int title, String key, DataMap config, int def) {
        addSwitch(card, premium, title, 0, key, config, def);
    }

    protected void addSwitch(CardContainer card, boolean premium, int title, int desc, String key, DataMap config, int def) {
        SwitchCompat switc = new SwitchCompat(this);
        // Stores 1 when checked, 0 when not.
        switc.setOnCheckedChangeListener((button, checked) -> putInt(key, checked ? 1 : 0));
        mMapSwitches.put(key, switc);
        // Checked only when the stored value is exactly 1.
        addRow(card, premium, title, desc, key, switc, () -> switc.setChecked(config.getInt(key, def) == 1));
    }

    protected void addThumb(CardContainer card, boolean premium, int title, int pictures, String key, DataMap config, int def) {
        LinearLayout thumbs = new LinearLayout(this);
        // Drawables are read from the typed array before it is recycled below.
        TypedArray array = getResources().obtainTypedArray(pictures);
        List<ImageView> views = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ImageView thumb = new ImageView(this);
            thumb.setImageDrawable(array.getDrawable(i));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setPadding(dp(4), dp(4), dp(4), dp(4));
            // Copy of i, since the lambda needs an effectively final value.
            int index = i;
            // Stores the thumbnail's position; with a stored 2, the third thumbnail gets the blue
            // background.
            thumb.setOnClickListener(v -> putInt(key, index));
            thumbs.addView(thumb, new LinearLayout.LayoutParams(dp(64), dp(64)));
            views.add(thumb);
        }
        array.recycle();
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(thumbs);
        addRow(card, premium, title, 0, key, scroll, () -> {
            for (int i = 0; i < views.size(); i++) {
                boolean selected = i == config.getInt(key, def);
                views.get(i).setSelected(selected);
                views.get(i).setBackgroundColor(selected ? 0xff2196f3 : Color.TRANSPARENT);
            }
        });
    }

    protected void addEditText(CardContainer card, boolean premium, int title, String key, DataMap config, int defaultText) {
        EditText edit = new EditText(this);
        edit.setSingleLine();
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit writes the whole text under the key.
                putString(key, s.toString());
            }
        });
        addRow(card, premium, title, 0, key, edit, () -> {
            // The resource default stands in while the key is absent.
            String value = config.containsKey(key) ? config.getString(key) : getString(defaultText);
            // Sets the text only when it differs, because setText during typing would move the
            // cursor and fire the watcher again.
            if (!edit.getText().toString().equals(value)) edit.setText(value);
        });
    }

    /** Two hours, 0 to 23, under two keys. */
    protected void addHoursSelector(CardContainer card, String keyFrom, String keyTo, DataMap config, int defFrom, int defTo) {
        String[] hours = new String[24];
        // Labels 0:00 to 23:00, so a spinner position equals the hour it stores.
        for (int i = 0; i < 24; i++) hours[i] = i + ":00";
        Spinner from = spinner(new SpinnerPopulateRunnable(hours), () -> config.getInt(keyFrom, defFrom), value -> putInt(keyFrom, value));
        Spinner to = spinner(new SpinnerPopulateRunnable(hours), () -> config.getInt(keyTo, defTo), value -> putInt(keyTo, value));
        LinearLayout line = new LinearLayout(this);
        line.addView(text(R.string.vibrateFrom, 14));
        line.addView(from);
        line.addView(text(R.string.vibrateTo, 14));
        line.addView(to);
        // Not premium and with no title; registered under keyFrom by addRow.
        View row = addRow(card, false, 0, 0, keyFrom, line, () -> {
            from.setSelection(config.getInt(keyFrom, defFrom));
            to.setSelection(config.getInt(keyTo, defTo));
        });
        // Also under keyTo, so getViewFromConfigKey finds the same row by either key.
        mRows.put(keyTo, row);
    }

    /** A spinner kept in the phone's preferences, not in the config. */
    protected void addPrefSpinner(CardContainer card, boolean premium, int title, int desc, int entries, String key, int def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads and writes the preferences directly, so a change is neither saved in the config
        // nor sent nor followed by a refresh.
        Spinner spinner = spinner(new SpinnerPopulateRunnable(getResources().getStringArray(entries)), () -> prefs.getInt(key, def),
                value -> prefs.edit().putInt(key, value).apply());
        addRow(card, premium, title, desc, key, spinner, () -> spinner.setSelection(prefs.getInt(key, def)));
    }

    /** A switch kept in the phone's preferences, and a button that works only while it is on. */
    protected void addSwitchForButton(CardContainer card, boolean premium, int title, int desc, String key, int def, View.OnClickListener listener) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SwitchCompat switc = new SwitchCompat(this);
        Button button = button(R.string.pickPosition, listener);
        // Stores 1 or 0 in the preferences and makes the button follow the switch.
        switc.setOnCheckedChangeListener((b, checked) -> {
            prefs.edit().putInt(key, checked ? 1 : 0).apply();
            button.setEnabled(checked);
        });
        LinearLayout line = new LinearLayout(this);
        line.addView(switc);
        line.addView(button);
        // Sets the switch, then the button, whose state depends on it.
        addRow(card, premium, title, desc, key, line, () -> {
            switc.setChecked(prefs.getInt(key, def) == 1);
            button.setEnabled(switc.isChecked());
        });
    }

    protected void addDescriptor(CardContainer card, int text) {
        // Text-only row: no key, control or show, so it is never refreshed or locked.
        addRow(card, false, 0, text, null, null, null);
    }

    /** A row whose tap shows the description. */
    protected void addInfo(CardContainer card, int title, int small, int desc) {
        View row = addRow(card, false, title, small, null, null, null);
        // The tap opens a dialog with the title and the desc text.
        row.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(title).setMessage(desc).setPositiveButton(android.R.string.ok, null).show());
    }

    /** The Google Fit connection state, with a button that connects or disconnects. */
    protected void addFitConnection(CardContainer card) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        TextView state = text(R.string.fitDisconnected, 14);
        Button button = button(R.string.connect, null);
        Runnable show = () -> {
            // Reads the stored flag, so the label and button always match the preferences.
            boolean connected = prefs.getBoolean(PREF_FIT, false);
            state.setText(connected ? R.string.fitConnected : R.string.fitDisconnected);
            button.setText(connected ? R.string.disconnect : R.string.connect);
        };
        button.setOnClickListener(v -> {
            // A connected state is cleared locally; otherwise the sign-in runs and its granted
            // result is stored and shown.
            if (prefs.getBoolean(PREF_FIT, false)) {
                prefs.edit().putBoolean(PREF_FIT, false).apply();
                show.run();
            } else {
                FitSignIn.signIn(this, granted -> {
                    prefs.edit().putBoolean(PREF_FIT, granted).apply();
                    show.run();
                });
            }
        });
        // The show is registered, so every refresh also updates this row.
        addRow(card, false, 0, 0, null, line(state, button), show);
    }

    /** Opens the system's battery-optimisation settings. */
    protected void addBackgroundRestriction(CardContainer card) {
        addRow(card, false, R.string.backgroundRestriction, 0, null,
                button(R.string.open, v -> startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))), null);
    }

    /** Outlines the face's touch areas on the previews, until tapped again. */
    protected void addInteractiveAreasButton(CardContainer card) {
        // Flips the state and applies it to every existing preview; later ones take it in addCard.
        addRow(card, false, 0, 0, null, button(R.string.interactiveAreas, v -> {
            mShowInteractiveAreas = !mShowInteractiveAreas;
            for (AbstractWatchFaceView preview : mPreviews) preview.setShowInteractiveAreas(mShowInteractiveAreas);
        }), null);
    }

    protected void addUpdateWeatherNowButton(CardContainer card) {
        TextView state = text(0, 14);
        Button button = button(R.string.updateWeatherNow, v -> {
            // With the automatic position (preference 0) and no coarse-location grant, asks for
            // it; the update below starts without waiting for the answer.
            if (PreferenceManager.getDefaultSharedPreferences(this).getInt("WEATHER_POSITION_MANUAL", 0) == 0
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
            // The callback shows the returned message and makes each preview read its phone values
            // again.
            WeatherFetcher.update(app(), mConfig, message -> {
                state.setText(message);
                for (AbstractWatchFaceView preview : mPreviews) preview.readPhoneValues();
            });
        });
        addRow(card, false, 0, 0, null, line(state, button), null);
    }

    /** The premium state, with a button that asks billing again and tells the watch. */
    protected void addSyncPremium(CardContainer card) {
        TextView state = text(0, 14);
        Runnable show = () -> state.setText(mPremium ? R.string.premiumOn : R.string.premiumOff);
        Button button = button(R.string.syncPremium, v -> {
            // Queries billing again, relocks the rows and refreshes, then sends the resulting flag
            // to the watch.
            setPremium(isPremium());
            DataMap premium = new DataMap();
            premium.putBoolean("PREMIUM", mPremium);
            app().sendToWatch(PATH_PREMIUM, premium);
        });
        addRow(card, false, 0, 0, null, line(state, button), show);
    }

    private boolean isPremium() {
        // True as soon as one purchase verifies; with no purchases the result is false.
        for (BillingStandIn.Purchase purchase : BillingStandIn.queryPurchases()) {
            if (verifyPurchase(getInAppPurchasePublicKey(), purchase.data, purchase.signature)) return true;
        }
        return false;
    }

    /** True only when the signature of the data verifies with the Base64 X.509 RSA key. */
    static boolean verifyPurchase(String base64PublicKey, String data, String signature) {
        try {
            // Bad Base64 raises IllegalArgumentException and a bad key or signature a
            // GeneralSecurityException; both give false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private void setPremium(boolean premium) {
        mPremium = premium;
        // Relocks every premium row, then refreshes so each control shows the stored value.
        for (Row row : mPremiumRows) lock(row);
        refreshPickers();
    }

    private void lock(Row row) {
        // Locked exactly while not premium; the label is visible under the same condition.
        row.mLocked = !mPremium;
        row.mMark.setVisibility(mPremium ? View.GONE : View.VISIBLE);
    }

    private void purchase() {
        BillingStandIn.launchPurchaseFlow(this, PREMIUM_SKU, paid -> {
            // A paid result still goes through isPremium, so rows unlock only when a purchase
            // verifies.
            if (paid) setPremium(isPremium());
        });
    }

    /**
     * Adds one row and returns it, so callers can register more keys or a click listener on it.
     */
    private Row addRow(CardContainer card, boolean premium, int title, int desc, String key, View control, Runnable show) {
        // A divider goes before every row of a card except the first and one after
        // forceNoSeparator.
        if (!card.mNoSeparator) {
            View separator = new View(this);
            separator.setBackgroundColor(0x22000000);
            card.mContent.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        card.mNoSeparator = false;
        Row row = new Row();
        if (title != 0) row.addView(text(title, 16));
        if (desc != 0) row.addView(text(desc, 12));
        if (control != null) row.addView(control);
        if (premium) {
            row.mMark = text(R.string.premium, 12);
            row.mMark.setTextColor(0xffb06000);
            row.addView(row.mMark);
            // The tap starts the purchase only while the row is locked.
            row.setOnClickListener(v -> {
                if (row.mLocked) purchase();
            });
            mPremiumRows.add(row);
            // Locks or unlocks at once from the current premium state.
            lock(row);
        }
        if (key != null) mRows.put(key, row);
        // The first show runs with mRefreshing set, so the initial setChecked, setSelection or
        // setText don't write the config.
        if (show != null) {
            mShows.add(show);
            mRefreshing = true;
            show.run();
            mRefreshing = false;
        }
        card.mContent.addView(row);
        return row;
    }

    private Spinner spinner(SpinnerPopulateRunnable populate, IntSupplier current, IntConsumer write) {
        Spinner spinner = new Spinner(this);
        populate.mSpinner = spinner;
        // Fills the spinner before the listener is set, so the adapter change is not reported.
        populate.run();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A spinner can report a selection after the refresh has ended; comparing with the
                // stored value drops it. With 3 stored, a late report of 3 is ignored.
                if (!mRefreshing && position != current.getAsInt()) write.accept(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    private void putInt(String key, int value) {
        // Skips refreshes and unchanged values; an absent key is always written, even when the
        // value equals the picker's default.
        if (mRefreshing || (mConfig.containsKey(key) && mConfig.getInt(key) == value)) return;
        // Checked after the equality test, so reselecting the current value doesn't start a
        // purchase.
        if (isLocked(key)) return;
        mConfig.putInt(key, value);
        onConfigChanged();
    }

    private void putString(String key, String value) {
        // An absent key makes getString return null, which never equals the text, so it is
        // written.
        if (mRefreshing || value.equals(mConfig.getString(key)) || isLocked(key)) return;
        mConfig.putString(key, value);
        onConfigChanged();
    }

    /** A locked premium picker shows its value again and starts the purchase. */
    private boolean isLocked(String key) {
        View row = mRows.get(key);
        // Keys not mapped to a Row, including unknown keys, count as unlocked.
        if (!(row instanceof Row) || !((Row) row).mLocked) return false;
        // Puts the control back to the stored value before starting the purchase.
        refreshPickers();
        purchase();
        return true;
    }

    private void onConfigChanged() {
        // Refreshes first so other rows reflect the new values, then saves, updates the previews
        // and sends or renders.
        refreshPickers();
        ConfigStorage.save(this, mWidgetId, mConfig);
        for (AbstractWatchFaceView preview : mPreviews) preview.applyConfig(mConfig);
        if (mForWatch) app().sendToWatch(PATH_CONFIG, mConfig);
        else WatchFaceWidgetProvider.render(this, AppWidgetManager.getInstance(this), mWidgetId);
    }

    private void refreshPickers() {
        mRefreshing = true;
        // Onswitchchange runs for every switch after the shows, still inside the refresh, so its
        // setChecked calls are not written back.
        for (Runnable show : mShows) show.run();
        for (String key : mMapSwitches.keySet()) onSwitchChange(key);
        mRefreshing = false;
    }

    private AbstractMobileApplication app() {
        return (AbstractMobileApplication) getApplication();
    }

    private int dp(int value) {
        // Truncates toward zero; at density 2.0, dp(8) gives 16 pixels, and at 1.5, dp(1) gives 1.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private TextView text(int text, int size) {
        TextView view = new TextView(this);
        // A text of 0 leaves the view empty for a later setText.
        if (text != 0) view.setText(text);
        view.setTextSize(size);
        // Titles (16 and 18) are black; descriptions and labels of 12 or less are dark grey.
        view.setTextColor(size > 12 ? Color.BLACK : Color.DKGRAY);
        return view;
    }

    private Button button(int text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private LinearLayout line(View first, View second) {
        LinearLayout line = new LinearLayout(this);
        line.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // The first view takes all width left after the second, which wraps its content.
        line.addView(first, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        line.addView(second);
        return line;
    }
}
