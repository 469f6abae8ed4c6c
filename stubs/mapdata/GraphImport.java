/*
 * Part of the map-data script (make.sh): GraphHopper 0.6.0's own import of the OSM extract into
 * the graph files the app loads. Run with the project's classes first on the class path, so that
 * its com.graphhopper.reader.OSMFileHeader reads the extract's header.
 *
 * usage: java -cp <classes and dependencies> GraphImport.java EXTRACT.osm GRAPH_FOLDER
 */
import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EncodingManager;

public class GraphImport {
    public static void main(String[] args) {
        GraphHopper hopper = new GraphHopper().forMobile();
        hopper.setCHEnable(false);
        hopper.setEncodingManager(new EncodingManager("car"));
        hopper.setOSMFile(args[0]);
        hopper.setGraphHopperLocation(args[1]);
        hopper.importOrLoad();
        hopper.close();
    }
}
