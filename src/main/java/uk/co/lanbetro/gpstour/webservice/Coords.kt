/*
 * Holds a latitude and longitude point with an optional trigger radius.
 */
package uk.co.lanbetro.gpstour.webservice

data class Coords(
    val lat: Double,
    val long: Double,
    val triggerRadius: Double?
)
