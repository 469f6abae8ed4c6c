/*
 * Runs the turn-by-turn navigation screen: it builds a rotatable map view, loads offline map and
 * routing data from external storage, and listens for GPS fixes. Each fix goes from
 * onLocationChange to locChange, while street names come from the GraphHopper location index in
 * hopper and road signs are fetched on a worker thread and passed to displayRoadSigns. onCreate
 * seeds routePoints, wayPoints and the name lists with the current location at index 0, then reads
 * the launching intent to add a destination or open a feature. Almost all state lives in fields
 * shared by the lifecycle code, timers, listeners and background tasks.
 */
package ug.ramani.ramani;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.routing.util.EdgeFilter;
import com.graphhopper.storage.index.LocationIndex;
import com.graphhopper.storage.index.QueryResult;
import com.graphhopper.util.EdgeIteratorState;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.graphhopper.util.StopWatch;
import com.graphhopper.util.shapes.GHPoint;
import org.apache.harmony.javax.security.sasl.SaslException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Join;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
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

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
@SuppressWarnings("deprecation")
public class NavigationActivity extends Activity {

	private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
	private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	private static final int PICK_Camera_IMAGE = 2;
	private static final int PICK_IMAGE = 1;
	private static final int PICK_VIDEO = 11;

	protected static final int REQUEST_OK = 1;
	/**
	 * Full wake lock taken in onCreate and held with no timeout, so screen and CPU stay on while
	 * the activity runs.
	 */
	PowerManager.WakeLock wl;
	/**
	 * Assigned in onCreate and used there to register onLocationChange for GPS updates.
	 */
	LocationManager locMgr = null;

	private TileCache tileCache;

	private TileCache tileCache1;

	private TileRendererLayer tileRendererLayer1;

	public ArrayAdapter<String> aAdapter;
	Timer advertTimer;
	TimerTask advertTimerTask;
	BluetoothDevice bteDevice;
	ImageButton btnAdvert;
	ImageButton btnIns;
	ImageButton btnReroute;
	ImageButton btnSharedMap;
	ImageButton btnStatus;
	private ImageButton btnSync;
	ConnectThread connThread;
	AutoCompleteTextView contact;
	ArrayList<String> contactgroups;
	DigitalClock currTime;
	TextView d_txtAccident;
	TextView d_txtConstruction;
	TextView d_txtCrossing;
	TextView d_txtHump;
	TextView d_txtJunction;
	TextView d_txtRoadclosed;
	TextView d_txtRoundabout;
	TextView d_txtSpeedlimit;
	DbUtils dbutils;
	ArrayList<String[]> dest;
	ArrayAdapter deviceAdapter;
	Dialog deviceDlg;
	ArrayList<BluetoothDevice> deviceList;
	ArrayList<String> deviceNames;
	Diagnosis diagnosis;
	TextView distanceLeft;
	Uri imageUri;
	String[] insCaption;
	String[] insHeading;
	Drawable[] insIcon;
	Drawable[] insIconBlue;
	TextView lbThen;
	Dialog locationSearch;
	ListView lvContacts;
	private String mapsFolder;
	private ListView mlvTextMatches;
	private Spinner msTextMatches;
	EditText msg_lat;
	EditText msg_lon;
	private Menu myMenu;
	AutoCompleteTextView navDest;
	ImageView navImage;
	Dialog navMenu;
	AutoCompleteTextView navOrigin;
	Dialog navSearch;
	TextView navSpeed;
	TextView navTimeLeft;
	TextView navTxtHeader;
	Timer notificationTimer;
	TimerTask notificationTimerTask;
	public ProgressBar originLoading;
	ArrayList<String[]> places;
	Timer positionTimer;
	RelativeLayout rl;
	Button roadBtn;
	int[] roadInsArray;
	ArrayList<String[]> rosterGroups;
	RotateView rotateView;
	long startTs;
	MasterlistArrayAdapter statusAdpt;
	ArrayList<String> statusDistance;
	ArrayList<Drawable> statusIcons;
	ArrayList<String> statusName;
	public List<String> suggest;
	Dialog tapMap;
	ImageView thenImage;
	private TileRendererLayer tileRendererLayer;
	TextView totalDistance;
	TextView txtAccident;
	TextView txtConstruction;
	TextView txtCrossing;
	TextView txtHump;
	TextView txtJunction;
	TextView txtRoadclosed;
	TextView txtRoundabout;
	TextView txtSpeedlimit;
	TextView txtStreetName;
	Utils utils;
	Timer xmppTimer;
	TimerTask xmppTimerTask;
	XMPPUtils xmppUtils;
	/**
	 * Handlers made in field initializers bind to the looper of the thread that builds the
	 * activity, the main thread, so posted work runs on the UI thread.
	 */
	Handler advertTimerHandler = new Handler();
	final Handler handler = new Handler();
	boolean moveMap = true;
	boolean playSound = true;
	boolean gpsenabled = false;
	boolean locationStatus = false;
	boolean getMyLocation = false;
	boolean showInitNavSearch = true;
	Handler xmppTimerHandler = new Handler();
	boolean status = true;
	boolean secondInstruction = false;
	boolean destInstruction = false;
	boolean destInstruction1 = false;
	int positionCount1 = 0;
	int positionCount2 = 0;
	float devHeading = 0.0F;
	int offCourseCount = 0;
	float rHeading = 0.0F;
	int currentInstructionId = 0;
	Instruction nextInstruction = null;
	String originLon = "";
	String originLat = "";
	String destinationLon = "";
	String destinationLat = "";
	/**
	 * The folder the map files are downloaded to, the same "r1ds/" that onCreate loads the map from.
	 */
	private String currentArea = "r1ds/";
	ArrayAdapter contactGroupAdpt = null;
	/**
	 * routePoints, wayPoints and routePointNames start with the current location at index 0 and
	 * the destination is appended after it, so a given index refers to the same stop in each list.
	 */
	List<GHPoint> routePoints = null;
	List<String> routePointNames = null;
	ArrayList<String[]> poiResults = null;
	ArrayList<String[]> shareLocationWith = null;
	ArrayList<String[]> receiveLocationFrom = null;
	ArrayList<String[]> cResults = null;
	HashMap<String, String[]> receivedPositions = null;
	HashMap<String, Marker> sharedMarkers = null;
	String poiTag = null;
	String[] cPhones = null;
	String[] cNames = null;
	private ArrayList<String> messages = new ArrayList<String>();
	private Handler mHandler = new Handler();
	String[] sDetails = null;
	String[] sPhoto = null;
	double insDistLeft = 0.0;
	boolean routeStarted = false;
	boolean fetchingAds = false;
	int adpages = 0;
	ArrayList<String[]> adverts = null;
	int start = 1;
	int limit = 10;
	int currentAdvertposition = 0;
	ImageButton btnMode = null;
	int lastRoadPoint = 0;
	int lastInstruction = 0;
	String roadName = "";
	boolean mapRoad = false;
	Location prevPos = null;

