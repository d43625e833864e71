/*
 * Drives the companion configuration screen under Robolectric. The tests start the activity, find
 * rows by config key, click switches, colour items and spinners, and check both what ConfigStorage
 * saved for the face and what the preview draws. find, findAll, text and select walk and operate
 * the view tree, and the other tests of this package share them. A restart is a second start()
 * that must read the stored values back. Billing and purchase-signature checks cover the premium
 * lock.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.wearable.DataMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.beldelin.wear.watch.christmaslights.MobileApplication;
import fr.beldelin.wear.watch.christmaslights.R;
import fr.beldelin.wear.watch.christmaslights.WatchFaceCompanionConfigActivity;
import fr.beldelin.wear.watch.christmaslights.WatchFaceView;
import fr.beldelin.wear.watch.common.WatchFaceConfig;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.frameworkmobile.AbstractWatchFaceView;
import fr.beldelin.wear.watch.frameworkmobile.ConfigStorage;
import stubs.billing.BillingStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static WatchFaceCompanionConfigActivity start() {
        return Robolectric.buildActivity(WatchFaceCompanionConfigActivity.class).setup().get();
    }

    private DataMap saved() {
        // The invalid widget id names the watch face's own config, which is kept apart from any
        // placed widget's config. An empty map means nothing was saved.
        return ConfigStorage.load(app, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    static <T extends View> List<T> findAll(View root, Class<T> type) {
        // The walk is depth-first with the parent before its children, and the root is included,
        // so find returns the first match in that order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // This throws IndexOutOfBoundsException when nothing in the tree has the type.
        return findAll(root, type).get(0);
    }

    static TextView text(View root, String text) {
        // Takes an exact text match on the first TextView in tree order and returns null when none
        // matches, which the assertNotNull calls rely on.
        for (TextView view : findAll(root, TextView.class)) if (view.getText().toString().equals(text)) return view;
        return null;
    }

    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Spinner reports a new selection to its listener only on a later layout pass, so the
        // listener is called at once. The item view is passed as null, and the position is reused
        // as the id.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    private static View item(View row, int index) {
        // Each picker row holds a HorizontalScrollView whose single LinearLayout lists the items;
        // for example, index 1 is the second colour.
        return ((LinearLayout) find(row, HorizontalScrollView.class).getChildAt(0)).getChildAt(index);
    }

    /** The first preview draws what a new view with the given config draws. */
    private void assertPreviewShows(WatchFaceCompanionConfigActivity activity, DataMap config) {
        WatchFaceView reference = new WatchFaceView(app, false);
        reference.applyConfig(config);
        assertTrue(render(find(activity.getWindow().getDecorView(), AbstractWatchFaceView.class)).sameAs(render(reference)));
    }

    private static Bitmap render(AbstractWatchFaceView view) {
        // Both views draw at 300 px, round, at the same fixed instant in milliseconds, so any
        // pixel difference comes from the config. This also resizes the activity's own preview
        // painter.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        view.getPainter().setSize(300, 300);
        view.getPainter().setRound(true);
        view.getPainter().draw(new Canvas(bitmap), 1_800_000_000_000L);
        return bitmap;
    }

    @Test
    public void launcherStartShowsEveryCardWithItsDefaults() {
        WatchFaceCompanionConfigActivity activity = start();
        assertTrue(activity.getApplication() instanceof MobileApplication);
        assertEquals("Christmas Lights", activity.getTitle().toString());
        View screen = activity.getWindow().getDecorView();
        for (int title : new int[]{R.string.titleVisual, R.string.titleBackground, R.string.titleWidgets, R.string.titleShortcuts,
                R.string.titleRefresh, R.string.titleUnits, R.string.titleAmbient, R.string.titleWeather, R.string.titleGeneral,
                R.string.titleInteractiv, R.string.titlePresets, R.string.shortcutsDesc}) {
            // Every card title, plus the shortcuts description, must be on screen at once.
            assertNotNull(text(screen, activity.getString(title)));
        }
        // Defaults show as selected spinner positions, switch states, text and the selected colour
        // item, yet opening the screen saves nothing.
        assertEquals(7, find(activity.getViewFromConfigKey("WIDGET_CENTER"), Spinner.class).getSelectedItemPosition());
        assertEquals(11, find(activity.getViewFromConfigKey("WIDGET_RIGHT"), Spinner.class).getSelectedItemPosition());
        assertEquals(4, find(activity.getViewFromConfigKey("SHORTCUT_TRIGHT"), Spinner.class).getSelectedItemPosition());
        assertTrue(find(activity.getViewFromConfigKey("AMBIENT_DECO"), SwitchCompat.class).isChecked());
        assertEquals("CHRISTMAS", find(activity.getViewFromConfigKey("DRIVER_NAME"), EditText.class).getText().toString());
        assertTrue(item(activity.getViewFromConfigKey("COLOR_A"), 1).isSelected());
        // VIBRATE_TO maps to a row too; the next test writes it through the second spinner of the
        // VIBRATE_FROM row.
        assertNotNull(activity.getViewFromConfigKey("VIBRATE_TO"));
        assertEquals(0, saved().size());
    }

    @Test
    public void runtimeListsHoldTheTimeZonesAndTheDateFormats() {
        WatchFaceCompanionConfigActivity activity = start();
        Spinner zones = find(activity.getViewFromConfigKey("TIMEZONE"), Spinner.class);
        String[] timezones = activity.getResources().getStringArray(R.array.timezones);
        // The zone list starts with None, so position n holds timezones[n - 1]. Position 3 is
        // timezones[2], and the count is one more than the array length.
        assertEquals(timezones.length + 1, zones.getCount());
        assertEquals("None", zones.getItemAtPosition(0));
        assertEquals(timezones[2], zones.getItemAtPosition(3));
        Spinner formats = find(activity.getViewFromConfigKey("DATE_FORMAT"), Spinner.class);
        // The date formats match the full formatter list of Utils one for one, with no extra
        // entry.
        String[] expected = Utils.DateFormatter.getFull().getAsArray();
        assertEquals(expected.length, formats.getCount());
        assertEquals(expected[2], formats.getItemAtPosition(2));
    }

    @Test
    public void eachPickerKindSavesItsKeyUpdatesThePreviewAndSurvivesARestart() {
        WatchFaceCompanionConfigActivity activity = start();
        // One picker of each kind is used: a colour item, spinners, switches and the two-spinner
        // vibration row.
        item(activity.getViewFromConfigKey("DIGIT_TEXT_COLOR"), 1).performClick();
        select(find(activity.getViewFromConfigKey("WEATHER_UNIT"), Spinner.class), 1);
        select(find(activity.getViewFromConfigKey("SCREEN_ON_DURATION"), Spinner.class), 2);
        select(find(activity.getViewFromConfigKey("DATE_FORMAT"), Spinner.class), 3);
        find(activity.getViewFromConfigKey("TWELVE_MODE"), SwitchCompat.class).performClick();
        // Position 22 in the second spinner of the VIBRATE_FROM row is stored as VIBRATE_TO 22.
        select(findAll(activity.getViewFromConfigKey("VIBRATE_FROM"), Spinner.class).get(1), 22);
        find(activity.getViewFromConfigKey("WEATHER_POSITION_MANUAL"), SwitchCompat.class).performClick();

        DataMap saved = saved();
        // -65536 is 0xffff0000 read as a signed int, the colour of item 1.
        assertEquals(-65536, saved.getInt("DIGIT_TEXT_COLOR"));
        assertEquals(1, saved.getInt("WEATHER_UNIT"));
        assertEquals(2, saved.getInt("SCREEN_ON_DURATION"));
        assertEquals(3, saved.getInt("DATE_FORMAT"));
        assertEquals(1, saved.getInt("TWELVE_MODE"));
        assertEquals(22, saved.getInt("VIBRATE_TO"));
        // The manual weather position switch writes nothing to this config, yet the restart below
        // finds it checked, so its state is kept elsewhere.
        assertFalse(saved.containsKey("WEATHER_POSITION_MANUAL"));
        assertPreviewShows(activity, saved);

        // A second activity is built only from stored values, so every choice above must read
        // back.
        WatchFaceCompanionConfigActivity again = start();
        assertTrue(item(again.getViewFromConfigKey("DIGIT_TEXT_COLOR"), 1).isSelected());
        assertEquals(1, find(again.getViewFromConfigKey("WEATHER_UNIT"), Spinner.class).getSelectedItemPosition());
        assertTrue(find(again.getViewFromConfigKey("TWELVE_MODE"), SwitchCompat.class).isChecked());
        assertEquals(22, findAll(again.getViewFromConfigKey("VIBRATE_TO"), Spinner.class).get(1).getSelectedItemPosition());
        assertTrue(find(again.getViewFromConfigKey("WEATHER_POSITION_MANUAL"), SwitchCompat.class).isChecked());
        assertPreviewShows(again, saved);
    }

    @Test
    public void presetAppliesEveryKeyAndBackgroundSwitchShowsOneRow() {
        DataMap changed = new DataMap();
        changed.putInt("TWELVE_MODE", 0);
        changed.putInt("WIDGET_RIGHT", 1);
        changed.putInt("BACKGROUND_SW", 1);
        // A name containing ; and = must come back unchanged through storage.
        changed.putString("DRIVER_NAME", "HO;HO=HO");
        ConfigStorage.save(app, AppWidgetManager.INVALID_APPWIDGET_ID, changed);
        WatchFaceCompanionConfigActivity activity = start();
        assertEquals("HO;HO=HO", find(activity.getViewFromConfigKey("DRIVER_NAME"), EditText.class).getText().toString());
        // With BACKGROUND_SW at 1, the plain colour row shows and the picture row is gone; the
        // preset swaps them back.
        assertEquals(View.VISIBLE, activity.getViewFromConfigKey("BACKGROUND_COL").getVisibility());
        assertEquals(View.GONE, activity.getViewFromConfigKey("BACKGROUND_IDX").getVisibility());

        // The Default preset writes all 53 keys, overriding earlier values. It also refreshes the
        // controls, the background rows and the preview.
        text(activity.getWindow().getDecorView(), "Default").performClick();
        DataMap saved = saved();
        assertEquals(53, saved.size());
        assertEquals(1, saved.getInt("TWELVE_MODE"));
        assertEquals(11, saved.getInt("WIDGET_RIGHT"));
        assertEquals("CHRISTMAS", saved.getString("DRIVER_NAME"));
        assertTrue(find(activity.getViewFromConfigKey("TWELVE_MODE"), SwitchCompat.class).isChecked());
        assertEquals(11, find(activity.getViewFromConfigKey("WIDGET_RIGHT"), Spinner.class).getSelectedItemPosition());
        assertEquals("CHRISTMAS", find(activity.getViewFromConfigKey("DRIVER_NAME"), EditText.class).getText().toString());
        assertEquals(View.GONE, activity.getViewFromConfigKey("BACKGROUND_COL").getVisibility());
        assertEquals(View.VISIBLE, activity.getViewFromConfigKey("BACKGROUND_IDX").getVisibility());
        assertPreviewShows(activity, saved);
    }

    @Test
    public void premiumPickersStayLockedWithoutAVerifiedPurchase() {
        WatchFaceCompanionConfigActivity activity = start();
        View screen = activity.getWindow().getDecorView();
        View animation = activity.getViewFromConfigKey("ANIMATION");
        // Without premium, selecting animation 2 and tapping the row snaps the spinner back to 0,
        // and the background switch won't stay on. Nothing is saved, and the Ad label is shown.
        select(find(animation, Spinner.class), 2);
        animation.performClick();
        assertEquals(0, find(animation, Spinner.class).getSelectedItemPosition());
        find(activity.getViewFromConfigKey("BACKGROUND_SW"), SwitchCompat.class).performClick();
        assertFalse(find(activity.getViewFromConfigKey("BACKGROUND_SW"), SwitchCompat.class).isChecked());
        assertEquals(0, saved().size());
        assertNotNull(text(screen, "Ad"));

        // A synced purchase whose signature doesn't verify against the app's key leaves premium
        // off, so the animation choice is still not saved.
        BillingStandIn.addPurchaseForTest("{\"productId\":\"premium\"}", Base64.encodeToString(new byte[128], Base64.NO_WRAP));
        text(screen, "Sync premium").performClick();
        assertNotNull(text(screen, "Premium: no"));
        select(find(animation, Spinner.class), 2);
        assertFalse(saved().containsKey("ANIMATION"));
    }

    @Test
    public void purchaseCountsOnlyWhenItsSignatureVerifies() throws Exception {
        // A fresh 1024-bit RSA pair signs "order" with SHA1withRSA. The public key is passed as
        // Base64 of its X.509 encoding.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("order".getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        assertTrue(AbstractWatchFaceCompanionConfigActivity.verifyPurchase(key, "order", signature));
        // Changing the signed data makes verification fail.
        assertFalse(AbstractWatchFaceCompanionConfigActivity.verifyPurchase(key, "other order", signature));
        // The app's own key, joined from its three parts, did not sign this data, so verification
        // must fail for it as well.
        String placeholder = WatchFaceConfig.base64EncodedPublicKey1 + WatchFaceConfig.base64EncodedPublicKey2 + WatchFaceConfig.base64EncodedPublicKey3;
        assertFalse(AbstractWatchFaceCompanionConfigActivity.verifyPurchase(placeholder, "order", signature));
    }

    @Test
    public void infoRowsShowTheirDescriptionOpenSettingsConnectFitAndOutlineTouchAreas() {
        WatchFaceCompanionConfigActivity activity = start();
        View screen = activity.getWindow().getDecorView();
        ((View) text(screen, activity.getString(R.string.moreData)).getParent()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.moreDataDesc), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        text(screen, "Open").performClick();
        // Open must start the system battery optimisation settings.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        text(screen, "Connect").performClick();
        // Connect and Disconnect flip the Google Fit status line.
        assertNotNull(text(screen, "Google Fit: connected"));
        text(screen, "Disconnect").performClick();
        assertNotNull(text(screen, "Google Fit: not connected"));

        AbstractWatchFaceView preview = find(screen, AbstractWatchFaceView.class);
        // Touch areas are outlined in opaque magenta: none before the toggle, some after it, none
        // after the second tap.
        assertEquals(0, outlinePixels(preview));
        text(screen, "Show touch areas").performClick();
        assertTrue(outlinePixels(preview) > 0);
        text(screen, "Show touch areas").performClick();
        assertEquals(0, outlinePixels(preview));
    }

    private static long outlinePixels(View preview) {
        // Draws the preview at its laid-out size and counts the pixels that exactly equal opaque
        // magenta.
        Bitmap bitmap = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return Arrays.stream(pixels).filter(pixel -> pixel == 0xffff00ff).count();
    }
}
