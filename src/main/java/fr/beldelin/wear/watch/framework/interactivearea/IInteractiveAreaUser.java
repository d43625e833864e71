package fr.beldelin.wear.watch.framework.interactivearea;

/**
 * What draws the interactive areas: the watch face engine on the watch, the preview on the phone.
 */
public interface IInteractiveAreaUser {
    /** Called when an area's type changed, so the set of touch areas may have changed. */
    void computeWatchFaceStyle();

    /**
     * The current data of a widget type: its value then its unit, or null while unknown.
     */
    Object[] getWidgetData(int type);
}
