// Small working replacement for the ScrollGalleryView library (com.veinhorn.scrollgalleryview),
// which is not available here. Shows a list of images one at a time, loaded with Picasso,
// with click callbacks on the image.
package com.veinhorn.scrollgalleryview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.veinhorn.scrollgalleryview.builder.GalleryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Only setCurrentItem moves to another image here; the library's gallery is a swipeable pager with
 * a thumbnail strip.
 */
public class ScrollGalleryView extends FrameLayout {

    public interface OnImageClickListener {
        void onClick(int position);
    }

    private final ImageView mImageView;
    private final List<MediaInfo> mMedia = new ArrayList<>();
    private final List<OnImageClickListener> mClickListeners = new ArrayList<>();
    private int mCurrentItem;

    public ScrollGalleryView(Context context) {
        this(context, null);
    }

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setOnClickListener(v -> {
            for (OnImageClickListener listener : new ArrayList<>(mClickListeners)) {
                listener.onClick(mCurrentItem);
            }
        });
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static GalleryBuilder from(ScrollGalleryView view) {
        return new GalleryBuilder(view);
    }

    /** Called by GalleryBuilder.build() to hand over the images. */
    public void setGallery(List<MediaInfo> media) {
        mMedia.clear();
        mMedia.addAll(media);
        mCurrentItem = 0;
        showCurrent();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int position) {
        mCurrentItem = Math.max(0, Math.min(position, mMedia.size() - 1));
        showCurrent();
    }

    public ScrollGalleryView withHiddenThumbnails(boolean hidden) {
        // this stand-in has no thumbnails to show
        return this;
    }

    public ScrollGalleryView addOnImageClickListener(OnImageClickListener listener) {
        mClickListeners.add(listener);
        return this;
    }

    private void showCurrent() {
        if (mMedia.isEmpty()) {
            mImageView.setImageDrawable(null);
            return;
        }
        Picasso.get().load(mMedia.get(mCurrentItem).getUrl()).into(mImageView);
    }
}
