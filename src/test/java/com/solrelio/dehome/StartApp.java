package com.solrelio.dehome;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solrelio.dehome.models.Article;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The start: Android's way into the app under Robolectric, against the API stand-in on the sample
 * data. Prints the titles that the home pager holds and writes target/home.png.
 * Run: mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppRun {

    @Test
    public void start() throws Exception {
        MainActivity home = loadedHome();
        ViewPager pager = (ViewPager) home.findViewById(R.id.main_toppager);
        Field field = MainActivity.class.getDeclaredField("_articles");
        field.setAccessible(true);
        List<Article> articles = (List<Article>) field.get(home);
        for (Article article : articles) {
            System.out.println(article.title);
        }
        View page = (View) find(pager, articles.get(0).title).getParent();
        waitFor(() -> ((android.widget.ImageView) page.findViewById(R.id.cell_post_pic)).getDrawable() != null);
        View screen = home.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/home.png");
    }
}
