/*
 * Downloads an image from the URL given as the first parameter on a background thread and caches
 * it in the app cache directory under a name made by Utils.sha1 from that URL. On later runs the
 * cached file is reused with no network access. Before caching, the image is downscaled to suit
 * the device dimensions. The result is then decoded on the UI thread and set on the ImageView. On
 * any failure the cache file is removed, null is returned and the view is left unchanged.
 */
package com.nordelin.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.nordelin.ads.ErrorCode;
import com.nordelin.common.util.DeviceUtils;
import com.nordelin.common.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpGetImageViewBitmapTask extends AsyncTask<String, Void, File> {


    private ImageView mImageView;
    private Context mContext;

	public HttpGetImageViewBitmapTask(Context context, ImageView imageView) {
		this.mContext = context;
		this.mImageView = imageView;
	}
	
	@Override
	protected void onPostExecute(File cache) {
		if (cache == null) {
			return;
		}
		// The file was already downscaled when it was written, so it is decoded here at its stored
		// size.
		Bitmap bitmap = BitmapFactory.decodeFile(cache.getAbsolutePath());
		mImageView.setImageBitmap(bitmap);
    }

    @Override
    protected File doInBackground(String... params) {
    	File cache = null;
    	InputStream is = null;
    	OutputStream output = null;
    	try {
    		// search cached image file, if returning file path is null, that mean resource is not cached.
			cache = new File(mContext.getCacheDir(), Utils.sha1(params[0]));
			// An existing cache file is returned as is, so a changed image at the same URL is not
			// fetched again.
			if (!cache.exists()) {
				URL url = new URL(params[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				is = new BufferedInputStream(url.openStream(), 8192);
				
				if (is == null) {
					Log.d("Unable to create InputStream for url:" +  params[0]);
					cache = null;
				} else {
					
					// Parse device dimensions, and downscale bitmap size for reducing memory consumption
					Point p = DeviceUtils.getDeviceDimensions(mContext);
					BitmapFactory.Options meta = new BitmapFactory.Options();
					// Decoding only the bounds reads the width and height without allocating any
					// pixels.
					meta.inJustDecodeBounds = true;
					// Marked so that the image is read again after its bounds are decoded.
					is.mark(Integer.MAX_VALUE);
					BitmapFactory.decodeStream(is, null, meta);
					// This rewinds to the mark, so the second decode reads the stream from its
					// first byte.
					is.reset();
					float imageScaleWidth = (float)meta.outWidth / p.x;
					float imageScaleHeight = (float)meta.outHeight / p.y;
					Log.w(" " + imageScaleWidth + " " + imageScaleHeight);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Sampling applies only when both ratios exceed 2. The sample size is then the
					// largest power of two not above the smaller ratio. For example, ratios 5.3
					// and 4.6 floor to 4, the loop sets 2 and then 4, and it stops before 8.
					if (imageScaleWidth > 2 && imageScaleHeight > 2) {
						float imageScale = imageScaleWidth > imageScaleHeight ? imageScaleHeight : imageScaleWidth;
						for(int i = 2; i <= (int)Math.floor(imageScale); i *= 2){
							options.inSampleSize = i;
						}
					}
					Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
					// Cache image file
					output = new FileOutputStream(cache);
					// The format follows the MIME type guessed from the URL's extension: JPEG at
					// quality 82 for image/jpeg, and lossless PNG otherwise.
					String ext = MimeTypeMap.getFileExtensionFromUrl(params[0]);
					if (ext != null ) {
						String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
						if ("image/jpeg".equals(mimeType)) {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output);
						} else {
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
						}					
					}
					output.close();
					is.close();
				}
			}
			return cache;
		} catch (Exception e) {
			// Any failure is logged as NETWORK_ERROR, including failures in decoding and in
			// writing the file.
			Log.e(ErrorCode.NETWORK_ERROR, e);
			// A file left by content that did not decode would be taken for the image next time.
			try {
				if (output != null) output.close();
				if (is != null) is.close();
			} catch (Exception ignore) {
			}
			if (cache != null) cache.delete();
		}   		
		return null;
    }
}
