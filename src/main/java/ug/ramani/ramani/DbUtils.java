/*
 * Keeps the app's saved places, contacts, contact groups, tips and road incidents in one local
 * SQLite database managed through the Android open-helper lifecycle. Five tables are built on
 * first open and rebuilt when the schema version rises. Callers use typed insert and update
 * methods for favorites and contacts, existence checks that keep contacts unique by phone and
 * groups by group id, and generic query and delete methods that take a table name, a condition or
 * raw SQL. Every method gets the database from the helper itself instead of holding a connection.
 */
package ug.ramani.ramani;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/*This class handles all database access for the application
 * It provides other classes with methods for accessing data in DB
 * that is stored on the apps data directory
 */
class DbUtils extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "ramani.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which discards all stored rows.
	 */
	private static final int SCHEMA_VERSION = 13;
	
	public DbUtils(Context context) {
		super(context, DATABASE_NAME, null, SCHEMA_VERSION);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE favorite (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		"name TEXT, lat TEXT, lon TEXT, zoom TEXT,feature TEXT);");
		
		db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		"name TEXT, lat TEXT, lon TEXT, address TEXT,phone TEXT);");
		
		db.execSQL("CREATE TABLE contactgroup (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		"name TEXT, groupid TEXT, admin TEXT);");
		
		db.execSQL("CREATE TABLE tips (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		"title TEXT, details TEXT, category TEXT, photo1 TEXT, photo2 TEXT);");

        db.execSQL("CREATE TABLE roadincidents (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title TEXT, details TEXT, category TEXT, created TEXT, lon TEXT, lat TEXT, address TEXT, expiry TEXT);");
		
	}

	/**
	 * Runs when the stored version is below SCHEMA_VERSION and keeps no data: it drops every
	 * table, then recreates the empty schema through onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS favorite");
        db.execSQL("DROP TABLE IF EXISTS contact");
        db.execSQL("DROP TABLE IF EXISTS contactgroup");
        db.execSQL("DROP TABLE IF EXISTS tips");
        db.execSQL("DROP TABLE IF EXISTS roadincidents");
        onCreate(db);
	}
	
	public int getLastId(String table){
		// Sorting descending with limit 1 yields at most one row, the one with the highest _id;
		// the table name is concatenated into the SQL, so it must be an existing table.
		Cursor c = this.getReadableDatabase().rawQuery("select _id from "+table+" ORDER BY _id desc limit 1",null);
		c.moveToFirst();
		// Stays 0 when the table is empty, because the loop body never runs on an empty cursor.
		int ret = 0;
		while (c.isAfterLast() == false) {
			ret =  c.getInt(0);
			c.moveToNext();
		}
		c.close();
		return ret;
	}

	public void insert(String name,String lat,String lon){
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("lat", lat);
        cv.put("lon", lon);
        this.getWritableDatabase().insert("favorite","name",cv);
	}

    /**
     * Keys in cv must match the target table's columns; with null as the null-column hack, an
     * empty cv makes the insert fail and return -1 rather than add a blank row.
     */
    public void insert(String tableName, ContentValues cv){

        this.getWritableDatabase().insert(tableName,null,cv);
    }
	public void insert(String name,String lat,String lon,String zoom,String feature){
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("lat", lat);
        cv.put("lon", lon);
        cv.put("zoom", zoom);
        cv.put("feature", feature);
        this.getWritableDatabase().insert("favorite","name",cv);
	}
	/**
	 * The row is picked by _id and only name and coordinates change, so zoom and feature keep
	 * their old values.
	 */
	public void update(String name,String lat,String lon,int id){
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("lat", lat);
        cv.put("lon", lon);
        this.getWritableDatabase().update("favorite", cv,"_id ="+id, null);
	}
	public void insertContact(String name,String lat,String lon,String phone,String address){
		// Rows are keyed by phone: if a contact with this phone already exists nothing is inserted
		// or updated.
		if(!checkPhone(phone)){
	        ContentValues cv = new ContentValues();
	        cv.put("name", name);
	        cv.put("lat", lat);
	        cv.put("lon", lon);
	        cv.put("phone", phone);
	        cv.put("address", address);
	        this.getWritableDatabase().insert("contact","name",cv);
			
		}
	}
	/**
	 * checkGroup keeps group ids unique: a repeated id leaves the existing row, including its
	 * admin, untouched.
	 */
	public void insertGroup(String name,String groupid,String owner){
		if(!checkGroup(groupid)){
	        ContentValues cv = new ContentValues();
	        cv.put("name", name);
	        cv.put("groupid", groupid);
	        cv.put("admin", owner);
	        this.getWritableDatabase().insert("contactgroup","name",cv);
			
		}
	}
	/**
	 * The address column is not touched, and unlike insertContact there is no phone check, so two
	 * rows can end up with the same phone.
	 */
	public void updateContact(String name,String lat,String lon,String phone,int id){
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("lat", lat);
        cv.put("lon", lon);
        cv.put("phone", phone);
        this.getWritableDatabase().update("contact", cv,"_id ="+id, null);
	}

    /*
     * generic query function returning the given columns of all rows in the given table
     */
    public Cursor select_query(String table,String[] cols){

        // The caller owns the returned cursor and must close it; a null cols array returns every
        // column.
        Cursor c = this.getWritableDatabase().query(table,cols,null,null,null,null,null);
        return c;
    }

    public Cursor select_query_raw(String sql){

        // No arguments are bound here, so any values must already be written into the SQL string.
        Cursor c = this.getReadableDatabase().rawQuery(sql, new String[]{});
        return c;
    }

    public void query_raw(String sql){

        this.getReadableDatabase().execSQL(sql);
    }
    
    /*
     * deletes one row using it's id from a given table
     */
    public void delete_query(String table, int id) {
    	// Removes at most one row, since _id is the primary key; an unknown id deletes nothing.
    	this.getWritableDatabase().delete(table,"_id="+id,null);
    }

    public void delete_query(String table, String condition) {
        this.getWritableDatabase().delete(table,condition,null);
    }
	
    /*
     * deletes ALL rows in a table
     */
    public void delete_all(String table) {    	
    	this.getWritableDatabase().delete(table,"",null);
    }

    

	public boolean checkaddress(String name) {
		Cursor c = this.getReadableDatabase().rawQuery("select * from favorite where name = ?", new String[]{name});
			boolean found = c.getCount() > 0;
			c.close();
			return found;
	}
	/**
	 * insertContact relies on this to keep phone numbers unique; the phone is bound as an
	 * argument, so its text is matched literally.
	 */
	public boolean checkPhone(String phone) {
		Cursor c = this.getReadableDatabase().rawQuery("select * from contact where phone = ?", new String[]{phone});
			boolean found = c.getCount() > 0;
			c.close();
			return found;
	}

	public boolean checkGroup(String groupid) {
		Cursor c = this.getReadableDatabase().rawQuery("select * from contactgroup where groupid = ?", new String[]{groupid});
			boolean found = c.getCount() > 0;
			c.close();
			return found;
	}
	
	public ArrayList<String[]> search_query(String q,String[] vals) {
		//runs the query and collects the first five columns of each row
		ArrayList<String[]> places = new ArrayList<String[]>();
		// q must select at least five columns and vals must supply one value per placeholder,
		// otherwise reading a row fails.
		Cursor c = this.getReadableDatabase().rawQuery(q,vals);
		c.moveToFirst();
		while (c.isAfterLast() == false) {
				// The sixth slot is always an empty string, so every row array has length six.
				String[] place = new String[]{c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),""};
		   places.add(place);
		   c.moveToNext();
		}
		c.close();
		return places;
	}
	public ArrayList<String[]> searchOffline(String q) {
		//builds the offline search query but always returns an empty list
		ArrayList<String[]> places = new ArrayList<String[]>();
		String s = "SELECT X(n.Geometry) AS LON,Y(n.Geometry), nt.k,nt.v AS LAT FROM osm_node_tags AS nt JOIN osm_nodes AS n ON (nt.node_id = n.node_id) WHERE nt.v LIKE '%"+q+"%'";

		return places;
	}
	
}
