/*
 * Holds one map pin: its position and marker image name are fixed at construction, and the label
 * fields (title, text, colour, text rectangle and size) are set afterwards. Fields that are never
 * set stay null or 0. The text rectangle is kept as a string and is not parsed here.
 */
package uk.co.lanbetro.gpstour.model;

import androidx.annotation.ColorInt;

import com.google.android.gms.maps.model.LatLng;

/**
 * A pin to show on the map
 */
public class MapWaypoint {
	private final LatLng mLatLng;
	private final String mMarkerImageName;
	private String mTitle;
	private String mText;
	/**
	 * A packed ARGB colour int, such as the value BaseModel.colorFromString returns.
	 */
	private @ColorInt int mTextColor;
	private String mTextRect;
	private int mTextSize;

	public MapWaypoint(LatLng latLng, String markerImageName) {
		mLatLng = latLng;
		mMarkerImageName = markerImageName;
	}

	public LatLng getLatLng() {
		return mLatLng;
	}

	public String getMarkerImageName() {
		return mMarkerImageName;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public int getTextColor() {
		return mTextColor;
	}

	public void setTextColor(@ColorInt int textColor) {
		mTextColor = textColor;
	}

	public String getTextRect() {
		return mTextRect;
	}

	public void setTextRect(String textRect) {
		mTextRect = textRect;
	}

	public int getTextSize() {
		return mTextSize;
	}

	public void setTextSize(int textSize) {
		mTextSize = textSize;
	}
}
