/*
 * Builds the companion settings screen for this face and keeps its background pickers in step with
 * a switch. setUpAllPickersImpl adds cards in a fixed order and fills each with pickers. Each
 * picker is bound to a string config key, read from the passed DataMap, with a final argument per
 * picker. Many pickers are added only when mForWatch is set. onSwitchChange looks pickers up by
 * those same keys through mMapSwitches and getViewFromConfigKey. The key strings must therefore
 * match across both methods. The superclass implementation runs only after every card here has
 * been added.
 */
package fr.beldelin.wear.watch.christmaslights;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.common.WatchFaceConfig;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.frameworkmobile.activity.config.AbstractWatchFaceCompanionConfigActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.maps.MapsActivity;
import fr.beldelin.wear.watch.frameworkmobile.preset.AbstractPresetFragment;

public class WatchFaceCompanionConfigActivity extends AbstractWatchFaceCompanionConfigActivity {
    @Override
    protected String getInAppPurchasePublicKey() {
        // The key is kept as three constants and joined here in a fixed order; changing the order
        // changes the string passed on.
        return WatchFaceConfig.base64EncodedPublicKey1 + WatchFaceConfig.base64EncodedPublicKey2 + WatchFaceConfig.base64EncodedPublicKey3;
    }

    @Override
    protected AbstractPresetFragment getPresetFragmentInstance() {
        return new PresetFragment();
    }

