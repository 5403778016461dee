package com.nordelin.ads.vast;

import android.os.AsyncTask;

import com.nordelin.ads.ErrorCode;
import com.nordelin.common.CacheService;
import com.nordelin.common.HttpGetTask;
import com.nordelin.common.Log;

import java.io.InputStream;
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
        try {
            // The URL string is the cache key, so a later lookup must pass the very same string.
            InputStream in = HttpGetTask.get(new URL(urls[0]));
            try {
                // A false from the cache is passed on as it is; the catch covers failures to
                // fetch.
                return CacheService.putToDiskCache(urls[0], in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(ErrorCode.CACHE_SERVICE_ERROR, e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Without a listener the download still runs; only the result is dropped.
        if (mListener != null) {
            mListener.onComplete(success);
        }
    }
}
