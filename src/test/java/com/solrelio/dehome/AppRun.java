package com.solrelio.dehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrelio.dehome.clases.Globals;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiServer;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Runs the app as Android starts it, against the API stand-in on the sample data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    protected ApiServer api;
    protected Application app;
    /** What ended a thread of the app; on a phone it ends the app. */
    private static volatile Throwable crash;

    @Before
    public void startApi() throws Exception {
        crash = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        api = new ApiServer(new File("stubs/api/data/articles.json"), 0);
        proxyTo(api.port());
        app = RuntimeEnvironment.getApplication();
    }

    /** The app's singletons outlive a test in this JVM: reset them. */
    @After
    public void reset() throws Exception {
        api.stop();
        Crouton.cancelAllCroutons();
        ImageLoader.getInstance().destroy();
        Field globals = Globals.class.getDeclaredField("_instance");
        globals.setAccessible(true);
        globals.set(null, null);
        assertNull(crash);
    }

    /** Port 1 has no listener, so every request of the app fails. */
    protected static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** The launcher activity, started as the launcher does. */
    protected ActivityController<MainActivity> home() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** The home screen once its pager holds the latest articles. */
    protected MainActivity loadedHome() {
        MainActivity home = home().get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.main_toppager);
        waitFor(() -> pager.getAdapter() != null);
        return home;
    }

    /** The activity that from started last, created as Android would. */
    protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The text view under root that reads text, or null. */
    protected static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }
}
