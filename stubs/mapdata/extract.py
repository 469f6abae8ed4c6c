#!/usr/bin/env python3
"""Writes the OSM XML extract that make.sh turns into the app's map data: a generated street grid
around Kampala (0.31 N, 32.58 E) with named streets, junctions, a roundabout, traffic signals, speed
limits, the road signs the app looks for, places such as car workshops and towing services, and a
four buildings in every block.

usage: extract.py OUTPUT.osm GRID_SIZE [roads]   (roads: leave the buildings out)
"""
import sys

out = sys.argv[1]
size = int(sys.argv[2])
buildings = sys.argv[3:] != ["roads"]
LAT0, LON0, STEP = 0.3136, 32.5811, 0.0009
centre = size // 2
STAMP = 'version="1" timestamp="2026-12-01T00:00:00Z"'
STREETS = {True: ["Nakasero Road", "Bombo Road", "Kampala Road", "Jinja Road", "Parliament Avenue"],
           False: ["Dewinton Road", "Luwum Street", "Entebbe Road", "Nkrumah Road", "Acacia Avenue"]}

nodes = {}  # id -> [lat, lon, tags]
ways = []   # [id, node ids, tags]


def grid(i, j):
    return 1 + j * size + i


for j in range(size):
    for i in range(size):
        nodes[grid(i, j)] = [LAT0 + (j - centre) * STEP, LON0 + (i - centre) * STEP, {}]
next_id = size * size + 1


def new_node(lat, lon, tags=None):
    global next_id
    nodes[next_id] = [lat, lon, tags or {}]
    next_id += 1
    return next_id - 1


def street(k, across):
    """Street k of one direction: the central ones get real names, the main ones are primary."""
    offset = k - centre + 2
    if 0 <= offset < 5:
        name = STREETS[across][offset]
    else:
        name = ("Avenue %d" if across else "Street %d") % k
    if k % 10 == centre % 10:
        return {"highway": "primary", "name": name, "maxspeed": "60"}
    return {"highway": "residential", "name": name, "maxspeed": "30"}


way_id = 1
for j in range(size):
    ways.append([way_id, [grid(i, j) for i in range(size)], street(j, True)])
    way_id += 1
for i in range(size):
    ways.append([way_id, [grid(i, j) for j in range(size)], street(i, False)])
    way_id += 1

# a roundabout three blocks south-west of the centre: the two streets through it end on its ring
ri, rj = centre - 3, centre - 3
hub = nodes[grid(ri, rj)]
hub[2].update({"junction": "roundabout", "name": "Wandegeya Roundabout"})
arms = {}
for di, dj in ((1, 0), (0, 1), (-1, 0), (0, -1)):
    arms[(di, dj)] = new_node(hub[0] + dj * STEP / 3, hub[1] + di * STEP / 3)
ring = [arms[(1, 0)], arms[(0, 1)], arms[(-1, 0)], arms[(0, -1)], arms[(1, 0)]]
split = []
for w in ways:
    ids = w[1]
    if grid(ri, rj) in ids:
        k = ids.index(grid(ri, rj))
        step = (1, 0) if ids[1] - ids[0] == 1 else (0, 1)
        back = (-step[0], -step[1])
        split.append([w[0], ids[:k] + [arms[back]], w[2]])
        split.append([way_id, [arms[step]] + ids[k + 1:], dict(w[2])])
        way_id += 1
    else:
        split.append(w)
ways = split
ways.append([way_id, ring, {"highway": "primary", "junction": "roundabout",
                            "name": "Wandegeya Roundabout"}])
way_id += 1

# junctions, signals and the road signs the app warns about, on and near Kampala Road
signs = {
    (centre, centre): {"highway": "traffic_signals", "junction": "yes", "name": "Clock Tower Junction"},
    (centre + 2, centre): {"junction": "yes", "name": "Kampala Road Junction"},
    (centre - 2, centre): {"highway": "traffic_signals", "junction": "yes", "name": "Entebbe Road Junction"},
    (centre, centre + 1): {"junction": "yes", "name": "Jinja Road Junction"},
    (centre + 4, centre): {"traffic_calming": "hump"},
    (centre + 6, centre): {"highway": "crossing"},
    (centre + 8, centre): {"traffic_sign": "maxspeed", "maxspeed": "50"},
    (centre + 10, centre): {"corner": "sharp_left", "bearing": "90"},
    (centre + 12, centre): {"overtaking": "no", "bearing": "90"},
    (centre - 6, centre): {"highway": "traffic_signals"},
}
for (i, j), tags in signs.items():
    nodes[grid(i, j)][2].update(tags)

# places beside the streets
places = [
    ("shop", "car_repair", "Kisenyi Garage", 1, 1), ("shop", "car_repair", "Katwe Auto Works", -4, 2),
    ("shop", "car_repair", "Ntinda Motors Garage", 7, -5), ("shop", "towing", "Kampala Towing Services", 3, -2),
    ("amenity", "bank", "Stanbic Bank", 0, 3), ("amenity", "atm", "Centenary ATM", -1, -1),
    ("amenity", "fuel", "Shell Kampala Road", 5, 1), ("amenity", "hospital", "Mulago Hospital", -8, 9),
]
for key, value, name, i, j in places:
    new_node(LAT0 + (j + 0.3) * STEP, LON0 + (i + 0.3) * STEP, {key: value, "name": name})

# four buildings in every block
for j in range(size - 1 if buildings else 0):
    for i in range(size - 1):
        for a0 in (0.1, 0.55):
            for b0 in (0.1, 0.55):
                lat = LAT0 + (j - centre + a0) * STEP
                lon = LON0 + (i - centre + b0) * STEP
                side = STEP * 0.35
                corners = [new_node(lat + a, lon + b) for a, b in ((0, 0), (0, side), (side, side), (side, 0))]
                ways.append([way_id, corners + corners[:1], {"building": "yes"}])
                way_id += 1


def esc(s):
    return s.replace("&", "&amp;").replace('"', "&quot;").replace("<", "&lt;")


with open(out, "w") as f:
    f.write('<?xml version="1.0" encoding="UTF-8"?>\n')
    f.write('<osm version="0.6" generator="ramani extract.py" timestamp="2026-12-01T00:00:00Z">\n')
    lats = [n[0] for n in nodes.values()]
    lons = [n[1] for n in nodes.values()]
    f.write(' <bounds minlat="%.7f" minlon="%.7f" maxlat="%.7f" maxlon="%.7f"/>\n'
            % (min(lats), min(lons), max(lats), max(lons)))
    for nid in sorted(nodes):
        lat, lon, tags = nodes[nid]
        if tags:
            f.write(' <node id="%d" %s lat="%.7f" lon="%.7f">\n' % (nid, STAMP, lat, lon))
            for k, v in tags.items():
                f.write('  <tag k="%s" v="%s"/>\n' % (k, esc(v)))
            f.write(' </node>\n')
        else:
            f.write(' <node id="%d" %s lat="%.7f" lon="%.7f"/>\n' % (nid, STAMP, lat, lon))
    for wid, ids, tags in ways:
        f.write(' <way id="%d" %s>\n' % (wid, STAMP))
        for nid in ids:
            f.write('  <nd ref="%d"/>\n' % nid)
        for k, v in tags.items():
            f.write('  <tag k="%s" v="%s"/>\n' % (k, esc(v)))
        f.write(' </way>\n')
    f.write('</osm>\n')
