/*
 * Runs the navigation screen: it draws an offline map file with mapsforge and warns the driver
 * about road signs ahead, both on screen and by voice or ringtone. Location fixes, real or made by
 * long-pressing the map through animate, go to locChange. Sign lists go to displayRoadSigns, which
 * uses displaySign to keep only signs roughly in the direction of travel, measured from the stored
 * currentLat/currentLon. The playSound and roadSignInProgress fields carry state from one sign
 * update to the next. Helper methods build the dashed route polylines and the icon or text-bubble
 * markers that are placed on the map.
 */
package ug.ramani.ramani;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.Ringtone;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.PointList;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * An activity that shows the offline map and alerts the driver about road signs ahead.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NavigationActivity extends Activity {

	Utils utils;
	private TileRendererLayer tileRendererLayer;
	private TileCache tileCache;
	
	MapView map;
	
	ArrayList<LatLong> geoPoints;
	RotateView rotateView;
	TextView txtSpeedlimit, txtRoundabout, txtHump, txtCrossing, txtAccident, txtConstruction, txtRoadclosed;
	/**
	 * When true, every sign in the list is shown whatever its bearing, because displayRoadSigns
	 * ORs this flag with the per-sign direction test.
	 */
	boolean displaySign = false;
	/**
	 * Lets an alert sound only once for a run of updates that carry signs; displayRoadSigns sets
	 * it back to true only after an update with no message.
	 */
	boolean playSound = true;
	/**
	 * Last known position, kept as strings and parsed on each use by displaySign and loadMap; both
	 * must hold decimal numbers or parseDouble throws.
	 */
	String currentLon = "32.582624", currentLat = "0.312901";
	/**
	 * Chooses the alert channel in displayRoadSigns: speakOut with the message text when true,
	 * otherwise the ringtone r.
	 */
	boolean ttsEnable = false;
	/**
	 * Cleared at the end of displayRoadSigns so another sign update can be taken.
	 */
	boolean roadSignInProgress = false;
	Ringtone r = null;
	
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
				String distanceD = utils.distanceToString(Double.parseDouble(signs.get(s)[3]));
				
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
				else if(signs.get(s)[2].equalsIgnoreCase("sligt_left")){
					txtRoundabout.setBackgroundResource(R.drawable.ic_slight_left);
					// use tts to inform the driver
					if(!msg.contains("Slight left corner")){
						msg += "\"Slight left corner \"" + distance + " ahead, ";
					}

                 }

                else if(signs.get(s)[2].equalsIgnoreCase("sligt_right")){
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
            else {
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
			
			if(diff<20)
				st = true;
			
			// corner and overtaking signs carry the heading they apply to
			if(place[2].equalsIgnoreCase("corner") || place[2].equalsIgnoreCase("overtaking")){
				
				float affected_heading = Float.parseFloat(place[4]);
				diff = affected_heading - heading;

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
        if (Build.VERSION.SDK_INT >= 13) {
            Point point = new Point();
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
    
    Location prevPos = null;
    // Add overlay polyline...
    private Polyline createPolyline(PathWrapper response){
        // Create a paint
        Paint
        paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        paintStroke.setStyle(Style.STROKE);
        new Color();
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
        new Color();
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
    	new Color();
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

}