	// collects bluetooth devices found during discovery
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		// Appends each discovered device to deviceList and its name to deviceNames in the same
		// step, so a position in the name adapter maps to the same position in deviceList; both
		// lists and deviceAdapter must exist before discovery starts or this throws.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("ERROR", "THIS WAS CALLED " + action);
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = (BluetoothDevice) intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.e("ERROR", "DEVICE FOUND");
				deviceList.add(device);
				// getName can return null when the remote name isn't known yet, so deviceNames may
				// hold null entries.
				deviceNames.add(device.getName());
				deviceAdapter.notifyDataSetChanged();
			}
		}

	};

	/**
	 * Forwards every fix to locChange; the provider and status callbacks do nothing, so turning
	 * GPS off later is not handled here.
	 */
	LocationListener onLocationChange = new LocationListener() {

		@Override
		public void onLocationChanged(Location fix) {
			locChange(fix);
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
		super.onCreate(savedInstanceState);

		// mapsforge needs its graphic factory set up before any MapView is built, so this must
		// come before the MapView below.
		AndroidGraphicFactory.createInstance(this.getApplication());

		try {

			// Creates the maps folder and its r1ds subfolder if they are missing; a failure is
			// only reported through logUser and onCreate carries on, so loadMap below may find no
			// files.
			mapsFolder = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/vetmp/";
			File mdir = new File(mapsFolder);
			if (!mdir.exists()) {
				mdir.mkdirs();
			}

			String mf = mapsFolder + "r1ds/";

			mdir = new File(mf);

			if (!mdir.exists()) {
				mdir.mkdirs();
			}

		} catch (Exception e) {
			logUser(e.getMessage());
		}

		// View tree is RelativeLayout, then RotateView, then MapView, so rotating rotateView turns
		// the map it wraps; setHeading(0) near the end starts it unrotated.
		rl = new RelativeLayout(this);

		map = new MapView(this);

		rotateView = new RotateView(this);
		rotateView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		rotateView.addView(map, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		rl.addView(rotateView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		setContentView(rl);

		loadMap(mapsFolder + "r1ds/");

		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				this.getClass().getName());
		wl.acquire();

		this.setTitle("START");

		setTitleColor(Color.parseColor("#2F426B"));

		getActionBar().setIcon(getResources().getDrawable(R.drawable.car));

		ActionBar bar = this.getActionBar();

		bar.setBackgroundDrawable(new ColorDrawable(
				Color.parseColor("#2F426B")));

		startXMPPTimer();

		// utils receives whatever connection holds right now; setConnection makes a new one with
		// the connection once it is made.
		utils = new Utils(NavigationActivity.this, connection);
		dbutils = new DbUtils(NavigationActivity.this);
		xmppUtils = new XMPPUtils();
		orig = new ArrayList<String[]>();
		navPlaceNames = new ArrayList<String>();
		// places and orig now point to one list, so the "current" place added next is element 0 of
		// both.
		places = orig = new ArrayList<String[]>();
		deviceList = new ArrayList<BluetoothDevice>();
		shareLocationWith = new ArrayList<String[]>();
		receiveLocationFrom = new ArrayList<String[]>();
		// A place row holds longitude at index 0 and latitude at index 1, the same order as the
		// dest rows built below; a non-numeric value makes parseDouble throw out of onCreate,
		// since this part has no try.
		orig.add(utils.getPlace("current"));
		currentLon = orig.get(0)[0];
		currentLat = orig.get(0)[1];
		startLat = Double.parseDouble(currentLat);
		startLon = Double.parseDouble(currentLon);
		routePoints = new ArrayList<GHPoint>();
		routePointNames = new ArrayList<String>();
		// GHPoint takes latitude first, so the stored lon/lat strings are swapped into lat/lon
		// order here.
		routePoints.add(new GHPoint(startLat, startLon));
		wayPoints = new ArrayList<>();
		wayPoints.add(new GHPoint(startLat, startLon));
		routePointNames.add(0, "My Current Location");
		navPlaceNames.add(0, "My Current Location");
		// Speech engine setup finishes asynchronously; ttsEnable stays false until onInit
		// succeeds.
		initTts();

		// If the default notification sound can't be found, r stays null.
		try {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			r = RingtoneManager.getRingtone(getApplicationContext(),
					notification);
		} catch (Exception e) {
			e.printStackTrace();
			// just ignore this instruction
		}

		pdialog = new ProgressDialog(NavigationActivity.this);
		pdialog.setCancelable(true);
		pdialog.setMessage("Connecting to the satellite...");

		// check if GPS enabled
		locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
		// A disabled GPS only triggers the settings prompt; updates are still requested, with zero
		// minimum time and distance so every fix is delivered.
		if (!locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showSettingsAlert();
		}

		locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
				onLocationChange);
		dest = new ArrayList<String[]>();
		loadGraphStorage(savedInstanceState);
		try {

			// Any extras at all suppress the first-run navigation search; if "type" is missing,
			// equalsIgnoreCase throws and the empty catch below skips the rest of this block.
			Bundle bundle = getIntent().getExtras();

			// Extract the data from the bundle
			if (bundle != null) {

				String type = bundle.getString("type");

				showInitNavSearch = false;

				if (type.equalsIgnoreCase("place")) {

					String name = bundle.getString("name");
					String lon = bundle.getString("lon");
					String lat = bundle.getString("lat");

					// With lon "10" and lat "20", dest gets {"10","20",name,"","",""}, and
					// routePoints and wayPoints get GHPoint(20.0, 10.0) at index 1, after the
					// current location.
					dest.add(0, new String[] { lon, lat, name, "", "", "" });
					routePointNames.add(name);
					navPlaceNames.add(name);
					routePoints.add(new GHPoint(Double.parseDouble(lat), Double
							.parseDouble(lon)));

					wayPoints.add(new GHPoint(Double.parseDouble(lat), Double
							.parseDouble(lon)));

					displayLocation(lon, lat, "", name, 0, true, 0d);

				} else if (type.equalsIgnoreCase("autoworkshop")) {
					searchPOI("car_repair", "shop");
				} else if (type.equalsIgnoreCase("sos")) {
					searchPOI("towing", "shop");
				} else if (type.equalsIgnoreCase("contribute")) {
					contribute();
				} else if (type.equalsIgnoreCase("content")) {
					contentOptions();
				} else if (type.equalsIgnoreCase("notifications")) {
					displayNotifications();
				} else if (type.equalsIgnoreCase("showplace")) {

					String name = bundle.getString("name");
					String lon = bundle.getString("lon");
					String lat = bundle.getString("lat");

					// Only pins the place on the map; it is not added to the route lists, unlike
					// the "place" case.
					displayLocation(lon, lat, "place", name, R.drawable.pin);
				}

			} else {

				boolean disp = true;

				// A recreated activity, with saved state, doesn't show the first-run navigation
				// search again.
				if (savedInstanceState != null) {
					showInitNavSearch = false;
				}

				if (disp) {
					displayLocation(orig.get(0)[0], orig.get(0)[1],
							orig.get(0)[2], "", 0, false, 0d);
				}

			}

		} catch (Exception e) {

		}

		// A stored previous route also suppresses the first-run search.
		if (prevRouteAvailabe())
			showInitNavSearch = false;

		rotateView.setHeading(0);

		navInfoBox();
		fetchAdverts();
		// Notification setup runs only on API 11 or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			initNotifications();

	}

	/**
	 * Snaps the position to the nearest road edge of any kind in the routing graph and shows that
	 * edge's name; a missing name becomes empty, which hides txtStreetName, so hopper must already
	 * be loaded.
	 */
	public void getStreetName(double lat, double lon) {
		LocationIndex idx = hopper.getLocationIndex();
		QueryResult qr = idx.findClosest(lat, lon, EdgeFilter.ALL_EDGES);
		EdgeIteratorState edge = qr.getClosestEdge();
		// no edge is found far from every road
		String name = qr.isValid() ? edge.getName() : "";
		if (name == null)
			name = "";
		txtStreetName.setText(name);
		if (name.length() == 0) {
			txtStreetName.setVisibility(TextView.GONE);
		} else {
			txtStreetName.setVisibility(TextView.VISIBLE);
		}
	}

	/**
	 * Same nearest-edge lookup as getStreetName, but it returns the name ("" when the edge has
	 * none) and changes no views.
	 */
	public String getStreet(double lat, double lon) {
		LocationIndex idx = hopper.getLocationIndex();
		QueryResult qr = idx.findClosest(lat, lon, EdgeFilter.ALL_EDGES);
		EdgeIteratorState edge = qr.getClosestEdge();
		// no edge is found far from every road
		String name = qr.isValid() ? edge.getName() : "";

		if (name == null)
			name = "";

		return name;
	}

	private TextToSpeech tts;
	public String data;
	private BluetoothAdapter ba;

	/**
	 * onInit is called later by the engine; ttsEnable is set only when init succeeds and US
	 * English is available, while missing language data or init failure leave it false and tell
	 * the user.
	 */
	public void initTts() {
		tts = new TextToSpeech(getApplicationContext(),
				new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {

						if (status == TextToSpeech.SUCCESS) {

							int result = tts.setLanguage(Locale.US);

							if (result == TextToSpeech.LANG_MISSING_DATA
									|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
								logUser("This Language is not supported");
							} else {
								ttsEnable = true;
							}
						} else {
							Log.e("TTS", "Initilization Failed!");
							logUser("Initilization Failed!");
						}

					}
				});
	}

	/**
	 * Shows a toast only when no installed activity handles speech recognition; it returns
	 * nothing, so callers can't branch on the outcome.
	 */
	public void checkVoiceRecognition() {
		// Check if voice recognition is present
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			Toast.makeText(this, "Voice recognizer not present",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 1001 differs from the other request codes declared above (100, 200, 1, 2 and 11).
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1001;

	/**
	 * The result comes back through onActivityResult under VOICE_RECOGNITION_REQUEST_CODE; with
	 * spinner item "5" selected, the recognizer is asked for at most 5 matches, and a non-numeric
	 * item makes parseInt throw.
	 */
	public void speak(View view) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass()
				.getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		if (msTextMatches.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
			Toast.makeText(this, "Please select No. of Matches from spinner",
					Toast.LENGTH_SHORT).show();
			return;
		}
		int noOfMatches = Integer.parseInt(msTextMatches.getSelectedItem()
				.toString());
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, noOfMatches);
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	/**
	 * looks up road signs near the current position in the background and
	 * displays them, only when moving faster than 10
	 * 
	 * @param speed
	 * @param heading
	 */
	public void getRoadSigns(final double speed, final float heading) {
		// The speed is compared in whatever unit the caller passes; at 10 or below, nothing is
		// fetched and roadSignInProgress is left as it was.
		if (speed > 10) {
			// Set before the task starts and not cleared anywhere in this method.
			roadSignInProgress = true;
			(new AsyncTask<Void, Void, ArrayList<String[]>>() {

				@Override
				protected ArrayList<String[]> doInBackground(Void... params) {
					// If the lookup throws, this empty list is what reaches onPostExecute.
					ArrayList<String[]> res = new ArrayList<String[]>();
					try {
						// currentLon and currentLat are read when the worker runs, so they may be
						// newer than the fix that supplied speed and heading.
						res = utils.offlineRoadSigns(currentLon, currentLat,
								speed);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return res;
				}

				@Override
				protected void onPostExecute(ArrayList<String[]> signs) {
					// Runs on the UI thread, so displayRoadSigns can update views directly.
					displayRoadSigns(signs, speed, heading);
				}

			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/*
	 * Runs the navigation screen: it draws an offline map file with mapsforge and warns the driver
	 * about road signs ahead, both on screen and by voice or ringtone. Location fixes, real or made by
	 * long-pressing the map through animate, go to locChange. Sign lists go to displayRoadSigns, which
	 * uses displaySign to keep only signs roughly in the direction of travel, measured from the stored
	 * currentLat/currentLon. The playSound and roadSignInProgress fields carry state from one sign
	 * update to the next. Helper methods build the dashed route polylines and the icon or text-bubble
	 * markers that are placed on the map.
	 */
	/**
	 * An activity that shows the offline map and alerts the driver about road signs ahead.
	 */

	/**
	 * When true, every sign in the list is shown whatever its bearing, because displayRoadSigns
	 * ORs this flag with the per-sign direction test.
	 */
	boolean displaySign = false;
	/**
	 * Chooses the alert channel in displayRoadSigns: speakOut with the message text when true,
	 * otherwise the ringtone r.
	 */
	boolean ttsEnable = false;
	/**
	 * Cleared at the end of displayRoadSigns so another sign update can be taken.
	 */
	boolean roadSignInProgress = false;
	
	/**
	 * Each sign is a String array read as longitude, latitude, type, distance in metres-like units
	 * passed to utils.distanceToString, and a value used as the speed limit for maxspeed. Sign
	 * views share slots, so a later sign of the same slot, such as a junction after a roundabout,
	 * replaces the earlier icon.
	 */
	public void displayRoadSigns(ArrayList<String[]> signs, double currentSpeed, float currentDirection){
	    // Every view is reset first, so a sign that is no longer in the list disappears on this
	    // update.
	    txtSpeedlimit.setText("50");
	    txtSpeedlimit.setBackgroundResource(R.drawable.speedlimit_sign_gray);
        txtHump.setBackgroundResource(0);
        txtRoundabout.setBackgroundResource(0);
        txtCrossing.setBackgroundResource(0);
        txtAccident.setBackgroundResource(0);
        txtConstruction.setBackgroundResource(0);
        txtRoadclosed.setBackgroundResource(0);
        String msg = "";
        
        // The message is built so that each sign type is named at most once. The contains checks
        // skip later signs of the same type, so the distance spoken is the one from the first of
        // them in list order.
        for(int s=0; s<signs.size(); s++){
			// ignore signs that are not displayed
			if(displaySign(signs.get(s), currentDirection) || displaySign){
				
				String distance = utils.distanceToString(Double.parseDouble(signs.get(s)[3]), true);
				
				if(signs.get(s)[2].equalsIgnoreCase("maxspeed")){
					txtSpeedlimit.setText(signs.get(s)[4]);
					// For example, with a limit of "60" and currentSpeed 72, 60 <= 72 picks the
					// speedlimit_sign background and adds a spoken warning. With a limit of "80",
					// the green background is used and nothing is said.
					if(Double.parseDouble(signs.get(s)[4]) <= currentSpeed){
						txtSpeedlimit.setBackgroundResource(R.drawable.speedlimit_sign);
						// use tts to inform the driver
						if(!msg.contains("Speed Limit")){
							msg += "\"Speed Limit \"" + distance + " ahead, ";
	                    }
	                }
                    else{
                        txtSpeedlimit.setBackgroundResource(R.drawable.speedlimit_sign_green);
                    }

                }
				else if(signs.get(s)[2].equalsIgnoreCase("slight_left")){
					txtRoundabout.setBackgroundResource(R.drawable.ic_slight_left);
					// use tts to inform the driver
					if(!msg.contains("Slight left corner")){
						msg += "\"Slight left corner \"" + distance + " ahead, ";
					}

                 }

                else if(signs.get(s)[2].equalsIgnoreCase("slight_right")){
                    txtRoundabout.setBackgroundResource(R.drawable.c_slight_right);

                    // use tts to inform the driver
                    if(!msg.contains("Slight right corner")){
                        msg += "\"Slight right corner \"" + distance + " ahead, ";
                    }

                }
                else if(signs.get(s)[2].equalsIgnoreCase("sharp_left")){
                    txtRoundabout.setBackgroundResource(R.drawable.c_sharp_left);

                    // use tts to inform the driver
                    if(!msg.contains("Sharp left corner")){
                        msg += "\"Sharp left corner \"" + distance + " ahead, ";
                    }
                }
                else if(signs.get(s)[2].equalsIgnoreCase("sharp_right")){
                    txtRoundabout.setBackgroundResource(R.drawable.c_sharp_right);

                    // use tts to inform the driver
                    if(!msg.contains("Sharp right corner")){
                        msg += "\"Sharp right corner \"" + distance + " ahead, ";
                    }

                }
                else if(signs.get(s)[2].equalsIgnoreCase("overtaking")){
                    txtRoundabout.setBackgroundResource(R.drawable.overtaking);

                    // use tts to inform the driver
                    if(!msg.contains("Overtaking prohibited in")){
                        msg += "\"Overtaking prohibited in \"" + distance;
                    }

                }
                else if(signs.get(s)[2].equalsIgnoreCase("hump")){
                    txtHump.setBackgroundResource(R.drawable.speed_bump);

                    // use tts to inform the driver
                    if(!msg.contains("Speed bump")){
                        msg += "\"Speed bump \"" + distance + " ahead, ";
                    }

                }
                else if(signs.get(s)[2].equalsIgnoreCase("crossing")){
                    txtCrossing.setBackgroundResource(R.drawable.pedestrian_crossing);

                    // use tts to inform the driver
                    if(!msg.contains("Pedestrian crossing")){
                        msg += "\"Pedestrian crossing \"" + distance + " ahead, ";
                    }

                }

                else if(signs.get(s)[2].equalsIgnoreCase("traffic_signals")){
                    txtRoundabout.setBackgroundResource(R.drawable.traffic_signals);

                    // use tts to inform the driver
                    if(!msg.contains("Traffic signs")){
                        msg += "\"Traffic signs \"" + distance + " ahead, ";
                    }

                }
                else if(signs.get(s)[2].equalsIgnoreCase("roundabout")){
                    txtRoundabout.setBackgroundResource(R.drawable.round_about);

                    // use tts to inform the driver
                    if(!msg.contains("Roundabout")){
                        msg += "\"Roundabout \"" + distance + " ahead, ";
                    }
                }
                else if(signs.get(s)[2].equalsIgnoreCase("mini_roundabout")){
                    txtRoundabout.setBackgroundResource(R.drawable.round_about);

                    // use tts to inform the driver
                    if(!msg.contains("Mini roundabout")){
                        msg += "\"Mini roundabout \"" + distance + " ahead, ";
                    }
                }
                else if(signs.get(s)[2].equalsIgnoreCase("junction")){
                    txtRoundabout.setBackgroundResource(R.drawable.junction);

                    // use tts to inform the driver
                    if(!msg.contains("Junction")){
                        msg += "\"Junction \"" + distance + " ahead, ";
                    }
                }
                else if(signs.get(s)[2].equalsIgnoreCase("accident")){
                    txtAccident.setBackgroundResource(R.drawable.accident);

                    // use tts to inform the driver
                    if(!msg.contains("Accident")){
                        msg += "\"Accident \"" + distance + " ahead, ";
                    }
                }
                else if(signs.get(s)[2].equalsIgnoreCase("construction")){
                    txtConstruction.setBackgroundResource(R.drawable.construction);

                    // use tts to inform the driver
                    if(!msg.contains("Construction works")){
                        msg += "\"Construction works \"" + distance + " ahead, ";
                    }
                }
                else if(signs.get(s)[2].equalsIgnoreCase("road closed")){
                    txtRoadclosed.setBackgroundResource(R.drawable.road_closed);

                    // use tts to inform the driver
                    if(!msg.contains("Road Closed")){
                        msg += "\"Road Closed \"" + distance + " ahead, ";
                    }
                }
                else if(signs.get(s)[2].equalsIgnoreCase("floods")){
                    txtRoadclosed.setBackgroundResource(R.drawable.floods);

                    // use tts to inform the driver
                    if(!msg.contains("Floods")){
                        msg += "\"Floods \"" + distance + " ahead, ";
                    }
                }
                else if(signs.get(s)[2].equalsIgnoreCase("broken bridge")){
                    txtRoadclosed.setBackgroundResource(R.drawable.brokenbridge);

                    // use tts to inform the driver
                    if(!msg.contains("Broken Bridge")){
                        msg += "\"Broken Bridge \"" + distance + " ahead, ";
                    }
                }
                else if(signs.get(s)[2].equalsIgnoreCase("police")){
                    txtRoadclosed.setBackgroundResource(R.drawable.police);

                    // use tts to inform the driver
                    if(!msg.contains("Police checks")){
                        msg += "\"Police checks \"" + distance + " ahead, ";
                    }
                }
                else if(signs.get(s)[2].equalsIgnoreCase("rain")){
                    txtConstruction.setBackgroundResource(R.drawable.rain);

                    // use tts to inform the driver
                    if(!msg.contains("Rain")){
                        msg += "\"Rain \"" + distance + " ahead, ";
                    }
                }
                else if(signs.get(s)[2].equalsIgnoreCase("sblackspot")){
                    txtRoadclosed.setBackgroundResource(R.drawable.carjacking);

                    // use tts to inform the driver
                    if(!msg.contains("Security black Spot")){
                        msg += "\"Security black Spot \"" + distance + " ahead, ";
                    }
                }
                else if(signs.get(s)[2].equalsIgnoreCase("ablackspot")){
                    txtAccident.setBackgroundResource(R.drawable.ablackspot);

                    // use tts to inform the driver
                    if(!msg.contains("Accident Black Spot")){
                        msg += "\"Accident Black Spot \"" + distance + " ahead, ";
                    }
                }
			}
		}
        // The driver is alerted only when this update found something and the previous update
        // found nothing, because playSound is cleared below whenever msg is non-empty.
        if(msg.length()>0 && playSound){

            if(ttsEnable)
                speakOut(msg);
            else if (r != null) {
                r.stop();
                r.play();
            }
        }
        // An empty update re-arms the alert, so signs that stay in view across updates do not
        // repeat the sound every time.
        if(msg.length()==0)
            playSound = true;
        else
            playSound = false;

        roadSignInProgress = false;
    }
	
	/**
	 * Returns true when the sign lies within 20 degrees of the given heading, as seen from
	 * currentLat/currentLon. For corner and overtaking signs, it also returns true when the
	 * heading stored in place[4] passes its check. If any parse fails, the value set so far is
	 * returned and the error goes to logUser.
	 */
	public boolean displaySign(String[] place, float heading){
		boolean st = false;
		
		try{
			Location loc1 = new Location("");
			loc1.setLongitude(Double.parseDouble(place[0]));
			loc1.setLatitude(Double.parseDouble(place[1]));
			
			Location loc2 = new Location("");
			loc2.setLongitude(Double.parseDouble(currentLon));
			loc2.setLatitude(Double.parseDouble(currentLat));
			
			// bearingTo returns degrees in the range -180 to 180. For example, -90 becomes 270
			// below, and with a heading of 265 the difference is 5, so the sign is shown.
			float hdg = loc2.bearingTo(loc1);
			
			// correct -ve bearings
			if(hdg<0)
				hdg = hdg + 360;
			
			float diff = hdg - heading;
			
			if(diff<0)
				diff = -1 * diff;
			// the short way round: 355 and 5 are 10 apart
			if(diff>180)
				diff = 360 - diff;
			
			if(diff<20)
				st = true;
			
			// corner and overtaking signs carry the heading they apply to
			if(place[2].equalsIgnoreCase("corner") || place[2].equalsIgnoreCase("overtaking")){
				
				float affected_heading = Float.parseFloat(place[4]);
				diff = Math.abs(affected_heading - heading);
				if(diff>180)
					diff = 360 - diff;

				if(diff<20)
					st = true;
			}
			
		}catch(Exception e){
			e.printStackTrace();
            logUser(e.toString());
		}
		
		return st;
	}
	
	/**
	 * Function to show settings alert dialog On pressing Settings button will
	 * lauch Settings Options
	 * */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle("GPS settings");

		alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

		// On pressing Settings button
		alertDialog.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});

		// on pressing cancel button
		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}
	
    public void inviteFriend(){
    	Intent sendIntent = new Intent();
    	sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi..\n" +
            "Download RAMANI (https://play.google.com/store/apps/details?id=ug.ramani.ramani) " +
                "and get traffic information, offline maps, safety and security information..");
        sendIntent.setType("text/html");
        startActivity(sendIntent);
    }

    /**
     * areaFolder is joined directly to the file name, so it must end with a path separator. The
     * layers are cleared before the renderer is added, which means calling this again replaces the
     * map instead of stacking a second renderer.
     */
    void loadMap(String areaFolder){

        map.setBuiltInZoomControls(true);
        map.setClickable(true);
        map.getMapScaleBar().setVisible(true);
        map.getMapZoomControls().setZoomLevelMin((byte) 0);
        map.getMapZoomControls().setZoomLevelMax((byte) 20);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        int tileSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            android.graphics.Point point = new android.graphics.Point();
            display.getSize(point);
            // The screen diagonal is used for both sides. A square of that size covers the screen
            // at any rotation, which matters because the map can be turned by rotateView.
            tileSize = (int) Math.hypot(point.x, point.y);
        } else {
            tileSize = (int) Math.hypot(display.getWidth(), display.getHeight());
        }

        this.tileCache = AndroidUtil.createTileCache(this, this.getClass()
                .getSimpleName(), this.map.getModel().displayModel.getTileSize(),
                tileSize, tileSize, map.getModel().frameBufferModel.getOverdrawFactor());

        // map file
        File mapFile = new File(areaFolder + "uganda.map");
        MapDataStore mapDataStore = new MapFile(mapFile);
        // Clearing the layers also removes any route polylines or markers, so those must be added
        // again after this call.
        map.getLayerManager().getLayers().clear();
        // renderer
        this.tileRendererLayer = new TileRendererLayer(this.tileCache, mapDataStore,
                this.map.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
            // Long-pressing the map feeds that point into animate, which sends it through the same
            // locChange path as a real fix.
            @Override
            public boolean onLongPress(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {
                // simulate a location fix at the long-pressed position
                animate(tapLatLong);
                return true;
            }
        };
        tileRendererLayer.setTextScale(1.5f);
        tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
        // The position at the centre of the map file's bounding box at zoom 15 is set first, then
        // replaced by currentLat/currentLon at zoom 17. The view ends up on the stored position.
        this.map.getModel().mapViewPosition.setMapPosition(new MapPosition(mapDataStore
                .boundingBox().getCenterPoint(), (byte) 15));
        this.map.getModel().mapViewPosition.setCenter(new LatLong(Double.parseDouble(currentLat),Double.parseDouble(currentLon)));
        this.map.getModel().mapViewPosition.setZoomLevel((byte) 17);

        map.getLayerManager().getLayers().add(tileRendererLayer);
        rotateView.postInvalidate();

    }

    /**
     * Makes a Location at the given point, with its bearing and speed worked out from the previous
     * point given here. The first call has no prevPos, so it uses bearing 0 and speed 0.
     */
    public void animate(LatLong point){
        float bearing = 0;
        float spd = 0;
        Location loc = new Location("animated");
        loc.setLatitude(point.latitude);
        loc.setLongitude(point.longitude);
        loc.setTime(System.currentTimeMillis());
        if(prevPos!=null){
            bearing = prevPos.bearingTo(loc);
            
            float dist = prevPos.distanceTo(loc);
            
            // Times are cut to whole seconds before subtracting. Because the previous time is the
            // earlier one, tm is negative, and the sign is removed below. For example, 100 units
            // covered with tm = -5 gives -20, which becomes a speed of 20.
            float tm = prevPos.getTime()/1000 - loc.getTime()/1000;

            spd = dist/tm;
            if(spd<0)
                spd = -1 * spd;
        }
        loc.setBearing(bearing);
        loc.setSpeed(spd);

        locChange(loc);

        // Stored only after locChange, so the next call measures bearing and speed from this
        // point.
        prevPos = loc;
    }
    // Add overlay polyline...
    private Polyline createPolyline(PathWrapper response){
        // Create a paint
        Paint
        paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        paintStroke.setStyle(Style.STROKE);
        paintStroke.setColor(Color.parseColor("#112FF1"));
        paintStroke.setDashPathEffect(new float[] { 25, 15 });
        paintStroke.setStrokeWidth(8);
        // Create the Polyline with the paint
        Polyline polyline = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
        //Get the LatLong Lists of the Polyline
        List<LatLong> geoPoint =  polyline.getLatLongs();
        
        PointList tmp =  response.getPoints();
        
        for(int i = 0; i<response.getPoints().getSize(); i++ ) {
        	LatLong pt = new LatLong(tmp.getLatitude(i), tmp.getLongitude(i));
            geoPoint.add(pt);
        }
        
         return polyline;
    }
    
    // Add overlay polyline...
    private Polyline createPolyline(PathWrapper response, String color){
        // Create a paint
        Paint
        paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        paintStroke.setStyle(Style.STROKE);
        paintStroke.setColor(Color.parseColor(color));
        paintStroke.setDashPathEffect(new float[] { 25, 15 });
        paintStroke.setStrokeWidth(8);
        // Create the Polyline with the paint
        Polyline polyline = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
        //Get the LatLong Lists of the Polyline
        List<LatLong> geoPoint =  polyline.getLatLongs();
        
        PointList tmp =  response.getPoints();
        
        for(int i = 0; i<response.getPoints().getSize(); i++ ) {
        	LatLong pt = new LatLong(tmp.getLatitude(i), tmp.getLongitude(i));
            geoPoint.add(pt);
        }
        
         return polyline;
    }

    // Add overlay marker...
    private org.mapsforge.map.layer.overlay.Marker createMarker(LatLong point, int resourceIdentifier){
        Drawable drawable = getResources().getDrawable(resourceIdentifier);
        org.mapsforge.core.graphics.Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
        return new org.mapsforge.map.layer.overlay.Marker(point,
                   bitmap,
                   0, -bitmap.getHeight() / 2);
    }
    
    // Add overlay marker...
    private Marker createMarker(LatLong point, String txt){
    	Bitmap bitmap = loadBitmapFromView(txt);
        return new Marker(point,
                   bitmap,
                   0, -bitmap.getHeight() / 2);
    }

    /**
     * Draws the text in bold, centred, at size 18, on the bubble background. The view is never
     * attached to a window; viewToBitmap measures and lays it out by hand.
     */
    public Bitmap loadBitmapFromView(String txt){
    	TextView bubbleView = new TextView(this);
    	setBackground(bubbleView, getResources().getDrawable(R.drawable.bonuspack_bubble));
    	bubbleView.setGravity(Gravity.CENTER);
    	bubbleView.setTextSize(18);
    	bubbleView.setTextColor(Color.parseColor("#32477F"));
    	bubbleView.setText(txt);
    	bubbleView.setTypeface(null, Typeface.BOLD);
    	Bitmap b = viewToBitmap(this, bubbleView);
    	return b;
    }
    
    /**
     * The view must be measured and laid out before its drawing cache can hold an image.
     * createBitmap copies the cache, so turning caching off afterwards leaves the returned bitmap
     * whole.
     */
    public Bitmap viewToBitmap(Context c, View view) {
        // Measure the view so that it has a size
        int widthSpec = View.MeasureSpec.getSize(view.getMeasuredWidth());
        int heightSpec = View.MeasureSpec.getSize(view.getMeasuredHeight());
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // We need the View to output a Bitmap, so enable caching temporarily
        view.setDrawingCacheEnabled(true);
        // Create an unscaled bitmap
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(view.getDrawingCache());
        Drawable drawable = new BitmapDrawable(c.getResources(), bmp);
        // Disable caching again
        view.setDrawingCacheEnabled(false);
        // Convert to a mapsforge bitmap
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
        return bitmap;
    }
    
    /**
     * setBackground exists only from Jelly Bean on, so older versions fall back to the deprecated
     * setBackgroundDrawable.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setBackground(View view, Drawable background)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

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


	/**
	 * Stays true until setDestOrig is given an explicit origin (type 1), which sets it to false.
	 */
	boolean userCurrentLocation = true;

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
	protected void onDestroy() {
		locMgr.removeUpdates(onLocationChange);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is stored after the navigation items are inflated into it.
		getMenuInflater().inflate(R.menu.navigation, menu);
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
		// isImage is set before resultCode is checked, so it reflects the last request even when
		// cancelled. imageUri must already point at the capture file.
		case CAMERA_CAPTURE_IMAGE_REQUEST_CODE:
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
		case CAMERA_CAPTURE_VIDEO_REQUEST_CODE:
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

		case PICK_IMAGE:
			isImage = true;
			if (resultCode == RESULT_OK) {
				// The picked item's content Uri is turned into a file path through getPath before
				// upload.
				launchUploadActivity(isImage, getPath(data.getData()));
			}

			break;
		case PICK_VIDEO:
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
				protected void onPostExecute(String result) {
					processNotifications(result);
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
					if (r != null) r.play();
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
    				protected void onPostExecute(ArrayList<String[]> result) {
    					mapPlaceResults(result);
    					pdialog.cancel();
    				}
    			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
                
				
			}

		});

		tapMap.show();

	}

	/**
	 * Confirming removes the entry at position from navPlaceNames, and its point from wayPoints,
	 * which lacks the leading names that navPlaceNames has beyond it; orig and dest keep their
	 * entries.
	 */
	public void deleteDestination(final int position) {

		new AlertDialog.Builder(this)
				.setTitle("Delete Route Point")
				.setMessage("Are you sure you want to delete this entry?")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								int offset = navPlaceNames.size() - wayPoints.size();
								if (position >= offset) wayPoints.remove(position - offset);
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
			protected void onPostExecute(String[] result) {
				processOSMData(result, verbose);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/*
	 * Handles trip planning and road reports on the map screen. processOSMData loads node and tag
	 * lists, given as JSON text, into the osm_nodes and osm_node_tags tables through utils.
	 * showNavSearch builds the destination dialog. Its Go button leads either through
	 * correctDestination or straight to navGo, which puts the current position at the head of
	 * wayPoints before displayRoute. contribute builds a dialog of report buttons that pass the
	 * current coordinates on to savePoint, sendIncident, frmIncident or further dialogs. Both dialogs
	 * open only once prepareInProgress is false, and the shared pdialog is shown before searches and
	 * cancelled by processOSMData.
	 */
	/**
	 * View.setBackground, used on every report button in contribute, first exists at API level 16,
	 * which is the JELLY_BEAN level named here.
	 */

    /**
     * Shared progress dialog: the search paths show it before calling placeSearch, and
     * processOSMData cancels it when called with verbose set.
     */
    ProgressDialog pdialog;
    /**
     * Set true only by correctDestination and reset to false each time showNavSearch opens, so it
     * tells a search started from the Go button apart from one started by the search icon.
     */
    boolean continueAfterSearch = false;
    /**
     * Cleared at the end of processOSMData whether or not any row was written.
     */
    boolean postingData = false; //use current location as origin
    /**
     * Kept in a field, unlike the other report buttons, so the reference outlives contribute.
     */
    Button btnRoad = null;
    /**
     * data[0] holds the tag array and data[1] the node array, both as JSON text; both entries must
     * be non-null, because length() is called on each. Nodes are written before tags. Each bad
     * element is logged and skipped, so one malformed entry does not stop the rest.
     */
    public void processOSMData(String[] data, boolean verbose){


        // An empty node string skips the whole node step, including the removal of earlier rows
        // below.
        if(data[1].length()>0) {
            //process nodes
            JSONObject obj;
            JSONArray nodes_array = null;
            String sql;

            //remove Online nodes
            try{
                // The array is parsed before the deletes, so text that fails to parse leaves the
                // existing rows with node_id <= -12000 in place.
                nodes_array = new JSONArray(data[1]);
                // Tags go first so no tag row is left pointing at a node id that the next delete
                // removes.
                String q = "DELETE FROM osm_node_tags where node_id <= -12000";
                utils.spDbQuery(q);
                q = "DELETE FROM osm_nodes where node_id <= -12000";
                utils.spDbQuery(q);
            }catch (Exception e){}
            //insert nodes
            int cnt = 0;
            if(nodes_array!=null) {
                for (int i = 0; i < nodes_array.length(); i++) {
                    try {
                        obj = nodes_array.getJSONObject(i);
                        long nodeId = Long.parseLong(obj.getString("node_id"));
                        // toPlainString keeps the number out of exponent form, e.g. "1E-7" becomes
                        // "0.0000001", so the WKT text below stays a plain decimal.
                        String longitude = new BigDecimal(obj.getString("longitude")).toPlainString();
                        String latitude = new BigDecimal(obj.getString("latitude")).toPlainString();
                        // Longitude is written before latitude, so "32.58" and "0.31" give
                        // GeomFromText('POINT(32.58 0.31)',4326), in x y order with SRID 4326 (WGS
                        // 84).
                        sql = "INSERT INTO osm_nodes(node_id,Geometry,filtered) " +
                                "VALUES (" + nodeId + "," +
                                "GeomFromText('POINT(" + longitude + " " + latitude + ")',4326),0)";
                        utils.spDbQuery(sql);
                        cnt++;
                    } catch (Exception e) {
                        Log.e("ND ERROR", e.toString());
                    }
                }
            }
        }

        //process tags
        if(data[0].length()>0) {
            JSONObject obj;
            JSONArray node_tags_array = null;
            String sql = "";

            try {
                node_tags_array = new JSONArray(data[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //insert tags
            if(node_tags_array!=null) {
                for (int i = 0; i < node_tags_array.length(); i++) {
                    try {
                        obj = node_tags_array.getJSONObject(i);
                        long nodeId = Long.parseLong(obj.getString("node_id"));
                        // The value from utils.checkNodeTag is stored as the sub column of each
                        // tag row, looked up per row before the insert.
                        int sub = utils.checkNodeTag(nodeId);
                        // Single quotes in key and value are doubled for the SQL literal, so Kid's
                        // Park is written as 'Kid''s Park'.
                        sql = "INSERT INTO osm_node_tags(node_id,k,v,sub) " +
                                "VALUES (" + nodeId + "," +
                                "'" + obj.getString("k").replace("'", "''") + "'," +
                                "'" + obj.getString("v").replace("'", "''") + "'," + sub + ")";
                        utils.spDbQuery(sql);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        }

        // With verbose set, the caller must already have created pdialog, since it is cancelled
        // here unconditionally.
        if(verbose) pdialog.cancel();
        postingData = false;

    }
    
    /**
     * Rebuilds the search dialog from scratch on every call, so no listener or adapter carries
     * over from an earlier opening.
     */
    public void showNavSearch(){
        continueAfterSearch = false;
        if(!prepareInProgress) {
            // navPlaceNames must already exist; its size is read a few lines below without a null
            // check.
            if(navPlaceNames!=null)navPlaceNames.clear();
            navSearch = new Dialog(this);
            navSearch.requestWindowFeature(Window.FEATURE_NO_TITLE);
            navSearch.setContentView(R.layout.navigation_search);
            navSearch.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            navSearch.setCancelable(true);

            suggest = new ArrayList<>();
            navDest = (AutoCompleteTextView) navSearch.findViewById(R.id.nav_destination);
            // After the clear above the list is empty, so the add branch runs and leaves "My
            // Current Location" as the only entry at index 0.
            if(navPlaceNames.size()>0)
            {
                navPlaceNames.set(0,"My Current Location");
            }
            else navPlaceNames.add(0, "My Current Location");
            // A fresh empty list means the Go button sees no destination until one is set in this
            // dialog.
            wayPoints = new ArrayList<>();
            // list places to destination
            ListView lv = (ListView) navSearch.findViewById(R.id.destination);
            lv.setClickable(true);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // The tapped row index is passed on to deleteDestination, so rows in navPlaceNames
                // and the entries it works on must stay in the same order.
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    deleteDestination(position);
                }
            });
            navPlaceAdpt = new ArrayAdapter(this, R.layout.place_name_list, navPlaceNames);
            lv.setAdapter(navPlaceAdpt);

            navDest.addTextChangedListener( new TextWatcher() {
                public void afterTextChanged(Editable s)
                {
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
            });

            navDest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    // The dropdown position is used as an index into places, so the suggestions
                    // shown must be in the same order as places. The place array's entries 2, 1
                    // and 0 are then passed to dbutils.insert in that order.
                    setPlace(places.get(position), "destination");
                    // save to inbox db
                    dbutils.insert(places.get(position)[2], places.get(position)[1], places.get(position)[0]);
                }
            });

            Button btnGo = (Button) navSearch.findViewById(R.id.nav_go);
            ImageButton btnDestMap = (ImageButton) navSearch.findViewById(R.id.nav_destination_map);
            ImageButton btnDestInbox = (ImageButton) navSearch.findViewById(R.id.nav_destination_inbox);
            ImageButton btnDestFav = (ImageButton) navSearch.findViewById(R.id.nav_destination_fav);
            ImageButton btnNavSearch = (ImageButton) navSearch.findViewById(R.id.nav_search_btn);

            navDest = (AutoCompleteTextView) navSearch.findViewById(R.id.nav_destination);

            if(dest!=null){
                if(dest.size()>-1){

                }
            }
            navSearch.show();

            btnGo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no destination chosen but text typed, the text is searched first
                    // through correctDestination; in every other case, including an empty field,
                    // navGo runs and reports the missing destination itself.
                    if (wayPoints.size() == 0 && navDest.getText().toString().trim().length()>0)
                        correctDestination(navDest.getText().toString().trim());
                    else
                        navGo();

                }
            });

            btnDestMap.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The map, favourites and inbox buttons all pass 2 to their handlers.
                    showMap(2);

                }
            });

            btnDestFav.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFavList(2);

                }
            });

            btnDestInbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInboxList(2);

                }
            });

            btnNavSearch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // continueAfterSearch is still false here, set by showNavSearch, which is what
                    // separates this search from the one made through correctDestination.
                    pdialog.setCancelable(true);
                    pdialog.show();
                    placeSearch(navDest.getText().toString().trim());
                }
            });

        }else logUser("RAMANI is not ready");
    }
    
    /**
     * Needs orig to be non-null and, when userCurrentLocation is false, to hold at least one
     * entry, since entry 0 is read there.
     */
    public void navGo(){
        boolean route = true;
        if(wayPoints.size()==0){
            // Without a destination the dialog stays open and nothing below runs, so the next Go
            // still searches typed text.
            route = false;logUser("Destination is not yet set!");
            return;
        }

        if(userCurrentLocation){
            logUser("Using current location");
            // Same layout as other place arrays: longitude at index 0, latitude at 1, and empty
            // text for the rest.
            String[] place = {this.currentLon, this.currentLat, "", "", "", ""};
            orig.add(0, place);
        }else{
            // A new origin entry is added only when the origin field text differs, ignoring case,
            // from the name held at index 2 of the current first origin.
            if(!orig.get(0)[2].equalsIgnoreCase(navOrigin.getText().toString()))
                orig.add(0, new String[]{this.currentLon, this.currentLat, "", "", "", ""});
        }
        ArrayList tmp = wayPoints;
        wayPoints = new ArrayList<>();
        // GHPoint takes latitude first, the reverse of the place arrays: currentLat "0.312901" and
        // currentLon "32.582624" give GHPoint(0.312901, 32.582624).
        wayPoints.add(new GHPoint(Double.parseDouble(this.currentLat), Double.parseDouble(this.currentLon)));
        // The chosen destinations follow in their original order, so one destination D gives
        // [current, D].
        for(int i=0;i<tmp.size();i++){
            wayPoints.add((GHPoint)tmp.get(i));
        }

        if(route){
            navSearch.dismiss();
            displayRoute();
        }
    }
    
    /**
     * The parameter hides the dest field; only the typed text is searched. continueAfterSearch
     * marks that this search came from the Go button.
     */
    public void correctDestination(String dest){
        continueAfterSearch = true;
        pdialog.setCancelable(true);
        pdialog.show();
        placeSearch(dest);
    }

    /**
     * Report buttons read currentLat, currentLon and devHeading at tap time, so a dialog left open
     * sends the latest position.
     */
    public void contribute(){
        if(prepareInProgress){logUser("RAMANI has not yet connected to the satellite");}
        else {
            Dialog dlgContribute = new Dialog(this);
            dlgContribute.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlgContribute.setContentView(R.layout.contribute);
            dlgContribute.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dlgContribute.setCancelable(true);


            Button btnHump = (Button) dlgContribute.findViewById(R.id.contribute_hump);
            // A null background removes each button's default frame; this needs API 16, hence the
            // class annotation.
            btnHump.setBackground(null);
            Button btnCrossing = (Button) dlgContribute.findViewById(R.id.contribute_crossing);
            btnCrossing.setBackground(null);
            Button btnRoundabout = (Button) dlgContribute.findViewById(R.id.contribute_roundabout);
            btnRoundabout.setBackground(null);
            Button btnSpeed = (Button) dlgContribute.findViewById(R.id.contribute_speed);
            btnSpeed.setBackground(null);
            btnRoad = (Button) dlgContribute.findViewById(R.id.contribute_road);
            btnRoad.setBackground(null);
            Button btnTrafficlights = (Button) dlgContribute.findViewById(R.id.contribute_traffic_signals);
            btnTrafficlights.setBackground(null);
            Button btnPlace = (Button) dlgContribute.findViewById(R.id.contribute_place);
            btnPlace.setBackground(null);

            Button btnSecurity = (Button) dlgContribute.findViewById(R.id.security);
            btnSecurity.setBackground(null);

            Button btnOvertaking = (Button) dlgContribute.findViewById(R.id.overtaking);
            btnOvertaking.setBackground(null);

            Button btnTraffic = (Button) dlgContribute.findViewById(R.id.traffic);
            btnTraffic.setBackground(null);

            Button btnConst = (Button) dlgContribute.findViewById(R.id.construction);
            btnConst.setBackground(null);

            Button btnFlood = (Button) dlgContribute.findViewById(R.id.floods);
            btnFlood.setBackground(null);

            Button btnRain = (Button) dlgContribute.findViewById(R.id.rain);
            btnRain.setBackground(null);

            Button btnAccident = (Button) dlgContribute.findViewById(R.id.accident);
            btnAccident.setBackground(null);


            Button btnBridge = (Button) dlgContribute.findViewById(R.id.brokenbridge);
            btnBridge.setBackground(null);

            Button btnClosed = (Button) dlgContribute.findViewById(R.id.closedroad);
            btnClosed.setBackground(null);

            Button btnAblackspot = (Button) dlgContribute.findViewById(R.id.ablackspot);
            btnAblackspot.setBackground(null);

            Button btnSblackspot = (Button) dlgContribute.findViewById(R.id.sblackspot);
            btnSblackspot.setBackground(null);


            dlgContribute.show();

            btnOvertaking.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The heading is passed as text, so a devHeading of 87.5 arrives as "87.5".
                    savePoint("no", currentLat, currentLon, "" + devHeading, "overtaking");

                }
            });



            final Button btnSharpleft = (Button) dlgContribute.findViewById(R.id.sharp_left);
            btnSharpleft.setBackground(null);
            btnSharpleft.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The four corner buttons share the "corner" type and differ only in the
                    // label; each sends the heading as well.
                    savePoint("sharp_left", currentLat, currentLon, devHeading+"", "corner");

                }
            });

            final Button btnSharpright = (Button) dlgContribute.findViewById(R.id.sharp_right);
            btnSharpright.setBackground(null);
            btnSharpright.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePoint("sharp_right", currentLat, currentLon, devHeading+"", "corner");

                }
            });

            final Button btnSlightright = (Button) dlgContribute.findViewById(R.id.slight_right);
            btnSlightright.setBackground(null);
            btnSlightright.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePoint("slight_right", currentLat, currentLon, devHeading+"", "corner");

                }
            });

            final Button btnSlightleft = (Button) dlgContribute.findViewById(R.id.slight_left);
            btnSlightleft.setBackground(null);
            btnSlightleft.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePoint("slight_left", currentLat, currentLon, devHeading+"", "corner");

                }
            });


            final Button btnJunction = (Button) dlgContribute.findViewById(R.id.contribute_junction);
            btnJunction.setBackground(null);
            btnJunction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePoint("Junction", currentLat, currentLon, devHeading+"", "junction");

                }
            });


            // Fixed features such as bumps, crossings, roundabouts, black spots and signals send
            // an empty heading.
            btnHump.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePoint("Speed Bump", currentLat, currentLon, "", "hump");

                }
            });

            btnCrossing.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePoint("Crossing", currentLat, currentLon, "", "crossing");

                }
            });

            btnRoundabout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePoint("Round About", currentLat, currentLon, "", "roundabout");
                }
            });

            btnAblackspot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePoint("Accident Black Spot", currentLat, currentLon, "", "ablackspot");
                }
            });
            btnSblackspot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePoint("Security Black Spot", currentLat, currentLon, "", "sblackspot");
                }
            });

            btnTrafficlights.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePoint("Traffic Signals", currentLat, currentLon, "", "traffic_signals");
                }
            });

            btnSpeed.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    speedLimit();
                }
            });

            btnRoad.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    startRoadMap();
                }
            });

            btnPlace.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    contributePlaceOptions();
                }
            });

            btnSecurity.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    contributeTip("security");
                }
            });

            btnFlood.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // sendIncident takes latitude, longitude, a duration text, the type and an
                    // empty last argument; floods use "4 hours" and rain and accidents "2 hours".
                    sendIncident(currentLat, currentLon, "4 hours", "floods", "");
                }
            });

            btnRain.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    sendIncident(currentLat , currentLon , "2 hours", "rain", "");
                }
            });

            btnAccident.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    sendIncident(currentLat , currentLon , "2 hours", "accident", "");
                }
            });

            btnBridge.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // frmIncident takes longitude before latitude, the reverse of savePoint and
                    // sendIncident.
                    frmIncident(currentLon,currentLat, "broken bridge");
                }
            });

            btnClosed.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    frmIncident(currentLon,currentLat, "road closed");
                }
            });

            btnConst.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    frmIncident(currentLon,currentLat, "construction");
                }
            });

            btnTraffic.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    frmIncident(currentLon,currentLat, "traffic");
                }
            });

        }
    }

    /**
     * Reuses the placeList field, so it replaces any dialog reference stored there before. type is
     * final so the click handler can capture it.
     */
    public void contributeTip(final String type){
        placeList = new Dialog(this);
        placeList.setContentView(R.layout.tip);
        placeList.getWindow().setLayout(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

        // The title is the type in upper case, so "security" shows as "SECURITY".
        placeList.setTitle(type.toUpperCase());
        placeList.setCancelable(true);
        Button btnGo = (Button) placeList.findViewById(R.id.fav_save);
        final EditText title = (EditText) placeList.findViewById(R.id.title);
        final EditText txtDetails = (EditText) placeList.findViewById(R.id.details);
        placeList.show();

        btnGo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                placeList.dismiss(); // dismiss
                // The dialog is closed before saving. Details come before the title in the saveTip
                // call, and both are read at tap time, so empty fields are passed as empty
                // strings.
                utils.saveTip(txtDetails.getText().toString(),title.getText().toString(), type);
            }
        });

    }



	public void uploadDataSilent(final boolean verbose) {
		postingData = true;
		if (verbose) {
			pdialog.setMessage("Uploading records...");
			pdialog.show();
		}
		AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				int id = 0;
				ArrayList<String[]> places = utils.getAllFavNew();
				if (places.size() > 0) {
					id = Integer.parseInt(places.get(0)[5]);
					// LOAD
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					for (int i = 0; i < places.size(); i++) {
						if (places.get(i)[4] != null && places.get(i)[4].length() > 0) {
							nameValuePairs.add(new BasicNameValuePair("longitude[]", places.get(i)[0]));
							nameValuePairs.add(new BasicNameValuePair("latitude[]", places.get(i)[1]));
							nameValuePairs.add(new BasicNameValuePair("name[]", places.get(i)[2]));
							nameValuePairs.add(new BasicNameValuePair("zoom[]", places.get(i)[3]));
							nameValuePairs.add(new BasicNameValuePair("feature[]", places.get(i)[4]));
						}
					}
					String result = utils.uploadData(nameValuePairs, "http://upload.example/data.json");
					if (!result.startsWith("saved"))
						id = 0;
				} else {
					Log.e("DATA", "EMPTY");
				}
				return id;
			}

			@Override
			protected void onPostExecute(Integer id) {
				if (id > 0) {
					utils.resetFav(id);
					updateData(verbose);
				} else {
					postingData = false;
					if (verbose) pdialog.cancel();
				}
			}

		};

		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void savePoint(String pname, String plat, String plon, String zoom, String pfeature) {
		dbutils.insert(pname, plat, plon, zoom, pfeature);
		utils.saveRoadSign(plon, plat, pfeature, pname, zoom);
		if (!postingData)
			uploadDataSilent(false);
		logUser(pname + " - Saved successfully");
	}

	public void startRoadMap() {
		if (mapRoad) {
			logUser("Road Saved");
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("New Road");
			alert.setMessage("Message");
			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			input.setText(roadName);
			alert.setView(input);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Editable value = input.getText();
					roadName = value.toString();
					// Insert road point in database
					savePoint(roadName, currentLat, currentLon, "18", "tertiary");
					mapRoad = true;
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.show();
		}
	}

	public void speedLimit() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Speed");
		alert.setMessage("Speed limit value");
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setText("50");
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable value = input.getText();
				// Insert road point in database
				savePoint(value.toString(), currentLat, currentLon, "18", "speed");
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	public void showContactGroups() {
		if (connection == null) {
			logUser("You are offline");
		} else if (rosterGroups != null) {
			navSearch = new Dialog(this);
			navSearch.requestWindowFeature(Window.FEATURE_NO_TITLE);
			navSearch.setContentView(R.layout.contactgroup);
			navSearch.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			navSearch.setCancelable(true);
			ListView lv = (ListView) navSearch.findViewById(R.id.groups);
			lv.setClickable(true);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				}

			});
			rosterGroups = utils.getAllGroups();
			contactgroups = new ArrayList<String>();
			if (rosterGroups != null && rosterGroups.size() > 0) {
				for (String[] ri : rosterGroups) {
					try {
						contactgroups.add(ri[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			contactGroupAdpt = new ArrayAdapter<String>(NavigationActivity.this, R.layout.place_name_list, contactgroups);
			lv.setAdapter(contactGroupAdpt);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
					contactGroupOptions(position);
					navSearch.dismiss();
				}
			});
			Button btnGo = (Button) navSearch.findViewById(R.id.add_group);
			navSearch.show();
			btnGo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addContactGroup();
					navSearch.dismiss();
				}
			});
		} else {
			logUser("Empty Group list");
		}
	}

	public void loadContactGroups() {
		String nickName = getPref("device_description");
		if (nickName == null) {
			nickName = getPref("phone");
		}
		if (nickName.length() == 0) {
			nickName = getPref("phone");
		}
		final String nName = nickName;
		// Read here, so that showContactGroups, called right after, finds the list.
		rosterGroups = utils.getAllGroups();
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				if (rosterGroups != null && rosterGroups.size() > 0)
					xmppUtils.mucGroups(connection, rosterGroups, nName);
				return "";
			}

			@Override
			protected void onPostExecute(String conn) {

			}
		};

		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void contactGroupOptions(final int position) {
		Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.favorite_place_options);
		dlg.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		String[] options = new String[] { "Invite Member", "Show Members", "Show on Map", "Leave Group", "See Distance From", "Request Location" };
		FavOptionArrayAdapter adpt = new FavOptionArrayAdapter(this, options);
		new AlertDialog.Builder(this).setAdapter(adpt, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Invite member
					inviteMember(position);
					break;
				case 1:
					// Show Members
					showContactGroupMembers(position);
					break;
				case 2:
					// Show on Map
					break;
				case 3:
					// Leave group
					deleteGroup(position);
					break;
				case 4:
					// See Distance From
					sendLocationRequest("groupchat", rosterGroups.get(position)[1], rosterGroups.get(position)[0]);
					break;
				case 5:
					// Request Location
					utils.sendMessage("location_request", "", "", "", "", "", rosterGroups.get(position)[1], "groupchat", "", "", connection);
					break;
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		}).setTitle("Options").setCancelable(false).show();
	}

	public void inviteMember(final int position) {
		MultiUserChat g = new MultiUserChat(connection, rosterGroups.get(position)[1]);
		utils.addContactToGroup(g, connection, rosterGroups.get(position)[0]);
	}

	public void showContactGroupMembers(final int position) {
		MultiUserChat g = new MultiUserChat(connection, rosterGroups.get(position)[1]);
		List<Affiliate> members = null;
		String error_msg = "";
		try {
			members = (List<Affiliate>) g.getMembers();
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
			error_msg = e.getMessage();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
			error_msg = e.getMessage();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
			error_msg = e.getMessage();
		}
		if (members != null) {
			if (members.size() == 0) {
				logUser("No members were found at this time");
			} else {
				displayMembers(members);
			}
		} else {
			logUser(error_msg);
		}
	}

	public void displayMembers(List<Affiliate> members) {
		int i = 0;
		try {
			placeList = new Dialog(this);
			placeList.setContentView(R.layout.place_list);
			// LOAD MEMBERS
			String mNames[] = new String[members.size()];
			String mPhones[] = new String[members.size()];
			Drawable mPhotos[] = new Drawable[members.size()];
			for (Affiliate m : members) {
				mNames[i] = m.getNick();
				mPhones[i] = m.getJid().replace("rm", "");
				mPhones[i] = mPhones[i].replace("@chat.example", "");
				mPhotos[i] = getResources().getDrawable(R.drawable.missing);
				i++;
			}
			// PLACE LIST
			placeList.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			InstructionArrayAdapter adpt = new InstructionArrayAdapter(this, mNames, mPhones, mPhotos);
			new AlertDialog.Builder(this).setAdapter(adpt, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

				}
			}).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			}).setTitle("Group Members").setCancelable(false).show();
		} catch (Exception e1) {
			Log.e("ERROR", e1.getMessage());
		}
	}

	public void addContactGroup() {
		if (connection == null) {
			logUser("You are currently offline");
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("New Group");
			alert.setMessage("Message");
			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			alert.setView(input);
			String nickName = getPref("device_description");
			if (nickName == null) {
				nickName = getPref("phone");
			}
			if (nickName.length() == 0) {
				nickName = getPref("phone");
			}
			final String nName = nickName;
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final Editable value = input.getText();
					AsyncTask<Void, Void, MultiUserChat> asyncTask = new AsyncTask<Void, Void, MultiUserChat>() {

						@Override
						protected MultiUserChat doInBackground(Void... params) {
							return xmppUtils.createContactGroup(value.toString(), connection, nName);
						}

						@Override
						protected void onPostExecute(MultiUserChat conn) {
							dbutils.insertGroup(value.toString(), conn.getRoom(), connection.getUser());
						}
					};
					asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.show();
		}
	}

	public void deleteGroup(final int position) {
		new AlertDialog.Builder(NavigationActivity.this).setTitle("Delete Group").setMessage("Are you sure you want to delete this entry?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pdialog.setMessage("Please wait..");
						pdialog.show();
						AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

							@Override
							protected String doInBackground(Void... params) {
								xmppUtils.deleteMUCGroup(connection, new MultiUserChat(connection, rosterGroups.get(position)[1]));
								return "";
							}

							@Override
							protected void onPostExecute(String conn) {
								dbutils.delete_query("contactgroup", Integer.parseInt(rosterGroups.get(position)[3]));
								rosterGroups.remove(position);
								contactgroups.remove(position);
								pdialog.cancel();
							}
						};
						asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	public void showNavMenu() {
		try {
			placeList = new Dialog(this);
			placeList.setCancelable(true);
			placeList.setContentView(R.layout.place_list);
			// PLACE LIST

			String menuItem[] = { "Navigation", "Traffic Jam", "Share & Connect", "Safety, Security, Legal", "Places", "POTW",
					"Favorites", "My Location", "Contacts", "Contact Groups",
					"Tracking", "Update", "Proifle" };
			String captions[] = { "Find directions to places", "Live traffic & Known traffic", "Report traffic, accidents..",
					"Keeping you safe and secure", "Car repair, fuel stations, hotels...", "Photo of the week", "My favorite places",
					"Share with friends and family", "My contacts", "My contact groups",
					"See your cars", "Get updates", "Edit my profile" };

			Drawable icons[] = { getResources().getDrawable(R.drawable.navigation), getResources().getDrawable(R.drawable.traffic_signals),
					getResources().getDrawable(R.drawable.btnshare), getResources().getDrawable(R.drawable.navlist),
					getResources().getDrawable(R.drawable.poihist), getResources().getDrawable(R.drawable.camera),
					getResources().getDrawable(R.drawable.fav), getResources().getDrawable(R.drawable.mylocation),
					getResources().getDrawable(R.drawable.contacts), getResources().getDrawable(R.drawable.group),
					getResources().getDrawable(R.drawable.poisearch), getResources().getDrawable(R.drawable.sync),
					getResources().getDrawable(R.drawable.settings_big) };

			placeList.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			InstructionArrayAdapter adpt = new InstructionArrayAdapter(this, menuItem, captions, icons);
			new AlertDialog.Builder(this).setAdapter(adpt, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: // NAVIGATE
						showNavSearch();
						break;
					case 1: // TRAFFIC
						trafficOptions();
						break;
					case 2: // SHARE
						shareOptions();
						break;
					case 3: // SAFETY, SECURITY
						contentOptions();
						break;
					case 4: // POIS
						selectPOIList();
						break;
					case 5: // POTW
						potwOptions();
						break;
					case 6: // FAVORITES
						displayFavorite();
						break;
					case 7: // MY LOCATION
						utils.myLocation(connection);
						break;
					case 8: // Contact
						loadContacts();
						break;
					case 9: // Contact Groups
						loadContactGroups();
						showContactGroups();
						break;
					case 10: // Tracking
						tracking();
						break;
					case 11: // Upload
						uploadDataSilent(true);
						break;
					case 12: // My profile
						startActivity(new Intent(getApplicationContext(), EditPreferences.class));
						break;
					}
				}
			}).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			}).setTitle("RAMANI Options").setCancelable(true).show();
		} catch (Exception e1) {
			Log.e("ERROR", e1.getMessage());
		}
	}

	public void tracking() {
		startActivity(new Intent(this, TrackingActivity.class));
	}

	public void displayFavorite() {
		startActivity(new Intent(NavigationActivity.this, FavoriteActivity.class));
	}

	public void advancedTraffic() {
		startActivity(new Intent(NavigationActivity.this, TrafficActivity.class));
	}

	public void fetchPotw() {
		pdialog.setMessage("Loading Photo..");
		pdialog.show();
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String res = null;
				try {
					res = utils.getPotw();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return res;
			}

			@Override
			protected void onPostExecute(String result) {
				processPotw(result);
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void processPotw(String info) {
		pdialog.cancel();
		try {
			String dt = "";
			String imgBase64 = "";
			if (info.length() > 0) {
				JSONObject photoOfTheWeek = new JSONObject(info);
				dt = photoOfTheWeek.getString("caption");
				imgBase64 = photoOfTheWeek.getString("photo");
			}
			dt = "<b>" + dt + "</b>";
			displayPotw(dt, imgBase64);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void displayPotw(String dt, String imgBase64) {
		Dialog navSearch = new Dialog(this);
		navSearch.setContentView(R.layout.potw);
		navSearch.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		navSearch.setCancelable(true);
		navSearch.setTitle("PHOTO THE WEEK");
		// Details
		TextView details = (TextView) navSearch.findViewById(R.id.tv_details);
		details.setText(Html.fromHtml(dt));
		// PHOTO
		ImageView photo = (ImageView) navSearch.findViewById(R.id.iv_photo);
		if (imgBase64.length() > 0) {
			byte[] imageAsBytes = Base64.decode(imgBase64.getBytes(), Base64.DEFAULT);
			photo.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
		} else {
			photo.setImageDrawable(getResources().getDrawable(R.drawable.logo_high_res));
		}
		navSearch.show();
	}

	/*
	 * Drives the navigation screen's side features: photo capture and upload, incident reports, place
	 * search, map pins and the on-map info overlay. Photo flow: potwOptions leads to potw, which
	 * starts a gallery pick or a camera capture. launchUploadActivity asks for a caption, and
	 * uploadPhoto shrinks, JPEG-encodes and Base64-encodes the picture before utils.savePotw sends it
	 * in the background. Search runs utils.offlineSearch off the UI thread with currentLon/currentLat,
	 * then fills autocomplete adapters or a pick list. Each pick list either sets a destination or
	 * pins the place on the map. Shared fields such as utils, pdialog, rl, locMgr and the button views
	 * must be assigned before these methods run.
	 */

	/**
	 * The rest of this class uses it through getModel().mapViewPosition and getLayerManager() to
	 * recenter, zoom and add pins.
	 */
	MapView m;
	/**
	 * Compared with equalsIgnoreCase in toggleStatus, so the capitalised starting value still
	 * counts as "available".
	 */
	String statusMsg = "Available";
	/**
	 * One placeholder caption per result row, rebuilt on each pick-list display so its length
	 * matches the list.
	 */
	String[] poiCaptions = null;
	/**
	 * Set to true by both photo sources before they launch their pick or capture.
	 */
	boolean isImage = true;

	//upload photos

	public void potw(){
		// The item order matters: the click handler maps index 0 to the gallery and 1 to the
		// camera.
		String[] option = new String[] {"Image from Gallery","Take a Photo"};

		ArrayAdapter<String> adapter =  new ArrayAdapter<String>(NavigationActivity.this, android.R.layout.select_dialog_item,option);
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
    builder1.setTitle("Photo");
		builder1.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.cancel();
				switch(item){
					case 0:
						fromGallery();
						break;
					case 1:
						fromCam();
						break;
				}
			}
		}	);

		AlertDialog dlg = builder1.create();
		dlg.show();
	}

	/**
	 * PICK_IMAGE marks a gallery pick when the result comes back; any failure to launch the chooser
	 * is silently ignored.
	 */
	public void fromGallery(){
		isImage = true;
		try {
			Intent intent = new Intent(Intent.ACTION_PICK,	android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent,"Select Picture"),PICK_IMAGE);
		} catch(Exception exp) {}
	}

	/**
	 * CAMERA_CAPTURE_IMAGE_REQUEST_CODE marks a camera capture. The camera writes into a new IMG_
	 * file under Pictures/ramani, whose Uri is kept in imageUri for when the result comes back.
	 */
	public void fromCam(){
		isImage = true;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		imageUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create a file to save the image
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); // set the image file name
		// start the image capture intent
		startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
	}

	/**
	 * Collects a caption in a plain EditText, then passes it with the file path to uploadPhoto on
	 * "Upload Now"; Cancel does nothing.
	 */
	private void launchUploadActivity(boolean isImage,String photoFile){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("PHOTO");
		alert.setMessage("Caption");
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setText("");
		alert.setView(input);

		alert.setPositiveButton("Upload Now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable value = input.getText();
				uploadPhoto(value.toString(),photoFile);
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
															int whichButton) {
					}
				});
		alert.show();
	}

	/**
	 * Decodes at one eighth of the width and height: a 4000x3000 photo becomes 500x375, a
	 * sixty-fourth of the pixels. It is then compressed as JPEG at quality 90 and Base64-encoded,
	 * with line breaks, before upload.
	 */
	public void uploadPhoto(String caption,String filePath){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 8;
		final android.graphics.Bitmap bitmap = BitmapFactory.decodeFile(filePath,options);
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, bao);
		byte [] ba = bao.toByteArray();
		final String s = Base64.encodeToString(ba, Base64.DEFAULT);
		pdialog.setMessage("Uploading..");
		pdialog.show();

		// The upload runs on the thread pool. An exception leaves res null, and onPostExecute
		// closes the progress dialog whatever the outcome.
		new AsyncTask<Void,Void,String>(){
			String res =null;
			@Override
			protected String doInBackground(Void... v) {
				try{
					res = utils.savePotw(caption,s);
				}catch(Exception e){
					e.printStackTrace();
				}
				return res;
			}

			@Override
			protected void onPostExecute(String result){
				pdialog.cancel();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public Uri getOutputMediaFileUri(int type){
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Creates Pictures/ramani on external storage if needed and returns null when that fails. The
	 * name is a yyyyMMdd_HHmmss timestamp, so two calls in the same second get the same path. Any
	 * type other than MEDIA_TYPE_IMAGE or MEDIA_TYPE_VIDEO also returns null.
	 */
	private static File getOutputMediaFile(int type){
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ramani");
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.getDefault()).format(new Date());
		File mediaFile = null;
		if (type == MEDIA_TYPE_IMAGE) mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
		else if(type == MEDIA_TYPE_VIDEO) mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
		return mediaFile;
	}

	/**
	 * Option 0 opens the photo source chooser; option 1 calls fetchPotw. The list can't be
	 * dismissed by tapping outside, so only a choice or Cancel closes it.
	 */
	public void potwOptions(){
		final Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.favorite_place_options);
		dlg.getWindow().setLayout(LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);

		final String[] options = new String[] {"Post photo","View Photo of the week"};
		FavOptionArrayAdapter adpt = new FavOptionArrayAdapter(this,options) ;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(adpt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					case 0:potw();
						break;
					case 1:fetchPotw();
						break;
				}
			}
		})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setTitle("Content Options")
				.setCancelable(false)
				.show();
	}

	/**
	 * Shows the incident form titled with the upper-cased type; the units spinner is filled from
	 * utils.durationUnits.
	 */
	public void frmIncident(final String strlon,final String strlat,final String type){
		placeList = new Dialog(this);
		placeList.setContentView(R.layout.report_incident);
		placeList.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		placeList.setCancelable(true);
		placeList.setTitle(type.toUpperCase());
		Button btnGo= (Button)placeList.findViewById(R.id.fav_save);
    final EditText details = (EditText)placeList.findViewById(R.id.details);
    final Spinner units = (Spinner)placeList.findViewById(R.id.incUnits);
    final EditText duration = (EditText)placeList.findViewById(R.id.duration);
    List<String> liUnits= utils.durationUnits();
		ArrayAdapter<String> da1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,liUnits);
		da1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		units.setAdapter(da1);
		placeList.show();
		btnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Joins amount and unit with a space. Typing 15 with a unit selected sends "15 "
				// followed by that unit's text. Latitude goes before longitude to match
				// sendIncident's order.
				sendIncident(strlat, strlon, duration.getText().toString()+" "+units.getSelectedItem().toString(), type,details.getText().toString());
				placeList.dismiss();
			}
		});
	}

	/**
	 * The thank-you message appears at once, before the background call to utils.sendIncident
	 * finishes or even starts. Exceptions are only printed.
	 */
	public void sendIncident(final String lat,final String lon,final String duration,final String category,final String details){
		logUser(category+" has been sent. Thanks for sharing!");
		new AsyncTask<Void,Void,String[]>(){
			String[] res =null;
			@Override
			protected String[] doInBackground(Void... v) {
				try{
					res = utils.sendIncident(lat,lon,duration,category,details);
				}catch(Exception e){
					e.printStackTrace();
				}
				return res;
			}

			@Override
			protected void onPostExecute(String[] result){}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Runs offlineSearch with the current position and turns the name column of each result into
	 * the suggestion list. With the "origin" type, the results feed the origin field and its
	 * loading spinner is hidden; any other type feeds the destination field.
	 */
	public void placeSearchAutoComplete(final String srch,final String type)
	{
		new AsyncTask<Void,Void,ArrayList<String[]>>()
		{
			ArrayList<String[]> ret;
			@Override
			protected ArrayList<String[]> doInBackground(Void...v)
			{
				ret = utils.offlineSearch(srch,currentLon,currentLat);
				return ret;
			}

			@Override
			protected void onPostExecute(ArrayList<String[]> result)
			{
				// Replaces the shared places list, so later lookups by position use these results.
				places = result;
				suggest = new ArrayList<String>();

				for(int i=0;i<places.size();++i)
				{
					suggest.add(places.get(i)[2]);
				}
				aAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.place_name_list, suggest);
				if(type == "origin"){
					originLoading.setVisibility(View.GONE);
					navOrigin.setAdapter(aAdapter);
					aAdapter.notifyDataSetChanged();
				}else{
					navDest.setAdapter(aAdapter);
					aAdapter.notifyDataSetChanged();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Shows a blocking "Loading.." dialog while offlineSearch runs, then hands the results to
	 * displayPlaceResults and closes the dialog.
	 */
	public void placeSearch(final String query)
	{
		pdialog.setMessage("Loading..");
		pdialog.show();

		new AsyncTask<Void,Void,ArrayList<String[]>>()
		{
			ArrayList<String[]> ret;
			@Override
			protected ArrayList<String[]> doInBackground(Void...v)
			{
				ret = utils.offlineSearch(query,currentLon,currentLat);
				return ret;
			}

			@Override
			protected void onPostExecute(ArrayList<String[]> result)
			{
				displayPlaceResults(result);
				pdialog.cancel();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Lists result names with the pin icon and placeholder captions; tapping one calls setPlace
	 * with that row as the destination. A null list shows nothing. An empty list shows "No matches
	 * found" and clears continueAfterSearch.
	 */
	public void displayPlaceResults(final ArrayList<String[]> places)
	{
		try
		{
			if(places!=null)
			{
				if(places.size()!=0)
				{
					String[] pnames = new String[places.size()];
					poiCaptions = new String[places.size()];
					Drawable[] icons = new Drawable[places.size()];
					marker = getResources().getDrawable(R.drawable.pin);
					for(int i=0;i<places.size();i++)
					{
						pnames[i] = places.get(i)[2];
						poiCaptions[i] = ".....";
						icons[i] = marker;
					}

					placeList = new Dialog(this);
					placeList.setContentView(R.layout.place_list);
					placeList.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					InstructionArrayAdapter adpt = new InstructionArrayAdapter(this,pnames,poiCaptions,icons) ;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setAdapter(adpt, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which){
							setPlace(places.get(which), "dest");
						}
					})
							.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setTitle("Select")
							.setCancelable(true)
							.show();
				}
				else {
					logUser("No matches found");
					continueAfterSearch = false;
				}
			}
		}catch(Exception e1)
		{
			// Only the exception message is logged, so a UI failure while building the list leaves
			// no dialog on screen.
			Log.e("ERROR", e1.getMessage());
		}
	}


	/**
	 * Same list as displayPlaceResults, but a tap pins the place on the map instead of choosing a
	 * destination. An empty list opens an empty dialog, and the dialog can't be dismissed by
	 * tapping outside.
	 */
	public void mapPlaceResults(final ArrayList<String[]> places)
	{
		try
		{
			if(places!=null)
			{
				String[] pnames = new String[places.size()];
				poiCaptions = new String[places.size()];
				Drawable[] icons = new Drawable[places.size()];
				marker = getResources().getDrawable(R.drawable.pin);
				for(int i=0;i<places.size();i++)
				{
					pnames[i] = places.get(i)[2];
					poiCaptions[i] = ".....";
					icons[i] = marker;
				}

				placeList = new Dialog(this);
				placeList.setContentView(R.layout.place_list);
				placeList.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				InstructionArrayAdapter adpt = new InstructionArrayAdapter(this,pnames,poiCaptions,icons) ;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setAdapter(adpt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						displayPointOnMap(places.get(which));
					}
				})
						.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setTitle("Select")
						.setCancelable(false)
						.show();
			}
		}catch(Exception e1)
		{
			Log.e("ERROR", e1.getMessage());
		}
	}

	/**
	 * The row holds strings in longitude, latitude order, while LatLong takes latitude first. For
	 * example, {"32.58","0.31",name} centers at latitude 0.31, longitude 32.58. Zoom 20 gives a
	 * close street view, and each call adds another pin layer without removing earlier ones.
	 */
	public void displayPointOnMap(String[] place)
	{

		LatLong startPoint = new LatLong(Double.parseDouble(place[1]),Double.parseDouble(place[0]));
		m.getModel().mapViewPosition.setCenter(startPoint);
		m.getModel().mapViewPosition.setZoomLevel((byte) 20);
		Marker mk = createMarker(startPoint,R.drawable.pin);
		Layers layers = m.getLayerManager().getLayers();
		layers.add(mk);
	}

	/**
	 * Stopping resets the rotating view's heading to 0 on the UI thread and removes the location
	 * listener. Starting asks for GPS updates with zero minimum time and distance, so every fix is
	 * delivered. locMgr must be non-null by then.
	 */
	public void startStopClick()
	{
		if(sendpos)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rotateView.setHeading(0);
				}
			});
			sendpos = false;
			btnMode.setImageDrawable(getResources().getDrawable(R.drawable.start));
			locMgr.removeUpdates(onLocationChange);
		}
		else
		{
			sendpos = true;
			btnMode.setImageDrawable(getResources().getDrawable(R.drawable.stop));
			locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, onLocationChange);
		}
	}

	/**
	 * Flips between "busy" with the red car icon and "available" with the green one.
	 */
	public void toggleStatus(){
		if(statusMsg.equalsIgnoreCase("available")){
			statusMsg = "busy";
			btnStatus.setImageDrawable(getResources().getDrawable(R.drawable.car_red));
		}
		else{
			statusMsg = "available";
			btnStatus.setImageDrawable(getResources().getDrawable(R.drawable.car_green));
		}
	}

	/**
	 * Builds the navigation overlay in code inside rl, using fixed pixel sizes on a 70-pixel grid.
	 * The header sits at left margin 70, beside the 70x70 turn image at the origin. Total distance
	 * sits at top 70, and time left and distance left both sit at top 140 on the left. Most views
	 * start hidden.
	 */
	public void navInfoBox()
	{
    // The title reflects prepareInProgress only when this method runs; it isn't updated here
    // later.
    if(prepareInProgress)setTitle("Connecting to the satellite...");
    else setTitle("RAMANI is connected");

    navTxtHeader = new TextView(this);
    navTxtHeader.setText("START");
    navTxtHeader.setBackgroundColor(Color.parseColor("#B32F426B"));
    navTxtHeader.setTextColor(Color.WHITE);
    navTxtHeader.setPadding(5,5,5,5);
    navTxtHeader.setTextSize(35);
    navTxtHeader.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    LayoutParams param1 = new LayoutParams(LayoutParams.WRAP_CONTENT,70);
    param1.leftMargin= 70;
    param1.topMargin =  0;
    rl.addView(navTxtHeader, param1);
    navTxtHeader.setVisibility(View.GONE);

    navImage= new ImageView(this);
    navImage.setBackgroundColor(Color.parseColor("#B32F426B"));
    navImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_continue));
    navImage.setPadding(0, 5, 0, 5);
    LayoutParams params = new LayoutParams(70,70);
    params.leftMargin= 0;
    params.topMargin =  0;
    rl.addView(navImage, params);
    navImage.setVisibility(View.GONE);

    currTime = new DigitalClock(this);

    navTimeLeft = new TextView(this);
    navTimeLeft.setText("0min");
    navTimeLeft.setBackgroundColor(Color.parseColor("#B32F426B"));
    navTimeLeft.setTextColor(Color.WHITE);
    navTimeLeft.setPadding(5,5,5,5);
    navTimeLeft.setGravity(Gravity.CENTER);
    LayoutParams param9 = new LayoutParams(95,70);
    param9.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    param9.leftMargin= 0;
    param9.topMargin =  140;
    rl.addView(navTimeLeft, param9);
    navTimeLeft.setVisibility(View.GONE);

    totalDistance = new TextView(this);
    totalDistance.setText("OKM");
    totalDistance.setGravity(Gravity.CENTER);
    totalDistance.setBackgroundColor(Color.parseColor("#B32F426B"));
    totalDistance.setTextColor(Color.WHITE);
    totalDistance.setPadding(5,1,5,2);
    LayoutParams param7 = new LayoutParams(LayoutParams.WRAP_CONTENT,70);
    param7.topMargin =  70;
    param7.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    rl.addView(totalDistance, param7);
    totalDistance.setVisibility(View.GONE);

    distanceLeft = new TextView(this);
    distanceLeft.setText("OKM");
    distanceLeft.setGravity(Gravity.CENTER);
    distanceLeft.setBackgroundColor(Color.parseColor("#B32F426B"));
    distanceLeft.setTextColor(Color.WHITE);
    distanceLeft.setPadding(5,1,5,2);
    LayoutParams param8 = new LayoutParams(LayoutParams.WRAP_CONTENT,70);
    param8.topMargin =  140;
    param8.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    rl.addView(distanceLeft, param8);
    distanceLeft.setVisibility(View.GONE);

    navSpeed = new TextView(this);
    navSpeed.setText("O KPH");
    navSpeed.setGravity(Gravity.CENTER);
    navSpeed.setBackgroundColor(Color.parseColor("#B32F426B"));
    navSpeed.setTextColor(Color.WHITE);
    navSpeed.setPadding(5,5,5,5);
    LayoutParams param2 = new LayoutParams(95,70);
    param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    param2.rightMargin=0;
    param2.topMargin =  165;
    rl.addView(navSpeed, param2);


    // The street name and the advert button share the same 400x70 bottom-left slot. The advert
    // starts hidden, so the street name shows until the advert is made visible and drawn over it.
    txtStreetName = new TextView(this);
    txtStreetName.setBackgroundColor(Color.parseColor("#B3FFFFFF"));
    txtStreetName.setTextColor(Color.parseColor("#132D04"));
    txtStreetName.setTextSize(30);
    txtStreetName.setPadding(5,5,5,5);
    txtStreetName.setGravity(Gravity.CENTER);
    LayoutParams param10 = new LayoutParams(400,70);
    param10.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    param10.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    param10.leftMargin= 0;
    param10.bottomMargin =  0;
    rl.addView(txtStreetName,param10);

    btnAdvert = new ImageButton(this);
    btnAdvert.setBackground(null);
    LayoutParams param11 = new LayoutParams(400,70);
    param11.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    param11.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    param11.leftMargin= 0;
    param11.bottomMargin =  0;
    rl.addView(btnAdvert,param11);
    btnAdvert.setVisibility(View.GONE);
    btnAdvert.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v){
        loadAdvertUrl();
			}
    });

    // Adds the rest of the overlay after these views, so anything those methods place in rl is
    // drawn on top of them.
    navMenuButton();
    roadSigns();
  }

	/*
	 * Builds the navigation screen's overlay: control buttons, road-sign indicators, a rotating advert
	 * banner and list dialogs for road incidents, shared positions and places, all added to the
	 * RelativeLayout rl with pixel margins. Adverts flow from fetchAdverts on a background thread into
	 * adResult, which fills adverts and starts a timer that repeatedly calls displayAdvert; the
	 * banner's click then opens the link of the advert last shown. Incident rows are read from the
	 * roadincidents table, shown in a dialog and pruned on the same pass once expired. Every list
	 * dialog maps a tapped row index back to parallel arrays built in the same order.
	 */

	/**
	 * Map whose model position is animated when a received shared location is picked.
	 */
	MapView map;

	/**
	 * Shows the next advert and advances the index, or, when ads are being fetched, the list is
	 * null or the index has run past the end, hides the banner, shows the street name, rewinds to
	 * 0 and stops the timer. Example: with 2 adverts, calls show index 0, then 1, then the third
	 * call finds size 2 < 3 and resets.
	 */
	public void displayAdvert(){
		String strImg="";
		if(!fetchingAds){
			if (adverts!=null){
				if(adverts.size()>=(currentAdvertposition+1)){
					strImg =adverts.get(currentAdvertposition)[0];
					currentAdvertposition = currentAdvertposition+1;
				}
	
			}
		}
		if (strImg.length()>0){
			// The stored string is Base64 image data, decoded to bytes and then to a bitmap for
			// the banner button.
			byte[] imageAsBytes = Base64.decode(strImg.getBytes(), Base64.DEFAULT);	
			btnAdvert.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
			btnAdvert.setVisibility(View.VISIBLE);
			// Banner and street name share the screen space, so exactly one of them is visible.
			txtStreetName.setVisibility(View.GONE);
		}else{
			btnAdvert.setVisibility(View.GONE);
			txtStreetName.setVisibility(View.VISIBLE);
			currentAdvertposition=0;	
			stopAdverttimertask();
		}
	}

	public void loadAdvertUrl(){
		// Reads index position minus one because displayAdvert has already advanced past the
		// advert on screen; e.g. after showing index 0 the position is 1 and this opens entry 0's
		// link.
		String url = adverts.get(currentAdvertposition-1)[1];
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}
	
	public void fetchAdverts(){
		// Set before the task starts so displayAdvert stops reading adverts while the list may be
		// replaced.
		fetchingAds=true;
		AsyncTask<Void, Void, String> as = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... v) {
				String res=null;
				try{
					// Any failure leaves res null, which is still handed to adResult.
					res = utils.getAdverts();
				}catch(Exception e){
					e.printStackTrace();
				}
				return res;
			}
			@Override
			protected void onPostExecute(String result){	
				// Runs on the UI thread, so adResult may touch views and fields directly.
				adResult(result);
			}

		};
		// Uses the thread pool so the fetch does not wait behind other AsyncTasks on the default
		// serial executor.
		as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Parses the fetched JSON array of advert objects; an empty array keeps the previous list, a
	 * non-empty one replaces it. The timer starts in both cases, and a failed fetch (null) or text
	 * that does not parse skips it but still clears fetchingAds.
	 */
	public void adResult(String res){
		try{
			JSONArray arr = new JSONArray(res);
			if(arr.length()==0){
				adpages=0;
			}else{
				adverts = new ArrayList<String[]>();
				for(int i=0;i<arr.length();i++){
					// Each array element is read as a string and parsed again as an object.
					JSONObject obj = new JSONObject(arr.getString(i));
					adverts.add(new String[]{obj.getString("html"),obj.getString("link")});
				}
			}			
			startAdvertTimer();			
		}catch(Exception e){}
		fetchingAds=false;		
	}
	
	/**
	 * Adds a pin button that opens the POI selection; like every button here, click errors are
	 * swallowed.
	 */
	public void poiButton(){
		ImageButton goto_location = new ImageButton(this);
		goto_location.setImageDrawable(getResources().getDrawable(R.drawable.pin));
		goto_location.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  try{
				  selectPOIList();
			  }catch(Exception e){}
			}
		});
		// LayoutParams sizes and margins are raw pixels, not dp, so placement shifts with screen
		// density.
		LayoutParams params = new RelativeLayout.LayoutParams(60,60);
		params.rightMargin = 60;
		params.topMargin = 110;
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(goto_location, params);		
	}

