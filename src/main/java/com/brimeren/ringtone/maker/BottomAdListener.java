/*
 * Handles load results for the bottom banner and keeps its retry state in fields of MainActivity,
 * not in the listener. A successful load resets the failure count, makes the view visible and puts
 * it in the ads container through showBottomAd. A failure hides the view and tries up to two
 * fallback ad units before it stops.
 */
package com.brimeren.ringtone.maker;

import android.view.View;
import android.view.ViewGroup;

import unnamed.AdListenerAdapter;

class BottomAdListener extends AdListenerAdapter {

    final MainActivity activity;

    BottomAdListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        activity.bottomAdFailCount = 0;
        if (activity.bottomAdView != null) {
            activity.bottomAdView.setVisibility(View.VISIBLE);
        }
        activity.showBottomAd();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        if (activity.bottomAdView != null) {
            activity.bottomAdView.setVisibility(View.GONE);
        }
        // Trace: unit 0 fails, the count goes from 0 to 1 and unit 1 loads. That fails, the count
        // becomes 2 and unit 2 loads. When that fails too, the count is already 2, so it resets to
        // 0 and no new load starts.
        if (activity.bottomAdFailCount >= 2) {
            activity.bottomAdFailCount = 0;
        } else {
            if ((activity.bottomAdView != null) && activity.bottomAdView.getParent() != null) {
                ((ViewGroup) activity.bottomAdView.getParent()).removeView(activity.bottomAdView);
            }
            activity.bottomAdFailCount++;
            if (activity.bottomAdFailCount == 1) {
                activity.loadBottomBanner(activity.getString(R.string.banner_bottom_allscreen_1));
            } else if (activity.bottomAdFailCount == 2) {
                activity.loadBottomBanner(activity.getString(R.string.banner_bottom_allscreen_2));
            }
        }
    }
}
