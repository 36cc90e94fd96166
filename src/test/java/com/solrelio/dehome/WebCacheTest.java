/*
 * Exercises WebCache in two ways: a saved entry round-trips by URL until a zero max age or
 * remove() hides it, and sanitize() prunes files in the cache's wcache folder while
 * clearCacheFolder() deletes the rest.
 */
package com.solrelio.dehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrelio.dehome.clases.WebCache;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class WebCacheTest extends AppRun {

    private static final String URL = "http://backend.example/api/1.0/last-articles.php";

    @Test
    public void savedObjectLoadsUntilExpiredOrRemoved() {
        WebCache cache = WebCache.get();
        cache.save(URL, "saved");
        waitFor(() -> "saved".equals(cache.load(URL)));
        // A max age of 0 gives null even though the same entry has just loaded.
        assertNull(cache.load(URL, 0));
        cache.remove(URL);
        assertNull(cache.load(URL));
    }

    @Test
    public void sanitizeDropsWeekOldAndEmptyFilesAndClearDropsAll() throws Exception {
        File dir = new File(app.getCacheDir(), "wcache");
        File old = new File(dir, "old");
        File days = new File(dir, "six-days");
        File empty = new File(dir, "empty");
        // Files.write does not create parent folders, so wcache must already exist here.
        Files.write(old.toPath(), new byte[]{1});
        Files.write(days.toPath(), new byte[]{1});
        Files.write(empty.toPath(), new byte[0]);
        // The two ages bracket sanitize's limit: seven days plus a minute is dropped, six days is
        // kept.
        old.setLastModified(System.currentTimeMillis() - Duration.ofDays(7).plusMinutes(1).toMillis());
        days.setLastModified(System.currentTimeMillis() - Duration.ofDays(6).toMillis());

        WebCache.get().sanitize();
        assertFalse(old.exists());
        assertFalse(empty.exists());
        assertTrue(days.exists());

        // Only six-days survives sanitize, so clearing deletes one file and returns that count.
        assertEquals(1, WebCache.get().clearCacheFolder());
        assertEquals(0, dir.listFiles().length);
    }
}
