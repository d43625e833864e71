/*
 * Stand-in for the ad service's banner, which these machines lack and no registry serves: a
 * plain view that shows the word "Ad" once an ad unit is loaded.
 */
package stubs.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdBanner extends TextView {
    private final String mAppId;

    public AdBanner(Context context, String appId) {
        super(context);
        mAppId = appId;
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    public void loadAd(String adUnitId) {
        setText("Ad");
        setContentDescription("Ad " + mAppId + "/" + adUnitId);
    }
}
