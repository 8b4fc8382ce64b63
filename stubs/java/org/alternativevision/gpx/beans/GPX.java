// Small working replacement for the GPX parser library (org.alternativevision.gpx), which is not
// available here. Holds the tracks and routes of a parsed GPX file; each getter gives
// null when the file had none of that kind.
package org.alternativevision.gpx.beans;

import java.util.HashSet;

public class GPX {

    private HashSet<Track> mTracks;
    private HashSet<Route> mRoutes;

    public HashSet<Track> getTracks() {
        return mTracks;
    }

    public HashSet<Route> getRoutes() {
        return mRoutes;
    }

    public void addTrack(Track track) {
        if (mTracks == null) {
            mTracks = new HashSet<>();
        }
        mTracks.add(track);
    }

    public void addRoute(Route route) {
        if (mRoutes == null) {
            mRoutes = new HashSet<>();
        }
        mRoutes.add(route);
    }
}
