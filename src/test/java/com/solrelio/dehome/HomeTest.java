/*
 * Drives the home screen through AppRun's helpers: the article pager fed from the API behind the
 * test proxy, its 5 s auto-roll and what pauses it, the sliding menu panel, the buttons that open
 * lists, rating and support, and the run counter that clears caches. Each test starts MainActivity
 * with home() or loadedHome(), acts on views by id, and reads the result from views, started
 * intents, Globals or shared preferences. Rolling is tested with a virtual clock: roll() moves the
 * main looper 5 s ahead, and every step must move the pager by exactly one page or not at all.
 */
package com.solrelio.dehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrelio.dehome.clases.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class HomeTest extends AppRun {

    @Test
    public void pagerShowsLatestArticlesAndScreenIsTracked() {
        // loadedHome() returns only once the pager has an adapter, so the count below is already
        // final.
        MainActivity home = loadedHome();
        ViewPager pager = (ViewPager) home.findViewById(R.id.main_toppager);
        assertEquals(6, pager.getAdapter().getCount());
        // find returns the title's TextView; its parent is that page's cell, so the next lookups
        // stay inside the one page.
        View page = (View) find(pager, "A glass house in the woods").getParent();
        assertNotNull(find(page, "Glass walls bring the forest into every room. At night, curtains on tracks close the house."));
        ImageView cover = (ImageView) page.findViewById(R.id.cell_post_pic);
        // The cover loads in the background; waitFor idles the main looper until the image view
        // has a drawable.
        waitFor(() -> cover.getDrawable() != null);
        // The first hit the tracker records must carry the activity's simple name under the "&cd"
        // key.
        assertEquals("MainActivity", Globals.getInstance().getTracker().hits.get(0).get("&cd"));
    }

    @Test
    public void failedFetchShowsAlert() {
        // Set before the activity is built, so the very first fetch already fails.
        proxyTo(1);
        MainActivity home = home().get();
        waitFor(() -> shows(home, "Unable to get data. Check your interner connection or we are under maintenance."));
        // After the failure the pager is never given an adapter.
        assertNull(((ViewPager) home.findViewById(R.id.main_toppager)).getAdapter());
    }

    private static void roll() {
        // idleFor advances the looper's clock by 5 s and runs whatever falls due, so no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
    }

    /** Steps of 5 s that each must leave the pager on the given page. */
    private static void rollsTo(ViewPager pager, int... pages) {
        for (int page : pages) {
            roll();
            assertEquals(page, pager.getCurrentItem());
        }
    }

    @Test
    public void rollerGoesThroughAllAndPausesWithScreenAndMenu() {
        ActivityController<MainActivity> controller = home();
        MainActivity home = controller.get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.main_toppager);
        waitFor(() -> pager.getAdapter() != null);
        // Six pages: five steps reach the last page and the sixth wraps round to page 0.
        rollsTo(pager, 1, 2, 3, 4, 5, 0);
        controller.pause();
        // While paused, a 5 s step leaves the pager where it was.
        rollsTo(pager, 0);
        controller.resume();
        rollsTo(pager, 1);
        // An open menu stops the roll; the second click closes it and the next step moves on to
        // page 2.
        home.findViewById(R.id.main_bt_menu).performClick();
        rollsTo(pager, 1);
        home.findViewById(R.id.main_bt_menu).performClick();
        rollsTo(pager, 2);
    }

    @Test
    public void rollerRollsOnceAtATimeAndNeverBehindOpenMenu() {
        // Articles that arrive before the screen resumes.
        ActivityController<MainActivity> early = Robolectric.buildActivity(MainActivity.class).create();
        // Only create() has run, so the articles can arrive before onStart and onResume.
        ViewPager pager = (ViewPager) early.get().findViewById(R.id.main_toppager);
        waitFor(() -> pager.getAdapter() != null);
        early.start().resume();
        // One page per step: if resume started a second roll as well, the pager would skip pages.
        rollsTo(pager, 1, 2);

        // The menu left open across pause and resume, then closed.
        View menu = early.get().findViewById(R.id.main_bt_menu);
        menu.performClick();
        early.pause().resume();
        // Pausing and resuming with the menu still open must not start the roll again; both steps
        // stay on 2.
        rollsTo(pager, 2, 2);
        menu.performClick();
        // Closing the menu starts the roll again, still one page per step.
        rollsTo(pager, 3, 4);

        // Articles that arrive while the menu is open.
        MainActivity late = home().get();
        // The menu is opened before the adapter arrives, so the articles land while it is open.
        late.findViewById(R.id.main_bt_menu).performClick();
        ViewPager latePager = (ViewPager) late.findViewById(R.id.main_toppager);
        waitFor(() -> latePager.getAdapter() != null);
        // Step stays on 0: the articles arriving must not start the roll behind the open menu.
        rollsTo(latePager, 0);
        late.findViewById(R.id.main_bt_menu).performClick();
        rollsTo(latePager, 1, 2);
    }

    /**
     * Steps the view's current animation by hand: it is initialised with the view's own size as
     * parent size, then sampled at 0 and 500 ms; the panel's final left edge is read after this.
     */
    private static void runAnimation(View view) {
        Animation animation = view.getAnimation();
        animation.initialize(view.getWidth(), view.getHeight(), view.getWidth(), view.getHeight());
        Transformation t = new Transformation();
        animation.getTransformation(0, t);
        animation.getTransformation(500, t);
    }

    @Test
    public void menuButtonSlidesPanelOpenAndClosed() {
        MainActivity home = home().get();
        View panel = home.findViewById(R.id.main_menu);
        int width = panel.getMeasuredWidth();
        assertTrue(width > 0);
        home.findViewById(R.id.main_bt_menu).performClick();
        runAnimation(panel);
        // Open, the panel sits at 80% of its measured width, cut to an int; for a width of 480 the
        // left edge is 384.
        assertEquals((int) (width * 0.8), panel.getLeft());
        home.findViewById(R.id.main_bt_menu).performClick();
        runAnimation(panel);
        assertEquals(0, panel.getLeft());
    }

    @Test
    public void listButtonsOpenPostsWithTheirSource() {
        MainActivity home = home().get();
        // Order matters: the button at index i must set the category to i + 1, so living room
        // gives "1" and ideas gives "10".
        int[] categories = {R.id.main_bt_livingroom, R.id.main_bt_bedroom, R.id.main_bt_bathroom, R.id.main_bt_kitchen,
                R.id.main_bt_teenroom, R.id.main_bt_furniture, R.id.main_bt_decoration, R.id.main_bt_apartments,
                R.id.main_bt_architecture, R.id.main_bt_ideas};
        for (int i = 0; i < categories.length; i++) {
            home.findViewById(categories[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            assertEquals(PostsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            assertEquals(String.valueOf(i + 1), Globals.getInstance().category);
            assertEquals(Globals.ListViewSource.Category, Globals.getInstance().listViewSource);
        }
        int[] lists = {R.id.main_bt_toprated, R.id.main_bt_topviewed, R.id.main_bt_favorites};
        // Index i here belongs with lists[i]: top rated, top viewed, favourites.
        String[] sources = {Globals.ListViewSource.TopLiked, Globals.ListViewSource.TopViewed, Globals.ListViewSource.Favorites};
        for (int i = 0; i < lists.length; i++) {
            home.findViewById(lists[i]).performClick();
            assertEquals(PostsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            assertEquals(sources[i], Globals.getInstance().listViewSource);
        }
    }

    @Test
    public void rateOpensStorePageAndSupportOffersEmailApps() {
        MainActivity home = home().get();
        home.findViewById(R.id.main_bt_rate).performClick();
        // Rating opens a VIEW intent on the app's store page, named by the package id.
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.solrelio.dehome", rate.getDataString());
        home.findViewById(R.id.main_bt_support).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Support wraps an ACTION_SEND in a chooser; the address must be the first in EXTRA_EMAIL.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void eleventhCreationClearsImageCacheAndWeekOldWebCache() throws Exception {
        // The app counts its creations under "Runs" in this prefs file; starting at 10 makes the
        // next start the eleventh.
        SharedPreferences prefs = app.getSharedPreferences("com.solrelio.dehome", Context.MODE_PRIVATE);
        prefs.edit().putInt("Runs", 10).commit();
        File old = new File(app.getCacheDir(), "wcache/old");
        File fresh = new File(app.getCacheDir(), "wcache/fresh");
        Files.write(old.toPath(), new byte[]{1});
        Files.write(fresh.toPath(), new byte[]{1});
        // Eight days old, past the week limit; the fresh file keeps the current time.
        old.setLastModified(System.currentTimeMillis() - Duration.ofDays(8).toMillis());
        String image = "http://images.example/kept.jpg";
        // Stores an entry in the image loader's disk cache so its removal can be checked at the
        // end.
        ImageLoader.getInstance().getDiskCache().save(image, new ByteArrayInputStream(new byte[]{1}), null);

        home();
        waitFor(() -> prefs.getInt("Runs", 0) == 11);
        // The first start only raises the counter to 11; nothing is deleted yet.
        assertTrue(old.exists());

        home();
        waitFor(() -> !old.exists());
        // The next start finds 11: it deletes the week-old file, keeps the fresh one, empties the
        // image disk cache and sets the counter back to 1.
        assertEquals(1, prefs.getInt("Runs", 0));
        assertTrue(fresh.exists());
        assertFalse(ImageLoader.getInstance().getDiskCache().get(image).exists());
    }
}
