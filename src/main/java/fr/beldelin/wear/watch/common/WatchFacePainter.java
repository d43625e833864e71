/*
 * Paints an analog-styled watch face with digital time, a second time zone, date, two battery
 * readouts, three complication sub-dials, four corner shortcuts, a locker and strings of coloured
 * lights. Every position is given on a 600-pixel reference square and multiplied by mScale, which
 * is the width divided by 600. The static layer is rendered once by generateBackground into one
 * cached bitmap for interactive mode and one for ambient mode; drawNow blits the cached bitmap and
 * draws the time-dependent parts over it each frame. Settings reach the painter through
 * updateUiForKey, which mutates shared Paint objects and flags. Those changes show in the cached
 * layer only after needGenerateBackgroundInteractive or needGenerateBackgroundAmbient drops the
 * matching bitmap.
 */
package fr.beldelin.wear.watch.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.ColorUtils;

import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaLocker;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.Utils;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Shared Paint instances carry most of the state: updateUiForKey, updateForAmbientMode and
 * setColorsPlainDependent recolour them, and both drawNow and generateBackground read them, so a
 * colour in force when a background is generated stays baked into that bitmap.
 */
public class WatchFacePainter extends AbstractWatchFacePainter
{
	private static final String TAG = "WatchFacePainter";

	/**
	 * Passed as the last size argument to every setAreaParameters call, for widgets, battery areas
	 * and shortcuts alike; the locker gets 0.8 instead.
	 */
	public static final float ICON_FACTOR = 0.5f;

	public static final int LEFT_DIAL_COMPLICATION = 0;
	public static final int CENTER_DIAL_COMPLICATION = 1;
	public static final int RIGHT_DIAL_COMPLICATION = 2;

	/**
	 * Touch area size handed to every interactive area together with mScale, so the area library
	 * receives it unscaled.
	 */
	public static final int TOUCH_AREA_SIZE = 40;

	/**
	 * Full picture size for a complication, in reference pixels, handed to the three sub-dial
	 * widgets in changeSurface.
	 */
	public static final float WIDGET_FULL_PICTURE_SIZE = 110;
	/**
	 * Radius of each sub-dial in reference pixels; every disc and ring drawn around a complication
	 * uses this value times mScale, for example 55 × 0.6667 ≈ 36.7 px on a 400 px screen.
	 */
	public static final float WIDGET_RANGE_COMPLICATION_SIZE = 55;

	/**
	 * Battery text colours, indexed by mBgIdx, so the colour follows the chosen background
	 * picture; with 17 entries, any background index from 17 up throws when indexed here.
	 */
	private static final int[] BATT_COLORS = { -11140607, -10937085, -11250943, -12954880, -14658046, -16689661,
			-16756455, -16690122, -16558765, -16696747, -16769454, -16711337, -15072940, -12910250, -11206313,
			-11337158, -11271905 };

	/**
	 * Index into bg_arrays, bg_overlay_arrays and BATT_COLORS, so it must be valid for all three.
	 */
	private int mBgIdx = 0;
	/**
	 * True when a plain colour replaces the background picture; read by generateBackground and
	 * setColorsPlainDependent.
	 */
	private boolean mBgIsPlainColor = false;
	private int mBgPlainColor = Color.BLACK;
	/**
	 * Set when the background index changes, so the next generateBackground releases the bitmaps
	 * scaled for the previous index and loads new ones.
	 */
	private boolean mNeedRecycleBg = false;
	/**
	 * Light animation mode: 0 alternates every second, 1 chases over four colours, 2 picks random
	 * colours, 3 keeps the first column of the two-colour tables.
	 */
	private int mAnimationIdx = 0;

	private Bitmap mLightSmallScaledBitmap;
	private Bitmap mLightBigScaledBitmap;

	/**
	 * Seven rows of light paints for the upper two light strings, row i for the i-th light of a
	 * string; rebuilt by setAnimationPaints, with row width 2 or 4 depending on the mode.
	 */
	private Paint[][] mPaintTab;
	/**
	 * Same shape as mPaintTab, used for the lower two light strings.
	 */
	private Paint[][] mPaintTab2;

	private Bitmap mBgAmbScaledBitmap;
	private Bitmap mBattWOverlayScaledBitmap;
	private Bitmap mBattMOverlayScaledBitmap;
	private Bitmap mBgScaledBitmap;
	private Bitmap mOverlayScaledBitmap;

	/**
	 * Main text and tick colour in interactive mode; replaced by mAmbientColor in ambient mode
	 * unless ambient is set to full colour.
	 */
	private int mDigitalTextColor;

	private final Paint mSubDialArcPaint;
	private final Paint mSubDialPaint;
	private final Paint mSubDial2Paint;
	private final Paint mSubDial3Paint;
	private final Paint mTickColoredBattBigPaint;
	private final Paint mTickUnColoredBattBigPaint;
	private final Paint mBackgroundPaint;
	private final Paint mTickCadranVerySmallPaint;
	private final Paint mTickCadranSmallPaint;
	private final Paint mTickCadranBigPaint;
	private final Paint mWidgetTextPaint;
	private final Paint mCandranTextPaint;
	private final Paint mTextBatteryPaint;
	private final Paint mText2BatteryPaint;
	private final Paint mTwelveTipsPaint;
	private final Paint mDigitalSecondsPaint;
	private final Paint mDigitalHourPaint;
	private final Paint mDigitalHourWithTzPaint;
	private final Paint mWidgetPicPaint;
	private final Paint mLight1Paint;
	private final Paint mLight2Paint;
	private final Paint mLight3Paint;
	private final Paint mLight4Paint;
	private final Paint mBattPicPaint;
	private final Paint mDatePaint;
	private final Paint mTzPaint;
	private final Paint mTitlePaint;
	private final Paint mSecondTitlePaint;
	private final Paint mShortcutPaint;

	public InteractiveAreaWidget mWBatteryWatch;
	public InteractiveAreaWidget mWBatteryMobile;
	public InteractiveAreaWidget mWidgetLeft;
	public InteractiveAreaWidget mWidgetCenter;
	public InteractiveAreaWidget mWidgetRight;
	public InteractiveAreaShortcut mShortcutTLeft;
	public InteractiveAreaShortcut mShortcutTRight;
	public InteractiveAreaShortcut mShortcutBLeft;
	public InteractiveAreaShortcut mShortcutBRight;
	public InteractiveAreaLocker mLocker;

	/**
	 * True when the text colour is bright enough (luminance ≥ 0.12) that sub-dials get a dark
	 * backing disc; false gives a light translucent disc instead.
	 */
	private boolean mToBlack = true;

	/**
	 * Cached interactive background; null means the next interactive frame regenerates it.
	 */
	private Bitmap mGenBgInteractive;
	/**
	 * Cached ambient background; null means the next ambient frame regenerates it.
	 */
	private Bitmap mGenBgAmbient;

