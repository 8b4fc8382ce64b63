/*
 * A single callback for when the current playlist track finishes.
 */
package uk.co.lanbetro.gpstour.model;

public interface PlaylistStatusListener {
	void trackFinished();
}
