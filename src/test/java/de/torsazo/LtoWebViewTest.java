/*
 * Drives LtoWebView under Robolectric by building it from an Intent. The tests then call its
 * WebViewClient callbacks and read ShadowWebView, since no real page ever loads. The start helpers
 * store the controller, activity and webView in fields, so every later helper acts on the most
 * recently started screen. The URL that the activity currently shows is read indirectly, from the
 * NewsList intent that the Archiv button starts. Connectivity changes through a
 * CONNECTIVITY_ACTION broadcast that is run by draining the main looper.
 */
package de.torsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.pushwoosh.notification.NotificationServiceExtension;

import de.torsazo.activities.LtoWebView;
import de.torsazo.activities.NewsList;
import de.torsazo.dialogs.ExternLinkDialog;
import de.torsazo.dialogs.NoInternetDialog;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(AppTestRunner.class)
public class LtoWebViewTest {

    /**
     * The page loaded for a main intent or for a url extra that is no link. Comparisons are exact,
     * so the trailing slash matters.
     */
    static final String START = "https://www.lto.de/";
    static final String ARTICLE = "https://www.lto.de/recht/nachrichten/n/ein-artikel/";

    /**
     * Each start call replaces these three fields; recreate also refreshes activity and webView.
     */
    private ActivityController<LtoWebView> controller;
    private LtoWebView activity;
    private WebView webView;

