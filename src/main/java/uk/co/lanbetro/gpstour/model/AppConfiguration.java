/*
 * Holds the app's settings as public fields filled from the config.json asset by JsonConfigReader.
 * Callers read the fields directly. The only derived value is the track colour, which is turned
 * from its string form into an int through the inherited colorFromString.
 */
package uk.co.lanbetro.gpstour.model;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

/**
 * Application configuration loaded from config.json
 */
public class AppConfiguration extends BaseModel {
	public int triggerDistance;
	public int locationAccuracy;
	public int disableLocationAfter;

	public boolean googleMapsUserIndicator;
	public boolean alwaysOpenOnHelp;
	public boolean autoMapRotationDefaultEnabled;
	public boolean autoMapRotationAvailable;
	public boolean debug;
	public boolean autoWaypointNumbers;
	public boolean showGpxWaypoints;
	public boolean showJsonWaypoints;
	/**
	 * Read by Tour.getJsonWaypoints: when true, each JSON waypoint marker gets its 1-based index
	 * as text, styled by the three jsonWaypointNumbers settings below.
	 */
	public boolean showJsonWaypointNumbers;
	public boolean fixedOrder;
	public boolean toursTabDisable;
	public String infoTabPage;
	public boolean showInfoTab;
	public boolean showMap;
	public boolean showUserLatLong;
	public boolean tracksShouldComplete;
	public boolean queueTracks;
	public boolean userPlayModifiesOrder;
	public boolean contentUpdateOnTours;

	public String trackColor;
	public String backgroundColor;
	public String jsonWaypointNumbersColor;
	public String jsonWaypointNumbersRect;
	public int jsonWaypointNumbersFontSize;

	public String flurryAndroid;
	public String appName;
	public String apiApp;
	public String apiKey;
	public String apiBaseUrl;

	public static AppConfiguration readFromAssets(Context context) {
		JsonConfigReader<AppConfiguration> reader = new JsonConfigReader<>();
		// The anonymous subclass keeps the AppConfiguration type argument available at runtime,
		// which erased generics would otherwise lose.
		TypeToken<AppConfiguration> type = new TypeToken<AppConfiguration>(){};
		AppConfiguration obj = reader.generateConfigFromAssets(context, "config.json", type);
		return obj;
	}

	public int getTrackColor() {
		return colorFromString(trackColor);
	}
}
