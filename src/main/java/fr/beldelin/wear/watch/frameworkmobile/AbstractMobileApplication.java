/*
 * Base application of a watch face's phone app. Subclasses supply names, ids and classes, and the
 * shared code here builds the face's preview view by reflection and pushes data items to the watch
 * through the Wearable API. Sending first asks for reachable nodes with the face's capability and
 * only then writes the item, so a failure at either step is logged rather than thrown.
 */
package fr.beldelin.wear.watch.frameworkmobile;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.framework.utils.Logger;

/**
 * What a watch face app tells the shared mobile code: its names, its classes and its keys.
 */
public abstract class AbstractMobileApplication extends Application {
    private static final String TAG = "AbstractMobileApplication";

    public abstract String getWearCapability();

    public abstract Class<?> getConfigClass();

    public abstract Class<?> getWatchFaceViewClass();

    public abstract String getOwmId();

    public abstract String getAdAppId();

    public abstract String getAdUnitId();

    public abstract String getAppName();

    public abstract String getAppNameWF();

    public abstract int getPreviewIcon();

    public AbstractWatchFaceView createWatchFaceView(Context context, boolean isWidget) {
        try {
            // The view class must have a public constructor taking (Context, Boolean), with a
            // boxed Boolean rather than boolean; autoboxing passes isWidget to it.
            return (AbstractWatchFaceView) getWatchFaceViewClass().getConstructor(Context.class, Boolean.class).newInstance(context, isWidget);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as a missing constructor, reaches the caller as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a data item to the watch once a node with this face's capability is reachable. Without
     * a watch or Play services the send fails and is logged.
     */
    public void sendToWatch(String path, DataMap dataMap) {
        Wearable.getCapabilityClient(this).getCapability(getWearCapability(), CapabilityClient.FILTER_REACHABLE)
                .addOnSuccessListener((CapabilityInfo info) -> {
                    // An empty node set means no watch with this capability is reachable now; the
                    // data client is never called in that case.
                    if (info.getNodes().isEmpty()) {
                        Logger.d(TAG, "sendToWatch: no watch for " + path);
                        return;
                    }
                    PutDataMapRequest request = PutDataMapRequest.create(path);
                    // Copies every entry of the caller's map into the request's map; setUrgent
                    // below asks the data layer to deliver it without the usual batching delay.
                    request.getDataMap().putAll(dataMap);
                    Wearable.getDataClient(this).putDataItem(request.asPutDataRequest().setUrgent())
                            .addOnFailureListener(e -> Logger.d(TAG, "sendToWatch: " + path + " failed: " + e));
                })
                .addOnFailureListener(e -> Logger.d(TAG, "sendToWatch: no watch for " + path + ": " + e));
    }
}