	/**
	 * Builds every Paint with its starting colour, typeface and alignment, then creates the
	 * interactive areas. Text sizes and stroke widths stay unset here because they depend on the
	 * surface size and are applied in changeSurface.
	 */
	public WatchFacePainter(Context context, IInteractiveAreaUser user, PathGiver pathGiver, BridgeConfig config, boolean isWidget)
	{
		super(context, config, isWidget);
		mNeedPreviewOverlay = true;

		// Registers value format strings per widget data type for getAsText and display; the type
		// 0 format puts a degree sign between its two values.
		mWidgetFormatter.addFormatter(1, "%s");
		mWidgetFormatter.addFormatter(18, "%s");
		mWidgetFormatter.addFormatter(0, "%s\u00B0%s");
		mWidgetFormatter.addFormatter(10, "%s%s");

		Resources resources = mContext.getResources();

		mAmbientColor = Color.WHITE;
		mDigitalTextColor = resources.getColor(R.color.digital);

        mSubDialArcPaint = new Paint();
        mSubDialArcPaint.setAntiAlias(true);
        mSubDialArcPaint.setStyle(Paint.Style.STROKE);
        mSubDialArcPaint.setColor(mDigitalTextColor);

		mSubDialPaint = new Paint();
		mSubDialPaint.setAntiAlias(true);
		mSubDialPaint.setStyle(Paint.Style.FILL);
		mSubDialPaint.setColor(0x26ffffff);

		mSubDial2Paint = new Paint();
		mSubDial2Paint.setAntiAlias(true);
		mSubDial2Paint.setStyle(Paint.Style.FILL);
		mSubDial2Paint.setColor(0x66000000);

		mSubDial3Paint = new Paint();
		mSubDial3Paint.setAntiAlias(true);
		mSubDial3Paint.setStyle(Paint.Style.FILL);
		mSubDial3Paint.setColor(0x66ffffff);

        mTickColoredBattBigPaint = new Paint();
        mTickColoredBattBigPaint.setAntiAlias(true);
        mTickColoredBattBigPaint.setStyle(Paint.Style.STROKE);
        mTickColoredBattBigPaint.setColor(mDigitalTextColor);

        // The copy takes the stroke style and antialiasing; only its colour differs. Masking with
        // 0x88ffffff keeps the RGB and, for an opaque colour, turns the alpha into 0x88, about 53
        // %.
        mTickUnColoredBattBigPaint = new Paint(mTickColoredBattBigPaint);
		mTickUnColoredBattBigPaint.setColor(0x88ffffff & mDigitalTextColor);

		// Fonts are loaded from assets once per painter and shared among the Paints below.
		Typeface scriptFont = Typeface.createFromAsset(resources.getAssets(), "SCRIPTBL.TTF");
		Typeface christmasFont = Typeface.createFromAsset(resources.getAssets(), "Christmas.ttf");
		Typeface robotoFont = Typeface.createFromAsset(resources.getAssets(), "Roboto-Bold.ttf");
		Typeface comicFont = Typeface.createFromAsset(resources.getAssets(), "comicbd.ttf");

		mBackgroundPaint = new Paint();
		mBackgroundPaint.setAntiAlias(true);

		mTickCadranVerySmallPaint = new Paint();
		mTickCadranVerySmallPaint.setColor(mDigitalTextColor);
		mTickCadranVerySmallPaint.setAntiAlias(true);
		mTickCadranVerySmallPaint.setStyle(Paint.Style.FILL);

		mTickCadranSmallPaint = new Paint();
		mTickCadranSmallPaint.setColor(mDigitalTextColor);
		mTickCadranSmallPaint.setAntiAlias(true);
		mTickCadranSmallPaint.setStyle(Paint.Style.FILL);

		mTickCadranBigPaint = new Paint();
		mTickCadranBigPaint.setColor(mDigitalTextColor);
		mTickCadranBigPaint.setAntiAlias(true);
		mTickCadranBigPaint.setStyle(Paint.Style.STROKE);

		mWidgetTextPaint = new Paint();
		mWidgetTextPaint.setStyle(Paint.Style.FILL);
		mWidgetTextPaint.setColor(mDigitalTextColor);
		mWidgetTextPaint.setAntiAlias(true);
		mWidgetTextPaint.setTypeface(robotoFont);
		mWidgetTextPaint.setTextAlign(Paint.Align.CENTER);

		// Copies the widget text settings (font, centre alignment); only its text size, set in
		// changeSurface, differs.
		mCandranTextPaint = new Paint(mWidgetTextPaint);

		mTextBatteryPaint = new Paint();
		mTextBatteryPaint.setStyle(Paint.Style.FILL);
		mTextBatteryPaint.setColor(mDigitalTextColor);
		mTextBatteryPaint.setAntiAlias(true);
		mTextBatteryPaint.setTextAlign(Paint.Align.CENTER);
		mTextBatteryPaint.setTypeface(comicFont);

		// Copied before any colour change, so both battery paints share the same typeface and
		// centre alignment.
		mText2BatteryPaint = new Paint(mTextBatteryPaint);

		// Starting battery colour for the default background index 0; setColorsPlainDependent
		// later overrides it according to mode and background.
		mTextBatteryPaint.setColor(BATT_COLORS[mBgIdx]);
		mText2BatteryPaint.setColor(BATT_COLORS[mBgIdx]);

		// Copy of the battery paint, so the AM/PM text and, through the next copy, the seconds use
		// the same typeface and centring but in white.
		mTwelveTipsPaint = new Paint(mTextBatteryPaint);
		mTwelveTipsPaint.setColor(Color.WHITE);

		mDigitalSecondsPaint = new Paint(mTwelveTipsPaint);

		mDigitalHourPaint = new Paint();
		mDigitalHourPaint.setStyle(Paint.Style.FILL);
		mDigitalHourPaint.setColor(mDigitalTextColor);
		mDigitalHourPaint.setAntiAlias(true);
		mDigitalHourPaint.setTextAlign(Paint.Align.CENTER);
		mDigitalHourPaint.setTypeface(christmasFont);

		mDigitalHourWithTzPaint = new Paint(mDigitalHourPaint);

		mWidgetPicPaint = new Paint();
		mWidgetPicPaint.setFilterBitmap(true);
		// LightingColorFilter with an add of 0 multiplies each pixel by the colour, so a white
		// icon is painted in the text colour.
		mWidgetPicPaint.setColorFilter(new LightingColorFilter(mDigitalTextColor, 0));

		mLight1Paint = new Paint();
		mLight1Paint.setFilterBitmap(true);
		// SRC_IN keeps the light bitmap's alpha and replaces its colour, so each light paint shows
		// one flat colour in the light's shape.
		mLight1Paint.setColorFilter(new PorterDuffColorFilter(resources.getColor(R.color.lighta), PorterDuff.Mode.SRC_IN));
		mLight2Paint = new Paint();
		mLight2Paint.setFilterBitmap(true);
		mLight2Paint.setColorFilter(new PorterDuffColorFilter(resources.getColor(R.color.lightb), PorterDuff.Mode.SRC_IN));
		mLight3Paint = new Paint();
		mLight3Paint.setFilterBitmap(true);
		mLight3Paint.setColorFilter(new PorterDuffColorFilter(resources.getColor(R.color.lightc), PorterDuff.Mode.SRC_IN));
		mLight4Paint = new Paint();
		mLight4Paint.setFilterBitmap(true);
		mLight4Paint.setColorFilter(new PorterDuffColorFilter(resources.getColor(R.color.lightd), PorterDuff.Mode.SRC_IN));

		mBattPicPaint = new Paint();
		mBattPicPaint.setFilterBitmap(true);
		// White multiply leaves battery and locker pictures unchanged until
		// setColorsPlainDependent tints them.
		mBattPicPaint.setColorFilter(new LightingColorFilter(Color.WHITE, 0));

		mDatePaint = new Paint();
		mDatePaint.setStyle(Paint.Style.FILL);
		mDatePaint.setColor(mDigitalTextColor);
		mDatePaint.setAntiAlias(true);
		mDatePaint.setTextAlign(Paint.Align.CENTER);
		mDatePaint.setTypeface(scriptFont);

		mTzPaint = new Paint(mDatePaint);
		mTzPaint.setTypeface(comicFont);

		mTitlePaint = new Paint();
		mTitlePaint.setStyle(Paint.Style.FILL);
		// ANDing with 0xbbffffff lowers an opaque colour's alpha to 0xbb, about 73 %, leaving RGB
		// intact.
		mTitlePaint.setColor(mDigitalTextColor & 0xbbffffff);
		mTitlePaint.setAntiAlias(true);
		mTitlePaint.setTextAlign(Paint.Align.CENTER);
		mTitlePaint.setTypeface(robotoFont);

		mSecondTitlePaint = new Paint(mTitlePaint);

		mShortcutPaint = new Paint(mTitlePaint);
		mShortcutPaint.setColor(0xbbffffff);

		// Two fixed battery areas with fixed data types; they are not driven by a complication
		// key.
		mWBatteryWatch = newWidget(user, "BATT_WATCH", 18, pathGiver);
		mWBatteryMobile = newWidget(user, "BATT_MOBILE", 1, pathGiver);

		// Default types for the three sub-dials; the center one starts with no type, which shows
		// the small analog clock instead.
		mWidgetLeft = newComplication(user, WatchFaceConfig.KEY_WIDGET_LEFT, 0, LEFT_DIAL_COMPLICATION, pathGiver);
		mWidgetCenter = newComplication(user, WatchFaceConfig.KEY_WIDGET_CENTER, InteractiveAreaWidget.TYPE_NONE, CENTER_DIAL_COMPLICATION, pathGiver);
		mWidgetRight = newComplication(user, WatchFaceConfig.KEY_WIDGET_RIGHT, 11, RIGHT_DIAL_COMPLICATION, pathGiver);

		// Each shortcut reads its type from its config key and takes its default from the second
		// key or the given type.
		mShortcutTLeft = newShortcut(WatchFaceConfig.KEY_SHORTCUT_TLEFT, "CUSTOM_SHORTCUT_VALUE0", 0);
		mShortcutTRight = newShortcut(WatchFaceConfig.KEY_SHORTCUT_TRIGHT, "CUSTOM_SHORTCUT_VALUE1", 4);
		mShortcutBLeft = newShortcut(WatchFaceConfig.KEY_SHORTCUT_BLEFT, "CUSTOM_SHORTCUT_VALUE2", 3);
		mShortcutBRight = newShortcut(WatchFaceConfig.KEY_SHORTCUT_BRIGHT, "CUSTOM_SHORTCUT_VALUE3", 8);

		mLocker = new InteractiveAreaLocker(mContext, "KEY_LOCKER");

		// Must come after the four light paints exist, because the tables hold references to them;
		// drawNow indexes these tables, so they cannot be left null.
		setAnimationPaints();
	}

	/**
	 * Factory for complication areas so a subclass can return its own widget type; the base
	 * version builds a plain InteractiveAreaWidget.
	 */
	protected InteractiveAreaWidget newComplication(IInteractiveAreaUser user, String configKeyName, int type, int id, PathGiver pathGiver)
	{
		return new InteractiveAreaWidget(mContext, user, configKeyName, type, pathGiver);
	}

	/**
	 * Factory for the fixed battery areas, overridable in the same way as newComplication.
	 */
	protected InteractiveAreaWidget newWidget(IInteractiveAreaUser user, String configKeyName, int type, PathGiver pathGiver)
	{
		return new InteractiveAreaWidget(mContext, user, configKeyName, type, pathGiver);
	}

	/**
	 * Factory for the corner shortcuts, overridable by subclasses.
	 */
	protected InteractiveAreaShortcut newShortcut(String configKeyName, String configDefKey, int type)
	{
		return new InteractiveAreaShortcut(mContext, configKeyName, configDefKey, type);
	}

