/*
 * Downloads one image URL on a background thread through HttpGetTask.get, decodes it, and sets it
 * on the given SpriteImageView on the main thread.
 */
package com.nordelin.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.nordelin.ads.ErrorCode;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a sprite sheet and hands it to its SpriteImageView on the main thread.
 */
public class SpriteImageLoader extends AsyncTask<String, Void, Bitmap> {

    private final SpriteImageView mSpriteImageView;

    public SpriteImageLoader(SpriteImageView spriteImageView) {
        mSpriteImageView = spriteImageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            InputStream in = HttpGetTask.get(new URL(urls[0]));
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(ErrorCode.NETWORK_ERROR, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap, which comes from a network error, a non-2xx status or data that cannot be
        // decoded, leaves the view's current image as it was.
        if (bitmap != null) {
            mSpriteImageView.setImageBitmap(bitmap);
        }
    }
}
