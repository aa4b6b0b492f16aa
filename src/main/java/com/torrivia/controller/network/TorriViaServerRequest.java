package com.torrivia.controller.network;

import android.net.Uri;
import android.util.Log;

import com.torrivia.controller.exception.TorriViaException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.json.JSONObject;

/**
 * Base for API calls. Callers must set the method and call setRequestBody before startRequest, or
 * a null body makes the request fail.
 */
public abstract class TorriViaServerRequest {

    private static final String TAG = TorriViaServerRequest.class.getSimpleName();
    protected static final int TIMEOUT_MILLIS = 30000;

    protected HttpsURLConnection httpsConnection  = null;
    protected BufferedReader reader = null;
    protected Uri requestURI = null;
    protected String requestBodyParam = null;
    protected String method;
    protected JSONObject serverResponse = null;

    public abstract Uri constructCorrectUri();

    public abstract void setMethod(String method);

    public abstract void setRequestBody();


    /**
     * Function for Posting requests to the server and handling response.
     * @return the response from the server
     * @throws TorriViaException in case of a connection error or an empty or invalid response.
     */
    public JSONObject startRequest() throws TorriViaException {

        HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

        DefaultHttpClient client = new DefaultHttpClient();

        SchemeRegistry registry = new SchemeRegistry();
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
        registry.register(new Scheme("https", socketFactory, 443));
        SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
        new DefaultHttpClient(mgr, client.getParams());

        // Set verifier
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

        this.requestURI = constructCorrectUri();


        try {
            //Creating the connection object to server and setting all the needed parameters
            httpsConnection = (HttpsURLConnection) new URL(requestURI.toString()).openConnection();
            httpsConnection.setRequestMethod(method);
            //Setting the header parameters
            httpsConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // If setRequestBody was not called, this is null and the NullPointerException ends as
            // TorriViaException.
            String contentLength = Integer.toString(requestBodyParam.getBytes().length);
            httpsConnection.setRequestProperty("Content-Length", contentLength);
            httpsConnection.setConnectTimeout(TIMEOUT_MILLIS);
            httpsConnection.setDoOutput(true);
            httpsConnection.setUseCaches(false);

            //convert body parameters to bytes array
            byte[] outputInBytes = requestBodyParam.getBytes("UTF-8");
            //write the output
            OutputStream os = new BufferedOutputStream(httpsConnection.getOutputStream());
            os.write(outputInBytes);
            os.close();

            //Sending the request to server
            httpsConnection.connect();

            //Getting the resulting input stream
            InputStream inputStream = new BufferedInputStream(httpsConnection.getInputStream());
            StringBuffer buffer = new StringBuffer();
            // BufferedInputStream is never null, so this branch cannot run. An empty body is
            // handled further down.
            if (inputStream == null) {
                // Nothing to do.
                serverResponse = null;
                throw new TorriViaException();
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            //Reading the stream line by line and storing it to the buffer.
            while ((line = reader.readLine()) != null) {
                // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                // But it does make debugging a *lot* easier if you print out the completed
                // buffer for debugging.
                buffer.append(line + "\n");
            }

            // An empty response throws here. Non-JSON text throws from the JSONObject constructor,
            // and both end as TorriViaException.
            if (buffer.length() == 0) {
                // Stream was empty.  No point in parsing.
                serverResponse = null;
                throw new TorriViaException();
            }

            //Creating the json object of the resulting string
            serverResponse = new JSONObject(buffer.toString());

        } catch (Exception e ){
            Log.e(TAG, "Login request error:" + e.getMessage());
            throw new TorriViaException();

        }
        finally {
            //Closing all connections.
            if (httpsConnection != null) {
                httpsConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.e(TAG, "Error closing stream", e);
                }
            }
        }

        //Returning the response of the server
        return serverResponse;
    }
}
