/*
 * Checks the map data the app reads. A six-node OSM extract is written and imported with
 * GraphHopper, and then both that graph and the installed graph folder are loaded and routed
 * across. SpatialiteTools runs name, POI, junction and road-sign searches against the installed
 * txmp database, and an inserted incident node is checked. The mapsforge map file is opened and
 * its bounding box checked. The column helper, also used by PlacesTest, turns search rows into one
 * list per field.
 */
package ug.ramani.ramani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.reader.OSMFileHeader;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.util.Instruction;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.reader.MapFile;
import org.robolectric.RobolectricTestRunner;

/** The map data of stubs/mapdata/make.sh as the app reads it: graph, txmp and map file. */
@RunWith(RobolectricTestRunner.class)
public class MapDataTest {

    /**
     * Reference position passed as the driver's location to every search in the spatialite test.
     */
    static final String LAT = "0.3136", LON = "32.5811";

    /**
     * Copies field index of each row in row order; an empty row list gives an empty list, and a
     * row shorter than index + 1 throws.
     */
    static List<String> column(ArrayList<String[]> rows, int index) {
        List<String> values = new ArrayList<>();
        for (String[] row : rows) {
            values.add(row[index]);
        }
        return values;
    }

    @Test
    public void graphImportsThroughTheHeaderAndRoutesBetweenNamedStreets() throws Exception {
        File folder = Files.createTempDirectory("graph").toFile();
        File osm = new File(folder, "small.osm");
        StringBuilder xml = new StringBuilder("<osm version=\"0.6\" timestamp=\"2026-12-01T00:00:00Z\">");
        // Lays the six nodes out on a 2 × 3 grid 0.004° apart: n / 3 picks the row and n % 3 the
        // column, so n = 4 gives node id 5 at lat 0.3176, lon 32.5851.
        for (int n = 0; n < 6; n++) {
            xml.append(String.format("<node id=\"%d\" lat=\"%s\" lon=\"%s\"/>", n + 1, 0.3136 + (n / 3) * 0.004,
                    32.5811 + (n % 3) * 0.004));
        }
        // Two ways run along the rows (nodes 1-3 and 4-6) and three join them (1-4, 2-5, 3-6),
        // giving a ladder with several possible paths.
        String[][] ways = {{"1 2 3", "Kampala Road"}, {"4 5 6", "Jinja Road"}, {"1 4", "Bombo Road"},
                {"2 5", "Luwum Street"}, {"3 6", "Entebbe Road"}};
        for (String[] way : ways) {
            // Way ids come from the name's hash masked to its low 16 bits, so each id lies in 0 to
            // 65535.
            xml.append("<way id=\"").append(way[1].hashCode() & 0xffff).append("\">");
            for (String ref : way[0].split(" ")) {
                xml.append("<nd ref=\"").append(ref).append("\"/>");
            }
            xml.append("<tag k=\"highway\" v=\"primary\"/><tag k=\"name\" v=\"").append(way[1]).append("\"/></way>");
        }
        Files.writeString(osm.toPath(), xml.append("</osm>").toString());
        // Minimum network size 1 keeps the tiny graph from being removed as a small subnetwork,
        // and CH is off, so loading below also turns CH off.
        GraphHopper importer = new GraphHopper().forMobile().setCHEnable(false)
                .setEncodingManager(new EncodingManager("car")).setMinNetworkSize(1, 1);
        importer.setOSMFile(osm.getPath()).setGraphHopperLocation(new File(folder, "gh").getPath()).importOrLoad();
        // The OSMFileHeader class must come from a target/classes directory, not from a packaged
        // jar.
        assertTrue(OSMFileHeader.class.getResource("OSMFileHeader.class").getPath().contains("target/classes"));

        // loaded as NavigationActivity loads the downloaded folder
        String[] graphs = {new File(folder, "gh").getPath(), MapFiles.install().getPath()};
        // One trip per graph: the first crosses the generated grid from its first row to near node
        // 5, and the second runs inside the installed data. Each route must use the named street
        // checked below and be longer than 300 m.
        double[][] trips = {{0.3136, 32.5813, 0.3176, 32.5849}, {0.3136, 32.5813, 0.3145, 32.5833}};
        for (int g = 0; g < 2; g++) {
            GraphHopper hopper = new GraphHopper().forMobile();
            hopper.setCHEnable(false);
            assertTrue(hopper.load(graphs[g]));
            double[] t = trips[g];
            GHResponse route = hopper.route(new GHRequest(t[0], t[1], t[2], t[3]).setVehicle("car"));
            // The error list becomes the failure message, so a routing problem shows its cause.
            assertTrue(route.getErrors().toString(), !route.hasErrors());
            List<String> streets = new ArrayList<>();
            for (Instruction i : route.getBest().getInstructions()) {
                streets.add(i.getName());
            }
            assertTrue(streets.toString(), streets.contains("Jinja Road"));
            assertTrue(route.getBest().getDistance() > 300);
        }
    }

