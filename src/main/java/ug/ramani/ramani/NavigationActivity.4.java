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
package ug.ramani.ramani;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import com.graphhopper.util.shapes.GHPoint;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View.setBackground, used on every report button in contribute, first exists at API level 16,
 * which is the JELLY_BEAN level named here.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NavigationActivity extends Activity {
    public String data;
    /**
     * Shared progress dialog: the search paths show it before calling placeSearch, and
     * processOSMData cancels it when called with verbose set.
     */
    ProgressDialog pdialog;
    public List<String> suggest;
    AutoCompleteTextView navOrigin;
    ArrayAdapter navPlaceAdpt = null;
    AutoCompleteTextView navDest;
    ArrayList<String> navPlaceNames;
    ArrayList<String[]> dest;
    ArrayList<String[]> orig;
    ArrayList<String[]> places;
    float devHeading = 0;
    DbUtils dbutils;
    /**
     * Starts true, so both showNavSearch and contribute refuse to open until it is cleared;
     * volatile, so a write from any thread is seen by those checks on the UI thread.
     */
    private volatile boolean prepareInProgress = true;
    /**
     * Set true only by correctDestination and reset to false each time showNavSearch opens, so it
     * tells a search started from the Go button apart from one started by the search icon.
     */
    boolean continueAfterSearch = false;
    /**
     * Cleared at the end of processOSMData whether or not any row was written.
     */
    boolean postingData = false;
    Dialog navSearch, placeList;
    /**
     * Initial coordinates as decimal strings; every button handler below reads these fields when
     * it is tapped, not when the dialog is built.
     */
    String currentLon = "32.582624", currentLat = "0.312901";
    /**
     * Destination points for routing; showNavSearch replaces it with an empty list, and navGo
     * rebuilds it with the current position first.
     */
    ArrayList<GHPoint> wayPoints = null;
    Utils utils;
    boolean userCurrentLocation = true; //use current location as origin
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
                    s.toString();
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
            // Without a destination the dialog stays open and displayRoute is not called; the
            // origin and waypoint steps below still run.
            route = false;logUser("Destination is not yet set!");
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


}
