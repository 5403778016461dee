package com.nordelin.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class Views {

    /**
     * Whether the activity's window is hardware accelerated, as video on a hardware layer needs:
     * by its window's flags, or by the manifest before the window is added.
     */
    public static boolean hasHardwareAcceleration(Activity activity) {
        // The window flag comes first, as it reflects flags set on the window at run time.
        if ((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0) {
            return true;
        }
        // Otherwise the activity's manifest setting decides, which covers a window whose flag is
        // not yet set.
        try {
            return (activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags
                    & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // An activity unknown to the package manager counts as not accelerated.
            return false;
        }
    }

    public static void removeFromParent(View view) {
        // Does nothing for null, for a detached view, or for a parent that is not a ViewGroup.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Shows an image of the app's assets in the view.
     *
     * @throws IOException when the asset cannot be read
     */
    public static void setImageFromAssets(Context context, ImageView imageView, String fileName) throws IOException {
        InputStream stream = context.getAssets().open(fileName);
        // The stream is closed even when decoding throws; an undecodable file leaves the view with
        // a null bitmap.
        try {
            imageView.setImageBitmap(BitmapFactory.decodeStream(stream));
        } finally {
            stream.close();
        }
    }
}
