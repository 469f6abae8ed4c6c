/*
 * Local SpatiaLite database of OSM nodes, ways and tags, opened once per instance and queried with
 * spatial SQL. The search methods return lists of six-string arrays whose first two entries are
 * longitude and latitude and whose third is a display name; the rest are optional fields. Several
 * searches run two queries: a first pass finds the nearest matching node ids, and a second pass
 * fetches the names of those nodes. The remaining methods read single values such as extreme node
 * ids or tag values, or run arbitrary statements. Database errors are printed or logged and never
 * rethrown, so callers get default or partial results instead.
 */
package ug.ramani.ramani;

import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;

import jsqlite.Callback;
import jsqlite.Database;
import jsqlite.Stmt;

public class SpatialiteTools {
	/**
	 * Fixed path under the external storage root, computed once when the class loads.
	 */
	private static final String DATABASE_NAME = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/vetmp/r1ds/txmp";

	private Database db = null;

	public SpatialiteTools() {
		// The Database object is created before open is tried, so the field is set even when open
		// throws. The failure is only logged.
		db = new Database();
		try {
			db.open(DATABASE_NAME, 0x06);
			new Callback() {

				@Override
				public void types(String[] types) {
					
				}

				@Override
				public boolean newrow(String[] rowdata) {
					return false;
				}

				@Override
				public void columns(String[] coldata) {
					
				}
			};
		} catch (jsqlite.Exception e) {
			Log.e("ERROR", e.toString());
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Merges two result sets: named nodes whose name contains q, and way tags whose value contains
	 * q. Both matches ignore case.
	 */
	public ArrayList<String[]> searchOffline(String q, String lat, String lon){
		ArrayList<String[]> places = new ArrayList<String[]>();
		String query = "SELECT X(n.Geometry) AS LON,Y(n.Geometry) AS LAT, nt.v AS NAME, nt.node_id FROM osm_node_tags AS nt JOIN osm_nodes AS n ON (nt.node_id = n.node_id) WHERE nt.k = 'name' AND LOWER(nt.v) LIKE LOWER('%' || ? || '%')";
		
		if(db != null){
			try {
				Stmt rows = db.prepare(query);
				rows.bind(1, q);
				while(rows.step()){
					// Node rows are laid out as lon, lat, name, node_id, "", "".
					String[] place = {rows.column_string(0),rows.column_string(1),rows.column_string(2), rows.column_string(3),"",""};
					places.add(place);
				}
				
			} catch (jsqlite.Exception e) {
				e.printStackTrace();
			}
			
		}
		// MakePoint takes x then y, so lon is bound before lat. Ordering by name and then distance
		// puts each way's closest node first within a run of equal names.
		String sql="SELECT Distance(n.Geometry, MakePoint(CAST(? AS REAL),CAST(? AS REAL))) AS distance, X(n.Geometry) AS LON, Y(n.Geometry) AS LAT, owt.v AS NAME FROM osm_way_tags AS owt, osm_way_refs AS ow, osm_nodes AS n WHERE owt.way_id = ow.way_id AND ow.node_id = n.node_id AND LOWER(owt.v) like LOWER('%' || ? || '%') order by NAME, distance";
		if(db != null){
			try {
				Stmt rows = db.prepare(sql);
				rows.bind(1, lon);
				rows.bind(2, lat);
				rows.bind(3, q);
				String name = "";
				while(rows.step()){
					// ways come as many nodes; keep only the first row of each name
					if(!name.equalsIgnoreCase(rows.column_string(3))){
						String[] place = {rows.column_string(1),rows.column_string(2),rows.column_string(3), "","",""};
						places.add(place);
					}
					name = rows.column_string(3);
					
				}
				
			} catch (jsqlite.Exception e) {
				e.printStackTrace();
			}
			
		}
		return places;
	}
	
	/**
	 * Returns nothing unless at least one junction is found. Otherwise the list starts with a "My
	 * Location" entry at the given point, followed by the junctions' names in case-insensitive
	 * order.
	 */
	public ArrayList<String[]> searchJunctions(String lat, String lon){
		ArrayList<String[]> places = new ArrayList<String[]>();
		ArrayList<String> categories = new ArrayList<String>();
		
		Stmt rows;
		// Takes up to the 100 nearest nodes tagged junction=yes or junction=roundabout, ignoring
		// case in the value. The distance column is scaled by 111195.
		String sql = "SELECT Distance(n.Geometry, MakePoint(CAST(? AS REAL),CAST(? AS REAL))) * 111195 AS distance, n.node_id FROM osm_node_tags AS nt, osm_nodes n WHERE n.node_id = nt.node_id AND nt.k = 'junction' AND (LOWER(nt.v) = LOWER('yes') OR LOWER(nt.v) = LOWER('roundabout')) ORDER BY distance LIMIT 100";
		if(db != null){
			try{
				rows = db.prepare(sql);
				rows.bind(1, lon);
				rows.bind(2, lat);
				while(rows.step()){
					categories.add(rows.column_string(1));
					
				}
			}catch(jsqlite.Exception e){
				e.printStackTrace();
			}
			
		}
		String nodes = "";
		// Builds an OR filter from the ids; for example, ids 5 and 9 give "n.node_id = 5 OR
		// n.node_id = 9".
		for(int i=0; i<categories.size(); i++){
			if(nodes.length()==0)
				nodes += "n.node_id = "+categories.get(i);
			else
				nodes += " OR n.node_id = "+categories.get(i);
		}
		if(nodes.length()>0){
			// The join on name tags drops junctions that have no name.
			sql = "SELECT X(n.Geometry) AS LON,Y(n.Geometry) AS LAT, nt.v AS NAME FROM osm_node_tags AS nt JOIN osm_nodes AS n ON (nt.node_id = n.node_id) WHERE nt.k = 'name' AND ("+nodes+") ORDER BY nt.v COLLATE NOCASE";
			if(db != null){
				try {
					
					rows = db.prepare(sql);
					String[] place = {lon,lat,"My Location","","",""};
					places.add(place);
					while(rows.step()){
						String[] place1 = {rows.column_string(0),rows.column_string(1),rows.column_string(2),"","",""};
						places.add(place1);
					}
					
				} catch (jsqlite.Exception e) {
					e.printStackTrace();
				}
				
			}
		}	
		return places;
	}
	
		
	/**
	 * key is bound to the tag key and tag to its value, which is matched ignoring case. The 10
	 * nearest matching nodes are then looked up by name, unordered, and unnamed nodes are dropped.
	 */
	public ArrayList<String[]> searchPOIOffline(String tag, String lat, String lon,String key){
		ArrayList<String[]> places = new ArrayList<String[]>();
		ArrayList<String> categories = new ArrayList<String>();
		Stmt rows;
		String sql = "SELECT Distance(n.Geometry, MakePoint(CAST(? AS REAL),CAST(? AS REAL))) * 111195 AS distance, n.node_id FROM osm_node_tags AS nt, osm_nodes n WHERE n.node_id = nt.node_id AND nt.k = ? AND LOWER(nt.v) = LOWER(?) ORDER BY distance LIMIT 10";
		if(db != null){
			try{
				rows = db.prepare(sql);
				rows.bind(1, lon);
				rows.bind(2, lat);
				rows.bind(3, key);
				rows.bind(4, tag);
				while(rows.step()){
					categories.add(rows.column_string(1));
					
				}
			}catch(jsqlite.Exception e){
				e.printStackTrace();
			}
			
		}
		String nodes = "";
		for(int i=0; i<categories.size(); i++){
			if(nodes.length()==0)
				nodes += "n.node_id = "+categories.get(i);
			else 
				nodes += " OR n.node_id = "+categories.get(i);
		}
		if(nodes.length()>0){
			sql = "SELECT X(n.Geometry) AS LON,Y(n.Geometry) AS LAT, nt.v AS NAME FROM osm_node_tags AS nt JOIN osm_nodes AS n ON (nt.node_id = n.node_id) WHERE nt.k = 'name' AND ("+nodes+")";
			Log.e("POI", sql);
			if(db != null){
				try {
					
					rows = db.prepare(sql);
					while(rows.step()){
						String[] place = {rows.column_string(0),rows.column_string(1),rows.column_string(2),"","",""};
						places.add(place);
						Log.e("POI", sql);
					}
					
				} catch (jsqlite.Exception e) {
					e.printStackTrace();
				}
				
			}
		}
		return places;
	}

	
	
	
	/**
	 * Each kept row is lon, lat, label, scaled distance, extra value, tag key. LIMIT 30 applies
	 * before the distance filter, so fewer than 30 rows can come back.
	 */
	public ArrayList<String[]> searchRoadSignals(String lat, String lon, double maxdist){
		ArrayList<String[]> places = new ArrayList<String[]>();
		int m = 1;
		String sql = "SELECT X(n.Geometry) AS LON,Y(n.Geometry) AS LAT, nt.v AS NAME, Distance(n.Geometry, MakePoint(CAST(? AS REAL),CAST(? AS REAL))) * 111195 AS distance, nt.node_id, nt.k FROM osm_node_tags AS nt, osm_nodes n WHERE nt.node_id = n.node_id AND ((nt.k = 'accident' OR nt.k = 'broken bridge' OR nt.k = 'construction' OR nt.k = 'floods' OR nt.k = 'road closed' OR nt.k = 'police' OR nt.k = 'traffic_jam' OR nt.k = 'rain' OR nt.k = 'ablackspot' OR nt.k = 'sblackspot') OR ((nt.k = 'highway' OR nt.k = 'junction' OR nt.k = 'traffic_calming' OR nt.k = 'traffic_sign' OR nt.k = 'corner' OR nt.k = 'overtaking') AND (nt.v = 'traffic_signals' OR nt.v = 'mini_roundabout' OR nt.v = 'crossing' OR nt.v = 'roundabout' OR nt.v = 'hump' OR nt.v = 'maxspeed' OR nt.v = 'yes' OR nt.v = 'no' OR nt.v = 'sharp_left' OR nt.v = 'slight_left' OR nt.v = 'sharp_right' OR nt.v = 'slight_right'))) ORDER BY distance LIMIT 30";
		if(db != null){
			try {
				Stmt rows = db.prepare(sql);
				rows.bind(1, lon);
				rows.bind(2, lat);
				while(rows.step()){
					// incidents are reported from three times the normal distance
					if(isIncident(rows.column_string(5)))
						m = 3;
					else
						m = 1; 
					
					// For example, with maxdist 50, an accident at 120 is kept because 120 ≤ 150,
					// while traffic signals at 120 are dropped.
					if(rows.column_double(3)<=(m * maxdist)){
						String kv = rows.column_string(2);
						String v = "";
						if(isIncident(rows.column_string(5))){ // CONVERT ALL INICDENTS TO NAME CATEGORY
							kv = rows.column_string(5);
						}
						// CHECK FOR TRAFFIC SIGNAL SIGNS
						if(rows.column_string(2).equalsIgnoreCase("maxspeed")){
							v = getSpeedValue(rows.column_string(4)); // GET FROM node_tags
						}else if(rows.column_string(5).equalsIgnoreCase("corner")){
							v = getBearingValue(rows.column_string(4)); // GET FROM node_tags
						}else if(rows.column_string(5).equalsIgnoreCase("overtaking")){
							kv = "overtaking";
							v = getBearingValue(rows.column_string(4)); // GET FROM node_tags
						}else if(rows.column_string(2).equalsIgnoreCase("yes")){
							kv = rows.column_string(5);
							v = "";
						}
						String[] place = {rows.column_string(0),rows.column_string(1),kv,rows.column_string(3),v,rows.column_string(5)};
						places.add(place);
					}
						
				} 
			} catch (jsqlite.Exception e) {
				e.printStackTrace();
			}
		}else{
			Log.e("DB","THE DB IS NULL");
		}	
		return places;
	}
	
	/**
	 * Case-insensitive match against the ten incident keys listed in the first group of
	 * searchRoadSignals' SQL filter.
	 */
	public boolean isIncident(String name){
		boolean ret = false;
		if(name.equalsIgnoreCase("accident")
				|| name.equalsIgnoreCase("construction")
				|| name.equalsIgnoreCase("road closed")
				|| name.equalsIgnoreCase("floods") 
				|| name.equalsIgnoreCase("broken bridge") 
				|| name.equalsIgnoreCase("rain") 
				|| name.equalsIgnoreCase("police") 
				|| name.equalsIgnoreCase("traffic_jam") 
				|| name.equalsIgnoreCase("ablackspot") 
				|| name.equalsIgnoreCase("sblackspot")){
			ret = true;
		}
			
		return ret;
	}
	
	/**
	 * Returns "0" when the node has no maxspeed tag or the query fails. node_id is placed into the
	 * SQL text as is, so it is expected to be a numeric id.
	 */
	public String getSpeedValue(String node_id){
		String spd = "0";
		try {
			String sql = "SELECT v FROM osm_node_tags where node_id = "+node_id + " AND k = 'maxspeed' limit 1";
			Stmt rows = db.prepare(sql);
			while(rows.step()){
			spd = rows.column_string(0);
			}
			return spd;
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}
		return spd;
	}
	
	/**
	 * Same lookup as getSpeedValue but for the "bearing" tag, with the same "0" default.
	 */
	public String getBearingValue(String node_id){
		String spd = "0";
		try {
			String sql = "SELECT v FROM osm_node_tags where node_id = "+node_id + " AND k = 'bearing' limit 1";
			Stmt rows = db.prepare(sql);
			while(rows.step()){
			spd = rows.column_string(0);
			}
			return spd;
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}
		return spd;
	}
	
	
	/**
	 * Highest node_id among the tags, or "-12000" when there are none or the query fails.
	 */
	public String getLastTagId(){
		String node_id = "-12000";
		try {
			String sql = "SELECT node_id FROM osm_node_tags order by node_id desc limit 1";
			Stmt rows = db.prepare(sql);
			while(rows.step()){
			node_id = rows.column_string(0);
			}
			return node_id;
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}
		return node_id;
	}
	
	public String getLastNodeId(){
		String node_id = "-12000";
		try {
			String sql = "SELECT node_id FROM osm_nodes order by node_id desc limit 1";
			Stmt rows = db.prepare(sql);
			while(rows.step()){
			node_id = rows.column_string(0);
			}
			return node_id;
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}
		return node_id;
	}
	
	public String getLastOsmId(){
		String node_id = "-12000";
		try {
			// Ascending order with LIMIT 1 gives the smallest id at or below -12000, or -12000
			// itself when no such node exists.
			String sql = "SELECT node_id FROM osm_nodes WHERE node_id <= -12000 order by node_id limit 1";
			Stmt rows = db.prepare(sql);
			while(rows.step()){
			node_id = rows.column_string(0);
			}
			return node_id;
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}
		return node_id;
	}
	
	/**
	 * Returns the number of tag rows plus one; for example, two tags give 3. On an error part-way
	 * through, it returns the count reached so far.
	 */
	public int checkNodeTag(Long node_id){
		int ret = 1;
		String sql = "SELECT * FROM osm_node_tags WHERE node_id = "+node_id;
		try {
			
			Stmt rows = db.prepare(sql);
			while(rows.step()){
				ret = ret + 1;
			}
			return ret;
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Joins the first five columns of the osm_nodes entry in geometry_columns with ", ". If
	 * several rows match, the last one wins, and "-12000" is returned when none match.
	 */
	public String myTest(){
		
		String node_id = "-12000";
		try {
			String sql = "SELECT * FROM geometry_columns WHERE f_table_name = 'osm_nodes'";
			Stmt rows = db.prepare(sql);
			while(rows.step()){
			node_id = rows.column_string(0)+", "+rows.column_string(1)+", "+rows.column_string(2)+", "+ rows.column_string(3) + ", " + rows.column_string(4);
			}
			return node_id;
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}
		return node_id;
	}
	
	/**
	 * Runs the SQL with no row callback; errors are logged together with the statement text.
	 */
	public void db_query(String sql){
		try {
			db.exec(sql, null);
		} catch (jsqlite.Exception e) {
			Log.e("SQLITE",e.toString()+" "+sql);
		}
	}
	
	/** Runs one statement with the values bound to its parameters, in order. */
	public void db_query(String sql, String... values){
		try {
			Stmt stmt = db.prepare(sql);
			// Parameters are 1-based, so values[0] fills the first "?".
			for (int i = 0; i < values.length; i++) {
				stmt.bind(i + 1, values[i]);
			}
			// The statement is stepped once, which is enough for a write but returns at most one
			// row, and that row is not read.
			stmt.step();
		} catch (jsqlite.Exception e) {
			Log.e("SQLITE",e.toString()+" "+sql);
		}
	}
}
