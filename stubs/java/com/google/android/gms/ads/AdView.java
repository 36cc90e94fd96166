/* Stand-in for Play services ads' AdView: a plain banner strip that shows "Ad" once loaded; no ad network. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdUnitId(String adUnitId) { }

    public void setAdSize(AdSize adSize) { }

    public void loadAd(AdRequest request) {
        setText("Ad");
    }

    public void pause() { }

    public void resume() { }

    public void destroy() {
        setText("");
    }
}
