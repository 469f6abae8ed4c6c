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
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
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
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.View;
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EdgeFilter;
import com.graphhopper.storage.index.LocationIndex;
import com.graphhopper.storage.index.QueryResult;
import com.graphhopper.util.EdgeIteratorState;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.shapes.GHPoint;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import org.jivesoftware.smack.XMPPConnection;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NavigationActivity extends Activity {

	private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
	private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	private static final int PICK_Camera_IMAGE = 2;
	private static final int PICK_IMAGE = 1;
	private static final int PICK_VIDEO = 11;

	protected static final int REQUEST_OK = 1;
	boolean displaySign = false;
	/**
	 * Full wake lock taken in onCreate and held with no timeout, so screen and CPU stay on while
	 * the activity runs.
	 */
	PowerManager.WakeLock wl;
	/**
	 * Assigned in onCreate and used there to register onLocationChange for GPS updates.
	 */
	LocationManager locMgr = null;

	MapView m;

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
	BluetoothConnector connThread;
	private XMPPConnection connection;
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
	ArrayList<LatLong> geoPoints;
	private GraphHopper hopper;
	Uri imageUri;
	String[] insCaption;
	String[] insHeading;
	Drawable[] insIcon;
	Drawable[] insIconBlue;
	TextView lbThen;
	Marker loc_mk;
	Marker loc_mk1;
	Dialog locationSearch;
	ListView lvContacts;
	MapView map;
	private String mapsFolder;
	Drawable marker;
	private ListView mlvTextMatches;
	private Spinner msTextMatches;
	EditText msg_lat;
	EditText msg_lon;
	private Menu myMenu;
	AutoCompleteTextView navDest;
	ImageView navImage;
	Dialog navMenu;
	AutoCompleteTextView navOrigin;
	ArrayList<String> navPlaceNames;
	Dialog navSearch;
	TextView navSpeed;
	TextView navTimeLeft;
	TextView navTxtHeader;
	Timer notificationTimer;
	TimerTask notificationTimerTask;
	ArrayList<String[]> orig;
	public ProgressBar originLoading;
	ProgressDialog pdialog;
	Dialog placeList;
	ArrayList<String[]> places;
	Timer positionTimer;
	RelativeLayout rl;
	Button roadBtn;
	int[] roadInsArray;
	ArrayList<String[]> rosterGroups;
	RotateView rotateView;
	private GHResponse routeResponse;
	double startLat;
	double startLon;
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
	boolean sendpos = true;
	boolean moveMap = true;
	boolean playSound = true;
	boolean ttsEnable = false;
	boolean gpsenabled = false;
	boolean locationStatus = false;
	boolean getMyLocation = false;
	boolean xmppConnecting = false;
	boolean showInitNavSearch = true;
	Handler xmppTimerHandler = new Handler();
	boolean status = true;
	boolean firstInstruction = false;
	boolean secondInstruction = false;
	boolean destInstruction = false;
	boolean destInstruction1 = false;
	int positionCount = 0;
	int positionCount1 = 0;
	int positionCount2 = 0;
	boolean continueAfterSearch = false;
	String statusMsg = "Available";
	float devHeading = 0.0F;
	int offCourseCount = 0;
	float rHeading = 0.0F;
	int currentInstructionId = 0;
	Instruction currentInstruction = null;
	Instruction nextInstruction = null;
	String originLon = "";
	String originLat = "";
	String destinationLon = "";
	String destinationLat = "";
	/**
	 * Stored as strings with longitude first; onCreate overwrites both with the "current" place
	 * from utils before any use shown here.
	 */
	String currentLon = "32.582624";
	String currentLat = "0.312901";
	String statusLat = "";
	String statusLon = "";
	/**
	 * Volatile, so a write from a background thread is seen at once by the UI thread.
	 */
	private volatile boolean prepareInProgress = true;
	/**
	 * Has the same "r1" prefix as the "r1ds/" map folder that onCreate loads.
	 */
	private String currentArea = "r1";
	ArrayAdapter navPlaceAdpt = null;
	ArrayAdapter contactGroupAdpt = null;
	boolean postingData = false;
	/**
	 * routePoints, wayPoints and routePointNames start with the current location at index 0 and
	 * the destination is appended after it, so a given index refers to the same stop in each list.
	 */
	List<GHPoint> routePoints = null;
	ArrayList<GHPoint> wayPoints = null;
	List<String> routePointNames = null;
	ArrayList<String[]> poiResults = null;
	ArrayList<String[]> shareLocationWith = null;
	ArrayList<String[]> receiveLocationFrom = null;
	ArrayList<String[]> cResults = null;
	HashMap<String, String[]> receivedPositions = null;
	HashMap<String, Marker> sharedMarkers = null;
	String poiTag = null;
	GHResponse[] poiGHResponse = null;
	InstructionArrayAdapter poiAdpt = null;
	String[] poiCaptions = null;
	String[] cPhones = null;
	String[] cNames = null;
	boolean roadSignInProgress = false;
	private ArrayList<String> messages = new ArrayList<String>();
	private Handler mHandler = new Handler();
	String[] sTitles = null;
	String[] sDetails = null;
	String[] sPhoto = null;
	double distMoved = 0.0;
	double distTot = 0.0;
	double insDistLeft = 0.0;
	boolean userCurrentLocation = true;
	boolean routeStarted = false;
	InstructionList insList = null;
	boolean fetchingAds = false;
	int adpages = 0;
	ArrayList<String[]> adverts = null;
	int start = 1;
	int limit = 10;
	int currentAdvertposition = 0;
	ImageButton btnMode = null;
	int lastRoadPoint = 0;
	int lastInstruction = 0;
	Ringtone r = null;
	String roadName = "";
	boolean mapRoad = false;
	Button btnRoad = null;
	Location prevLoc = null;
	boolean isImage = true;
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
			} else {
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action);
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

		Color color = new Color();
		setTitleColor(Color.parseColor("#2F426B"));

		getActionBar().setIcon(getResources().getDrawable(R.drawable.car));

		ActionBar bar = this.getActionBar();

		bar.setBackgroundDrawable(new ColorDrawable(
				Color.parseColor("#2F426B")));

		startXMPPTimer();

		// utils receives whatever connection holds right now; assigning connection later does not
		// change the reference passed here.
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
		if (Build.VERSION.SDK_INT >= 11)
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
		String name = edge.getName();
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
		String name = edge.getName();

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

			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[0]);
		}
	}

}
