package de.torsazo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

import java.util.ArrayList;

import org.robolectric.shadows.ShadowToast;

/** Presses the app's controls as a person would, and waits for what a background task shows. */
final class Ui {

    static void press(Activity activity, String label) {
        ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, views.size());
        views.get(0).performClick();
    }

    /** Hands a page to the WebView's "HtmlParser" JavaScript interface, as the page's script does. */
    static void parse(WebView webView, String html) throws Exception {
        Object parser = shadowOf(webView).getJavascriptInterface("HtmlParser");
        Method parse = parser.getClass().getMethod("parse", String.class);
        parse.setAccessible(true);
        parse.invoke(parser, html);
    }

    static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
