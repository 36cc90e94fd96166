/*
 * Tests the article list screen opened from the home buttons: category paging with one numbered
 * button per page, the order of the two top lists, favourites read again on resume, a failed fetch
 * and a row opening its article. openList clicks a home button and follows to PostsActivity,
 * returning the controller so a test can pause and resume it. title builds a row through the
 * adapter to read it, and background reads which drawable resource a view's background came from;
 * PostTest uses both.
 */
package com.solrelio.dehome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrelio.dehome.clases.DBLocal;
import com.solrelio.dehome.clases.Globals;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PostsTest extends AppRun {

    private ActivityController<PostsActivity> openList(int button) {
        MainActivity home = home().get();
        home.findViewById(button).performClick();
        return follow(home, PostsActivity.class);
    }

    private static ListView list(PostsActivity posts) {
        return (ListView) posts.findViewById(R.id.posts_lv);
    }

    static String title(ListView list, int row) {
        // getView builds the row afresh from the adapter, so any row can be read whether or not it
        // is laid out.
        View cell = list.getAdapter().getView(row, null, list);
        return ((TextView) cell.findViewById(R.id.cell_post_title)).getText().toString();
    }

    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void categoryHasOneButtonPerPageAndTappedPageLoads() {
        PostsActivity posts = openList(R.id.main_bt_livingroom).get();
        LinearLayout pages = (LinearLayout) posts.findViewById(R.id.posts_pages);
        // Two page buttons appear once the first page has loaded; its four rows are read below.
        waitFor(() -> pages.getChildCount() == 2);
        assertEquals(4, list(posts).getCount());
        assertEquals("Warm living room in oak", title(list(posts), 0));
        // Page buttons are found by view id, which equals the page number.
        Button one = (Button) pages.findViewById(1);
        Button two = (Button) pages.findViewById(2);
        // The current page's button has the bt_flat_over background, every other page's bt_flat.
        assertEquals(R.drawable.bt_flat_over, background(one));
        assertEquals(R.drawable.bt_flat, background(two));

        two.performClick();
        // Page two holds one article; the highlight moves to its button and the number of buttons
        // stays at two.
        waitFor(() -> list(posts).getCount() == 1);
        assertEquals("Living room with a fireplace", title(list(posts), 0));
        assertEquals(R.drawable.bt_flat, background(one));
        assertEquals(R.drawable.bt_flat_over, background(two));
        assertEquals(2, pages.getChildCount());
    }

    @Test
    public void topListsComeInTheirOrder() {
        PostsActivity liked = openList(R.id.main_bt_toprated).get();
        // Both lists hold six articles; their differing first rows show that each list keeps its
        // own order.
        waitFor(() -> list(liked).getCount() == 6);
        assertEquals("Kitchen island ideas", title(list(liked), 0));
        PostsActivity viewed = openList(R.id.main_bt_topviewed).get();
        waitFor(() -> list(viewed).getCount() == 6);
        assertEquals("Living room with a fireplace", title(list(viewed), 0));
    }

    @Test
    public void favoritesAreReadAgainOnResume() {
        DBLocal.instance().addFavorite("bd01", "Calm bedroom in grey and white", "A grey headboard...", "uploads/bd01-1.jpg");
        ActivityController<PostsActivity> controller = openList(R.id.main_bt_favorites);
        waitFor(() -> list(controller.get()).getCount() == 1);
        // Added while the list is showing; only the pause and resume below make the screen read
        // it.
        DBLocal.instance().addFavorite("kt01", "Kitchen island ideas", "An island...", "uploads/kt01-1.jpg");
        controller.pause().resume();
        waitFor(() -> list(controller.get()).getCount() == 2);
        // The favourite added last comes first in the list.
        assertEquals("Kitchen island ideas", title(list(controller.get()), 0));
    }

    @Test
    public void failedFetchShowsAlert() {
        MainActivity home = home().get();
        // Set after the home screen is built and before the list opens, so the list's fetch goes
        // to a port with no listener.
        proxyTo(1);
        home.findViewById(R.id.main_bt_kitchen).performClick();
        PostsActivity posts = follow(home, PostsActivity.class).get();
        waitFor(() -> shows(posts, "Unable to get data. Check your internet connection or we are under maintenance."));
        // After the failure the list stays empty.
        assertEquals(0, list(posts).getCount());
    }

    @Test
    public void rowOpensItsArticle() {
        PostsActivity posts = openList(R.id.main_bt_bedroom).get();
        waitFor(() -> list(posts).getCount() == 1);
        // Clicking a row built by the adapter starts the article and stores its id in Globals.
        list(posts).getAdapter().getView(0, null, list(posts)).performClick();
        PostActivity post = follow(posts, PostActivity.class).get();
        assertEquals("bd01", Globals.getInstance().hashArticle);
        waitFor(() -> shows(post, "Calm bedroom in grey and white"));
    }
}
