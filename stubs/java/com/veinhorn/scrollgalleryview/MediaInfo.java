// Small working replacement for the ScrollGalleryView library (com.veinhorn.scrollgalleryview),
// which is not available here. Holds the URL of one image shown in the gallery.
package com.veinhorn.scrollgalleryview;

public class MediaInfo {

    private final String mUrl;

    public MediaInfo(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
