/*
 * Holds one collection item: its type marks it as a place, page or trail. Only id, name, images
 * and type are non-null; other fields such as coords, waypoints or kmlFile may be null.
 */
package uk.co.lanbetro.gpstour.webservice

import uk.co.lanbetro.gpstour.model.UrlTextResponse

data class CollectionResponse(
    val id: String,
    val name: String,
    val active: Boolean?,
    val tags: List<String>?,
    val images: List<UrlTextResponse>,
    val lastModified: String?,
    val type: BundleType,
    val body: String?,
    val coords: Coords?,
    val info: InfoResponse?,
    val waypointsPlaces: Map<String, String>?,
    val waypoints: List<WaypointResponse>?,
    val kmlFile: String?
)
