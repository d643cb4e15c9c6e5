// Stand-in for AdMob (com.google.android.gms.ads): there is no ad service here, so the
// initialization never completes.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
