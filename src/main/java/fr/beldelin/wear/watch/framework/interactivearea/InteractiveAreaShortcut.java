package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import fr.beldelin.wear.watch.framework.R;

/**
 * A corner of the face that opens a shortcut; type 0 is none and the types name the entries of
 * shortcut_arrays.
 */
public class InteractiveAreaShortcut extends InteractiveArea {
    public InteractiveAreaShortcut(Context context, String configKeyName, String configDefKey, int type) {
        super(context, type);
    }

    @Override
    public boolean isNone() {
        return mType == 0;
    }

    public void displayAsTextOnPath(Canvas canvas, Path path, float hOffset, float vOffset, Paint paint) {
        if (isNone()) return;
        String name = mContext.getResources().getStringArray(R.array.shortcut_arrays)[mType];
        canvas.drawTextOnPath(name.toUpperCase(), path, hOffset, vOffset, paint);
    }
}
