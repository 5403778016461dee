/*
 * Drives HttpGetImageViewBitmapTask with file URLs. fetch runs a task into a new ImageView and
 * waits for the AsyncTask to reach FINISHED before returning the view. One test checks that a
 * large image is decoded at reduced size. The other checks that bytes which do not decode leave
 * the view empty and write no cache file under the URL's SHA-1, while the same URL later holding a
 * real PNG loads.
 */
package com.nordelin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.nordelin.ads.TestHost;
import com.nordelin.common.util.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

/**
 * Images fetched into the cache dir and shown in an ImageView.
 */
public class HttpGetImageViewBitmapTaskTest extends TestHost {

    ImageView fetch(String url) {
        ImageView imageView = new ImageView(mActivity);
        HttpGetImageViewBitmapTask task = new HttpGetImageViewBitmapTask(mActivity, imageView);
        task.execute(url);
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return imageView;
    }

    @Test
    public void imageOverTwiceTheScreenIsDownscaled() throws Exception {
        File image = File.createTempFile("large", ".png");
        // A blank 1000x1200 RGB PNG, since only its size matters here.
        ImageIO.write(new BufferedImage(1000, 1200, BufferedImage.TYPE_INT_RGB), "png", image);
        ImageView imageView = fetch(image.toURI().toString());

        // the 320x470 screen: 1000x1200 is over twice both sides, and sampled at a half
        assertEquals(500, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void contentThatDoesNotDecodeIsNotCached() throws Exception {
        // the host's decoder refuses what is no image, as a device's does
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File image = File.createTempFile("image", ".png");
        Files.write(image.toPath(), "<html>not found</html>".getBytes("UTF-8"));
        String url = image.toURI().toString();
        assertNull(fetch(url).getDrawable());
        // The cache file is named by the SHA-1 of the URL, so its absence shows the undecodable
        // body was not stored.
        assertFalse(new File(mActivity.getCacheDir(), Utils.sha1(url)).exists());
        // Same file and same URL, now a real PNG; if the failure had been cached, the next fetch
        // could not show it.
        Files.copy(Paths.get("stubs/server/images/play.png"), image.toPath(), StandardCopyOption.REPLACE_EXISTING);

        assertEquals(BitmapDrawable.class, fetch(url).getDrawable().getClass());
    }
}
