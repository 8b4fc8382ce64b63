// Small working replacement for the ScrollGalleryView library (com.veinhorn.scrollgalleryview),
// which is not available here. Holds the gallery options (thumbnail size, zoom flag).
package com.veinhorn.scrollgalleryview.builder;

import androidx.fragment.app.FragmentManager;

public class GallerySettings {

    private final FragmentManager mFragmentManager;
    private final int mThumbnailSize;
    private final boolean mZoomEnabled;

    private GallerySettings(Builder builder) {
        mFragmentManager = builder.mFragmentManager;
        mThumbnailSize = builder.mThumbnailSize;
        mZoomEnabled = builder.mZoomEnabled;
    }

    public static Builder from(FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    public FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public int getThumbnailSize() {
        return mThumbnailSize;
    }

    public boolean isZoomEnabled() {
        return mZoomEnabled;
    }

    public static class Builder {

        private final FragmentManager mFragmentManager;
        private int mThumbnailSize = 100;
        private boolean mZoomEnabled;

        private Builder(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public Builder thumbnailSize(int size) {
            mThumbnailSize = size;
            return this;
        }

        public Builder enableZoom(boolean enabled) {
            mZoomEnabled = enabled;
            return this;
        }

        public GallerySettings build() {
            return new GallerySettings(this);
        }
    }
}
