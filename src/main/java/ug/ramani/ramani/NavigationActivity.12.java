/*
 * Plans routes with GraphHopper on background AsyncTasks and shows the results on a mapsforge
 * MapView. It also runs two 10-second timers (adverts and XMPP login), fetches traffic and
 * incident data to draw, and stores incidents as negative-id nodes in a spatial database. All
 * routing methods share hopper, pdialog, routeResponse and the progress fields, and each resets
 * routeStarted before it starts. hopper, pdialog, map and utils are only read here, so they must
 * be set before any of these methods run. Background work only builds and sends requests; results
 * are handled in onPostExecute on the UI thread.
 */
package ug.ramani.ramani;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.util.StopWatch;
import com.graphhopper.util.shapes.GHPoint;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Join;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NavigationActivity extends Activity {
	/**
	 * Shown before each route search and cancelled on routing errors and in displayTraffic; it is
	 * never created here, so it must exist before those calls.
	 */
	ProgressDialog pdialog;
	/**
	 * Every routing method checks this for null and only logs when it is missing, so no request is
	 * made until it is loaded.
	 */
	private GraphHopper hopper;
	/**
	 * Set only on a successful response, so a failed search leaves the previous route in place.
	 */
	private GHResponse routeResponse;
	MapView map;
	ArrayList<LatLong> geoPoints;
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the activity, so timer
	 * ticks posted here run there and not on the Timer thread.
	 */
	Handler advertTimerHandler = new Handler();
	Timer advertTimer; 
	TimerTask advertTimerTask;
	
	Handler xmppTimerHandler = new Handler();
	Timer xmppTimer; 
	TimerTask xmppTimerTask;
    /**
     * Sent as the STATUS part of the distance reply in calcDistanceFrom.
     */
    String statusMsg="Available";
    private XMPPConnection connection;
	int offCourseCount=0;
	int currentInstructionId=0;
	/**
	 * Origin for calcDistanceFrom, kept as strings and parsed on every request; any value that is
	 * not a number makes that background parse throw.
	 */
	String currentLon="32.582624",currentLat="0.312901";
	boolean routeStarted=false;
	int start=1;
	/**
	 * Origin of the last coordinate-based calcPath call.
	 */
	double startLat,startLon;
	Utils utils;
	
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
							Log.d("Route", "Error:" + resp.getErrors());
						}
					} else {
						Log.e("ERROR", "NULL Response!");
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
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
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	}
	
	String originLon="",originLat="",destinationLon="",destinationLat="";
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
						new StopWatch().start();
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
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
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
							// Unlike the coordinate overload, an error here closes the dialog and
							// tells the user.
							pdialog.cancel();
							logUser("There is no route to the desired destination.");
							Log.d("Route", "Error:" + resp.getErrors());
						}
					} else {
						Log.e("ERROR", "NULL Response!");
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	}
	
	/**
	 * Multi-stop car route using the fastest weighting and the alternativeRoute algorithm, which
	 * asks for at most two paths.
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
							    ("alternativeRoute").setVehicle("car").setWeighting("fastest");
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
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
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
		   protected void onPostExecute(String []sgt) {
			 displayTraffic(sgt);
		   }

		 }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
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
	 * Vertical offset = -h - (-h/4) with integer division. Example: h = 80 gives -80 + 20 = -60,
	 * so the bubble sits 60 px above the point.
	 */
	private Marker createMarker(LatLong p, String category, String txt) {
		  Bitmap bitmap = loadBitmapFromView(txt,category);
		  Marker marker = new Marker(p, bitmap, 0,  -bitmap.getHeight()-(-bitmap.getHeight()/4));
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
	    String s_c;
	    if(level<5){
	    	s_c="#36DE23";
	    }
	    else{
	      if(level>=5 && level <=15){
	    	s_c="#FE9000";
	      }
	      else{
	    	  if(level>15 && level <=30){
	    		  s_c="#FE3B00";
	    	  }
	    	  else{
	    		  s_c="#FF0000";
	    	  }
	      }
	    }
	    paintStroke.setColor(Color.parseColor(s_c));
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
