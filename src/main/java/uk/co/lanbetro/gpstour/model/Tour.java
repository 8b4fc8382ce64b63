/*
 * Describes one tour read from a tour.json, either from the app assets or from a downloaded bundle
 * folder, and builds map data from it. For asset tours the track line comes from tour.gpx, and
 * when that fails it comes from the KML file named by kmlFile, located through ResourceManager.
 * getTrack prefers GPX data over KML points. GPX routes give "pin2" markers and JSON waypoints
 * give "pin1" markers, optionally numbered. Tours sort by order, then by translated name.
 */
package uk.co.lanbetro.gpstour.model;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Route;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.xml.sax.SAXException;

import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.webservice.ResourceManager;

/**
 * Tour model, loaded from json file
 */
public class Tour extends BaseModel implements Comparable<Tour>{
	public String name;
	public int order;
	public AudioWaypoint[] waypoints;
	public List<ContentItem> summary;
	public String tourPath;
	/**
	 * Null when the tour came from the filesystem or tour.gpx could not be read, which makes
	 * getTrack use the KML points instead.
	 */
	private GPX mGpx;
	private List<Waypoint> mKmlTrackPoints;
	@SerializedName("kmlFile")
	public String kmlFile;

	public Tour(String name, int order, AudioWaypoint[] waypoints, List<ContentItem> summary, String kmlFile) {
		this.name = name;
		this.order = order;
		this.waypoints = waypoints;
		this.summary = summary;
		this.kmlFile = kmlFile;
	}

	/**
	 * Each I/O or parse failure is printed and passed to throwJsonError with the exception kind
	 * and file name; readFromAssets catches ModelException to try the KML file.
	 */
	public void readGpxFile(Context context) throws ModelException {
		GPXParser p = new GPXParser();
		AssetManager assetManager = context.getAssets();
		String filename = tourPath + "/tour.gpx";
		try (InputStream gpxFile = assetManager.open(filename)) {
			mGpx = p.parseGPX(gpxFile);
		} catch (IOException e) {
			e.printStackTrace();
			throwJsonError("IOException", filename);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throwJsonError("ParserConfigurationException", filename);
		} catch (SAXException e) {
			e.printStackTrace();
			throwJsonError("SAXException", filename);
		}
	}

	public static Tour readFromAssets(Context context, String tourPath) {
		JsonConfigReader<Tour> reader = new JsonConfigReader<>();
		TypeToken<Tour> type = new TypeToken<Tour>(){};
		Tour obj = reader.generateConfigFromAssets(context, tourPath + "/tour.json", type);
		// tourPath must be set before readGpxFile, which builds the tour.gpx asset path from it.
		// It is also the key TourManager uses to select and save tours.
		obj.tourPath = tourPath;
		try {
			obj.readGpxFile(context);
		} catch (ModelException e) {
			readKmlFile(context, obj);
		}
		return obj;
	}

	public static Tour readFromFileSystem(Context context, File bundlePath) {
		JsonConfigReader<Tour> reader = new JsonConfigReader<>();
		TypeToken<Tour> type = new TypeToken<Tour>(){};
		// Bundled tours never load GPX; only the KML file, if present, supplies the track.
		Tour obj = reader.generateConfigFromFilesystem(new File(bundlePath, "/tour.json"), type);
		obj.tourPath = bundlePath.getPath();
		readKmlFile(context, obj);
		return obj;
	}

	/**
	 * Does nothing when kmlFile is null or its local file doesn't exist, leaving mKmlTrackPoints
	 * null so getTrack yields no points.
	 */
	private static void readKmlFile(Context context, Tour obj) {
		if (obj.kmlFile != null) {
			ResourceManager resourceManager = new ResourceManager(context);
			File file = resourceManager.localFile(context, obj.kmlFile);
			if (file.exists()) {
				KmlParser parser = new KmlParser();
				parser.readFile(file);
				obj.mKmlTrackPoints = parser.getTrackpoints();
			}
		}
	}

	/**
	 * Flattens the points of every GPX track into one list. Because the tracks are held in a
	 * HashSet, several tracks come in no fixed order. Every branch returns the new list, so the
	 * result is never null.
	 */
	public List<LatLng> getTrack() {
		List<LatLng> gpxTrackData = new ArrayList<>();
		if (mGpx != null) {
			HashSet<Track> tracks = mGpx.getTracks();
			if (tracks == null) {
				return gpxTrackData;
			}
			for (Track t : tracks) {
				List<Waypoint> wps = t.getTrackPoints();
				for (Waypoint w : wps) {
					gpxTrackData.add(new LatLng(w.getLatitude(), w.getLongitude()));
				}
			}
		} else {
			if (mKmlTrackPoints != null) {
				for (Waypoint w : mKmlTrackPoints) {
					gpxTrackData.add(new LatLng(w.getLatitude(), w.getLongitude()));
				}
			}
		}
		return gpxTrackData;
	}

	public List<MapWaypoint> getGpxWaypoints() {
		List<MapWaypoint> gpxWaypointData = new ArrayList<>();
		if (mGpx == null) {
			return gpxWaypointData;
		}
		HashSet<Route> routes = mGpx.getRoutes();
		if (routes == null) {
			return gpxWaypointData;
		}
		for (Route r : routes) {
			List<Waypoint> wps = r.getRoutePoints();
			for (Waypoint w : wps) {
				LatLng coord = new LatLng(w.getLatitude(), w.getLongitude());
				MapWaypoint mapWaypoint = new MapWaypoint(coord, "pin2");
				gpxWaypointData.add(mapWaypoint);
			}
		}
		return gpxWaypointData;
	}

	/**
	 * Numbers start at 1 and follow the order of the waypoints array, so waypoint 0 shows "1". The
	 * index advances even when numbers are hidden.
	 */
	public List<MapWaypoint> getJsonWaypoints(AppConfiguration config) {
		List<MapWaypoint> r = new ArrayList<>();
		int index = 1;
		for (AudioWaypoint w : waypoints) {
			LatLng coord = new LatLng(w.latitude, w.longitude);
			MapWaypoint mapWaypoint = new MapWaypoint(coord, "pin1");
			if (config.showJsonWaypointNumbers) {
				mapWaypoint.setText("" + index);
				mapWaypoint.setTextColor(colorFromString(config.jsonWaypointNumbersColor));
				mapWaypoint.setTextRect(config.jsonWaypointNumbersRect);
				mapWaypoint.setTextSize(config.jsonWaypointNumbersFontSize);
			}
			mapWaypoint.setTitle(w.name);
			r.add(mapWaypoint);
			index++;
		}
		return r;
	}

	/**
	 * Lower order comes first. Equal orders compare the translated names case-insensitively, so
	 * ties may sort differently per language. For example, orders 1 and 2 give -1 whatever the
	 * names.
	 */
	@Override
	public int compareTo(Tour b) {
		if (order > b.order) {
			return 1;
		} else if (order < b.order) {
			return -1;
		} else {
			return Localiser.INSTANCE.translate(name).compareToIgnoreCase(Localiser.INSTANCE.translate(b.name));
		}
	}
}
