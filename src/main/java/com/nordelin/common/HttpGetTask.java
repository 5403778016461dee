package com.nordelin.common;

import android.os.AsyncTask;

import com.nordelin.ads.Const;
import com.nordelin.ads.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET of one URL off the main thread. The listener, if any, gets the response body on the
 * main thread, or null when the request failed; with no listener it is a fire-and-forget ping.
 */
public class HttpGetTask extends AsyncTask<URL, Void, String> {

    public interface HttpGetTaskListener {
        public void onHttpGetTaskFinished(String response);
    }

    private final HttpGetTaskListener mListener;

    public HttpGetTask(HttpGetTaskListener listener) {
        mListener = listener;
    }

    /**
     * Opens the URL with Const.HTTP_REQUEST_TIMEOUT.
     *
     * @throws IOException when it cannot be reached or does not answer with success
     */
    public static InputStream get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Each timeout applies to connecting and to each read on its own, so a slow download can
        // take longer in total.
        connection.setConnectTimeout(Const.HTTP_REQUEST_TIMEOUT);
        connection.setReadTimeout(Const.HTTP_REQUEST_TIMEOUT);
        // Integer division picks the status class: 204 / 100 is 2 and passes, 304 / 100 is 3 and
        // throws.
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
        }
        // The caller owns the returned stream and must close it.
        return connection.getInputStream();
    }

    @Override
    protected String doInBackground(URL... urls) {
        try {
            InputStream in = get(urls[0]);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server names.
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e(ErrorCode.NETWORK_ERROR, e);
            // Any failure, a non-2xx status included, reaches the listener as null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (mListener != null) {
            mListener.onHttpGetTaskFinished(response);
        }
    }
}
