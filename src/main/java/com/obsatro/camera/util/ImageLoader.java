/*
 * Process-wide singleton that wraps one Picasso instance, built on the caller's OkHttpClient, and
 * loads images whose paths are resolved against a base URL. init must run before getInstance,
 * which otherwise returns null. Calls to init after the first are ignored, so the first context,
 * client and base URL stay in effect. The loadImage overloads vary only in placeholder, error
 * image, tag and resize-with-centerCrop options, and the cancel methods stop pending requests by
 * tag or by view.
 */
package com.obsatro.camera.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ImageLoader {
    /**
     * Written only inside synchronized init; getInstance reads it without locking.
     */
    private static ImageLoader sInstance = null;

    private String mBaseUrl;

    @NonNull
    private Picasso mPicasso;

    private ImageLoader() {
        // nothing to do
    }

    private ImageLoader(Context context, OkHttpClient client, String baseUrl) {
        buildPicasso(context, client);

        mBaseUrl = baseUrl;
    }

    /**
     * Creation happens only when no instance exists, so a second call with a different base URL
     * has no effect.
     */
    public static synchronized void init(Context context, OkHttpClient client, String baseUrl) {
        if (sInstance == null) {
            sInstance = new ImageLoader(context, client, baseUrl);
        }
    }

    public static ImageLoader getInstance() {
        return sInstance;
    }

    private void buildPicasso(Context context, OkHttpClient client) {

        OkHttpDownloader okHttpDownloader = new OkHttpDownloader(client);

        Picasso.Builder builder = new Picasso.Builder(context);
        builder.downloader(okHttpDownloader);

        mPicasso = builder.build();
    }

    public void loadImage(String imagePath, ImageView view) {
        if (mPicasso != null) {
            mPicasso.load(getImagePath(imagePath))
                    .into(view);
        }
    }

    /**
     * Resizing to width by height and then applying centerCrop fills exactly that size, cropping
     * whatever overflows the aspect ratio.
     */
    public void loadImage(String imagePath, ImageView view, int width, int height) {
        if (mPicasso != null) {
            mPicasso.load(getImagePath(imagePath))
                    .resize(width, height)
                    .centerCrop()
                    .into(view);
        }
    }

    public void loadImage(String imagePath, ImageView view, int placeholderResId) {
        if (mPicasso != null) {
            mPicasso.load(getImagePath(imagePath))
                    .placeholder(placeholderResId)
                    .into(view);
        }
    }

    public void loadImage(String imagePath, ImageView view, int placeholderResId, int width, int height) {
        if (mPicasso != null) {
            mPicasso.load(getImagePath(imagePath))
                    .placeholder(placeholderResId)
                    .resize(width, height)
                    .centerCrop()
                    .into(view);
        }
    }

    public void loadImage(String imagePath, ImageView view, Drawable placeholder) {
        if (mPicasso != null) {
            mPicasso.load(getImagePath(imagePath))
                    .placeholder(placeholder)
                    .into(view);
        }
    }

    /**
     * Only this overload tags its request, and it tags with the raw imagePath rather than the
     * resolved URL. cancelForUrl therefore has to receive that same relative path to cancel it.
     */
    public void loadImage(final String imagePath, ImageView view, Drawable placeholder, int width, int height) {
        if (mPicasso != null) {
            mPicasso.load(getImagePath(imagePath))
                    .tag(imagePath)
                    .error(placeholder)
                    .placeholder(placeholder)
                    .resize(width, height)
                    .centerCrop()
                    .into(view);
        }
    }

    public String getImagePath(String imagePath) {
        return new StringBuilder(mBaseUrl).append("/").append(imagePath).toString();
    }

    public void cancelForUrl(final String url) {
        if (mPicasso != null) {
            mPicasso.cancelTag(url);
        }
    }

    public void cancelForImageView(ImageView imageView) {
        if (mPicasso != null) {
            mPicasso.cancelRequest(imageView);
        }
    }

    /**
     * Picasso keeps only a weak reference to a Target, so the caller must hold the target until it
     * is called back.
     */
    public void loadImage(String imagePath, Target target) {
        if (mPicasso != null) {
            mPicasso.load(getImagePath(imagePath))
                    .into(target);
        }
    }

}