/**
 * Creates the navigation controls in a right-aligned grid of 70px icons, columns at right margins
 * 5, 85, 160 and 240 and rows at top 5 and 85; the status button sits at left 280. Reroute,
 * shared-map, instructions and status start hidden and are stored in fields so other code can
 * reveal them.
 */
public void navMenuButton(){
		
		ImageButton goto_location = new ImageButton(this);
		goto_location.setImageDrawable(getResources().getDrawable(R.drawable.navmenu));
		goto_location.setBackground(null);
		goto_location.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					showNavMenu();
				}catch(Exception e){}
			}
		});
		LayoutParams menuParams = new RelativeLayout.LayoutParams(70,70);
		menuParams.rightMargin = 5;
		menuParams.topMargin = 5;
		menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		rl.addView(goto_location, menuParams);	
		
		btnReroute = new ImageButton(this);
		btnReroute.setImageDrawable(getResources().getDrawable(R.drawable.btnrefresh));
		btnReroute.setBackground(null);
		btnReroute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					reCalRoute(false, devHeading);
				}catch(Exception e){}
			}
		});
		LayoutParams rerouteParams = new RelativeLayout.LayoutParams(70,70);
		rerouteParams.rightMargin = 85;
		rerouteParams.topMargin = 5;
		rerouteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		rl.addView(btnReroute, rerouteParams);	
		// Hidden until a route exists to recalculate.
		btnReroute.setVisibility(View.GONE);
		
		btnSharedMap = new ImageButton(this);
		btnSharedMap.setImageDrawable(getResources().getDrawable(R.drawable.shared_map));
		btnSharedMap.setBackground(null);
		btnSharedMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					sharedLocationList();
				}catch(Exception e){}
			}
		});
		LayoutParams sharedMapParams = new RelativeLayout.LayoutParams(70,70);
		sharedMapParams.rightMargin = 240;
		sharedMapParams.topMargin = 85;
		sharedMapParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		rl.addView(btnSharedMap, sharedMapParams);	
		btnSharedMap.setVisibility(View.GONE);
		
		// btnMode is a field declared further down; it starts with the stop icon and toggles via
		// startStopClick.
		btnMode = new ImageButton(this);
		btnMode.setImageDrawable(getResources().getDrawable(R.drawable.stop));
		btnMode.setBackground(null);
		btnMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					startStopClick();
				}catch(Exception e){}
			}
		});
		LayoutParams modeParams = new RelativeLayout.LayoutParams(70,70);
		modeParams.rightMargin = 85;
		modeParams.topMargin = 85;
		modeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		rl.addView(btnMode, modeParams);	
		
		btnIns = new ImageButton(this);
		btnIns.setImageDrawable(getResources().getDrawable(R.drawable.navlist));
		btnIns.setBackground(null);
		btnIns.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					displayInstructions();
				}catch(Exception e){}
			}
		});
		LayoutParams insParams = new RelativeLayout.LayoutParams(70,70);
		insParams.rightMargin = 160;
		insParams.topMargin = 5;
		insParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		rl.addView(btnIns, insParams);	
		btnIns.setVisibility(View.GONE);
		
		btnStatus = new ImageButton(this);
		btnStatus.setImageDrawable(getResources().getDrawable(R.drawable.car_green));
		btnStatus.setBackground(null);
		btnStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					toggleStatus();
				}catch(Exception e){}
			}
		});
		LayoutParams statusParams = new RelativeLayout.LayoutParams(70,70);
		statusParams.leftMargin = 280;
		statusParams.topMargin = 0;
		statusParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);	
		rl.addView(btnStatus, statusParams);	
		btnStatus.setVisibility(View.GONE);		
		
	}
	
	/**
	 * Adds the speed-limit sign and six hazard text views, each 70x70px. Hazards form two columns
	 * (right margins 5 and 80) in rows at top 235, 310 and 385, 75px apart, and start with empty
	 * text so nothing shows until set.
	 */
	public void roadSigns(){
		txtSpeedlimit = new TextView(this);
		txtSpeedlimit.setBackgroundResource(R.drawable.speedlimit_sign_gray);
		txtSpeedlimit.setGravity(Gravity.CENTER);
		// Placeholder value until a real limit is written.
		txtSpeedlimit.setText("50");
		txtSpeedlimit.setTextSize(30);

		LayoutParams speedlimitParams = new RelativeLayout.LayoutParams(70,70);
		speedlimitParams.rightMargin = 5;
		speedlimitParams.topMargin =80;
		speedlimitParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		rl.addView(txtSpeedlimit, speedlimitParams);	
		
		txtHump= new TextView(this);
		txtHump.setGravity(Gravity.CENTER);
		txtHump.setText("");
		txtHump.setTextSize(35);
		LayoutParams humpParams = new RelativeLayout.LayoutParams(70,70);
		humpParams.rightMargin = 5;
		humpParams.topMargin =235;		
		humpParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		rl.addView(txtHump, humpParams);
								
		txtConstruction = new TextView(this);
		txtConstruction.setGravity(Gravity.CENTER);
		txtConstruction.setText("");
		txtConstruction.setTextSize(35);
		LayoutParams constructionParams = new RelativeLayout.LayoutParams(70,70);
		constructionParams.rightMargin = 80;
		constructionParams.topMargin =235;		
		constructionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		rl.addView(txtConstruction, constructionParams);					
		
		txtCrossing = new TextView(this);
		txtCrossing.setGravity(Gravity.CENTER);
		txtCrossing.setText("");
		txtCrossing.setTextSize(35);
		LayoutParams crossingParams = new RelativeLayout.LayoutParams(70,70);
		crossingParams.rightMargin = 5;
		crossingParams.topMargin =310;		
		crossingParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		rl.addView(txtCrossing, crossingParams);
		
		txtAccident = new TextView(this);
		txtAccident.setGravity(Gravity.CENTER);
		txtAccident.setText("");
		txtAccident.setTextSize(35);
		LayoutParams accidentParams = new RelativeLayout.LayoutParams(70,70);
		accidentParams.rightMargin = 80;
		accidentParams.topMargin =310;		
		accidentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		rl.addView(txtAccident, accidentParams);	
		
		txtRoundabout = new TextView(this);
		txtRoundabout.setGravity(Gravity.CENTER);
		txtRoundabout.setText("");
		txtRoundabout.setTextSize(35);
		LayoutParams roundaboutParams = new RelativeLayout.LayoutParams(70,70);
		roundaboutParams.rightMargin = 5;
		roundaboutParams.topMargin =385;		
		roundaboutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		rl.addView(txtRoundabout, roundaboutParams);	
		
		txtRoadclosed = new TextView(this);
		txtRoadclosed.setGravity(Gravity.CENTER);
		txtRoadclosed.setText("");
		txtRoadclosed.setTextSize(35);
		LayoutParams roadclosedParams = new RelativeLayout.LayoutParams(70,70);
		roadclosedParams.rightMargin = 80;
		roadclosedParams.topMargin =385;		
		roadclosedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		rl.addView(txtRoadclosed, roadclosedParams);								

	}
		
	/**
	 * Adds a 60px list button that opens the instruction list, right margin 5, top 50.
	 */
	public void insButton(){
		ImageButton goto_location = new ImageButton(this);
		goto_location.setImageDrawable(getResources().getDrawable(R.drawable.list));
		goto_location.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  try{
				  displayInstructions();
			  }catch(Exception e){}
			}
		});
		LayoutParams params = new RelativeLayout.LayoutParams(60,60);
		params.rightMargin =5;
		params.topMargin = 50;
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		rl.addView(goto_location, params);		
	}
	
	/**
	 * Adds a 60px refresh button that recalculates the route with only the false flag, without
	 * devHeading.
	 */
	public void rerouteButton(){
		ImageButton goto_location = new ImageButton(this);
		goto_location.setImageDrawable(getResources().getDrawable(R.drawable.refresh));
		goto_location.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  try{
				  reCalRoute(false);
			  }catch(Exception e){}
			}
		});
		LayoutParams params = new RelativeLayout.LayoutParams(60,60);
		params.topMargin =  170;
		params.rightMargin = 5;
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		rl.addView(goto_location, params);		
	}
	/**
	 * Adds a 60px directions button, left of the list button at the same top 50, that opens the
	 * navigation search.
	 */
	public void searchButton(){	
		
			ImageButton goto_location = new ImageButton(this);
			goto_location.setImageDrawable(getResources().getDrawable(R.drawable.directions));
			goto_location.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				  try{
					  showNavSearch();
				  }catch(Exception e){}
				}
			});
			LayoutParams params = new RelativeLayout.LayoutParams(60,60);
			params.topMargin = 50;
			params.rightMargin = 60;
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
			rl.addView(goto_location, params);	
		
	}
	
	/**
	 * Adds a 60px history button at top 110, right margin 5, that opens the POI list.
	 */
	public void poiHistoryButton(){
		ImageButton goto_location = new ImageButton(this);
		goto_location.setImageDrawable(getResources().getDrawable(R.drawable.poihistory));
		goto_location.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  try{
				  poiList();
			  }catch(Exception e){}
			}
		});
		LayoutParams params = new RelativeLayout.LayoutParams(60,60);
		params.topMargin = 110;
		params.rightMargin = 5;
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		rl.addView(goto_location, params);		
	}
	/**
	 * Lists all road incidents newest first with a category icon and an "address [time ago]"
	 * caption over the details; tapping a row shows that incident on the map. Any exception aborts
	 * the whole list and is logged.
	 */
	public void displayNotifications(){
		try{		
		// Column order matters: 0 category, 1 details, 2 lon, 3 lat, 4 created, 5 address, 6
		// expiry, 7 _id.
		String sql = "SELECT category,details,lon,lat,created,address, expiry, _id FROM roadincidents ORDER BY _id desc";
		Cursor c = dbutils.select_query_raw(sql);
		// Parallel arrays sized to the row count so a dialog index maps straight to one incident's
		// name, position, caption and icon.
		final String[] pnames = new String[c.getCount()];
		final String[] lat = new String[c.getCount()];
		final String[] lon = new String[c.getCount()];
		poiCaptions = new String[c.getCount()];			
		Drawable[] icons = new Drawable[c.getCount()];
		int d=R.drawable.pin;
		final int[] ds = new int[c.getCount()];		 
		c.moveToFirst();
		int i=0;
		while(!c.isAfterLast()) {
			// Reset per row so an unmatched category shows the plain pin.
			marker=getResources().getDrawable(R.drawable.pin);
			d=R.drawable.pin;

			// Category match ignores case, so "Accident" and "ACCIDENT" both take the accident
			// icon.
			if (c.getString(0).compareToIgnoreCase("accident")==0){
				marker =getResources().getDrawable(R.drawable.accident); 
				d=R.drawable.accident;
			}else if(c.getString(0).compareToIgnoreCase("floods")==0){
				marker =getResources().getDrawable(R.drawable.floods); 
				d=R.drawable.floods;
			}else if(c.getString(0).compareToIgnoreCase("rain")==0){
				marker =getResources().getDrawable(R.drawable.rain); 
				d=R.drawable.rain;
			}else if(c.getString(0).compareToIgnoreCase("construction")==0){
				marker =getResources().getDrawable(R.drawable.construction); 
				d=R.drawable.construction;
			}else if(c.getString(0).compareToIgnoreCase("police")==0){
				marker =getResources().getDrawable(R.drawable.police); 
				d=R.drawable.police;
			}else if(c.getString(0).compareToIgnoreCase("traffic")==0){
				marker =getResources().getDrawable(R.drawable.traffic_jam); 
				d=R.drawable.traffic_jam;
			}else if(c.getString(0).compareToIgnoreCase("broken bridge")==0){
				marker =getResources().getDrawable(R.drawable.brokenbridge); 
				d=R.drawable.brokenbridge;
			}else if(c.getString(0).compareToIgnoreCase("road closed")==0){
				marker =getResources().getDrawable(R.drawable.road_closed); 
				d=R.drawable.road_closed;
			}
			pnames[i]=c.getString(0).toUpperCase();
			// created must be a numeric string; a non-numeric value throws and ends the whole
			// listing.
			poiCaptions[i]=c.getString(5) +" ["+ utils.timeago(Long.parseLong(c.getString(4))) +"]" +"\n" +""+ c.getString(1);
			lat[i]=c.getString(3); 
			lon[i]=c.getString(2);
			icons[i]=marker;
			ds[i]=d;
			// Expired rows are deleted from the table here but still appear in this listing; they
			// are gone only from the next query.
			checkDeleteIncident(c.getInt(7),c.getString(6));
			c.moveToNext();
			i++;
		}		
		c.close();
		pdialog.cancel();
		// This dialog is built but never shown; the AlertDialog below is what the user sees.
		placeList = new Dialog(this);
		placeList.setContentView(R.layout.place_list);
		placeList.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // Kept in poiAdpt with captions in poiCaptions so both outlive this call.
        poiAdpt= new InstructionArrayAdapter(this,pnames,poiCaptions,icons);
        new AlertDialog.Builder(this)                 
        .setAdapter(poiAdpt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Passes lon before lat, matching the parameter order displayLocation expects.
            	displayLocation(lon[which], lat[which],pnames[which],poiCaptions[which],ds[which]);        	
            }
        })
        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        })        
        .setTitle("NEWS")      
        .setCancelable(true)                   
        .show();   		
		}catch(Exception e1){Log.e("ERROR",e1.getMessage());}
	}	

	// expiry is stored in seconds; expired incidents are removed
	public void checkDeleteIncident(int id, String expiry){
		// Seconds times 1000 gives milliseconds for comparison with Date time; e.g. expiry "1000"
		// becomes 1,000,000 ms, and the row is deleted once the current time reaches it. A null or
		// non-numeric expiry throws to the caller.
		long exp = Long.parseLong(expiry)*1000;
		Date now = new Date();
		if((exp-now.getTime())<=0){
			dbutils.delete_query("roadincidents", id);
		}
	}

	/**
	 * Lists received shared positions by name with the street found for each coordinate; nothing
	 * happens when the map is null, and errors are dropped silently.
	 */
	public void sharedLocationList(){
		try{
		if(receivedPositions!=null){	
		final String[] pnames = new String[receivedPositions.size()];
		final String[] captions = new String[receivedPositions.size()];
		// HashMap iteration order is arbitrary, so the key of each row is kept to find the entry
		// again on tap.
		final String[] kys = new String[receivedPositions.size()];
		Drawable[] icons = new Drawable[receivedPositions.size()];		 
		int i=0;
		for (Map.Entry<String, String[]> entry : receivedPositions.entrySet()) {
		    String[] arr = entry.getValue();
			pnames[i]=arr[2];
			kys[i]=entry.getKey();
			// arr[0] is latitude and arr[1] longitude, turned into a street name for the caption.
			captions[i] = getStreet(Double.parseDouble(arr[0]), Double.parseDouble(arr[1]));
			icons[i]=getResources().getDrawable(R.drawable.missing);
			i++;
		}	
		pdialog.cancel();
		placeList = new Dialog(this);
		placeList.setContentView(R.layout.place_list);
		placeList.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        InstructionArrayAdapter adpt= new InstructionArrayAdapter(this,pnames,captions,icons);
        new AlertDialog.Builder(this)                 
        .setAdapter(adpt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	displaySharedLocation(kys[which]);     	
            }
        })
        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        })        
        .setTitle("RECEIVED LOCATIONS")      
        .setCancelable(true)                   
        .show();			
		}
		}catch(Exception e1){}		
	}

	/**
	 * Centres the map on the chosen shared position with an animation; an unknown key leaves place
	 * null and the parse throws.
	 */
	public void displaySharedLocation(String key){
		String[] place = receivedPositions.get(key);
		LatLong p = new LatLong(Double.parseDouble(place[0]),Double.parseDouble(place[1]));		
		map.getModel().mapViewPosition.animateTo(p);		
	}

	/**
	 * Shows a dialog of place names taken from index 2 of each entry and hands the full chosen
	 * entry and type to setPlace. The places parameter hides the field of the same name.
	 */
	public void displayPlaceList(final ArrayList<String[]> places, final String type) {		
		placeList = new Dialog(this);
		placeList.setContentView(R.layout.place_list);
		placeList.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        String[] placenames = new String[places.size()];
        for(int i=0;i<places.size();i++){
        	try{
        		// An entry shorter than three elements leaves a null name at that row rather than
        		// failing the list.
        		placenames[i]=places.get(i)[2];
        	}catch(Exception e1){}
        }
        PlaceArrayAdapter adpt= new PlaceArrayAdapter(this,placenames);
        new AlertDialog.Builder(this)                 
        .setAdapter(adpt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	setPlace(places.get(which), type);
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        })        
        .setTitle("Places")      
        .setCancelable(true)                   
        .show();
	}

	/*
	 * Runs the map screen's dialogs: category place searches, a contact list for sharing or requesting
	 * locations over the XMPP connection, a traffic junction list, route waypoint editing and safety
	 * tips read from the local database. Most actions follow one path: a dialog choice shows the
	 * shared progress dialog, an AsyncTask on the thread pool calls utils in the background, and
	 * onPostExecute passes the rows back on the UI thread to a list builder. List builders store
	 * results in shared fields (poiResults, cResults, cPhones, poiCaptions) that later click handlers
	 * index by row position, so each new search replaces what earlier dialogs read. Place rows are
	 * String[] with longitude at 0, latitude at 1 and name at 2; contact rows hold name at 0 and phone
	 * at 1.
	 */
	/**
	 * 
	 * This activity lets users do navigation
	 * 
	 */
    String currentLat = "0.312901";//DEFAULT LATITUDE
    
    /**
     * Notified by setPlace after navPlaceNames changes, so it must exist before any place is set.
     */
    ArrayAdapter navPlaceAdpt = null;
    /**
     * Sized to match poiResults by poiList and junctionList, and filled one slot at a time by
     * updatePOIList.
     */
    GHResponse[] poiGHResponse = null;
    /**
     * Holds the adapter of whichever list was built last, contacts or places, so updatePOIList
     * refreshes only the most recent one.
     */
    InstructionArrayAdapter poiAdpt = null;
    /**
     * sTitles, sDetails and sPhoto are parallel arrays filled by displayTips, so a tip's row index
     * selects the same entry in all three.
     */
    String[] sTitles = null;
    /**
     * A null connection is treated as offline when requesting a contact's location.
     */
    private XMPPConnection connection;
    /**
     * Reused as the single icon for every row of the list being built, and overwritten by each
     * list builder.
     */
    Drawable marker;
    /**
     * Parallel to wayPoints: slot 0 is the origin name and later slots are destination names.
     */
    ArrayList<String> navPlaceNames;
    /**
     * setPlace inserts at index 0, so orig and dest list the newest place first.
     */
    ArrayList<String[]> orig;
    /**
     * Reassigned by each method that builds a dialog, so it always refers to the most recently
     * created one.
     */
    Dialog placeList;

    /**
     * Shows the list of place categories that can be searched for
     */
    public void selectPOIList(){

        // Creates a dialog with the place-list layout; the category picker itself is the
        // AlertDialog built below.
        placeList = new Dialog(this);
        placeList.setContentView(R.layout.place_list);

        placeList.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

        // Row order matters: the click handler maps positions 0 and 1 to the "shop" key and every
        // other position to "amenity".
        final String[] poinames = new String[]{"car_repair","towing","ATM","Bank","Bureau de Change",
                "Cafe","Car Rental","Car Wash","Church","Cinema","Clinic","Dentist",
                "Doctor","Restaurant","Fuel","Hospital","Hotel","Market",
                "Parking","Police","Post Office","Supermarket"};
        PlaceArrayAdapter adpt = new PlaceArrayAdapter(this, poinames);
        new AlertDialog.Builder(this)
                .setAdapter(adpt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: tapping "towing" (index 1) searches "towing" with key "shop",
                        // while tapping "Bank" (index 3) searches "Bank" with key "amenity".
                        String t = "amenity";
                        if(which == 0 || which == 1){t = "shop";}
                        searchPOI(poinames[which],t);
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setTitle("Places")
                .setCancelable(true)
                .show();



    }

    /**
     * position is a row of the contact list, so contactList must already have filled cPhones for
     * that row.
     */
    public void contactOptions(final int position){

        Dialog dlg = new Dialog(this);
        dlg.setContentView(R.layout.favorite_place_options);
        dlg.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT);

        final String[] options = new String[]{"Share my location","Request for Location"};
        FavOptionArrayAdapter adpt = new FavOptionArrayAdapter(this, options);
        new AlertDialog.Builder(this)
                .setAdapter(adpt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choice 0 sends the position message to the XMPP id derived from the
                        // contact's phone, and choice 1 sends a location request; failures in
                        // either branch are only printed.
                        switch(which){
                            case 0:
                                try {
                                    //Send current location to user
                                    utils.sendMessage("position", currentLat, currentLon, "", "", "", utils.xmppUserId(cPhones[position]), "chat", "0","0", connection);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                            case 1:
                                // Only the request branch checks for a missing connection; sharing
                                // hands the connection to utils as it is.
                                if(connection == null){
                                    logUser("You are offline.");
                                }else{
                                    try {
                                        //Request location from user
                                        utils.sendLocationRequest(cPhones[position], "chat");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                break;

                        }
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setTitle("Options")
                .setCancelable(false)
                .show();
    }

    /**
     * Builds the contact dialog, wires tap and search handlers, then fills the list from the cache
     * or from a fresh fetch.
     */
    public void loadContacts(){

        placeList = new Dialog(this);
        placeList.setContentView(R.layout.contactlist);
        placeList.getWindow().setLayout(ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.MATCH_PARENT);
        placeList.setTitle("Contacts");


        // lvContacts must be assigned here before any search finishes, because contactList sets
        // its adapter.
        lvContacts = (ListView)placeList.findViewById(R.id.lv_contacts);
        lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long id) {//Contacts - friends
                // Opens the share/request menu for the tapped row, then closes the dialog
                // currently held in placeList.
                contactOptions(position);
                placeList.dismiss();
            }
        });

        contact = (AutoCompleteTextView)placeList.findViewById(R.id.txt_contact);
        // Every change of at least one character starts its own background search, and each
        // finished search replaces the list, so the search that finishes last decides what is
        // shown.
        contact.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newText = s.toString();
                //Contact search only triggered when >=1 characters are entered
                if(newText.length()>=1){
                    contactSearch(newText);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {}
            public void afterTextChanged(Editable arg0) {}
        });
        placeList.show();

        // On the first open the progress dialog is shown and every contact is fetched with an
        // empty name.
        if(cResults == null){//Fetch contacts only if none are loaded yet
            pdialog.setMessage("Loading...");
            pdialog.show();
            contactSearch("");
        }else{
            contactList(cResults);//Re-use the previously fetched contacts
        }
    }

    /**
     * Fetches matching contacts on a worker thread; onPostExecute runs on the UI thread, which is
     * why contactList can touch the list view.
     */
    public void contactSearch(final String cname){

        AsyncTask<Void, Void, ArrayList<String[]>> task = new AsyncTask<Void, Void, ArrayList<String[]>>() {

            @Override
            protected ArrayList<String[]> doInBackground(Void... v) {
                return utils.fetchContacts(cname);
            }

            @Override
            protected void onPostExecute(ArrayList<String[]> result) {
                contactList(result);
            }
        };
        // The thread pool lets several searches run in parallel instead of one after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void contactList(ArrayList<String[]> result){

        // Stored even when null, which makes the next loadContacts fetch again.
        cResults = result;

        try{
            if(this.cResults != null) {
                // Both arrays are sized to the result count, so row i of the adapter maps to
                // cNames[i] and cPhones[i].
                cNames = new String[cResults.size()];
                cPhones = new String[cResults.size()];

                Drawable[] icons = new Drawable[cResults.size()];
                // Every contact row gets the same "missing" drawable.
                marker = getResources().getDrawable(R.drawable.missing);

                for (int i = 0; i < cResults.size(); i++) {
                    cNames[i] = cResults.get(i)[0];
                    cPhones[i] = cResults.get(i)[1];
                    icons[i] = marker;
                }
                poiAdpt = new InstructionArrayAdapter(this, cNames, cPhones, icons);

                lvContacts.setAdapter(poiAdpt);
                poiAdpt.notifyDataSetChanged();
            }
        }catch (Exception e){
        }
        // Runs after the try block, so the progress dialog is cancelled even for a null result or
        // an exception.
        pdialog.cancel();
    }


    /**
     * Shows progress, calls startStopClick first when sendpos is set, then fetches junctions near
     * the current position in the background.
     */
    public void loadJunctions() {

        pdialog.setMessage("Loading..");
        pdialog.show();
        if(sendpos == true){
            startStopClick();
        }
        AsyncTask<Void, Void, ArrayList<String[]>> task = new AsyncTask<Void, Void, ArrayList<String[]>>() {

            @Override
            protected ArrayList<String[]> doInBackground(Void... v) {
                // Reads currentLon and currentLat when the task runs, not when loadJunctions was
                // called.
                return utils.offlineJunctions(currentLon, currentLat);
            }

            @Override
            protected void onPostExecute(ArrayList<String[]> result) {
                junctionList(result);
                pdialog.cancel();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * key is "shop" or "amenity" as chosen in selectPOIList; the query and the current position go
     * to the background search.
     */
    public void searchPOI(final String query, final String key) {

        pdialog.setMessage("Loading..");
        pdialog.show();
        AsyncTask<Void, Void, ArrayList<String[]>> task = new AsyncTask<Void, Void, ArrayList<String[]>>() {

            @Override
            protected ArrayList<String[]> doInBackground(Void... v) {
                return utils.offlinePOISearch(query, currentLon, currentLat, key);
            }

            @Override
            protected void onPostExecute(ArrayList<String[]> result) {
                // displayPOI builds the list and markers before the progress dialog is cancelled;
                // poiList also cancels it on success.
                displayPOI(result, query);
                pdialog.cancel();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the results and tag first, because poiList reads them from those fields, then adds
     * one map marker per place.
     */
    public void displayPOI(ArrayList<String[]> places, String tag){

        poiResults = places;
        poiTag = tag;
        poiList();
        // Requests a redraw of the map view before the new markers are added.
        map.invalidate();

        final Layers layers = map.getLayerManager().getLayers();
        // Each row's column 0 is parsed as longitude and column 1 as latitude; a row that does not
        // parse throws out of this loop.
        for(int i = 0; i<places.size(); i++){

            double lon = Double.parseDouble(places.get(i)[0]);
            double lat = Double.parseDouble(places.get(i)[1]);
            int drwb = R.drawable.pin;
            // The tag is compared ignoring case: "Bank" gives the bank icon, "ATM" the atm icon
            // and every other tag the plain pin.
            if(tag.compareToIgnoreCase("bank") == 0){
                drwb = R.drawable.bank;
            }else if(tag.compareToIgnoreCase("atm") == 0){
                drwb = R.drawable.atm;
            }
            // createMarker can return null, and such a place gets no marker.
            final Marker mkr = createMarker(new LatLong(lat, lon), drwb);
            if (mkr != null){
                layers.add(mkr);
            }
        }
    }

    public void poiOptions(final int position){

        // Hands the whole tapped row to utils.poiActions together with the current connection.
        utils.poiActions(poiResults.get(position), this.connection);
    }

    /**
     * position must fall inside the arrays that the last poiList or junctionList allocated.
     */
    public void updatePOIList(GHResponse resp, int position){

        poiGHResponse[position] = resp;
        // The caption comes from the best path's distance formatted by utils, and notifying the
        // adapter redraws the open list with the new text.
        poiCaptions[position] = "About "+utils.distanceToString(resp.getBest().getDistance());
        poiAdpt.notifyDataSetChanged();
    }


    /**
     * Builds the junction picker from fresh rows; tapping a junction shows it on the map and
     * fetches its traffic.
     */
    public void junctionList(ArrayList<String[]> result){

        poiResults = result;

        try{
            // A null result returns without a dialog; loadJunctions still cancels the progress
            // dialog.
            if(this.poiResults == null) return;
            poiGHResponse = new GHResponse[poiResults.size()];
            String[] pnames = new String[poiResults.size()];
            poiCaptions = new String[poiResults.size()];

            Drawable[] icons = new Drawable[poiResults.size()];
            marker = getResources().getDrawable(R.drawable.pin);

            for (int i = 0; i < poiResults.size(); i++) {
                // Column 2 names the row; captions stay "....." because no route is requested for
                // junctions.
                pnames[i] = poiResults.get(i)[2];
                poiCaptions[i] = ".....";
                icons[i] = marker;
            }
            pdialog.cancel();
            placeList = new Dialog(this);
            placeList.setContentView(R.layout.place_list);
            placeList.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT);

            poiAdpt = new InstructionArrayAdapter(this, pnames, poiCaptions, icons);
            new AlertDialog.Builder(this)
                    .setAdapter(poiAdpt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // displayLocation takes longitude then latitude, while fetchTraffic on
                            // the next line receives latitude first.
                            displayLocation(poiResults.get(which)[0],poiResults.get(which)[1], "JUNCTION", poiResults.get(which)[2],R.drawable.blank);
                            fetchTraffic(poiResults.get(which)[1], poiResults.get(which)[0]);
                        }
                    })
                    .setPositiveButton("Okay",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setTitle("JUNCTIONS")
                    .setCancelable(true)
                    .show();
        }catch (Exception e){
        }

    }


    /**
     * Builds the place picker from poiResults and poiTag and starts a route calculation from the
     * current position to every place.
     */
    public void poiList(){
        try{
            if(this.poiResults == null) return;
            poiGHResponse = new GHResponse[poiResults.size()];
            String[] pnames = new String[poiResults.size()];
            poiCaptions = new String[poiResults.size()];

            Drawable[] icons = new Drawable[poiResults.size()];
            marker = getResources().getDrawable(R.drawable.bluepin);
            // poiTag must be set, as displayPOI does before calling here, or the comparison throws
            // and is only logged.
            if(poiTag.compareToIgnoreCase("bank") == 0){
                marker = getResources().getDrawable(R.drawable.bank);
            }else if(poiTag.compareToIgnoreCase("atm") == 0){
                marker = getResources().getDrawable(R.drawable.atm);
            }
            for (int i = 0; i < poiResults.size(); i++) {
                pnames[i] = poiResults.get(i)[2];
                poiCaptions[i] = ".....";
                icons[i] = marker;
                // Arguments are origin lat, origin lon, place lat (column 1), place lon (column 0)
                // and the row index; with the defaults the origin is 0.312901, 32.582624.
                calcPOIPath(Double.parseDouble(currentLat),Double.parseDouble(currentLon),
                        Double.parseDouble(poiResults.get(i)[1]),Double.parseDouble(poiResults.get(i)[0]),i);
            }
            // Cancelled before the picker opens so the list is not hidden behind the progress
            // dialog.
            pdialog.cancel();
            placeList = new Dialog(this);
            placeList.setContentView(R.layout.place_list);
            placeList.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT);

            poiAdpt = new InstructionArrayAdapter(this, pnames, poiCaptions, icons);
            new AlertDialog.Builder(this)
                    .setAdapter(poiAdpt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes the tapped row index to poiOptions, which reads the same row
                            // of poiResults.
                            poiOptions(which);
                        }
                    })
                    .setPositiveButton("Okay",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setTitle(poiTag)
                    .setCancelable(true)
                    .show();
        }catch (Exception e){
            Log.e("ERROR",e.getMessage());
        }

    }


    /**
     * place holds longitude, latitude and name; type chooses between replacing the origin, filling
     * the message coordinates, or appending a destination.
     */
    public void setPlace(String[] place, String type){

        try{
            GHPoint gp = new GHPoint(Double.parseDouble(place[1]),Double.parseDouble(place[0]));
            // An origin replaces slot 0 of both navPlaceNames and wayPoints, or inserts it when a
            // list is empty; e.g. waypoints [A, B] with origin O become [O, B].
            if(type.equalsIgnoreCase("origin") || type.equalsIgnoreCase("orig")){//CHECK IF POINT IS ORIGIN
                if(orig == null){
                    orig = new ArrayList<String[]>();
                }
                orig.add(0, place);

                if(navPlaceNames.size()>0){
                    navPlaceNames.set(0, place[2]);
                }else{
                    navPlaceNames.add(0,place[2]);
                }

                if(wayPoints.size()>0){
                    wayPoints.set(0, gp);
                }else{
                    wayPoints.add(0, gp);
                }

                navOrigin.setText("");
                userCurrentLocation = false;

            }else{
                // "location_search" only copies the coordinates into the message fields, yet it
                // still falls through to saveAddress and navGo below.
                if(type.equalsIgnoreCase("location_search")){
                    msg_lat.setText(place[1]);
                    msg_lon.setText(place[0]);
                }else{
                    // A destination is appended to the end; e.g. [O, B] plus D becomes [O, B, D],
                    // and its name goes to the same position in navPlaceNames.
                    if(dest == null){dest = new ArrayList<String[]>();}
                    dest.add(0, place);
                    wayPoints.add(gp);
                    navPlaceNames.add(place[2]);
                    navDest.setText("");

                }
            }

            navPlaceAdpt.notifyDataSetChanged();
            // Saves latitude, then longitude, with the type in lower case, and navGo is called
            // after every accepted place.
            utils.saveAddress(place[1], place[0], "", type.toLowerCase());
            navGo();
        }catch(Exception e){
            // A parse failure or a null list is printed here and skips the remaining steps,
            // including navGo.
            e.printStackTrace();
        }

        if(continueAfterSearch == true){
            continueAfterSearch = false;
        }

    }

    /**
     * Maps the three share choices by row index to contribute, displayNotifications and
     * inviteFriend.
     */
    public void shareOptions(){

        Dialog dlg = new Dialog(this);
        dlg.setContentView(R.layout.favorite_place_options);

        dlg.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT);

        final String[] options = new String[]{"Share accident, traffic, floods....","See posts from others","Invite a friend"};
        FavOptionArrayAdapter adpt = new FavOptionArrayAdapter(this, options);
        new AlertDialog.Builder(this)
                .setAdapter(adpt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case 0:
                                contribute();
                                break;
                            case 1:
                                displayNotifications();
                                break;
                            case 2:
                                inviteFriend();
                                break;
                        }
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setTitle("Share & Connect")
                .setCancelable(false)
                .show();

    }

    /**
     * Row 0 opens the junction list through loadJunctions, and row 1 opens the advanced traffic
     * view.
     */
    public void trafficOptions(){

        Dialog dlg = new Dialog(this);
        dlg.setContentView(R.layout.favorite_place_options);

        dlg.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT);

        final String[] options = new String[]{"Simple traffic map","Advanced traffic map"};
        FavOptionArrayAdapter adpt = new FavOptionArrayAdapter(this, options);
        new AlertDialog.Builder(this)
                .setAdapter(adpt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case 0:
                                loadJunctions();
                                break;
                            case 1:
                                advancedTraffic();
                                break;
                        }
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setTitle("Traffic Jam")
                .setCancelable(false)
                .show();

    }

    /**
     * Saves the current position as a contributed place, with a category tag for the first two
     * choices.
     */
    public void contributePlaceOptions(){

        Dialog dlg = new Dialog(this);
        dlg.setContentView(R.layout.favorite_place_options);

        dlg.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT);

        final String[] options = new String[]{"Auto Workshop", "Car Towing/Carrier", "Others"};
        FavOptionArrayAdapter adpt = new FavOptionArrayAdapter(this, options);
        new AlertDialog.Builder(this)
                .setAdapter(adpt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){

                            case 0:
                                // "car_repair" and "towing" are the same strings as the first two
                                // categories in selectPOIList.
                                utils.favAdd("add", 0, currentLon, currentLat, "","car_repair");
                                break;
                            case 1:
                                utils.favAdd("add", 0, currentLon, currentLat, "","towing");
                                break;
                            case 2:
                                // "Others" uses the favAdd call without a category argument.
                                utils.favAdd("add", 0, currentLon, currentLat, "");
                                break;
                        }
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setTitle("Content Options")
                .setCancelable(false)
                .show();
    }

    /**
     * Maps each choice to the lower-case category that displayTips filters on.
     */
    public void contentOptions(){

        Dialog dlg = new Dialog(this);
        dlg.setContentView(R.layout.favorite_place_options);

        dlg.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT);

        final String[] options = new String[]{"Legal","Safety","Security"};
        FavOptionArrayAdapter adpt = new FavOptionArrayAdapter(this, options);
        new AlertDialog.Builder(this)
                .setAdapter(adpt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){

                            case 0:
                                displayTips("legal");
                                break;
                            case 1:
                                displayTips("safety");
                                break;
                            case 2:
                                displayTips("security");
                                break;
                        }
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setTitle("Content Options")
                .setCancelable(false)
                .show();
    }

    /**
     * Shows the stored tips of one category when the tips table has a last id other than 0;
     * otherwise it shows progress and fetches tips.
     */
    public void displayTips(String type){

        if(dbutils.getLastId("tips") != 0){
            //Escape quotes so the category cannot break out of the SQL literal
            String safeType = String.valueOf(type).replace("'", "''");
            // Titles are sorted case-insensitively, so list row i matches row i of the cursor.
            String sql = "SELECT title,details,photo1,photo2 FROM tips WHERE category = '"+safeType+"' ORDER BY title COLLATE NOCASE";
            Cursor c = dbutils.select_query_raw(sql);
            // The arrays are sized to the row count and filled in cursor order, so one index
            // selects title, details and photo of the same tip.
            this.sTitles = new String[c.getCount()];
            this.sDetails = new String[c.getCount()];
            this.sPhoto = new String[c.getCount()];
            c.moveToFirst();
            int i = 0;
            while (c.isAfterLast() == false) {

                this.sTitles[i] = c.getString(0);
                this.sDetails[i] = c.getString(1);
                this.sPhoto[i] = c.getString(2);
                c.moveToNext();i+=1;
            }
            // The cursor is closed before the dialog opens, since all the data now sits in the
            // arrays.
            c.close();
            PlaceArrayAdapter adpt = new PlaceArrayAdapter(this, this.sTitles,R.drawable.list);
            new AlertDialog.Builder(this)
                    .setAdapter(adpt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // displayTip receives the row index into sTitles, sDetails and sPhoto.
                            displayTip(which);
                        }
                    })
                    .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setTitle("Safety Info")
                    .setCancelable(false)
                    .show();
        }else{
            pdialog.show();
            fetchTips();
        }
        // Runs after either branch, so tips are requested again even when the stored list was just
        // shown.
        fetchTips();
    }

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
	/**
	 * Route geometry. changeInstructions treats its last element as the destination, so it must be
	 * non-empty whenever insList is set.
	 */
	ArrayList<LatLong> geoPoints;
	/**
	 * These four flags stop the prepare, now, arrival and almost-there prompts from repeating on
	 * every fix. resetRoute clears them.
	 */
	boolean firstInstruction = false;
	/**
	 * Fix counters that pace the periodic lookups in locChange. Each one triggers its lookup at 0,
	 * counts up to its limit, then wraps back to 0.
	 */
	int positionCount = 0;
	/**
	 * Read in locChange: the ready handling runs only if this is already false when the first fix
	 * arrives.
	 */
	private volatile boolean prepareInProgress = true;
	/**
	 * Kilometres travelled since resetRoute. distTot is compared with it in kilometres, while
	 * insDistLeft is kept in metres.
	 */
	double distMoved = 0;
	/**
	 * Previous fix, used by computeSpeed when the provider reports no speed.
	 */
	Location prevLoc = null;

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
			protected void onPostExecute(String result) {
				processTips(result);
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
			msg = String.valueOf((int) (location.getSpeed() * 3.6));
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
						utils.sendMessage("position", currentLat, currentLon,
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
		navSpeed.setText(Integer.toString((int) speedA) + "KPH");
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

 

	void loadGraphStorage( final Bundle savedInstanceState ){
		new GHAsyncTask<Void, Void, Path>(){
			@Override
			protected Path saveDoInBackground( Void... v ) throws Exception{
				try{ 
					GraphHopper tmpHopp = new GraphHopper().forMobile();
					tmpHopp.setCHEnable(false);
					Log.e("map files",mapsFolder+currentArea);
					boolean isLoaded = tmpHopp.load( mapsFolder + currentArea );
					hopper = tmpHopp;
					
					Log.e("loadGraphStorage", "Isloaded:"+isLoaded);
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							restoreState(savedInstanceState);
						}
					});
				}
				catch( Exception ex ){
					final String msg = ex.getMessage(); 
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							logUser(msg); 
							reDownload();
						}
					});
				}
				return null;
			}

			@Override
			protected void onPostExecute( Path o ){

				Log.d("string", mapsFolder+currentArea);
				if( hasError() ){
					Log.e("ERROR", getErrorMessage());
					logUser(getErrorMessage());
				}
				else{					
					finishPrepare();
				}
				
					finishPrepare();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
	}
	
	private void finishPrepare(){

		prepareInProgress = false;
 
		if(getMyLocation)
		{
			setTitle("RAMANI is ready");
			runOnUiThread(new Runnable(){@Override public void run(){
				pdialog.cancel();
				if(showInitNavSearch)
				{
					showInitNavSearch = false;
				}
			}});
		}
	}


	private void log( String str ) {
			Log.i("GH", str);
	}

	private void log( String str, Throwable t ) {
			Log.i("GH", str, t);
	}
		
	private void logUser( String str ) {
			Log.e("LOG uSER", str);
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	
	public void reDownload()
	{
		Intent i = new Intent(this.getBaseContext(), MainActivity.class);
    	i.putExtra("redownload", "yes");
    	startActivity(i);
	}
	
	public void displayRoute()
	{
		try{ calcPath(wayPoints, true); }
		catch(Exception e){ displayLog("Path", e.toString()); }
	}
	
	public void reCalRoute(boolean reverse)
	{
		try{
			double fromLat, fromLon;
			fromLat = Double.parseDouble(currentLat);
	    	fromLon = Double.parseDouble(currentLon);
		
			ArrayList<GHPoint> previousPoints = wayPoints; 
			wayPoints = new ArrayList<GHPoint>();
			navPlaceNames.add(0, "Current Position");
			if(reverse)
			{
				wayPoints.add(new GHPoint(fromLat, fromLon));
				wayPoints.add(previousPoints.get(0));
				calcPath(wayPoints, false);
			}
			else
			{
				wayPoints.add(new GHPoint(fromLat, fromLon));
				wayPoints.add(previousPoints.get(previousPoints.size() - 1));
				calcPath(wayPoints, false);
			}
		}
		catch(Exception e){ displayLog("Route", e.toString()); }
	}
	public void reCalRoute(boolean reverse, float heading)
	{
		try{
			double fromLat, fromLon;
			fromLat = Double.parseDouble(currentLat);
	    	fromLon = Double.parseDouble(currentLon);
		
			ArrayList<GHPoint> previousPoints = wayPoints; 
			wayPoints = new ArrayList<GHPoint>();
			navPlaceNames.add(0, "Current Position");
			if(reverse)
			{
				wayPoints.add(new GHPoint(fromLat, fromLon));
				wayPoints.add(previousPoints.get(0));
				calcPath(wayPoints, false);
			}
			else
			{
				wayPoints.add(new GHPoint(fromLat, fromLon));
				wayPoints.add(previousPoints.get(previousPoints.size() - 1));
				calcPath(wayPoints, false, (double) heading);
			}
		}
		catch(Exception e){ displayLog("Route", e.toString()); }
	}
	
	//xmpp 
	public void setConnection(XMPPConnection xmppc) {
		xmppConnecting = false;
		connection = xmppc;
		utils = new Utils(NavigationActivity.this, connection);
		if(connection != null && connection.isConnected())
	    { 
	    	stopXMPPtimertask();
	    	loadContactGroups();
	    	xmppMessageListeners();
	    	uploadDataSilent(false);
	    }
	}
	

 	//msg processing 
	public void xmppMessageListeners() { 
		 
		PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
        connection.addPacketListener(new PacketListener() { 
        //Method called when a new message is found in the messageQueue.
		public void processPacket(Packet packet) {
        	final Message message= (Message) packet;
        	 if (message.getBody() != null) {
        		 String fromName = StringUtils.parseBareAddress(message.getFrom());

        	 Log.e("XMPPClient", "Got text [" + message.getBody() + "] from [" + fromName + "]");

           	 messages.add(fromName + ":");
        	 messages.add(message.getBody());
    		runOnUiThread(new Runnable(){@Override public void run(){  processMessage(message,"chat"); }});	
	        }
	}}, filter);
        
PacketFilter groupFilter = new MessageTypeFilter(Message.Type.groupchat);
connection.addPacketListener(new PacketListener() { 
//Method called when a new message is found in the messageQueue.
public void processPacket(Packet packet) {
final Message message= (Message) packet;
if (message.getBody() != null) {
	String fromName = StringUtils.parseBareAddress(message.getFrom());
	
		Log.e("XMPPClient", "Got text [" + message.getBody() + "] from [" + fromName + "]");
		messages.add(fromName + ":");
		messages.add(message.getBody());
		 
	runOnUiThread(new Runnable(){@Override public void run(){  processMessage(message,"groupchat"); }});	
	
}}}, groupFilter);


connection.addConnectionListener(new ConnectionListener()
{
	
@Override
public void reconnectionSuccessful() { 
	runOnUiThread(new Runnable(){@Override public void run(){  	getActionBar().setIcon(  getResources().getDrawable(R.drawable.car_green));}});
}		
@Override
public void reconnectionFailed(Exception e) { 
	runOnUiThread(new Runnable(){@Override public void run(){  	getActionBar().setIcon(  getResources().getDrawable(R.drawable.car));}});
}
@Override
public void reconnectingIn(int seconds) { 
	runOnUiThread(new Runnable(){@Override public void run(){  	getActionBar().setIcon(  getResources().getDrawable(R.drawable.car));}});
}
@Override
public void connectionClosedOnError(Exception e) {
	runOnUiThread(new Runnable(){@Override public void run(){  	getActionBar().setIcon(  getResources().getDrawable(R.drawable.car));}});
	
}
@Override
public void connectionClosed() {
	runOnUiThread(new Runnable(){@Override public void run(){  	getActionBar().setIcon(  getResources().getDrawable(R.drawable.car));}});
	
}
@Override
public void connected(XMPPConnection arg0) {
	runOnUiThread(new Runnable(){@Override public void run(){  
		getActionBar().setIcon(  getResources().getDrawable(R.drawable.car_green));}});

}
@Override
public void authenticated(XMPPConnection arg0) {
	runOnUiThread(new Runnable(){@Override public void run(){  	
		getActionBar().setIcon(  getResources().getDrawable(R.drawable.car_green));}});

}	

});
MultiUserChat.addInvitationListener(connection, new InvitationListener(){
	@Override
	public void invitationReceived(XMPPConnection conn, 
			final String room, final String inviter,
			final String reason, final String password,
			Message message) {
		runOnUiThread(new Runnable(){
			@Override public void run(){  
				mucInvitation(room,reason,inviter);}
		});
	}
});

	}
	
	
	// Message bodies are space-separated KEY:value tokens; the first token carries the command.
	public void processMessage ( Message msg, String type){  

		try { 
			String body = msg.getBody(); 
			String sender = msg.getFrom();
			sender =  utils.getContactName(sender);
			String[] msg_arr = body.split(" ");
			String command = msg_arr[0].split(":")[1].trim();
			String lat, lon, name="", phone="", speed, heading, remarks  = "", distance;
			 
			if(command.equalsIgnoreCase("contact")){

				lat = msg_arr[1].split(":")[1];
				lon = msg_arr[2].split(":")[1];
				phone = msg_arr[3].split(":")[1];

				for(int i=4;i<msg_arr.length;i++){
					name = name+msg_arr[i].replace("NAME:", "")+" ";
				}
				name = name.trim();
				msgContact(lat, lon, phone, name,sender);				
			}	
			else if(command.equalsIgnoreCase("address")){

				lat = msg_arr[1].split(":")[1];
				lon = msg_arr[2].split(":")[1]; 
				for(int i=3;i<msg_arr.length;i++){
					name = name+msg_arr[i].replace("NAME:", "")+" ";
				}
				name = name.trim();
				msgAddress(lat, lon, phone, name,sender);				
			}			

			else if(command.equalsIgnoreCase("position")){

				lat = msg_arr[1].split(":")[1];
				lon = msg_arr[2].split(":")[1];
				speed = msg_arr[3].replace("SPEED:", "");
				heading = msg_arr[4].replace("HEADING:", "");
				for(int i=5;i<msg_arr.length;i++){
					name = name+msg_arr[i].replace("NAME:", "")+" ";
				}
				name = name.trim();
				msgPosition(lat, lon, speed, heading, name,msg.getFrom());

			}
			else if (command.equalsIgnoreCase("goto")) {
				lat = msg_arr[1].split(":")[1];
				lon = msg_arr[2].split(":")[1]; 
				for(int i=3;i<msg_arr.length;i++){
					remarks = remarks+msg_arr[i].replace("NAME:", "")+" ";	
				}
				remarks = remarks.trim();
				msgGoToLocation(lat,lon,phone,remarks,sender,msg.getFrom(),type);
				

			}
			else if (command.equalsIgnoreCase("status")) {
				lat = msg_arr[1].split(":")[1];
				lon = msg_arr[2].split(":")[1];
				String replyto = msg_arr[3].split(":")[1];
				msgRequestPosition(lat ,lon ,sender, replyto, "chat");

			}
			else if(command.equalsIgnoreCase("location")){

				lat = msg_arr[1].split(":")[1];
				lon = msg_arr[2].split(":")[1];
				distance = msg_arr[3].split(":")[1]; 
				String status = msg_arr[4].split(":")[1]; 
				msgLocation( lat,  lon,  distance, status, sender, msg.getFrom());

			}
			else if(command.equalsIgnoreCase("location_request")){
				msgLocationRequest( "",  "",  sender, msg.getFrom(), type);	
			}
			else { 
				logUser("Not found");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	public void msgRequestPosition(String lat, String lon, String sender, String jid, String type) {  
		calcDistanceFrom( jid,  type, lat,  lon);
	}
	public void msgGoToLocation(final String lat, final String lon, String phone, String remarks, final String sender, final String jid, final String type) {
		if (r != null) r.play();
		new AlertDialog.Builder(this)
		.setTitle("Destination Received")
		.setMessage(remarks) 
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {    
				statusMsg = "busy";
				btnStatus.setImageDrawable(getResources().getDrawable(R.drawable.car_red));
				addToShareLocationWithList(jid, type); 
				 	 
				wayPoints = new ArrayList<GHPoint>(); 
				wayPoints.add(new GHPoint(Double.parseDouble(currentLat),Double.parseDouble(currentLon))); 
				wayPoints.add(new GHPoint(Double.parseDouble(lat),Double.parseDouble(lon)));
				calcPath( wayPoints, true);

			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}  
	public void msgLocationRequest(String lat, String lon, String sender, final String jid, final String type) 
	{ 
		if (r != null) r.play();
		 
		new AlertDialog.Builder(this)
		.setTitle("Location Request")
		.setMessage( sender + " would like to know where you are. Do you want to share your location with them?") 
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {     
				addToShareLocationWithList(jid, type); 
				utils.sendMessage("position", currentLat, currentLon, getPref("device_description"), "", "", jid, type,"","", connection);
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	} 
    public void msgPosition(String lat, String lon,String speed, String heading, String name,String jid) {
		if (name.length()==0) { name = utils.jidToPhone(jid);   		 }
		
		btnSharedMap.setVisibility(View.VISIBLE);
		String[] arr= {lat,lon, name };
		if (null==receivedPositions) { receivedPositions = new HashMap <String,String[]>(); sharedMarkers = new HashMap<String,Marker>(); }
		receivedPositions.put(jid, arr); 
		
		Layers layers = map.getLayerManager().getLayers();
		if (sharedMarkers.containsKey(jid)) { layers.remove(sharedMarkers.get(jid)); map.getLayerManager().redrawLayers(); }
		
		sharedMarkers.put(jid, createMarker(new LatLong (Double.parseDouble(lat), Double.parseDouble(lon)), name)); 
		layers.add(sharedMarkers.get(jid));

		if(sendpos == false)
		{
			if(r != null)r.play();
			map.getModel().mapViewPosition.setCenter(new LatLong(Double.parseDouble(lat),Double.parseDouble(lon)));
		}
		 
	}
    
    public void initStatusListView(){

    	placeList = new Dialog(this); 
    	placeList.setContentView(R.layout.place_list);

    		statusName = new ArrayList <String>();
    	      statusDistance = new ArrayList <String>();
    	      statusIcons = new ArrayList <Drawable>();
  	    placeList.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

  	  statusAdpt = new MasterlistArrayAdapter(NavigationActivity.this, statusName , statusDistance,  statusIcons);
    	
		new AlertDialog.Builder(this).setAdapter(statusAdpt, new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int id) {
	         }
	     })
	     .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int id) { 
	         }
	     })
	     .setTitle("STATUS INFO")
	     .setCancelable(true)
	     .show();

    }
    public void msgLocation(String lat, String lon, String distance, String status, String sender, String jid)
    {
    	try{
    		statusName.add(sender);
    		statusDistance.add(distance);
    		if(status.equalsIgnoreCase("available")){ statusIcons.add(getResources().getDrawable(R.drawable.pin)); }
    		else{ statusIcons.add(getResources().getDrawable(R.drawable.greenpin));}
    		statusAdpt.notifyDataSetChanged();
    	}
	    	catch(Exception e){
	    		Log.e("ERROR", e.getMessage());
	    	}
    }
    public void msgContact(final String lat ,final String lon ,final String phone ,final String name ,String sender ) 
	{
		if (r != null) r.play();
		new AlertDialog.Builder(this)
		.setTitle("Contact Received")
		.setMessage("You have received a contact (" + phone + ") from " + sender + ". Do you want to save it?") 
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {     
				utils.contactAdd("add", 0, lon, lat, name, phone);
				}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}

	/*
	 * Shows GraphHopper routes on a mapsforge MapView and handles XMPP messages: saving addresses
	 * other users send, joining group chats and sending a position as a status message. displayRoutes
	 * lists every path in routeResponse. Picking one calls displayRouteMap for the chosen path, which
	 * clears the previous route, draws the line and builds the instruction arrays, and then
	 * displayAltRoute draws each other path in grey. The routing methods share currentLat/currentLon,
	 * wayPoints and the progress dialog pdialog, which both display methods cancel. xmppInit connects
	 * in the background, and the connection it hands to setConnection is later used by the send and
	 * join calls.
	 */

	/**
	 * Set to true just before the background connect starts, so a second call to xmppInit does not
	 * start a second attempt.
	 */
	boolean xmppConnecting = false;

	/**
	 * The first instruction of the route most recently shown by displayRouteMap.
	 */
	Instruction currentInstruction = null;
	/**
	 * Coordinates are kept as strings: displayRouteMap parses them with Double.parseDouble for the
	 * start bearing, and the location request dialog copies them into its fields, so they must
	 * stay valid decimal numbers.
	 */
	String currentLon = "32.582624";
	/**
	 * The coordinates most recently sent from the location request dialog's Go button.
	 */
	String statusLat = "", statusLon = "";
	/**
	 * Only the last entry is read here: it is appended to each displayed path, so the list must be
	 * non-empty before a route is drawn.
	 */
	ArrayList<GHPoint> wayPoints = null;
	/**
	 * Total length of the chosen route in kilometres, for example a 2500 m path gives 2.5.
	 */
	double distTot = 0;

	/**
	 * insHeading, insCaption, insIcon and insIconBlue are parallel arrays with one slot per entry
	 * of insList, rebuilt for each route.
	 */
	InstructionList insList = null;
	/**
	 * Played when an address or a group invitation arrives; it stays null on a device without a
	 * default notification sound, so each play checks it.
	 */
	Ringtone r = null;
	/**
	 * sendpos and lastRoadPoint are reset to true and 0 each time a new route is displayed.
	 */
	boolean sendpos = true;

	/**
	 * Rings, then asks whether to keep the received place; on yes it is stored through
	 * utils.favAdd, which takes the longitude before the latitude.
	 */
	public void msgAddress(final String lat, final String lon, String phone,
			final String name, final String sender) {

		if (r != null) r.play();
		new AlertDialog.Builder(NavigationActivity.this)
				.setTitle("Address Received")
				.setMessage("You have received an address (" + name
						+ ") from " + sender + ". Do you want to save it?")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								utils.favAdd("add", 0, lon, lat, name);

							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Wraps the jid and type in a new array and adds it, creating the list on the first call.
	 */
	public void addToShareLocationWithList(String jid, String type) {
		String[] arr = { jid, type };
		if (shareLocationWith == null) {
			shareLocationWith = new ArrayList<String[]>();
			shareLocationWith.add(arr);
		} else {
			boolean listed = false;
			for (String[] s : shareLocationWith)
				listed = listed || Arrays.equals(s, arr);
			if (!listed) {
				shareLocationWith.add(arr);
			}
		}

	}

	/**
	 * Builds the dialog for sending a position to jid: the current coordinates are prefilled, the
	 * text field searches places as the user types, and the map, favourites and inbox buttons open
	 * the other pickers. Only name is shown, on the Go button.
	 */
	public void sendLocationRequest(String type, final String jid,
			final String name) {
		locationSearch = new Dialog(this);
		locationSearch.requestWindowFeature(Window.FEATURE_NO_TITLE);
		locationSearch.setContentView(R.layout.location_request);
		locationSearch.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		locationSearch.setCancelable(true);
		// Suggestions are reset each time the dialog is opened.
		suggest = new ArrayList<String>();

		navOrigin = (AutoCompleteTextView) locationSearch
				.findViewById(R.id.nav_origin);

		originLoading = (ProgressBar) locationSearch
				.findViewById(R.id.origin_progress);

		msg_lon = (EditText) locationSearch.findViewById(R.id.msg_lon);
		msg_lat = (EditText) locationSearch.findViewById(R.id.msg_lat);
		// Prefilled so pressing Go without editing sends the current position.
		msg_lat.setText(currentLat);
		msg_lon.setText(currentLon);

		this.navOrigin.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every change to the text shows the spinner and starts a new search for the
				// "origin" field.
				String newText = s.toString();
				originLoading.setVisibility(ProgressBar.VISIBLE);
				placeSearchAutoComplete(newText, "origin");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// On Selecting a Place
		this.navOrigin.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {

				// get the selected dropdown list value

				setPlace(places.get(position), "location_search");

				dbutils.insert(places.get(position)[2],
						places.get(position)[1], places.get(position)[0]);

			}
		});

		final Button btnGo = (Button) locationSearch.findViewById(R.id.nav_go);

		btnGo.setText("send to: " + name);

		Button btnCancel = (Button) locationSearch
				.findViewById(R.id.nav_cancel);

		ImageButton btnOriginMap = (ImageButton) locationSearch
				.findViewById(R.id.nav_origin_map);
		ImageButton btnOriginInbox = (ImageButton) locationSearch
				.findViewById(R.id.nav_origin_inbox);
		ImageButton btnOriginFav = (ImageButton) locationSearch
				.findViewById(R.id.nav_origin_fav);

		navOrigin = (AutoCompleteTextView) locationSearch
				.findViewById(R.id.nav_origin);
		// Listeners are attached after show(); this still works because clicks arrive on this same
		// UI thread only after the method returns.
		locationSearch.show();

		btnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sent values are whatever the two fields hold, whether typed, prefilled or
				// set by a picker.
				statusLat = msg_lat.getText().toString();
				statusLon = msg_lon.getText().toString();

				// Sent as a "status" message of type "groupchat" to jid; the empty strings fill
				// the unused message fields.
				utils.sendMessage("status", msg_lat.getText().toString(),
						msg_lon.getText().toString(), "", "", "", jid,
						"groupchat", "", "", connection);
				locationSearch.dismiss();
				// Dismisses first, then refreshes the status list so it shows the newly sent
				// position.
				initStatusListView();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				locationSearch.dismiss();
			}
		});

		btnOriginMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMap(3);
			}
		});
		btnOriginFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFavList(3);
			}
		});
		btnOriginInbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInboxList(3);
			}
		});

	}

	/**
	 * Takes the group name from the part of reason after " - " and falls back to the room id, so
	 * "Join us - Hikers" gives "Hikers" and "Join us" gives the room. On yes, the room is joined
	 * in the background under the "device_description" preference as nickname, or the phone
	 * number while that is empty.
	 */
	public void mucInvitation(final String room, String reason,
			final String inviter) {
		String groupName = room;
		String[] arr = reason.split(" - ");
		if (arr.length > 1)
			groupName = arr[1];
		final String gname = groupName;
		if (r != null) r.play();
		new AlertDialog.Builder(NavigationActivity.this)
				.setTitle("Group Invitation")
				.setMessage(reason)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Runs on the thread pool so the join does not queue behind other
								// AsyncTasks on the default serial executor.
								new AsyncTask<Void, Void, MultiUserChat>() {

									@Override
									protected MultiUserChat doInBackground(
											Void... v) {

										String nickName = getPref("device_description");
										return xmppUtils.joinMUC(connection,
												nickName.length() > 0 ? nickName : getPref("phone"),
												room);

									}

									@Override
									protected void onPostExecute(
											MultiUserChat muc) {
										// onPostExecute runs on the UI thread, so the group is
										// stored and the contact groups reloaded only after the
										// join call returns.
										dbutils.insertGroup(gname, room,
												inviter);
										loadContactGroups();

									}

								}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Adds a green start pin and a plain end pin, skipping any marker that createMarker returns as
	 * null.
	 */
	private void routeStartEnd(LatLong start, LatLong end) {
		Layers layers = map.getLayerManager().getLayers();

		Marker mk = createMarker(start, R.drawable.greenpin);
		if (mk != null) {
			layers.add(mk);
		}
		mk = createMarker(end, R.drawable.pin);
		if (mk != null) {
			layers.add(mk);
		}

	}

	private void displaypoint(LatLong start) {
		Layers layers = map.getLayerManager().getLayers();
		Marker mk = createMarker(start, R.drawable.pin);
		if (mk != null) {
			layers.add(mk);
		}

	}

	/**
	 * Order matters here: resetRoute clears the previous route first, then the line, instruction
	 * texts, start and end markers, the position marker and the zoom are set. pdialog is cancelled
	 * at the end, so it must have been created before.
	 */
	private void displayRouteMap(PathWrapper response, boolean insPopup) {
		sendpos = true;
		lastRoadPoint = 0;
		resetRoute();

		geoPoints = new ArrayList<LatLong>();

		PointList tmp = response.getPoints();
		insList = response.getInstructions();
		// getDistance is in metres; dividing by 1000 gives kilometres.
		distTot = response.getDistance() / 1000;
		// Bottom bar
		totalDistance.setText(utils.distanceToString(response.getDistance()));
		distanceLeft.setText(utils.distanceToString(response.getDistance()));

		// Add last point to route
		response.getPoints().add(wayPoints.get(wayPoints.size() - 1));
		for (int i = 0; i < response.getPoints().getSize(); i++) {
			geoPoints.add(new LatLong(tmp.getLatitude(i), tmp.getLongitude(i)));
		}

		map.getLayerManager().getLayers().add(createPolyline(response));

		insHeading = new String[insList.getSize()];
		insCaption = new String[insList.getSize()];
		insIcon = new Drawable[insList.getSize()];
		insIconBlue = new Drawable[insList.getSize()];

		// The first instruction gets the green pin. The last gets the plain pin, and its text is
		// replaced with "Destination" / "You have arrived". Every other instruction gets a
		// direction icon chosen by its sign.
		for (int i = 0; i < insList.size(); i++) {

			insHeading[i] = utils.buildInstructions(insList.get(i).getSign() + "", insList.get(i).getName());
			insCaption[i] = utils.distanceToString(insList.get(i)
					.getDistance())
					+ " | Approx: "
					+ utils.timeToString(insList.get(i).getTime());

			if (i == 0) {
				insIcon[i] = getResources().getDrawable(R.drawable.greenpin);
				insIconBlue[i] = getResources()
						.getDrawable(R.drawable.greenpin);
			} else if (i == (insList.size() - 1)) {
				insIcon[i] = getResources().getDrawable(R.drawable.pin);
				insIconBlue[i] = getResources().getDrawable(R.drawable.pin);
				insHeading[i] = "Destination";
				insCaption[i] = "You have arrived";
			} else {
				insIcon[i] = getDirectionIcon(insList.get(i).getSign());
				insIconBlue[i] = getDirectionIconBlue(insList.get(i).getSign());
			}

		}
		currentInstruction = insList.get(0);
		// When the first maneuver is 200 m or less away and a second exists, both are announced
		// together, e.g. "X then Y", and the second one's icon is shown. Otherwise only the first
		// heading is spoken and set as the title.
		if (insList.get(0).getDistance() <= 200) {
			if (insList.size() > 1) {
				speakOut(utils.buildInstructions(insList.get(0)
						.getSign() + "", insList.get(0).getName())
						+ " then "
						+ utils.buildInstructions(
								insList.get(1).getSign() + "",
								insList.get(1).getName()));
				setTitle(utils.buildInstructions(insList.get(0)
						.getSign() + "", insList.get(0).getName())
						+ " then "
						+ utils.buildInstructions(
								insList.get(1).getSign() + "",
								insList.get(1).getName()));
				navImage.setImageDrawable(getDirectionIcon(insList.get(1)
						.getSign()));
			}
		} else {
			navTxtHeader.setText("");

			setTitle(insHeading[0]);
			speakOut(insHeading[0]);
		}
		// The header always ends up showing the distance of the first instruction, whichever
		// branch ran.
		navTxtHeader
				.setText((utils.distanceToString(insList.get(0).getDistance()))
						+ "");
		navTimeLeft.setText(utils.timeToString(response.getTime()) + "");

		routeStartEnd(geoPoints.get(0), geoPoints.get(geoPoints.size() - 1));

		// The heading defaults to 0 when the route has fewer than two points.
		float hdg = 0;
		if (geoPoints.size() > 1) {

			// bearing from the current position to the second route point
			Location loc1 = new Location("");
			loc1.setLatitude(Double.parseDouble(currentLat));
			loc1.setLongitude(Double.parseDouble(currentLon));

			Location loc2 = new Location("");
			loc2.setLatitude(geoPoints.get(1).latitude);
			loc2.setLongitude(geoPoints.get(1).longitude);

			hdg = loc1.bearingTo(loc2);

		}
		// bearingTo returns -180 to 180 degrees, so negative values are moved into 0 to 360, e.g.
		// -90 becomes 270.
		if (hdg < 0) {
			hdg = 360 + hdg;
		}
		displayLocation(currentLon, currentLat, "START HERE", "OKM", hdg,
				false, 0.0);
		// Zoom level 20 is set after the position marker is placed.
		map.getModel().mapViewPosition.setZoomLevel((byte) 20);
		if (insPopup)
			displayInstructions();
		pdialog.cancel();
	}

	/**
	 * Draws another path as a grey "#A4A4A4" line with its own start and end pins. It does not
	 * reset the layers, so it adds to whatever displayRouteMap already drew.
	 */
	private void displayAltRoute(PathWrapper response) {

		List<LatLong> gPoints;
		gPoints = new ArrayList<LatLong>();

		PointList tmp = response.getPoints();

		// Add last point to route
		response.getPoints().add(wayPoints.get(wayPoints.size() - 1));

		for (int i = 0; i < response.getPoints().getSize(); i++) {
			gPoints.add(new LatLong(tmp.getLatitude(i), tmp.getLongitude(i)));
		}

		map.getLayerManager().getLayers()
				.add(createPolyline(response, "#A4A4A4"));

		routeStartEnd(gPoints.get(0), gPoints.get(gPoints.size() - 1));
	}

	/**
	 * Maps a GraphHopper instruction sign to an icon; any sign without a case here keeps the
	 * preloaded ic_continue.
	 */
	public Drawable getDirectionIcon(int type) {
		Drawable icon = getResources().getDrawable(R.drawable.ic_continue);
		switch (type) {
		case Instruction.TURN_LEFT:
			icon = getResources().getDrawable(R.drawable.ic_turn_left);
			break;
		case Instruction.TURN_RIGHT:
			icon = getResources().getDrawable(R.drawable.ic_turn_right);
			break;
		case Instruction.TURN_SHARP_LEFT:
			icon = getResources().getDrawable(R.drawable.ic_sharp_left);
			break;
		case Instruction.TURN_SHARP_RIGHT:
			icon = getResources().getDrawable(R.drawable.ic_sharp_right);
			break;
		case Instruction.TURN_SLIGHT_LEFT:
			icon = getResources().getDrawable(R.drawable.ic_slight_left);
			break;
		case Instruction.TURN_SLIGHT_RIGHT:
			icon = getResources().getDrawable(R.drawable.ic_slight_right);
			break;
		case Instruction.CONTINUE_ON_STREET:
			icon = getResources().getDrawable(R.drawable.ic_continue);
			break;

		}

		return icon;
	}

	/**
	 * Blue variant for the instruction list, with ic_continue_blue for unmatched signs.
	 */
	public Drawable getDirectionIconBlue(int type) {

		Drawable iconBlue = getResources().getDrawable(
				R.drawable.ic_continue_blue);
		switch (type) {
		case Instruction.TURN_LEFT:
			iconBlue = getResources().getDrawable(R.drawable.ic_turn_left_blue);
			break;
		case Instruction.TURN_RIGHT:
			iconBlue = getResources()
					.getDrawable(R.drawable.ic_turn_right_blue);
			break;
		case Instruction.TURN_SHARP_LEFT:
			iconBlue = getResources()
					.getDrawable(R.drawable.ic_sharp_left_blue);
			break;
		case Instruction.TURN_SHARP_RIGHT:
			iconBlue = getResources().getDrawable(
					R.drawable.ic_sharp_right_blue);
			break;
		case Instruction.TURN_SLIGHT_LEFT:
			iconBlue = getResources().getDrawable(
					R.drawable.ic_slight_left_blue);
			break;
		case Instruction.TURN_SLIGHT_RIGHT:
			iconBlue = getResources().getDrawable(
					R.drawable.ic_slight_right_blue);
			break;
		case Instruction.CONTINUE_ON_STREET:
			iconBlue = getResources().getDrawable(R.drawable.ic_continue_blue);
			break;

		}
		return iconBlue;
	}

	/**
	 * Connects off the UI thread. A failure is shown to the user through logUser on the UI thread
	 * and leaves conn null, so onPostExecute only logs an error instead of calling setConnection.
	 */
	public void xmppInit(final String username, final String password) {

		if (xmppConnecting == false) {
			android.util.Log.e("XMPP", "ATTEMPTING TO CONNECT");
			xmppConnecting = true;
			new AsyncTask<Void, Void, XMPPConnection>() {

				@Override
				protected XMPPConnection doInBackground(Void... v) {
					XMPPConnection conn = null;
					try {
						conn = connect(username, password);
					} catch (Exception e) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								logUser(e.toString());

							}
						});

					}
					return conn;

				}

				@Override
				protected void onPostExecute(XMPPConnection conn) {
					if (conn != null)
						setConnection(conn);
					else {
						xmppConnecting = false;
						android.util.Log.e("ERROR", "NULL Response!");
					}
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

	}

	/**
	 * Lists every instruction using the blue icons; tapping a row or "Okay" only closes the list,
	 * and any exception is logged instead of thrown.
	 */
	public void displayInstructions() {
		try {
			// custom dialog
			placeList = new Dialog(NavigationActivity.this);
			placeList.setContentView(R.layout.place_list);
			placeList.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);

			InstructionArrayAdapter adpt = new InstructionArrayAdapter(this,
					insHeading, insCaption, insIconBlue);
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
					.setAdapter(adpt, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setTitle("Route details").setCancelable(true);

			dialog.show();
		} catch (Exception e1) {
			android.util.Log.e("ERROR", e1.getMessage());

		}

	}

	/**
	 * Builds one row per path: the heading is "time [distance]" and the caption joins the path's
	 * descriptions, e.g. ["Main St", "Kira Rd"] gives "Via  Main St and Kira Rd", with the double
	 * space coming from "Via " plus " Main St".
	 */
	public void displayRoutes() {
		try {
			if (routeResponse != null) {
				// custom dialog
				placeList = new Dialog(NavigationActivity.this);
				placeList.setContentView(R.layout.place_list);

				String[] rHead = new String[routeResponse.getAll().size()];
				String[] rCaption = new String[routeResponse.getAll().size()];
				Drawable[] rIcon = new Drawable[routeResponse.getAll().size()];

				int i = 0;
				for (PathWrapper p : routeResponse.getAll()) {
					String desc = "";
					rHead[i] = utils.timeToString(p.getTime()) + "  ["
							+ utils.distanceToString(p.getDistance()) + "]";

					rCaption[i] = "Via ";

					for (int k = 0; k < p.getDescription().size(); k++) {

						if (k == 0)
							desc += " " + p.getDescription().get(k);
						else
							desc += " and " + p.getDescription().get(k);

					}

					rCaption[i] += desc;
					rIcon[i] = getResources().getDrawable(R.drawable.list);
					i++;
				}

				placeList.getWindow().setLayout(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);

				InstructionArrayAdapter adpt = new InstructionArrayAdapter(this,
						rHead, rCaption, rIcon);
				AlertDialog.Builder dialog = new AlertDialog.Builder(this)
						.setAdapter(adpt, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// The chosen path is drawn first because displayRouteMap clears
								// the old route; drawing the alternatives afterwards keeps them on
								// the map.
								displayRouteMap(
										routeResponse.getAll().get(which), true);

								for (int c = 0; c < routeResponse.getAll()
										.size(); c++) {
									if (c != which) {
										displayAltRoute(routeResponse.getAll()
												.get(c));
									}
								}

							}
						}).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).setTitle("Choose a route").setCancelable(true);

				dialog.show();
			} else {
				logUser("There are no routes");

			}
		} catch (Exception e1) {
			e1.printStackTrace();
			android.util.Log.e("ERROR", e1.getMessage());

		}

		// Runs whether or not routes existed or an exception was caught, so the progress dialog
		// never stays open after this call.
		pdialog.cancel();
	}

	/*
	 * Plans routes with GraphHopper on background AsyncTasks and shows the results on a mapsforge
	 * MapView. It also runs two 10-second timers (adverts and XMPP login), fetches traffic and
	 * incident data to draw, and stores incidents as negative-id nodes in a spatial database. All
	 * routing methods share hopper, pdialog, routeResponse and the progress fields, and each resets
	 * routeStarted before it starts. hopper, pdialog, map and utils are only read here, so they must
	 * be set before any of these methods run. Background work only builds and sends requests; results
	 * are handled in onPostExecute on the UI thread.
	 */

	/**
	 * Every routing method checks this for null and only logs when it is missing, so no request is
	 * made until it is loaded.
	 */
	private GraphHopper hopper;
	/**
	 * Set only on a successful response, so a failed search leaves the previous route in place.
	 */
	private GHResponse routeResponse;
	/**
	 * Origin of the last coordinate-based calcPath call.
	 */
	double startLat,startLon;
	
	/**
	 * Searches for a route between two coordinates. If GraphHopper returns alternatives they go to
	 * displayRoutes; otherwise the best path goes to displayRouteMap with insPopup.
	 */
	public void calcPath(final double fromLat, final double fromLon, final double toLat, final double toLon,final boolean insPopup) {
		if (hopper == null) {
			Log.e("Error","Hopper is null");
		} else {
			routeStarted=false;	
			// Posted to the UI thread so that callers on other threads can still show the dialog.
			runOnUiThread(new Runnable() {
				    public void run() {
				        pdialog.setMessage("Loading..");
				        pdialog.show();
				    }
				});
		    	
			// Stored before the search runs, so these hold the requested endpoints even when the
			// search fails.
			destinationLat=Double.toString(toLat);
			destinationLon=Double.toString(toLon);
			originLat=Double.toString(fromLat);
			originLon=Double.toString(fromLon);
			startLat=fromLat;startLon=fromLon;
		    new AsyncTask<Void, Void, GHResponse>() {
				float time;
				protected GHResponse doInBackground(Void... v) {
					StopWatch sw = new StopWatch().start();
					GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon).setAlgorithm
							    ("dijkstrabi");
					
					req.getHints().put("instructions", "true");
					req.getHints().put("alternative_route.max_share_factor", 30d);
					req.getHints().put("alternative_route.max_paths", 3);								 
					GHResponse resp = hopper.route(req);
					
					time = sw.stop().getSeconds();
					
					return resp;
				}

				protected void onPostExecute(GHResponse resp) {
					if (resp != null) {
						if (!resp.hasErrors()) {
							try {
								routeResponse=resp;
								// routeResponse is assigned before either display call, so code
								// reached from them sees this response.
								if( resp.hasAlternatives()){
									displayRoutes();
								}
								else{
									logUser("Found only one route");
									displayRouteMap(resp.getBest(),insPopup);
								}
								
								
							} catch (Exception e) { e.printStackTrace(); }
						} else {
							pdialog.cancel();
							logUser("There is no route to the desired destination.");
							Log.d("Route", "Error:" + resp.getErrors());
						}
					} else {
						Log.e("ERROR", "NULL Response!");
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Same search with no dialog and no alternative-route hints. The response and the caller's
	 * position go straight to updatePOIList.
	 */
	public void calcPOIPath(final double fromLat, final double fromLon, final double toLat, final double toLon, final int position) {
		if (hopper == null) {
			Log.e("Error","Hopper is null");
		} else {
			routeStarted=false;	
		    new AsyncTask<Void, Void, GHResponse>() {
				float time;
				protected GHResponse doInBackground(Void... v) {
					StopWatch sw = new StopWatch().start();
					GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon).setAlgorithm
							    ("dijkstrabi");
					
					req.getHints().put("instructions", "true");									 
					GHResponse resp = hopper.route(req);
					
					time = sw.stop().getSeconds();
					
					return resp;
				}

				protected void onPostExecute(GHResponse resp) {
					if (resp != null) {
						if (!resp.hasErrors()) {
							try {
								updatePOIList(resp,position);
								
								
							} catch (Exception e) { e.printStackTrace(); }
						} else {
							Log.d("Route", "Error:" + resp.getErrors());
						}
					} else {
						Log.e("ERROR", "NULL Response!");
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	/**
	 * Measures the road distance from the current position to lat/lon and replies to jid through
	 * utils.sendMessage with the given type and the current coordinates.
	 */
	public void calcDistanceFrom(final String jid,final String type,final String lat,final String lon) {
		if (hopper == null) {
			Log.e("Error","Hopper is null");
		} else {
			routeStarted=false;
		    new AsyncTask<Void, Void, GHResponse>() {
					protected GHResponse doInBackground(Void... v) {
						GHRequest req = new GHRequest(Double.parseDouble(currentLat),Double.parseDouble(currentLon), Double.parseDouble(lat),Double.parseDouble(lon)).setAlgorithm
								    ("dijkstrabi");
						
						req.getHints().put("instructions", "true");
						req.getHints().put("pass_through",true);
						req.getHints().put("alternative_route.max_share_factor", 30d);
						req.getHints().put("alternative_route.max_paths", 3);		
						return hopper.route(req);
					}

				protected void onPostExecute(GHResponse resp) {
					if (resp != null) {
						if (!resp.hasErrors()) {
							// distance in km, truncated to one decimal
							float dist=(int)(resp.getBest().getDistance()/100.0)/10.0f;
						    // Example: 12345 m / 100 = 123.45, cast to 123, / 10 = 12.3, so the
						    // message reads "DISTANCE:12.3KM STATUS:Available".
						    utils.sendMessage("location",currentLat,currentLon, "Current address", "", "DISTANCE:"+dist+"KM STATUS:"+statusMsg, jid, type, "","", connection);
						} else {
							Log.d("Route", "Error:" + resp.getErrors());
						}
					} else {
						Log.e("ERROR", "NULL Response!");
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Multi-stop route in which heading constrains only the first point. wayPts must hold at least
	 * one point, or get(0) throws on the background thread.
	 */
	public void calcPath(final ArrayList<GHPoint> wayPts,final boolean insPopup, final Double heading) {
		if (hopper == null) {
			Log.e("Error","Hopper is null");
		} else {
			routeStarted=false;
			runOnUiThread(new Runnable() {
			    public void run() {
			        pdialog.setMessage("Loading..");
			        pdialog.show();
			    }
			});
			// A new route starts with no recorded off-course events.
			offCourseCount=0;
		    new AsyncTask<Void, Void, GHResponse>() {

				protected GHResponse doInBackground(Void... v) {
					GHRequest req = new GHRequest();
					req.addPoint(wayPts.get(0),heading);
					for(int i=1;i<wayPts.size();i++){
						req.addPoint(wayPts.get(i));
					}
					req.setAlgorithm("dijkstrabi");
					req.getHints().put("instructions", "true");
					req.getHints().put("pass_through",true);
					req.getHints().put("alternative_route.max_share_factor", 30d);
					req.getHints().put("alternative_route.max_paths", 3);		
					return hopper.route(req);
				}

				protected void onPostExecute(GHResponse resp) {
					if (resp != null) {
						if (!resp.hasErrors()) {
							try {
								currentInstructionId=0;
								routeResponse=resp;
								if( resp.hasAlternatives()){	
									displayRoutes();
								}
								else{
									logUser("Found only one route");
									displayRouteMap(resp.getBest(),insPopup);
								}
								
								
							} catch (Exception e) { e.printStackTrace(); }
						} else {
							// As in the other overloads, an error here closes the dialog and tells
							// the user.
							pdialog.cancel();
							logUser("There is no route to the desired destination.");
							Log.d("Route", "Error:" + resp.getErrors());
						}
					} else {
						Log.e("ERROR", "NULL Response!");
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Multi-stop car route using the fastest weighting. Between just two points it uses the
	 * alternativeRoute algorithm, which asks for at most two paths; GraphHopper takes no stops in
	 * between with alternatives.
	 */
	public void calcPath(final ArrayList<GHPoint> wayPts,final boolean insPopup) {
		if (hopper == null) {
			Log.e("Error","Hopper is null");
		} else {
			routeStarted=false;
			runOnUiThread(new Runnable() {
			    public void run() {
			        pdialog.setMessage("Loading..");
			        pdialog.show();
			    }
			});
			offCourseCount=0;
		    new AsyncTask<Void, Void, GHResponse>() {

				protected GHResponse doInBackground(Void... v) {
					GHRequest req = new GHRequest(wayPts).setAlgorithm
							    (wayPts.size() > 2 ? "dijkstrabi" : "alternativeRoute").setVehicle("car").setWeighting("fastest");
					req.getHints().put("instructions", "true");
					req.getHints().put("pass_through",true);
					req.getHints().put("alternative_route.max_paths", 2);
			    	req.getHints().put("alternative_route.min_plateau_factor", "0.1");
					return hopper.route(req);
				}

				protected void onPostExecute(GHResponse resp) {
					if (resp != null) {
						if (!resp.hasErrors()) {
							try {
								// The instruction index is reset only on success, so a failed
								// search keeps the old progress.
								currentInstructionId=0;
								routeResponse=resp;
								if( resp.hasAlternatives()){
									logUser("Found multiple routes");	
									displayRoutes();
								}
								else{
									logUser("Found only one route");
									displayRouteMap(resp.getBest(),insPopup);
								}
								
								
							} catch (Exception e) { e.printStackTrace(); }
						} else {
							pdialog.cancel();
							logUser("There is no route to the desired destination.");
							Log.d("Route", "Error:" + resp.getErrors());
						}
					} else {
						Log.e("ERROR", "NULL Response!");
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * The task runs at once and then every 10 seconds; each tick posts displayAdvert to
	 * advertTimerHandler.
	 */
	public void startAdvertTimer() {
	    //set a new Timer
		advertTimer = new Timer();
	    //initialize the TimerTask's job
		initializeAdvertTimerTask();
	    //schedule the timer, the TimerTask runs right away and then every 10000ms
		advertTimer.schedule(advertTimerTask, 0, 10000);
	}

	/**
	 * A new TimerTask is built each time because Java does not allow a TimerTask to be scheduled
	 * more than once.
	 */
	public void initializeAdvertTimerTask() {
		advertTimerTask = new TimerTask() {
			public void run() {
				advertTimerHandler.post(new Runnable() {
					public void run() {
						displayAdvert();
					}
				});
			}
		};
	}
	
	/**
	 * Cancelling stops future ticks, but runnables already posted to the handler still run.
	 * Nulling the field lets startAdvertTimer build a new Timer.
	 */
	public void stopAdverttimertask() {
		//stop the timer, if it's not already null
		if (advertTimer != null) {
			advertTimer.cancel();
			advertTimer = null;
		}
	}
	
	public void startXMPPTimer() {
	    //set a new Timer
		xmppTimer = new Timer();
	    //initialize the TimerTask's job
		initializeTimerTask();
	    //schedule the timer, the TimerTask runs right away and then every 10000ms
		xmppTimer.schedule(xmppTimerTask, 0, 10000);
	}

	/**
	 * Each tick reads the phone and password preferences again, so changed credentials take effect
	 * on the next call to xmppInit.
	 */
	public void initializeTimerTask() {
		xmppTimerTask = new TimerTask() {
			public void run() {
				xmppTimerHandler.post(new Runnable() {
					public void run() {
						String uname=xmppUserId(getPref("phone"));
						String pswd=getPref("account_password");
						xmppInit(uname,pswd);
					}
				});
			}
		};
	}
	
	public void stopXMPPtimertask() {
		if (xmppTimer != null) {
			xmppTimer.cancel();
			xmppTimer = null;
		}
	}
	
	/**
	 * Sends the weekday and time of day with the position. Example: Monday 09:05 sends wd "mon"
	 * and time "9:5", because minutes are not zero-padded.
	 */
	public void fetchTraffic(final String lat,final String lon){
		Calendar cal = Calendar.getInstance(); 
		final int minutes = cal.get(Calendar.MINUTE);  
		final int hour = cal.get(Calendar.HOUR_OF_DAY) ;
		final String time=hour+":"+minutes;
		final String wd = new SimpleDateFormat("EE", Locale.ENGLISH).format(cal.getTime().getTime());
		// This only changes the text; displayTraffic cancels the dialog when the result arrives.
		pdialog.setMessage("Loading traffic data..");
		new AsyncTask<Void, Void, String[]>(){
		   @Override
		   protected String[] doInBackground(Void... v) {
			   String[] res=null;
				try {
					// If this throws, res stays null. displayTraffic then fails on traffic[0]
					// inside its own try block and draws nothing.
					res=utils.getTraffic(lat,lon,wd.toLowerCase(),time);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			return res;
		   }
		   protected void onPostExecute(String []result) {
			 displayTraffic(result);
		   }

		 }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * traffic[0] is a JSON array of segments, each with a level and points given as lat/lon
	 * strings; each segment is drawn as a coloured polyline. Incidents in traffic[1] are processed
	 * only when traffic[0] is non-empty.
	 */
	public void displayTraffic(String []traffic){
		pdialog.cancel();
		try{
			if(traffic[0].length()>0){
				JSONArray jarray= new JSONArray(traffic[0]);
				for(int i=0;i<jarray.length();i++){
					JSONObject t_obj=jarray.getJSONObject(i);
					String level=t_obj.getString("level");
					// The value is discarded, but the key is still required: a missing key throws
					// and stops drawing the remaining segments.
					t_obj.getString("roadsegment");
					JSONArray arr=t_obj.getJSONArray("points");
					ArrayList<LatLong> gp=new ArrayList<LatLong>();
					for(int j=0;j<arr.length();j++){
						JSONObject point=arr.optJSONObject(j);
						String plat=point.getString("lat");
						String plon=point.getString("lon");
						gp.add(new LatLong(Double.parseDouble(plat),Double.parseDouble(plon)));
					}
					// level must be an integer string, or parseInt throws and the later segments
					// and incidents are skipped.
					map.getLayerManager().getLayers().add(createPolyline(gp,Integer.parseInt(level)));
				}
				incidentToOSM(traffic[1],true);
		}}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Adds a marker for each incident and inserts it as a node with its category/label tag. With
	 * delete set, it first removes ids -1 to -11999 so earlier incidents are not left behind.
	 */
	public void incidentToOSM(String json,boolean delete){
		
		if(delete){
			String q="DELETE FROM osm_node_tags where node_id < 0 AND node_id > -12000";
			utils.spDbQuery(q);
			q="DELETE FROM osm_nodes where node_id < 0 AND node_id > -12000";
			utils.spDbQuery(q);
		}
		// A parse or query failure ends the loop without notice; markers and rows already added
		// stay.
		try {
			  JSONArray rarray= new JSONArray(json);
			  // Ids count down from -100. Example: three incidents get -100, -101 and -102, all
			  // inside the range the delete removes.
			  int node_id=-100;
			  for(int i=0;i<rarray.length();i++){
					JSONObject t_obj=rarray.getJSONObject(i);
					String plat=t_obj.getString("lat");
					String plon=t_obj.getString("lon");
					String category=t_obj.getString("category");
					String label=t_obj.getString("label");
					LatLong gp=new LatLong(Double.parseDouble(plat),Double.parseDouble(plon));
					map.getLayerManager().getLayers().add(createMarker(gp,category,label));
					// WKT lists longitude before latitude; 4326 is the WGS84 SRID.
					String sql="INSERT INTO osm_nodes(node_id,Geometry,filtered) VALUES ("+node_id+",GeomFromText('POINT("+Double.parseDouble(plon)+" "+Double.parseDouble(plat)+")',4326),0)";
					utils.spDbQuery(sql);
					// Single quotes are doubled so that values such as "it's" become valid SQL
					// literals ('it''s').
					sql="INSERT INTO osm_node_tags(node_id,k,v,sub) VALUES ("+node_id+",'"+category.replace("'", "''")+"','"+label.replace("'", "''")+"',1)";
					utils.spDbQuery(sql);
					node_id--;
		  }
		} catch (Exception e) {}
	}

	/**
	 * Vertical offset = -h + h/4 with integer division. Example: h = 80 gives -80 + 20 = -60, so
	 * the bubble sits 60 px above the point.
	 */
	private Marker createMarker(LatLong p, String category, String txt) {
		  Bitmap bitmap = loadBitmapFromView(txt,category);
		  Marker marker = new Marker(p, bitmap, 0,  -bitmap.getHeight() + bitmap.getHeight() / 4);
		  return marker;
		}
	
	/**
	 * Renders the text as a bold sans-serif bubble 240 px wide at 16 sp, with extra bottom
	 * padding, and turns the view into a map bitmap.
	 */
	public Bitmap loadBitmapFromView(String txt,String category){
	    TextView bubbleView = new TextView(this);
	    bubbleView.setPadding(10, 5, 10, 20);
	    this.setBackground(bubbleView, this.getResources().getDrawable(R.drawable.bonuspack_bubble));
	    bubbleView.setGravity(Gravity.TOP);
	    bubbleView.setWidth(240);
	    bubbleView.setTextSize(16.0f);
	    
	    bubbleView.setTextColor(Color.parseColor("#32477F"));
	    bubbleView.setText(txt);
	    bubbleView.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
	    Bitmap bitmap = viewToBitmap(this,bubbleView);
	    return bitmap;
	}
	
	/**
	 * Icon centred on its point; a tap shows or hides the linked marker and returns true, so the
	 * tap goes no further.
	 */
	private Marker createMarker(LatLong p, int resource, final Marker marker) {
	    Drawable drawable = getResources().getDrawable(resource);
	    Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
	    Marker mk=new Marker(p, bitmap, 0, -bitmap.getHeight() / 2) {
	      @Override
	      public boolean onTap(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY,
	          org.mapsforge.core.model.Point tapXY) {
	        //toggle the visibility of the linked marker
	    	if(marker.isVisible()){
	          marker.setVisible(false);
	    	}
	    	else{
	    	  marker.setVisible(true);
	    	}
	        return true;
	      }
	    };
	    return mk;
	  }

	/**
	 * Picks the stroke colour from the traffic level: below 5 is #36DE23, 5–15 is #FE9000, 16–30
	 * is #FE3B00, and above 30 is #FF0000. Example: level 12 draws #FE9000. The stroke is 8 wide
	 * with mitred joins.
	 */
	private Polyline createPolyline(ArrayList<LatLong> gp,int level) {
	    Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
	    paintStroke.setStyle(Style.STROKE);
	    String strokeColor;
	    if(level<5){
	    	strokeColor="#36DE23";
	    }
	    else{
	      if(level>=5 && level <=15){
	    	strokeColor="#FE9000";
	      }
	      else{
	    	  if(level>15 && level <=30){
	    		  strokeColor="#FE3B00";
	    	  }
	    	  else{
	    		  strokeColor="#FF0000";
	    	  }
	      }
	    }
	    paintStroke.setColor(Color.parseColor(strokeColor));
	    paintStroke.setStrokeWidth(8);
	    paintStroke.setStrokeJoin(Join.MITER);
	    org.mapsforge.map.layer.overlay.Polyline line = new org.mapsforge.map.layer.overlay.Polyline(paintStroke, AndroidGraphicFactory.INSTANCE, true);
	    // Points are added to the line through this list rather than passed to the constructor.
	    List<LatLong> geoPoints = line.getLatLongs();
	    for (int i = 0; i < gp.size(); ++i) {
	      geoPoints.add(gp.get(i));
	    }
	    return line;
	}
}
