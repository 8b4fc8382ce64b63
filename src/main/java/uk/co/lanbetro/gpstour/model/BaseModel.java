package uk.co.lanbetro.gpstour.model;

import android.graphics.Color;

/**
 * Base class of the models read from json files
 */
public class BaseModel {

	/**
	 * Parses a colour such as "#FF0000" or "FF0000"
	 */
	public int colorFromString(String color) {
		// Adds the '#' that Color.parseColor needs. An unknown colour makes it throw
		// IllegalArgumentException.
		if (!color.startsWith("#")) color = "#" + color;
		return Color.parseColor(color);
	}

	protected void throwJsonError(String error, String filename) throws ModelException {
		throw new ModelException(error + " reading " + filename);
	}
}