	/**
	 * Coordinates are laid out for a 600 px wide face: a 400 px screen gives 0.6667, so the
	 * reference point 300 lands at 200 px.
	 */
	@Override protected float getScale()
	{
		return mWidth / 600f;
	}

	/**
	 * Recomputes all size-dependent state after the surface changes: area positions, scaled
	 * bitmaps, stroke widths and text sizes. It relies on mScale and mWidth already reflecting the
	 * new surface.
	 */
	@Override public void changeSurface()
	{
		Resources resources = mContext.getResources();

		// Places the locker at reference point (222, 195); on a 400 px screen that is (148, 130).
		mLocker.setAreaParameters(222 * mScale, 195 * mScale, mScale, TOUCH_AREA_SIZE, 0.8f);

		mWBatteryMobile.setAreaParameters(430 * mScale, 208 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
		mWBatteryWatch.setAreaParameters(100 * mScale, 272 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);

		mWidgetLeft.setAreaParameters(180 * mScale, 440 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR, WIDGET_FULL_PICTURE_SIZE,
				WIDGET_RANGE_COMPLICATION_SIZE);
		mWidgetCenter.setAreaParameters(300 * mScale, 470 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR, WIDGET_FULL_PICTURE_SIZE,
				WIDGET_RANGE_COMPLICATION_SIZE);
		mWidgetRight.setAreaParameters(420 * mScale, 440 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR, WIDGET_FULL_PICTURE_SIZE,
				WIDGET_RANGE_COMPLICATION_SIZE);

		// The same icon and text offsets go to all three sub-dials, so they lay out identically.
		mWidgetLeft.setIconDisplayOffset(0, -20, 0, 30);
		mWidgetCenter.setIconDisplayOffset(0, -20, 0, 30);
		mWidgetRight.setIconDisplayOffset(0, -20, 0, 30);

		mWidgetLeft.setTextDisplayOffset(10, -5, 30);
		mWidgetCenter.setTextDisplayOffset(10, -5, 30);
		mWidgetRight.setTextDisplayOffset(10, -5, 30);

		Drawable bgAmbDrawable = resources.getDrawable(R.drawable.bgambient);

		Drawable battMDrawable = resources.getDrawable(R.drawable.battmbg);
		Drawable battWDrawable = resources.getDrawable(R.drawable.battwbg);

		Drawable lightDrawable = resources.getDrawable(R.drawable.lightsmall);
		Drawable light2Drawable = resources.getDrawable(R.drawable.lightbig);

		BitmapDrawable bitmapDrawable = (BitmapDrawable) lightDrawable;

		Bitmap bitmap = bitmapDrawable.getBitmap();
		// Scaling truncates to whole pixels: a 30 px light at scale 0.6667 becomes 20 px.
		mLightSmallScaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * mScale), (int) (bitmap.getHeight() * mScale), true);

