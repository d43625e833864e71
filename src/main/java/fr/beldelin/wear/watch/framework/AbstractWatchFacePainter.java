package fr.beldelin.wear.watch.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveArea;
import fr.beldelin.wear.watch.framework.interactivearea.WidgetFormatter;

/**
 * Draws a watch face on a surface of a given size, interactive or ambient, for the watch, the
 * phone's previews and the home-screen widget.
 */
public abstract class AbstractWatchFacePainter {
    protected final Context mContext;
    protected final BridgeConfig mConfig;
    protected final boolean mIsWidget;
    protected final WidgetFormatter mWidgetFormatter = new WidgetFormatter();
    /** Set once the values that the dials show have been read. */
    public final AtomicBoolean mDataReady = new AtomicBoolean();
    protected boolean mNeedPreviewOverlay;
    protected int mAmbientColor = Color.WHITE;
    protected float mScale = 1;
    protected int mWidth;
    protected int mHeight;
    protected boolean mLowBitAmbient;
    protected boolean mIsRound;
    protected Date mTime = new Date();
    private boolean mAmbient;

    protected AbstractWatchFacePainter(Context context, BridgeConfig config, boolean isWidget) {
        mContext = context;
        mConfig = config;
        mIsWidget = isWidget;
    }

    protected abstract float getScale();

    public abstract void changeSurface();

    protected abstract void drawNow(Canvas canvas);

    public abstract void updateForAmbientMode(boolean ambient);

    public abstract void needGenerateBackgroundAmbient();

    public abstract void needGenerateBackgroundInteractive();

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        mScale = getScale();
        changeSurface();
        needGenerateBackgroundAmbient();
        needGenerateBackgroundInteractive();
    }

    public void setRound(boolean isRound) {
        mIsRound = isRound;
    }

    public boolean isInAmbientMode() {
        return mAmbient;
    }

    public void setAmbientMode(boolean ambient) {
        mAmbient = ambient;
        updateForAmbientMode(ambient);
    }

    /** Handles the keys that no face handles itself; false for an unknown key. */
    public boolean updateUiForKey(IInteractiveAreaUser user, String configKeyName, int configValue) {
        if (configKeyName.equals("AMBIENT_LUMINOSITY")) {
            mAmbientColor = configValue;
            return true;
        }
        return false;
    }

    /** Draws one frame at the given time; a round face is clipped round on a preview. */
    public void draw(Canvas canvas, long timeMillis) {
        mTime = new Date(timeMillis);
        canvas.save();
        if (mNeedPreviewOverlay && mIsRound) {
            Path circle = new Path();
            circle.addCircle(mWidth / 2f, mHeight / 2f, Math.min(mWidth, mHeight) / 2f, Path.Direction.CW);
            canvas.clipPath(circle);
        }
        drawNow(canvas);
        canvas.restore();
    }

    /** The touch areas that the face declares as fields. */
    public List<InteractiveArea> getInteractiveAreas() {
        List<InteractiveArea> areas = new ArrayList<>();
        for (Field field : getClass().getFields()) {
            if (InteractiveArea.class.isAssignableFrom(field.getType())) {
                try {
                    areas.add((InteractiveArea) field.get(this));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return areas;
    }
}
