/* Stand-in for Play services ads' AdRequest: no ad network is reached from this build. */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() { }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
