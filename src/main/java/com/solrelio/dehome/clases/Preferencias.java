/*
 * Keeps the app's private `SharedPreferences` and one shared editor in static fields, which stay
 * null until `setContext` runs; `RUNS` is a key name for them.
 */
package com.solrelio.dehome.clases;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferencias {

    private static final String PREFS_NAME = "com.solrelio.dehome";

    public static SharedPreferences datos;
    public static SharedPreferences.Editor editor;

    public static void setContext(Context context) {
        datos = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = datos.edit();
    }

    public static final String RUNS = "Runs";

}
