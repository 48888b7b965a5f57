/*
 * Runs one authenticated HTTP request to the subscriptions endpoint off the UI thread and hands
 * the outcome to a listener. doInBackground builds the URL, sends Basic credentials and stores the
 * status code and a text result in fields. onPostExecute then reads those fields and passes them
 * to the listener from setListener, which must be set before the task completes.
 */
package com.norrilin.acuantimagepreparation.service;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Formatter;

@Deprecated
public class ConnectInitializationWS extends AsyncTask {
    private String username;
    private String password;
    private String subscription;
    private String baseUrl;
    /**
     * The %s is replaced by baseUrl, so base B gives B/AssureIDService/subscriptions.
     */
    private String credentialDetailsUrl = "%s/AssureIDService/subscriptions";
    private NetworkListener _listener;

    private String responseText = null;
    /**
     * Stays -1 when no status was read, e.g. the URL or connection fails before getResponseCode.
     */
    private int responseCode = -1;
    /**
     * Milliseconds, applied to both the connect and read timeouts.
     */
    private final int WEBSERVICES_TIMEOUT = 60000;

    @Deprecated
    public ConnectInitializationWS(String _Username, String _Password, String _Subscription, String _BaseUrl)
    {
        username = _Username;
        password = _Password;
        subscription = _Subscription;
        baseUrl = _BaseUrl;
    }

    @Deprecated
    public ConnectInitializationWS(String _Username, String _Password, String _BaseUrl)
    {
        username = _Username;
        password = _Password;
        baseUrl = _BaseUrl;
    }

    @Deprecated
    public void setListener(NetworkListener listener) {
        _listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        StringBuffer response=null;
        try {
            //assemble url
            Formatter _detailsFormat = new Formatter();
            String licenseDetailsUrlString = _detailsFormat.format(credentialDetailsUrl, baseUrl).toString();

            //setup credentials
            String userKey = username + ":" + password;
            // NO_WRAP keeps the encoded value on one line so the header carries no line breaks.
            String encoded = Base64.encodeToString(userKey.getBytes(), Base64.NO_WRAP);
            String auth = "Basic " + encoded;

            URL connectionurl = new URL(licenseDetailsUrlString);
            HttpURLConnection conn = (HttpURLConnection) connectionurl.openConnection();
            try {
                conn.setRequestProperty("Authorization", auth);
                conn.setRequestProperty("Accept", "application/json");
                conn.addRequestProperty("Cache-Control", "no-cache");
                conn.addRequestProperty("Cache-Control", "max-age=0");
                conn.setUseCaches(false);
                conn.setReadTimeout(WEBSERVICES_TIMEOUT);
                conn.setConnectTimeout(WEBSERVICES_TIMEOUT);

                // This call sends the request; a failure jumps to the catch below.
                responseCode = conn.getResponseCode();

                // For any non-200 status the status message is what reaches the listener.
                responseText = conn.getResponseMessage();

                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    response = new StringBuffer();

                    String output;
                    while ((output = br.readLine()) != null) {
                        // readLine strips line endings, so lines are joined with no separator.
                        response.append(output);
                    }
                    br.close();
                    responseText = response.toString();
                }
            }
            finally
            {
                // Runs even when reading the body throws.
                conn.disconnect();
            }
        } catch (Exception ex) {
            // On failure responseCode keeps its last value, -1 if no status was read.
            responseText = ex.getMessage();
        }
        // The outcome travels through the fields, not this return value.
        return null;
    }

    @Override
    protected void onPostExecute(Object obj)
    {
        super.onPostExecute(obj);
        // Runs on the UI thread and needs a non-null listener.
        _listener.networkRequestCompleted(responseText, responseCode);
    }
}
