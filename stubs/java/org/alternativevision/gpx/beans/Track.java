// Small working replacement for the GPX parser library (org.alternativevision.gpx), which is not
// available here. A GPX track: its name and its points in order (all segments joined).
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class Track {

    private final ArrayList<Waypoint> mTrackPoints = new ArrayList<>();
    private String mName;

    public ArrayList<Waypoint> getTrackPoints() {
        return mTrackPoints;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
