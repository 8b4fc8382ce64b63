// Small working replacement for the ScrollGalleryView library (com.veinhorn.scrollgalleryview),
// which is not available here. The gallery options; this stand-in shows no thumbnails and does not
// zoom, so it keeps none of them.
package com.veinhorn.scrollgalleryview.builder;

import androidx.fragment.app.FragmentManager;

public class GallerySettings {

    public static Builder from(FragmentManager fragmentManager) {
        return new Builder();
    }

    public static class Builder {

        public Builder thumbnailSize(int size) {
            return this;
        }

        public Builder enableZoom(boolean enabled) {
            return this;
        }

        public GallerySettings build() {
            return new GallerySettings();
        }
    }
}
