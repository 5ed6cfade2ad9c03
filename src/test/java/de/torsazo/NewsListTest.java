/*
 * Tests NewsList, the list of saved articles. Rows are stored through DocumentDao before each
 * test, and the list is opened from LtoWebView's Archiv button, so it gets the same intent as in
 * the app. Rows are read from the ListView's children after setup. Follow-up screens are built
 * from the intents that each activity starts, which lets the tests check where a row click and
 * back navigation lead.
 */
package de.torsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.torsazo.activities.LtoWebView;
import de.torsazo.activities.NewsList;
import de.torsazo.beans.LtoHtml;
import de.torsazo.db.dao.DocumentDao;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(AppTestRunner.class)
public class NewsListTest {

    /**
     * The page the list is opened from; back navigation is expected to return here.
     */
    static final String FROM = "https://www.lto.de/recht/nachrichten/";
    static final String OLD = "https://www.lto.de/recht/a/";
    static final String NEW = "https://www.lto.de/recht/b/";

    private DocumentDao dao;
    private NewsList list;
    private ListView rows;

    @Before
    public void store() {
        // The tests expect exactly these two rows in the store unless a test changes them.
        dao = new DocumentDao(RuntimeEnvironment.getApplication());
        dao.insert(new LtoHtml(OLD, "Alt", "Erst", "t", 1000000000000L, "01.01.2001", "<p>alt</p>"));
        // NEW has the larger save time, so it must come first in the list.
        dao.insert(new LtoHtml(NEW, "Neu", "Zweit", "t", 1600000000000L, "13.09.2020", "<p>neu</p>"));
    }

    /** Opens the list as LtoWebView's button does, from a page of the site. */
    private void openList() {
        // The url extra FROM is what the started NewsList intent hands on.
        LtoWebView web = Robolectric.buildActivity(LtoWebView.class, new Intent().putExtra("url", FROM)).setup().get();
        Ui.press(web, "Archiv");
        Intent intent = shadowOf(web).getNextStartedActivity();
        list = Robolectric.buildActivity(NewsList.class, intent).setup().get();
        rows = list.findViewById(R.id.newsList);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsSavedArticlesNewestFirst() {
        openList();
        assertEquals(2, rows.getChildCount());
        View first = rows.getChildAt(0);
        assertEquals("Neu", text(first, R.id.title));
        assertEquals("Zweit", text(first, R.id.subtitle));
        assertEquals("13.09.2020", text(first, R.id.newsDate));
        // The save column is the stored time formatted as dd.MM.yyyy in the default time zone. The
        // expected text is computed the same way, so the zone cannot make it differ.
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(1600000000000L)), text(first, R.id.newsSave));
        assertEquals("Alt", text(rows.getChildAt(1), R.id.title));
        assertEquals(View.GONE, list.findViewById(R.id.emptyListText).getVisibility());
    }

    @Test
    public void emptyListShowsItsEmptyText() {
        // Deleting both rows by URL leaves the store empty before the list opens.
        dao.delete(OLD);
        dao.delete(NEW);
        openList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyListText).getVisibility());
    }

    @Test
    public void rowOpensTheStoredArticleAndBackReturnsToTheSite() {
        openList();
        // Newest-first order makes row 1 OLD; position and id are both passed as 1.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        LtoWebView web = Robolectric.buildActivity(LtoWebView.class, intent).setup().get();
        ShadowWebView shadow = shadowOf((android.webkit.WebView) web.findViewById(R.id.webview));
        ShadowWebView.LoadDataWithBaseURL shown = shadow.getLastLoadDataWithBaseURL();
        // The stored HTML is shown with the asset folder as base URL, so relative references
        // resolve there. OLD is the history URL.
        assertEquals("file:///android_asset/html/", shown.baseUrl);
        assertEquals("<p>alt</p>", shown.data);
        assertEquals(OLD, shown.historyUrl);

        // Back from a stored article goes to FROM, the page the list was opened from, not to the
        // article's own URL.
        Ui.press(web, "Zurück");
        assertEquals(FROM, shadow.getLastLoadedUrl());
    }

    @Test
    public void deleteButtonRemovesItsRow() {
        openList();
        // The first row is NEW, so OLD must be the one left in both the adapter and the database.
        rows.getChildAt(0).findViewById(R.id.newsDeleteBtn).performClick();
        assertEquals(list.getString(R.string.news_delete_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows.getAdapter().getCount());
        List<LtoHtml> left = dao.select();
        assertEquals(1, left.size());
        assertEquals(OLD, left.get(0).getUrl());
    }

    @Test
    public void backReturnsToTheUrlTheListWasOpenedFrom() {
        openList();
        // Back finishes the list and starts LtoWebView again for FROM.
        Ui.press(list, "Zurück");
        assertTrue(list.isFinishing());
        Intent intent = shadowOf(list).getNextStartedActivity();
        LtoWebView web = Robolectric.buildActivity(LtoWebView.class, intent).setup().get();
        assertEquals(FROM, shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void savingAnUrlAgainReplacesItsArticle() {
        // Inserting an existing URL replaces its row: the count stays at two, and the larger save
        // time puts the new title first.
        dao.insert(new LtoHtml(OLD, "Alt 2", "Erst", "t", 1700000000000L, "01.01.2001", "<p>alt 2</p>"));
        List<LtoHtml> all = dao.select();
        assertEquals(2, all.size());
        assertEquals("Alt 2", all.get(0).getTitle());
    }
}
