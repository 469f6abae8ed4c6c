/*
 * Shows an offline map read from a file on external storage and lets the user keep a list of
 * favorite places in a local database, alongside places received as messages. onCreate builds the
 * map view, centres it on a stored "current" place or on lon/lat extras, starts GPS updates that
 * keep currentLat and currentLon fresh, then opens the favorites list and lays buttons over the
 * map. Picking a list entry opens an options dialog that passes the place to utils.sendMsg as a
 * formatted string, hands it to NavigationActivity, or edits or deletes it. A long press on the
 * map or the add button opens the same add form, prefilled with coordinates. The menu opens
 * navigation, posts every favorite to a web endpoint, or empties the favorite table.
 */
package ug.ramani.ramani;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class FavoriteActivity extends Activity {
	
	/**
	 * dbutils does the writes (insert, update, delete); utils supplies the reads, messaging and
	 * posting.
	 */
	DbUtils dbutils;
	Utils utils;
	
	/**
	 * Set in onCreate and used again in onDestroy to unregister onLocationChange.
	 */
	LocationManager locMgr = null;
	boolean sendpos = false;
	boolean gpsenabled = false;

	boolean locationStatus = false;
	boolean getMyLocation = false;
	boolean showInitNavSearch = true;

	Handler locTimerHandler = new Handler();
	Timer positionTimer;

	String originLon = "";
	String originLat = "";
	String destinationLon = "";
	String destinationLat = "";

	/**
	 * Last known position as strings, longitude and latitude. These fallbacks are replaced by the
	 * stored "current" place in onCreate and by every GPS fix. loadMap centres on them and the add
	 * button prefills the form with them, so they must always parse as doubles.
	 */
	String currentLon = "32.582624";
	String currentLat = "0.312901";

	ArrayList<String[]> orig;
	ArrayList<String[]> dest;

	String insCaption[];
	String insHeading[];
	Drawable insIcon[];

	ImageButton navImage;
	MapView map;
	RelativeLayout rl;
	TileCache tileCache;
	TileRendererLayer tileRendererLayer;
	private volatile boolean prepareInProgress = true;

	private String mapFile;
	private String mapsFolder;
	/**
	 * Subfolder under mapsFolder that holds uganda.map; with these values the file opened is
	 * <external storage>/vetmp/r1ds/uganda.map.
	 */
	private String currentArea = "r1ds/";

	Dialog placeList;

	// favorites
	Drawable marker;
	/**
	 * favFrm is shared by sendAddress and favAdd, and their button listeners dismiss whatever
	 * dialog the field points to when clicked.
	 */
	Dialog favPlaceOptions, favFrm;
	/**
	 * Filled in by favAdd (name, lon, lat) and sendAddress (msg_*), then read by the save
	 * listeners at click time, so text typed by the user is what gets stored or sent.
	 */
	EditText name, lon, lat, msg_name, msg_to, msg_lon, msg_lat;
	Spinner feature;
	ProgressDialog pdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		utils = new Utils(this);
		dbutils = new DbUtils(this);
		super.onCreate(savedInstanceState);

		// The mapsforge graphic factory has to exist before a MapView is created, so this call
		// precedes the MapView constructor.
		AndroidGraphicFactory.createInstance(this.getApplication());

		rl = new RelativeLayout(this);
		map = new MapView(this);
		rl.addView(map, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		setContentView(rl);

		// As used here, index 0 of a place is the longitude and index 1 the latitude; both must be
		// non-empty for the stored position to replace the defaults.
		String[] place = utils.getPlace("current");
		LatLong centerLatLong = new LatLong(0.3136111, 32.5811111);
		if (place[0].length() > 0 && place[1].length() > 0) {
			centerLatLong = new LatLong(Double.parseDouble(place[1]),
					Double.parseDouble(place[0]));
			currentLat = place[1];
			currentLon = place[0];
		}
		// loadMap centres on currentLat and currentLon, so it runs after they may have been
		// replaced by the stored place.
		loadMap(currentArea);

		// start location listener
		locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A minimum time and distance of 0 deliver every GPS fix, and each one recentres the map
		// through onLocationChange.
		locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
				onLocationChange);

		// load spinner
		pdialog = new ProgressDialog(this);
		// Created once here and only shown by uploadData, which cancels it when the post
		// completes.
		pdialog.setCancelable(true);
		pdialog.setMessage("Loading..");

		/*
		 * -------------------------------------------------------------------
		 * Center on an address passed in by the caller
		 * --------------------------------------------------------------------
		 */
		try {
			// getString returns null for a missing key, so extras without lon or lat make
			// parseDouble throw. That exception is caught below and also skips displayPlaceList,
			// because both calls share the same try block.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String strlon = extras.getString("lon");
				String strlat = extras.getString("lat");
				map.getModel().mapViewPosition.setCenter(new LatLong(Double
						.parseDouble(strlat), Double.parseDouble(strlon)));
			}
			// shows favorite places automatically
			displayPlaceList();
		} catch (Exception e) {
		}

		// Views added to the RelativeLayout after the MapView are drawn above it, which is why the
		// buttons are added last.
		displayTopButtons();
	}

	@Override
	protected void onDestroy() {
		// Unregistering first stops later fixes from reaching displayLocation after the map has
		// been destroyed.
		locMgr.removeUpdates(onLocationChange);
		map.destroyAll();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.favorite, menu);
		return true;
	}

	/**
	 * Returns false only for the home item, after NavigationActivity is started; upload, delete
	 * and any other id return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.home:
			Intent it = new Intent(this, NavigationActivity.class);
			startActivity(it);
			ret = false;
			break;
		case R.id.upload:
			uploadData();
			break;
		case R.id.delete:
			deleteData();
			break;
		}
		return ret;
	}

	/**
	 * Sets up zoom limits 0–20, a tile cache sized to the screen, and a single tile layer from the
	 * map file, then centres on the current position at zoom 15.
	 */
	void loadMap(String areaFolder) {
		mapsFolder = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/vetmp/";
		map.setBuiltInZoomControls(true);
		map.setClickable(true);
		map.getMapScaleBar().setVisible(true);
		map.getMapZoomControls().setZoomLevelMin((byte) 0);
		map.getMapZoomControls().setZoomLevelMax((byte) 20);

		Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenDiagonal;

		// API 13 and later use Display.getSize; older versions fall back to getWidth/getHeight. A
		// 1080×1920 screen gives hypot ≈ 2202.8, truncated to 2202.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			screenDiagonal = (int) Math.hypot(size.x, size.y);
		} else {
			screenDiagonal = (int) Math.hypot(display.getWidth(),
					display.getHeight());
		}
		// The cache is named after the class's simple name, and both screen-size arguments use the
		// diagonal so rotation does not change its size.
		tileCache = AndroidUtil.createTileCache(this, this.getClass()
				.getSimpleName(), map.getModel().displayModel.getTileSize(),
				screenDiagonal, screenDiagonal,
				map.getModel().frameBufferModel.getOverdrawFactor());

		// The path is built from the currentArea field.
		MapDataStore mapDataStore = new MapFile(new File(mapsFolder
				+ currentArea + "uganda.map"));

		// Clearing the layer list first means a repeated call replaces the tile layer instead of
		// stacking another one on top.
		map.getLayerManager().getLayers().clear();

		tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore,
				map.getModel().mapViewPosition,
				AndroidGraphicFactory.INSTANCE) {
			
			/*
			 * ---------------------------------------------------------------
			 * Save location on long press
			 * ---------------------------------------------------------------
			 */
			 @Override
			 public boolean onLongPress(LatLong tapLatLong, org.mapsforge.core.model.Point
			 layerXY, org.mapsforge.core.model.Point tapXY) {
				 // The tapped point is formatted with Double.toString and the name left empty;
				 // returning true consumes the long press.
				 favAdd("add", 0, Double.toString(tapLatLong.longitude), Double.toString(tapLatLong.latitude), "");
			 return true;
			 }
		};

		tileRendererLayer.setTextScale(1.5f);
		tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);

		// The bounding-box centre is set first together with zoom 15; the next two calls then move
		// the centre to the current position and set the zoom again.
		map.getModel().mapViewPosition.setMapPosition(new MapPosition(
				mapDataStore.boundingBox().getCenterPoint(), (byte) 15));
		map.getModel().mapViewPosition.setCenter(new LatLong(Double
				.parseDouble(currentLat), Double.parseDouble(currentLon)));
		map.getModel().mapViewPosition.setZoomLevel((byte) 15);

		map.getLayerManager().getLayers().add(tileRendererLayer);
	}

	/*
	 * ---------------------------------------------------- Display message
	 * options for a given place id in table
	 * ------------------------------------------------------
	 */
	public void displayMessageOptions(final int position) {
		// Builds a dialog from favorite_place_options, but the list the user sees is the
		// AlertDialog built below.
		favPlaceOptions = new Dialog(this);
		favPlaceOptions.setContentView(R.layout.favorite_place_options);
		favPlaceOptions.getWindow().setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// INITIALIZE VARIABLES
		String optionlist[];
		// The order here defines the which index used in the click handler: 0 send, 1 directions,
		// 2 add to favorites, 3 delete.
		optionlist = new String[] { "Send Address", "Get Directions",
				"Add To Favorites", "Delete" };

		FavOptionArrayAdapter adpt = new FavOptionArrayAdapter(this,
				optionlist);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setAdapter(adpt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The message place is fetched again by list position at click time; index 0 is
				// the longitude, 1 the latitude and 2 the name.
				String[] place = utils.getMessagePlace(position);
				switch (which) {
				case 0:
					sendAddress(place);
					break;

				case 1:
					gotoAddress(place);
					break;

				case 2:
					// Copies the received place into the add form with its name, so the user can
					// save it as a favorite.
					favAdd("add", 0, place[0], place[1], place[2]);
					break;

				case 3:
					deleteMessage(position);
					break;
				}
			}
		});

		dialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setTitle("Options").setCancelable(false).show();
	}

	/*
	 * ---------------------------------------------------- Display options for
	 * a given place id in table
	 * ------------------------------------------------------
	 */
	public void displayOptions(final int position) {
		favPlaceOptions = new Dialog(this);
		favPlaceOptions.setContentView(R.layout.favorite_place_options);
		favPlaceOptions.getWindow().setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// INITIALIZE VARIABLES
		String optionlist[];
		// Same layout as the message options, but index 2 edits the stored favorite instead of
		// copying it.
		optionlist = new String[] { "Send Address", "Get Directions", "Edit",
				"Delete" };

		FavOptionArrayAdapter adpt = new FavOptionArrayAdapter(this,
				optionlist);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setAdapter(adpt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The favorite is looked up by its list position each time an option is picked.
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
				}
			}
		});

		dialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setTitle("Options").setCancelable(false).show();
	}

	/**
	 * Prefills the send form with the place's name and coordinates; the recipient field starts
	 * empty.
	 */
	public void sendAddress(String[] place){
		favFrm = new Dialog(this);
		favFrm.setContentView(R.layout.send_address);
		favFrm.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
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

		btnGo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// For example, lat 0.31, lon 32.58 and name Home give "TYPE:address LAT:0.31
				// LON:32.58 NAME:Home". The text is read from the fields at click time, so edits
				// made in the form are what is sent.
				String msg = "TYPE:address LAT:" + msg_lat.getText().toString();
				msg = msg + " LON:" + msg_lon.getText().toString();
				msg = msg + " NAME:" + msg_name.getText().toString();
				
				utils.sendMsg(msg_to.getText().toString(), msg);
				
				favFrm.dismiss();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				favFrm.dismiss();
			}
		});
		
	}
	
	public void editAddress(int position) {
		// Only the list position is passed on; favAdd reloads the row itself in edit mode, so the
		// empty strings are not used.
		favAdd("edit", position, "", "", "");
	}

	public void deleteAddress(int position) {
		// The list position is zero-based; the row id is read from the listed row.
		dbutils.delete_query("favorite", Integer.parseInt(utils.getFavPlace(position)[5]));
	}

	/**
	 * The list position is passed unchanged to utils.deleteMsg.
	 */
	public void deleteMessage(int position) {
		utils.deleteMsg(position);
	}

	public void gotoAddress(String[] place) {
		// Does nothing when either coordinate is empty; otherwise NavigationActivity receives lon,
		// lat, name and type "place" as extras.
		if (place[0].length() > 0 && place[1].length() > 0) {
			Intent intent = new Intent(getBaseContext(),
					NavigationActivity.class);
			intent.putExtra("lon", place[0]);
			intent.putExtra("lat", place[1]);
			intent.putExtra("name", place[2]);
			intent.putExtra("type", "place");
			startActivity(intent);
		}
	}

	/*
	 * --------------------------------------------------------------------------
	 * ----------- ADD OR EDIT A FAVORITE PLACE
	 * --------------------------------------------------
	 * ------------------------------------------
	 */
	public void favAdd(final String mode, final int id, String strlon,
			String strlat, String strname) {
		// Used both to add a place (coordinates from a tap, the GPS fix or a message) and to edit
		// the favorite at list position id.
		favFrm = new Dialog(this);
		favFrm.setContentView(R.layout.favorite_add);
		favFrm.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		favFrm.setCancelable(true);

		Button btnGo = (Button) favFrm.findViewById(R.id.fav_save);
		Button btnCancel = (Button) favFrm.findViewById(R.id.fav_cancel);

		name = (EditText) favFrm.findViewById(R.id.fav_name);
		lon = (EditText) favFrm.findViewById(R.id.fav_lon);
		lat = (EditText) favFrm.findViewById(R.id.fav_lat);
		feature = (Spinner) favFrm.findViewById(R.id.feature);

		// load feature list
		List<String> features = utils.osmFeatures();
		// The spinner offers utils.osmFeatures(); in add mode the selected item is stored as the
		// place's feature.
		ArrayAdapter<String> da = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, features);
		da.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		feature.setAdapter(da);

		// In edit mode the fields come from the stored favorite at list position id, and the
		// strlon, strlat and strname arguments are not used.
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

		btnGo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// All three fields must be non-empty to save. Otherwise a toast is shown, and the
				// dialog is dismissed in both cases, so the typed values are dropped.
				if (name.getText().toString().length() != 0
						&& lat.getText().toString().length() != 0
						&& lon.getText().toString().length() != 0) {
					if (mode == "edit") {
						// The row id is read from the listed row, as in deleteAddress.
						dbutils.update(name.getText().toString(), lat.getText()
								.toString(), lon.getText().toString(), Integer.parseInt(utils.getFavPlace(id)[5]));
					} else {
						logUser("TYPE: " + feature.getSelectedItem());
						// Argument order is name, lat, lon, then a zoom of "15" and the selected
						// feature, which match the zoom[] and feature[] columns that uploadData
						// sends.
						dbutils.insert(name.getText().toString(), lat.getText()
								.toString(), lon.getText().toString(), "15", String.valueOf(feature.getSelectedItem()));
						utils.displayMessage("Save", "Address successfully");
					}
				} else {
					logUser("Enter the name, longitude and latitude");
				}
				favFrm.dismiss();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				favFrm.dismiss();
			}
		});
	}

	/**
	 * Shows the message to the user as a long toast rather than writing it to the log.
	 */
	private void logUser(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}

	/*
	 * ------------------------------------------------------------------------
	 * --------------- Add your buttons horizontally on top of the map
	 * -------------------------------------------------------
	 * -------------------------------------------------------
	 */
	public void displayTopButtons() {
		/*
		 * Add capture current point button
		 */
		ImageButton goto_location = new ImageButton(this);
		// The add button opens favAdd with the last known position and an empty name; any
		// exception from the click is ignored.
		Drawable gt = getResources().getDrawable(R.drawable.add);
		goto_location.setImageDrawable(gt);
		goto_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ADD PLACE TO FAV
				try {
					favAdd("add", 0, currentLon,
							currentLat, "");
				} catch (Exception error) {
				}
			}
		});
		goto_location.setBackgroundColor(Color.BLACK);
		goto_location.setPadding(5, 5, 5, 5);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The three buttons sit on one row 10 px from the top, at left margins 10, 75 and 135.
		params.leftMargin = 10;
		params.topMargin = 10;

		rl.addView(goto_location, params);

		/*
		 * Add favorite places list button
		 */
		ImageButton goto_loc = new ImageButton(this);
		Drawable dr = getResources().getDrawable(R.drawable.list);
		goto_loc.setImageDrawable(dr);
		goto_loc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					displayPlaceList();
				} catch (Exception error) {
				}
			}
		});
		goto_loc.setBackgroundColor(Color.BLACK);
		goto_loc.setPadding(5, 5, 5, 5);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params1.leftMargin = 75;
		params1.topMargin = 10;
		rl.addView(goto_loc, params1);

		/*
		 * Add received places list button
		 */
		ImageButton msgPlaces = new ImageButton(this);
		Drawable dr1 = getResources().getDrawable(R.drawable.message);
		msgPlaces.setImageDrawable(dr1);
		msgPlaces.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					displayMessagePlaceList();
				} catch (Exception error) {
					// Unlike the other two buttons, failures here are written to the log.
					Log.e("error", error.getMessage());
				}
			}
		});
		msgPlaces.setBackgroundColor(Color.BLACK);
		msgPlaces.setPadding(5, 5, 5, 5);

		RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params5.leftMargin = 135;
		params5.topMargin = 10;
		rl.addView(msgPlaces, params5);

		/*
		 * Add instructions label at the top right
		 */
		TextView insLabel = new TextView(this);
		insLabel.setText("Long tap/press a point \non the map");
		insLabel.setGravity(Gravity.CENTER);
		insLabel.setBackgroundColor(Color.BLACK);
		insLabel.setTextColor(Color.WHITE);
		insLabel.setPadding(5, 1, 5, 2);
		// The label is 50 px tall and aligned to the right edge, opposite the buttons.
		RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 50);
		param4.topMargin = 10;
		param4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(insLabel, param4);
	}
	
	/*
	 * Load all places from db
	 */
	public void displayPlaceList() {
		// Each favorite is shown by its name, or as "lat,lon" when the name is empty; a row
		// {"32.58", "0.31", ""} is listed as "0.31,32.58".
		ArrayList<String[]> places = utils.getAllFav();
		if (places.size() != 0) {
			placeList = new Dialog(this);
			placeList.setContentView(R.layout.place_list);
			placeList.getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			String placenames[] = new String[places.size()];
			for (int i = 0; i < places.size(); i++) {
				if (places.get(i)[2].length() == 0) {
					placenames[i] = places.get(i)[1] + "," + places.get(i)[0];
				} else {
					placenames[i] = places.get(i)[2];
				}
			}

			PlaceArrayAdapter adpt = new PlaceArrayAdapter(this, placenames);
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			dialog.setAdapter(adpt, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The tapped index is passed on as is, and displayOptions looks the row up
					// again by that index.
					displayOptions(which);
				}
			});

			dialog.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setTitle("Favorite Places").setCancelable(false).show();
		} else {
			// With no favorites only a toast appears, and no dialog is shown.
			logUser("Favorite place list is empty");
		}
	}
	
	/*
	 * Load messages from db
	 */
	public void displayMessagePlaceList() {
		// Same labelling as the favorites list, but over utils.getAllInbox; the tapped index is
		// handed to displayMessageOptions.
		ArrayList<String[]> places = utils.getAllInbox();
		if (places.size() != 0) {
			placeList = new Dialog(this);
			placeList.setContentView(R.layout.place_list);
			placeList.getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			String placenames[] = new String[places.size()];
			for (int i = 0; i < places.size(); i++) {
				if (places.get(i)[2].length() == 0) {
					placenames[i] = places.get(i)[1] + "," + places.get(i)[0];
				} else {
					placenames[i] = places.get(i)[2];
				}
			}

			PlaceArrayAdapter adpt = new PlaceArrayAdapter(this, placenames);
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			dialog.setAdapter(adpt, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					displayMessageOptions(which);
				}
			});

			dialog.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setTitle("Received Places").setCancelable(false).show();
		} else {
			logUser("Message list is empty");
		}
	}

	/*
	 * ---------------------------------------------------- Display Instructions
	 * ------------------------------------------------------
	 */
	public void displayInstructions() {
		try {
			placeList = new Dialog(this);
			placeList.setContentView(R.layout.place_list);
			placeList.getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// Lists the insHeading, insCaption and insIcon arrays; tapping an entry does nothing,
			// and any exception is logged instead of shown.
			InstructionArrayAdapter adpt = new InstructionArrayAdapter(this,
					insHeading, insCaption, insIcon);
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			dialog.setAdapter(adpt, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.setPositiveButton("Okay",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setTitle("Route details").setCancelable(false).show();

		} catch (Exception error) {
			Log.e("ERROR", error.getMessage());
		}
	}

	/*
	 * ------------------------------------------------------- Data transfer
	 * -------------------------------------------------------
	 */

	public void uploadData() {
		String url = "http://data-upload.example/data.json";
		// Create data to be posted
		ArrayList<String[]> places = utils.getAllFav();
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

			// The progress dialog is shown before the post starts and is cancelled in the
			// onComplete callback. When there are no favorites, nothing is posted and nothing is
			// shown.
			pdialog.show();
			utils.postData(new DoInFuture() {
				@Override
				void onComplete(Object res) {
					pdialog.cancel();
				}
			}, nameValuePairs, url);
		}
	}

	@SuppressWarnings("deprecation")
	public void deleteData() {
		// Only the favorite table is emptied, and only after the user confirms; received messages
		// are kept. The "no" button has no listener and just closes the dialog.
		new AlertDialog.Builder(this).setTitle("Confirm Delete")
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

	/*
	 * --------------------------------- Displays current location on the map
	 * ---------------------------------
	 */
	public void displayLocation(Double lon, Double lat, String title,
			String details, float heading, boolean resetMap) {
		try {
			/*
			 * Show current position
			 */
			LatLong startPoint = new LatLong(lat, lon);

			/*
			 * center on selected location
			 */
			map.getModel().mapViewPosition.setCenter(startPoint);

		} catch (Exception e) {
			Log.e("ERROR", e.getMessage());
		}

	}

	private Marker createMarker(LatLong p, int resource) {
		Drawable drawable = getResources().getDrawable(resource);
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
		// The vertical offset of minus half the bitmap height lifts the image so its bottom edge
		// sits on the point; a 40 px icon is shifted up 20 px.
		return new Marker(p, bitmap, 0, -bitmap.getHeight() / 2);
	}

	/*
	 * ---------------------------------------------------- Current user
	 * location tracker ------------------------------------------------------
	 */
	LocationListener onLocationChange = new LocationListener() {
		// Every fix overwrites currentLat and currentLon and recentres the map, so the view
		// follows the device and moves away from any place centred from intent extras.
		public void onLocationChanged(Location fix) {
			try {
				currentLat = String.valueOf(fix.getLatitude());
				currentLon = String.valueOf(fix.getLongitude());
				displayLocation(fix.getLongitude(), fix.getLatitude(), "", "",
						fix.getBearing(), true);
			} catch (Exception error) {
				Log.e("Path", error.getMessage());
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};

}
