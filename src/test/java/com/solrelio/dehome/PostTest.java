/*
 * Tests the article screen: thumbnails and the stored like and favourite state, a failed fetch,
 * like and favourite taps that write to DBLocal, the share chooser, Fetcher.likes and the ad that
 * changes on every third article. openPost taps the newest article's page on the home pager and
 * follows to PostActivity; loadedPost also waits for both thumbnails. installSharingApps,
 * assertSharedChooser and assertSharesWithAndWithoutCachedPicture are reused by PicsTest, and the
 * background and title helpers come from PostsTest. Tests that touch DBLocal seed it before
 * opening the screen, because the screen reads the stored state as it loads.
 */
package com.solrelio.dehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrelio.dehome.clases.DBLocal;
import com.solrelio.dehome.fetcher.Fetcher;
import com.solrelio.dehome.models.Article;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class PostTest extends AppRun {

    /**
     * ar01's title; it finds the home page to tap and must open the share text.
     */
    static final String TITLE = "A glass house in the woods";

    /** Taps the first page of the home pager, the newest article (ar01). */
    static PostActivity openPost(MainActivity home) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.main_toppager);
        ((View) find(pager, TITLE).getParent()).performClick();
        return follow(home, PostActivity.class).get();
    }

    /** The article once its thumbnails have loaded. */
    static PostActivity loadedPost(MainActivity home) {
        PostActivity post = openPost(home);
        ViewGroup thumbnails = (ViewGroup) post.findViewById(R.id.post_images);
        // The thumbnail cells are added once the article has loaded; two belong to ar01.
        waitFor(() -> thumbnails.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            ViewGroup thumbnail = (ViewGroup) thumbnails.getChildAt(i);
            waitFor(() -> ((ImageView) thumbnail.getChildAt(0)).getDrawable() != null);
            // A loaded cell has a drawable in its image view and its second child gone.
            waitFor(() -> thumbnail.getChildAt(1).getVisibility() == View.GONE);
        }
        return post;
    }

    /** Apps that take an image, as a phone has them. */
    static void installSharingApps(Application app) {
        // Registered in this order, which is the order assertSharedChooser expects: photos first,
        // then chat.
        for (String name : new String[]{"com.example.photos", "com.example.chat"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = name;
            info.activityInfo.name = name + ".Share";
            shadowOf(app.getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), info);
        }
    }

    /** The chooser holds one intent per app, each with the text and the picture, a cached file or none. */
    static void assertSharedChooser(Intent chooser, File picture) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The first app's intent is the chooser's EXTRA_INTENT; the others come as
        // EXTRA_INITIAL_INTENTS.
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        Intent second = (Intent) others[0];
        // Each share intent is pinned to its own app's package.
        assertEquals("com.example.photos", first.getPackage());
        assertEquals("com.example.chat", second.getPackage());
        for (Intent share : new Intent[]{first, second}) {
            assertEquals(TITLE + " via DeHome #app", share.getStringExtra(Intent.EXTRA_TEXT));
            // With no picture, the intent must carry no EXTRA_STREAM at all.
            assertEquals(picture == null ? null : Uri.fromFile(picture), share.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // A shared cached file must still be in place after the share.
        assertTrue(picture == null || picture.exists());
    }

    /** Shares from activity, with the picture cached at url and then with it gone from the cache. */
    static void assertSharesWithAndWithoutCachedPicture(Activity activity, int button, String url) {
        // The cache file is looked up before the loop; the first pass shares it, the second runs
        // after its removal and expects no picture.
        File cached = ImageLoader.getInstance().getDiskCache().get(url);
        for (File picture : new File[]{cached, null}) {
            activity.findViewById(button).performClick();
            // The chooser may start after background work, so peek waits for it before
            // getNextStartedActivity takes it.
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertSharedChooser(shadowOf(activity).getNextStartedActivity(), picture);
            ImageLoader.getInstance().getDiskCache().remove(url);
        }
    }

    @Test
    public void showsArticleThumbnailsAndStoredState() {
        DBLocal.instance().addLike("ar01");
        // Seeded before the screen opens, so the like button and heart must show the stored state.
        DBLocal.instance().addFavorite("ar01", TITLE, "Glass walls...", "uploads/ar01-1.jpg");
        PostActivity post = loadedPost(loadedHome());
        assertTrue(shows(post, TITLE));
        assertTrue(shows(post, "Glass walls bring the forest into every room.\r\n\r\nAt night, curtains on tracks close the house."));
        Button like = (Button) post.findViewById(R.id.bt_like);
        // The server's count is shown, and the stored like gives the button the bt_flat_over
        // background.
        assertEquals("3 LIKES", like.getText().toString());
        assertEquals(R.drawable.bt_flat_over, PostsTest.background(like));
        assertEquals(R.drawable.ic_heart, shadowOf(((ImageButton) post.findViewById(R.id.bt_favorite)).getDrawable()).getCreatedFromResId());
        assertTrue(((ImageView) post.findViewById(R.id.post_cover)).getDrawable() != null);
        // Loading the thumbnails also puts the small second picture in the disk cache.
        assertTrue(ImageLoader.getInstance().getDiskCache().get("http://media.example/uploads/ar01-2-xs.jpg").exists());
    }

    @Test
    public void failedFetchShowsAlertAndShareDoesNothing() throws Exception {
        MainActivity home = loadedHome();
        // Set after the home pager has loaded, so only the article's own fetch fails.
        proxyTo(1);
        PostActivity post = openPost(home);
        waitFor(() -> shows(post, "Unable to get data. Check your interner connection or we are under maintenance."));
        post.findViewById(R.id.bt_share).performClick();
        // Real time for any background work, then the queued main-thread work runs; sharing must
        // start nothing without an article.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(post).peekNextStartedActivity());
    }

    @Test
    public void likeTapSendsLikeAndTapAgainUndoesIt() {
        PostActivity post = openPost(loadedHome());
        Button like = (Button) post.findViewById(R.id.bt_like);
        waitFor(() -> "3 LIKES".equals(like.getText().toString()));
        like.performClick();
        // The button must be enabled again, so the wait covers the whole like request and not only
        // the new count.
        waitFor(() -> "4 LIKES".equals(like.getText().toString()) && like.isEnabled());
        assertTrue(DBLocal.instance().isLiked("ar01"));
        assertEquals(R.drawable.bt_flat_over, PostsTest.background(like));
        like.performClick();
        waitFor(() -> "3 LIKES".equals(like.getText().toString()) && like.isEnabled());
        assertFalse(DBLocal.instance().isLiked("ar01"));
        assertEquals(R.drawable.bt_flat, PostsTest.background(like));
    }

    @Test
    public void likesReturnsTheArticleCount() {
        // Called directly: the count comes back as a string for a known id and null for an unknown
        // one.
        assertEquals("12", Fetcher.likes("lr01"));
        assertNull(Fetcher.likes("missing"));
    }

    @Test
    public void favoriteTapStoresSnippetAndTapAgainRemovesIt() {
        MainActivity home = loadedHome();
        PostActivity post = openPost(home);
        ImageButton heart = (ImageButton) post.findViewById(R.id.bt_favorite);
        waitFor(() -> shows(post, TITLE));
        heart.performClick();
        // The heart's drawable switching to the filled icon marks the favourite as stored.
        waitFor(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_heart);
        Article favorite = DBLocal.instance().favorites().get(0);
        assertEquals(TITLE, favorite.title);
        // The stored snippet has its line breaks dropped and is cut to 75 characters followed by
        // "...".
        assertEquals("Glass walls bring the forest into every room.At night, curtains on tracks c...", favorite.content);
        assertEquals("uploads/ar01-1.jpg", favorite.cover);
        // The post screen stays alive underneath, so the heart can be tapped again after the list
        // is checked.
        home.findViewById(R.id.main_bt_favorites).performClick();
        PostsActivity favorites = follow(home, PostsActivity.class).get();
        ListView list = (ListView) favorites.findViewById(R.id.posts_lv);
        waitFor(() -> list.getCount() == 1);
        assertEquals(TITLE, PostsTest.title(list, 0));

        heart.performClick();
        waitFor(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_heart_empty);
        assertFalse(DBLocal.instance().isFavorite("ar01"));
    }

    @Test
    public void shareOffersEachImageAppTheTitleAndFirstThumbnail() {
        installSharingApps(app);
        PostActivity post = loadedPost(loadedHome());
        assertSharesWithAndWithoutCachedPicture(post, R.id.bt_share, "http://media.example/uploads/ar01-1-xs.jpg");
    }

    @Test
    public void everyThirdArticleShowsInterstitialInsteadOfBanner() {
        MainActivity home = loadedHome();
        // Four articles opened in turn from the same home screen: only the third shows a
        // full-screen dialog and hides the banner place.
        for (int opened = 1; opened <= 4; opened++) {
            LinearLayout adPlace = (LinearLayout) openPost(home).findViewById(R.id.ad_place);
            if (opened == 3) {
                assertEquals(View.GONE, adPlace.getVisibility());
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
            } else {
                assertTrue(adPlace.getChildAt(0) instanceof AdView);
            }
        }
    }
}
