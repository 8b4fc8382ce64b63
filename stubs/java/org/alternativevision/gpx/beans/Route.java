// Small working replacement for the GPX parser library (org.alternativevision.gpx), which is not
// available here. A GPX route: its points in order.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class Route {

    private final ArrayList<Waypoint> mRoutePoints = new ArrayList<>();

    public ArrayList<Waypoint> getRoutePoints() {
        return mRoutePoints;
    }
}
