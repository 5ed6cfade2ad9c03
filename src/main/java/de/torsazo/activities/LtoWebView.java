/*
 * Hosts the app's WebView, which shows site pages from the network or a saved article handed in by
 * NewsList. onCreate picks the start URL from intent extras (a plain "url" or the userdata of a
 * push payload), sets up the WebView through makeWebView, and then restores saved state or loads
 * the page. The WebViewClient keeps _displayedUrl in step with navigation and sends off-site links
 * to a dialog. After each load it passes the page HTML to ParseHTMLJavaScriptInterface, whose
 * parse sets _articleID, and that id decides whether the save button shows and what store fetches
 * and writes through DocumentDao. A connectivity receiver and a looping animation thread change
 * fields that the UI callbacks also read.
 */
package de.torsazo.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pushwoosh.Pushwoosh;

import de.torsazo.R;
import de.torsazo.beans.LtoHtml;
import de.torsazo.db.dao.DocumentDao;
import de.torsazo.dialogs.ExternLinkDialog;
import de.torsazo.dialogs.NoInternetDialog;
import de.torsazo.util.LtoXmlParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class LtoWebView extends Activity {
	private static final String TAG 		= LtoWebView.class.getName();

	private static final String URL			= "https://www.lto.de/";
	
	public static final String LTO_MOBIL_HOST	= "https://www.lto.de";
	private static final String SCHEME = "https";
	public static final String LTO_MOBIL_NEWS	= SCHEME + "://" + "www.lto.de/recht/";
	
	private static final String URL_JOBS        = "https://www.lto.de/karriere/stellenmarkt";
	private static final String URL_NEWSTICKER  = LTO_MOBIL_NEWS + "newsticker/";
	
	// Parameter, um Social Media Bar auf der mobilen Seite zu verstecken
	private static final String DELETE_SOCIALMEDIA = "javascript:document.getElementsByClassName('socialmedialinks')[0].style.display = 'none'; ";
	private static final String PADDING = "javascript:document.getElementsByClassName('footer')[0].style.padding = '0 0 50px 10px';";
	
	/**
	 * Section names that isURLRubrik compares with the end of a URL.
	 */
	public static final String[] LTO_RUBRIKEN = { "nachrichten", "hintergruende", "job-karriere", "studium-referendariat", "feuilleton", "presseschau", "quiz", "themen", "autoren" };

	/**
	 * Address of the page shown last. onPageStarted, the navigation buttons and backAction set it,
	 * and it survives recreation through onSaveInstanceState. share, store and showNews read it.
	 */
	private String 					_displayedUrl		= URL;
	private boolean							_isArticalStorable 	= false;
	/**
	 * Raw innerHTML of the last parsed page, written by parse on the WebView's JavaScript thread.
	 */
	private String 							_actualArticle		= null;										
	
	/**
	 * Written only by ConnectionBroadcastReceiver and false until the receiver has run once; link
	 * handling and the error page text branch on it.
	 */
	private boolean 						_isInternetAvailable;
	/**
	 * True while a stored article is shown, so backAction reloads _displayedUrl instead of going
	 * to the start page.
	 */
	private boolean 						_isArticleDb		= false;
	/**
	 * Article id read from the page by parse. The save button shows only for values above 0, and
	 * store does nothing while it is -1.
	 */
	private int 								_articleID			= -1;
	
	private DocumentDao   												_documentDao;
	private WebView 													webView;
	private ConnectionBroadcastReceiver                 _connectionBroadcastReceiver;
	private ExternLinkDialog                            _externLinkDialog;
	private ProgressBar                                 progressBar;
	private TextView                                    progressbarText;
    
    
	//Class that sets the margin of our loading bar. 
	private RelativeLayout.LayoutParams 		params;
	
	//Our loading bar
	private ImageView				progressImage;
	
	//Layout of the progress bar
	private RelativeLayout progressLayout;
	
	//Handler that drives animation using a new thread. 
	private Handler 				mHandler;
	
	//Class that encapsulates a running thread
	private Thread 				loadingThread;
	
	//Width of loading bar
	private int 					progressBarWidth = 200; 
	
	//Current position of progress bar. 
	private volatile int 			progressBarX = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		LtoHtml ltoHtml = null;
		
		// Registers for push messages at every creation; a tapped push arrives back here as the
		// PUSH_RECEIVE_EVENT extra handled below.
		Pushwoosh.getInstance().registerForPushNotifications();
		
		_documentDao = new DocumentDao(this);
		
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
		    ltoHtml = extra.getParcelable("ltoHtml");
		    
		    String tempUrl = extra.getString("url");
		    // Only a string matching the web URL pattern replaces the default start page; anything
		    // else is ignored.
		    if (tempUrl != null && Patterns.WEB_URL.matcher(tempUrl).matches()) {
		        _displayedUrl = tempUrl;
		    }
		    
		    // The push payload is JSON whose "userdata" object must have "url" and may have
		    // "domain"; an empty "url" leaves the start URL as it is.
		    String message = extra.getString("PUSH_RECEIVE_EVENT");
            if (message != null) {
                try {
                    JSONObject json = new JSONObject(message);
                    JSONObject userdata = json.getJSONObject("userdata");
                    if(userdata != null) {
                        String url = userdata.getString("url");
                        if (!url.equals("")) {
                            String domain = LTO_MOBIL_HOST;
                            if (userdata.has("domain")) {
                                String domainName = userdata.getString("domain");
                                if (!domainName.equals("")) {
                                    domain = "https://" + domainName;
                                }
                            }
                           
                            // URL zusammensetzen
                            if (domain.endsWith("/")) {
                                domain = domain.substring(0, domain.length() - 1);
                            }
                            if (!url.startsWith("/")) {
                                url = "/" + url;
                            }
                            url = domain + url;
                            // The joined address must still match the URL pattern, or the earlier
                            // start URL stays.
                            if (Patterns.WEB_URL.matcher(url).matches()) {
                                _displayedUrl = url;
                            }
                        }
                    }
                    
                } catch (JSONException e) {
                }
            }
		}
		
		// Ueberpruefen, ob Internetverbindung besteht
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        _connectionBroadcastReceiver = new ConnectionBroadcastReceiver();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(_connectionBroadcastReceiver, intentFilter);
 
		
		progressBar = (ProgressBar) this.findViewById(R.id.progessbar);
        progressbarText = (TextView) this.findViewById(R.id.progessbar_text);

        _externLinkDialog = new ExternLinkDialog(this);

        // makeWebView has to run first, because hideProgressbar and the loads below use webView.
        makeWebView();
        hideProgressbar();
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            // The saved "displayUrl" replaces any URL taken from the extras, so a recreated
            // activity keeps showing where the user was.
            _displayedUrl = savedInstanceState.getString("displayUrl");
            hideProgressbar();
        }   
		// Wenn wir von der Datenbank kommen, dann Artikel laden, ansonsten halt Feed
        else {
    		if (ltoHtml != null) {
    			// The article HTML loads with the asset folder as base, so relative links resolve
    			// to bundled files, and its own web URL is recorded as the history URL.
    			webView.loadDataWithBaseURL("file:///android_asset/html/", ltoHtml.getHtml(),"text/html", "UTF-8", ltoHtml.getUrl());
    			_isArticleDb = true;
    		} else {
    			try {
    				URI uri = new URI(_displayedUrl);
    				String host = uri.getHost();
    				// Only an address that begins with the host constant and whose host is the
    				// site's own host is loaded; anything else, such as a push payload naming
    				// another domain, shows a blank page.
    				if (_displayedUrl.startsWith(LTO_MOBIL_HOST) && host.equals("www.lto.de") && URLUtil.isValidUrl(_displayedUrl) && Patterns.WEB_URL.matcher(_displayedUrl).matches()) {
    					webView.loadUrl(_displayedUrl);
    				} else {
    					webView.loadUrl("about:blank");
    				}
    			} catch (URISyntaxException e) {
    				// An unparsable address leaves the WebView without content.
    				e.printStackTrace();
    			}
    		}
        }
	
	    
		progressLayout = (RelativeLayout) 	findViewById( R.id.rl1 );
		
		progressImage = new ImageView(this);  
		progressImage.setBackgroundColor( Color.RED );
		
		// The red bar is 200 px wide and 8 px high and starts 200 px from the left edge.
		params = new RelativeLayout.LayoutParams(progressBarWidth, 8);
		params.leftMargin = progressBarWidth;
		params.topMargin = 0;
		progressImage.setLayoutParams(params);
		progressLayout.addView(progressImage);

		// Runs on the main looper so layout changes happen on the UI thread; each message from the
		// animation thread carries a new left margin as an Integer.
		mHandler = new Handler( Looper.getMainLooper() ) {
			public void handleMessage( Message msg ) {
				  progressLayout = (RelativeLayout) findViewById( R.id.rl1 );
				  ( ( RelativeLayout.LayoutParams ) progressImage.getLayoutParams() ).leftMargin = ( Integer ) msg.obj;
				  progressImage.setLayoutParams( params );
				  progressLayout.updateViewLayout( progressImage, params );
				  }
		};
	}
	
	/**
     *  Funktion um die Browserview zu lesen
     */
    public void makeWebView() {
        webView = (WebView) this.findViewById(R.id.webview);
        // Scroll Bars als Overlay ausserhalb des Inhalts
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Enable javaScript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Pages are always fetched from the network, never from the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // User-Agent bereinigen und Appname anhaengen
        String userAgentString = webSettings.getUserAgentString();
        // For example "(Linux; Android 4.4; X) Mobile Y" loses "Mobile", then "Android 4.4;", has
        // its double spaces collapsed and becomes "(Linux; X) Y ltoapp".
        userAgentString = userAgentString.replaceAll("Mobile", "");
        // Android-Version aus dem User-Agent entfernen
        userAgentString = userAgentString.replaceAll("Android [0-9\\.]+;", "");
        userAgentString = userAgentString.replaceAll(" +", " ");
        userAgentString = userAgentString + " ltoapp";
        userAgentString = userAgentString.trim();
        webSettings.setUserAgentString(userAgentString);
        // Page scripts reach this object as window.HtmlParser; onPageFinished uses it to hand back
        // each page's HTML.
        webView.addJavascriptInterface(new ParseHTMLJavaScriptInterface(this), "HtmlParser");
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not handled in the WebView but handed to whatever app opens the
                // URL.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        // Bei neuer URL nochmal pruefen
        webView.setWebViewClient(new WebViewClient() {
            
            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler,
                    final String host, final String realm) {
                // Fixed Basic credentials are given only to the two site hosts; other hosts get
                // the default WebViewClient handling.
                if ("www.lto.de".equals(host) || "jobs.lto.de".equals(host)) {
                    handler.proceed("HTTP_AUTH_USER", "HTTP_AUTH_PASSWORD");
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
     
                // Links to the site's hosts, other than the one exact no-mobile address, return
                // false so the WebView loads them itself.
                if (!"http://www.lto.de/?noMobile=1".equals(url)
                        && (LTO_MOBIL_HOST.equals(host)
                                || "jobs.lto.de".equals(host)
                                || "www.lto.de".equals(host))) {
                    showProgessbar();
                    return false;
                }
     
                // Pruefen, ob Internetverbindung besteht
                if (_isInternetAvailable) {
                    _externLinkDialog.setUrl(url);
                    _externLinkDialog.show();
                } else {
                    NoInternetDialog noInternetDialog = new NoInternetDialog(LtoWebView.this);
                    noInternetDialog.show();
                }
                return true;
            }
            
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Asset pages (error page, stored article) keep _displayedUrl on the last web
                // address, so back, share and store still use it.
                if (!url.startsWith("file://")) {
                    _displayedUrl = url;
                }
                // The save button stays hidden during a load until parse has checked the new page
                // for an article id.
                showFavoriteBtnIfNecessary(true);
                super.onPageStarted(view, url, favicon);
                startProcessBar();
            }
            
            public void onPageFinished(WebView view, String url) {
                // Fehlerseiten ersetzen
                if (url.startsWith("file://")) {
                    if (!_isInternetAvailable) {
                        webView.loadUrl("javascript:document.getElementById('ttd').innerHTML='<h2>" + getString(R.string.stautsNoConnection) + "</h2>';");
                    } else {
                        webView.loadUrl("javascript:document.getElementById('ttd').innerHTML='<h2>" + getString(R.string.status4xx) + "</h2>';");
                    }
                }  else {
                   // Real pages send their HTML to parse, which sets _articleID and then decides
                   // about the save button.
                   webView.loadUrl("javascript:window.HtmlParser.parse (document.getElementsByTagName('html')[0].innerHTML);");

                }
                
                hideProgressbar();
                stopProcessBar();
                super.onPageFinished(view, url);
            };
            
            /**
             * Bei einem Fehler die Fehlerseite anzeigen
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {     
                // Any load error replaces the page with the asset error page, whose onPageFinished
                // then fills in the message.
                webView.loadUrl("file:///android_asset/html/fehler.html");
            }
        });
    }
	
	private class ConnectionBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as connected.
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			LtoWebView.this._isInternetAvailable = !noConnectivity;
		}	
	}
	
	/**
     * Eigene Klasse für den Zugriff in JS
     */
    private class ParseHTMLJavaScriptInterface {
        private Context _ctx;
        
        ParseHTMLJavaScriptInterface(Context ctx) {
            _ctx = ctx;
            
        }
        
        /**
         * Called from page JavaScript, on a thread of the WebView's own, so the save button is
         * changed on the UI thread. The id is reset to -1 first, so pages without an article id
         * hide the save button.
         */
        @JavascriptInterface
        public void parse(String html) {
            _articleID = -1;
            try {
                
                _actualArticle = html; // Zwischenspeichern
                // Takes the text between the first '>' after the id="articleId" marker and the
                // next "</span>"; for instance `<span id="articleId"> 123 </span>` gives "123" and
                // id 123. Text that is not a number leaves -1.
                int index = html.indexOf("id=\"articleId\"");
                if (index != -1) {
                    // Moves past the marker's first character only, so the search for '>' starts
                    // inside the marker. With no closing tag, end is -1, substring throws and the
                    // outer catch keeps the id at -1.
                    index += 1;
                    int start = html.indexOf(">", index) + 1;
                    int end = html.indexOf("</span>", start);
                    String aid = html.substring(start, end).trim();
                    try {
                        _articleID = Integer.parseInt(aid);
                    } catch (Exception e) {}
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    showFavoriteBtnIfNecessary(false);
                }
            });
        }
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
    
	public void back(View view) {
		backAction();
	}
	
	/**
	 * Back has three cases: step back in history, leave a stored article for the last web page, or
	 * go to the start page, with a toast if already there.
	 */
	private void backAction() {
		if(webView.canGoBack()) {
		    showProgessbar();
    		
    		// Im vorherigen Eintrag nachsehen und die URL setzen, sonst ist die URL die vom Artikel des vorherigen Links
    		WebBackForwardList copyBackForwardList = webView.copyBackForwardList();
    		// The previous history entry is read before goBack, so _displayedUrl names the page
    		// being returned to and not the article that was left.
    		_displayedUrl = copyBackForwardList.getItemAtIndex(copyBackForwardList.getCurrentIndex() - 1).getUrl();
    		
			webView.goBack();
			hideFavoriteBtn();
		
		// Wenn der Artikel aus der Datenbank kommt, die zuletzt angezeigte URL laden
		} else if (_isArticleDb) {
			// The stored article was loaded as data, so the last web address is loaded again and
			// the flag is cleared.
			webView.loadUrl(url(_displayedUrl));
			_isArticleDb = false;
		} else {
		    if(!_displayedUrl.equals(URL)) {
		        webView.loadUrl(url(URL));
		    } else {
		        Toast.makeText(this, "Sie befinden sich auf der Startseite.", Toast.LENGTH_SHORT).show();
		    }
		}
	}
	
	/**
	 * Speichern-Button ein- oder ausblenden
	 */
	private void showFavoriteBtnIfNecessary(boolean hide) {
        ImageButton favorite = (ImageButton) findViewById(R.id.favorite);
        // A true hide argument always hides; the button shows only when hide is false and a
        // positive article id was found.
        if (_articleID > 0 && !hide) {
            try {
                favorite.setVisibility(View.VISIBLE);
            } catch (Exception e) {}
            try {
                favorite.bringToFront();
            } catch (Exception e) {}
            try {
                favorite.requestLayout();
            } catch (Exception e) {}
        } else {
            try {
                favorite.setVisibility(View.GONE);
            } catch (Exception e) {}
        }
    }

	private boolean isURLRubrik(String url) {
		// One trailing slash is dropped, so ".../nachrichten/" and ".../nachrichten" both end with
		// "nachrichten" and return true.
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		for (int i = 0; i < LTO_RUBRIKEN.length; i++) {
			if (url.endsWith(LTO_RUBRIKEN[i])) {
				return true;
			} 
		}
		return false;
	}

	
	
	public void home(View view) {
	    showProgessbar();
	    
	    // Each navigation button sets _displayedUrl and clears _isArticleDb before loading, so a
	    // later back does not reload a stored article.
	    _displayedUrl = URL;
	    _isArticleDb = false;
		webView.loadUrl(url(URL));
	}

	public void jobs(View view) {
	    showProgessbar();
	    
	    _displayedUrl = URL_JOBS;
	    _isArticleDb = false;
		webView.loadUrl(url(URL_JOBS));
		
		// Cookies umlesen
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.getCookie(URL_JOBS);
	}
	
	public void newsticker(View view) {
	    showProgessbar();
	    
	    _displayedUrl = URL_NEWSTICKER;
	    _isArticleDb = false;
		webView.loadUrl(url(URL_NEWSTICKER));
	}
	
	public void share(View view){
		// Swaps the mobile host for the main host in the shared link.
		String urlWithoutMobile = _displayedUrl.replace("m.lto.de", "lto.de");
		
	    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, webView.getTitle());
	    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
	        urlWithoutMobile + Html.fromHtml("<br/><br/> Sent from Legal Tribune Online"));
	    startActivity(Intent.createChooser(shareIntent, "Teilen"));        
	}
			
	public void store(View v) {
	    // Without a parsed article id nothing happens.
	    if (_articleID != -1) {
    		AsyncTask<Void, Void, String> httpGet = new AsyncTask<Void, Void, String>() {
    			@Override
    			protected String doInBackground(Void... params) {
    				// The feed item for the current article id is fetched off the UI thread;
    				// onPostExecute then runs on the UI thread.
    				String url = "https://www.lto.de/feed.xml?tx_ltorss_pi1[artikel]=" + _articleID; 
    				return getHTTPContent(url);
    			};
    			
    			@Override
    			protected void onPostExecute(String result) {
    				String html = "";
    				 try {
    				     // A failed request arrives here as an empty string. Any exception while
    				     // parsing or inserting shows the parse-error toast and stores nothing.
    				     html += result;
						LtoXmlParser ltoXmlParser = new LtoXmlParser();
						LtoHtml ltoHtml = ltoXmlParser.parse(html);
						// The stored article keeps the web address shown at save time, and
						// NewsList deletes by that address.
						ltoHtml.setUrl(_displayedUrl);
						// Template anhaengen
						ltoXmlParser.appendTemplate(ltoHtml, LtoWebView.this);
						_documentDao.insert(ltoHtml);
						Toast.makeText(LtoWebView.this, LtoWebView.this.getString(R.string.db_insert_news), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(LtoWebView.this, LtoWebView.this.getString(R.string.parse_error), Toast.LENGTH_LONG).show();
					}
    			}
    		};
    		httpGet.execute();
	    }
	}
	
	private String getHTTPContent(String url) {
		String html = "";
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			// Sends Basic auth up front instead of waiting for a challenge.
			request.setHeader("Authorization",getB64Auth("HTTP_AUTH_USER", "HTTP_AUTH_PASSWORD"));
			HttpResponse response = client.execute(request); 
			StatusLine status = response.getStatusLine();
			// Anything but 200 closes the body and throws. Every exception is swallowed, so the
			// caller gets "" and never null.
			if(status.getStatusCode()!=HttpStatus.SC_OK) {
				response.getEntity().getContent().close();
				throw new IOException(status.getReasonPhrase());
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			response.getEntity().writeTo(stream);
			// Decodes the body with the platform default charset.
			html = stream.toString();
			stream.close();
		} catch (Exception e) {}
		return html;
	}
	
	private String getB64Auth (String login, String pass) {
		String source=login+":"+pass;
		// Encodes "login:pass" without line breaks; URL_SAFE makes the encoder emit '-' and '_' in
		// place of '+' and '/'.
		return "Basic "+Base64.encodeToString(source.getBytes(),Base64.URL_SAFE|Base64.NO_WRAP);
	}
	
	private void lockScreenOrientation() {
	    // Pins the current orientation, portrait or landscape; unlockScreenOrientation hands
	    // control back to the sensor.
	    int orientation = getResources().getConfiguration().orientation;
	    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    } else {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
	}

	private void unlockScreenOrientation() {
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	/**
	 * Unter Android 2.x einen Zeitstempel als Parameter an die URL haengen
	 */
	private String url(String url) {
		// Only release strings starting with "2", such as "2.3.6", get "?timestamp=" plus the
		// current milliseconds, which makes each load a distinct URL.
		if (Build.VERSION.RELEASE.startsWith("2")) {
			url = url + "?timestamp=" + new Date().getTime();
		}
		return url;
	}
	
	public void showNews(View v) {
		Intent showNewsList = new Intent(this, NewsList.class);
		// NewsList keeps this address and passes it back when it returns here.
		showNewsList.putExtra("url", _displayedUrl);
		startActivity(showNewsList);
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate together with the WebView history.
        outState.putString("displayUrl", _displayedUrl);
        webView.saveState(outState);
    }
	
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        if ((keyCode == KeyEvent.KEYCODE_BACK)) { 
            // Only a back key with history goes to backAction; otherwise the default handling
            // runs, so the stored-article and start-page cases are reached only through the back
            // button view.
            if (webView.canGoBack()) {
            	backAction();
            	return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
	
    @Override
	protected void onDestroy() {
		unregisterReceiver(_connectionBroadcastReceiver);
		_documentDao.close();
		// Ends the animation thread, which startProcessBar started.
		if (loadingThread != null) {
			// Interrupting ends the thread's sleep, and its run method then returns.
			loadingThread.interrupt();
		}
		super.onDestroy();
	}

    private void showProgessbar() {
        // Only hides the save button.
        hideFavoriteBtn();
    }
	
	private void hideProgressbar() {
        progressBar.setVisibility(View.INVISIBLE);
        progressbarText.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.VISIBLE);
    }
	
	private void hideFavoriteBtn() {
		showFavoriteBtnIfNecessary(true);
	}
	
	/**
	 * The animation thread is created only once; later calls just move the bar back to -200 px and
	 * show it. The thread advances 3 px every 10 ms, about 300 px per second, and wraps once it
	 * passes the layout width, until onDestroy interrupts it.
	 */
	private void startProcessBar() {
		//If our loading thread was created once then reuse it, but reset the position of progress bar. 
		if ( loadingThread != null ) {
			//Place progress bar off the screen
			progressBarX = -progressBarWidth;
			//Make it visible.
			progressImage.setVisibility(View.VISIBLE);
			return;
		}
		
		//Otherwise create the animation thread
		loadingThread = 
				new Thread( new Runnable() {
					public void run() {
					while( true ) {
						// The current position goes to mHandler before the step, so each message
						// carries the value to draw now.
						mHandler.obtainMessage( 0, progressBarX ).sendToTarget();
						
						//Increment progress bar
						progressBarX += 3;
						
						//When progress bar hits the end of the screen
						if ( progressBarX > (progressLayout.getWidth()) ) {
							//Set it back a bit
							progressBarX = -progressBarWidth;
						}
						
						//Try to sleep
						try {
							Thread.sleep( 10 );
							} catch (InterruptedException e) {
							return;
							}
						}
					}
				});
		
		//Start the thread right away. 
		loadingThread.start();
		}
		
	private void stopProcessBar() {
			// Only hides the bar; the thread goes on posting positions until onDestroy.
			progressImage.setVisibility(View.GONE);
			}
}
