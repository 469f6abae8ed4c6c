#!/bin/sh
# Makes the ten map-data files that MainActivity downloads (served by the back end's stand-in from
# stubs/mapdata/out/): from a generated OSM extract (extract.py), the GraphHopper 0.6.0 graph files
# by GraphHopper's own import (GraphImport.java, through the project's OSMFileHeader), txmp by
# SpatiaLite's spatialite_osm_raw and uganda.map by osmosis with mapsforge's map writer.
# Does nothing when the files are there already. Needs the project compiled (mvn compile).
set -e
cd "$(dirname "$0")"
OUT=out
SIZE=210
if [ -s $OUT/uganda.map ] && [ -s $OUT/txmp ] && [ -s $OUT/edges ] && [ -s $OUT/readme.txt ]; then
    exit 0
fi
rm -rf $OUT work
mkdir -p $OUT work
python3 extract.py work/extract.osm $SIZE
python3 extract.py work/roads.osm $SIZE roads

(cd ../.. && mvn -q dependency:build-classpath -Dmdep.outputFile=stubs/mapdata/work/classpath)
java --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED \
    -cp "../../target/classes:$(cat work/classpath)" GraphImport.java work/roads.osm work/graph
cp work/graph/* $OUT/
# the app also fetches the location index under its older name
cp $OUT/location_index $OUT/locationIndex

spatialite_osm_raw -o work/roads.osm -d $OUT/txmp >/dev/null

CP=$(ls /usr/share/osmosis/*.jar | tr '\n' ':')
for jar in jpf commons-compress commons-codec commons-io protobuf osmpbf mapsforge-map-writer \
        mapsforge-core mapsforge-map mapsforge-map-reader jts-core trove-3 kxml2 jaxb-api jaxb-core \
        jaxb-runtime jaxb-impl guava; do
    CP="$CP/usr/share/java/$jar.jar:"
done
java -cp "$CP" org.openstreetmap.osmosis.core.Osmosis -q --rx file=work/extract.osm \
    --mapfile-writer file=$OUT/uganda.map >/dev/null

cat > $OUT/readme.txt <<TEXT
RAMANI map data for a generated street grid around Kampala ($SIZE x $SIZE streets):
uganda.map (mapsforge map file), txmp (SpatiaLite database of the OSM nodes, ways and tags),
and the GraphHopper graph: nodes, edges, geometry, names, properties, location_index
(also as locationIndex).
TEXT
rm -rf work