    @Test
    public void spatialiteSearchesTheDownloadedTxmp() throws Exception {
        MapFiles.install();
        SpatialiteTools tools = new SpatialiteTools();

        // Column 2 of each search row is the name, and a partial lower-case query finds the single
        // garage.
        List<String> named = column(tools.searchOffline("kisenyi", LAT, LON), 2);
        assertEquals(List.of("Kisenyi Garage"), named);
        assertTrue(column(tools.searchOffline("Kampala Road", LAT, LON), 2).contains("Kampala Road"));
        assertTrue(tools.searchOffline("Nowhere Street", LAT, LON).isEmpty());

        // The three repair shops must come back in exactly this order.
        assertEquals(List.of("Kisenyi Garage", "Katwe Auto Works", "Ntinda Motors Garage"),
                column(tools.searchPOIOffline("car_repair", LAT, LON, "shop"), 2));
        assertEquals(List.of("Kampala Towing Services"), column(tools.searchPOIOffline("towing", LAT, LON, "shop"), 2));

        List<String> junctions = column(tools.searchJunctions(LAT, LON), 2);
        // The junction list always begins with a My Location row ahead of the found junctions.
        assertEquals("My Location", junctions.get(0));
        assertTrue(junctions.containsAll(List.of("Clock Tower Junction", "Wandegeya Roundabout", "Jinja Road Junction")));

        // an accident 1 km east, on the line of the corner sign: only the incident is seen from 450 m
        assertEquals("-12000", tools.getLastOsmId());
        // Longitude 32.5901 is 0.009° east of LON on the same latitude, about 1 km this close to
        // the equator (0.009 × 111.3 km).
        tools.db_query("INSERT INTO osm_nodes(node_id,Geometry,filtered) VALUES (-100,GeomFromText('POINT(32.5901 0.3136)',4326),0)");
        tools.db_query("INSERT INTO osm_node_tags(node_id,k,v,sub) VALUES (-100,'accident','Lorry overturned',1)");
        // Only the signs and the incident within the 450 range are returned, and the corner and
        // crossing signs are not among them.
        List<String> signs = column(tools.searchRoadSignals(LAT, LON, 450), 2);
        assertTrue(signs.toString(), signs.containsAll(List.of("traffic_signals", "hump", "junction", "roundabout", "accident")));
        assertTrue(signs.toString(), !signs.contains("sharp_left") && !signs.contains("crossing"));
        // Column 4 holds the speed values, and both speed limits appear only with the wider 1300
        // range.
        List<String> far = column(tools.searchRoadSignals(LAT, LON, 1300), 4);
        assertTrue(far.toString(), far.contains("50") && far.contains("90"));

        assertEquals(2, tools.checkNodeTag(-100L));
        // After the insert, the last node id is above 40000 and the last tag id has the same
        // value.
        assertTrue(Long.parseLong(tools.getLastNodeId()) > 40000);
        assertEquals(tools.getLastNodeId(), tools.getLastTagId());
    }

    @Test
    public void mapFileOpensAroundTheExtract() throws Exception {
        File folder = MapFiles.install();
        MapFile map = new MapFile(new File(folder, "uganda.map"));
        BoundingBox box = map.boundingBox();
        assertTrue(box.contains(0.3136, 32.5811));
        // The box must span more than 0.15° of latitude, wider than the few streets used above.
        assertTrue(box.maxLatitude - box.minLatitude > 0.15);
        map.close();
    }
}
