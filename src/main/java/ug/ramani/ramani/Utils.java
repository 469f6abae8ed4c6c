package ug.ramani.ramani;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.graphhopper.util.Instruction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Helpers shared by the screens: the local data (through DbUtils), the offline map data (through
 * SpatialiteTools), the preferences, the calls to the RAMANI web service, SMS and XMPP messages,
 * and the texts shown and spoken for distances, times and directions.
 */
public class Utils {

	/** The RAMANI web service; its answers are plain text, XML or JSON. */
	static final String SERVER = "http://api.example/";

	/** Where a place is taken to be before the first fix: central Kampala. */
	static final String DEFAULT_LON = "32.582624", DEFAULT_LAT = "0.312901";

	Context context;
	XMPPConnection connection;
	DbUtils dbutils;
	XMPPUtils xmppUtils = new XMPPUtils();
	SharedPreferences prefs;
	private SpatialiteTools spatialite;

	public Utils(Context context) {
		this(context, null);
	}

	public Utils(Context context, XMPPConnection connection) {
		this.context = context;
		this.connection = connection;
		this.dbutils = new DbUtils(context);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/*
	 * ---------------------------------------------------------------------
	 * Preferences and the device
	 * ---------------------------------------------------------------------
	 */

	public String getPref(String key) {
		return prefs.getString(key, "");
	}

	public boolean getBoolPref(String key) {
		return prefs.getBoolean(key, false);
	}

	/** A value that is not set, or not a number, sets no limit. */
	public float getFloatPref(String key) {
		try {
			return Float.parseFloat(getPref(key));
		} catch (NumberFormatException e) {
			return Float.MAX_VALUE;
		}
	}

	public String generateDeviceId(String email) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return UUID.nameUUIDFromBytes((email + ":" + androidId).getBytes()).toString();
	}

	/** The id stored at sign-in, or a new one made from the account. */
	public String getDeviceId() {
		String id = getPref("device_id");
		if (id.length() == 0 && getPref("account_id").length() > 0) {
			id = generateDeviceId(getPref("account_id"));
			prefs.edit().putString("device_id", id).commit();
		}
		return id;
	}

	/** -1 when there is no account, 0 when this device is not yet registered with it, 1 when it is. */
	public int getDeviceSetupState() {
		if (getPref("account_id").length() == 0) {
			return -1;
		}
		return getPref("device_setup").equals(getDeviceId()) ? 1 : 0;
	}

