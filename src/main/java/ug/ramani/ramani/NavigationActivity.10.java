package ug.ramani.ramani;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;
import com.graphhopper.GraphHopper;
import com.graphhopper.util.shapes.GHPoint;
import java.util.ArrayList;
import java.util.HashMap;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NavigationActivity extends Activity{

	private String mapsFolder;
	private GraphHopper hopper;
	MapView map;
	boolean sendpos = true;
    boolean getMyLocation = false;
    private XMPPConnection connection;
	ProgressDialog pdialog;

	boolean xmppConnecting = false;
	boolean showInitNavSearch = true;
	boolean status = true;
	
	String statusMsg="Available";
	MasterlistArrayAdapter statusAdpt;

    ArrayList<String> navPlaceNames;
	ImageButton btnStatus;
	String currentLon = "32.582624", currentLat = "0.312901";
	Dialog  placeList;
	private volatile boolean prepareInProgress = true;
    private String currentArea = "r1";
	ArrayList<String> statusName, statusDistance;
	ArrayList<Drawable> statusIcons;
	ArrayList<GHPoint> wayPoints = null;
	HashMap <String, String[]> receivedPositions = null; 
	HashMap<String,Marker> sharedMarkers = null;
	Utils utils;  
	private ArrayList<String> messages = new ArrayList<String>();
	Ringtone r = null; 

	ImageButton btnSharedMap; 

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
				String status = msg_arr[3].split(":")[1]; 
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
		r.play();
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
		r.play();
		 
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
			map.getModel().mapViewPosition.setCenter(new LatLong((double)Double.parseDouble(lat),(double)Double.parseDouble(lon)));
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
		r.play();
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
}
