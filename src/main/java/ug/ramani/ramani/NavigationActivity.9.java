/*
 * Runs the in-car navigation screen: it shows the user's position on a mapsforge map and turns a
 * GraphHopper instruction list into on-screen and speakOut prompts. Each location fix goes into
 * locChange, which fills in a missing speed, updates the distance counters and periodically calls
 * the traffic, street-name and advert lookups. It then redraws the position marker and, when a
 * route is loaded, passes the fix to changeInstructions. changeInstructions picks a prompt by
 * comparing the distance to the destination and to the next turn against speed-dependent
 * thresholds, and uses boolean fields so each prompt is announced once. Tips are fetched on a
 * background thread and stored in a local table, and restoreState rebuilds waypoints from a saved
 * coordinate array.
 */
package ug.ramani.ramani;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.shapes.GHPoint;
import java.util.ArrayList;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NavigationActivity extends Activity {
	DbUtils dbutils;
	Utils utils;
	/**
	 * Marker for the current position. Both displayLocation overloads remove it and add a new one
	 * on every call.
	 */
	Marker loc_mk;
	/**
	 * Titled marker that the five-argument displayLocation adds next to loc_mk. It is removed
	 * again on that overload's next call.
	 */
	Marker loc_mk1;
	ProgressDialog pdialog;
	Dialog navSearch;
	MapView map;
	TextView distanceLeft, totalDistance;
	TextView navSpeed;
	TextView navTxtHeader;
	ImageView navImage;
	ImageButton btnIns;
	ImageButton btnReroute;
	RotateView rotateView;
	/**
	 * Route geometry. changeInstructions treats its last element as the destination, so it must be
	 * non-empty whenever insList is set.
	 */
	ArrayList<LatLong> geoPoints;
	ArrayList<String> navPlaceNames;

	boolean sendpos = true;
	boolean ttsEnable = false;
	boolean getMyLocation = false;
	boolean showInitNavSearch = true;
	/**
	 * These four flags stop the prepare, now, arrival and almost-there prompts from repeating on
	 * every fix. resetRoute clears them.
	 */
	boolean firstInstruction = false;
	boolean secondInstruction = false;
	boolean destInstruction = false;
	boolean destInstruction1 = false;
	/**
	 * Fix counters that pace the periodic lookups in locChange. Each one triggers its lookup at 0,
	 * counts up to its limit, then wraps back to 0.
	 */
	int positionCount = 0;
	int positionCount1 = 0;
	int positionCount2 = 0;
	String statusMsg = "Available";
	float devHeading = 0;
	int offCourseCount = 0;
	int currentInstructionId = 0;
	Instruction nextInstruction = null;
	/**
	 * Last fix kept as strings. updateDistanceMoved parses them before locChange overwrites them,
	 * so there they still hold the previous position.
	 */
	String currentLon = "32.582624";
	String currentLat = "0.312901";
	/**
	 * Read in locChange: the ready handling runs only if this is already false when the first fix
	 * arrives.
	 */
	private volatile boolean prepareInProgress = true;
	ArrayList<GHPoint> wayPoints = null;
	ArrayList<String[]> shareLocationWith = null;
	boolean roadSignInProgress = false;
	/**
	 * Parallel arrays of tip data, all indexed by the same qpos in displayTip.
	 */
	String[] sTitles = null;
	String[] sDetails = null;
	String[] sPhoto = null;
	/**
	 * Kilometres travelled since resetRoute. distTot is compared with it in kilometres, while
	 * insDistLeft is kept in metres.
	 */
	double distMoved = 0;
	double distTot = 0;
	double insDistLeft = 0;
	boolean routeStarted = false;
	Instruction currentInstruction = null;
	InstructionList insList = null;
	String roadName = "";
	boolean mapRoad = false;
	/**
	 * Previous fix, used by computeSpeed when the provider reports no speed.
	 */
	Location prevLoc = null;
	ImageButton btnStatus;
	private XMPPConnection connection;

	public void displayTip(int qpos) {
		navSearch = new Dialog(this);
		navSearch.setContentView(R.layout.tipdetails);
		navSearch.getWindow()
				.setLayout(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
		navSearch.setCancelable(true);
		navSearch.setTitle(sTitles[qpos]);
		TextView tv = (TextView) navSearch.findViewById(R.id.tv_details);

		tv.setText(Html.fromHtml(sDetails[qpos]));

		String imgBase64 = sPhoto[qpos];

		ImageView photo = (ImageView) navSearch.findViewById(R.id.iv_photo);
		// Only strings longer than 30 characters are treated as a photo. If decoding fails the
		// error is logged and the dialog still opens without an image.
		if (imgBase64.length() > 30) {
			try {
				byte[] imageAsBytes = Base64.decode(imgBase64.getBytes(),
						Base64.DEFAULT);
				photo.setImageBitmap(BitmapFactory.decodeByteArray(
						imageAsBytes, 0, imageAsBytes.length));

			} catch (Exception e) {
				Log.e("BASE64", imgBase64);
			}
		} else {
			Log.e("IMAGE", "THERE IS NO IMAGE");
		}
		navSearch.show();
	}

	public void fetchTips() {
		int id = 0;
		// Because of the descending order and LIMIT 1, the loop reads at most one row: the highest
		// stored _id. id stays 0 when the table is empty.
		Cursor c = dbutils.select_query_raw("SELECT _id FROM tips order by _id desc LIMIT 1");
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				id = c.getInt(0);
				c.moveToNext();
			}
		}
		c.close();
		final int last_id = id;
		// utils.getTips runs on the thread pool, and its result comes back to processTips on the
		// UI thread. On an exception res stays null.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String res = null;
				try {
					res = utils.getTips(last_id);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return res;
			}

			@Override
			protected void onPostExecute(String sgt) {
				processTips(sgt);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void processTips(String info) {
		// Assumes pdialog was already created. It is dismissed before any parsing happens.
		pdialog.cancel();
		try {
			if (info.length() > 0) {
				JSONArray arr = new JSONArray(info);
				JSONObject obj;

				for (int i = 0; i < arr.length(); i++) {
					obj = arr.getJSONObject(i);

					ContentValues cv = new ContentValues();
					cv.put("title", obj.getString("title"));
					cv.put("details", obj.getString("details"));
					cv.put("category", obj.getString("category"));
					cv.put("photo1", obj.getString("photo1"));
					cv.put("photo2", obj.getString("photo2"));
					// The server id is stored as _id, which fetchTips later reads back as the
					// highest id held. If parsing stops partway, the rows already inserted are
					// kept.
					cv.put("_id", obj.getInt("id"));
					dbutils.insert("tips", cv);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void displayMessage(String title, String text) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(text);
		alertDialog.show();
	}

	public String getPref(String pref) {
		// Returns an empty string when the preference has never been set.
		return PreferenceManager.getDefaultSharedPreferences(this).getString(
				pref, "");
	}

	public void displayLog(String title, String msg) {
		Log.e(title, msg);
	}

	public void resetRoute() {
		Time tm = new Time(Time.getCurrentTimezone());
		tm.setToNow();
		startTs = tm.toMillis(true);
		totalDistance.setText("0KM");
		distanceLeft.setText("0KM");
		navSpeed.setText("0KPH");
		navTxtHeader.setText("START");
		distMoved = 0;
		destInstruction = false;
		firstInstruction = false;
		secondInstruction = false;
		destInstruction1 = false;
		Layers layers = map.getLayerManager().getLayers();
		// Keeps only the layer at index 0 and drops every route and marker layer added above it.
		while (layers.size() > 1) {
			layers.remove(1);
		}
		btnReroute.setVisibility(View.VISIBLE);
		navImage.setVisibility(View.VISIBLE);
		navTxtHeader.setVisibility(View.VISIBLE);
		totalDistance.setVisibility(View.VISIBLE);
		distanceLeft.setVisibility(View.VISIBLE);
		btnIns.setVisibility(View.VISIBLE);
	}

	public void updateRoute(String str) {
	}

	long startTs = 0;

	public void updateDistanceMoved(double lon, double lat, double speedA) {
		// speedA is in km/h, because locChange passes 3.6 × m/s. Fixes at 3 km/h or slower are
		// ignored entirely, and startLat/startLon stay put, so the distance they cover is counted
		// at the next moving fix.
		if (speedA > 3) {
			float res[] = new float[1];
			Location.distanceBetween(startLat, startLon, lat, lon, res);
			distMoved += (res[0] / 1000);

			float res1[] = new float[1];
			Location.distanceBetween(Double.parseDouble(currentLat),
					Double.parseDouble(currentLon), lat, lon, res1);
			// Metres from the previous fix, subtracted from the remaining distance of the current
			// instruction and floored at 0.
			insDistLeft -= res1[0];
			if (insDistLeft < 0) {
				insDistLeft = 0;
			}
			double lft = (distTot - distMoved);
			String units = "KM";
			// Under 1 km the value is shown in metres. For example, distTot 5.0 and distMoved 4.25
			// give lft 0.75, shown as "750.00M", while lft 2.5 is shown as "2.50KM".
			if (lft > 0 && lft < 1) {
				lft *= 1000;
				units = "M";
			}
			if (lft < 0)
				lft = 0;
			String lft1 = String.format("%.2f", lft);

			distanceLeft.setText(lft1 + units);

			startLat = lat;
			startLon = lon;
		}
	}


	public void updateRoutePosition(String lon, String lat, String title,
			String desc, float heading) {
		try {

			double aLat = Double.parseDouble(lat);
			double aLon = Double.parseDouble(lon);

			LatLong startPoint = new LatLong(aLat, aLon);
			// Only recentres the map, without adding a marker. A coordinate that fails to parse
			// ends in an error dialog.
			map.getModel().mapViewPosition.setCenter(startPoint);

		} catch (Exception e) {
			Log.e("ERROR", e.getMessage());
			displayMessage("Error", "Unable to display the location");
		}
	}

	float rHeading = 0;

	public void displayLocation(String lon, String lat, String title, String desc,
			float heading, boolean followme, Double speed) {
		try {
			// Headings are stored mirrored as 360 − bearing, and the view rotates only when this
			// differs from the previous fix by more than 10°. For example, bearing 90 gives 270;
			// if rHeading was 275, the difference is 5 and there is no rotation. rHeading is
			// updated on every call, so the comparison is always with the previous fix, not with
			// the last rotation applied.
			float hdg = 360 - heading;
			float updateHeading = 0;
			if (hdg < rHeading) {
				updateHeading = rHeading - hdg;
			} else {
				updateHeading = hdg - rHeading;
			}

			double aLat = Double.parseDouble(lat);
			double aLon = Double.parseDouble(lon);
			if (updateHeading > 10) {
				rotateView.setHeading(heading);
			}

			rHeading = 360 - heading;

			Layers layers = map.getLayerManager().getLayers();

			if (loc_mk != null) {
				layers.remove(loc_mk);
				map.getLayerManager().redrawLayers();
			}

			LatLong startPoint = new LatLong(aLat, aLon);

			// changeInstructions clears moveMap after it has zoomed to the upcoming turn, so that
			// view is not overridden by following the car.
			if (moveMap) {
				map.getModel().mapViewPosition.animateTo(startPoint);
			}
			loc_mk = createMarker(startPoint, R.drawable.circle_blue);
			layers.add(loc_mk);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void displayLocation(String lon, String lat, String title,
			String desc, int drawable) {
		try {

			double aLat = Double.parseDouble(lat);
			double aLon = Double.parseDouble(lon);

			Layers layers = map.getLayerManager().getLayers();

			if (loc_mk != null) {
				layers.remove(loc_mk);
				map.getLayerManager().redrawLayers();
			}
			if (loc_mk1 != null) {
				layers.remove(loc_mk1);
				map.getLayerManager().redrawLayers();
			}

			LatLong startPoint = new LatLong(aLat, aLon);
			map.getModel().mapViewPosition.animateTo(startPoint);

			// With a title, loc_mk1 is built first and handed to createMarker for loc_mk, and both
			// are added. Without a title, only loc_mk is drawn.
			if (title.length() > 0) {
				loc_mk1 = createMarker(startPoint, title, desc);
				loc_mk = createMarker(startPoint, drawable, loc_mk1);
				layers.add(loc_mk1);
			} else {
				loc_mk = createMarker(startPoint, drawable);
			}

			layers.add(loc_mk);
			map.getModel().mapViewPosition.setZoomLevel((byte) 18);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public float computeDistance(double lat1, double lon1, double lat2,
			double lon2) {
		float dist[] = new float[1];
		// Result is in metres.
		Location.distanceBetween(lat1, lon1, lat2, lon2, dist);
		return dist[0];
	}

	public float computeSpeed(Location currentLoc) {
		float speed = 0;
		if (prevLoc != null) {
			float d = prevLoc.distanceTo(currentLoc);
			// Result is in m/s: the distance between fixes divided by their time difference in
			// whole seconds, with the sign made positive. It returns 0 when there is no previous
			// fix.
			speed = (d / ((prevLoc.getTime() / 1000) - (currentLoc.getTime() / 1000)));
			if (speed < 0) {
				speed = speed * -1;
			}
		}
		return speed;
	}

	public void locChange(Location location) {
		if (!ttsEnable) {
			initTts();
		}
		String msg = "0.0";
		String desc = "";
		try {
			boolean c_speed = false;
			if (!location.hasSpeed()) {
				c_speed = true;
			} else {
				if (location.getSpeed() == 0) {
					c_speed = true;
				}
			}
			// A speed is computed only when the provider gives none or gives exactly 0.
			if (c_speed) {
				location.setSpeed(computeSpeed(location));
			}
			msg = String.valueOf((int) location.getSpeed() * 3.6);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stored after the speed is computed, so computeSpeed always measures against the fix
		// before this one.
		prevLoc = location;
		try {
			String lon = String.valueOf(location.getLongitude());
			String lat = String.valueOf(location.getLatitude());
			String heading = String.valueOf(location.getBearing());
			float hdg = location.getBearing();
			devHeading = hdg;
			// Must run before currentLat/currentLon are overwritten, because it uses them as the
			// previous position.
			updateDistanceMoved(location.getLongitude(),
					location.getLatitude(), 3.6 * location.getSpeed());
			currentLon = lon;
			currentLat = lat;
			// fetchTraffic fires at count 0. The counter then climbs to 300, resets to 0 and fires
			// on the next fix, so it runs once every 301 fixes. The same pattern gives
			// getStreetName every 11 fixes and fetchAdverts every 251.
			if (positionCount == 0) {
				fetchTraffic(currentLat, currentLon);
				positionCount += 1;
			} else if (positionCount == 300) {
				positionCount = 0;
			} else {
				positionCount += 1;
			}
			if (positionCount1 == 0) {
				getStreetName(location.getLatitude(), location.getLongitude());
				positionCount1 += 1;
			} else if (positionCount1 == 10) {
				positionCount1 = 0;
			} else {
				positionCount1 += 1;
			}
			if (positionCount2 == 0) {
				fetchAdverts();
				positionCount2 += 1;
			} else if (positionCount2 == 250) {
				positionCount2 = 0;
			} else {
				positionCount2 += 1;
			}

			utils.saveAddress(lat, lon, "", "current");

			// save the road for drawing
			if (mapRoad) {
				savePoint(roadName, currentLat, currentLon, "18", "tertiary");
			}

			if (insList != null) {
				changeInstructions(location.getLatitude(),
						location.getLongitude(), 3.6 * location.getSpeed(),
						location.getBearing(), location);
			}
			if (sendpos) {
				displayLocation(lon, lat, desc, "Speed: " + msg
						+ " KPH Heading: " + heading, hdg, false,
						location.getSpeed() * 3.6);

			}

			if (shareLocationWith != null) {
				for (int d = 0; d < shareLocationWith.size(); d++) {
					try {
						utils.sendMessage("position", currentLat, currentLat,
								"", "", "", shareLocationWith.get(d)[0],
								shareLocationWith.get(d)[1], msg, heading,
								connection);
					} catch (Exception e) {
					}
				}
			}
			// getMyLocation is set true right after this block on the first fix. So the ready
			// handling runs at most once, and only if preparation had already finished by then.
			if (!getMyLocation && !prepareInProgress) {
				setTitle("RAMANI is ready");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pdialog.cancel();
						if (showInitNavSearch) {
							showInitNavSearch = false;
						}

					}
				});

			}
			getMyLocation = true;
			// max_speed is compared in km/h.
			float m_s = utils.getFloatPref("max_speed");
			if (location.getSpeed() * 3.6 > m_s) {
				speakOut("You are driving above your set maximum speed. \"Please slow down");
			}
			// get road signs
			if (!roadSignInProgress) {
				getRoadSigns(location.getSpeed() * 3.6, location.getBearing());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	boolean moveMap = true;
	double startLat, startLon;

	public void changeInstructions(double latitude, double longitude,
			double speedA, float heading, Location currentLoc) {
		// Reset on every call so the map follows the car again unless one of the turn branches
		// below clears it.
		moveMap = true;
		float distC;
		float distB;
		float almostMax = 200, almostMin = 10, reachedMax = 10, changeInsMax = 30, prepInsMax = 100;

		boolean changed = false;
		double maxDist = 4;
		Instruction ins = null;
		utils.distanceFactor(speedA);
		// adjust the notification distance according to the speed
		if (speedA > 30 && speedA < 70) {
			almostMax = 300;
			prepInsMax = 200;
		} else if (speedA >= 70 && speedA < 90) {
			almostMax = 350;
			prepInsMax = 300;
		} else if (speedA >= 90) {
			almostMax = 500;
			prepInsMax = 500;
		}

		if (!routeStarted) {
			if (insList != null)
				navTxtHeader.setText(utils.distanceToString(insDistLeft));
		}
		navSpeed.setText(String.valueOf(Integer.toString((int) speedA)) + "KPH");
		// distC is the distance in metres to the route's final point.
		distC = computeDistance(latitude, longitude, geoPoints.get(geoPoints.size() - 1).latitude,
				geoPoints.get(geoPoints.size() - 1).longitude);
		if (distC >= almostMin && distC <= almostMax
				&& (!destInstruction && !destInstruction1)) {
			speakOut("You are almost there");
			destInstruction1 = true;
		}
		// if less than 10 then we have reached
		String msg = "";
		// Once destInstruction is set, every later call takes this branch and returns early. The
		// sharing list is replaced with an empty one, so locChange stops sending positions.
		if (distC < reachedMax || destInstruction) {

			statusMsg = "Available";
			btnStatus.setImageDrawable(getResources().getDrawable(
					R.drawable.car_green));

			shareLocationWith = new ArrayList<String[]>();
			navImage.setImageDrawable(getResources().getDrawable(R.drawable.pin));
			setTitle("You have arrived at your destination");
			navTxtHeader.setText(utils.distanceToString(0));
			if (!destInstruction) {
				speakOut("You have arrived at your destination");
				destInstruction = true;
			}
			return;
		}
		if (insList == null) {
			return;
		}
		// When no instruction lies within 4 m of the fix, the fix counts as off course if speed is
		// over 5 km/h. The counter wraps to 0 after reaching 25.
		ins = insList.find(latitude, longitude, maxDist);
		if (ins == null) {
			if (insDistLeft > 0)
				navTxtHeader.setText(utils.distanceToString(insDistLeft));
			if (offCourseCount >= 25) {
				offCourseCount = 0;
			} else if (speedA > 5) {
				offCourseCount += 1;
			}
			return;
		}

		offCourseCount = 0;
		// Requires currentInstruction to be non-null. A different distance or sign counts as a new
		// instruction. currentInstruction is replaced only in the "now" band, so changed stays
		// true on each fix until that band is reached.
		if ((ins.getDistance() != currentInstruction.getDistance() || ins
				.getSign() != currentInstruction.getSign())) {
			currentInstructionId += 1;
			secondInstruction = false;
			nextInstruction = ins;
			changed = true;
		}
		// if the instruction changed then show the change
		if (changed) {
			routeStarted = true;
			msg = utils.buildInstructions(String.valueOf(ins.getSign()),
					ins.getName());
			distB = computeDistance(latitude, longitude, ins.getPoints()
					.getLat(0), ins.getPoints().getLon(0));

			// distB is the distance to the instruction's first point. From 30 m up to prepInsMax
			// gives "Prepare to …". For example, at 50 km/h a distB of 150 m falls in this band
			// because prepInsMax is 200.
			if (distB > 30 && distB <= prepInsMax) {
				String tt = msg;
				if (!tt.toLowerCase().contains("continue")) {
					tt = "Prepare to " + msg;
				}
				setTitle(tt);

				navImage.setImageDrawable(getDirectionIcon(ins.getSign()));
				if (!firstInstruction && msg.trim().length() > 0) {
					speakOut(tt);
					firstInstruction = true;
				}
				navTxtHeader.setText(utils.distanceToString(insDistLeft));
				moveMap = false;
				nearMapView(longitude, latitude, ins.getPoints().getLon(0), ins
						.getPoints().getLat(0));
			} else if (distB > 4 && distB <= changeInsMax) {
				firstInstruction = false;
				setTitle(msg + " now");

				if (!secondInstruction && msg.trim().length() > 0) {
					speakOut(msg + " now");
					secondInstruction = true;
				}

				navImage.setImageDrawable(getDirectionIcon(ins.getSign()));
				currentInstruction = ins;
				insDistLeft = ins.getDistance();

				if (insDistLeft > 0)
					navTxtHeader.setText(utils.distanceToString(insDistLeft));

				moveMap = false;
				nearMapView(longitude, latitude, ins.getPoints().getLon(0), ins
						.getPoints().getLat(0));
			} else {
				setTitle("Continue on " + currentInstruction.getName());
				navImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_continue));
				if (insDistLeft > 0)
					navTxtHeader.setText(utils.distanceToString(insDistLeft));
			}
		} else {
			setTitle("Continue " + currentInstruction.getName());
			navImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_continue));
			if (insDistLeft > 0)
				navTxtHeader.setText(utils.distanceToString(insDistLeft));
		}

	}

	public void nearMapView(Double lon1, Double lat1, Double lon2, Double lat2) {
		ArrayList<LatLong> latLongs = new ArrayList<LatLong>();
		latLongs.add(new LatLong(lat1, lon1));
		latLongs.add(new LatLong(lat2, lon2));
		// A box spanning the car and the turn point, so the map zooms until both are visible.
		BoundingBox bb = new BoundingBox(latLongs);
		fitToBoundingBox(bb);
	}

	public void fitToBoundingBox(BoundingBox boundingBox) {
		Dimension dimension = map.getModel().mapViewDimension.getDimension();
		// Centres the map on the box and takes the zoom from zoomForBounds for the current view
		// size and tile size.
		map.getModel().mapViewPosition.setMapPosition(new MapPosition(boundingBox.getCenterPoint(),
				LatLongUtils.zoomForBounds(dimension, boundingBox, map.getModel().displayModel.getTileSize())));
	}

	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			try {
				// Holds flattened lat,lon pairs and needs at least 4 entries, which is two points.
				// An odd trailing entry is skipped by the loop bound. For example, 5 entries give
				// 2 waypoints. A missing array ends in the outer catch.
				String[] coord = savedInstanceState.getStringArray("coordinates");
				if (coord.length >= 4) {

					wayPoints = new ArrayList<GHPoint>();
					navPlaceNames = new ArrayList<String>();
					try {
						for (int i = 0; i < coord.length - 1; i += 2) {
							// Adds an empty place name for each waypoint so the two lists stay the
							// same length.
							navPlaceNames.add("");
							wayPoints.add(new GHPoint(
									Double.parseDouble(coord[i]),
									Double.parseDouble(coord[i + 1])));
						}
						calcPath(wayPoints, true);
					} catch (Exception e) {
						Log.e("Path", "There was an error " + e.toString());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Restore State", "There was an error " + e.toString());
			}

		} else {
			// With no saved bundle, any previously stored route is shown instead.
			if (prevRouteAvailabe()){
				displayRoute();
			}

		}
	}
}
