// Stand-in for AdMob (com.google.android.gms.ads).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
