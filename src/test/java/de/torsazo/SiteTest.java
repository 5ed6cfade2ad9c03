package de.torsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import de.torsazo.activities.LtoWebView;
import de.torsazo.activities.NewsList;
import de.torsazo.beans.LtoHtml;
import de.torsazo.db.dao.DocumentDao;
import de.torsazo.util.HttpUtil;
import de.torsazo.util.LtoHtmlParser;
import de.torsazo.util.UrlLoaderTask;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Saving and importing against the site's stand-in, which the build starts on this machine. */
@RunWith(AppTestRunner.class)
public class SiteTest {

    /**
     * site.dir must be set. Without it Paths.get gets null and the class fails to load.
     */
    static final Path SITE = Paths.get(System.getProperty("site.dir"));
    /**
     * The pages of this article are served as index.html, 2 and 3 below this path.
     */
    static final String ARTICLE = "https://www.lto.de/recht/nachrichten/n/drei-seiten/";

    @BeforeClass
    public static void awaitSite() throws Exception {
        // Polls with a TCP connect up to 301 times with 100 ms between tries, about 30 seconds in
        // all. If nothing ever listens, the last IOException is rethrown.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (java.io.IOException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static void serve(String path, String body) throws Exception {
        Path file = SITE.resolve(path);
        // Parent folders are created so that nested page paths can be written.
        Files.createDirectories(file.getParent());
        // Files.write replaces any earlier body, so a test can serve a path that an earlier test
        // filled.
        Files.write(file, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a page with the date, the h1 title, the h2 subtitle and the teaser, wrapped around
     * the given text block.
     */
    static String page(String newstext) {
        return "<html><body><p class=\"date\">17.12.2026</p><div class=\"news_single_view\">"
                + "<h1>Drei Seiten</h1><h2>Dachzeile</h2><div class=\"teasertext\">Kurz</div>"
                + newstext + "</div></body></html>";
    }

    /**
     * Every page's text ends in a pagination box showing "page/3", so any page gives a count of 3.
     * The merged article must drop these boxes.
     */
    static String newstext(int page) {
        return "<div class=\"newstext\"><p>Seite " + page + "</p><div class=\"rte_pagination_box\">"
                + "<span class=\"rte_pagination_index\">" + page + "/3</span></div></div>";
    }

    /**
     * The article HTML sits in CDATA, so the XML parser keeps its tags as text.
     */
    static String feed(String title, String subtitle) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><artikel><ueberschrift>" + title
                + "</ueberschrift><dachzeile>" + subtitle + "</dachzeile><teasertext>Kurz</teasertext>"
                + "<voedatum>17.12.2026</voedatum><content><![CDATA[<p>Der Text</p>]]></content></artikel>";
    }

    /** Opens the article with this id and presses its save button. */
    private LtoWebView saveArticle(int id) throws Exception {
        LtoWebView activity = Robolectric.buildActivity(LtoWebView.class,
                new Intent().putExtra("url", ARTICLE)).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        // The finished page sets up the parse call, and a parsed id enables the save button. The
        // click then starts the feed request in the background.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, ARTICLE);
        Ui.parse(webView, "<body><span id=\"articleId\">" + id + "</span></body>");
        activity.findViewById(R.id.favorite).performClick();
        return activity;
    }

    /** The one article stored, which must be the one at ARTICLE. */
    private static LtoHtml storedArticle(LtoWebView activity) {
        List<LtoHtml> stored = new DocumentDao(activity).select();
        // Exactly one row must exist, and its URL must be ARTICLE.
        assertEquals(1, stored.size());
        assertEquals(ARTICLE, stored.get(0).getUrl());
        return stored.get(0);
    }

    @Test
    public void saveStoresTheArticleFromTheFeed() throws Exception {
        serve("feed/4711.xml", feed("Gespeichert", "Recht"));
        LtoWebView activity = saveArticle(4711);
        assertEquals(activity.getString(R.string.db_insert_news), Ui.awaitToast());

        LtoHtml news = storedArticle(activity);
        assertEquals("17.12.2026", news.getDocDate());
        // The feed title becomes the document title. The subtitle appears as an h2 before the
        // text, inside the news_single_view block.
        assertTrue(news.getHtml(), news.getHtml().contains("<title>Gespeichert</title>"));
        assertTrue(news.getHtml(), news.getHtml().matches("(?s).*class=\"news_single_view\".*<h2>Recht</h2>.*<p>Der Text</p>.*"));

        Ui.press(activity, "Archiv");
        NewsList list = Robolectric.buildActivity(NewsList.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.newsList);
        assertEquals("Gespeichert", NewsListTest.text(rows.getChildAt(0), R.id.title));
    }

    @Test
    public void articleWithAnEmptySubtitleIsStored() throws Exception {
        serve("feed/4713.xml", feed("Ohne Dachzeile", ""));
        LtoWebView activity = saveArticle(4713);
        assertEquals(activity.getString(R.string.db_insert_news), Ui.awaitToast());
        // An empty subtitle is stored as an empty string, not refused.
        assertEquals("", storedArticle(activity).getSubtitle());
    }

    @Test
    public void missingFeedGivesTheParseError() throws Exception {
        // No file exists for 4712, so the server answers 404. The save ends in parse_error and
        // stores nothing.
        LtoWebView activity = saveArticle(4712);
        assertEquals(activity.getString(R.string.parse_error), Ui.awaitToast());
        assertTrue(new DocumentDao(activity).select().isEmpty());
    }

    @Test
    public void importMergesAllPagesWithoutPagination() throws Exception {
        serve("recht/nachrichten/n/drei-seiten/index.html", page(newstext(1)));
        serve("recht/nachrichten/n/drei-seiten/2", page(newstext(2)));
        serve("recht/nachrichten/n/drei-seiten/3", page(newstext(3)));
        // The count is read from the first page over real HTTPS, which gives 3 here.
        int pages = LtoHtmlParser.getInstance().getPageCount(HttpUtil.get(ARTICLE));
        assertEquals(3, pages);

        LtoWebView activity = Robolectric.buildActivity(LtoWebView.class).setup().get();
        // The task starts from page 2's URL, yet the stored text must hold pages 1 to 3 in order.
        new UrlLoaderTask(pages, activity).execute(ARTICLE + "2/");
        assertEquals(activity.getString(R.string.db_insert_news), Ui.awaitToast());
        LtoHtml news = storedArticle(activity);
        assertEquals("Drei Seiten", news.getTitle());
        String html = news.getHtml();
        // One newstext div must hold all three page paragraphs in order, with only whitespace
        // between them.
        assertTrue(html, html.matches("(?s).*<div class=\"newstext\">\\s*<p>Seite 1</p>\\s*<p>Seite 2</p>\\s*<p>Seite 3</p>\\s*</div>.*"));
        assertFalse(html, html.contains("rte_pagination"));
    }

    @Test
    public void importKeepsADollarSignInTheTitle() throws Exception {
        // The title contains "$", and the stored title element must still show it unchanged.
        serve("recht/nachrichten/n/drei-seiten/index.html", page(newstext(1)).replace("Drei Seiten", "5 $ Strafe"));
        LtoWebView activity = Robolectric.buildActivity(LtoWebView.class).setup().get();
        new UrlLoaderTask(1, activity).execute(ARTICLE);
        assertEquals(activity.getString(R.string.db_insert_news), Ui.awaitToast());
        assertTrue(storedArticle(activity).getHtml().contains("<title>5 $ Strafe</title>"));
    }

    @Test
    public void pageWithoutNewstextFailsTheImport() throws Exception {
        // Page 2 has no newstext block, so the import fails and nothing is stored, although page 1
        // is valid.
        serve("recht/kaputt/index.html", page(newstext(1)));
        serve("recht/kaputt/2", page("<p>kein Text</p>"));
        LtoWebView activity = Robolectric.buildActivity(LtoWebView.class).setup().get();
        new UrlLoaderTask(2, activity).execute("https://www.lto.de/recht/kaputt/");
        assertEquals(activity.getString(R.string.parse_error), Ui.awaitToast());
        assertTrue(new DocumentDao(activity).select().isEmpty());
    }
}
