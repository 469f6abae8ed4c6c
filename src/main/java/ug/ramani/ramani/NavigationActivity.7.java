/*
 * Builds the navigation screen's overlay: control buttons, road-sign indicators, a rotating advert
 * banner and list dialogs for road incidents, shared positions and places, all added to the
 * RelativeLayout rl with pixel margins. Adverts flow from fetchAdverts on a background thread into
 * adResult, which fills adverts and starts a timer that repeatedly calls displayAdvert; the
 * banner's click then opens the link of the advert last shown. Incident rows are read from the
 * roadincidents table, shown in a dialog and pruned on the same pass once expired. Every list
 * dialog maps a tapped row index back to parallel arrays built in the same order.
 */
package ug.ramani.ramani;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NavigationActivity extends Activity {
	/**
	 * Map whose model position is animated when a received shared location is picked.
	 */
	MapView map;
	/**
	 * Reused per row in displayNotifications to hold the icon chosen for the current incident.
	 */
	Drawable marker;	
	TextView txtSpeedlimit, txtStreetName, txtHump, txtConstruction, txtCrossing, txtAccident, txtRoundabout, txtRoadclosed;
	ImageButton btnStatus, btnIns, btnAdvert, btnReroute, btnSharedMap;
	RelativeLayout rl;
	ArrayList<String[]> places;
	Dialog  placeList;	
	/**
	 * Heading passed to reCalRoute when the reroute button in navMenuButton is tapped; starts at
	 * 0.
	 */
	float devHeading=0;
	/**
	 * Key to {lat, lon, name} entries, as read by sharedLocationList and displaySharedLocation;
	 * null means nothing is listed.
	 */
	HashMap<String, String[]> receivedPositions =null;	
	InstructionArrayAdapter poiAdpt=null; 
	String[] poiCaptions = null;
	/**
	 * Must be non-null before displayNotifications or sharedLocationList build a list, since both
	 * cancel it.
	 */
	ProgressDialog pdialog;
	/**
	 * True from the start of fetchAdverts until adResult finishes parsing; while set,
	 * displayAdvert treats the list as empty.
	 */
	boolean fetchingAds = false;
	int adpages=0;
	/**
	 * Each entry is {Base64 image, link}, filled from the "html" and "link" fields in adResult.
	 */
	ArrayList<String[]> adverts = null;
	/**
	 * Index of the next advert to show; after a display it is one past the advert on screen.
	 */
	int currentAdvertposition = 0;
	DbUtils dbutils;
	Utils utils;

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
			protected void onPostExecute(String sgt){	
				// Runs on the UI thread, so adResult may touch views and fields directly.
				adResult(sgt);
			}

		};
		// Uses the thread pool so the fetch does not wait behind other AsyncTasks on the default
		// serial executor.
		as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Parses the fetched JSON array of advert objects; an empty array keeps the previous list, a
	 * non-empty one replaces it. The timer starts in both cases, and a JSONException skips it but
	 * still clears fetchingAds.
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
		}catch(JSONException e){}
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
	
	ImageButton btnMode=null;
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
		placeList.getWindow().setLayout((int)LayoutParams.FILL_PARENT, (int)LayoutParams.WRAP_CONTENT);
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
		placeList.getWindow().setLayout((int)LayoutParams.FILL_PARENT, (int)LayoutParams.WRAP_CONTENT);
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
		placeList.getWindow().setLayout((int)LayoutParams.FILL_PARENT, (int)LayoutParams.WRAP_CONTENT);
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

}
