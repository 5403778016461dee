package com.nordelin.ads.vast;

import android.os.AsyncTask;

import com.nordelin.ads.Const;
import com.nordelin.ads.ErrorCode;
import com.nordelin.common.CacheService;
import com.nordelin.common.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a media file into the disk cache of CacheService, keyed by its URL, and tells the
 * listener on the main thread whether it is there.
 */
public class VastVideoDownloadTask extends AsyncTask<String, Void, Boolean> {

    public interface VastVideoDownloadTaskListener {
        public void onComplete(boolean success);
    }

    private final VastVideoDownloadTaskListener mListener;

    public VastVideoDownloadTask(VastVideoDownloadTaskListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(Const.HTTP_REQUEST_TIMEOUT);
            connection.setReadTimeout(Const.HTTP_REQUEST_TIMEOUT);
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            InputStream in = connection.getInputStream();
            try {
                return CacheService.putToDiskCache(urls[0], in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(ErrorCode.CACHE_SERVICE_ERROR, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (mListener != null) {
            mListener.onComplete(success);
        }
    }
}
