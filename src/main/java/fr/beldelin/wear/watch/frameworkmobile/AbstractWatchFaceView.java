/*
 * Phone-side view that wraps a face painter, both as a live preview and as the off-screen renderer
 * of the home-screen widget. It owns its own BridgeConfig, filled by applyConfig, and answers the
 * painter's widget-data queries from the phone's battery and its stored weather, which
 * readPhoneValues reads. Layout size reaches the painter through onSizeChanged. onDraw then draws
 * the face, may outline its touch areas and, outside widget mode, schedules the next frame on the
 * next whole second.
 */
package fr.beldelin.wear.watch.frameworkmobile;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.view.View;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveArea;

/**
 * A live preview of the face: it draws the current time each second, and a tap switches it
 * between interactive and ambient.
 */
public abstract class AbstractWatchFaceView extends View implements IInteractiveAreaUser {
    protected final Context mContext;
    protected final BridgeConfig mConfig;
    protected final boolean mIsWidget;
    private final AbstractWatchFacePainter mPainter;
    private final Paint mAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mShowInteractiveAreas;
    private Object[] mBattery;
    private Object[] mWeather;

    public AbstractWatchFaceView(Context context, Boolean isWidget) {
        super(context);
        mContext = context;
        // The default face name comes from the application, so the application context must be an
        // AbstractMobileApplication.
        mConfig = new BridgeConfig(((AbstractMobileApplication) context.getApplicationContext()).getAppNameWF());
        mIsWidget = isWidget;
        // createPainter runs inside this constructor, before any subclass field initializers, so
        // an override must not rely on subclass fields.
        mPainter = createPainter();
        mPainter.setAmbientMode(false);
        mAreaPaint.setStyle(Paint.Style.STROKE);
        mAreaPaint.setStrokeWidth(3);
        mAreaPaint.setColor(0xffff00ff);
        readPhoneValues();
        // Each tap flips between interactive and ambient and redraws.
        setOnClickListener(v -> {
            mPainter.setAmbientMode(!mPainter.isInAmbientMode());
            invalidate();
        });
    }

    protected abstract AbstractWatchFacePainter createPainter();

    public AbstractWatchFacePainter getPainter() {
        return mPainter;
    }

    /** Hands every value of the config to the painter, then redraws. */
    public void applyConfig(DataMap config) {
        for (String key : config.keySet()) {
            Object value = config.get(key);
            if (value instanceof Integer) {
                mConfig.setInt(key, (Integer) value);
                // Every int also goes to the painter, which handles keys such as
                // AMBIENT_LUMINOSITY; its boolean result is ignored.
                mPainter.updateUiForKey(this, key, (Integer) value);
            } else {
                mConfig.setString(key, (String) value);
            }
        }
        // Both cached backgrounds are marked stale and the current ambient state is reapplied, so
        // new settings show on the next draw.
        mPainter.needGenerateBackgroundInteractive();
        mPainter.needGenerateBackgroundAmbient();
        mPainter.updateForAmbientMode(mPainter.isInAmbientMode());
        invalidate();
    }

    /** Reads the values that the phone knows itself: its battery level and the last weather. */
    public void readPhoneValues() {
        Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? 100 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Percent from level and scale: level 45 on scale 50 gives 45 * 100 / 50 = 90. A missing
        // level gives null, which dials show as unknown.
        mBattery = level < 0 ? null : new Object[]{level * 100 / scale, "%"};
        mWeather = WeatherFetcher.getLastWeather(mContext);
        mPainter.mDataReady.set(true);
        invalidate();
    }

    public void setShowInteractiveAreas(boolean show) {
        mShowInteractiveAreas = show;
        invalidate();
    }

    @Override
    public Object[] getWidgetData(int type) {
        // Type 1 serves the battery and type 0 the weather; any other type returns null, shown as
        // unknown.
        if (type == 1) return mBattery;
        if (type == 0) return mWeather;
        return null;
    }

    @Override
    public void computeWatchFaceStyle() {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mPainter.setSize(w, h);
        // Only the preview is marked round and so clipped to a circle; the widget stays square.
        mPainter.setRound(!mIsWidget);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        mPainter.draw(canvas, now);
        if (mShowInteractiveAreas) {
            for (InteractiveArea area : mPainter.getInteractiveAreas()) {
                if (!area.isNone()) area.drawTouchArea(canvas, mAreaPaint);
            }
        }
        // Waits until the next whole second: with now % 1000 = 250 it waits 750 ms. Stops once
        // detached, and never repeats for the widget, which is drawn once into a bitmap.
        if (isAttachedToWindow() && !mIsWidget) postInvalidateDelayed(1000 - now % 1000);
    }
}
