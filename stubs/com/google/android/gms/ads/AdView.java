package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad service's banner view. No ad service runs here: it is a plain View that
 * shows no ad.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }
}
