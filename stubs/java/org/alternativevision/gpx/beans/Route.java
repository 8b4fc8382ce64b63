// Small working replacement for the GPX parser library (org.alternativevision.gpx), which is not
// available here. A GPX route: its name and its points in order.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class Route {

    private final ArrayList<Waypoint> mRoutePoints = new ArrayList<>();
    private String mName;

    public ArrayList<Waypoint> getRoutePoints() {
        return mRoutePoints;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
