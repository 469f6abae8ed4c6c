/*
 * Screen that lists saved contacts, lets the user send, route to, edit or delete one, and opens an
 * inbox of received places from the menu. Contact rows from Utils are string arrays: index 0 is
 * longitude, 1 latitude, 2 name, 3 phone and 5 the database row id; received places use the same
 * first four slots. Each option dialog reads its row again by list position when an option is
 * clicked, and a save through contactAdd rebuilds the list. A GPS listener, registered in onCreate
 * and removed in onDestroy, keeps the current position as text.
 */
package ug.ramani.ramani;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;

public class ContactActivity extends Activity
{
	DbUtils dbutils;
	Spinner feature;
	Utils utils;
	/**
	 * These fields are shared by the sendAddress and contactAdd dialogs; each call rebinds them to
	 * its new dialog's views, and the click handlers read them when clicked.
	 */
	EditText name, phone, lon, lat, msg_name, msg_to, msg_lon, msg_lat;
	Dialog favFrm, favPlaceOptions, placeList;
	String[] contactName;
	String[] contactCaption;
	Drawable[] contactIcon;
	ImageButton navImage;
	ProgressDialog pdialog;
	RelativeLayout rl;	
	ArrayList<String[]> dest;
	ArrayList<String[]> orig;
	Drawable marker;
	LocationManager locMgr = null;
	Timer positionTimer;
	boolean sendpos = false;
	boolean gpsenabled = false;
	boolean locationStatus = false;
	boolean getMyLocation = false;
	boolean showInitNavSearch = true;
	Handler locTimerHandler = new Handler();
    String originLon = "";
    String originLat = "";
    String destinationLon = "";
    String destinationLat = "";
    /**
     * Empty until the first GPS fix arrives in onLocationChange.
     */
    String currentLon = "";
    String currentLat = "";
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The helpers are created first because listContacts below needs utils to load the rows.
        utils = new Utils(this);
        dbutils = new DbUtils(this);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_activity);
        listContacts();	
        locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A minimum time and distance of 0 deliver every GPS fix to onLocationChange.
        locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, onLocationChange);
    }
    
    @Override
    protected void onDestroy() {
        // Unregistering here stops fixes from reaching the listener after the activity is
        // destroyed.
        locMgr.removeUpdates(onLocationChange);
        super.onDestroy();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
			
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handled menu items return false and any other item returns true.
		boolean retValue = true;
		Intent go;
		switch (item.getItemId()) 
		{
			case R.id.home:
				go = new Intent(ContactActivity.this, NavigationActivity.class);
				startActivity(go);
				retValue = false;
				break;
			case R.id.inbox:
				displayMessagePlaceList();
				retValue = false;
				break;
		}
		return retValue;
	}
	
	/**
	 * position is an index into the received-places list, which is looked up again through
	 * getMessagePlace when an option is chosen.
	 */
	public void displayMessageOptions(final int position)
	{
		favPlaceOptions = new Dialog(ContactActivity.this);
		favPlaceOptions.setContentView(R.layout.favorite_place_options);
		favPlaceOptions.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		// The order of these labels must match the switch cases below, where index 0 is the first
		// label.
		String[] options = new String[]{"Send Address","Get Directions", "Add To Favorites", "Delete"};
		FavOptionArrayAdapter adpt = new FavOptionArrayAdapter(ContactActivity.this, options);
		new AlertDialog.Builder(ContactActivity.this)
		.setAdapter(adpt, 
			new DialogInterface.OnClickListener () 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					String[] place = utils.getMessagePlace(position);
					switch(which)
					{
						case 0:
							sendAddress(place);
							break;
						case 1:
							gotoAddress(place);
							break;
						case 2:
							// The place slots are passed in contactAdd's order of longitude,
							// latitude, name and phone, and "add" mode prefills the form with
							// them.
							contactAdd("add", 0, place[0], place[1], place[2], place[3]);
							break;
						case 3:
							deleteMessage(position);
							break;
						default:
							break;
					}
				}
			}
		)
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
		.setTitle("Options")
		.setCancelable(false)
		.show();
	}
	
    public void listContacts()
    {
    	// Rebuilds the three parallel arrays and a new adapter on each call, which is how a saved
    	// contact shows up in the list.
    	ListView lv = (ListView) findViewById(R.id.destination);
    	ArrayList<String[]> contacts = utils.getAllContacts();
    	contactName = new String[contacts.size()];
    	contactCaption = new String[contacts.size()];
    	contactIcon = new Drawable[contacts.size()];
		for(int i=0; i<contacts.size(); i++)
		{
			contactName[i] = contacts.get(i)[2];
			// A row of {"32.58", "0.31", "Home", "0772"} gives the caption "Tel: 0772
			// (0.31,32.58)", with latitude before longitude.
			contactCaption[i] = "Tel: " + contacts.get(i)[3] + " (" + contacts.get(i)[1] + "," + contacts.get(i)[0] + ")" ;
			contactIcon[i] = getResources().getDrawable(R.drawable.contacts);
		}
		InstructionArrayAdapter adpt = 
		new InstructionArrayAdapter(
			ContactActivity.this, contactName, contactCaption, contactIcon
		);
		lv.setClickable(true);
		lv.setOnItemClickListener(
			new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,	int position, long arg3) 
				{
					// The list position is zero-based; the delete and update calls read the row id
					// from the listed contact.
					displayOptions(position);
				}
			}
        );
        lv.setAdapter(adpt);
    }
    
    public void displayOptions(final int position)
    {
		favPlaceOptions = new Dialog(ContactActivity.this);
		favPlaceOptions.setContentView(R.layout.favorite_place_options);
		favPlaceOptions.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	
		// Both send options use the same sendAddress form.
		String[] options = new String[]{"Send Contact Via Internet", "Send Contact Via SMS","Get Directions", "Edit", "Delete"};
		FavOptionArrayAdapter adpt = new FavOptionArrayAdapter(ContactActivity.this, options);
		new AlertDialog.Builder(ContactActivity.this)
		.setAdapter(adpt, 
			new DialogInterface.OnClickListener () 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// Index mapping: 0 and 1 send, 2 routes, 3 edits and 4 deletes.
					String[] place = utils.getContact(position);
					switch(which)
					{
						case 0:
						case 1:
							sendAddress(place);
							break;
						case 2:
							gotoAddress(place);
							break;
						case 3:
							editAddress(position);
							break;
						case 4:
							deleteAddress(position);
							break;
						default:
							break;
					}
				}
			}
    	)
    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
		.setTitle("Options")
		.setCancelable(false)
		.show();
    }
    
    public void sendAddress(final String[] place)
    {
		// The recipient field starts empty; name, latitude and longitude are prefilled from the
		// place.
		favFrm = new Dialog(ContactActivity.this);
		favFrm.setContentView(R.layout.send_address);
		favFrm.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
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
		
		btnGo.setOnClickListener(
			new OnClickListener() 
			{	
				public void onClick(View v) 
				{
					// With lat 0.31, lon 32.58 and name Home, the text is "LAT:0.31 LON:32.58
					// NAME:Home", built from the fields as they stand when Send is clicked.
					String msg = "LAT:" + msg_lat.getText().toString();
					msg += " LON:"+ msg_lon.getText().toString();
					msg += " NAME:" + msg_name.getText().toString();
					utils.sendMsg(msg_to.getText().toString(), msg);
					favFrm.dismiss();
				}		
			}
		);
			
		btnCancel.setOnClickListener(
			new OnClickListener() 
			{	
				public void onClick(View v) 
				{
					favFrm.dismiss();
				}		
			}
        );
	}
    
	public void editAddress(int position)
	{
		// The empty strings are not used because edit mode reloads the fields from the contact at
		// this position.
		contactAdd("edit", position, "", "", "", "");
	}
	
	public void deleteAddress(int position)
	{
		// The row id is read from the listed contact. The list is not refreshed here.
		dbutils.delete_query("contact", Integer.parseInt(utils.getContact(position)[5]));
	}
	public void deleteMessage(int position)
	{
		// Deletes by the inbox position the user chose.
		utils.deleteMsg(position);
	}
	
	public void gotoAddress(String[] place)
	{
		// Starts navigation only when both longitude and latitude are non-empty; otherwise the
		// click does nothing.
		if(place[0].length() > 0 && place[1].length() > 0)
		{
			Intent intent = new Intent(getBaseContext(), NavigationActivity.class);
			intent.putExtra("lon", place[0]);
			intent.putExtra("lat", place[1]);
			intent.putExtra("name",place[2]);
			intent.putExtra("type", "place");
			startActivity(intent);
		}
	}
	
	public void contactAdd(final String mode, final int id, String strlon, String strlat, String strname, String strphone)
	{
		favFrm = new Dialog(ContactActivity.this);
		favFrm.setContentView(R.layout.contacts);
		favFrm.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		favFrm.setCancelable(true);

		Button btnGo = (Button) favFrm.findViewById(R.id.fav_save);
		Button btnCancel = (Button) favFrm.findViewById(R.id.fav_cancel);
		
		name = (EditText) favFrm.findViewById(R.id.fav_name);
		lon = (EditText) favFrm.findViewById(R.id.fav_lon);
		lat = (EditText) favFrm.findViewById(R.id.fav_lat);
		phone = (EditText) favFrm.findViewById(R.id.fav_phone);
				
		// This compares references, so it matches only when callers pass the literal "edit", which
		// Java interns.
		if(mode == "edit")
		{
			String[] place = utils.getContact(id);
			name.setText(place[2]);
			lon.setText(place[0]);
			lat.setText(place[1]);
			phone.setText(place[3]);
		}else{
			// Prefills the form with whatever values the caller passed, such as a received place
			// in "add" mode.
			try{
				 name.setText(strname);
				 lon.setText(strlon);
				 lat.setText(strlat);
				 phone.setText(strphone);
			}
			 catch(Exception e){}
		}
		
		favFrm.show();
		
		btnGo.setOnClickListener(
			new OnClickListener() 
			{	
				public void onClick(View v) 
				{
					// Saving needs a non-empty name and phone; otherwise nothing is written and
					// only a toast is shown.
					if( (name.getText().toString().length() != 0) && (phone.getText().toString().length() != 0) )
					{
						
							// id is the list position here, so the row id is read from column 5 of
							// that contact.
							if(mode == "edit")
								dbutils.updateContact(name.getText().toString(), lat.getText().toString(), lon.getText().toString(), phone.getText().toString(), Integer.parseInt(utils.getContact(id)[5]));
							else
							{
								// The arguments go in the order name, latitude, longitude and
								// phone, with an empty string as the last value.
								dbutils.insertContact(name.getText().toString(), lat.getText().toString(), lon.getText().toString(),""+ phone.getText().toString(), "");
								utils.displayMessage("Save","Address successfully");
							}
					}
					else
					{
						logUser("Enter the name, longitude and latitude");
					}
					
					// The list is rebuilt and the form closed in every case, so input that fails
					// the check is discarded.
					listContacts();
					favFrm.dismiss();
				}		
			}
		);
			
		btnCancel.setOnClickListener(
			new OnClickListener() 
			{	
				public void onClick(View v) 
				{
				favFrm.dismiss();
				}		
			}
		);
	}
	
	
	private void logUser(String str) 
	{
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	
	public void displayMessagePlaceList()
	{
		// An empty inbox shows only a toast and no dialog.
		ArrayList<String[]> places = utils.getAllInbox();
		if(places.size() != 0)
		{
			placeList = new Dialog(ContactActivity.this);
			placeList.setContentView(R.layout.place_list);
			placeList.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			
			String[] placenames = new String[places.size()];
			for(int i=0; i < places.size(); i++)
			{
				// An unnamed place is labelled "lat,lon", so {"32.58", "0.31", ""} shows as
				// "0.31,32.58".
				if(places.get(i)[2].length() == 0)
					placenames[i] = places.get(i)[1] + "," + places.get(i)[0];
				else
					placenames[i] = places.get(i)[2];
			}
			PlaceArrayAdapter adpt = new PlaceArrayAdapter(ContactActivity.this, placenames);
			
			new AlertDialog.Builder(ContactActivity.this)
			.setAdapter(adpt, 
				new DialogInterface.OnClickListener () 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// Passes the dialog index on as the message position for
						// getMessagePlace(), which reads the same received places.
						displayMessageOptions(which);
					}
				}
			)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.setTitle("Received Places")
			.setCancelable(false)
			.show();
		}else{
			logUser("Message list is empty");
		}
	}
    
    /**
     * Registered with GPS in onCreate and removed in onDestroy.
     */
    LocationListener onLocationChange =  new LocationListener()
	{
		public void onLocationChanged(Location fix)
		{
			/*
			 * Get my current location every time it changes;
			 */
	        try
	        {
	        	// Stores the fix as text, for example 0.3136 becomes "0.3136".
	        	currentLat = String.valueOf(fix.getLatitude());
	    	    currentLon = String.valueOf(fix.getLongitude());
	        }
	        catch (Exception e)
	        {
	          	Log.e("Path", e.getMessage());
	        }   
		}
		// Provider and status changes are ignored; only new fixes update the stored position.
		public void onProviderDisabled(String provider) { }
		public void onProviderEnabled(String provider) { }
		public void onStatusChanged(String provider, int status, Bundle extras) { }
	};
	
}
