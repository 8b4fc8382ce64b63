// Small working replacement for the GPX parser library (org.alternativevision.gpx), which is not
// available here. Reads the track and route points of a GPX file with the JDK's DOM parser.
package org.alternativevision.gpx;

import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Route;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Only trk and rte elements directly under the root are read, matched by local name so any
 * namespace prefix works, and wpt elements are skipped. Each trk's trkseg points are joined in
 * document order into one Track. Points keep only lat and lon, and a blank or unparseable value is
 * left null.
 */
public class GPXParser {

    public GPX parseGPX(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(in);
        GPX gpx = new GPX();
        for (Element child : children(document.getDocumentElement(), null)) {
            String name = localName(child);
            if ("trk".equals(name)) {
                Track track = new Track();
                for (Element segment : children(child, "trkseg")) {
                    for (Element point : children(segment, "trkpt")) {
                        track.getTrackPoints().add(parsePoint(point));
                    }
                }
                gpx.addTrack(track);
            } else if ("rte".equals(name)) {
                Route route = new Route();
                for (Element point : children(child, "rtept")) {
                    route.getRoutePoints().add(parsePoint(point));
                }
                gpx.addRoute(route);
            }
        }
        return gpx;
    }

    private Waypoint parsePoint(Element element) {
        Waypoint waypoint = new Waypoint();
        waypoint.setLatitude(parseDouble(element.getAttribute("lat")));
        waypoint.setLongitude(parseDouble(element.getAttribute("lon")));
        return waypoint;
    }

    private static Double parseDouble(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The child elements of parent, all of them or only those with the given local name. */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && (name == null || name.equals(localName(node)))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }
}
