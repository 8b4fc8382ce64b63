/*
 * One stop on a tour: a named audio file at a latitude/longitude, with its own trigger radius plus
 * gallery and transcript content. The public fields and serialized names let Gson fill it from
 * tour JSON.
 */
package uk.co.lanbetro.gpstour.model;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AudioWaypoint {
	public String name;
	@SerializedName("audioFilename")
	public String audioFilename;
	public double latitude;
	public double longitude;
	@SerializedName("triggerDistance")
	public int triggerDistance;
	public List<UrlTextResponse> gallery;
	public List<ContentItem> transcript;

	/**
	 * Builds a fresh Location with only latitude and longitude set, which is all that distanceTo
	 * in TourManager needs.
	 */
	public Location getLocation() {
		Location l = new Location("GPS");
		l.setLongitude(longitude);
		l.setLatitude(latitude);
		return l;
	}

	public AudioWaypoint(String name, String audioFilename, double latitude, double longitude,
						 int triggerDistance, List<UrlTextResponse> gallery, List<ContentItem> transcript) {
		this.name = name;
		this.audioFilename = audioFilename;
		this.latitude = latitude;
		this.longitude = longitude;
		this.triggerDistance = triggerDistance;
		this.gallery = gallery;
		this.transcript = transcript;
	}
}
