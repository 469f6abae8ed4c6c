/*
 * Shows an offline map read from a map file on external storage and follows a chosen tracked
 * device on it. onCreate builds the layout and loads the map. When the device setup state is
 * non-negative, it also fetches the device list through Utils and starts a Handler loop that asks
 * for the selected device's last location every 30 seconds and redraws its pin and text bubble.
 * Separately, a java.util.Timer sends this device's own position each minute while the "tracking"
 * preference is on. A preference listener reacts to account, device and tracking changes, and
 * onDestroy stops both loops.
 */
package ug.ramani.ramani;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class TrackingActivity extends Activity {
	
	
	MapView map;	
	TileCache tileCache;
	TileRendererLayer tileRendererLayer;
	private String mapFile;
	Drawable marker;
	
	/**
	 * loc_mk is the pin and loc_mk1 the text bubble; displayLocation removes and replaces both,
	 * and tapping the pin toggles the bubble's visibility.
	 */
	Marker loc_mk, loc_mk1;

	
	
	/**
	 * Delay between polls in mHandlerTask: 1000 * 30 = 30 000 ms.
	 */
	private static final int INTERVAL = 1000 * 30; //30 seconds
	
	
	//location service
	LocationManager locMgr = null;
	boolean sendpos = false;		

	
	boolean gpsenabled = false;
	boolean locationStatus = false;
	boolean getMyLocation = false;

	Utils utils;
	
	/**
	 * Built on the UI thread when the activity is constructed; LocationTimerTask posts through it
	 * to move each Timer tick off the Timer's own thread.
	 */
	Handler locTimerHandler = new Handler();
	
	
	ProgressDialog pdialog;
	
	/**
	 * currentDevice holds the id of the device being polled; while it is empty each poll does
	 * nothing.
	 */
	String currentDevice = "";
	String currentDeviceId = "";
	/**
	 * Start position of the map, parsed as doubles in loadMap; they must stay numeric strings or
	 * parseDouble throws.
	 */
	String currentLon = "32.582624";
	String currentLat = "0.312901";
		
	
	private String mapsFolder;
	RelativeLayout rl;
	
		
	
	@Override
   protected void onCreate(Bundle savedInstanceState) {
		
		// The listener is kept in a field because SharedPreferences does not hold a strong
		// reference to registered listeners.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);	
		prefs.registerOnSharedPreferenceChangeListener(listener);
		
		super.onCreate(savedInstanceState);
		// The graphic factory must exist before the MapView is created and before any drawable is
		// converted to a mapsforge bitmap.
		AndroidGraphicFactory.createInstance(this.getApplication());
		
		rl = new RelativeLayout(this);
		map = new MapView(this);
		rl.addView(map, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
		
		setContentView(rl);
		
		// currentArea is set by its field initializer, so it already holds its folder name here.
		loadMap(currentArea);
		

		locMgr = (LocationManager) this.getSystemService(LOCATION_SERVICE);	
		
		
		utils = new Utils(this);		
		pdialog = new ProgressDialog(this);
		
		
		// Device list loading and polling only start for a non-negative setup state; the dialog
		// shown here is cancelled in loadDeviceList's callback.
		if(utils.getDeviceSetupState() >= 0){
			
			pdialog.setCancelable(true);
			pdialog.setMessage("Loading device list...");
			pdialog.show();
			
			loadDeviceList();
			
			// The first poll runs at once; with currentDevice still empty it only schedules the
			// next one.
			startRepeatingTask();
		}

		
		if(utils.getBoolPref("tracking")){
			startPositionTimer();			
		}
		
		
		
		// Runs after loadMap so the button and label are added to rl after the map view and drawn
		// above it.
		devButton();
		
		
		routePoints = new ArrayList<LatLong>();

		
	}	
	
	public void devButton(){
		final ImageButton goto_location = new ImageButton(this);
		goto_location.setBackground(null);
		goto_location.setImageDrawable(getResources().getDrawable(R.drawable.navlist));
		goto_location.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  try{
					  // Exceptions are swallowed here.
					  displayDeviceList();
				  }catch(Exception ex){}
			    }
		});
		
			
		// Sizes and margins are raw pixels, so the button's physical size varies with screen
		// density.
		LayoutParams params = new LayoutParams(60, 60);
		params.rightMargin = 5;
		params.topMargin = 5;
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(goto_location, params);
		
		
		
		lbDevice = new TextView(this);
		lbDevice.setText("NO DEVICE");
		lbDevice.setGravity(Gravity.CENTER);
		lbDevice.setBackgroundColor(Color.parseColor("#419349"));
		lbDevice.setTextColor(Color.WHITE);
		lbDevice.setPadding(5, 5, 5, 5);
		
		
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 50);
		param2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param2.leftMargin = 5;
		param2.topMargin = 5;
		
			
		rl.addView(lbDevice, param2);
		
	}

	
	void loadMap(String areaFolder) {
			// The map file path is mapsFolder, then currentArea, then a fixed file name.
			mapsFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/vetmp/";
			this.map.setBuiltInZoomControls(true);
			this.map.setClickable(true);
			this.map.getMapScaleBar().setVisible(true);
			this.map.getMapZoomControls().setZoomLevelMin((byte) 0);
			this.map.getMapZoomControls().setZoomLevelMax((byte) 20);
	
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
	
			// The tile cache is sized from the screen diagonal in pixels so it can hold enough
			// tiles to cover the screen; for 1080 x 1920, hypot gives about 2202.
			int screenDiagonal = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {	
	            Point size = new Point();
	            display.getSize(size);
	            screenDiagonal = (int) Math.hypot(size.x, size.y);
	        } else {
	            screenDiagonal = (int) Math.hypot(display.getWidth(), display.getHeight());
	        }
	        
	        this.tileCache = AndroidUtil.createTileCache(this, getClass().getSimpleName(),
	                map.getModel().displayModel.getTileSize(), screenDiagonal, screenDiagonal,
	                map.getModel().frameBufferModel.getOverdrawFactor());
			File m = new File(mapsFolder + currentArea + "uganda.map");
			MapDataStore  mds = new MapFile(m);
	
			// Clears every layer, including any markers, before the new tile layer is added.
			this.map.getLayerManager().getLayers().clear();
			this.tileRendererLayer = new TileRendererLayer(this.tileCache,
					mds, this.map.getModel().mapViewPosition,
					AndroidGraphicFactory.INSTANCE) {
	
				// Returning true consumes long presses on the map.
				@Override
				public boolean onLongPress(LatLong tapLatLong,
						org.mapsforge.core.model.Point layerXY,
						org.mapsforge.core.model.Point tapXY) {
					return true;
				}
	
			};
	
			this.tileRendererLayer.setTextScale(1.5f);
	
			this.tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
			// This first centres on the map file's bounding box, then the next two lines move to
			// currentLat/currentLon at zoom 15.
			this.map.getModel().mapViewPosition
					.setMapPosition(new MapPosition(mds
							.boundingBox().getCenterPoint(), (byte) 15));
			this.map.getModel().mapViewPosition.setCenter(new LatLong(Double.parseDouble(currentLat), Double.parseDouble(currentLon)));
			this.map.getModel().mapViewPosition.setZoomLevel((byte) 15);
			this.map.getLayerManager().getLayers().add(this.tileRendererLayer);
		
	}
	
	
	
	
	
	@Override
	protected void onDestroy() {
		// Both loops must stop here; otherwise mHandlerTask keeps reposting itself and the Timer
		// thread keeps sending positions.
		stopRepeatingTask();
		stopPositionTimer();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tracking, menu);
	    return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {    	
        // Handle item selection
    	boolean res = false;
    	
        // Handled items return false and any other item returns true.
        switch (item.getItemId()) {            
        	case R.id.home:         		
        		startActivity(new Intent(this, NavigationActivity.class));         		
        		break;
        	case R.id.devices:
        		if(utils.getDeviceSetupState() >= 0){
            		displayDeviceList();          		
            	}             		
        		break;
        	default:
        		res = true;
            break;
        }
        return res;
    }
    
    public void loadDeviceList(){
    	utils.getDeviceList(new DoInFuture(){
            void onComplete(Object res){
            	pdialog.cancel();
            	try{           		
            		// The callback result is cast unchecked; a failure lands in the catch and is
            		// shown as a message.
            		devices = (List<NameValuePair>)res;
            		displayDeviceList();            		        		
            	}catch(Exception ex){
            		utils.displayMessage("Error", ex.getMessage());
            	}
            }
        });       
    }
    
    public void displayDeviceList(){
    	// Does nothing until the device list has loaded, because devices starts out null.
    	if(devices != null && !devices.isEmpty()){
    		final Dialog myDevDialog = new Dialog(this);
			myDevDialog.setContentView(R.layout.device_list);
			myDevDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
    		// Parallel arrays filled at the same index, names from each pair's value and ids from
    		// its name, so the click handler can pick both by the row index.
    		String[] devicenames = new String[devices.size()];
    		String[] deviceids = new String[devices.size()];
			int i = 0;
			for(NameValuePair device : devices){
				devicenames[i] = device.getValue();
				deviceids[i] = device.getName();
				i++;
			}
			
			DeviceArrayAdapter adpt = new DeviceArrayAdapter(this, devicenames);			
			
			new AlertDialog.Builder(this)
			.setAdapter(adpt, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	displayDeviceLocation(deviceids[which], devicenames[which]);  	
			    }
	        })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
	        	}
	        })
	        .setTitle("Choose a device")
			.setCancelable(false)
			.show();        
    	}
    }
    
    
    
    public void displayMessage(String title, String message) {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);		
		alertDialog.show();
	}


    
    public void initDevice(){   	
    	// This local dialog shadows the field, so the callback cancels only this one.
    	final ProgressDialog pdialog = new ProgressDialog(this);
		pdialog.setCancelable(true);
		pdialog.setMessage("Loading....");
		pdialog.show();
    	
		utils.createUpdateDevice(new DoInFuture(){
    		void onComplete(Object res){
    			pdialog.cancel();
    		}    		
    	});
    	
    }
    
    public String getPref(String key){
    	String pref = "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		return pref;
    }
    
    public void displayLog(String title, String message){
      	Log.e(title, message);
      }
    
    
    /**
     * An empty deviceId does nothing, which is what makes the repeating task idle until a device
     * is chosen. Note that currentDeviceId receives the display name. A device without positions
     * is reported once, when it is chosen, not on each poll.
     */
    public void displayDeviceLocation(String deviceId, final String name){
 	   if(deviceId.length() > 0){
 		   // True when the same device is refreshed again, as the repeating task does.
 		   final boolean polled = deviceId.equalsIgnoreCase(currentDevice);
 		   if(polled){
 			   
 		   }
 		   
 		   currentDevice = deviceId;
 		   currentDeviceId = name;
 		   
 		    try{
 		    	lbDevice.setText(name);
 		    }catch(Exception ex){}
 		   
 		   
 	   		utils.getLastLocation(deviceId, new DoInFuture(){
 	   		@Override
            void onComplete(Object res){        		
            	// The result is read by index: 0 lon, 1 lat, 2 title, 3 details, 4 speed, 5
            	// heading, 6 window title, so it needs at least seven entries.
            	String[] loc = (String[])res;
            	
            	setTitle(loc[6]);
            	
            	if( loc[0].length() > 0 && loc[1].length() > 0){
            		// displayLocation takes longitude first. For speed "40" and heading "90" the
            		// details end with "\nSpeed: 40KPH Heading: 90".
            		displayLocation(loc[0], loc[1], loc[2], loc[3] + "\nSpeed: " + loc[4] + "KPH Heading: " + loc[5], R.drawable.pin);
            	}else if(!polled){
            		displayMessage("Device Location", "There are no positions for the selected device");
            	}
            	
 	   		}
 	   		});
 	   }
    } 
    
    Handler mHandler = new Handler();
    
    /**
     * Reposts itself after each run, so one start keeps it going until removeCallbacks; each
     * further call to startRepeatingTask starts another chain.
     */
    Runnable mHandlerTask = new Runnable() {
         @Override 
         public void run() {            
           displayDeviceLocation(currentDevice, currentDeviceId);
           mHandler.postDelayed(mHandlerTask, INTERVAL);
         }
    }; 
    
     
	
    void startRepeatingTask() {
        mHandlerTask.run(); 
    }

    void stopRepeatingTask() {
        mHandler.removeCallbacks(mHandlerTask);
    }
 
   
    
	/**
	 * Coordinates are parsed first, so a non-numeric value throws before any marker is removed and
	 * the map stays as it was; exceptions are printed, not rethrown.
	 */
	public void displayLocation(final String lon, final String lat, final String title, final String details, final int drawable){
		try{
			
			double aLat = Double.parseDouble(lat);
		    double aLon = Double.parseDouble(lon);
			
			Layers layers = this.map.getLayerManager().getLayers();
			
			if(loc_mk != null){
				layers.remove(loc_mk);
				this.map.getLayerManager().redrawLayers();
			}
			
			if(loc_mk1 != null){
				layers.remove(loc_mk1);
				this.map.getLayerManager().redrawLayers();
			}
			
			
			LatLong startPoint = new LatLong(aLat, aLon);			
			this.map.getModel().mapViewPosition.animateTo(startPoint);

			
			// The bubble is built first so the pin's tap handler can reference it, and it is added
			// before the pin so the pin is drawn on top. Without a title, only a pin is added and
			// loc_mk1 still points to the marker already removed.
			if(title.length() > 0){
				loc_mk1 = createMarker(startPoint, title, details);
				loc_mk = createMarker(startPoint, drawable, loc_mk1);				
				
				layers.add(loc_mk1);	
			}else{
				loc_mk = createMarker(startPoint, drawable);				
			}
			
			layers.add(loc_mk);	
		    this.map.getModel().mapViewPosition.setZoomLevel((byte) 18);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	  
	  
	}
	
	private Marker createMarker(LatLong p,int resource) {
		
	    Drawable drawable = getResources().getDrawable(resource);
	    Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
	    // Markers are centred on their point, so shifting up by half the height puts the bitmap's
	    // bottom edge on the point; a 48-pixel image gets -24.
	    Marker mk = new Marker(p, bitmap, 0, -bitmap.getHeight() / 2);
	    
	    return mk;
	}

	private Marker createMarker(LatLong p,String category, String txt) {

		Bitmap bitmap = loadBitmapFromView(txt, category);
		// The bubble is raised by three quarters of its height. For example, h = 80 gives -60.
		Marker mk = new Marker(p, bitmap, 0, -bitmap.getHeight() + bitmap.getHeight() / 4);
		
		return mk;
	}
	
	public Bitmap loadBitmapFromView(String txt, String category) {
		TextView bubbleView = new TextView(this);
		
		bubbleView.setPadding(10, 5, 10, 20);
		setBackground(bubbleView, getResources().getDrawable(R.drawable.bonuspack_bubble));
	    bubbleView.setGravity(Gravity.TOP);
	    // A fixed width of 240 pixels makes longer text wrap onto more lines, which raises the
	    // bubble's height.
	    bubbleView.setWidth(240);
	    bubbleView.setTextSize(16);
	    
	    bubbleView.setTextColor(Color.parseColor("#32477F"));
		bubbleView.setText(txt);
		bubbleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

		Bitmap bitmap = viewToBitmap( this, bubbleView );
		return bitmap;

	}
	
	public Bitmap viewToBitmap(Context c, View view){
		// On a fresh view both measured sizes are 0, and a measure spec of 0 is UNSPECIFIED, so
		// the TextView sizes itself to its text, padding and fixed width.
		view.measure( View.MeasureSpec.getSize(view.getMeasuredWidth()),
	              View.MeasureSpec.getSize(view.getMeasuredHeight() ) );
		view.layout( 0, 0, view.getMeasuredWidth(), view.getMeasuredHeight() );
	    view.setDrawingCacheEnabled( true );
	    // A copy of the drawing cache is taken before the cache is disabled, because disabling it
	    // releases the cached bitmap.
	    Drawable myDrawable = new BitmapDrawable(c.getResources(), android.graphics.Bitmap.createBitmap(view.getDrawingCache()));
	    view.setDrawingCacheEnabled( false );

	    Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(myDrawable);
	    return bitmap;
	}
	
	public static void setBackground(View v, Drawable d){
	    // View.setBackground exists only from API 16; older releases use the deprecated setter.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	        v.setBackground(d);
	    else
	        v.setBackgroundDrawable(d);
	}
	
	private Marker createMarker(LatLong p, int resource, final Marker marker) {
		
	    Drawable drawable = getResources().getDrawable(resource);
	    Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
	   
	    // Returning true consumes the tap after toggling the bubble passed in.
	    Marker mk =  new Marker(p, bitmap, 0, -bitmap.getHeight() / 2){
	    	public boolean onTap(org.mapsforge.core.model.LatLong  point,org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {	    		
	    		if(marker.isVisible()){
	    			marker.setVisible(false);
	    		}else{
	    			marker.setVisible(true);
	    		}	    		
	            return true;
	        }
	    };
	    
	    return mk;
	}
	
	
	
	
	TextView lbDevice = null;
	
	ArrayList<LatLong> routePoints = null;
	
		
	/**
	 * Folder under mapsFolder that holds the map file; loadMap appends it directly, so it keeps
	 * its trailing slash.
	 */
	private String currentArea = "r1ds/";
	
	
	
	Timer positionTimer;
	LocationTimerTask positionTimerTask;
	
	
	List<NameValuePair> devices;
	
	
	
	
	
	private void startPositionTimer(){
		
		Log.e("TIMER START", "Start position time");
		
		positionTimer = new Timer();
		positionTimerTask = new LocationTimerTask();		
		
		try{

			// The first run is immediate, then one every 60 000 ms.
			positionTimer.schedule(positionTimerTask, 0, 60000);
			
		}catch(Exception ex){
			Log.e("TIMER START ERROR", ex.getMessage());
		}
		
	}
	
	/**
	 * A cancelled Timer cannot be scheduled again, so a restart creates a new Timer and task.
	 */
	private void restartPositionTimer(){
		stopPositionTimer();
		startPositionTimer();
	}
	
	private void stopPositionTimer(){
		Log.e("TIMER STOP", "Stop position time");
		
		try{
			positionTimerTask.cancel();
			positionTimer.cancel();
		
			// Cleared only after both cancels succeed.
			locationStatus = false;
			
			
		}catch(Exception ex){
			Log.e("TIMER STOP ERROR", ex.getMessage());
		}
		
		
	}
	
	
	
	public void resetRoute(){
		try{
			
			// Removes every layer, the map tiles as well as the markers.
			map.getLayerManager().getLayers().clear();
			
			
			
		}catch(Exception ex){
			
		}
		
	}
	
	/**
	 * Each tick sends this device's current place to the back end from the UI thread.
	 */
	class LocationTimerTask extends TimerTask {		
	    public void run() {
	    	locTimerHandler.post(new Runnable() {
	            public void run() {	            
	            	utils.savePosition(new DoInFuture() {
	            		void onComplete(Object res) {
	            		}
	            	});
	            }
	        });
	    }

	}
	
	
	// Settings
	private SharedPreferences prefs;
	
	
	
	/**
	 * Reacts to settings changes; onCreate registers it with prefs.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener =
    	    new SharedPreferences.OnSharedPreferenceChangeListener() {
    	    	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    	    		// Any change to the account or device description registers the device again
    	    		// through initDevice, showing its own progress dialog.
    	    		if (key.equals("account_password") || key.equals("account_id") || key.equals("device_description")){
    	    			initDevice();
    	    		}
    	    		
    	    		if(key.equals("track_device")){
    	    			// Shows the saved device's location, using the saved description as its
    	    			// label.
    	    			String curr_device = utils.getPref("track_device");
    	    			displayDeviceLocation(curr_device, utils.getPref("device_description"));
    	    			
    	    		}
    	    		
    	    		if (key.equals("tracking_interval")){
    	    			restartPositionTimer();
    	    		}
    	    		
    	    		if (key.equals("tracking")){
    	    			// Reads the new value from the preferences passed to the callback.
    	    			if(prefs.getBoolean("tracking", false)){
    	    				startPositionTimer();
    	    			}else{
    	    				stopPositionTimer();
    	    			}
    	    		}
    	    		
    	    	}
    	    };
}
