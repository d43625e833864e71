package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The lock of the face: a tap on it locks or unlocks the other areas. Drawn as a plain padlock.
 */
public class InteractiveAreaLocker extends InteractiveArea {
    public InteractiveAreaLocker(Context context, String configKeyName) {
        super(context, 1);
    }

    @Override
    public boolean isNone() {
        return false;
    }

    public void display(Canvas canvas, Paint paint) {
        float half = mTouchSize * mIconFactor / 2;
        Paint shape = new Paint(paint);
        shape.setColor(Color.WHITE);
        shape.setStyle(Paint.Style.STROKE);
        shape.setStrokeWidth(half / 4);
        canvas.drawArc(new RectF(mPosX - half * 0.6f, mPosY - half * 1.5f, mPosX + half * 0.6f, mPosY), 180, 180, false, shape);
        shape.setStyle(Paint.Style.FILL);
        canvas.drawRect(mPosX - half, mPosY - half * 0.5f, mPosX + half, mPosY + half, shape);
    }
}
