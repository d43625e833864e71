/*
 * Supplies the shared mobile framework with this watch face's identity: its string resources for
 * capability, weather, ad and app names, the classes for its settings screen and preview, and the
 * preview drawable. Each string getter reads the resource on every call, so the value follows the
 * current configuration.
 */
package fr.beldelin.wear.watch.christmaslights;

import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;

public class MobileApplication extends AbstractMobileApplication {
    @Override
    public String getWearCapability() {
        return getResources().getString(R.string.capabilityWear);
    }

    @Override
    public Class<?> getConfigClass() {
        // A Class is returned rather than an instance, so the caller decides when to create it.
        return WatchFaceCompanionConfigActivity.class;
    }

    @Override
    public Class<?> getWatchFaceViewClass() {
        return WatchFaceView.class;
    }

    @Override
    public String getOwmId() {
        return getResources().getString(R.string.openweatherID);
    }

    @Override
    public String getAdAppId() {
        return getResources().getString(R.string.adAppId);
    }

    @Override
    public String getAdUnitId() {
        return getResources().getString(R.string.adUnitId);
    }

    @Override
    public String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    public String getAppNameWF() {
        return getResources().getString(R.string.app_name_wf);
    }

    @Override
    public int getPreviewIcon() {
        return R.drawable.preview_analog;
    }
}
