/*
 * Reads a KML file with an XML pull parser and sorts its Placemarks into two lists: a Placemark
 * with a Point becomes a waypoint with name, description and position, and each coordinate of a
 * LineString becomes a track point. readFile opens the file and starts parseKml, which hands each
 * Placemark to parsePlacemark, which in turn descends into the Point or LineString helpers. All
 * helpers share the parser and currentWaypoint fields, so the parser must be set before any of
 * them runs. The lists are never cleared, so calling readFile more than once adds to the earlier
 * results.
 */
package uk.co.lanbetro.gpstour.model

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import org.alternativevision.gpx.beans.Waypoint
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class KmlParser {
    private val _waypoints: MutableList<Waypoint> = ArrayList()
    val waypoints: List<Waypoint?>
        get() = _waypoints

    private val _trackPoints: MutableList<Waypoint> = ArrayList()
    val trackpoints: List<Waypoint?>
        get() = _trackPoints

    private var parser: XmlPullParser? = null
    /**
     * The Placemark being filled: replaced at each Placemark start, then set by the name,
     * description and Point handlers.
     */
    private var currentWaypoint: Waypoint? = null

    fun readFile(kmlFile: File?) {
        // Errors are printed and swallowed, so waypoints and trackpoints keep whatever was parsed
        // before the failure.
        try {
            FileInputStream(kmlFile).use { inputStream ->
                parser = createXmlParser(inputStream)
                parseKml()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun parseKml() {
        var eventType = parser!!.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser!!.name == PLACEMARK) {
                    currentWaypoint = Waypoint()
                    val isTrackpoint = parsePlacemark()
                    // A Placemark with a LineString is left out of waypoints, because its
                    // coordinates were already added to the track points.
                    if (!isTrackpoint) _waypoints.add(currentWaypoint!!)
                }
            }
            eventType = parser!!.next()
        }
    }

    /** Returns True if Placemark contained a LineString */
    private fun parsePlacemark(): Boolean {
        var hasTrackpoint = false
        var eventType = parser!!.eventType
        // Runs until the closing Placemark tag. The opening Placemark tag is the first event seen
        // and matches no branch below.
        while (eventType != XmlPullParser.END_TAG || parser!!.name != PLACEMARK) {
            if (eventType == XmlPullParser.START_TAG) {
                when (parser!!.name) {
                    "name" -> currentWaypoint!!.name = parser!!.nextText()
                    "description" -> currentWaypoint!!.description = parser!!.nextText()
                    "Point" -> parseWaypointPoint()
                    "LineString" -> {
                        hasTrackpoint = true
                        parseTrackpointLineString()
                    }
                }
            }
            eventType = parser!!.next()
        }
        return hasTrackpoint
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseTrackpointLineString() {
        var eventType = parser!!.eventType
        while (eventType != XmlPullParser.END_TAG || parser!!.name != "LineString") {
            if (eventType == XmlPullParser.START_TAG && parser!!.name == "coordinates") {
                val coords: String = parser!!.nextText()
                unpackTrack(coords)
            }
            eventType = parser!!.next()
        }
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseWaypointPoint() {
        var eventType = parser!!.eventType
        while (eventType != XmlPullParser.END_TAG || parser!!.name != "Point") {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser!!.name == "coordinates") {
                    val coords: String = parser!!.nextText()
                    setWaypointLatLng(coords, this.currentWaypoint!!)
                }
            }
            eventType = parser!!.next()
        }
    }

    private fun setWaypointLatLng(coords: String, waypoint: Waypoint) {
        // Longitude comes first, so "-1.5,52.3,0" gives longitude -1.5 and latitude 52.3. Any
        // altitude is ignored.
        val coordinates = coords.split(",".toRegex()).toTypedArray()

        val lat = coordinates[LATITUDE_INDEX].toDouble()
        val lng = coordinates[LONGITUDE_INDEX].toDouble()
        waypoint.latitude = lat
        waypoint.longitude = lng
    }

    private fun unpackTrack(coords: String) {
        // Tuples are separated by whitespace. Empty pieces left by repeated spaces or line breaks
        // are dropped.
        val coordinateStrings = coords.split("\\s|\n".toRegex())
            .map { it.trim() }.filter { it != "" }

        for (coordinateString in coordinateStrings) {
            val coordinatePair = coordinateString.split(",".toRegex()).toTypedArray()
            // A tuple with fewer than two parts is skipped instead of being read.
            if (coordinatePair.size < 2) continue
            val lat = coordinatePair[LATITUDE_INDEX].toDouble()
            val lng = coordinatePair[LONGITUDE_INDEX].toDouble()
            val trackPoint = Waypoint()
            trackPoint.latitude = lat
            trackPoint.longitude = lng

            _trackPoints.add(trackPoint)
        }
    }

    companion object {
        /**
         * KML coordinate tuples are ordered longitude, latitude, then an optional altitude.
         */
        private const val LONGITUDE_INDEX = 0
        private const val LATITUDE_INDEX = 1
        private const val PLACEMARK = "Placemark"

        @Throws(XmlPullParserException::class)
        private fun createXmlParser(inputStream: InputStream?): XmlPullParser {
            val factory: XmlPullParserFactory = XmlPullParserFactory.newInstance()
            // With namespaces on, getName returns the local name, so tags match without any
            // prefix.
            factory.isNamespaceAware = true

            val parser: XmlPullParser = factory.newPullParser()
            // A null encoding lets the parser detect the encoding from the document.
            parser.setInput(inputStream, null)
            return parser
        }
    }
}
