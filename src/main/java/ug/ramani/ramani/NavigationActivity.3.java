/*
 * Plans routes and delivers road-incident alerts, with a chat link to an XMPP server. A Timer
 * wakes every minute and posts to the main-thread handler, which reads the newest stored incident
 * id, fetches newer incidents through utils on a background AsyncTask, stores them in the
 * roadincidents table and raises one system notification. A map dialog built in code with
 * mapsforge lets a long press choose an origin, a destination or message coordinates; these are
 * written into orig/dest, wayPoints and navPlaceNames, the lists behind navPlaceAdpt. Waypoints
 * survive recreation as a flat lat/lon string array. Fields such as utils, dbutils, wayPoints,
 * navPlaceNames, navPlaceAdpt, pdialog, r, tts and wl must be non-null before the methods that use
 * them run.
 */
package ug.ramani.ramani;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.graphhopper.util.shapes.GHPoint;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NavigationActivity extends Activity {
	/**
	 * Created with the activity, so it is bound to the main looper; runnables posted from the
	 * Timer thread run on the UI thread.
	 */
	final Handler handler = new Handler();

	private Menu myMenu;
	EditText msg_lat;
	EditText msg_lon;

	Uri imageUri;
	Dialog tapMap;

	private TileCache tileCache1;
	private TileRendererLayer tileRendererLayer1;
	private String mapsFolder;
	private XMPPConnection connection;
	private TextToSpeech tts;

	TimerTask notificationTimerTask;

	ArrayList<String[]> orig;
	ArrayList<String[]> dest;
	ArrayList<String[]> places;
	ArrayList<String> navPlaceNames;
	ArrayAdapter navPlaceAdpt = null;
	ArrayList<GHPoint> wayPoints = null;

	/**
	 * Stays true until setDestOrig is given an explicit origin (type 1), which sets it to false.
	 */
	boolean userCurrentLocation = true;
	boolean isImage = true;
	/**
	 * Default coordinates are held as strings because they are passed to utils as strings and are
	 * only parsed when the map dialog is centred.
	 */
	String currentLon = "32.582624";
	String currentLat = "0.312901";
	DbUtils dbutils;

	MapView m;
	ProgressDialog pdialog;

	Utils utils;
	PowerManager.WakeLock wl;

	Timer notificationTimer;

	/**
	 * Connection attempt failures are caught, so login is tried only when isConnected is true. The
	 * connection is returned whether or not connect or login succeeded, so callers must check its
	 * state. The icon change is wrapped in runOnUiThread so that this blocking method can be
	 * called from a worker thread.
	 */
	public XMPPConnection connect(String username, String password) {
		// Create a connection
		SmackAndroid.init(getApplicationContext());
		String host = "xmpp-host.example";
		String port = "5222";
		String service = "chat.example";
		Log.e("XMPP DETAILS", username);
		ConnectionConfiguration connConfig = null;
		connConfig = new ConnectionConfiguration(host,
				Integer.parseInt(port), service);
		connConfig.setDebuggerEnabled(true);
		
		// With required security the connection fails rather than continue unencrypted when TLS
		// cannot be negotiated.
		connConfig.setSecurityMode(SecurityMode.required);

		XMPPConnection connection = new XMPPTCPConnection(connConfig);

		try {
			connection.connect();
		} catch (XMPPException ex) {
		} catch (SmackException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (connection.isConnected()) {
				connection.login(username, password);
				Log.e("XMPP Client", "Logged in as " + connection.getUser());
				// The XMPP timer task is stopped only after login has succeeded.
				stopXMPPtimertask();
				Presence presence = new Presence(Presence.Type.available);
				connection.sendPacket(presence);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getActionBar().setIcon(
								getResources().getDrawable(
										R.drawable.car_green));
					}
				});
			}

		} catch (XMPPException ex) {
			Log.e("XMPP Client",
					"[SettingsDialog] Failed to log in as " + username + " "
							+ ex.toString());
		} catch (SaslException e) {
			e.printStackTrace();
		} catch (SmackException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return connection;
	}

	public String xmppUserId(String phoneNumber) {
		return "rm" + phoneNumber.replaceFirst("^256", "0") + "@chat.example";
	}

	/**
	 * True once there are at least two points, an origin plus one destination; wayPoints must be
	 * non-null.
	 */
	private boolean prevRouteAvailabe() {
		boolean response = false;
		if (wayPoints.size() > 1) {
			response = true;
		}
		return response;
	}

	/**
	 * Speaks only when the nav_sounds preference is on. stop() empties the queue first, so
	 * QUEUE_ADD starts the new text at once. Any exception, including one from an unset tts, is
	 * shown through logUser.
	 */
	private void speakOut(String text) {
		try{
		if (utils.getBoolPref("nav_sounds")) {
			tts.stop();
			tts.speak(text, TextToSpeech.QUEUE_ADD, null);
		} else {
			logUser("I CAN'T SPEAK");
			Log.e("SPEECH ERROR", "I CAN'T SPEAK");
		}
		} catch (Exception e) {
			logUser(e.getLocalizedMessage());
		}
	}

	@Override
	public void onPause() {
		try {
			// Throwable is caught because release() throws when the lock is not held, and wl may
			// also be unset.
			wl.release();
		} catch (Throwable e) {
		}
		;
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved for fewer than two points, which matches prevRouteAvailabe.
		if (wayPoints == null || wayPoints.size() <= 1) {
			return;
		}
		// Points are flattened as lat, lon pairs; three points give six strings: lat0, lon0, lat1,
		// lon1, lat2, lon2.
		String[] s = new String[wayPoints.size() * 2];
		int i = 0;
		for (int k = 0; k < wayPoints.size(); k++) {

			GHPoint gp = wayPoints.get(k);
			s[i] = Double.toString(gp.lat);
			i++;
			s[i] = Double.toString(gp.lon);
			i++;
		}
		outState.putStringArray("coordinates", s);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is stored but nothing is inflated into it; returning true lets it be shown.
		myMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every handled item returns false after acting. Only ids not listed fall through to
		// return true.
		switch (item.getItemId()) {
		case R.id.home:
			Intent mainpage = new Intent(this, MainActivity.class);
			startActivity(mainpage);
			return false;

		case R.id.mylocation:
			utils.myLocation(connection);
			return false;
		case R.id.prefs:
			// Launch Preference activity
			Intent i = new Intent(this, EditPreferences.class);
			startActivity(i);
			return false;
		case R.id.directions:
			showNavSearch();
			return false;
		case R.id.contacts:

			Intent contactpage = new Intent(this, ContactActivity.class);
			startActivity(contactpage);
			return false;
		case R.id.startstop:
			startStopClick();
			return false;
		case R.id.reroute:
			reCalRoute(false);
			return false;
		case R.id.reverse:
			reCalRoute(true);
			return false;
		case R.id.instructions:
			displayInstructions();
			return false;
		default:
			break;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// if the result is capturing Image
		switch (requestCode) {
		// Request codes: 100 is camera image, 200 is camera video, 1 is picked image, 11 is picked
		// video. isImage is set before resultCode is checked, so it reflects the last request even
		// when cancelled. imageUri must already point at the capture file.
		case 100: // camera image capture
			isImage = true;
			if (resultCode == RESULT_OK) {
				// successfully captured the image
				// launching upload activity
				launchUploadActivity(isImage, imageUri.getPath());

			} else if (resultCode == RESULT_CANCELED) {
				// user cancelled Image capture
				Toast.makeText(getApplicationContext(),
						"User cancelled image capture", Toast.LENGTH_SHORT)
						.show();

			} else {
				// failed to capture image
				Toast.makeText(getApplicationContext(),
						"Sorry! Failed to capture image", Toast.LENGTH_SHORT)
						.show();
			}

			break;
		case 200: // camera video capture
			isImage = false;
			if (resultCode == RESULT_OK) {
				// video successfully recorded
				// launching upload activity
				launchUploadActivity(isImage, imageUri.getPath());

			} else if (resultCode == RESULT_CANCELED) {
				// user cancelled recording
				Toast.makeText(getApplicationContext(),
						"User cancelled video recording", Toast.LENGTH_SHORT)
						.show();

			} else {
				// failed to record video
				Toast.makeText(getApplicationContext(),
						"Sorry! Failed to record video", Toast.LENGTH_SHORT)
						.show();
			}

			break;

		case 1:
			isImage = true;
			if (resultCode == RESULT_OK) {
				// The picked item's content Uri is turned into a file path through getPath before
				// upload.
				launchUploadActivity(isImage, getPath(data.getData()));
			}

			break;
		case 11:
			isImage = false;
			if (resultCode == RESULT_OK) {
				launchUploadActivity(isImage, getPath(data.getData()));
			}

			break;

		}

	}

	/**
	 * The timer's first run has zero delay, so together with the direct call two fetches are
	 * started right away.
	 */
	public void initNotifications() {
		startNotificationTimer();
		fetchNewNotifications();  
	}

	public void startNotificationTimer() {
		// Each call makes a new Timer and the field keeps only the latest, so stop the old one
		// before starting again.
		notificationTimer = new Timer();
		initializeNotificationTimerTask();
		notificationTimer.schedule(notificationTimerTask, 0, 60000);
	}

	/**
	 * The View argument is not read. The Timer is nulled because a cancelled Timer cannot schedule
	 * again, and the next start creates a fresh one.
	 */
	public void stopNotificationtimertask(View v) {
		if (notificationTimer != null) {
			notificationTimer.cancel();
			notificationTimer = null;
		}
	}

	public void initializeNotificationTimerTask() {
		// run() executes on the Timer thread; posting through handler moves the database query and
		// AsyncTask creation onto the main thread.
		notificationTimerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						fetchNewNotifications();
					}
				});
			}
		};
	}

	Ringtone r = null;

	/**
	 * Sends the highest local _id (0 when the table is empty) with the current coordinates so only
	 * newer incidents are fetched. A failed request yields null, which is passed on to
	 * processNotifications.
	 */
	public void fetchNewNotifications() {
		try {
			int id = 0;

			Cursor c = dbutils
					.select_query_raw("SELECT _id FROM roadincidents order by _id desc LIMIT 1");
			if (c.getCount() > 0) {
				c.moveToFirst();
				// With LIMIT 1 this loop reads at most one row.
				while (c.isAfterLast() == false) {
					id = c.getInt(0);
					c.moveToNext();
				}
			}

			c.close();
			final int last_id = id;
			// The thread-pool executor keeps this request from waiting behind other AsyncTasks on
			// the default serial executor.
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... v) {
					String res = null;
					try {
						res = utils.getIncidents(last_id, currentLon,
								currentLat);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return res;
				}

				@Override
				protected void onPostExecute(String sgt) {
					processNotifications(sgt);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} catch (Exception e) {
		}
	}

	/**
	 * Cancels the progress dialog if one is showing; the exception is ignored when it is unset.
	 * Replies of seven characters or fewer, such as "[]", are treated as having no incidents. A
	 * null reply throws inside the try and is logged with its value.
	 */
	public void processNotifications(String info) {
		try {
			pdialog.cancel();
		} catch (Exception e) {

		}
		try {
			if (info.length() > 7) {

				// The raw reply is handed to incidentToOSM before it is parsed and stored.
				incidentToOSM(info, false);
				JSONArray arr = new JSONArray(info);

				ArrayList<ContentValues> notifications = new ArrayList<ContentValues>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					ContentValues cv = new ContentValues();
					cv.put("title", obj.getString("title"));
					cv.put("details", obj.getString("details"));
					cv.put("category", obj.getString("category"));
					cv.put("lon", obj.getString("lon"));
					cv.put("lat", obj.getString("lat"));
					cv.put("created", obj.getString("created"));
					// The server's id becomes the local _id, so the next fetch's last_id is the
					// largest server id received.
					cv.put("_id", obj.getInt("id"));
					cv.put("address", obj.getString("address"));
					cv.put("expiry", obj.getString("expiry"));

					dbutils.insert("roadincidents", cv);
					notifications.add(cv);

				}

				// The sound and the notification happen only when at least one incident was
				// parsed.
				if (notifications.size() > 0) {
					r.play();
					createNotification(info, notifications);
				}

			}
		} catch (Exception e) {
			Log.e("INFO", String.valueOf(info));
			e.printStackTrace();
		}

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void createNotification(String result,
			ArrayList<ContentValues> notifications) {

		Intent intent = new Intent(this, NotificationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("type", "notifications");
		// A request code taken from the current time gives each PendingIntent its own code.
		PendingIntent pIntent = PendingIntent.getActivity(this,
				(int) System.currentTimeMillis(), intent, 0);

		String title = "[RAMANI] Communnity News";
		// One incident uses its category as the label; several use "notifications". Three
		// incidents give "3 notifications", and one incident in category Flood gives "1 Flood".
		String lb = (String) notifications.get(0).get("category");
		if (notifications.size() > 1)
			lb = "notifications";
		String txt = notifications.size() + " " + lb;

		Notification n = new Notification.Builder(this)
				.setContentTitle(title).setContentText(txt)
				.setSmallIcon(R.drawable.notification)
				.setContentIntent(pIntent).setAutoCancel(true).build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed id 0 makes each new alert replace the previous one.
		notificationManager.notify(0, n);

	}

	/**
	 * Reads the MediaStore DATA column for the Uri and returns null when the query gives no
	 * cursor. The same images column is used for picked videos.
	 */
	public String getPath(Uri uri) {
		String s = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			s = cursor.getString(column_index);
		}
		return s;
	}

	/**
	 * type 1 sets the origin, type 2 appends a destination, and type 3 fills the message
	 * coordinate fields. orig/dest rows hold lon, lat, a "lat, lon" label and three empty strings.
	 * Tapping lat 0.5, lon 32.1 with type 2 after an origin gives wayPoints [origin, (0.5, 32.1)]
	 * and the name "0.5,32.1". tapMap must exist, because it is dismissed at the end.
	 */
	public void setDestOrig(Double lat, Double lon, int type) {

		if (type == 1) {
			if (orig == null) {
				orig = new ArrayList<String[]>();
			}
			// New origins are inserted at index 0 and old ones are kept, so the newest comes
			// first.
			orig.add(
					0,
					new String[] { Double.toString(lon),
							Double.toString(lat),
							Double.toString(lat) + ", "
									+ Double.toString(lon), "", "", "" });
			// The origin always occupies index 0 of wayPoints and navPlaceNames: it replaces the
			// first entry, or is added when the lists are empty.
			if (wayPoints.size() > 0) {
				wayPoints.set(0, new GHPoint(lat, lon));
			} else {
				wayPoints.add(0, new GHPoint(lat, lon));
			}
			if (navPlaceNames.size() > 0) {
				navPlaceNames.set(0, Double.toString(lat) + ","
						+ Double.toString(lon));
			} else {
				navPlaceNames.add(0, Double.toString(lat) + ","
						+ Double.toString(lon));
			}
			userCurrentLocation = false;

		} else if (type == 2) {
			if (dest == null) {
				dest = new ArrayList<String[]>();
			}
			dest.add(
					0,
					new String[] { Double.toString(lon),
							Double.toString(lat),
							Double.toString(lat) + ", "
									+ Double.toString(lon), "", "", "" });
			wayPoints.add(new GHPoint(lat, lon));
			navPlaceNames.add(Double.toString(lat) + ","
					+ Double.toString(lon));
		} else if (type == 3) {
			msg_lat.setText(Double.toString(lat));
			msg_lon.setText(Double.toString(lon));
		}

		navPlaceAdpt.notifyDataSetChanged();
		tapMap.dismiss();

	}

	/**
	 * Type selects the list target: 1 for origin, 2 for destination, 3 for location search. Any
	 * other type shows nothing.
	 */
	public void showFavList(int type) { 
		ArrayList<String[]> places = utils.getAllFavPlaces();
		if (type == 1) {
			displayPlaceList(places, "orig");
		} else if (type == 2) {
			displayPlaceList(places, "dest");
		} else if (type == 3) {
			displayPlaceList(places, "location_search");
		}
	}

	/**
	 * Any type other than 1 sends the chosen inbox place to the destination list.
	 */
	public void showInboxList(int type) {
		ArrayList<String[]> places = utils.getAllInbox();
		if (type == 1) {
			displayPlaceList(places, "orig");
		} else {
			displayPlaceList(places, "dest");
		}
	}

	/**
	 * Builds the picker dialog in code. The long-press override captures type, so each dialog
	 * routes its taps to setDestOrig with the target it was opened for.
	 */
	public void showMap(final int type) {

		RelativeLayout mRl = new RelativeLayout(this);
		m = new MapView(this);
		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The 70-pixel top margin leaves room for the search field, which is 70 high at top 5,
		// above the map.
		par.topMargin = 70;
		mRl.addView(m, par);

	
		// mapsFolder must end with a path separator, because the subfolder is appended directly.
		MapDataStore mapDataStore = new MapFile(new File(mapsFolder + "r1ds/"
				 + "uganda" + ".map"));

		this.tileCache1 = AndroidUtil.createTileCache(this,
				getClass().getSimpleName(), m.getModel().displayModel
						.getTileSize(), 1f, m.getModel().frameBufferModel
						.getOverdrawFactor());

		// Layers are cleared so that only this renderer layer is drawn.
		m.getLayerManager().getLayers().clear();
		this.tileRendererLayer1 = new TileRendererLayer(tileCache1,
				mapDataStore, m.getModel().mapViewPosition,
				AndroidGraphicFactory.INSTANCE) {

			@Override
			public boolean onLongPress(LatLong tapLatLong, Point layerXY,
					Point tapXY) {
				setDestOrig(tapLatLong.latitude, tapLatLong.longitude, type);
				return true;
			}
		};
		this.tileRendererLayer1.setTextScale(1.5f);
		this.tileRendererLayer1.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
		// This start position is overridden below by the current location at zoom 12.
		m.getModel().mapViewPosition.setMapPosition(new MapPosition(
				mapDataStore.boundingBox().getCenterPoint(), (byte) 15));

		m.getLayerManager().getLayers().add(this.tileRendererLayer1);

		tapMap = new Dialog(this);

		tapMap.setContentView(mRl);
		tapMap.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		tapMap.setCancelable(true);

		m.setBuiltInZoomControls(true);
		m.setClickable(true);
		m.getMapScaleBar().setVisible(true);
		m.getMapZoomControls().setZoomLevelMin((byte) 10);
		m.getMapZoomControls().setZoomLevelMax((byte) 20);
		m.getModel().mapViewPosition.setCenter(new LatLong(Double
				.parseDouble(currentLat), Double.parseDouble(currentLon)));
		m.getModel().mapViewPosition.setZoomLevel((byte) 12);
		TextView insLabel = new TextView(this);
		insLabel.setText("Long tap/press a point \non the map");
		insLabel.setGravity(Gravity.CENTER);
		insLabel.setBackgroundColor(Color.BLACK);
		insLabel.setTextColor(Color.WHITE);
		insLabel.setPadding(5, 1, 5, 2);
		RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 50);
		param4.topMargin = 90;
		param4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mRl.addView(insLabel, param4);

		final EditText txtPlace = new EditText(this);
		txtPlace.setHint("Enter the name of a place or road");
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
				400, 70);
		param1.leftMargin = 5;
		param1.topMargin = 5;
		param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mRl.addView(txtPlace, param1);

		final ImageButton btnSearch = new ImageButton(this);
		
		btnSearch.setBackgroundResource(R.drawable.search);
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(40,
				40);
		// A left margin of 410 places the button just right of the 400-wide field at margin 5.
		param2.leftMargin = 410;
		param2.topMargin = 5;
		param2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mRl.addView(btnSearch, param2);

		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pdialog.setMessage("Please wait...");
                pdialog.show();
                // Searches on a worker thread using the current coordinates, then passes the
                // results to mapPlaceResults and cancels the progress dialog on the main thread.
                new AsyncTask<Void, Void, ArrayList<String[]>>() {
    				@Override
    				protected ArrayList<String[]> doInBackground(Void... v) {
    					return utils.offlineSearch(txtPlace.getText().toString(), currentLon, currentLat);
    				}
    				@Override
    				protected void onPostExecute(ArrayList<String[]> sgt) {
    					mapPlaceResults(sgt);
    					pdialog.cancel();
    				}
    			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
                
				
			}

		});

		tapMap.show();

	}

	/**
	 * Confirming removes the entry at position from navPlaceNames only and refreshes the list;
	 * wayPoints, orig and dest keep their entries.
	 */
	public void deleteDestination(final int position) {

		new AlertDialog.Builder(this)
				.setTitle("Delete Route Point")
				.setMessage("Are you sure you want to delete this entry?")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								navPlaceNames.remove(position);
								navPlaceAdpt.notifyDataSetChanged();

							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// do nothing
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();

	}

	/**
	 * Fetches data through utils.getOSMData off the main thread, where an exception yields null,
	 * then hands the array and the verbose flag to processOSMData.
	 */
	public void updateData(final boolean verbose) {
		new AsyncTask<Void, Void, String[]>() {
			@Override
			protected String[] doInBackground(Void... v) {
				String[] res = null;
				try {
					res = utils.getOSMData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return res;
			}
			@Override
			protected void onPostExecute(String[] sgt) {
				processOSMData(sgt, verbose);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
