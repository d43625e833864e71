/*
 * Checks what the watch face painter draws by rendering a configured face into a 1200 px bitmap
 * and then reading single pixels or comparing regions of two renders. face builds a view with four
 * fixed light colours plus overrides, then sizes and shapes its painter; draw paints it at a given
 * time. region and same compare rectangles given in half-scale coordinates. Most checks assert
 * only that a setting changes a region, not exactly what is drawn there.
 */
package fr.beldelin.wear.watch.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;

import com.google.android.gms.wearable.DataMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.GregorianCalendar;

import fr.beldelin.wear.watch.christmaslights.WatchFaceView;
import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;

/** The live preview: WatchFaceView drawing WatchFacePainter on a 1200 px face (scale 2). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFacePainterTest {
    /**
     * The four light colours are opaque, so light pixels can be matched exactly against them.
     */
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00, YELLOW = 0xffffff00;

    /**
     * The day is fixed and uses the default time zone, so only the time of day varies;
     * GregorianCalendar counts the month from zero.
     */
    private static long at(int hour, int minute, int second) {
        return new GregorianCalendar(2026, 11, 17, hour, minute, second).getTimeInMillis();
    }

    /**
     * keyValues holds pairs of an index into KEYS and its value, so its length must be even. All
     * settings go in one applyConfig before the painter is sized to 1200 px and given its shape.
     */
    private static WatchFaceView face(boolean round, int... keyValues) {
        WatchFaceView view = new WatchFaceView(RuntimeEnvironment.getApplication(), false);
        DataMap config = new DataMap();
        String[] keys = {"COLOR_A", "COLOR_B", "COLOR_C", "COLOR_D"};
        int[] colors = {RED, BLUE, GREEN, YELLOW};
        for (int i = 0; i < 4; i++) config.putInt(keys[i], colors[i]);
        for (int i = 0; i < keyValues.length; i += 2) config.putInt(KEYS[keyValues[i]], keyValues[i + 1]);
        view.applyConfig(config);
        view.getPainter().setSize(1200, 1200);
        view.getPainter().setRound(round);
        return view;
    }

    private static final String[] KEYS = {"BACKGROUND_SW", "BACKGROUND_COL", "BACKGROUND_IDX", "ANIMATION", "TWELVE_MODE", "LEADING_ZERO",
            "HIDE_SECONDS", "DATE_FORMAT", "TIMEZONE", "WIDGET_RIGHT", "WIDGET_CENTER", "SHORTCUT_TLEFT", "LOCKER", "AMBIENT_FULL",
            "WIDGET_HIDE_BATTERY_M"};
    private static final int SW = 0, COL = 1, IDX = 2, ANIM = 3, TWELVE = 4, ZERO = 5, HIDE_S = 6, DATE = 7, TZ = 8, RIGHT = 9,
            CENTER = 10, TLEFT = 11, LOCKER = 12, AMB = 13, HIDE_M = 14;

    private static Bitmap draw(WatchFaceView view, long time) {
        Bitmap bitmap = Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888);
        view.getPainter().draw(new Canvas(bitmap), time);
        return bitmap;
    }

    private static int[] region(Bitmap bitmap, int left, int top, int right, int bottom) {
        int[] pixels = new int[4 * (right - left) * (bottom - top)];
        // Coordinates are in a 600-unit layout and are doubled into bitmap pixels. For example,
        // region(b, 120, 240, 480, 320) reads 720 by 160 pixels from (240, 480), which is four
        // times the unscaled area.
        bitmap.getPixels(pixels, 0, 2 * (right - left), 2 * left, 2 * top, 2 * (right - left), 2 * (bottom - top));
        return pixels;
    }

    private static boolean same(Bitmap a, Bitmap b, int left, int top, int right, int bottom) {
        return Arrays.equals(region(a, left, top, right, bottom), region(b, left, top, right, bottom));
    }

    @Test
    public void drawsBackgroundPictureOrPlainColourRoundOrSquare() {
        // With BACKGROUND_SW on, the BACKGROUND_COL colour fills the face. Each picture index
        // gives its own colour, and a round face leaves its corner transparent where a square one
        // paints it.
        assertEquals(0xff800080, draw(face(true, SW, 1, COL, 0xff800080), at(10, 5, 2)).getPixel(600, 200));
        assertEquals(Color.rgb(15, 30, 90), draw(face(true, IDX, 1), at(10, 5, 2)).getPixel(600, 200));
        assertEquals(Color.rgb(10, 70, 30), draw(face(false, IDX, 0), at(10, 5, 2)).getPixel(6, 6));
        assertEquals(Color.TRANSPARENT, draw(face(true, IDX, 0), at(10, 5, 2)).getPixel(6, 6));
        // At 600 px the scaled pictures are the resources' own, shared: changing back and forth keeps them.
        WatchFaceView small = face(true, IDX, 1);
        small.getPainter().setSize(600, 600);
        // There is no assertion here: the loop passes as long as switching the picture index and
        // drawing at 600 px throws nothing.
        for (int index : new int[] {0, 1}) {
            DataMap change = new DataMap();
            change.putInt("BACKGROUND_IDX", index);
            small.applyConfig(change);
            small.getPainter().draw(new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)), at(10, 5, 2));
        }
    }

    @Test
    public void lightsTakeTheFourColoursForEachAnimation() {
        // Top arc light 3 and bottom arc light 3, at an even and an odd second.
        assertEquals(BLUE, draw(face(true, ANIM, 0), at(10, 5, 2)).getPixel(250, 268));
        assertEquals(RED, draw(face(true, ANIM, 0), at(10, 5, 3)).getPixel(250, 268));
        assertEquals(YELLOW, draw(face(true, ANIM, 0), at(10, 5, 2)).getPixel(254, 948));
        assertEquals(RED, draw(face(true, ANIM, 1), at(10, 5, 1)).getPixel(250, 268));
        assertEquals(GREEN, draw(face(true, ANIM, 1), at(10, 5, 3)).getPixel(254, 948));
        assertEquals(BLUE, draw(face(true, ANIM, 3), at(10, 5, 3)).getPixel(250, 268));
        // Animation 2 is only checked to pick one of the four configured colours, because its
        // choice can't be predicted.
        int random = draw(face(true, ANIM, 2), at(10, 5, 3)).getPixel(250, 268);
        assertTrue(Arrays.asList(RED, BLUE, GREEN, YELLOW).contains(random));
    }

    @Test
    public void drawsTheTimeIn24Or12HoursWithLeadingZeroAndSeconds() {
        Bitmap twelve = draw(face(true, TWELVE, 1), at(15, 5, 2));
        // In 12-hour mode, 15:05 draws the same digits as 3:05 in the default mode. A small region
        // above the digits still differs between afternoon and morning, and between 12- and
        // 24-hour mode at the same hour.
        assertTrue(same(twelve, draw(face(true), at(3, 5, 2)), 120, 240, 480, 320));
        assertFalse(same(twelve, draw(face(true, TWELVE, 1), at(3, 5, 2)), 270, 190, 320, 210));
        assertFalse(same(twelve, draw(face(true), at(15, 5, 2)), 270, 190, 320, 210));
        // A leading zero changes the digits at 9 o'clock. HIDE_SECONDS changes the region to their
        // right, which holds the seconds.
        assertFalse(same(draw(face(true, ZERO, 1), at(9, 5, 2)), draw(face(true), at(9, 5, 2)), 120, 240, 480, 320));
        assertFalse(same(draw(face(true, HIDE_S, 1), at(9, 5, 2)), draw(face(true), at(9, 5, 2)), 535, 285, 580, 305));
    }

    @Test
    public void drawsTheDateFormatAndTheSecondTimeZone() {
        Bitmap plain = draw(face(true), at(9, 5, 2));
        assertFalse(same(plain, draw(face(true, DATE, 2), at(9, 5, 2)), 100, 350, 500, 375));
        assertFalse(same(plain, draw(face(true, TZ, 3), at(9, 5, 2)), 100, 305, 500, 322));
    }

    @Test
    public void drawsPhoneBatteryTextAndDialAndTheClockWhenTheCentreIsNone() {
        // The broadcast is sticky, so the painter finds a level of 42 out of 100 whenever it asks.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Bitmap battery = draw(face(true, RIGHT, 1), at(3, 0, 0));
        // Turning WIDGET_HIDE_BATTERY_M on alters the battery text region.
        assertFalse(same(battery, draw(face(true, RIGHT, 1, HIDE_M, 1), at(3, 0, 0)), 400, 200, 460, 222));
        // The arc of 42 %: filled from the top, not yet at its left.
        assertEquals(Color.WHITE, battery.getPixel(840, 786));
        assertNotEquals(Color.WHITE, battery.getPixel(786, 840));
        // Centre dial none: the small clock's hour hand points at 3.
        assertEquals(Color.WHITE, battery.getPixel(630, 940));
        assertNotEquals(Color.WHITE, battery.getPixel(570, 940));
    }

    @Test
    public void drawsShortcutLabelsAndTheLocker() {
        // The baseline sets SHORTCUT_TLEFT to 0. Choice 3 changes the whole top-left quarter, and
        // turning LOCKER on changes a smaller square inside it.
        Bitmap plain = draw(face(true, TLEFT, 0), at(9, 5, 2));
        assertFalse(same(plain, draw(face(true, TLEFT, 3), at(9, 5, 2)), 0, 0, 300, 300));
        assertFalse(same(plain, draw(face(true, TLEFT, 0, LOCKER, 1), at(9, 5, 2)), 200, 170, 245, 215));
    }

    @Test
    public void ambientLayoutsFollowAmbientFullAndATapSwitchesThePreview() {
        WatchFaceView view = face(true, AMB, 0);
        // With AMBIENT_FULL 0, a tap puts the preview into ambient mode, where both a light and a
        // point on the right side turn black.
        view.performClick();
        assertTrue(view.getPainter().isInAmbientMode());
        assertEquals(Color.BLACK, draw(view, at(9, 5, 2)).getPixel(250, 268));
        assertEquals(Color.BLACK, draw(view, at(9, 5, 2)).getPixel(1000, 400));
        // Here the painter is switched directly. With AMBIENT_FULL 1 the lights are black, but the
        // right-hand point is still drawn.
        AbstractWatchFacePainter one = face(true, AMB, 1).getPainter();
        one.setAmbientMode(true);
        Bitmap ambientOne = Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888);
        one.draw(new Canvas(ambientOne), at(9, 5, 2));
        assertEquals(Color.BLACK, ambientOne.getPixel(250, 268));
        assertNotEquals(Color.BLACK, ambientOne.getPixel(1000, 400));
        // With AMBIENT_FULL 2, ambient mode keeps the light's colour: BLUE at an even second, as
        // in the interactive test. A second tap leaves ambient mode.
        WatchFaceView full = face(true, AMB, 2);
        full.performClick();
        assertEquals(BLUE, draw(full, at(9, 5, 2)).getPixel(250, 268));
        full.performClick();
        assertFalse(full.getPainter().isInAmbientMode());
    }
}
