// Small working replacement for the ScrollGalleryView library (com.veinhorn.scrollgalleryview),
// which is not available here. Shows a list of images one at a time, loaded with Picasso,
// with an optional strip of thumbnails underneath and click callbacks on the main image.
package com.veinhorn.scrollgalleryview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.veinhorn.scrollgalleryview.builder.GalleryBuilder;
import com.veinhorn.scrollgalleryview.builder.GallerySettings;

import java.util.ArrayList;
import java.util.List;

public class ScrollGalleryView extends FrameLayout {

    public interface OnImageClickListener {
        void onClick(int position);
    }

    private final ImageView mImageView;
    private final HorizontalScrollView mThumbnailScroller;
    private final LinearLayout mThumbnailStrip;
    private final List<MediaInfo> mMedia = new ArrayList<>();
    private final List<OnImageClickListener> mClickListeners = new ArrayList<>();
    private GallerySettings mSettings;
    private int mCurrentItem;
    private boolean mThumbnailsHidden;

    public ScrollGalleryView(Context context) {
        this(context, null);
    }

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setOnClickListener(v -> {
            for (OnImageClickListener listener : new ArrayList<>(mClickListeners)) {
                listener.onClick(mCurrentItem);
            }
        });
        column.addView(mImageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        mThumbnailScroller = new HorizontalScrollView(context);
        mThumbnailStrip = new LinearLayout(context);
        mThumbnailStrip.setOrientation(LinearLayout.HORIZONTAL);
        mThumbnailScroller.addView(mThumbnailStrip);
        column.addView(mThumbnailScroller, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public static GalleryBuilder from(ScrollGalleryView view) {
        return new GalleryBuilder(view);
    }

    /** Called by GalleryBuilder.build() to hand over the settings and the images. */
    public void setGallery(GallerySettings settings, List<MediaInfo> media) {
        mSettings = settings;
        mMedia.clear();
        mMedia.addAll(media);
        mCurrentItem = 0;
        rebuildThumbnails();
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
        mThumbnailsHidden = hidden;
        rebuildThumbnails();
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

    private void rebuildThumbnails() {
        mThumbnailStrip.removeAllViews();
        mThumbnailScroller.setVisibility(mThumbnailsHidden || mMedia.isEmpty() ? GONE : VISIBLE);
        if (mThumbnailsHidden) {
            return;
        }
        int size = mSettings != null ? mSettings.getThumbnailSize() : ViewGroup.LayoutParams.WRAP_CONTENT;
        for (int i = 0; i < mMedia.size(); i++) {
            final int position = i;
            ImageView thumbnail = new ImageView(getContext());
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setOnClickListener(v -> setCurrentItem(position));
            mThumbnailStrip.addView(thumbnail, new LinearLayout.LayoutParams(size, size));
            Picasso.get().load(mMedia.get(i).getUrl()).into(thumbnail);
        }
    }
}
