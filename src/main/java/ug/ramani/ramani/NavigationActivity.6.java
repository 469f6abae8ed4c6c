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
package ug.ramani.ramani;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NavigationActivity extends Activity{
	/**
	 * The rest of this class uses it through getModel().mapViewPosition and getLayerManager() to
	 * recenter, zoom and add pins.
	 */
	MapView m;
	Utils utils;
	LocationManager locMgr = null;
	/**
	 * True while GPS updates are requested; startStopClick flips it and swaps the start/stop icon
	 * to match.
	 */
	boolean sendpos = true;
	/**
	 * Shared progress dialog, reused by uploadPhoto and placeSearch; it must already exist before
	 * either is called.
	 */
	ProgressDialog pdialog;
	boolean continueAfterSearch = false;
	public List<String> suggest;
	/**
	 * Compared with equalsIgnoreCase in toggleStatus, so the capitalised starting value still
	 * counts as "available".
	 */
	String statusMsg = "Available";
	RelativeLayout rl;
	/**
	 * Default search origin passed to offlineSearch as longitude and latitude strings until
	 * something else overwrites them.
	 */
	String currentLon = "32.582624";
	String currentLat = "0.312901";
	/**
	 * Volatile because it may be written off the UI thread; navInfoBox reads it to pick the window
	 * title.
	 */
	private volatile boolean prepareInProgress = true;
	ImageButton btnAdvert;
	/**
	 * Last autocomplete results; each row holds longitude at index 0, latitude at 1 and display
	 * name at 2.
	 */
	ArrayList<String[]> places;
	/**
	 * One placeholder caption per result row, rebuilt on each pick-list display so its length
	 * matches the list.
	 */
	String[] poiCaptions = null;
	int start = 1;
	AutoCompleteTextView navOrigin,navDest;
	public ArrayAdapter<String> aAdapter;
	public ProgressBar originLoading;
	ImageButton btnMode = null,btnStatus;
	Drawable marker;
	Dialog placeList;
	RotateView rotateView;
	TextView txtStreetName,navTxtHeader,navTimeLeft,distanceLeft,navSpeed,totalDistance;
	ImageView navImage;
	DigitalClock currTime;
	Uri imageUri;
	/**
	 * Set to true by both photo sources before they launch their pick or capture.
	 */
	boolean isImage = true;
	private BluetoothAdapter ba;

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
	 * Request code 1 marks a gallery pick when the result comes back; any failure to launch the
	 * chooser is silently ignored.
	 */
	public void fromGallery(){
		isImage = true;
		try {
			Intent intent = new Intent(Intent.ACTION_PICK,	android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent,"Select Picture"),1);
		} catch(Exception exp) {}
	}

	/**
	 * Request code 100 marks a camera capture. The camera writes into a new IMG_ file under
	 * Pictures/ramani, whose Uri is kept in imageUri for when the result comes back.
	 */
	public void fromCam(){
		isImage = true;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		imageUri = getOutputMediaFileUri(1); // create a file to save the image
		intent.putExtra("output", imageUri); // set the image file name
		// start the image capture intent
		startActivityForResult(intent, 100);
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
			protected void onPostExecute(String sgt){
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
	 * type other than 1 or 2 also returns null.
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
		if (type == 1) mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
		else if(type == 2) mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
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
		String strDay = new SimpleDateFormat("EE",Locale.ENGLISH).format(Calendar.getInstance().getTime().getTime());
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
			protected void onPostExecute(String[] sgt){}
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
			protected void onPostExecute(ArrayList<String[]> sgt)
			{
				// Replaces the shared places list, so later lookups by position use these results.
				places = sgt;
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
			protected void onPostExecute(ArrayList<String[]> sgt)
			{
				displayPlaceResults(sgt);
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
    Color color = new Color();
    navTxtHeader.setBackgroundColor(color.parseColor("#B32F426B"));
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
    navImage.setBackgroundColor(color.parseColor("#B32F426B"));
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
    color = new Color();
    navTimeLeft.setBackgroundColor(color.parseColor("#B32F426B"));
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
}
