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
package ug.ramani.ramani;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import com.graphhopper.GHResponse;
import com.graphhopper.util.shapes.GHPoint;
import java.util.ArrayList;
import org.jivesoftware.smack.XMPPConnection;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * 
 * This activity lets users do navigation
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NavigationActivity extends Activity {

    /**
     * When true, loadJunctions calls startStopClick before it fetches junctions.
     */
    boolean sendpos = true;
    /**
     * Reset to false at the end of every setPlace call, whether or not the place was applied.
     */
    boolean continueAfterSearch = false;
    /**
     * Coordinates are kept as strings because they go to utils unchanged; poiList parses them with
     * Double.parseDouble only when it computes routes.
     */
    String currentLon = "32.582624";//DEFAULT LONGITUDE
    String currentLat = "0.312901";//DEFAULT LATITUDE
    
    /**
     * Notified by setPlace after navPlaceNames changes, so it must exist before any place is set.
     */
    ArrayAdapter navPlaceAdpt = null;
    /**
     * Slot 0 holds the origin and later slots hold destinations in the order they were added;
     * setPlace needs this list to be non-null.
     */
    ArrayList<GHPoint> wayPoints = null;
    /**
     * Shared by the junction list and the place list; their click handlers read it by row index,
     * so a newer search changes what an open list's taps resolve to.
     */
    ArrayList<String[]> poiResults = null;
    /**
     * Cached contact rows; loadContacts refetches only while this is null, and contactList
     * overwrites it with every search result, including null.
     */
    ArrayList<String[]> cResults = null;
    String poiTag = null;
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
     * Parallel to poiResults; each entry starts as "....." and updatePOIList replaces it with a
     * distance caption.
     */
    String[] poiCaptions = null;
    /**
     * Parallel to the contact rows; contactOptions turns a tapped position into a phone number
     * through this array.
     */
    String[] cPhones = null;
    String[] cNames = null;
    /**
     * sTitles, sDetails and sPhoto are parallel arrays filled by displayTips, so a tip's row index
     * selects the same entry in all three.
     */
    String[] sTitles = null;
    String[] sDetails = null;
    String[] sPhoto = null;
    /**
     * Set to false by setPlace once an explicit origin replaces the current position.
     */
    boolean userCurrentLocation = true;
    /**
     * A null connection is treated as offline when requesting a contact's location.
     */
    private XMPPConnection connection;
    Utils utils;
    DbUtils dbutils;
    /**
     * Reused as the single icon for every row of the list being built, and overwritten by each
     * list builder.
     */
    Drawable marker;
    MapView map;
    
    

    EditText msg_lon;
    EditText msg_lat;
    AutoCompleteTextView contact;
    AutoCompleteTextView navDest;
    AutoCompleteTextView navOrigin;
    /**
     * Parallel to wayPoints: slot 0 is the origin name and later slots are destination names.
     */
    ArrayList<String> navPlaceNames;
    /**
     * setPlace inserts at index 0, so orig and dest list the newest place first.
     */
    ArrayList<String[]> orig;
    ArrayList<String[]> dest;
    ListView lvContacts;
    ArrayList<String[]> places;
    /**
     * Reassigned by each method that builds a dialog, so it always refers to the most recently
     * created one.
     */
    Dialog placeList;
    /**
     * Used by the loaders without a null check, so it must be created before any of them runs.
     */
    ProgressDialog pdialog;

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
                                    utils.sendMessage("position", currentLat, currentLat, "", "", "", utils.xmppUserId(cPhones[position]), "chat", "0","0", connection);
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
            protected void onPostExecute(ArrayList<String[]> sgt) {
                contactList(sgt);
            }
        };
        // The thread pool lets several searches run in parallel instead of one after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void contactList(ArrayList<String[]> sgt){

        // Stored even when null, which makes the next loadContacts fetch again.
        cResults = sgt;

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
            protected void onPostExecute(ArrayList<String[]> sgt) {
                junctionList(sgt);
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
            protected void onPostExecute(ArrayList<String[]> sgt) {
                // displayPOI builds the list and markers before the progress dialog is cancelled;
                // poiList also cancels it on success.
                displayPOI(sgt, query);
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
    public void junctionList(ArrayList<String[]> sgt){

        poiResults = sgt;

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
}
