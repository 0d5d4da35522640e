/*
 * Starts one screen, named by the "screen" system property, in Robolectric with native graphics,
 * as the device would. A Host serves a fixed two-item RSS feed for the feed address while the
 * screen starts. The test then prints the screen's title, its visible menu items and an outline of
 * its view tree, and draws the window into a PNG under target. print walks the view tree
 * recursively and marks each entry inside a RecyclerView as a row.
 */
package quran.tilawatequran.SumeyyeEddeb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one screen as the device would (`-Dscreen=Audio446030|Podcast34961|PodcastPreferences`),
 * prints what it shows and saves a PNG of it under target/. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** A podcast feed that the start serves from this machine in place of the real one. */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Recitations</title>"
            + "<item><title>Episode one</title><description>The first recitation.</description>"
            + "<pubDate>Mon, 07 Dec 2026 10:00:00 GMT</pubDate><enclosure url=\"http://podcast.example.com/one.mp3\" type=\"audio/mpeg\" length=\"4\"/></item>"
            + "<item><title>Episode two</title><description>The second recitation.</description>"
            + "<pubDate>Tue, 08 Dec 2026 10:00:00 GMT</pubDate><enclosure url=\"http://podcast.example.com/two.mp3\" type=\"audio/mpeg\" length=\"4\"/></item>"
            + "</channel></rss>";

    @Test
    public void start() throws Exception {
        // Without the property, the audio screen starts.
        String name = System.getProperty("screen", "Audio446030");
        Host host = new Host();
        // The feed bytes and content type are registered before the activity is built, so they are
        // already in place when setup and host.run do the screen's work.
        host.files.put("http://podcast.example.com/feed.xml", FEED.getBytes(StandardCharsets.UTF_8));
        host.types.put("http://podcast.example.com/feed.xml", "application/rss+xml");
        // The name is resolved in this test's own package. An unknown name makes Class.forName
        // throw ClassNotFoundException, and a class that is not an Activity makes asSubclass throw
        // ClassCastException.
        Activity activity = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class)).setup().get();
        host.run();
        host.close();
        System.out.println("Screen " + name + ": title \"" + activity.getTitle() + "\"");
        Menu menu = shadowOf(activity).getOptionsMenu();
        // A screen with no options menu yields null, which ends the loop before any item is read.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("  menu: " + menu.getItem(i).getTitle());
            }
        }
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        // The bitmap takes the decor view's laid-out size, and createBitmap throws
        // IllegalArgumentException when either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails when the
        // target directory does not exist there.
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so this branch prints a labelled button with its class name. A
        // TextView with empty text prints nothing, and the ImageView branch is not tried for it.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println(indent + "button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children of a RecyclerView get "row: " appended to the indent, and their
                // descendants inherit it, so "  " becomes "  row: " for a row and everything
                // inside it.
                print(group.getChildAt(i), view.getClass().getSimpleName().contains("RecyclerView") ? indent + "row: " : indent);
            }
        }
    }
}
