/*
 * Holds the available tours and which one is selected, and answers track questions about the
 * selected tour. updateTours must run before the count, index and title methods, which read the
 * tour array without a null check. It gathers "tour" folders from the bundles directory, then
 * "tour" asset folders not already supplied by a bundle, and sorts them. A waypoint's playable
 * path is either a downloaded file (names starting http__ or https__) or tourPath/filename. The
 * selection is saved and restored by tourPath in UserPreferences.
 */
package uk.co.lanbetro.gpstour.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.lanbetro.gpstour.webservice.ResourceManager;

public class TourManager {
	private Tour mTours[];
	private Tour mSelectedTour;
	private Context mContext;
	private ResourceManager mResourceManager;

	public TourManager(Context context) {
		mContext = context.getApplicationContext();
		mResourceManager = new ResourceManager(context);
	}

	public int getTourCount() {
		return mTours.length;
	}

	@Nullable
	public Tour getTour(int index) {
		// The index must not be negative; indexes at or beyond the count return null.
		if (index >= mTours.length) {
			return null;
		}
		return mTours[index];
	}

	public void selectTour(Tour m) {
		mSelectedTour = m;
	}

	public void selectTour(int index) {
		if (index != getSelectedTourIndex()) {
			mSelectedTour = mTours[index];
		}
	}

	public void selectTour(String tourPath) {
		if (tourPath == null) {
			return;
		}
		for (Tour t : mTours) {
			if (t.tourPath.equals(tourPath)) {
				selectTour(t);
				break;
			}
		}
	}

	/**
	 * Compares by identity, so only a Tour object from the current array matches. After
	 * updateTours builds a new array, an earlier selection gives -1.
	 */
	public int getSelectedTourIndex() {
		for (int i = 0; i < getTourCount(); i++) {
			if (mSelectedTour == mTours[i]) {
				return i;
			}
		}
		return -1;
	}

	public Tour getSelectedTour() {
		return mSelectedTour;
	}

	@NonNull
	public String[] getTourTitles() {
		String[] titles = new String[getTourCount()];
		int index = 0;
		for (Tour tour : mTours) {
			titles[index] = tour.name;
			index++;
		}
		return titles;
	}

	@NonNull
	public String[] getTrackTitles() {
		if (mSelectedTour == null) {
			return new String[0];
		}
		String[] titles = new String[mSelectedTour.waypoints.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = mSelectedTour.waypoints[i].name;
		}
		return titles;
	}

	// Returns the titles of the tracks with the given paths
	public List<String> getTrackTitlesForPaths(List<String> paths) {
		List<String> titles = new ArrayList<>();
		if (mSelectedTour == null) {
			return titles;
		}
		for (String path : paths) {
			for (int i = 0; i < mSelectedTour.waypoints.length; i++) {
				String currentTrackPath = getPathForWaypoint(i);
				if (path != null && path.equals(currentTrackPath)) {
					titles.add(mSelectedTour.waypoints[i].name);
				}
			}
		}
		return titles;
	}

	@NonNull
	public List<String> getTrackPaths(int startIndex, boolean nextOnlyNotNextAndAllAfter) {
		List<String> paths = new ArrayList<>();
		if (mSelectedTour == null) {
			return paths;
		}
		// With the flag true, only startIndex is taken; otherwise startIndex runs to the end. For
		// example, with 5 waypoints and startIndex 3, the result holds paths 3 and 4, or only 3
		// when the flag is true. A start past the end gives an empty list.
		int endIndex = nextOnlyNotNextAndAllAfter ? startIndex + 1 : mSelectedTour.waypoints.length;
		for (int i = startIndex; i < endIndex; i++) {
			if (i >= mSelectedTour.waypoints.length) {
				break;
			}
			String path = getPathForWaypoint(i);
			if (path != null) {
				paths.add(path);
			}
		}
		return paths;
	}