    private ShadowWebView start(Intent intent) {
        // setup() runs create, start and resume, so the WebView already has its client and its
        // first load when the shadow is returned.
        controller = Robolectric.buildActivity(LtoWebView.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        return shadowOf(webView);
    }

    private ShadowWebView start(String url) {
        return start(new Intent(RuntimeEnvironment.getApplication(), LtoWebView.class).putExtra("url", url));
    }

    private WebViewClient client() {
        // Read from the shadow on each call, so after another start or a recreate it is the client
        // of the current webView.
        return shadowOf(webView).getWebViewClient();
    }

    /** The URL that the saved-articles button hands on, which is the URL LtoWebView shows. */
    private String displayedUrl() {
        // Ui.press asserts that exactly one view carries the label, so a second "Archiv" view
        // would break every test that reads the URL this way.
        Ui.press(activity, "Archiv");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsList.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("url");
    }

    private void goOnline() {
        // idle() runs the broadcast receiver on the main looper before the test goes on.
        // Afterwards the tests expect online behaviour: ExternLinkDialog instead of
        // NoInternetDialog, and the status4xx text instead of the no-connection text.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSetsUpTheWebViewAndLoadsTheStartPage() throws Exception {
        // ACTION_MAIN carries no url extra, so the start page is expected.
        ShadowWebView web = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(START, web.getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        String agent = settings.getUserAgentString();
        // The agent must end in " ltoapp" and contain neither "Mobile" nor a double space. Taking
        // a token out must therefore also remove one of the spaces next to it.
        assertTrue(agent, agent.endsWith(" ltoapp") && !agent.contains("Mobile") && !agent.contains("  "));
        assertNotNull(web.getJavascriptInterface("HtmlParser"));
        assertNotNull(web.getDownloadListener());

        // the loading bar runs while a page loads, and goes when it has loaded
        ViewGroup layout = activity.findViewById(R.id.rl1);
        // The bar is found as the last child of rl1, so a view added after it in the layout would
        // make this test read the wrong view.
        View bar = layout.getChildAt(layout.getChildCount() - 1);
        client().onPageStarted(webView, START, null);
        // The real-time sleep lets the bar's timer post a step, and idle() runs it. The margin
        // must then differ from 200.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(200, ((RelativeLayout.LayoutParams) bar.getLayoutParams()).leftMargin);
        client().onPageFinished(webView, START);
        assertEquals(View.GONE, bar.getVisibility());
        client().onPageStarted(webView, ARTICLE, null);
        // A new page start shows the bar again, so the GONE set by onPageFinished does not last.
        assertEquals(View.VISIBLE, bar.getVisibility());

        // once the screen is destroyed, the bar stands still
        controller.destroy();
        // After destroy the margin is sampled twice, 100 ms apart. Any timer still posting steps
        // would change it between the two idles.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        int margin = ((RelativeLayout.LayoutParams) bar.getLayoutParams()).leftMargin;
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(margin, ((RelativeLayout.LayoutParams) bar.getLayoutParams()).leftMargin);
    }

    @Test
    public void urlExtraIsLoadedOnlyOnTheSiteHost() {
        assertEquals(ARTICLE, start(ARTICLE).getLastLoadedUrl());
        assertEquals("about:blank", start("https://www.example.com/recht/").getLastLoadedUrl());
        assertEquals("about:blank", start("http://www.lto.de/recht/").getLastLoadedUrl());
        assertEquals(START, start("kein Link").getLastLoadedUrl());
    }

    private Intent openPush(JSONObject userdata) throws Exception {
        // Calls the push extension's open with the payload nested under userdata. It then returns
        // the activity that was started from the application context.
        NotificationServiceExtension.open(RuntimeEnvironment.getApplication(),
                new JSONObject().put("title", "Neu").put("userdata", userdata));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void pushOpensItsUrlInLtoWebView() throws Exception {
        Intent intent = openPush(new JSONObject().put("url", "recht/x/").put("domain", "www.lto.de/"));
        assertEquals(LtoWebView.class.getName(), intent.getComponent().getClassName());
        // NEW_TASK is required because the start comes from the application context, not from an
        // activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("https://www.lto.de/recht/x/", start(intent).getLastLoadedUrl());

        assertEquals("https://www.lto.de/recht/y", start(openPush(new JSONObject().put("url", "/recht/y"))).getLastLoadedUrl());
        // A foreign domain builds a URL that fails the host check, so about:blank is loaded.
        assertEquals("about:blank", start(openPush(new JSONObject().put("url", "/x").put("domain", "www.example.com"))).getLastLoadedUrl());
        // a push without a url keeps the url extra
        Intent noUrl = openPush(new JSONObject().put("domain", "www.lto.de")).putExtra("url", ARTICLE);
        assertEquals(ARTICLE, start(noUrl).getLastLoadedUrl());
    }

    @Test
    public void buttonsNavigate() {
        ShadowWebView web = start(ARTICLE);
        Ui.press(activity, "Jobs");
        assertEquals("https://www.lto.de/karriere/stellenmarkt", web.getLastLoadedUrl());
        Ui.press(activity, "Ticker");
        assertEquals("https://www.lto.de/recht/newsticker/", web.getLastLoadedUrl());
        Ui.press(activity, "Start");
        assertEquals(START, web.getLastLoadedUrl());
        assertEquals(START, displayedUrl());
    }

    @Test
    public void backGoesThroughTheHistoryThenToTheStartPage() {
        ShadowWebView web = start(ARTICLE);
        // Two history entries make canGoBack true, so Zurück calls goBack instead of loading
        // START.
        web.pushEntryToHistory(START);
        web.pushEntryToHistory(ARTICLE);
        Ui.press(activity, "Zurück");
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(START, displayedUrl());

        web.pushEntryToHistory(ARTICLE);
        // The hardware back key takes the same path: it consumes the event by returning true and
        // calls goBack a second time.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, web.getGoBackInvocations());

        // without history: off the start page back leads there, on it a toast tells so
        web = start(ARTICLE);
        Ui.press(activity, "Zurück");
        assertEquals(START, web.getLastLoadedUrl());
        assertNull(ShadowToast.getTextOfLatestToast());
        // An Intent without any extra opens START, so Zurück is pressed on the start page itself.
        start(new Intent());
        Ui.press(activity, "Zurück");
        assertEquals("Sie befinden sich auf der Startseite.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheCurrentPage() {
        start(ARTICLE);
        // Only the prefix of the shared text is checked: it must begin with the current URL.
        Ui.press(activity, "Teilen");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(ARTICLE));
    }

    @Test
    public void siteLinksStayOthersAskOrTellThatThereIsNoInternet() {
        start(ARTICLE);
        // A subdomain of lto.de returns false, so the WebView loads it itself.
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://jobs.lto.de/stelle"));
        // The app takes a foreign host. While offline it shows NoInternetDialog instead of asking.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://www.example.com/"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof NoInternetDialog);

        goOnline();
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://www.lto.de/?noMobile=1"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExternLinkDialog);
        // "No" closes the dialog and starts nothing.
        dialog.findViewById(R.id.dialog_button_no).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        client().shouldOverrideUrlLoading(webView, "https://www.example.com/");
        dialog = ShadowDialog.getLatestDialog();
        // "Yes" closes the dialog and starts ACTION_VIEW with exactly the URL that was
        // intercepted.
        dialog.findViewById(R.id.dialog_button_yes).performClick();
        assertFalse(dialog.isShowing());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/", view.getDataString());
    }

    @Test
    public void downloadsGoToAViewerAndSiteHostsGetCredentials() {
        ShadowWebView web = start(ARTICLE);
        // The arguments are URL, user agent, content disposition, MIME type and length. Only the
        // URL is checked, as the data of the started intent.
        web.getDownloadListener().onDownloadStart("https://www.lto.de/a.pdf", "agent", "", "application/pdf", 10);
        assertEquals("https://www.lto.de/a.pdf", shadowOf(activity).getNextStartedActivity().getDataString());

        final StringBuilder answers = new StringBuilder();
        // Records each answer in order, so the final string shows which answer each host got.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answers.append("proceed;");
            }

            @Override
            public void cancel() {
                answers.append("cancel;");
            }
        };
        // The site host jobs.lto.de must get proceed and the foreign host cancel. The call order
        // fixes the expected string.
        client().onReceivedHttpAuthRequest(webView, handler, "jobs.lto.de", "realm");
        client().onReceivedHttpAuthRequest(webView, handler, "www.example.com", "realm");
        assertEquals("proceed;cancel;", answers.toString());
    }

    @Test
    public void finishedPageIsParsedAndAnArticleIdShowsTheSaveButton() throws Exception {
        ShadowWebView web = start(ARTICLE);
        View favorite = activity.findViewById(R.id.favorite);
        // Finishing a page loads a javascript: URL that passes the page HTML to the HtmlParser
        // interface. Ui.parse then makes that call by hand.
        client().onPageFinished(webView, ARTICLE);
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:window.HtmlParser.parse"));
        // The id is trimmed, so " 4711 " shows the button. A non-numeric value such as "keine"
        // hides it again.
        Ui.parse(webView, "<body><span id=\"articleId\"> 4711 </span></body>");
        assertEquals(View.VISIBLE, favorite.getVisibility());
        Ui.parse(webView, "<body><span id=\"articleId\">keine</span></body>");
        assertEquals(View.GONE, favorite.getVisibility());
        Ui.parse(webView, "<body><span id=\"articleId\">4711</span></body>");
        // Starting another page hides the button even after a valid id was parsed.
        client().onPageStarted(webView, START, null);
        assertEquals(View.GONE, favorite.getVisibility());
        Ui.parse(webView, "<body><span id=\"articleId\">4711</span></body>");
        // Pressing Start hides the button too, without any page callback.
        Ui.press(activity, "Start");
        assertEquals(View.GONE, favorite.getVisibility());

        // page scripts call parse on a thread of their own
        shadowOf(Looper.getMainLooper()).idle();
        // A JavaScript interface method runs off the main thread. The button change must therefore
        // be posted to the main looper, which the following idle() runs.
        Thread script = new Thread(() -> {
            try {
                Ui.parse(webView, "<body><span id=\"articleId\">4711</span></body>");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        script.start();
        script.join();
        shadowOf(Looper.getMainLooper()).idle();
        // isShown and a positive width require the button to be visible and laid out, not just
        // marked VISIBLE.
        assertTrue(favorite.isShown() && favorite.getWidth() > 0);
    }

    @Test
    public void loadErrorShowsTheErrorPageWithItsMessage() throws Exception {
        ShadowWebView web = start(ARTICLE);
        String page = "file:///android_asset/html/fehler.html";
        // A host-lookup error makes the client load the bundled error page in place of the failed
        // URL.
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", ARTICLE);
        assertEquals(page, web.getLastLoadedUrl());
        // Checks that the asset has the element with id ttd.
        try (InputStream in = activity.getAssets().open("html/fehler.html")) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("id=\"ttd\""));
        }
        // Finishing the error page loads a script with the status text as a single-quoted h2.
        // While offline, that text is the no-connection string.
        client().onPageFinished(webView, page);
        assertTrue(web.getLastLoadedUrl().contains("'<h2>" + activity.getString(R.string.stautsNoConnection) + "</h2>'"));
        // Once online, the same page gets the status4xx text instead.
        goOnline();
        client().onPageFinished(webView, page);
        assertTrue(web.getLastLoadedUrl().contains("'<h2>" + activity.getString(R.string.status4xx) + "</h2>'"));
        // The error page does not replace the remembered URL: the archive button still hands on
        // ARTICLE.
        assertEquals(ARTICLE, displayedUrl());
    }

    @Test
    public void recreationKeepsUrlAndHistory() {
        ShadowWebView web = start(ARTICLE);
        web.pushEntryToHistory(START);
        web.pushEntryToHistory(ARTICLE);
        // Ticker changes the current URL before recreate, so the restored URL can be told apart
        // from the ARTICLE extra.
        Ui.press(activity, "Ticker");

        // recreate() builds a new activity and view, so the fields are reset for the helpers to
        // use them.
        activity = controller.recreate().get();
        webView = activity.findViewById(R.id.webview);
        // A true canGoBack shows that the history was restored into the new WebView.
        assertTrue(webView.canGoBack());
        assertEquals("https://www.lto.de/recht/newsticker/", displayedUrl());
    }
}
