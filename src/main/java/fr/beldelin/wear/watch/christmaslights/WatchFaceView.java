/*
 * Draws this face on the phone as a preview by handing the base view a WatchFacePainter.
 */
package fr.beldelin.wear.watch.christmaslights;

import android.content.Context;

import fr.beldelin.wear.watch.common.WatchFacePainter;
import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.frameworkmobile.AbstractWatchFaceView;

/**
 * Watch face view used on mobile for preview.
 */
public class WatchFaceView extends AbstractWatchFaceView {

    public WatchFaceView(Context context, Boolean isWidget) {
        super(context, isWidget);
    }

    @Override
    protected AbstractWatchFacePainter createPainter() {
        // The painter is given the view's context, this view, its config and the widget flag
        // passed to the constructor.
        return new WatchFacePainter(mContext, this, null, mConfig, mIsWidget);
    }
}
