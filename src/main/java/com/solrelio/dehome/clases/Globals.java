/*
 * Holds app-wide constants such as the API base, host, app and ad identifiers, plus one lazily
 * created singleton of mutable state. Screens use that singleton to hand values to each other:
 * which list source to show, the selected category, the hash of the article to open, and an
 * analytics `Tracker`. Source and category codes are string constants compared with `equals`.
 * Static helpers give debug-only logging and dp-to-pixel conversion.
 */
package com.solrelio.dehome.clases;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.solrelio.dehome.models.Article;
import com.google.android.gms.analytics.Tracker;

public class Globals {
	private static Globals _instance;
    private Tracker tracker;
    private String urlCategoria;

    //GLOBALS CONSTANTS
    public static final Boolean DEBUG = false;
	public static final String TAG = "DeHome";
	public static final String API = "http://media.example/api/1.0/";
    public static final String HOST = "http://media.example/";
	public static final String ID_APP = "101";
    public static final String FLURRY_INTERSTITAL_ID = "DeHomeInterstitial";
    public static final String FLURRY_BANNER_ID = "BannerBottom";
    public static final String UACode = "UA-XXXXXXXX-X";

    //GLOBALS VARS
    public static String appVersion;
    public int articlePicIndex = 0;
    public int postsClickeds = 0;
    /**
     * With these defaults, a list screen opened before anything is chosen shows the Living Room
     * category.
     */
    public String listViewSource = ListViewSource.Category;
	public String hashArticle = "";
	public String category = Categories.LivingRoom;
	public Article article = null;

    /**
     * The codes are compared as strings, so each must stay distinct within its group.
     */
    public static final class ListViewSource{
        public final static String Category  = "1";
        public final static String TopLiked = "2";
        public final static String TopViewed = "3";
        public final static String Favorites = "4";
    }

    public static final class Categories {
        public final static String LivingRoom  = "1";
        public final static String BedRoom  = "2";
        public final static String BathRoom  = "3";
        public final static String Kitchen  = "4";
        public final static String TeenRoom  = "5";
        public final static String Furniture  = "6";
        public final static String Decoration  = "7";
        public final static String Apartments  = "8";
        public final static String Architecture = "9";
        public final static String Ideas  = "10";
    }

    private Globals(){}
	/**
	 * Created on first call and then reused; the method is not synchronized.
	 */
	public static Globals getInstance(){
		if (_instance==null) {
			_instance = new Globals();
		}
		return _instance;
	}

	public static void log(String msg) {
		// With `DEBUG` false, `log` writes nothing.
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static int dpToPx(int dp, Context context) {
	    // Scales by the screen density; for example, 10 dp on a display with density 2.0 gives 20
	    // px, truncated to int.
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}

    // Metodos

    public void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Returns null until `setTracker` has been called.
     */
    public Tracker getTracker() {
        return tracker;
    }

    public String getUrlCategoria() {
        return urlCategoria;
    }

    public void setUrlCategoria(String urlCategoria) {
        this.urlCategoria = urlCategoria;
    }
}
