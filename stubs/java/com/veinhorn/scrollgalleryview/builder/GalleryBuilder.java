// Small working replacement for the ScrollGalleryView library (com.veinhorn.scrollgalleryview),
// which is not available here. Collects the images, then hands them to the view.
package com.veinhorn.scrollgalleryview.builder;

import com.veinhorn.scrollgalleryview.MediaInfo;
import com.veinhorn.scrollgalleryview.ScrollGalleryView;

import java.util.ArrayList;
import java.util.List;

public class GalleryBuilder {

    private final ScrollGalleryView mView;
    private final List<MediaInfo> mMedia = new ArrayList<>();

    public GalleryBuilder(ScrollGalleryView view) {
        mView = view;
    }

    /**
     * The settings are ignored here.
     */
    public GalleryBuilder settings(GallerySettings settings) {
        return this;
    }

    public GalleryBuilder add(MediaInfo media) {
        mMedia.add(media);
        return this;
    }

    public ScrollGalleryView build() {
        mView.setGallery(mMedia);
        return mView;
    }
}
