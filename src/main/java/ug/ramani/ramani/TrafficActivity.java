/*
 * Shows an offline map read from a map file on external storage and draws traffic conditions for a
 * place, weekday and time the user picks. A place comes from a text search or a long press on the
 * map. frmTraffic then asks for a day and time. fetchTraffic calls Utils.getTraffic off the UI
 * thread, and displayTraffic clears the old overlays and adds coloured road polylines and incident
 * bubbles above the base tile layer. GPS fixes keep rewriting the shared currentLat/currentLon
 * strings, which serve as the map centre and the search origin. Further dialogs show, send, edit
 * and delete favourite and received places through Utils and DbUtils, and the menu uploads or
 * deletes all favourites.
 */
package ug.ramani.ramani;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Join;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class TrafficActivity extends Activity {

	LocationManager locMgr = null;
	Dialog favFrm;
	Dialog favPlaceOptions;
	ArrayList<String[]> orig;
	ArrayList<String[]> dest;
	boolean sendpos = false;
	RelativeLayout rl;
	MapView map;
	EditText name;
	EditText lon;
	EditText lat;
	Dialog placeList;
	Spinner feature;
	EditText msg_name;
	EditText msg_to;
	EditText msg_lon;
	EditText msg_lat;
	Utils utils;
	Timer positionTimer;
	ProgressDialog pdialog;
	boolean gpsenabled = false;
	boolean locationStatus = false;
	boolean getMyLocation = false;
	DbUtils dbutils;
	ImageButton navImage;
	boolean showInitNavSearch = true;
	Drawable marker;
	Handler locTimerHandler = new Handler();
	String[] insHeading;
	String[] insCaption;
	Drawable[] insIcon;
	String[] poiCaptions = null;
	TileRendererLayer tileRendererLayer;
	String originLon = "";
	String originLat = "";
	String destinationLon = "";
	String destinationLat = "";
	/**
	 * Position as decimal strings, not doubles: the GPS listener writes them and loadMap, the
	 * search task and displayLocation parse them back. The defaults equal the fallback LatLong
	 * built in onCreate.
	 */
	String currentLon = "32.58111110";
	String currentLat = "0.31361110";
	private volatile boolean prepareInProgress = true;
	private String mapsFolder;
	private String mapFile;
	TileCache tileCache;
	private String currentArea = "uganda";

	/**
	 * Runs on every GPS fix, because onCreate requests updates with a zero time and zero distance
	 * threshold; the newest fix always overwrites the previous one.
	 */
	LocationListener onLocationChange = new LocationListener() {

		@Override
		public void onLocationChanged(Location fix) {
			try {
				currentLat = String.valueOf(fix.getLatitude());
				currentLon = String.valueOf(fix.getLongitude());
			} catch (Exception e) {
				Log.e("Path", e.getMessage());
			}
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Utils and DbUtils are built before super.onCreate so every later step can use them.
		utils = new Utils(this);
		dbutils = new DbUtils(this);
		super.onCreate(savedInstanceState);
		AndroidGraphicFactory.createInstance(this.getApplication());
		try {
			// Creates the map folder and its r1ds subfolder that loadMap reads from; a failure
			// shows as a toast and startup continues.
			mapsFolder = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/vetmp/";
			File f = new File(mapsFolder);
			if (!f.exists())
				f.mkdirs();
			String m = this.mapsFolder + "r1ds/";
			File f1 = new File(m);
			if (!f1.exists())
				f1.mkdirs();

		} catch (Exception e1) {
			logUser(e1.getMessage());
		}

		rl = new RelativeLayout(this);
		map = new MapView(this);
		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The 70-pixel top margin leaves room for the search field below, which is 70 pixels tall,
		// so the field sits over the map's top edge instead of covering the map.
		par.topMargin = 70;
		rl.addView(map, par);
		final EditText txtPlace = new EditText(this);
		txtPlace.setHint("Location");
		txtPlace.setSingleLine();
		txtPlace.setPadding(5, 0, 55, 0);
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 70);
		param1.rightMargin = 10;
		param1.topMargin = 10;
		param1.leftMargin = 10;
		param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rl.addView(txtPlace, param1);
		final ImageButton btnSearch = new ImageButton(this);
		btnSearch.setBackgroundResource(R.drawable.search);
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
				40, 40);
		param2.topMargin = 15;
		param2.rightMargin = 15;
		param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(btnSearch, param2);
		// The four legend buttons stack 50 pixels apart on the right edge; their colours are the
		// same four that createPolyline picks by delay level, so the legend matches the drawn
		// lines.
		Button btn1 = new Button(this);
		btn1.setBackgroundColor(Color.parseColor("#36DE23"));
		btn1.setTextColor(Color.WHITE);
		btn1.setText("<5 min");
		btn1.setPadding(5, 5, 5, 5);
		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param3.rightMargin = 5;
		param3.topMargin = 100;
		param3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(btn1, param3);
		Button btn2 = new Button(this);
		btn2.setBackgroundColor(Color.parseColor("#FE9000"));
		btn2.setTextColor(Color.WHITE);
		btn2.setText("5-15 min");
		btn2.setPadding(5, 5, 5, 5);
		RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param4.rightMargin = 5;
		param4.topMargin = 150;
		param4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(btn2, param4);
		Button btn3 = new Button(this);
		btn3.setBackgroundColor(Color.parseColor("#FE3B00"));
		btn3.setTextColor(Color.WHITE);
		btn3.setText("15-30 min");
		btn3.setPadding(5, 5, 5, 5);
		RelativeLayout.LayoutParams param5 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param5.rightMargin = 5;
		param5.topMargin = 200;
		param5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(btn3, param5);
		Button btn4 = new Button(this);
		btn4.setBackgroundColor(Color.parseColor("#FF0000"));
		btn4.setTextColor(Color.WHITE);
		btn4.setText(">30 min");
		btn4.setPadding(5, 5, 5, 5);
		RelativeLayout.LayoutParams param6 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param6.rightMargin = 5;
		param6.topMargin = 250;
		param6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(btn4, param6);

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// pdialog is only assigned later in onCreate, but this listener runs only on a
				// click after onCreate has finished, so the dialog exists by then.
				pdialog.setMessage("Please wait...");
				pdialog.show();
				new AsyncTask<Void, Void, ArrayList<String[]>>() {
					@Override
					protected ArrayList<String[]> doInBackground(Void... v) {
						// The search runs in the background with the current position as its
						// origin; the results are handed to mapPlaceResults on the UI thread.
						return utils.offlineSearch(txtPlace.getText()
								.toString(), currentLon, currentLat);
					}

					protected void onPostExecute(ArrayList<String[]> result) {
						mapPlaceResults(result);
						pdialog.cancel();
					}
				}.execute();
			}
		});
		setContentView(rl);

		// check if there is information about previous position
		String[] place = utils.getPlace("current");
		LatLong currPosition = new LatLong(0.3136111, 32.5811111);
		if (place[0].length() > 0 && place[1].length() > 0) {
			currPosition = new LatLong(Double.parseDouble(place[1]),
					Double.parseDouble(place[0]));
			currentLat = place[1];
			currentLon = place[0];

		}
		// call the loadmap function
		loadMap(this.mapsFolder + "r1ds/");

		// start location manager
		locMgr = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
				onLocationChange);

		pdialog = new ProgressDialog(this);
		pdialog.setCancelable(true);
		pdialog.setMessage("Loading..");

		try {
			// Extras with lon and lat centre the map on them; otherwise the map centres on the
			// stored or default position. A missing or malformed value throws in parseDouble and
			// is silently ignored, leaving the position loadMap set.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String lon = extras.getString("lon");
				String lat = extras.getString("lat");
				map.getModel().mapViewPosition.setCenter(new LatLong(Double
						.parseDouble(lat), Double.parseDouble(lon)));
			} else {
				displayLocation(Double.parseDouble(currentLon),
						Double.parseDouble(currentLat), "", "", 0, false);
			}
		} catch (Exception e) {
		}
		// check internet connectivity
		if (!isNetworkAvailable())
			showSettingsAlert();
	}

	/**
	 * Lists search results, each row holding longitude at index 0, latitude at 1 and name at 2,
	 * with the same pin icon and a placeholder caption. A null list shows nothing. Picking a row
	 * opens the traffic form for that row's coordinates.
	 */
	public void mapPlaceResults(final ArrayList<String[]> places) {
		try {
			if (places != null) {
				String[] pnames = new String[places.size()];
				poiCaptions = new String[places.size()];
				Drawable[] icons = new Drawable[places.size()];
				marker = getResources().getDrawable(R.drawable.pin);
				for (int i = 0; i < places.size(); i++) {
					pnames[i] = places.get(i)[2];
					poiCaptions[i] = ".....";
					icons[i] = marker;
				}
				placeList = new Dialog(this);
				placeList.setContentView(R.layout.place_list);
				placeList.getWindow().setLayout(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				InstructionArrayAdapter adpt = new InstructionArrayAdapter(
						this, pnames, poiCaptions, icons);
				new AlertDialog.Builder(this)
						.setAdapter(adpt,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										frmTraffic(places.get(which)[0],
												places.get(which)[1]);
									}
								})
						.setPositiveButton("Okay",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								}).setTitle("Select").setCancelable(false)
						.show();
			}
		} catch (Exception e) {
			Log.e("ERROR", e.getMessage());
		}
	}

	/**
	 * place holds longitude at index 0 and latitude at 1, but getTraffic receives latitude first.
	 * An exception in the request leaves the result null, which displayTraffic catches while
	 * parsing, so the progress dialog is still closed.
	 */
	public void fetchTraffic(final String[] place, final String day,
			final String time) {
		pdialog.setMessage("Please wait...");
		pdialog.show();
		new AsyncTask<Void, Void, String[]>() {
			@Override
			protected String[] doInBackground(Void... v) {
				String[] res = null;
				try {
					res = utils.getTraffic(place[1], place[0], day, time);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return res;
			}

			protected void onPostExecute(String[] result) {
				displayTraffic(result);
			}
		}.execute();
	}

	/**
	 * Element 0 of traffic is a JSON array of road segments, each with a level, a road segment and
	 * a list of lat/lon points; element 1 is a JSON array of incidents with lat, lon, category and
	 * label. Incidents are read only when the segment string is non-empty. A parse error stops
	 * drawing at that point, leaving whatever was already added.
	 */
	public void displayTraffic(String[] traffic) {
		runOnUiThread(new Runnable() {
			public void run() {
				pdialog.cancel();
			}
		});
		try {
			// Clears the previous overlays first, so a failed or empty result leaves only the base
			// map.
			resetTraffic();
			if (traffic[0].length() > 0) {
				JSONObject json_data;
				JSONArray jarray = new JSONArray(traffic[0]);
				for (int i = 0; i < jarray.length(); i++) {
					json_data = jarray.getJSONObject(i);
					String level = json_data.getString("level");
					String roadsegment = json_data.getString("roadsegment");
					JSONArray arr = json_data.getJSONArray("points");
					ArrayList<LatLong> gp = new ArrayList<LatLong>();
					for (int j = 0; j < arr.length(); j++) {
						JSONObject point = arr.optJSONObject(j);
						String plat = point.getString("lat");
						String plon = point.getString("lon");
						gp.add(new LatLong(Double.parseDouble(plat), Double
								.parseDouble(plon)));
					}
					map.getLayerManager()
							.getLayers()
							.add(createPolyline(gp, Integer.parseInt(level)));
				}
				Log.e("INC", traffic[1]);
				JSONArray rarray = new JSONArray(traffic[1]);
				for (int i = 0; i < rarray.length(); i++) {
					json_data = rarray.getJSONObject(i);
					String plat = json_data.getString("lat");
					String plon = json_data.getString("lon");
					String category = json_data.getString("category");
					String label = json_data.getString("label");
					LatLong gp = new LatLong(Double.parseDouble(plat),
							Double.parseDouble(plon));
					map.getLayerManager()
							.getLayers()
							.add(createMarker(gp, category, label));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Relies on loadMap clearing the layer list before adding the tile layer, which puts the tile
	 * layer at index 0; removing index 1 repeatedly drops every overlay above it.
	 */
	public void resetTraffic() {
		// keep only the base tile layer
		Layers layers = map.getLayerManager().getLayers();
		while (layers.size() > 1)
			layers.remove(1);
	}

	/**
	 * A negative vertical offset of half the bitmap height raises the bubble so its bottom edge
	 * meets the point: a 60-pixel bubble is shifted up 30 pixels.
	 */
	private Marker createMarker(LatLong p, String category, String txt) {
		Bitmap bitmap = loadBitmapFromView(txt, category);
		return new Marker(p, bitmap, 0, -bitmap.getHeight() / 2);
	}

	/**
	 * Draws the label into a TextView whose background depends on the category (matched ignoring
	 * case). Accident and construction have their own bubbles; any other category keeps the closed
	 * bubble. The 80-pixel left padding keeps the text clear of the bubble's left part.
	 */
	public Bitmap loadBitmapFromView(String txt, String category) {
		TextView bubbleView = new TextView(this);
		bubbleView.setPadding(80, 5, 5, 5);
		setBackground(bubbleView, getResources().getDrawable(
				R.drawable.closed_bubble));
		if (category.equalsIgnoreCase("accident"))
			setBackground(bubbleView, getResources().getDrawable(
					R.drawable.accident_bubble));
		else if (category.equalsIgnoreCase("construction"))
			setBackground(bubbleView, getResources().getDrawable(
					R.drawable.construction_bubble));

		bubbleView.setGravity(Gravity.TOP);
		bubbleView.setTextSize(16);
		bubbleView.setTextColor(Color.parseColor("#FF0000"));
		bubbleView.setText(txt);
		bubbleView.setTypeface(null, Typeface.BOLD_ITALIC);

		Bitmap bitmap = viewToBitmap(this, bubbleView);
		return bitmap;
	}

	/**
	 * Before measuring, the measured size is 0, and a 0 MeasureSpec means UNSPECIFIED, so the view
	 * sizes itself to its text and background. The bitmap is taken from the drawing cache before
	 * the cache is disabled, then converted to a mapsforge bitmap.
	 */
	public Bitmap viewToBitmap(Context c, View view) {
		view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()),
				View.MeasureSpec.getSize(view.getMeasuredHeight()));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		Drawable drawable = new BitmapDrawable(c.getResources(),
				android.graphics.Bitmap.createBitmap(view.getDrawingCache()));
		view.setDrawingCacheEnabled(false);
		return AndroidGraphicFactory.convertToBitmap(drawable);
	}

	/**
	 * Sets the background of a View using the across-version safe methods.
	 */
	public static void setBackground(View view, Drawable background) {
		// setBackground exists only from API 16, so older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}

	/**
	 * The colour follows the same ranges as the legend buttons: below 5 green, 5 to 15 orange, 16
	 * to 30 red-orange, above 30 red. For example, level 12 draws #FE9000, like the "5-15 min"
	 * button, and a negative level falls into the first branch.
	 */
	private Polyline createPolyline(final ArrayList<LatLong> gp,
			final int level) {
		Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
		paintStroke.setStyle(Style.STROKE);

		String strokeColor = "";

		if (level < 5)
			strokeColor = "#36DE23";
		else if (level >= 5 && level <= 15)
			strokeColor = "#FE9000";
		else if (level > 15 && level <= 30)
			strokeColor = "#FE3B00";
		else
			strokeColor = "#FF0000";
		paintStroke.setColor(Color.parseColor(strokeColor));
		paintStroke.setStrokeWidth(8);
		paintStroke.setStrokeJoin(Join.MITER);
		Polyline line = new Polyline(paintStroke,
				AndroidGraphicFactory.INSTANCE, true);
		// Points are added to the list the line returns, which sets the path the polyline draws.
		List<LatLong> geoPoints = line.getLatLongs();
		for (int i = 0; i < gp.size(); i++)
			geoPoints.add(gp.get(i));

		return line;
	}

	@Override
	protected void onDestroy() {
		// Stops GPS updates so the listener no longer writes to this activity after it is
		// destroyed.
		locMgr.removeUpdates(onLocationChange);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.favorite, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home starts the navigation screen and returns false; upload, delete and unknown items
		// return true.
		boolean retval = true;
		switch (item.getItemId()) {
		case R.id.home:
			Intent intent1 = new Intent(this, NavigationActivity.class);
			startActivity(intent1);
			retval = false;
			break;
		case R.id.upload:
			uploadData();
			break;
		case R.id.delete:
			deleteData();
			break;
		default:
			retval = true;
		}
		return retval;
	}

	/**
	 * The centre is set from currentLat/currentLon, and then setMapPosition replaces it with the
	 * centre of the map file's bounding box at zoom 17. Zoom controls limit the user to levels 10
	 * through 20.
	 */
	void loadMap(String areaFolder) {
		map.setBuiltInZoomControls(true);
		map.setClickable(true);
		map.getMapScaleBar().setVisible(true);
		map.getMapZoomControls().setZoomLevelMin((byte) 10);
		map.getMapZoomControls().setZoomLevelMax((byte) 20);
		map.getModel().mapViewPosition.setCenter(new LatLong(Double
				.parseDouble(currentLat), Double.parseDouble(currentLon)));
		map.getModel().mapViewPosition.setZoomLevel((byte) 10);
		AndroidGraphicFactory.createInstance(this.getApplication());
		this.tileCache = AndroidUtil.createTileCache(this, this.getClass()
				.getSimpleName(), map.getModel().displayModel.getTileSize(),
				1f, map.getModel().frameBufferModel.getOverdrawFactor());
		map.setBuiltInZoomControls(true);

		MapDataStore mapDataStore = new MapFile(new File(areaFolder + "uganda.map"));

		// Clearing before adding makes the tile layer index 0, which resetTraffic depends on.
		map.getLayerManager().getLayers().clear();
		tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore,
				map.getModel().mapViewPosition,
				AndroidGraphicFactory.INSTANCE) {
			@Override
			public boolean onLongPress(LatLong tapLatLong, Point layerXY,
					Point tapXY) {
				// A long press anywhere on the base map opens the traffic form, passing longitude
				// first to match frmTraffic's parameters.
				frmTraffic(Double.toString(tapLatLong.longitude),
						Double.toString(tapLatLong.latitude));
				return true;
			}

		};

		tileRendererLayer.setTextScale(1.5f);
		tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
		map.getLayerManager().getLayers().add(tileRendererLayer);

		map.getModel().mapViewPosition.setCenter(new LatLong(Double
				.parseDouble(currentLat), Double.parseDouble(currentLon)));
		Log.e("COOR", currentLat + "," + currentLon);
		map.getModel().mapViewPosition.setMapPosition(new MapPosition(
				mapDataStore.boundingBox().getCenterPoint(), (byte) 17));
		map.setBuiltInZoomControls(true);

	}

	/**
	 * position indexes the received-places list; the place is looked up again when an option is
	 * tapped, not when the dialog opens. "Add To Favorites" opens the add form pre-filled with
	 * that place's longitude, latitude and name.
	 */
	public void displayMessageOptions(final int position) {
		favPlaceOptions = new Dialog(this);
		favPlaceOptions.setContentView(R.layout.favorite_place_options);
		favPlaceOptions.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		String[] options = { "Send Address", "Get Directions",
				"Add To Favorites", "Delete" };
		FavOptionArrayAdapter adpt = new FavOptionArrayAdapter(this, options);
		new AlertDialog.Builder(this).setAdapter(adpt,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] place = utils.getMessagePlace(position);
						switch (which) {
						case 0:
							sendAddress(place);
							break;
						case 1:
							gotoAddress(place);
							break;
						case 2:
							favAdd("add", 0, place[0], place[1], place[2]);
							break;
						case 3:
							deleteMessage(position);
							break;
						default:
							break;
						}
					}
				}).

		setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setTitle("Options").setCancelable(false).show();
	}

	/**
	 * position indexes the favourites list in the order getAllFav returns it; edit and delete are
	 * passed the position, not a database id.
	 */
	public void displayOptions(final int position) {
		favPlaceOptions = new Dialog(this);
		favPlaceOptions.setContentView(R.layout.favorite_place_options);
		favPlaceOptions.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		String[] options = { "Send Address", "Get Directions", "Edit", "Delete" };
		FavOptionArrayAdapter adpt = new FavOptionArrayAdapter(this, options);
		new AlertDialog.Builder(this).setAdapter(adpt,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] place = utils.getFavPlace(position);
						switch (which) {
						case 0:
							sendAddress(place);
							break;
						case 1:
							gotoAddress(place);
							break;
						case 2:
							editAddress(position);
							break;
						case 3:
							deleteAddress(position);
							break;
						default:
							break;
						}
					}
				}).

		setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setTitle("Options").setCancelable(false).show();
	}

	/**
	 * place holds longitude at 0, latitude at 1 and name at 2. The msg_* fields are replaced on
	 * each call, so the click handlers read the form currently shown.
	 */
	public void sendAddress(final String[] place) {
		favFrm = new Dialog(this);
		favFrm.setContentView(R.layout.send_address);
		favFrm.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		favFrm.setCancelable(true);
		Button btnGo = (Button) favFrm.findViewById(R.id.msg_save);
		Button btnCancel = (Button) favFrm.findViewById(R.id.msg_cancel);
		msg_name = (EditText) favFrm.findViewById(R.id.msg_name);
		msg_to = (EditText) favFrm.findViewById(R.id.msg_dest);
		msg_lon = (EditText) favFrm.findViewById(R.id.msg_lon);
		msg_lat = (EditText) favFrm.findViewById(R.id.msg_lat);

		msg_name.setText(place[2]);
		msg_lat.setText(place[1]);
		msg_lon.setText(place[0]);

		favFrm.show();
		btnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Produces, for example, "TYPE:address LAT:0.31 LON:32.58 NAME:Home", sent to
				// whatever the destination field holds.
				String msg = "TYPE:address LAT:" + msg_lat.getText().toString();
				msg += " LON:" + msg_lon.getText().toString();
				msg += " NAME:" + msg_name.getText().toString();
				utils.sendMsg(msg_to.getText().toString(), msg);
				favFrm.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				favFrm.dismiss();
			}
		});
	}

	public void editAddress(final int position) {
		favAdd("edit", position, "", "", "");
	}

	/**
	 * A list position is not a database id: the favourite at position 0 may have id 7, so the id
	 * is parsed from index 5 of the row at that position.
	 */
	public void deleteAddress(final int position) {
		// The database id is read from the listed row.
		dbutils.delete_query("favorite", Integer.parseInt(utils.getFavPlace(position)[5]));
	}

	public void deleteMessage(final int position) {
		utils.deleteMsg(position);
	}

	public void gotoAddress(final String[] place) {
		// Does nothing unless both longitude and latitude are non-empty; name is passed along as
		// is.
		if (place[0].length() > 0 && place[1].length() > 0) {
			Intent intent = new Intent(this.getBaseContext(),
					NavigationActivity.class);
			intent.putExtra("lon", place[0]);
			intent.putExtra("lat", place[1]);
			intent.putExtra("name", place[2]);
			startActivity(intent);
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// No active network, or one not yet connected, both count as offline.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Data settings");
		alertDialog
				.setMessage("You are not connected. Do you want to go to settings menu?");
		alertDialog.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_DATA_ROAMING_SETTINGS);
						startActivity(intent);
					}
				});

		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}

	/**
	 * Long press and search both end here with a longitude and latitude. The dialog collects a
	 * weekday and time and calls fetchTraffic with them.
	 */
	public void frmTraffic(final String strlon, final String strlat) {
		favFrm = new Dialog(this);
		favFrm.setContentView(R.layout.get_traffic);
		favFrm.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		favFrm.setCancelable(true);
		favFrm.setTitle("Get Traffic Information");
		Button btnGo = (Button) favFrm.findViewById(R.id.fav_save);
		Button btnCancel = (Button) favFrm.findViewById(R.id.fav_cancel);

		final TimePicker tpTraffic = (TimePicker) favFrm
				.findViewById(R.id.tpTraffic);
		feature = (Spinner) favFrm.findViewById(R.id.feature);
		List<String> features = utils.weekDays();
		ArrayAdapter<String> da = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, features);
		da.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		feature.setAdapter(da);
		// set current day of the week
		@SuppressLint("SimpleDateFormat")
		String wd = new SimpleDateFormat("EE", Locale.ENGLISH)
				.format(Calendar.getInstance().getTime().getTime());
		feature.setSelection(da.getPosition(wd.toLowerCase()));

		favFrm.show();
		btnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (feature.getSelectedItem().toString().length() == 0)
					logUser("Choose a day");
				else {
					// Hour and minute are joined without zero padding, so 9:05 becomes "9:5".
					String tm = tpTraffic.getCurrentHour() + ":"
							+ tpTraffic.getCurrentMinute();
					fetchTraffic(
							new String[] { strlon, strlat, "", "", "" },
							feature.getSelectedItem().toString().toLowerCase(),
							tm);
				}
				// The dialog closes even when no day was chosen, so the user must reopen it.
				favFrm.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				favFrm.dismiss();
			}
		});
	}

	/**
	 * In "edit" mode id is a favourites list position and the fields load from that favourite,
	 * ignoring the passed values; otherwise the passed longitude, latitude and name pre-fill the
	 * form.
	 */
	public void favAdd(final String mode, final int id, final String strlon,
			final String strlat, final String strname) {
		favFrm = new Dialog(this);
		favFrm.setContentView(R.layout.favorite_add);
		favFrm.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		favFrm.setCancelable(true);
		Button btnGo = (Button) favFrm.findViewById(R.id.fav_save);
		Button btnCancel = (Button) favFrm.findViewById(R.id.fav_cancel);

		name = (EditText) favFrm.findViewById(R.id.fav_name);
		lon = (EditText) favFrm.findViewById(R.id.fav_lon);
		lat = (EditText) favFrm.findViewById(R.id.fav_lat);
		feature = (Spinner) favFrm.findViewById(R.id.feature);
		List<String> features = utils.osmFeatures();
		ArrayAdapter<String> da = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, features);
		da.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		feature.setAdapter(da);
		// set values for editing
		if (mode == "edit") {
			String[] place = utils.getFavPlace(id);
			name.setText(place[2]);
			lon.setText(place[0]);
			lat.setText(place[1]);
		} else {
			name.setText(strname);
			lon.setText(strlon);
			lat.setText(strlat);
		}
		favFrm.show();
		btnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three fields must be non-empty. On failure the dialog still closes, so the
				// typed values are lost.
				if (name.getText().toString().length() == 0
						|| lat.getText().toString().length() == 0
						|| lon.getText().toString().length() == 0)
					logUser("Enter the name, longitude and latitude");
				else {
					if (mode == "edit")
						dbutils.update(name.getText().toString(), lat.getText()
								.toString(), lon.getText().toString(), Integer.parseInt(utils.getFavPlace(id)[5]));
					else {
						logUser("TYPE: " + feature.getSelectedItem());
						// New favourites get zoom "15" and the spinner's feature type; only new
						// entries show a confirmation.
						dbutils.insert(name.getText().toString(), lat.getText()
								.toString(), lon.getText().toString(), "15",
								String.valueOf(feature.getSelectedItem()));
						utils.displayMessage("Save", "Address successfully");
					}
				}
				favFrm.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				favFrm.dismiss();
			}
		});
	}

	private void logUser(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Rows without a name show "lat,lon", for example "0.31,32.58". Tapping a row passes its
	 * index, which matches getAllFav's order, to displayOptions.
	 */
	public void displayPlaceList() {
		final ArrayList<String[]> places = utils.getAllFav();
		if (places.size() != 0) {
			placeList = new Dialog(this);
			placeList.setContentView(R.layout.place_list);
			placeList.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			String[] placenames = new String[places.size()];
			for (int i = 0; i < places.size(); i++)
				if (places.get(i)[2].length() == 0)
					placenames[i] = places.get(i)[1] + "," + places.get(i)[0];
				else
					placenames[i] = places.get(i)[2];
			PlaceArrayAdapter adpt = new PlaceArrayAdapter(this, placenames);

			new AlertDialog.Builder(this)
					.setAdapter(adpt, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							displayOptions(which);
						}
					}).

					setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).setTitle("Favorite Places").setCancelable(false)
					.show();
		} else
			logUser("Favorite place list is empty");
	}

	/**
	 * Same listing as displayPlaceList but over received messages; the tapped index goes to
	 * displayMessageOptions, which resolves it through getMessagePlace.
	 */
	public void displayMessagePlaceList() {
		final ArrayList<String[]> places = utils.getAllInbox();
		if (places.size() != 0) {
			placeList = new Dialog(this);
			placeList.setContentView(R.layout.place_list);
			placeList.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			String[] placenames = new String[places.size()];
			for (int i = 0; i < places.size(); i++)
				if (places.get(i)[2].length() == 0)
					placenames[i] = places.get(i)[1] + "," + places.get(i)[0];
				else
					placenames[i] = places.get(i)[2];
			PlaceArrayAdapter adpt = new PlaceArrayAdapter(this, placenames);

			new AlertDialog.Builder(this)
					.setAdapter(adpt, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							displayMessageOptions(which);
						}
					}).

					setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).setTitle("Received Places").setCancelable(false)
					.show();
		} else
			logUser("Message list is empty");
	}

	/**
	 * Shows insHeading, insCaption and insIcon as parallel arrays, one row per index; tapping a
	 * row does nothing, and any failure is only logged.
	 */
	public void displayInstructions() {
		try {
			placeList = new Dialog(this);
			placeList.setContentView(R.layout.place_list);
			placeList.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			InstructionArrayAdapter adpt = new InstructionArrayAdapter(this,
					insHeading, insCaption, insIcon);
			new AlertDialog.Builder(this)
					.setAdapter(adpt, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton("Okay",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).setTitle("Route details").setCancelable(false)
					.show();
		} catch (Exception e) {
			Log.e("ERROR", e.getMessage());
		}
	}

	/**
	 * Each favourite adds one value to each of five array-style fields, so two favourites send ten
	 * pairs in list order. With no favourites nothing is posted and no dialog appears; otherwise
	 * the progress dialog stays until postData's callback runs.
	 */
	public void uploadData() {
		String url = "http://upload.example/data";
		final ArrayList<String[]> places = utils.getAllFav();
		if (places.size() > 0) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			for (int i = 0; i < places.size(); i++) {
				nameValuePairs.add(new BasicNameValuePair("longitude[]",
						places.get(i)[0]));
				nameValuePairs.add(new BasicNameValuePair("latitude[]",
						places.get(i)[1]));
				nameValuePairs.add(new BasicNameValuePair("name[]", places
						.get(i)[2]));
				nameValuePairs.add(new BasicNameValuePair("zoom[]", places
						.get(i)[3]));
				nameValuePairs.add(new BasicNameValuePair("feature[]", places
						.get(i)[4]));

			}
			pdialog.show();
			utils.postData(new DoInFuture() {
				@Override
				void onComplete(Object res) {
					pdialog.cancel();
				}
			}, nameValuePairs, url);
		}
	}

	/**
	 * Removes every row of the favourite table, but only after the user confirms.
	 */
	public void deleteData() {
		new AlertDialog.Builder(this)
				.setTitle("Confirm Delete")
				.setMessage("Do you want to delete all the data?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dbutils.delete_all("favorite");
							}
						}).setNegativeButton(android.R.string.no, null).show();
	}

	/**
	 * Longitude comes first here, while LatLong takes latitude first. Only the centre changes, and
	 * a failure is logged, not rethrown.
	 */
	public void displayLocation(Double lon, Double lat, String title,
			String details, float heading, boolean resetMap) {
		try {
			LatLong startPoint = new LatLong(lat, lon);
			map.getModel().mapViewPosition.setCenter(startPoint);
		} catch (Exception e) {
			Log.e("ERROR", e.getMessage());
		}
	}

}