    /*
     * Adds all pickers to the view, then calls the superclass implementation at the end
     */
    @Override
    protected void setUpAllPickersImpl(DataMap config) {
        CardContainer visual = addCard(R.string.titleVisual, false, true);
        // Config keys are plain string literals; BACKGROUND_SW, BACKGROUND_COL and BACKGROUND_IDX
        // are also looked up in onSwitchChange, so renaming one means renaming it there too.
        addColor(visual, false, R.string.mainColor, R.array.color_main_array, "DIGIT_TEXT_COLOR", config, R.color.digital);
        addColor(visual, false, R.string.colorA, R.array.color_main_array, "COLOR_A", config, R.color.lighta);
        addColor(visual, false, R.string.colorB, R.array.color_main_array, "COLOR_B", config, R.color.lightb);
        addColor(visual, false, R.string.colorC, R.array.color_main_array, "COLOR_C", config, R.color.lightc);
        addColor(visual, false, R.string.colorD, R.array.color_main_array, "COLOR_D", config, R.color.lightd);
        // Animation is offered only when mForWatch is set; the battery switches below it appear in
        // both modes.
        if (mForWatch) {
            addSpinner(visual, true, R.string.animFace, R.array.animation_str_arrays, "ANIMATION", config, 0);
        }
        addSwitch(visual, false, R.string.hideBattW, "WIDGET_HIDE_BATTERY_W", config, 0);
        addSwitch(visual, false, R.string.hideBattM, "WIDGET_HIDE_BATTERY_M", config, 0);
        CardContainer background = addCard(R.string.titleBackground, true, true);
        addSwitch(background, true, R.string.backgroundSwitch, "BACKGROUND_SW", config, 0);
        addColor(background, true, R.string.backgroundIdx, R.array.color_main_array, "BACKGROUND_COL", config, R.color.black);
        // Called after the color picker and before the thumbnail picker; the two share the
        // backgroundIdx label and onSwitchChange shows only one of them at a time.
        forceNoSeparator(background);
        addThumb(background, true, R.string.backgroundIdx, R.array.bg_arrays, "BACKGROUND_IDX", config, 0);
        // Must stay after both background pickers are added, because it looks them up by key to
        // set their first visibility from the loaded switch state.
        onSwitchChange("BACKGROUND_SW");

        CardContainer widget = addCard(R.string.titleWidgets, true, true);


        if (mForWatch) {
            // The three slots read the same widget_arrays but pass different final values (0, 7,
            // 11), unlike the other pickers on this card.
            addWidgetSpinner(widget, true, R.string.widgetLeft, R.array.widget_arrays, "WIDGET_LEFT", config, 0);
            addWidgetSpinner(widget, true, R.string.widgetCenter, R.array.widget_arrays, "WIDGET_CENTER", config, 7);
            addWidgetSpinner(widget, true, R.string.widgetRight, R.array.widget_arrays, "WIDGET_RIGHT", config, 11);
            addInfo(widget, R.string.moreData, R.string.moreDataSmall, R.string.moreDataDesc);
            addFitConnection(widget);
            addSwitch(widget, true, R.string.tintComplication, R.string.tintComplicationDesc, "WIDGET_COMPLICATION_TINT", config, 0);
            addSwitch(widget, true, R.string.hideComplication, R.string.hideComplicationDesc, "WIDGET_COMPLICATION_HIDE", config, 0);

        }

        // Added outside the mForWatch block, so the widget card has this entry in both modes even
        // when no widget pickers are shown.
        addBackgroundRestriction(widget);

        CardContainer shortcut = addCard(R.string.titleShortcuts, true, true);
        if (mForWatch) {
            addDescriptor(shortcut, R.string.shortcutsDesc);
            addShortcutSpinner(shortcut, true, R.string.shortcutTLeft, R.array.shortcut_arrays, "SHORTCUT_TLEFT", config, 0);
            addShortcutSpinner(shortcut, true, R.string.shortcutTRight, R.array.shortcut_arrays, "SHORTCUT_TRIGHT", config, 4);
            addShortcutSpinner(shortcut, true, R.string.shortcutBLeft, R.array.shortcut_arrays, "SHORTCUT_BLEFT", config, 3);
            addShortcutSpinner(shortcut, true, R.string.shortcutBRight, R.array.shortcut_arrays, "SHORTCUT_BRIGHT", config, 8);
        }

        // The hide switch is added in both modes, while the four corner spinners above need
        // mForWatch.
        addSwitch(shortcut, true, R.string.hideShortcut, R.string.hideShortcutDesc, "SHORTCUT_HIDE", config, 0);
        CardContainer refresh = addCard(R.string.titleRefresh, true);
        addSpinner(refresh, false, R.string.weatherRefresh, R.array.weatherRefresh_arrays, "WEATHER_REFRESH", config, 1);

        if (mForWatch) {
            addSpinner(refresh, false, R.string.heartRefresh, R.array.heartRefresh_arrays, "HEART_REFRESH", config, 1);
        }
        CardContainer units = addCard(R.string.titleUnits, true);
        addSwitch(units, false, R.string.weekIsoUnit, "WEEK_ISO", config, 0);
        addSpinner(units, false, R.string.weatherUnit, R.array.weatherUnit_arrays, "WEATHER_UNIT", config, 0);
        if (mForWatch) {
            addSpinner(units, false, R.string.distanceUnit, R.array.distanceUnit_arrays, "DISTANCE_UNIT", config, 0);
            CardContainer ambient = addCard(R.string.titleAmbient, true);
            addSpinner(ambient, true, R.string.ambientFull, R.string.ambientFullDesc, R.array.ambientFull_arrays, "AMBIENT_FULL", config, 0);
            addColor(ambient, false, R.string.ambientColor, R.string.ambientColorDesc, R.array.color_ambient_array, "AMBIENT_LUMINOSITY", config, R.color.white);
            addSwitch(ambient, false, R.string.ambientDeco, "AMBIENT_DECO", config, 1);
            addSwitch(ambient, false, R.string.digitalamb, "DIGITALAMB", config, 1);
            addSwitch(ambient, false, R.string.batteryamb, "BATTERYAMB", config, 1);
            addSwitch(ambient, false, R.string.dateamb, "DATEAMB", config, 1);
            addSwitch(ambient, false, R.string.ambientProtect, R.string.ambientProtectDesc, "BURNPROTECT", config, 0);
            addSwitch(ambient, true, R.string.ambientKeep, R.string.ambientKeepDesc, "AMBIENT_KEEP", config, 0);
        }

        CardContainer weatherCard = addCard(R.string.titleWeather, true);
        // Unlike addSwitch, this takes no config map; its click listener opens the map screen with
        // an explicit intent started from the clicked view's own context.
        addSwitchForButton(weatherCard, true, R.string.position, R.string.positionDesc, "WEATHER_POSITION_MANUAL", 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MapsActivity.class);
                v.getContext().startActivity(intent);
            }
        });
        // Like the position switch, this picker is given no config map, unlike the pickers bound
        // to the DataMap above.
        addPrefSpinner(weatherCard, false, R.string.weatherProviderTitle, R.string.weatherProviderDesc, R.array.wprovider_arrays, "WEATHER_PROVIDER", 0);
        addUpdateWeatherNowButton(weatherCard);

        CardContainer general = addCard(R.string.titleGeneral, true);
        addSyncPremium(general);
        // The timezone choices come from a populate runnable rather than an array resource.
        addSpinner(general, true, R.string.timezone, new TimezonePopulateRunnable(), "TIMEZONE", config, 0);
        // The final argument is a string resource here, the face's own name, rather than a numeric
        // index.
        addEditText(general, true, R.string.driverName, "DRIVER_NAME", config, R.string.app_name_wf);
        addSwitch(general, false, R.string.brandName, "BRAND_NAME", config, 1);
        // Date format choices are built at run time from the full formatter list instead of a
        // fixed array resource.
        addSpinner(general, false, R.string.dateFormat, new SpinnerPopulateRunnable(Utils.DateFormatter.getFull().getAsArray()), "DATE_FORMAT", config, 0);
        addSwitch(general, false, R.string.dateForcedUS, "FORCED_US_DATE", config, 0);
        addSwitch(general, false, R.string.twelveMode, "TWELVE_MODE", config, 0);
        addSwitch(general, false, R.string.hideSeconds, "HIDE_SECONDS", config, 0);
        addSwitch(general, false, R.string.leadingZero, "LEADING_ZERO", config, 0);
        if (mForWatch) {
            addSpinner(general, false, R.string.screenOn, R.string.screenOnDesc, R.array.screenOn_arrays, "SCREEN_ON_DURATION", config, 0);
            addSwitch(general, false, R.string.vibrateBlueTooth, "VIBRATE_BLUETOOTH", config, 0);
            addSwitch(general, false, R.string.vibrate, "VIBRATE", config, 0);
            forceNoSeparator(general);
            // One selector binds two keys, VIBRATE_FROM and VIBRATE_TO, each with final value 0;
            // forceNoSeparator is called just before it as with the background pickers.
            addHoursSelector(general, "VIBRATE_FROM", "VIBRATE_TO", config, 0, 0);
            addSwitch(general, false, R.string.lefty, "LEFTY", config, 0);
            addSwitch(general, false, R.string.bigCard, "BIG_CARD", config, 0);
            addSwitch(general, false, R.string.transCard, "TRANSLUCENT_CARD", config, 0);
            addSwitch(general, false, R.string.hideAmbCard, "AMBIENT_HIDDEN_CARD", config, 0);
            // The interactivity card, with its locker switch and area button, exists only when
            // mForWatch is set.
            CardContainer interactiv = addCard(R.string.titleInteractiv, true, true);

            addDescriptor(interactiv, R.string.interactivDesc);

            addSpinner(interactiv, true, R.string.interactivWidget, R.array.interactivity_arrays, "INTERACTIV_MODE", config, 2);
            addSwitch(interactiv, true, R.string.locker, R.string.lockerDesc, "LOCKER", config, 0);
            addInteractiveAreasButton(interactiv);
        }

        super.setUpAllPickersImpl(config);
    }

    /**
     * Handles only BACKGROUND_SW; any other key falls through and changes nothing, and key must
     * not be null since equals is called on it.
     */
    @Override
    protected void onSwitchChange(String key) {
        if (key.equals("BACKGROUND_SW")) {
            SwitchCompat switc = mMapSwitches.get(key);
            // If no switch is registered under the key, visibility is left as it is.
            if (switc != null) {
                // Exactly one of the two background pickers stays visible: checked shows the color
                // picker, unchecked shows the thumbnail picker. GONE rather than INVISIBLE lets
                // the hidden one take no space.
                if (switc.isChecked()) {
                    getViewFromConfigKey("BACKGROUND_COL").setVisibility(View.VISIBLE);
                    getViewFromConfigKey("BACKGROUND_IDX").setVisibility(View.GONE);
                } else {
                    getViewFromConfigKey("BACKGROUND_COL").setVisibility(View.GONE);
                    getViewFromConfigKey("BACKGROUND_IDX").setVisibility(View.VISIBLE);
                }
            }
        }

    }
}
