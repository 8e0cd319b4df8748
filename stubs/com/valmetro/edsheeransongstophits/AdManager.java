package com.valmetro.edsheeransongstophits;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads. The banner layout stays empty and resuming does
 * nothing.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void resume() {
    }
}
