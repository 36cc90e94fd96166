/*
 * Tests the full-screen picture viewer opened from an article's thumbnails: how each picture fits,
 * the page indicator, rotation, pinch zoom locking the pager, sharing and saving to the gallery.
 * openPics goes home, to the article and to the viewer with PostTest's helpers and follow(), then
 * waits until both pager children show a drawable. The touch helpers build multi-finger
 * MotionEvents by hand and send them straight to a view, and scale reads the zoom out of the image
 * matrix. Native graphics mode makes bitmaps decode and draw real pixels, which the watermark
 * check reads.
 */
package com.solrelio.dehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ninecols.tools.imageviewtouch.ImageViewTouch;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicsTest extends AppRun {

    /** Taps the article's second thumbnail; the viewer once both pictures have loaded. */
    private ActivityController<PicsActivity> openPics() {
        // loadedPost waits until both thumbnails have loaded, so the click below lands on a ready
        // cell.
        PostActivity post = PostTest.loadedPost(loadedHome());
        ((ViewGroup) ((ViewGroup) post.findViewById(R.id.post_images)).getChildAt(1)).getChildAt(0).performClick();
        ActivityController<PicsActivity> pics = follow(post, PicsActivity.class);
        ViewPager pager = pager(pics.get());
        // The viewer counts as ready only when both page views exist and both show a picture.
        waitFor(() -> pager.getChildCount() == 2 && image(pager, 0).getDrawable() != null && image(pager, 1).getDrawable() != null);
        return pics;
    }

    private static ViewPager pager(PicsActivity pics) {
        return (ViewPager) pics.findViewById(R.id.pic_pager);
    }

    private static ImageViewTouch image(ViewPager pager, int child) {
        return (ImageViewTouch) pager.getChildAt(child).findViewById(R.id.pager_pic);
    }

    private static String indicator(PicsActivity pics) {
        return ((TextView) pics.findViewById(R.id.pic_tx)).getText().toString();
    }

    /** The picture fits the view whole, centred, its 4:3 shape kept. */
    private static void assertShowsWhole(ImageViewTouch image) {
        // Maps the drawable's bounds through the image matrix to get the rectangle actually drawn
        // on the view.
        RectF shown = new RectF(image.getDrawable().getBounds());
        image.getImageMatrix().mapRect(shown);
        assertEquals(image.getWidth() / 2f, shown.centerX(), 1);
        assertEquals(image.getHeight() / 2f, shown.centerY(), 1);
        assertEquals(4 / 3f, shown.width() / shown.height(), 0.02f);
        // Width is limited by the view's width or by its height times 4/3: a view 240 wide and 320
        // high gives min(240, 426.7) = 240, so the picture is 180 high and centred at y = 160.
        assertEquals(Math.min(image.getWidth(), image.getHeight() * 4 / 3f), shown.width(), 1);
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp")
    public void opensOnTappedPictureWholeAndIndicatorFollowsPage() {
        ActivityController<PicsActivity> pics = openPics();
        assertShowsWhole(image(pager(pics.get()), 0));
        assertShowsWhole(image(pager(pics.get()), 1));
        assertEquals(2, pager(pics.get()).getAdapter().getCount());
        // The viewer opens on the tapped second picture, item 1, and the indicator counts from 1,
        // so it reads "2/2".
        assertEquals(1, pager(pics.get()).getCurrentItem());
        assertEquals("2/2", indicator(pics.get()));
        pager(pics.get()).setCurrentItem(0);
        assertEquals("1/2", indicator(pics.get()));
        // Turns the device to landscape; pics.get() is read again after the change because the
        // controller may hand back a new activity.
        RuntimeEnvironment.setQualifiers("+land");
        pics.configurationChange();
        // The page and the indicator must survive the change.
        assertEquals(0, pager(pics.get()).getCurrentItem());
        assertEquals("1/2", indicator(pics.get()));
        ImageViewTouch image = image(pager(pics.get()), 0);
        // The page's picture is drawn again after the change, so its drawable is awaited before it
        // is measured.
        waitFor(() -> image.getDrawable() != null);
        assertShowsWhole(image);
    }

    /**
     * One pointer per x value, ids 0 upwards, all at y = 100, as finger touches from a
     * touchscreen; each event starts its gesture at time 0.
     */
    private static MotionEvent touch(long time, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Two fingers around x = 160, their span going from one width to the other. */
    private static void pinch(View view, float from, float to) {
        // POINTER_DOWN and POINTER_UP carry the pointer's index in their high bits; index 1 names
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 160 - from / 2));
        view.dispatchTouchEvent(touch(10, MotionEvent.ACTION_POINTER_DOWN | second, 160 - from / 2, 160 + from / 2));
        float span = from;
        for (int step = 1; step <= 4; step++) {
            // The span changes in quarters: from 100 to 600 it goes 225, 350, 475, 600.
            span = from + (to - from) * step / 4;
            view.dispatchTouchEvent(touch(10 + 20 * step, MotionEvent.ACTION_MOVE, 160 - span / 2, 160 + span / 2));
        }
        // Fingers lift at the last span, second finger first, so the gesture ends where the last
        // move left it.
        view.dispatchTouchEvent(touch(110, MotionEvent.ACTION_POINTER_UP | second, 160 - span / 2, 160 + span / 2));
        view.dispatchTouchEvent(touch(120, MotionEvent.ACTION_UP, 160 - span / 2));
    }

    /** One finger dragged to the right, towards the previous page. */
    private static void swipe(View view) {
        view.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 20));
        for (int step = 1; step <= 5; step++) {
            // x goes 70, 120, ... 270, 50 px per 10 ms, a drag to the right.
            view.dispatchTouchEvent(touch(10 * step, MotionEvent.ACTION_MOVE, 20 + 50 * step));
        }
        view.dispatchTouchEvent(touch(60, MotionEvent.ACTION_UP, 270));
    }

    private static float scale(ImageViewTouch image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // Only the x scale is read; it is compared with 1 to tell zoomed from unzoomed.
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void zoomAboveOneLocksPagingAndBackToOneUnlocks() {
        PicsActivity pics = openPics().get();
        ViewPager pager = pager(pics);
        ImageViewTouch image = image(pager, 0);
        pinch(image, 100, 600);
        // The span grows six-fold, yet the scale asserted afterwards is 2.5.
        assertEquals(2.5f, scale(image), 0.001f);
        swipe(pager);
        // Zoomed in, the drag moves the picture and the pager stays on page 1.
        assertEquals(1, pager.getCurrentItem());
        pinch(image, 600, 180);
        // Pinching back to a 180 span returns the scale to exactly 1.
        assertEquals(1.0f, scale(image), 0.001f);
        swipe(pager);
        // At scale 1 the same drag pages back to the first picture, and the indicator follows.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1/2", indicator(pics));
    }

    @Test
    public void shareOffersEachImageAppThePictureOnScreen() {
        // Installed before the viewer opens so the chooser lists both apps.
        PostTest.installSharingApps(app);
        PicsActivity pics = openPics().get();
        // The full-size second picture, the one on screen, is what gets shared.
        PostTest.assertSharesWithAndWithoutCachedPicture(pics, R.id.pic_bt_share, "http://media.example/uploads/ar01-2.jpg");
    }

    @Test
    public void saveWritesWatermarkedJpegToGalleryOrShowsAlert() throws Exception {
        PicsActivity pics = openPics().get();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DeHome");
        // A plain file takes the folder's name, so the first save cannot use it; | rather than ||
        // makes createNewFile run even when mkdirs succeeds.
        assertTrue(folder.getParentFile().mkdirs() | folder.createNewFile());
        pics.findViewById(R.id.pic_bt_save).performClick();
        waitFor(() -> shows(pics, "We can't save the pic in gallery"));
        // Moves the clock 10 s so the first alert is done before the next save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // With the file gone the save can create the folder.
        assertTrue(folder.delete());
        pics.findViewById(R.id.pic_bt_save).performClick();
        waitFor(() -> shows(pics, "Saved in DeHome gallery folder"));
        File saved = folder.listFiles()[0];
        assertTrue(saved.getName().endsWith(".jpg"));
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath(), jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        // The saved JPEG is read back to check its size and pixels.
        assertEquals(320, picture.getWidth());
        boolean watermark = false;
        for (int x = 10; x < 90; x++) {
            for (int y = 45; y < 62; y++) {
                // The check passes if any pixel in the band x 10 to 89, y 45 to 61 has red and
                // green both above 200.
                watermark |= Color.red(picture.getPixel(x, y)) > 200 && Color.green(picture.getPixel(x, y)) > 200;
            }
        }
        assertTrue(watermark);
        // The save's first broadcast asks the media scanner to index the new file by its file URI.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved.getAbsoluteFile()), scan.getData());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The save draws from the image disk cache; with this entry removed the same button shows
        // the failure alert again.
        ImageLoader.getInstance().getDiskCache().remove("http://media.example/uploads/ar01-2.jpg");
        pics.findViewById(R.id.pic_bt_save).performClick();
        waitFor(() -> shows(pics, "We can't save the pic in gallery"));
    }
}
