package com.mivorio.dev794332.app931159;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: there is no ads SDK here, so it loads nothing and hides the ad
 * layout.
 */
public class AdHelper {

    /** Show the banner ad on this screen: hides the (possibly missing) ad layout. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Called when a screen restarts; nothing to reload. */
    public static void refresh() {
    }
}
