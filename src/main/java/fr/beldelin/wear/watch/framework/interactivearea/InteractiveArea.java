package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A touch area of the face: its centre, its touch size and the type of what it opens.
 */
public abstract class InteractiveArea {
    protected final Context mContext;
    protected int mType;
    protected float mPosX;
    protected float mPosY;
    protected float mScale = 1;
    protected float mTouchSize;
    protected float mIconFactor;

    protected InteractiveArea(Context context, int type) {
        mContext = context;
        mType = type;
    }

    public void setType(int type) {
        mType = type;
    }

    public abstract boolean isNone();

    public float getPosX() {
        return mPosX;
    }

    public float getPosY() {
        return mPosY;
    }

    public void setAreaParameters(float posX, float posY, float scale, float touchSize, float iconFactor) {
        mPosX = posX;
        mPosY = posY;
        mScale = scale;
        mTouchSize = touchSize * scale;
        mIconFactor = iconFactor;
    }

    /** Outlines the touch area, so that a user sees where to tap. */
    public void drawTouchArea(Canvas canvas, Paint paint) {
        canvas.drawCircle(mPosX, mPosY, mTouchSize, paint);
    }
}
