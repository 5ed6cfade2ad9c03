package de.torsazo.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Shares one HttpClient across all calls to get. It is built on the first request, not when the
 * class loads.
 */
public class HttpUtil {

    private static HttpClient _client;

    /**
     * Ein einzelner Http Client mit Multithreading für den Aufruf von <code>get(String url)</code>.
     * 
     * @return Gibt einen Multithreading Http Client zurück.
     */
    private synchronized static HttpClient getThreadSafeClient() {
        // Static synchronized, so the null check and the assignment run under the class lock.
        // return single instance if exist.
        if (_client != null) {
            return _client;
        }
        // This first client only supplies default parameters and the scheme registry. It is
        // replaced below and never executes a request.
        _client = new DefaultHttpClient();
        ClientConnectionManager manager = _client.getConnectionManager();
        HttpParams params = _client.getParams();
        // Limits the connect step and each wait for data to 5000 ms.
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 5000);
        _client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
                manager.getSchemeRegistry()), params);
        return _client;
    }

    /**
     * Führt einen HttpGet-Request aus und gibt das Ergebnis als String zurück.
     * 
     * @param url Adresse der abzufragenden Ressource.
     * @return Das Ergebnis des HttpGet-Request.
     * @throws IOException Tritt die Exception auf wenn das Ergebnis so nicht
     *            weiterverarbeitet werden kann.
     */
    public static String get(String url) throws IOException {
        HttpGet request = new HttpGet(url);
        HttpResponse response = getThreadSafeClient().execute(request);
        // Check if server response is valid
        int status = response.getStatusLine().getStatusCode();
        // Any status other than 200 throws, including other 2xx codes. The caller can read the
        // status from the HttpResponseException.
        if (status != HttpStatus.SC_OK) {
            // Reading the body to its end gives the connection back to the pool.
            EntityUtils.consume(response.getEntity());
            throw new HttpResponseException(status, "Statuscode != 200 -> " + status + " url : "
                    + url);
        }
        // return result as String.
        return EntityUtils.toString(response.getEntity());
    }
}
