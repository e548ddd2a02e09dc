// Stand-in for Play services' WebImage: an image's URL and size.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {

    private final Uri mUrl;
    private final int mWidth;
    private final int mHeight;

    public WebImage(Uri url) {
        this(url, 0, 0);
    }

    public WebImage(Uri url, int width, int height) {
        // Accepts a null URL or negative size, unlike Play services, which throws
        // IllegalArgumentException.
        mUrl = url;
        mWidth = width;
        mHeight = height;
    }

    public Uri getUrl() {
        return mUrl;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
