/*
 * Launches the app through the package manager's launch intent, as a launcher does, and builds the
 * activity that this intent names. It replays the page start and finish callbacks for the URL that
 * activity loaded, then draws its window into target/screen.png. NATIVE graphics mode makes the
 * drawing produce real pixels.
 */
package de.torsazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would: the activity that the launcher intent names, which then loads
 * its start page. Its screen is written to target/screen.png. Run: mvn -B test -Dtest=Start
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch activity comes from the manifest, so the test follows any change of the
        // activity that starts the app.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        WebView webView = activity.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        // No page really loads, so the client callbacks are called by hand to bring the screen to
        // its loaded state.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        System.out.println(activity.getClass().getName() + " loaded " + url);

        View screen = activity.getWindow().getDecorView();
        // The decor view's size after setup sets the bitmap size; a width or height of zero would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory the test runs in.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
