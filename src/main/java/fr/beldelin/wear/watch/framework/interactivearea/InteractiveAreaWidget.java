package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import fr.beldelin.wear.watch.framework.PathGiver;

/**
 * A dial showing one value of its type: 7 is none, and a value whose unit is "%" gets an arc.
 */
public class InteractiveAreaWidget extends InteractiveArea {
    public static final int TYPE_NONE = 7;

    private final IInteractiveAreaUser mUser;
    private float mRangeSize;
    private float mIconOffsetX;
    private float mIconOffsetY;
    private float mIconTextOffsetX;
    private float mIconTextOffsetY;
    private float mTextOffsetX;
    private float mTextOffsetY;

    public InteractiveAreaWidget(Context context, IInteractiveAreaUser user, String configKeyName, int type, PathGiver pathGiver) {
        super(context, type);
        mUser = user;
    }

    @Override
    public boolean isNone() {
        return mType == TYPE_NONE;
    }

    public void setAreaParameters(float posX, float posY, float scale, float touchSize, float iconFactor, float fullPictureSize, float rangeSize) {
        setAreaParameters(posX, posY, scale, touchSize, iconFactor);
        mRangeSize = rangeSize;
    }

    /** Offsets, in design units, of the arc and of the text under it. */
    public void setIconDisplayOffset(float iconX, float iconY, float textX, float textY) {
        mIconOffsetX = iconX;
        mIconOffsetY = iconY;
        mIconTextOffsetX = textX;
        mIconTextOffsetY = textY;
    }

    /**
     * Offset, in design units, of a text shown without an arc; the third value places a text beside
     * an icon, which the phone's dials do not have.
     */
    public void setTextDisplayOffset(float textX, float textY, float textWithIconY) {
        mTextOffsetX = textX;
        mTextOffsetY = textY;
    }

    public String getAsText(WidgetFormatter formatter) {
        Object[] data = mUser.getWidgetData(mType);
        return data == null ? "--" : formatter.format(mType, data);
    }

    /**
     * Draws the value, with its arc when it is a percentage and the full face is shown. Returns
     * false when the value is unknown.
     */
    public boolean display(Canvas canvas, WidgetFormatter formatter, boolean full, Paint textPaint, Paint picturePaint, Paint rangePaint,
                           Paint rangeFilledPaint) {
        Object[] data = mUser.getWidgetData(mType);
        if (data == null) return false;
        float textX = mPosX + mTextOffsetX * mScale;
        float textY = mPosY + mTextOffsetY * mScale;
        if ("%".equals(data[1])) {
            float radius = mRangeSize * mIconFactor * mScale;
            float x = mPosX + mIconOffsetX * mScale;
            float y = mPosY + mIconOffsetY * mScale;
            if (full) {
                RectF oval = new RectF(x - radius, y - radius, x + radius, y + radius);
                canvas.drawArc(oval, 0, 360, false, rangePaint);
                canvas.drawArc(oval, -90, 3.6f * ((Number) data[0]).floatValue(), false, rangeFilledPaint);
            }
            textX = mPosX + mIconTextOffsetX * mScale;
            textY = mPosY + mIconTextOffsetY * mScale;
        }
        canvas.drawText(formatter.format(mType, data), textX, textY, textPaint);
        return true;
    }
}
