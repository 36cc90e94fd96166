/* Stand-in for Play services ads' AdListener: the app overrides what it wants to hear. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() { }
}
