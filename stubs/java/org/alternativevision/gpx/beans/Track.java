// Small working replacement for the GPX parser library (org.alternativevision.gpx), which is not
// available here. A GPX track: its points in order (all segments joined).
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class Track {

    private final ArrayList<Waypoint> mTrackPoints = new ArrayList<>();

    public ArrayList<Waypoint> getTrackPoints() {
        return mTrackPoints;
    }
}
