/*
 * Checks what app start-up sets up before any screen is used: the application class, an
 * initialised image loader, the tracker id held in Globals, the user agent in Fetcher, the web
 * cache folder and the two local tables.
 */
package com.solrelio.dehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrelio.dehome.clases.Globals;
import com.solrelio.dehome.fetcher.Fetcher;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;

public class AppStartTest extends AppRun {

    @Test
    public void startSetsUpLoaderTrackerAgentCacheAndDatabase() throws Exception {
        assertTrue(app instanceof DeHomeApp);
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals("UA-00000000-0", Globals.getInstance().getTracker().trackingId);
        // The user agent is a private static field, so it is read by reflection with a null
        // receiver.
        Field agent = Fetcher.class.getDeclaredField("ourUserAgent");
        agent.setAccessible(true);
        assertEquals("DeHome v.1.0/Examplesoft", agent.get(null));
        assertTrue(new File(app.getCacheDir(), "wcache").isDirectory());
        // The database file is opened read-only by path, so the check sees the file the app
        // created without changing it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("com_dehome_app").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Only these two names are counted, so other tables don't matter; a count of 2 means both
        // exist.
        Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table' and name in ('favorites', 'likes')", null);
        assertEquals(2, tables.getCount());
        tables.close();
        db.close();
    }
}
