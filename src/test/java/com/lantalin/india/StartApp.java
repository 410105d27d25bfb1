package com.lantalin.india;

import static com.lantalin.india.TestSupport.texts;
import static com.lantalin.india.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B test -Dtest=StartApp): does the host's part. It starts the coupon
 * service stand-in, launches MainActivity, waits for the first tab's list, prints its rows and saves
 * a picture of the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This must come before the activity is built, because it sets the proxy properties that
        // route the requests the activity starts during setup.
        TestSupport.service();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.pager).findViewById(R.id.list_allcoupons);
        // Polls the main looper until the first title row appears; waitFor fails with an
        // AssertionError after 1000 rounds.
        waitFor(() -> !texts(list, R.id.coupontitle).isEmpty());
        List<String> titles = texts(list, R.id.coupontitle);
        List<String> codes = texts(list, R.id.couponcode);
        List<String> dates = texts(list, R.id.coupondate);
        for (int i = 0; i < titles.size(); i++) {
            System.out.println(titles.get(i) + " | " + codes.get(i) + " | " + dates.get(i));
        }
        Thread.sleep(500);
        // The pause lets background tasks post their results, and idle() then runs them so the
        // picture shows them.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}