		bitmapDrawable = (BitmapDrawable) light2Drawable;
		bitmap = bitmapDrawable.getBitmap();
		mLightBigScaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * mScale), (int) (bitmap.getHeight() * mScale), true);

		bitmapDrawable = (BitmapDrawable) bgAmbDrawable;
		bitmap = bitmapDrawable.getBitmap();
		mBgAmbScaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * mScale), (int) (bitmap.getHeight() * mScale), true);

		bitmapDrawable = (BitmapDrawable) battWDrawable;
		bitmap = bitmapDrawable.getBitmap();
		// Battery overlays get an extra 1.2 factor: a 100 px source on a 400 px screen becomes
		// (int)(100 × 0.6667 × 1.2) = 80 px.
		mBattWOverlayScaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * mScale * 1.2), (int) (bitmap.getHeight() * mScale * 1.2),
				true);

		bitmapDrawable = (BitmapDrawable) battMDrawable;
		bitmap = bitmapDrawable.getBitmap();
		mBattMOverlayScaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * mScale * 1.2), (int) (bitmap.getHeight() * mScale * 1.2),
				true);

		// The typed array is recycled as soon as the drawable is fetched; the drawable's bitmap
		// stays usable.
		TypedArray a = mContext.getResources().obtainTypedArray(R.array.bg_arrays);
		BitmapDrawable b = (BitmapDrawable) a.getDrawable(mBgIdx);
		a.recycle();
		bitmap = b.getBitmap();
		mBgScaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * mScale), (int) (bitmap.getHeight() * mScale), true);

		a = mContext.getResources().obtainTypedArray(R.array.bg_overlay_arrays);
		b = (BitmapDrawable) a.getDrawable(mBgIdx);
		a.recycle();
		bitmap = b.getBitmap();
		mOverlayScaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * mScale), (int) (bitmap.getHeight() * mScale), true);

		// Strokes are scaled so lines keep the same look across screen sizes: 4, 2 and 1 reference
		// pixels.
		mTickCadranBigPaint.setStrokeWidth(4 * mScale);
		mTickCadranSmallPaint.setStrokeWidth(2 * mScale);
		mTickCadranVerySmallPaint.setStrokeWidth(1 * mScale);

		mTickColoredBattBigPaint.setStrokeWidth(4 * mScale);
		mTickUnColoredBattBigPaint.setStrokeWidth(4 * mScale);
		mSubDialArcPaint.setStrokeWidth(2 * mScale);

		// A ratio to play with the font size according to the width of the cadran
		float ratio = mWidth / 320.0f;
		// For example, a 400 px wide face gives ratio 1.25, so every dimension resource below is
		// enlarged by 25 %.
		Logger.d(TAG, "changeSurface: ratio = " + ratio);

		mTwelveTipsPaint.setTextSize(resources.getDimension(R.dimen.mTwelveTipsPaint) * ratio);
		mDigitalSecondsPaint.setTextSize(resources.getDimension(R.dimen.mSecondsPaint) * ratio);
		mTextBatteryPaint.setTextSize(resources.getDimension(R.dimen.mTextBatteryPaint) * ratio);
		mText2BatteryPaint.setTextSize(resources.getDimension(R.dimen.mTextBatteryPaint2) * ratio);
		mDigitalHourPaint.setTextSize(resources.getDimension(R.dimen.mHourPaint) * ratio);
		mDigitalHourWithTzPaint.setTextSize(resources.getDimension(R.dimen.mHourWithTzPaint) * ratio);
		mDatePaint.setTextSize(resources.getDimension(R.dimen.mDatePaint) * ratio);
		mTzPaint.setTextSize(resources.getDimension(R.dimen.mTzPaint) * ratio);
		mWidgetTextPaint.setTextSize(resources.getDimension(R.dimen.mWidgetTextPaint) * ratio);
		mCandranTextPaint.setTextSize(resources.getDimension(R.dimen.mCandranTextPaint) * ratio);
		mTitlePaint.setTextSize(resources.getDimension(R.dimen.mTitlePaint) * ratio);
		mSecondTitlePaint.setTextSize(resources.getDimension(R.dimen.mSecondTitlePaint) * ratio);
		mShortcutPaint.setTextSize(resources.getDimension(R.dimen.mShortcutPaint) * ratio);
	}

	/**
	 * Picks the interactive text colour or the ambient colour for the text and tick paints; an
	 * ambient setting of 2 keeps interactive colours in ambient mode. It tests isInAmbientMode(),
	 * so it follows whatever mode the base class reports at the time of the call.
	 */
	private void setDigitalTextColor()
	{
		if (!isInAmbientMode() || mConfig.getAmbientFull() == 2)
		{
			mSubDialArcPaint.setColor(mDigitalTextColor);
			mTickCadranSmallPaint.setColor(mDigitalTextColor);
			mTickCadranVerySmallPaint.setColor(mDigitalTextColor);

			mDigitalHourPaint.setColor(mDigitalTextColor);
			mDigitalHourWithTzPaint.setColor(mDigitalTextColor);
			// Colour filters are not changed in place, so a new filter is built for each colour
			// change.
			mWidgetPicPaint.setColorFilter(new LightingColorFilter(mDigitalTextColor, 0));

			mWidgetTextPaint.setColor(mDigitalTextColor);
			mCandranTextPaint.setColor(mDigitalTextColor);
			mTickColoredBattBigPaint.setColor(mDigitalTextColor);
			// Same 0x88 alpha mask as in the constructor, so the unlit part of a range arc stays a
			// dimmer version of the lit part.
			mTickUnColoredBattBigPaint.setColor(0x88ffffff & mDigitalTextColor);
			mDatePaint.setColor(mDigitalTextColor);
			mTzPaint.setColor(mDigitalTextColor);
			mTickCadranBigPaint.setColor(mDigitalTextColor);
		}
		else
		{
			mSubDialArcPaint.setColor(mAmbientColor);
			mTickCadranSmallPaint.setColor(mAmbientColor);
			mTickCadranVerySmallPaint.setColor(mAmbientColor);

			mDigitalHourPaint.setColor(mAmbientColor);
			mDigitalHourWithTzPaint.setColor(mAmbientColor);
			mWidgetTextPaint.setColor(mAmbientColor);
			mCandranTextPaint.setColor(mAmbientColor);
			mWidgetPicPaint.setColorFilter(new LightingColorFilter(mAmbientColor, 0));
			mTickColoredBattBigPaint.setColor(mAmbientColor);
			mTickUnColoredBattBigPaint.setColor(0x88ffffff & mAmbientColor);
			mDatePaint.setColor(mAmbientColor);
			mTzPaint.setColor(mAmbientColor);
			mTickCadranBigPaint.setColor(mAmbientColor);
		}
	}

	/**
	 * Plain background colour in interactive or full-colour ambient; black otherwise. It only sets
	 * the paint, and the colour shows when the background bitmap is next generated.
	 */
	private void setBgPlainColor()
	{
		if (!isInAmbientMode() || mConfig.getAmbientFull() == 2)
			mBackgroundPaint.setColor(mBgPlainColor);
		else
			mBackgroundPaint.setColor(Color.BLACK);
	}

	/**
	 * Applies one setting to the painter and returns true when it handled the key; unknown keys,
	 * and complication keys when painting a widget, go to the base class. Most branches only
	 * change paints or flags, so cached backgrounds keep the old look until they are regenerated.
	 */
	@Override public boolean updateUiForKey(IInteractiveAreaUser user, String configKeyName, int configValue)
	{
		if (configKeyName.equals(WatchFaceConfig.KEY_BACKGROUND_SW))
		{
			// Value 1 selects a plain colour; any other value selects the picture. Paints that
			// depend on this flag are updated by setColorsPlainDependent, not here.
			mBgIsPlainColor = configValue == 1;
			return true;
		}
		else if (configKeyName.equals(WatchFaceConfig.KEY_BACKGROUND_COL))
		{
			// A repeated value is ignored, so re-sending the same colour does not touch the paint.
			if (configValue != mBgPlainColor)
			{
				Logger.d(TAG, "updateUiForKey: mBgPlainColor value=" + configValue);

				mBgPlainColor = configValue;
				setBgPlainColor();
			}
			return true;
		}
		else if (configKeyName.equals(WatchFaceConfig.KEY_BACKGROUND_IDX))
		{
			if (mBgIdx != configValue)
			{
				mBgIdx = configValue;
				// Bitmaps are only flagged here; the reload is deferred to generateBackground, so
				// this call stays cheap.
				mNeedRecycleBg = true;

				Logger.d(TAG, "updateUiForKey: Update Bg");
			}
			return true;
		}
		else if (configKeyName.equals(WatchFaceConfig.KEY_COLOR_A))
		{
			// The tables in mPaintTab and mPaintTab2 hold this same Paint, so the new colour
			// reaches every light that uses it without rebuilding them.
			mLight1Paint.setColorFilter(new PorterDuffColorFilter(configValue, PorterDuff.Mode.SRC_IN));
			return true;
		}
		else if (configKeyName.equals(WatchFaceConfig.KEY_COLOR_B))
		{
			mLight2Paint.setColorFilter(new PorterDuffColorFilter(configValue, PorterDuff.Mode.SRC_IN));
			return true;
		}
		else if (configKeyName.equals(WatchFaceConfig.KEY_COLOR_C))
		{
			mLight3Paint.setColorFilter(new PorterDuffColorFilter(configValue, PorterDuff.Mode.SRC_IN));
			return true;
		}
		else if (configKeyName.equals(WatchFaceConfig.KEY_COLOR_D))
		{
			mLight4Paint.setColorFilter(new PorterDuffColorFilter(configValue, PorterDuff.Mode.SRC_IN));
			return true;
		}
		else if (configKeyName.equals(WatchFaceConfig.KEY_ANIMATION))
		{
			mAnimationIdx = configValue;
			// The tables change width with the mode (2 or 4 columns), so they must be rebuilt
			// before the next frame indexes them.
			setAnimationPaints();
			return true;
		}
		else if (configKeyName.equals(WatchFaceConfig.KEY_DIGIT_TEXT_COLOR))
		{
			if (configValue != mDigitalTextColor)
			{
				Logger.d(TAG, "updateUiForKey: mDigitalTextColor value=" + configValue);

				mDigitalTextColor = configValue;
				// ColorUtils returns relative luminance from 0 to 1: white gives 1.0 and sets
				// mToBlack; pure blue gives about 0.072 and clears it, selecting the light
				// sub-dial disc.
				double luminance = ColorUtils.calculateLuminance(mDigitalTextColor);

				mToBlack = luminance >= 0.12;
				setDigitalTextColor();
			}
			return true;
		}
		else if (configKeyName.equals(WatchFaceConfig.KEY_SHORTCUT_TLEFT))
		{
			mShortcutTLeft.setType(configValue);
			// The style is recomputed because a shortcut type change can affect the face style
			// that the user object builds.
			user.computeWatchFaceStyle();

			return true;
		}
		else if (configKeyName.equals(WatchFaceConfig.KEY_SHORTCUT_TRIGHT))
		{
			mShortcutTRight.setType(configValue);
			user.computeWatchFaceStyle();

			return true;
		}
		else if (configKeyName.equals(WatchFaceConfig.KEY_SHORTCUT_BRIGHT))
		{
			mShortcutBRight.setType(configValue);
			user.computeWatchFaceStyle();

			return true;
		}
		else if (configKeyName.equals(WatchFaceConfig.KEY_SHORTCUT_BLEFT))
		{
			mShortcutBLeft.setType(configValue);
			user.computeWatchFaceStyle();

			return true;
		}
		else if (!mIsWidget)
		{
			// Complication slots are only re-typed on the watch itself; in widget mode these keys
			// fall through to the base class.
			switch (configKeyName)
			{
			case WatchFaceConfig.KEY_WIDGET_LEFT:
				mWidgetLeft.setType(configValue);

				return true;
			case WatchFaceConfig.KEY_WIDGET_CENTER:
				mWidgetCenter.setType(configValue);

				return true;
			case WatchFaceConfig.KEY_WIDGET_RIGHT:
				mWidgetRight.setType(configValue);

				return true;
			}
		}

		// Keys not matched above, or complication keys in widget mode, are handled by the base
		// class.
		return super.updateUiForKey(user, configKeyName, configValue);
	}

	/**
	 * Switches paint colours and antialiasing for a mode change. The colour helpers read
	 * isInAmbientMode() rather than the argument, so they pick the colours for the mode the base
	 * class reports at this call.
	 */
	@Override public void updateForAmbientMode(boolean ambient)
	{
		// Runs first in both modes, so battery, seconds, AM/PM and shortcut colours match the mode
		// before the text paints are switched.
		setColorsPlainDependent();

		if (ambient)
		{
			setDigitalTextColor();
			setBgPlainColor();

			// On low-bit ambient screens antialiasing is turned off for the text and shape paints,
			// so edges are drawn without blended pixels.
			if (mLowBitAmbient)
			{
				mSubDialPaint.setAntiAlias(false);
				mSubDial2Paint.setAntiAlias(false);
				mSubDial3Paint.setAntiAlias(false);
				mSubDialArcPaint.setAntiAlias(false);
				mTickColoredBattBigPaint.setAntiAlias(false);
				mTickUnColoredBattBigPaint.setAntiAlias(false);
				mTickCadranBigPaint.setAntiAlias(false);
				mBackgroundPaint.setAntiAlias(false);
				mWidgetTextPaint.setAntiAlias(false);
				mCandranTextPaint.setAntiAlias(false);
				mWidgetPicPaint.setAntiAlias(false);
				mTwelveTipsPaint.setAntiAlias(false);
				mDigitalSecondsPaint.setAntiAlias(false);
				mTextBatteryPaint.setAntiAlias(false);
				mText2BatteryPaint.setAntiAlias(false);
				mDigitalHourPaint.setAntiAlias(false);
				mDigitalHourWithTzPaint.setAntiAlias(false);
				mDatePaint.setAntiAlias(false);
				mTzPaint.setAntiAlias(false);
				mTitlePaint.setAntiAlias(false);
				mSecondTitlePaint.setAntiAlias(false);
				mShortcutPaint.setAntiAlias(false);

				mTickCadranSmallPaint.setAntiAlias(false);
				mTickCadranVerySmallPaint.setAntiAlias(false);
			}
		}
		else // Interactive mode
		{
			setDigitalTextColor();
			setBgPlainColor();

			// Restores antialiasing on every paint that low-bit ambient may have turned off.
			mSubDialPaint.setAntiAlias(true);
			mSubDial2Paint.setAntiAlias(true);
			mSubDial3Paint.setAntiAlias(true);
			mSubDialArcPaint.setAntiAlias(true);
			mTickColoredBattBigPaint.setAntiAlias(true);
			mTickUnColoredBattBigPaint.setAntiAlias(true);
			mTickCadranBigPaint.setAntiAlias(true);
			mBackgroundPaint.setAntiAlias(true);
			mWidgetTextPaint.setAntiAlias(true);
			mCandranTextPaint.setAntiAlias(true);
			mWidgetPicPaint.setAntiAlias(true);
			mTwelveTipsPaint.setAntiAlias(true);
			mDigitalSecondsPaint.setAntiAlias(true);
			mTextBatteryPaint.setAntiAlias(true);
			mText2BatteryPaint.setAntiAlias(true);
			mDigitalHourPaint.setAntiAlias(true);
			mDigitalHourWithTzPaint.setAntiAlias(true);
			mDatePaint.setAntiAlias(true);
			mTzPaint.setAntiAlias(true);
			mTitlePaint.setAntiAlias(true);
			mSecondTitlePaint.setAntiAlias(true);
			mShortcutPaint.setAntiAlias(true);

			mTickCadranSmallPaint.setAntiAlias(true);
			mTickCadranVerySmallPaint.setAntiAlias(true);
		}
	}

	/**
	 * Places the four corner shortcuts after the base class stores the shape: 110 reference pixels
	 * in from each corner on a round face, 79 on a square one. On a 600 px face, round gives the
	 * top-right shortcut at (490, 110).
	 */
	@Override public void setRound(boolean isRound)
	{
		super.setRound(isRound);

		if (isRound)
		{
			mShortcutTLeft.setAreaParameters(110 * mScale, 110 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
			mShortcutTRight.setAreaParameters(mWidth - 110 * mScale, 110 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);

			mShortcutBLeft.setAreaParameters(110 * mScale, mHeight - 110 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
			mShortcutBRight.setAreaParameters(mWidth - 110 * mScale, mHeight - 110 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
		}
		else
		{
			mShortcutTLeft.setAreaParameters(79 * mScale, 79 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
			mShortcutTRight.setAreaParameters(mWidth - 79 * mScale, 79 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);

			mShortcutBLeft.setAreaParameters(79 * mScale, mHeight - 79 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
			mShortcutBRight.setAreaParameters(mWidth - 79 * mScale, mHeight - 79 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
		}
	}

	/**
	 * Drops the cached ambient background so the next ambient frame rebuilds it with the current
	 * paints and settings.
	 */
	@Override public void needGenerateBackgroundAmbient()
	{
		if (mGenBgAmbient != null)
		{
			// The cached bitmap is owned by this painter only, so it is recycled before the
			// reference is cleared.
			mGenBgAmbient.recycle();
			mGenBgAmbient = null;
		}
	}

	/**
	 * Drops the cached interactive background and refreshes the paints that depend on plain-colour
	 * mode, so the rebuilt bitmap uses up-to-date colours.
	 */
	@Override public void needGenerateBackgroundInteractive()
	{
		if (mGenBgInteractive != null)
		{
			mGenBgInteractive.recycle();
			mGenBgInteractive = null;
		}

		setColorsPlainDependent();
	}

	/**
	 * Sets the battery, seconds, AM/PM and shortcut colours and the battery picture tint by
	 * priority: ambient colour in non-full ambient; otherwise the text colour when the background
	 * is plain; otherwise a per-background battery colour with white text.
	 */
	private void setColorsPlainDependent()
	{
		if (isInAmbientMode() && mConfig.getAmbientFull() != 2)
		{
			mTextBatteryPaint.setColor(mAmbientColor);
			mText2BatteryPaint.setColor(mAmbientColor);
			mDigitalSecondsPaint.setColor(mAmbientColor);
			mTwelveTipsPaint.setColor(mAmbientColor);
			mShortcutPaint.setColor(mAmbientColor);

			mBattPicPaint.setColorFilter(new LightingColorFilter(mAmbientColor, 0));
		}
		else if (mBgIsPlainColor)
		{
			mTextBatteryPaint.setColor(mDigitalTextColor);
			mText2BatteryPaint.setColor(mDigitalTextColor);
			mDigitalSecondsPaint.setColor(mDigitalTextColor);
			mTwelveTipsPaint.setColor(mDigitalTextColor);
			// Shortcut labels keep the text colour but with alpha lowered to 0xbb.
			mShortcutPaint.setColor(0xbbffffff & mDigitalTextColor);
			mBattPicPaint.setColorFilter(new LightingColorFilter(mDigitalTextColor, 0));
		}
		else
		{
			// Indexing by mBgIdx ties the battery text colour to the chosen background picture.
			mTextBatteryPaint.setColor(BATT_COLORS[mBgIdx]);
			mText2BatteryPaint.setColor(BATT_COLORS[mBgIdx]);
			mDigitalSecondsPaint.setColor(Color.WHITE);
			mTwelveTipsPaint.setColor(Color.WHITE);
			mShortcutPaint.setColor(0xbbffffff);
			mBattPicPaint.setColorFilter(new LightingColorFilter(Color.WHITE, 0));
		}

	}


	/**
	 * Draws one frame: the cached background first, then time text, seconds, lights, battery text,
	 * complications, shortcuts and locker in that order, so later items paint over earlier ones.
	 * Most sections are gated by interactive mode, an ambient setting of 2 (full colour), or a
	 * per-item ambient option.
	 */
	@Override protected void drawNow(Canvas canvas)
	{
		int ambientMode = mConfig.getAmbientFull();
		boolean isInteractiveMode = !isInAmbientMode();

		// Draw the background.
		if (isInteractiveMode)
		{
			if (mGenBgInteractive == null)
			{
				// Generated lazily; the flag true asks for the full decorated background.
				mGenBgInteractive = generateBackground(true);
			}
			canvas.drawBitmap(mGenBgInteractive, 0, 0, null);
		}
		else
		{
			if (mGenBgAmbient == null)
			{
				// Only ambient setting 2 gets the full decorated background in ambient; other
				// values get the simplified one.
				mGenBgAmbient = generateBackground(ambientMode == 2);
			}

			canvas.drawBitmap(mGenBgAmbient, 0, 0, null);
		}


		float centerX = mWidth / 2f;
		float centerY = mHeight / 2f;

		int hour = mTime.getHours();
		int minute = mTime.getMinutes();
		int second = mTime.getSeconds();

		String hourFormat = "%d:%02d";
		// Leading zero turns 9:05 into 09:05; minutes always have two digits.
		if (mConfig.getLeadingZero()) hourFormat = "%02d:%02d";

		// *******************************
		// Date & Timezone
		// *******************************
		if (isInteractiveMode || mConfig.getAmbientFull() == 2 || mConfig.getDateAmb())
		{
			// A value of 0 means no second time zone; other values are 1-based indices into the
			// timezones string array.
			if (mConfig.getSecondTimezone() != 0)
			{
				String[] tztab = mContext.getResources().getStringArray(R.array.timezones);
				TimeZone tz = TimeZone.getTimeZone(tztab[mConfig.getSecondTimezone() - 1]);

				// Second zone time is read live from a Calendar, not from mTime.
				Calendar cal = Calendar.getInstance(tz);
				int hour2 = cal.get(Calendar.HOUR_OF_DAY);
				int minute2 = cal.get(Calendar.MINUTE);

				String tzLabel = tz.getID();
				String[] segments = tzLabel.split("/");
				// The last path segment of the ID becomes the label: "America/New_York" gives
				// "New_York", then "New York", drawn as "NEW YORK".
				tzLabel = segments[segments.length - 1];
				tzLabel = tzLabel.replace("_", " ");

				String hourMinuteStr;

				if (mConfig.getTwelveMode())
				{
					// 12-hour conversion: 0 becomes 12 and 13 to 23 lose 12, so 0:05 shows "12:05
					// AM" and 15:07 shows "3:07 PM".
					int hour2Display = hour2;
					if (hour2Display == 0)
					{
						hour2Display = 12;
					}
					else if (hour2Display > 12)
					{
						hour2Display -= 12;
					}

					hourMinuteStr = String.format(hourFormat, hour2Display, minute2);

					// Add am/pm
					if (hour2 < 12)
						hourMinuteStr += " AM";
					else
						hourMinuteStr += " PM";
				}
				else
					hourMinuteStr = String.format(hourFormat, hour2, minute2);

				// Drawn at reference y 320, between the shifted main time at 280 and the date at
				// 370.
				canvas.drawText(hourMinuteStr + " - " + tzLabel.toUpperCase(), centerX, mScale * 320, mTzPaint);
			}

			Utils.DateFormatter fullFormat = Utils.DateFormatter.getFull();
			String dateToDsp = fullFormat.getDateAsFormat(mConfig);

			canvas.drawText(dateToDsp, centerX, mScale * 370, mDatePaint);
		}


		// *******************************
		// Hour
		// *******************************
		if (isInteractiveMode || mConfig.getAmbientFull() == 2 || mConfig.getDigitalAmb())
		{
			String firstTimeStr;

			if (mConfig.getTwelveMode())
			{
				int hourDisplay = hour;
				if (hourDisplay == 0)
				{
					hourDisplay = 12;
				}
				else if (hourDisplay > 12)
				{
					hourDisplay -= 12;
				}

				// Same 12-hour conversion as for the second zone; AM/PM is drawn as a separate
				// small label above the time instead of being appended.
				firstTimeStr = String.format(hourFormat, hourDisplay, minute);

				if (hour < 12)
				{
					canvas.drawText("AM", mScale * 295, mScale * 206, mTwelveTipsPaint);
				}
				else
				{
					canvas.drawText("PM", mScale * 295, mScale * 206, mTwelveTipsPaint);
				}
			}
			else
			{
				firstTimeStr = String.format(hourFormat, hour, minute);
			}

			// With a second zone shown, the main time moves up from y 310 to 280 and uses a paint
			// with its own size, leaving room for the zone line.
			if (mConfig.getSecondTimezone() == 0)
				canvas.drawText(firstTimeStr, centerX, mScale * 310, mDigitalHourPaint);
			else
				canvas.drawText(firstTimeStr, centerX, mScale * 280, mDigitalHourWithTzPaint);


		}

		// *******************************
		// Seconds
		// *******************************
		if (isInteractiveMode && !mIsWidget && !mConfig.getHideSeconds())
		{
			// Seconds are only drawn in interactive mode and never in widget mode, since ambient
			// frames do not follow each second.
			String secondStr = String.format("%02d", second);
			canvas.drawText(secondStr, 556 * mScale, 301 * mScale, mDigitalSecondsPaint);
		}

		// *******************************
		// Lights
		// *******************************
		if (isInteractiveMode || ambientMode == 2)
		{
			// Half-size offsets centre each light bitmap on its reference point.
			int bigLightOffsetX = mLightBigScaledBitmap.getWidth() / 2;
			int bigLightOffsetY = mLightBigScaledBitmap.getHeight() / 2;
			int smallLightOffsetX = mLightSmallScaledBitmap.getWidth() / 2;
			int smallLightOffsetY = mLightSmallScaledBitmap.getHeight() / 2;
			int animationIdx = 0;

			// Random mode: a new colour is drawn for each light on every frame; each table row
			// lists all four paints, so nextInt(4) stays in range.
			if (mAnimationIdx == 2)
			{
				Random random = new Random();
				canvas.drawBitmap(mLightBigScaledBitmap, 11 * mScale - bigLightOffsetX, 186 * mScale - bigLightOffsetY, mPaintTab[0][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 52 * mScale - smallLightOffsetX, 175 * mScale - smallLightOffsetY,
						mPaintTab[1][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 88 * mScale - smallLightOffsetX, 158 * mScale - smallLightOffsetY,
						mPaintTab[2][random.nextInt(4)]);
				canvas.drawBitmap(mLightBigScaledBitmap, 125 * mScale - bigLightOffsetX, 134 * mScale - bigLightOffsetY, mPaintTab[3][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 159 * mScale - smallLightOffsetX, 102 * mScale - smallLightOffsetY,
						mPaintTab[4][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 186 * mScale - smallLightOffsetX, 71 * mScale - smallLightOffsetY,
						mPaintTab[5][random.nextInt(4)]);
				canvas.drawBitmap(mLightBigScaledBitmap, 212 * mScale - bigLightOffsetX, 38 * mScale - bigLightOffsetY, mPaintTab[6][random.nextInt(4)]);

				// Second upper string, same seven rows as the first so the two strings light in
				// step.
				canvas.drawBitmap(mLightBigScaledBitmap, 393 * mScale - bigLightOffsetX, 31 * mScale - bigLightOffsetY, mPaintTab[0][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 404 * mScale - smallLightOffsetX, 66 * mScale - smallLightOffsetY,
						mPaintTab[1][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 420 * mScale - smallLightOffsetX, 98 * mScale - smallLightOffsetY,
						mPaintTab[2][random.nextInt(4)]);
				canvas.drawBitmap(mLightBigScaledBitmap, 445 * mScale - bigLightOffsetX, 131 * mScale - bigLightOffsetY, mPaintTab[3][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 484 * mScale - smallLightOffsetX, 150 * mScale - smallLightOffsetY,
						mPaintTab[4][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 521 * mScale - smallLightOffsetX, 161 * mScale - smallLightOffsetY,
						mPaintTab[5][random.nextInt(4)]);
				canvas.drawBitmap(mLightBigScaledBitmap, 563 * mScale - bigLightOffsetX, 165 * mScale - bigLightOffsetY, mPaintTab[6][random.nextInt(4)]);

				// Lower strings use mPaintTab2, which in modes 0 and 3 holds the third and fourth
				// light colours instead of the first two.
				canvas.drawBitmap(mLightBigScaledBitmap, 28 * mScale - bigLightOffsetX, 417 * mScale - bigLightOffsetY, mPaintTab2[0][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 67 * mScale - smallLightOffsetX, 432 * mScale - smallLightOffsetY,
						mPaintTab2[1][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 98 * mScale - smallLightOffsetX, 449 * mScale - smallLightOffsetY,
						mPaintTab2[2][random.nextInt(4)]);
				canvas.drawBitmap(mLightBigScaledBitmap, 127 * mScale - bigLightOffsetX, 474 * mScale - bigLightOffsetY, mPaintTab2[3][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 161 * mScale - smallLightOffsetX, 503 * mScale - smallLightOffsetY,
						mPaintTab2[4][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 185 * mScale - smallLightOffsetX, 535 * mScale - smallLightOffsetY,
						mPaintTab2[5][random.nextInt(4)]);
				canvas.drawBitmap(mLightBigScaledBitmap, 207 * mScale - bigLightOffsetX, 568 * mScale - bigLightOffsetY, mPaintTab2[6][random.nextInt(4)]);

				canvas.drawBitmap(mLightBigScaledBitmap, 405 * mScale - bigLightOffsetX, 564 * mScale - bigLightOffsetY, mPaintTab2[0][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 424 * mScale - smallLightOffsetX, 526 * mScale - smallLightOffsetY,
						mPaintTab2[1][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 451 * mScale - smallLightOffsetX, 496 * mScale - smallLightOffsetY,
						mPaintTab2[2][random.nextInt(4)]);
				canvas.drawBitmap(mLightBigScaledBitmap, 480 * mScale - bigLightOffsetX, 468 * mScale - bigLightOffsetY, mPaintTab2[3][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 512 * mScale - smallLightOffsetX, 442 * mScale - smallLightOffsetY,
						mPaintTab2[4][random.nextInt(4)]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 548 * mScale - smallLightOffsetX, 427 * mScale - smallLightOffsetY,
						mPaintTab2[5][random.nextInt(4)]);
				canvas.drawBitmap(mLightBigScaledBitmap, 590 * mScale - bigLightOffsetX, 425 * mScale - bigLightOffsetY, mPaintTab2[6][random.nextInt(4)]);
			}
			else
			{
				// Mode 0: second 37 gives column 1, so row 0 shows light 2 and row 1 shows light
				// 1; neighbours always differ and swap every second. Mode 3 and any other value
				// keep column 0, a steady pattern.
				if (mAnimationIdx == 0)
				{
					animationIdx = second % 2;
				}
				else if (mAnimationIdx == 1)
				{
					// Mode 1: at second 5 the column is 1 and the seven rows show light 2, 3, 4,
					// 1, 2, 3, 4, so colours seem to move along the string each second.
					animationIdx = second % 4;
				}

				canvas.drawBitmap(mLightBigScaledBitmap, 11 * mScale - bigLightOffsetX, 186 * mScale - bigLightOffsetY, mPaintTab[0][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 52 * mScale - smallLightOffsetX, 175 * mScale - smallLightOffsetY,
						mPaintTab[1][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 88 * mScale - smallLightOffsetX, 158 * mScale - smallLightOffsetY,
						mPaintTab[2][animationIdx]);
				canvas.drawBitmap(mLightBigScaledBitmap, 125 * mScale - bigLightOffsetX, 134 * mScale - bigLightOffsetY, mPaintTab[3][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 159 * mScale - smallLightOffsetX, 102 * mScale - smallLightOffsetY,
						mPaintTab[4][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 186 * mScale - smallLightOffsetX, 71 * mScale - smallLightOffsetY,
						mPaintTab[5][animationIdx]);
				canvas.drawBitmap(mLightBigScaledBitmap, 212 * mScale - bigLightOffsetX, 38 * mScale - bigLightOffsetY, mPaintTab[6][animationIdx]);

				canvas.drawBitmap(mLightBigScaledBitmap, 393 * mScale - bigLightOffsetX, 31 * mScale - bigLightOffsetY, mPaintTab[0][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 404 * mScale - smallLightOffsetX, 66 * mScale - smallLightOffsetY,
						mPaintTab[1][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 420 * mScale - smallLightOffsetX, 98 * mScale - smallLightOffsetY,
						mPaintTab[2][animationIdx]);
				canvas.drawBitmap(mLightBigScaledBitmap, 445 * mScale - bigLightOffsetX, 131 * mScale - bigLightOffsetY, mPaintTab[3][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 484 * mScale - smallLightOffsetX, 150 * mScale - smallLightOffsetY,
						mPaintTab[4][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 521 * mScale - smallLightOffsetX, 161 * mScale - smallLightOffsetY,
						mPaintTab[5][animationIdx]);
				canvas.drawBitmap(mLightBigScaledBitmap, 563 * mScale - bigLightOffsetX, 165 * mScale - bigLightOffsetY, mPaintTab[6][animationIdx]);

				canvas.drawBitmap(mLightBigScaledBitmap, 28 * mScale - bigLightOffsetX, 417 * mScale - bigLightOffsetY, mPaintTab2[0][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 67 * mScale - smallLightOffsetX, 432 * mScale - smallLightOffsetY,
						mPaintTab2[1][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 98 * mScale - smallLightOffsetX, 449 * mScale - smallLightOffsetY,
						mPaintTab2[2][animationIdx]);
				canvas.drawBitmap(mLightBigScaledBitmap, 127 * mScale - bigLightOffsetX, 474 * mScale - bigLightOffsetY, mPaintTab2[3][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 161 * mScale - smallLightOffsetX, 503 * mScale - smallLightOffsetY,
						mPaintTab2[4][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 185 * mScale - smallLightOffsetX, 535 * mScale - smallLightOffsetY,
						mPaintTab2[5][animationIdx]);
				canvas.drawBitmap(mLightBigScaledBitmap, 207 * mScale - bigLightOffsetX, 568 * mScale - bigLightOffsetY, mPaintTab2[6][animationIdx]);

				canvas.drawBitmap(mLightBigScaledBitmap, 405 * mScale - bigLightOffsetX, 564 * mScale - bigLightOffsetY, mPaintTab2[0][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 424 * mScale - smallLightOffsetX, 526 * mScale - smallLightOffsetY,
						mPaintTab2[1][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 451 * mScale - smallLightOffsetX, 496 * mScale - smallLightOffsetY,
						mPaintTab2[2][animationIdx]);
				canvas.drawBitmap(mLightBigScaledBitmap, 480 * mScale - bigLightOffsetX, 468 * mScale - bigLightOffsetY, mPaintTab2[3][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 512 * mScale - smallLightOffsetX, 442 * mScale - smallLightOffsetY,
						mPaintTab2[4][animationIdx]);
				canvas.drawBitmap(mLightSmallScaledBitmap, 548 * mScale - smallLightOffsetX, 427 * mScale - smallLightOffsetY,
						mPaintTab2[5][animationIdx]);
				canvas.drawBitmap(mLightBigScaledBitmap, 590 * mScale - bigLightOffsetX, 425 * mScale - bigLightOffsetY, mPaintTab2[6][animationIdx]);
			}
		}

		// *******************************
		// Draws Batt Level Bottom Text
		// *******************************
		if (isInteractiveMode || ambientMode == 2 || mConfig.getBatteryAmb())
		{
			// Watch battery text is drawn at reference (100, 281), right under its overlay drawn
			// by generateBackground.
			if (!mConfig.getHideBattW()) canvas.drawText(mWBatteryWatch.getAsText(mWidgetFormatter), 100 * mScale, 281 * mScale, mTextBatteryPaint);
			// Phone battery text needs data from the phone, and is skipped in ambient setting 0.
			if (!mConfig.getHideBattM() && mDataReady.get() && (isInteractiveMode || ambientMode != 0))
				canvas.drawText(mWBatteryMobile.getAsText(mWidgetFormatter), 430 * mScale, 219 * mScale, mText2BatteryPaint);
		}

		// *******************************
		// Draws Widgets
		// *******************************
		if (isInteractiveMode || ambientMode != 0)
		{
			// When display returns false, a plain ring of the sub-dial radius is drawn instead, so
			// the slot still shows an outline.
			if (!mWidgetRight.isNone() && mDataReady.get())
			{
				if (!mWidgetRight.display(canvas, mWidgetFormatter, isInteractiveMode || ambientMode == 2, //
						mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint))
					canvas.drawCircle(mWidgetRight.getPosX(), mWidgetRight.getPosY(),  WIDGET_RANGE_COMPLICATION_SIZE * mScale, mSubDialArcPaint);

			}

			// An empty center slot becomes a small analog clock; its tick face is in the
			// background and only the hands are drawn here.
			if (mWidgetCenter.isNone())
			{
				canvas.drawCircle(mWidgetCenter.getPosX(), mWidgetCenter.getPosY(),  WIDGET_RANGE_COMPLICATION_SIZE * mScale, mSubDialArcPaint);

				float dataY = 470 * mScale;
				// Hands advance smoothly: at 3:30:00 minutesPos is 30 and the minute hand turns
				// 180°, hoursPos is 3.5 and the hour hand turns 105°.
				float minutesPos = minute + (second / 60.0f);
				float hoursPos = (hour % 12) + (minute / 60.0f);

				// save/restore wraps each rotation so the next drawing is not rotated too.
				canvas.save();
				canvas.rotate(minutesPos * 6, centerX, dataY);
				canvas.drawLine(centerX, dataY, centerX, dataY - mScale * 38, mTickCadranBigPaint);
				canvas.restore();

				canvas.save();
				canvas.rotate(hoursPos * 30, centerX, dataY);
				canvas.drawLine(centerX, dataY, centerX, dataY - mScale * 24, mTickCadranBigPaint);
				canvas.restore();
			}
			else if (mDataReady.get())
			{
				if (!mWidgetCenter.display(canvas, mWidgetFormatter, isInteractiveMode || ambientMode == 2, //
						mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint))
					canvas.drawCircle(mWidgetCenter.getPosX(), mWidgetCenter.getPosY(), WIDGET_RANGE_COMPLICATION_SIZE * mScale, mSubDialArcPaint);

			}

			if (!mWidgetLeft.isNone() && mDataReady.get())
			{
				if (!mWidgetLeft.display(canvas, mWidgetFormatter, isInteractiveMode || ambientMode == 2, //
						mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint))
					canvas.drawCircle(mWidgetLeft.getPosX(), mWidgetLeft.getPosY(), WIDGET_RANGE_COMPLICATION_SIZE * mScale, mSubDialArcPaint);
			}
		}

		if (!mConfig.getShortcutHide() && (isInteractiveMode || mConfig.getAmbientFull() == 2 || mConfig.getAmbientDeco()))
		{
			float paddingArc = 32 * mScale;
			float paddingArcBottom = 18 * mScale;

			// Negative padding on square faces enlarges the arc beyond the screen so the labels
			// sit nearer the corners.
			if (!mIsRound)
			{
				paddingArc = -10 * mScale;
				paddingArcBottom = -24 * mScale;
			}

			Path topArc = new Path();
			// The top arc spans -20° to +20°, centred on 3 o'clock; the bottom arc runs from 200°
			// back to 160°, centred on 9 o'clock and traced anticlockwise so its text stays
			// upright at the bottom.
			topArc.addArc(new RectF(paddingArc, paddingArc, mWidth - paddingArc, mWidth - paddingArc), -20, 40);
			Path bottomArc = new Path();
			bottomArc.addArc(new RectF(paddingArcBottom, paddingArcBottom, mWidth - paddingArcBottom, mWidth - paddingArcBottom), 200, -40);

			canvas.save();
			// After -135° the top arc is centred top-left and the bottom arc bottom-right; a
			// further 90° moves them to top-right and bottom-left, matching the four shortcut
			// corners.
			canvas.rotate(-135, centerX, centerY);

			mShortcutTLeft.displayAsTextOnPath(canvas, topArc, 0, 0, mShortcutPaint);
			mShortcutBRight.displayAsTextOnPath(canvas, bottomArc, 0, 0, mShortcutPaint);
			canvas.rotate(90, centerX, centerY);
			mShortcutTRight.displayAsTextOnPath(canvas, topArc, 0, 0, mShortcutPaint);
			mShortcutBLeft.displayAsTextOnPath(canvas, bottomArc, 0, 0, mShortcutPaint);

			canvas.restore();
		}

		// *******************************
		// Draws Locker
		// *******************************
		if (mConfig.getLockerActivated())
		{
			// Locker picture uses the battery picture paint, so it takes the same tint as the
			// battery overlays.
			mLocker.display(canvas, mBattPicPaint);
		}
	}

	/**
	 * Renders the static layer into a new ARGB bitmap of the full surface size; the caller caches
	 * the result. The true case draws the picture or plain background, battery overlays, titles,
	 * sub-dial discs and the center tick face; the false case, outside ambient setting 2, draws
	 * only black or tinted ambient decoration.
	 */
	private Bitmap generateBackground(boolean digitalInCadran)
	{
		Bitmap genBg = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(genBg);

		Logger.d(TAG, "generateBackground: ");

		// Bitmaps for the previous background index are released before the new ones are loaded.
		// An immutable one is the resource's own picture, returned unscaled at 600 px and shared.
		if (mNeedRecycleBg)
		{
			// Only mutable bitmaps are recycled; either way the reference is cleared so the next
			// lines reload from the new index.
			if (mBgScaledBitmap != null && mBgScaledBitmap.isMutable()) mBgScaledBitmap.recycle();
			mBgScaledBitmap = null;
			if (mOverlayScaledBitmap != null && mOverlayScaledBitmap.isMutable()) mOverlayScaledBitmap.recycle();
			mOverlayScaledBitmap = null;

			mNeedRecycleBg = false;
		}

		// Reloaded here whenever a background change cleared it, using the current mBgIdx.
		if (mBgScaledBitmap == null)
		{
			TypedArray a = mContext.getResources().obtainTypedArray(R.array.bg_arrays);
			BitmapDrawable b = (BitmapDrawable) a.getDrawable(mBgIdx);
			a.recycle();
			Bitmap bitmap = b.getBitmap();
			mBgScaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * mScale), (int) (bitmap.getHeight() * mScale), true);
		}

		if (mOverlayScaledBitmap == null)
		{
			TypedArray a = mContext.getResources().obtainTypedArray(R.array.bg_overlay_arrays);
			BitmapDrawable b = (BitmapDrawable) a.getDrawable(mBgIdx);
			a.recycle();
			Bitmap bitmap = b.getBitmap();
			mOverlayScaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * mScale), (int) (bitmap.getHeight() * mScale), true);
		}

		float centerX = mWidth / 2f;

		// Background
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBackgroundPaint);

		// Simplified ambient layer: decoration and optional battery pictures over the background
		// paint, which setBgPlainColor makes black in non-full ambient.
		if (!digitalInCadran && mConfig.getAmbientFull() != 2)
		{
			// Tinted through the widget picture paint, which carries the ambient colour in ambient
			// mode.
			if (mConfig.getAmbientDeco()) canvas.drawBitmap(mBgAmbScaledBitmap, 0, 0, mWidgetPicPaint);

			if (mConfig.getAmbientFull() == 1 && mConfig.getBatteryAmb())
			{
				if (!mConfig.getHideBattM())
					canvas.drawBitmap(mBattMOverlayScaledBitmap, 463 * mScale, 226 * mScale - mBattMOverlayScaledBitmap.getHeight(), mBattPicPaint);
				if (!mConfig.getHideBattW())
					canvas.drawBitmap(mBattWOverlayScaledBitmap, 43 * mScale, 285 * mScale - mBattWOverlayScaledBitmap.getHeight(), mBattPicPaint);
			}

			// Only the center dot of the small clock is kept, so the ambient hands drawn by
			// drawNow still have a pivot.
			if (mWidgetCenter.isNone() && mConfig.getAmbientFull() == 1) canvas.drawCircle(centerX, 470 * mScale, 6 * mScale, mTickCadranSmallPaint);
		}
		else
		{
			// Full layer used in interactive mode and in ambient setting 2.
			if (!mBgIsPlainColor)
			{
				canvas.drawBitmap(mBgScaledBitmap, 0, 0, null);
				// The overlay is drawn only while shortcuts are visible, so it disappears with the
				// shortcut labels.
				if (!mConfig.getShortcutHide()) canvas.drawBitmap(mOverlayScaledBitmap, 0, 0, null);
			}

			if (!mConfig.getHideBattM())
				canvas.drawBitmap(mBattMOverlayScaledBitmap, 463 * mScale, 226 * mScale - mBattMOverlayScaledBitmap.getHeight(), mBattPicPaint);
			if (!mConfig.getHideBattW())
				canvas.drawBitmap(mBattWOverlayScaledBitmap, 43 * mScale, 285 * mScale - mBattWOverlayScaledBitmap.getHeight(), mBattPicPaint);

			if (mConfig.getWfName().length() > 0) canvas.drawText(mConfig.getWfName(), centerX, 570 * mScale, mTitlePaint);
			if (mConfig.getBrandName()) canvas.drawText("by Thema", centerX, 595 * mScale, mSecondTitlePaint);

			// Plain-colour backgrounds skip the light fill over the dark disc, leaving only the
			// dark disc.
			boolean shouldDrawSubDialFill = !mBgIsPlainColor;

			if (!mWidgetRight.isNone())
			{
				// Right Sub-Dial
				if (mToBlack)
				{
					// Dark disc first, then the light fill on top; both use the sub-dial radius.
					canvas.drawCircle(mWidgetRight.getPosX(), mWidgetRight.getPosY(), WIDGET_RANGE_COMPLICATION_SIZE * mScale, mSubDial2Paint);
					if (shouldDrawSubDialFill)
						canvas.drawCircle(mWidgetRight.getPosX(), mWidgetRight.getPosY(), WIDGET_RANGE_COMPLICATION_SIZE * mScale, mSubDialPaint);
				}
				else
				{
					canvas.drawCircle(mWidgetRight.getPosX(), mWidgetRight.getPosY(),  WIDGET_RANGE_COMPLICATION_SIZE * mScale, mSubDial3Paint);
				}
			}

			// Central
			if (mToBlack)
			{
				// The center disc is drawn even when its slot is empty, because the small analog
				// clock then sits on it.
				canvas.drawCircle(mWidgetCenter.getPosX(), mWidgetCenter.getPosY(), WIDGET_RANGE_COMPLICATION_SIZE * mScale, mSubDial2Paint);
				if (shouldDrawSubDialFill)
					canvas.drawCircle(mWidgetCenter.getPosX(), mWidgetCenter.getPosY(),WIDGET_RANGE_COMPLICATION_SIZE * mScale, mSubDialPaint);
			}
			else
			{
				canvas.drawCircle(mWidgetCenter.getPosX(), mWidgetCenter.getPosY(), WIDGET_RANGE_COMPLICATION_SIZE * mScale, mSubDial3Paint);
			}

			if (!mWidgetLeft.isNone())
			{
				// Left Sub-Dial
				if (mToBlack)
				{
					canvas.drawCircle(mWidgetLeft.getPosX(), mWidgetLeft.getPosY(), WIDGET_RANGE_COMPLICATION_SIZE * mScale, mSubDial2Paint);
					if (shouldDrawSubDialFill)
						canvas.drawCircle(mWidgetLeft.getPosX(), mWidgetLeft.getPosY(), WIDGET_RANGE_COMPLICATION_SIZE * mScale, mSubDialPaint);
				}
				else
				{
					canvas.drawCircle(mWidgetLeft.getPosX(), mWidgetLeft.getPosY(), WIDGET_RANGE_COMPLICATION_SIZE * mScale, mSubDial3Paint);
				}
			}

			// Tick face radius 53 reference pixels, just inside the 55 pixel disc.
			if (mWidgetCenter.isNone()) displayCadran(canvas, centerX, 470 * mScale, 53 * mScale);
		}

		return genBg;
	}

	/**
	 * Draws a 60-tick dial face around a point; radii are measured inward from sizeCadran, so the
	 * ticks stay inside the disc edge.
	 */
	private void displayCadran(Canvas canvas, float centerX, float centerY, float sizeCadran)
	{
		// Hour ticks run from sizeCadran − 12 to sizeCadran − 4, 8 reference pixels long.
		float outerTickRadius1 = (sizeCadran - 4 * mScale);
		float innerTickRadius1 = (sizeCadran - 12 * mScale);

		// Minute ticks run from sizeCadran − 12 to sizeCadran − 8, half the length of hour ticks.
		float outerTickRadius2 = (sizeCadran - 8 * mScale);
		float innerTickRadius2 = (sizeCadran - 12 * mScale);

		for (int tickIndex = 0; tickIndex < 60; tickIndex++)
		{
			// Each tick is 6° apart; tick 15 is π/2 radians.
			float tickRot = (float) (tickIndex * Math.PI * 2 / 60);
			float innerX;
			float innerY;
			float outerX;
			float outerY;

			float sinA = (float) Math.sin(tickRot);
			float cosA = (float) Math.cos(tickRot);
			if (tickIndex % 5 == 0)
			{
				// Using sin for x and −cos for y puts tick 0 at 12 o'clock and goes clockwise:
				// tick 15 gives sin 1 and cos 0, a tick pointing right.
				innerX = centerX + sinA * innerTickRadius1;
				innerY = centerY - cosA * innerTickRadius1;
				outerX = centerX + sinA * outerTickRadius1;
				outerY = centerY - cosA * outerTickRadius1;

				canvas.drawLine(innerX, innerY, outerX, outerY, mTickCadranSmallPaint);
			}
			else
			{
				innerX = centerX + sinA * innerTickRadius2;
				innerY = centerY - cosA * innerTickRadius2;
				outerX = centerX + sinA * outerTickRadius2;
				outerY = centerY - cosA * outerTickRadius2;

				canvas.drawLine(innerX, innerY, outerX, outerY, mTickCadranVerySmallPaint);
			}
		}
		// Centre dot of radius 6 reference pixels, the pivot of the hands drawn in drawNow.
		canvas.drawCircle(centerX, centerY, 6 * mScale, mTickCadranSmallPaint);
	}

	/**
	 * Builds the light colour tables for the current mode; column counts must match how drawNow
	 * indexes them (2 for modes 0 and 3, 4 for modes 1 and 2). Any other mode leaves the previous
	 * tables in place.
	 */
	private void setAnimationPaints()
	{
		if (mAnimationIdx == 0 || mAnimationIdx == 3)
		{
			// Adjacent rows are swapped, so neighbouring lights always show opposite colours of
			// the pair.
			mPaintTab = new Paint[][] { { mLight1Paint, mLight2Paint }, //
					{ mLight2Paint, mLight1Paint }, //
					{ mLight1Paint, mLight2Paint }, //
					{ mLight2Paint, mLight1Paint }, //
					{ mLight1Paint, mLight2Paint }, //
					{ mLight2Paint, mLight1Paint }, //
					{ mLight1Paint, mLight2Paint } };

			mPaintTab2 = new Paint[][] { { mLight3Paint, mLight4Paint }, //
					{ mLight4Paint, mLight3Paint }, //
					{ mLight3Paint, mLight4Paint }, //
					{ mLight4Paint, mLight3Paint }, //
					{ mLight3Paint, mLight4Paint }, //
					{ mLight4Paint, mLight3Paint }, //
					{ mLight3Paint, mLight4Paint } };
		}
		else if (mAnimationIdx == 1)
		{
			// Each row is the previous one shifted by one place, so one column shows a repeating
			// sequence of four colours along the string.
			mPaintTab = new Paint[][] { { mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight2Paint, mLight3Paint, mLight4Paint, mLight1Paint }, //
					{ mLight3Paint, mLight4Paint, mLight1Paint, mLight2Paint }, //
					{ mLight4Paint, mLight1Paint, mLight2Paint, mLight3Paint }, //
					{ mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight2Paint, mLight3Paint, mLight4Paint, mLight1Paint }, //
					{ mLight3Paint, mLight4Paint, mLight1Paint, mLight2Paint } };

			mPaintTab2 = new Paint[][] { { mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight2Paint, mLight3Paint, mLight4Paint, mLight1Paint }, //
					{ mLight3Paint, mLight4Paint, mLight1Paint, mLight2Paint }, //
					{ mLight4Paint, mLight1Paint, mLight2Paint, mLight3Paint }, //
					{ mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight2Paint, mLight3Paint, mLight4Paint, mLight1Paint }, //
					{ mLight3Paint, mLight4Paint, mLight1Paint, mLight2Paint } };
		}
		else if (mAnimationIdx == 2)
		{
			// Identical rows: with random column choice in drawNow, each light picks any of the
			// four colours independently.
			mPaintTab = new Paint[][] { { mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint } };

			mPaintTab2 = new Paint[][] { { mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint }, //
					{ mLight1Paint, mLight2Paint, mLight3Paint, mLight4Paint } };
		}
	}

}
