package de.torsazo.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import de.torsazo.R;
import de.torsazo.beans.LtoHtml;
import de.torsazo.db.dao.DocumentDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches every page of an article, merges them into one LtoHtml and stores it. Any failure aborts
 * the whole import.
 */
public class UrlLoaderTask extends AsyncTask<String, Void, Void> {

    private Context _context;
    private ProgressDialog _progressBar;
    private Throwable _error;
    private int _pageCount;
    /**
     * Starts at 1 for page one and grows by one after each further fetched page.
     */
    private Integer _fileCount = 1;

    public UrlLoaderTask(int count, Context context) {
        _context = context;
        _pageCount = count;
    }

    @Override
    protected Void doInBackground(String... urls) {

        DocumentDao dao = null;
        try {

            dao = new DocumentDao(_context);
            String url = urls[0];

            // A URL ending in a page number is cut back to the article base. For example,
            // ".../artikel/2/" becomes ".../artikel/", and page 3 is then fetched as
            // ".../artikel/3".
            if (url.matches("^.+/[0-9]+/$")) {
                url = url.substring(0, url.substring(0, url.length() - 1).lastIndexOf("/") + 1);
            }

            LtoHtmlParser parser = LtoHtmlParser.getInstance();
            List<String> pages = new ArrayList<String>();

            // Delete true strips pagination boxes from page one.
            LtoHtml news = parser.createPageOne(HttpUtil.get(url), _context, true);
            news.setUrl(url);

            // A count of 0 or 1 fetches page one only.
            for (int i = 2; i <= _pageCount; i++) {
                pages.add(HttpUtil.get(url + i));

                // manuelles hochzählen der bearbeiteten Dokumente (Index)
                _fileCount++;
                // Fortschritt melden.
                publishProgress();

            }

            news = parser.createPageN(pages, news, _context);
            // Reached only when every page was fetched and merged.
            dao.insert(news);
            return null;

        } catch (Exception e) {
            // Kept for onPostExecute, which shows the error toast on the UI thread.
            _error = e;
        } finally {
            if (dao != null) {
                dao.close();
            }
        }
        return null;
    }

    /**
     * Erzeugt ProgrssDialog und zeigt diesen
     */
    @Override
    protected void onPreExecute() {

        // Neue ProgressBar erzeugen !
        _progressBar = new ProgressDialog(_context);
        // MAX Counter hat die Number aller seiten.
        _progressBar.setMax(_pageCount);
        // Nachricht für das ProgressDialog setzten.
        _progressBar.setMessage(_context.getString(R.string.url_loader_dialog_message));
        // Stylesetzten !
        _progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Startwert des Fortschritts setzen.
        _progressBar.setProgress(_fileCount);
        // Der ProgressDialog kann nicht abgebrochen werden !
        _progressBar.setCancelable(false);
        // Eigenes Design nutzten.
        _progressBar.setProgressDrawable(_context.getResources().getDrawable(R.drawable.progressbar));
        // Dialog anzeigen !
        _progressBar.show();
    }

    /**
     * Beendet das ProgressDialog und entfernt es !
     */
    @Override
    protected void onPostExecute(Void result) {
        _progressBar.dismiss();
        if (_error != null) {
            Toast.makeText(_context, _context.getString(R.string.parse_error), Toast.LENGTH_LONG)
                    .show();
        } else {

            Toast.makeText(_context, _context.getString(R.string.db_insert_news),
                    Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        _progressBar.setProgress(_fileCount);
    }
}
