/*
 * Holds one waypoint's name, summary text and coordinates as an immutable value.
 */
package uk.co.lanbetro.gpstour.webservice

data class WaypointResponse(val name: String, val summary: String, val coords: Coords)
