// Small working replacement for the ScrollGalleryView Picasso loader (com.veinhorn.scrollgalleryview),
// which is not available here. Creates the MediaInfo for an image URL.
package com.veinhorn.scrollgalleryview.loader.picasso.dsl;

import com.veinhorn.scrollgalleryview.MediaInfo;

public final class DSL {

    private DSL() {
    }

    public static MediaInfo image(String url) {
        return new MediaInfo(url);
    }
}