	private List<NameValuePair> account() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", getPref("account_id")));
		params.add(new BasicNameValuePair("password", getPref("account_password")));
		params.add(new BasicNameValuePair("device_id", getDeviceId()));
		return params;
	}

	public void signUp(DoInFuture done, String email, String password, String deviceId, String phone) {
		request(SERVER + "signup", Arrays.<NameValuePair>asList(new BasicNameValuePair("email", email),
				new BasicNameValuePair("password", password), new BasicNameValuePair("device_id", deviceId),
				new BasicNameValuePair("phone", phone)), done);
	}

	/** Answers "success:" and the account as XML, or the reason it failed. */
	public void signIn(DoInFuture done, String email, String password, String deviceId) {
		request(SERVER + "signin", Arrays.<NameValuePair>asList(new BasicNameValuePair("email", email),
				new BasicNameValuePair("password", password), new BasicNameValuePair("device_id", deviceId)), done);
	}

	/** Registers this device, or updates its description, and remembers it on success. */
	public void createUpdateDevice(final DoInFuture done) {
		List<NameValuePair> params = account();
		params.add(new BasicNameValuePair("device_description", getPref("device_description")));
		params.add(new BasicNameValuePair("phone", getPref("phone")));
		request(SERVER + "device", params, new DoInFuture() {
			@Override
			void onComplete(Object res) {
				if ("success".equals(res)) {
					prefs.edit().putString("device_setup", getDeviceId()).commit();
				}
				done.onComplete(res);
			}
		});
	}

	/** Hands on the account's devices as pairs of id and description, or the error text. */
	public void getDeviceList(final DoInFuture done) {
		request(SERVER + "devices", account(), new DoInFuture() {
			@Override
			void onComplete(Object res) {
				try {
					JSONArray arr = new JSONArray((String) res);
					List<NameValuePair> devices = new ArrayList<NameValuePair>();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						devices.add(new BasicNameValuePair(obj.getString("id"), obj.getString("name")));
					}
					done.onComplete(devices);
				} catch (Exception e) {
					done.onComplete(res);
				}
			}
		});
	}

	/**
	 * Hands on the device's last position as lon, lat, title, details, speed, heading and a window
	 * title; lon and lat are empty when it has none.
	 */
	public void getLastLocation(String deviceId, final DoInFuture done) {
		List<NameValuePair> params = account();
		params.add(new BasicNameValuePair("track_device", deviceId));
		request(SERVER + "position", params, new DoInFuture() {
			@Override
			void onComplete(Object res) {
				String[] loc = {"", "", "", "", "", "", "Device Location"};
				try {
					JSONObject obj = new JSONObject((String) res);
					String[] keys = {"lon", "lat", "title", "details", "speed", "heading", "device"};
					for (int i = 0; i < keys.length; i++) {
						loc[i] = obj.optString(keys[i], loc[i]);
					}
				} catch (Exception e) {
					loc[6] = String.valueOf(res);
				}
				done.onComplete(loc);
			}
		});
	}

	/** Sends where this device is to the RAMANI service, so that it can be tracked, and shows it. */
	public void myLocation(XMPPConnection connection) {
		final String[] place = getPlace("current");
		savePosition(new DoInFuture() {
			@Override
			void onComplete(Object res) {
				displayMessage("My Location", place[1] + ", " + place[0] + "\n" + res);
			}
		});
	}

	/** Sends the saved current place to the RAMANI service as this device's position. */
	public void savePosition(DoInFuture done) {
		String[] place = getPlace("current");
		List<NameValuePair> params = account();
		params.add(new BasicNameValuePair("lon", place[0]));
		params.add(new BasicNameValuePair("lat", place[1]));
		request(SERVER + "position/save", params, done);
	}

	/*
	 * ---------------------------------------------------------------------
	 * The RAMANI web service
	 * ---------------------------------------------------------------------
	 */

	/** Posts the form to the address and returns the answer; any answer but 200 is an error. */
	public String uploadData(List<NameValuePair> params, String address) {
		try {
			return post(address, params);
		} catch (IOException e) {
			return "ERROR " + e.getMessage();
		}
	}

	public void postData(DoInFuture done, List<NameValuePair> params, String address) {
		request(address, params, done);
	}

	String post(String address, List<NameValuePair> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (NameValuePair p : params) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Server returned HTTP " + connection.getResponseCode() + " "
						+ connection.getResponseMessage());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] data = new byte[4096];
			int count;
			while ((count = in.read(data)) != -1) {
				answer.write(data, 0, count);
			}
			in.close();
			return answer.toString("UTF-8").trim();
		} finally {
			connection.disconnect();
		}
	}

	String post(String path, String... pairs) throws IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		return post(SERVER + path, params);
	}

	/** Runs the post off the UI thread and hands the answer, or the error, to done on the UI thread. */
	private void request(final String address, final List<NameValuePair> params, final DoInFuture done) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... v) {
				return uploadData(params, address);
			}

			@Override
			protected void onPostExecute(String res) {
				done.onComplete(res);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Incidents newer than lastId near the position, as a JSON array. */
	public String getIncidents(int lastId, String lon, String lat) throws IOException {
		return post("incidents", "last_id", "" + lastId, "lon", lon, "lat", lat);
	}

	public String[] sendIncident(String lat, String lon, String duration, String category, String details)
			throws IOException {
		return new String[] {post("incident", "lat", lat, "lon", lon, "duration", duration, "category", category,
				"details", details, "phone", getPref("phone"))};
	}

	/** The traffic segments and the incidents near the position for the weekday and time, as two JSON arrays. */
	public String[] getTraffic(String lat, String lon, String day, String time) throws Exception {
		JSONObject obj = new JSONObject(post("traffic", "lat", lat, "lon", lon, "day", day, "time", time));
		return new String[] {obj.getJSONArray("traffic").toString(), obj.getJSONArray("incidents").toString()};
	}

	public String getTips(int lastId) throws IOException {
		return post("tips", "last_id", "" + lastId);
	}

	public void saveTip(final String details, final String title, final String category) {
		request(SERVER + "tip", Arrays.<NameValuePair>asList(new BasicNameValuePair("title", title),
				new BasicNameValuePair("details", details), new BasicNameValuePair("category", category)),
				new DoInFuture() {
					@Override
					void onComplete(Object res) {
						Toast.makeText(context, "Tip: " + res, Toast.LENGTH_LONG).show();
					}
				});
	}

	public String getPotw() throws IOException {
		return post("potw");
	}

	public String savePotw(String caption, String photo) throws IOException {
		return post("potw/save", "caption", caption, "photo", photo, "phone", getPref("phone"));
	}

	public String getAdverts() throws IOException {
		return post("adverts");
	}

	/** RAMANI users whose name or phone holds the text, as name and phone. */
	public ArrayList<String[]> fetchContacts(String name) {
		ArrayList<String[]> contacts = new ArrayList<String[]>();
		try {
			JSONArray arr = new JSONArray(post("contacts", "name", name));
			for (int i = 0; i < arr.length(); i++) {
				contacts.add(new String[] {arr.getJSONObject(i).getString("name"), arr.getJSONObject(i).getString("phone")});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contacts;
	}

	/** The OSM node tags and nodes the service holds, as two JSON arrays. */
	public String[] getOSMData() throws Exception {
		JSONObject obj = new JSONObject(post("osm"));
		return new String[] {obj.getJSONArray("tags").toString(), obj.getJSONArray("nodes").toString()};
	}

	public Document getDomElement(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/*
	 * ---------------------------------------------------------------------
	 * Local data: places, received places, contacts and groups
	 * ---------------------------------------------------------------------
	 */

	/** Every row of the query, its values as text ("" for null). */
	ArrayList<String[]> rows(String sql, String... args) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		Cursor c = dbutils.getReadableDatabase().rawQuery(sql, args);
		while (c.moveToNext()) {
			String[] row = new String[c.getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = c.isNull(i) ? "" : c.getString(i);
			}
			rows.add(row);
		}
		c.close();
		return rows;
	}

	/** Where the place of the given kind ("current", "dest", ...) was last saved: lon, lat, name. */
	public String[] getPlace(String type) {
		return new String[] {prefs.getString(type + "_lon", DEFAULT_LON), prefs.getString(type + "_lat", DEFAULT_LAT),
				prefs.getString(type + "_name", "My Location"), "", "", ""};
	}

	public void saveAddress(String lat, String lon, String name, String type) {
		prefs.edit().putString(type + "_lat", lat).putString(type + "_lon", lon)
				.putString(type + "_name", name.length() > 0 ? name : "My Location").commit();
	}

	/**
	 * Favourite places have a feature; received places have none. Rows are lon, lat, name, zoom,
	 * feature and the row id.
	 */
	public ArrayList<String[]> getAllFav() {
		return rows("SELECT lon, lat, name, zoom, feature, _id FROM favorite WHERE feature IS NOT NULL ORDER BY _id");
	}

	public ArrayList<String[]> getAllFavPlaces() {
		return rows("SELECT lon, lat, name, zoom, feature, _id FROM favorite WHERE feature IS NOT NULL AND name <> ''"
				+ " ORDER BY name COLLATE NOCASE");
	}

	/** Favourites not yet uploaded, newest first. */
	public ArrayList<String[]> getAllFavNew() {
		return rows("SELECT lon, lat, name, zoom, feature, _id FROM favorite WHERE feature IS NOT NULL AND _id > ?"
				+ " ORDER BY _id DESC", prefs.getString("fav_uploaded", "0"));
	}

	/** Marks the favourites up to the id as uploaded. */
	public void resetFav(int id) {
		prefs.edit().putString("fav_uploaded", "" + id).commit();
	}

	public String[] getFavPlace(int position) {
		return getAllFav().get(position);
	}

	public ArrayList<String[]> getAllInbox() {
		return rows("SELECT lon, lat, name, zoom, feature, _id FROM favorite WHERE feature IS NULL ORDER BY _id");
	}

	public String[] getMessagePlace(int position) {
		return getAllInbox().get(position);
	}

	public void deleteMsg(int position) {
		dbutils.delete_query("favorite", Integer.parseInt(getMessagePlace(position)[5]));
	}

	/** Rows are lon, lat, name, phone, address and the row id. */
	public ArrayList<String[]> getAllContacts() {
		return rows("SELECT lon, lat, name, phone, address, _id FROM contact ORDER BY _id");
	}

	public String[] getContact(int position) {
		return getAllContacts().get(position);
	}

	/** The saved contact's name for the user's JID, or the phone number in it. */
	public String getContactName(String jid) {
		String phone = jidToPhone(jid);
		ArrayList<String[]> found = rows("SELECT name FROM contact WHERE phone = ?", phone);
		return found.size() > 0 && found.get(0)[0].length() > 0 ? found.get(0)[0] : phone;
	}

	/** Rows are name, room, admin and the row id. */
	public ArrayList<String[]> getAllGroups() {
		return rows("SELECT name, groupid, admin, _id FROM contactgroup ORDER BY _id");
	}

	/** Opens the form that adds a favourite, filled with the place. */
	public void favAdd(String mode, int id, String lon, String lat, String name) {
		favAdd(mode, id, lon, lat, name, "");
	}

	public void favAdd(String mode, int id, String lon, String lat, String name, String feature) {
		final Dialog frm = form(R.layout.favorite_add);
		final EditText[] fields = fields(frm, new int[] {R.id.fav_name, R.id.fav_lon, R.id.fav_lat},
				new String[] {name, lon, lat});
		final Spinner features = (Spinner) frm.findViewById(R.id.feature);
		ArrayAdapter<String> da = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, osmFeatures());
		da.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		features.setAdapter(da);
		features.setSelection(Math.max(0, da.getPosition(feature)));
		frm.findViewById(R.id.fav_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] t = texts(fields);
				if (t[0].length() == 0 || t[1].length() == 0 || t[2].length() == 0) {
					Toast.makeText(context, "Enter the name, longitude and latitude", Toast.LENGTH_LONG).show();
				} else {
					dbutils.insert(t[0], t[2], t[1], "15", String.valueOf(features.getSelectedItem()));
					displayMessage("Save", "Address successfully");
				}
				frm.dismiss();
			}
		});
		frm.show();
	}

	/** Opens the form that adds a contact, filled with the values. */
	public void contactAdd(String mode, int id, String lon, String lat, String name, String phone) {
		final Dialog frm = form(R.layout.contacts);
		final EditText[] fields = fields(frm, new int[] {R.id.fav_name, R.id.fav_lon, R.id.fav_lat, R.id.fav_phone},
				new String[] {name, lon, lat, phone});
		frm.findViewById(R.id.fav_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] t = texts(fields);
				if (t[0].length() == 0 || t[3].length() == 0) {
					Toast.makeText(context, "Enter the name and phone number", Toast.LENGTH_LONG).show();
				} else {
					dbutils.insertContact(t[0], t[2], t[1], t[3], "");
					displayMessage("Save", "Contact saved successfully");
				}
				frm.dismiss();
			}
		});
		frm.show();
	}

	private Dialog form(int layout) {
		final Dialog frm = new Dialog(context);
		frm.setContentView(layout);
		frm.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		frm.setCancelable(true);
		frm.findViewById(R.id.fav_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				frm.dismiss();
			}
		});
		return frm;
	}

	private static EditText[] fields(Dialog frm, int[] ids, String[] values) {
		EditText[] fields = new EditText[ids.length];
		for (int i = 0; i < ids.length; i++) {
			fields[i] = (EditText) frm.findViewById(ids[i]);
			fields[i].setText(values[i]);
		}
		return fields;
	}

	private static String[] texts(EditText[] fields) {
		String[] texts = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			texts[i] = fields[i].getText().toString().trim();
		}
		return texts;
	}

	public void displayMessage(String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.show();
	}

	/** What to do with a place found by a category search. */
	public void poiActions(final String[] place, XMPPConnection connection) {
		String[] options = {"Get Directions", "Show on Map", "Add To Favorites"};
		new AlertDialog.Builder(context).setAdapter(new FavOptionArrayAdapter(context, options),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 2) {
							favAdd("add", 0, place[0], place[1], place[2]);
						} else {
							Intent intent = new Intent(context, NavigationActivity.class);
							intent.putExtra("lon", place[0]);
							intent.putExtra("lat", place[1]);
							intent.putExtra("name", place[2]);
							intent.putExtra("type", which == 0 ? "place" : "showplace");
							context.startActivity(intent);
						}
					}
				}).setNegativeButton("Cancel", null).setTitle(place[2]).show();
	}

	/*
	 * ---------------------------------------------------------------------
	 * Offline map data (txmp)
	 * ---------------------------------------------------------------------
	 */

	private synchronized SpatialiteTools spatialite() {
		if (spatialite == null) {
			spatialite = new SpatialiteTools();
		}
		return spatialite;
	}

	public ArrayList<String[]> offlineSearch(String query, String lon, String lat) {
		return spatialite().searchOffline(query, lat, lon);
	}

	public ArrayList<String[]> offlinePOISearch(String tag, String lon, String lat, String key) {
		return spatialite().searchPOIOffline(tag, lat, lon, key);
	}

	public ArrayList<String[]> offlineJunctions(String lon, String lat) {
		return spatialite().searchJunctions(lat, lon);
	}

	/** Road signs ahead, within a distance that grows with the speed in km/h. */
	public ArrayList<String[]> offlineRoadSigns(String lon, String lat, double speed) {
		return spatialite().searchRoadSignals(lat, lon, distanceFactor(speed));
	}

	/** Metres ahead to warn about at the speed in km/h. */
	public double distanceFactor(double speed) {
		if (speed < 30) {
			return 200;
		} else if (speed < 70) {
			return 300;
		} else if (speed < 90) {
			return 350;
		}
		return 500;
	}

	public void spDbQuery(String sql) {
		spatialite().db_query(sql);
	}

	public int checkNodeTag(long nodeId) {
		return spatialite().checkNodeTag(nodeId);
	}

	/**
	 * Writes a contributed road sign or place into txmp as a node below the last one, with the OSM
	 * tags that the searches read.
	 */
	public void saveRoadSign(String lon, String lat, String feature, String name, String heading) {
		long id = Long.parseLong(spatialite().getLastOsmId()) - 1;
		spatialite().db_query("INSERT INTO osm_nodes(node_id,Geometry,filtered) VALUES (?,GeomFromText(?,4326),0)",
				String.valueOf(id), "POINT(" + Double.parseDouble(lon) + " " + Double.parseDouble(lat) + ")");
		String[] tags = osmTags(feature, name, heading);
		for (int i = 0; i < tags.length; i += 2) {
			spatialite().db_query("INSERT INTO osm_node_tags(node_id,k,v,sub) VALUES (?,?,?,?)", String.valueOf(id),
					tags[i], tags[i + 1], String.valueOf(checkNodeTag(id)));
		}
	}

	/** The OSM tags of a contributed feature: key, value, key, value... */
	static String[] osmTags(String feature, String name, String heading) {
		switch (feature) {
		case "hump":
			return new String[] {"traffic_calming", "hump", "name", name};
		case "crossing":
		case "traffic_signals":
			return new String[] {"highway", feature, "name", name};
		case "roundabout":
			return new String[] {"junction", "roundabout", "name", name};
		case "junction":
			return new String[] {"junction", "yes", "name", name};
		case "speed":
			return new String[] {"traffic_sign", "maxspeed", "maxspeed", name};
		case "corner":
		case "overtaking":
			return new String[] {feature, name, "bearing", heading};
		case "ablackspot":
		case "sblackspot":
			return new String[] {feature, name};
		case "tertiary":
			return new String[] {"highway", "tertiary", "name", name};
		case "car_repair":
		case "towing":
			return new String[] {"shop", feature, "name", name};
		default:
			return new String[] {"amenity", feature, "name", name};
		}
	}

	/*
	 * ---------------------------------------------------------------------
	 * Messages: SMS and XMPP
	 * ---------------------------------------------------------------------
	 */

	/** Sends the place by SMS in the "LAT:.. LON:.. NAME:.." form that SMSReceiver reads. */
	public void sendMsg(String to, String msg) {
		String text = msg.replaceFirst("^TYPE:\\S+\\s+", "");
		SmsManager.getDefault().sendTextMessage(to, null, text, null, null);
		Toast.makeText(context, "Sent to " + to, Toast.LENGTH_SHORT).show();
	}

	public String xmppUserId(String phoneNumber) {
		return "rm" + phoneNumber.replaceFirst("^256", "0") + "@chat.example";
	}

	/** The phone number in a JID such as rm0772000001@chat.example/Smack. */
	public String jidToPhone(String jid) {
		return jid.split("/")[0].split("@")[0].replaceFirst("^rm", "");
	}

	/**
	 * Sends a command as "TYPE:<type> LAT:.. LON:.." and the fields that processMessage reads for
	 * it, then "NAME:..", to a user (chat) or to the group of a room or member JID (groupchat).
	 */
	public void sendMessage(String type, String lat, String lon, String name, String phone, String remarks,
			String to, String chatType, String speed, String heading, XMPPConnection connection) {
		String body = "TYPE:" + type + " LAT:" + lat + " LON:" + lon;
		if (type.equals("contact")) {
			body += " PHONE:" + phone;
		} else if (type.equals("position")) {
			body += " SPEED:" + speed + " HEADING:" + heading;
		} else if (type.equals("status")) {
			body += " REPLYTO:" + connection.getUser();
		}
		if (remarks.length() > 0) {
			body += " " + remarks;
		}
		body += " NAME:" + name;
		if (chatType.equals("groupchat")) {
			xmppUtils.sendMUCMessage(new MultiUserChat(connection, to.split("/")[0]), body);
		} else {
			xmppUtils.sendMessage(to, body, connection);
		}
	}

	public void sendLocationRequest(String phone, String chatType) {
		sendMessage("location_request", "", "", "", "", "", xmppUserId(phone), chatType, "", "", connection);
	}

	/** Asks for the phone number of a RAMANI user, makes them a member of the group and invites them. */
	public void addContactToGroup(final MultiUserChat group, XMPPConnection connection, final String groupName) {
		final EditText input = new EditText(context);
		input.setHint("Phone number");
		new AlertDialog.Builder(context).setTitle("Invite to " + groupName).setView(input)
				.setPositiveButton("Invite", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final String jid = xmppUserId(input.getText().toString().trim());
						new AsyncTask<Void, Void, String>() {
							@Override
							protected String doInBackground(Void... v) {
								try {
									group.grantMembership(jid);
								} catch (Exception e) {
									e.printStackTrace();
								}
								xmppUtils.addMUCMember(group, jid, getPref("phone"));
								return jid;
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}).setNegativeButton("Cancel", null).show();
	}

	/*
	 * ---------------------------------------------------------------------
	 * Texts
	 * ---------------------------------------------------------------------
	 */

	public String distanceToString(double metres) {
		return distanceToString(metres, false);
	}

	/** "850 M" or "1.2 KM"; spoken, "850 metres" or "1.2 kilometres". */
	public String distanceToString(double metres, boolean spoken) {
		if (metres < 1000) {
			return Math.round(metres) + (spoken ? " metres" : " M");
		}
		return String.format("%.1f", metres / 1000) + (spoken ? " kilometres" : " KM");
	}

	/** Milliseconds as "1 h 5 min" or "12 min". */
	public String timeToString(long millis) {
		long minutes = Math.round(millis / 60000.0);
		return minutes < 60 ? minutes + " min" : (minutes / 60) + " h " + (minutes % 60) + " min";
	}

	/** How long ago a time in seconds since 1970 was. */
	public String timeago(long seconds) {
		long ago = Math.max(0, System.currentTimeMillis() / 1000 - seconds);
		if (ago < 3600) {
			return (ago / 60) + " minutes ago";
		} else if (ago < 86400) {
			return (ago / 3600) + " hours ago";
		}
		return (ago / 86400) + " days ago";
	}

	/** The words for a GraphHopper instruction sign on the named street. */
	public String buildInstructions(String sign, String name) {
		String onto = name == null || name.length() == 0 ? "" : " onto " + name;
		switch (Integer.parseInt(sign)) {
		case Instruction.TURN_SHARP_LEFT:
			return "Turn sharp left" + onto;
		case Instruction.TURN_LEFT:
			return "Turn left" + onto;
		case Instruction.TURN_SLIGHT_LEFT:
			return "Turn slight left" + onto;
		case Instruction.TURN_SLIGHT_RIGHT:
			return "Turn slight right" + onto;
		case Instruction.TURN_RIGHT:
			return "Turn right" + onto;
		case Instruction.TURN_SHARP_RIGHT:
			return "Turn sharp right" + onto;
		case Instruction.FINISH:
			return "You have arrived at your destination";
		case Instruction.REACHED_VIA:
			return "You have reached a stop on your route";
		case Instruction.USE_ROUNDABOUT:
			return "Enter the roundabout" + onto;
		case Instruction.LEAVE_ROUNDABOUT:
			return "Leave the roundabout" + onto;
		default:
			return "Continue" + (onto.length() > 0 ? " on " + name : "");
		}
	}

	/** The kinds of place a favourite can be. */
	public List<String> osmFeatures() {
		return Arrays.asList("place", "car_repair", "towing", "fuel", "parking", "restaurant", "hotel",
				"hospital", "bank", "atm", "police", "market");
	}

	public List<String> weekDays() {
		return Arrays.asList("mon", "tue", "wed", "thu", "fri", "sat", "sun");
	}

	public List<String> durationUnits() {
		return Arrays.asList("minutes", "hours", "days");
	}
}
