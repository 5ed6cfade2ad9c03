/*
 * Lists articles saved through DocumentDao and opens a tapped one in LtoWebView as the "ltoHtml"
 * extra, together with the web address LtoWebView passed in, so going back there resumes that
 * page. onResume reloads the list each time the screen shows, and deleteNews removes an entry by
 * its stored web address.
 */
package de.torsazo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.torsazo.R;
import de.torsazo.adapter.NewsListAdapter;
import de.torsazo.beans.LtoHtml;
import de.torsazo.db.dao.DocumentDao;

public class NewsList extends Activity {
	private DocumentDao _documentDao;
	private NewsListAdapter _adapter;
	private ListView  _list;
	private String _url;
	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);
		
		Bundle extra = getIntent().getExtras();

		if (extra != null) {
			// The web address LtoWebView was showing; it is returned with each opened article and
			// by back.
			_url = extra.getString("url");
		}
		
		_documentDao = new DocumentDao(this);
		
		_adapter = new NewsListAdapter(this,  _documentDao.select());
		_list = (ListView) this.findViewById(R.id.newsList);
		_list.setAdapter(_adapter);
		_list.setEmptyView(this.findViewById(R.id.emptyListText));
		_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				LtoHtml ltoHtml = (LtoHtml) adapterView.getItemAtPosition(pos);
				Intent showDetailNews = new Intent(NewsList.this, LtoWebView.class);
				showDetailNews.putExtra("ltoHtml", ltoHtml);
				showDetailNews.putExtra("url", _url);
				startActivity(showDetailNews);
			}
		});
		
		
	}
	
	@Override
	public void onResume() {	    
	    super.onResume();
	    
	        // Reloads from the database on every resume, so articles saved in LtoWebView since
	        // creation appear.
	        _adapter.update(_documentDao.select());
	        _adapter.notifyDataSetChanged();
	}
	
	public void deleteNews(View view) {
		// The tapped view's tag is cast to LtoHtml; deletion in the database and in the adapter
		// both use it.
		LtoHtml ltoHtml = (LtoHtml) view.getTag();
		_documentDao.delete(ltoHtml.getUrl());
		_adapter.remove(ltoHtml);
		_adapter.notifyDataSetChanged();
		Toast.makeText(this, getString(R.string.news_delete_message), Toast.LENGTH_LONG).show();
	}

	public void back(View v) {
		Intent showWebView = new Intent(this, LtoWebView.class);
		showWebView.putExtra("url", _url);
		startActivity(showWebView);
		// Opens a new LtoWebView at the stored address and closes this list instead of returning
		// to the earlier instance.
		finish();
	}

}