	// Return the index of the track with the given path
	public int trackIndexWithPath(String path) {
		if (mSelectedTour == null) {
			return -1;
		}
		for (int i = 0; i < mSelectedTour.waypoints.length; i++) {
			String iPath = getPathForWaypoint(i);
			if (iPath != null && iPath.equals(path)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Names starting http__ or https__ are resolved through ResourceManager to an absolute local
	 * path, and other names are joined to the tour folder. Callers compare these strings with
	 * equals, so both forms must stay stable.
	 */
	private String getPathForWaypoint(int i) {
		if (mSelectedTour == null || i >= mSelectedTour.waypoints.length) {
			return null;
		}
		String filename = mSelectedTour.waypoints[i].audioFilename;
		if (filename.startsWith("http__") || filename.startsWith("https__")) {
			return mResourceManager.localFile(mContext, filename).getAbsolutePath();
		} else {
			return mSelectedTour.tourPath + "/" + filename;
		}
	}

	// Return the index of the track.
	public int trackIndexNearTo(Location loc, int defaultTriggerDistance) {
		if (mSelectedTour == null) {
			return -1;
		}
		int index = 0;
		int matchIndex = -1;
		float matchDistance = Float.MAX_VALUE;
		for (AudioWaypoint w : mSelectedTour.waypoints) {
			Location wLocation = w.getLocation();
			float distanceFromMe = wLocation.distanceTo(loc);
			int triggerDistance = w.triggerDistance == 0 ? defaultTriggerDistance : w.triggerDistance;
			if (distanceFromMe <= triggerDistance && distanceFromMe < matchDistance) {
				matchDistance = distanceFromMe;
				matchIndex = index;
			}
			index++;
		}
		return matchIndex;
	}

	public List<LatLng> getCurrentGpxTrack() {
		if (mSelectedTour != null) {
			return mSelectedTour.getTrack();
		}
		return null;
	}

	public List<MapWaypoint> getCurrentGpxWaypoints() {
		if (mSelectedTour != null) {
			return mSelectedTour.getGpxWaypoints();
		}
		return null;
	}

	public List<MapWaypoint> getCurrentJsonWaypoints(AppConfiguration config) {
		if (mSelectedTour != null) {
			return mSelectedTour.getJsonWaypoints(config);
		}
		return null;
	}

	public void saveState(Context context) {
		if (mSelectedTour == null) {
			new UserPreferences(context).clearSelectedTour();
		} else {
			new UserPreferences(context).setSelectedTour(mSelectedTour.tourPath);
		}
	}

	public void restoreState(Context context) {
		// Cleared first, so a tour whose saved path no longer exists doesn't stay selected.
		mSelectedTour = null;
		String savedSelectedTour = new UserPreferences(context).getSelectedTour();
		for (Tour t : mTours) {
			if (t.tourPath.equals(savedSelectedTour)) {
				mSelectedTour = t;
				break;
			}
		}
		if (mSelectedTour == null && mTours.length == 1) {
			// Only one tour available, so select it.
			mSelectedTour = mTours[0];
		}
	}

	public void updateTours(Context context) {
		List<Tour> newTours = new ArrayList<>();

		List<String> idsFromBundles = new ArrayList<>();

		// Add bundled tours
		BundleManager bundleManager = new BundleManager();
		File bundlesDir = bundleManager.bundlesPath(context);
		File[] dirs = bundlesDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory() && file.getName().startsWith("tour");
			}
		});
		// listFiles returns null when the bundles folder is missing or unreadable; in that case no
		// bundled tours are added.
		if (dirs != null) {
			for (File dir : dirs) {
				newTours.add(Tour.readFromFileSystem(context, dir));
				String fileId = dir.getName();
				idsFromBundles.add(fileId);
			}
		}

		// Add tours in assets folder
		AssetManager assetManager = context.getAssets();
		try {
			String assets[] = assetManager.list("");
			for (String asset : assets) {
				// Make sure name starts with "tour", doesn't have any dots in it, and we haven't already included it because it was in a bundle
				if (asset.startsWith("tour") && !asset.contains(".") && !idsFromBundles.contains(asset)) {
					newTours.add(Tour.readFromAssets(context, asset));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Collections.sort(newTours);
		mTours = newTours.toArray(new Tour[newTours.size()]);
	}

	public String getWaypointTitleWithAudio(String audioPath) {
		if (mSelectedTour == null) {
			return null;
		}
		// Only the last path component is compared with audioFilename, so a full path such as
		// tourA/intro.mp3 matches a waypoint stored as intro.mp3.
		String audioName = lastPathComponent(audioPath);
		for (AudioWaypoint w : mSelectedTour.waypoints) {
			if (w.audioFilename.equals(audioName)) {
				return w.name;
			}
		}
		return null;
	}

	public String getNextWaypointTitleAfterWithAudio(String audioPath) {
		if (mSelectedTour == null) {
			return null;
		}
		String audioName = lastPathComponent(audioPath);
		// With no match, matchIndex ends at the array length and null is returned, as it is for
		// the last waypoint. For example, a match at index 1 of 3 returns the name of waypoint 2.
		int matchIndex = 0;
		for (AudioWaypoint w : mSelectedTour.waypoints) {
			if (w.audioFilename.equals(audioName)) {
				break;
			}
			matchIndex++;
		}
		if (matchIndex < mSelectedTour.waypoints.length - 1) {
			return mSelectedTour.waypoints[matchIndex + 1].name;
		} else {
			return null;
		}
	}

	/**
	 * Splits on "/", so a path with no slash is returned whole.
	 */
	public String lastPathComponent(String path) {
		String pieces[] = path.split("/");
		return pieces[pieces.length - 1];
	}
}
