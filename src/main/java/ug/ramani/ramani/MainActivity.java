package ug.ramani.ramani;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class displays the main menu for the system and provides
 * user access to the different features.
 */
public class MainActivity extends Activity {
	
	public ProgressBar pgLoading;
	//waiting dialog
	ProgressDialog pdialog;
	
	public ArrayAdapter<String> aAdapter;
	public List<String>suggest;
	public AutoCompleteTextView autoComplete;
	
	LocationManager locMgr = null;
	
	//location
	boolean sendpos = false;
	boolean gpsenabled = false;
	boolean locationStatus = false;
	boolean getMyLocation = false;
	Handler  locTimerHandler = new Handler();
	
	public String data;
    
    //timer for getting the position
    Timer positionTimer;
	//timer for getting the new messages
	Timer notificationTimer;
	
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE  = 100;
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE  = 200;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private static final int PICK_IMAGE = 1;
	private static final int PICK_Camera_IMAGE = 2;
	private static final int PICK_VIDEO = 11;
	
    // directory where the downloaded map files are stored
    private String mapsFolder;
    
    //file list
    private String fileListURL = "http://graphhopper.com/public/maps/0.1/";
    String[] myFiles = null;
    ArrayList<String[]> dest;
	Drawable marker;
	
	//timer task for notifications
	TimerTask notificationTimerTask;
	
	//preferences
	private SharedPreferences prefs;
	
	//image Uri 
	Uri imageUri;
	
	boolean isImage = true;
	ListView mListView;
	
	//utils
	Utils utils;
	
	//db utils
	DbUtils dbutils = null;
	
	/**
	 * Prepare the activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		utils = new Utils(MainActivity.this);
		dbutils = new DbUtils(MainActivity.this);
		
		try{
		    // External sdcard location
	        mapsFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/vetmp/";

	        // Create the folders directory if it does not exists
	        File mediaStorageDir = new File(mapsFolder);
	        if (!mediaStorageDir.exists())
	        {
	            mediaStorageDir.mkdirs();
	        }
	        
	        // Create the RAMANI folders directory if it does not exists
	        String subdir = mapsFolder+"r1ds/";
	        File mSubDir = new File(subdir);
	        if (!mSubDir.exists())
	        {
	            mSubDir.mkdirs();
	        }

		}catch(Exception x){
			//if there is an error, then log it to the user
			logUser(x.getMessage());
		}
		
		//set up the list of files
		myFiles  = new String[10];
		
		myFiles[0] = "http://downloads.example/uganda-gh/uganda.map";
		myFiles[1] = "http://downloads.example/uganda-gh/names";
		myFiles[2] = "http://downloads.example/uganda-gh/properties";
		myFiles[3] = "http://downloads.example/uganda-gh/locationIndex";
		myFiles[4] = "http://downloads.example/uganda-gh/geometry";
		myFiles[5] = "http://downloads.example/uganda-gh/nodes";
		myFiles[6] = "http://downloads.example/uganda-gh/edges";
		myFiles[7] = "http://downloads.example/uganda-gh/location_index";
		myFiles[8] = "http://downloads.example/uganda-gh/txmp";
		myFiles[9] = "http://downloads.example/uganda-gh/readme.txt";
		
		
        boolean notify = false;
        if(!checkFiles()){
        	notify = true;
        }

        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mListView = (ListView)findViewById(R.id.lv_menu);
		
		//check if the device is set up
		int dev_status = utils.getDeviceSetupState();
		if(dev_status ==  -1){
			//the user doesn't exist, load the signup page
			Intent t1 = new Intent(this,SignupActivity.class); 
        	startActivity(t1);
        	finish();
		}else if(dev_status == 0){
			//update the devices id
			pdialog = new ProgressDialog(MainActivity.this);
			pdialog.setCancelable(true);
			
			updateDeviceId();
		}else{
			addListenerOnButton();
		
			pdialog = new ProgressDialog(MainActivity.this);
			pdialog.setCancelable(true);
			
			mProgressDialog = new ProgressDialog(MainActivity.this);
			mProgressDialog.setMessage("Downloading File(s)");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			
			Bundle b = getIntent().getExtras();
			if(b != null){
				try{
					String redownload = b.getString("redownload");
					if(redownload !=null && redownload.equalsIgnoreCase("yes")){
					    notify = false;
					    reDownloadingFiles();
				    }
				}catch(Exception x){
					
				}
			}
			
			if(notify){
				downloadingFiles();
			}else{
				//go to the navigation activity
				Intent t = new Intent(MainActivity.this,NavigationActivity.class);
				startActivity(t);
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case R.id.tracking:
	            Intent t = new Intent(this,TrackingActivity.class); 
	        	startActivity(t);
	            return false;
	        case R.id.mylocation:
	        	utils.myLocation(null);
	            return false;
	        case R.id.redownload:
	        	reDownloadingFiles();
	            return false;
	        case R.id.prefs:
	            //prefs
				startActivity(new Intent(this, EditPreferences.class));
				prefs.registerOnSharedPreferenceChangeListener(listener);
	            return false;    
	        default:
	            return true;
	    }
	}
	
	
	/**
	 * Ask the user whether to download the missing files
	 * **/
	public void downloadAlert(){
        // Ask the user if they want to download the files
        new AlertDialog.Builder(MainActivity.this)
            .setTitle("Download files")
            .setMessage("RAMANI needs to download the necessary files. Do you want to download them now?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	//download the files
                	downloadingFiles();
                }
            })
           .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	//close the dialog
                	dialog.cancel();
                }
            })
            .show();	
	}
	
	
	/**
	 * Check to see what files the system has 
	 */
	public boolean checkFiles(){
		boolean ret = true;
		
		for(int i = 0;i<myFiles.length;i++){
			String[] arr = myFiles[i].split("/");
			String fileName = mapsFolder+"r1ds/"+arr[arr.length-1];
			File f = new File(fileName);
			if(!f.exists()){
				ret = false;
				break;
			}else{
				long size = f.length()/1024;
				
				if((size == 0 && !fileName.endsWith("readme.txt"))||
					(size/1024 < 5 && fileName.endsWith("txmp") ) ||
					(size/1024 < 5 && fileName.endsWith("uganda.map") )){
					ret = false;
					break;
				}
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Check to see if the file exists
	 * 
	 * @param fileName - The name of the file to be checked on the local device
	 */
	public boolean checkFile(String fileName){
		boolean ret = true;
		File f = new File(fileName);
		if(!f.exists()){
			ret = false;
		}else{
			long size = f.length()/1024;
			
			if((size == 0 && !fileName.endsWith("readme.txt"))||
				(size/1024 < 5 && fileName.endsWith("txmp") ) ||
				(size/1024 < 5 && fileName.endsWith("uganda.map") )){
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Find out the number of available files
	 */
	public int availableFiles(){
		int ret = 0;
		
		for(int i = 0;i<myFiles.length;i++){
			String[] arr = myFiles[i].split("/");
			String fileName = mapsFolder+"r1ds/"+arr[arr.length-1];
			File f = new File(fileName);
			if(f.exists()){
				ret++;
			}
		}
		
		return ret;
	}
	
	public void displayMessage(String title, String message){
		AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.show();
	}
	
	/**
	 * Add a listener to the buttons
	 */
	public void addListenerOnButton() {
	}
	final Handler handler = new Handler();
	
	ProgressDialog mProgressDialog;
	
	void downloadingFiles(){
		//collect the missing or incomplete files
		
		List<String> corr = new ArrayList<String>();
		
		for(int i = 0;i<myFiles.length;i++){
			String[] arr = myFiles[i].split("/");
			String fileName = mapsFolder+"r1ds/"+arr[arr.length-1];
			if(!checkFile(fileName)){
				corr.add(myFiles[i]);
			}
		}
		corr.add(myFiles[myFiles.length-1]);   //add the readme file to all others
		
		if(corr.size() == 0){
			return;
		}
		
        String[] filess = new String[corr.size()];
        for(int k = 0;k<corr.size();k++){
           	filess[k] = corr.get(k); 
        }
        
		// execute this when the downloader must be fired
        final DownloadTask downloadTask = new DownloadTask(MainActivity.this);
        downloadTask.execute(filess);

		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
		        downloadTask.cancel(true);
		    }
		});

	}

	void reDownloadingFiles(){
        List<String> corr = new ArrayList<String>();
		
		for(int i = 0;i<myFiles.length;i++){
			corr.add(myFiles[i]);
		}
	        
        if(corr.size() > 0){
	        String[] filess = new String[corr.size()];
	        for(int k = 0;k<corr.size();k++){
	           	filess[k] = corr.get(k); 
	        }
	        
	        // execute this when the downloader must be fired
	        final DownloadTask downloadTask = new DownloadTask(MainActivity.this);
	        downloadTask.execute(filess);
	
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
			        downloadTask.cancel(true);
			    }
			});
        }
	}
		
	/**
	 * Download the files from the server
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {
		
	    private Context context;
	    int currentUrl;
		int noOfURLs;
		
		
	    public DownloadTask(Context context) {
	        this.context = context;
	    }
	     
		@Override
	    protected String doInBackground(String... sUrl) {
            
	    	noOfURLs = sUrl.length;
	    	currentUrl = 1;
	    	
	        // take CPU lock to prevent CPU from going off if the user 
	        // presses the power button during download
	        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
	             getClass().getName());
	        mWakeLock.acquire();
	        String error = null;
            
        	try {
        		for (String url : sUrl) {
        			String ret = downloadFile(url);
        			if (ret != null && ret.length() > 0) error = ret;
        			currentUrl++;
        		}
        	}finally {
                mWakeLock.release();
            }
	        return error;
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        mProgressDialog.show();
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	        // if we get here, length is known, now set indeterminate to false
	        mProgressDialog.setIndeterminate(false);
	        mProgressDialog.setMax(100);
	        mProgressDialog.setProgress(progress[0]);
	        mProgressDialog.setMessage("Downloading "+ currentUrl + "/" + noOfURLs);
	    }

	    @Override
	    protected void onPostExecute(String result) {
	        mProgressDialog.dismiss();
	        if (result != null){
	            Toast.makeText(context,"Download error: "+result, Toast.LENGTH_LONG).show();
	            Log.e("RESULT", "ERROR "+result);
	            
	        }else{
	            Toast.makeText(context,"File(s) downloaded", Toast.LENGTH_SHORT).show();
	        }
        
	        //only after processing all the urls that one will move to the next lines
	        if(currentUrl > noOfURLs){
	        	//check which of the files were downloaded
	        	if(checkFiles()){
	            	Intent t = new Intent(MainActivity.this.getApplicationContext(),NavigationActivity.class); 
	            	startActivity(t);
	            	finish();
	        	}else{
				    //ask to download the files again
					downloadAlert();
	        	}
	        }
	        
	    }
	    
	    /**
	     * Download a particular file
	     */
	    private String downloadFile(String sUrl0){
            int count;
        	String ret = "";
        	
            InputStream in = null;
            OutputStream out = null;
	        HttpURLConnection connection = null;
	        
	        try {
	            URL url = new URL(sUrl0);
	            String[] arr = sUrl0.split("/");
	            connection = (HttpURLConnection) url.openConnection();
	            connection.connect();
	            // expect HTTP 200 OK, so we don't mistakenly save error report 
	            // instead of the file
	            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	            	ret = "Server returned HTTP " + connection.getResponseCode()
	                        + " " + connection.getResponseMessage();
	            	return ret;
	            }
	               
	            // this will be useful to display download percentage
	            // might be -1: server did not report the length
	            int fileLength = connection.getContentLength();
	               
	            // download the file
	            in = connection.getInputStream();
	            
	            File dir = new File(mapsFolder+"r1ds/");
	            if(!dir.exists()){
	            	//create the directory
	                new File(mapsFolder+"r1ds/").mkdirs();
	            }
	            
		        
	            String filePath = mapsFolder+"r1ds/"+arr[arr.length-1];
	            Log.e("RESULT", filePath);
	            out = new FileOutputStream(filePath);
	               
	            byte data[] = new byte[4096];
	            long total = 0;
	            while ((count = in.read(data)) != -1) {
	                   // allow canceling with back button
	            	if (isCancelled()) {
	            		return null;
	            	}
	                total += count;
	                // publishing the progress....
	                if (fileLength > 0) {// only if total length is known
	                	publishProgress((int) (total * 100 / fileLength));
	                }
	                out.write(data, 0, count);
	            }
	        }catch(Exception x){
	        	ret = x.toString();
	        }
	        finally{
	            try {
	                if (out != null) {
	                	out.close();
	                }
	                if (in != null) {
	                	in.close();
	                }
	            } 
	            catch (IOException ex) {
	            	
	            }

	            if (connection != null) {
	                connection.disconnect();
	            }
	        }
	        
			return ret;
	    }
	    
	}
	
	private void logUser(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    
    /**
     * Open the navigation screen at the given place
     */
    public void displayPlace(String[] place) {
		Intent intent = new Intent(getBaseContext(), NavigationActivity.class);
		intent.putExtra("lon", place[0]);
		intent.putExtra("lat", place[1]);
		intent.putExtra("name", place[2]);
		intent.putExtra("type", "place");
		startActivity(intent);
    }
        
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
       	@Override
	    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
	    	if(key.equals("account_password") || key.equals("account_id") || key.equals("device_description")){
	    		initDevice();
	       	}
	    }
    };
    
	/**
	 * Update the device
	 */
	public void updateDeviceId(){
		
		utils.getDeviceId();
		
        pdialog.show();
		
		//process the data
		utils.createUpdateDevice(new DoInFuture() {
	        void onComplete(Object o) {
	           //stop the waiting dialog
	        	pdialog.cancel();
	        	String res = (String)o;
	        	updateDeviceIdResult(res);
        	}
		});
	}

	/**
	 * Set up the device with the preferences 
	 */
	public void initDevice(){

		pdialog.setMessage("Loading....");
        pdialog.show();
 
		//process the data
		utils.createUpdateDevice(new DoInFuture() {
	        void onComplete(Object o) {
	           //stop the waiting dialog
	        	pdialog.cancel();
        	}
		});
	}

	/**
	 * process the result of the device update
	 */
	public void updateDeviceIdResult(String res){
		try{
	        if(res.equalsIgnoreCase("success")){
	        	Intent t = new Intent(MainActivity.this,MainActivity.class); 
	        	startActivity(t);
	        	finish();
	        }else{
	        	Toast.makeText(MainActivity.this,"ERROR: "+res, Toast.LENGTH_LONG).show();
	        }
		}catch(Exception x){
			Toast.makeText(MainActivity.this,"Unable to update the device at this time", Toast.LENGTH_LONG).show();
			utils.displayMessage("Error", x.getMessage());
		}
 	}
	
	public String getPref(String key){
		String ret = "";
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		return ret;
	}    
	
	
	public void displayLog(String title,String status){
		Log.e(title, status);
	}
	
	/**
	 * Fetch the OSM data in the background and process it
	 */
	public void updateData( ) {
		
        pdialog.setMessage("Loading..");
        pdialog.show();
        
		AsyncTask<Void, Void, String[]> task = new AsyncTask<Void, Void, String[]>() {
			@Override
			protected String[] doInBackground(Void... params) {
				String [] res = null;
	    		try{
	    			res = utils.getOSMData();
	    		}catch(Exception x){
	    			x.printStackTrace();
	    		}
	    		return res;
			}

			@Override
			protected void onPostExecute(String[] result) {
				processOSMData(result);
		  	}
		};

		task.execute();
	}
	
	/**
	 * Process the OSM data
	 */
	public void processOSMData(String[] data){
		try{
			//process this using a json array and insert it into the database
			if(data[1].length()>0){
				JSONArray nodes_array = new JSONArray(data[1]);
				
	    		int cnt = 0;
	    		
				for(int i = 0;i < nodes_array.length();i++){
					
					JSONObject obj = nodes_array.getJSONObject(i);

					// sql
					String sql = "INSERT INTO osm_nodes(node_id,Geometry,filtered)" +
								" VALUES ("+obj.getLong("node_id")+",GeomFromText('POINT("+
								Double.parseDouble(obj.getString("longitude"))+" "+Double.parseDouble(obj.getString("latitude"))+")',4326),0)";
					
				    utils.spDbQuery(sql);
				    cnt++;
				}
			}
			
			if(data[0].length()>0){
				JSONArray node_tags_array = new JSONArray(data[0]);
				for(int i = 0;i < node_tags_array.length();i++){
					JSONObject obj = node_tags_array.getJSONObject(i);
					
					// quotes inside the text values are doubled for the SQL literals
					String sql = "INSERT INTO osm_node_tags(node_id,k,v,sub)" +
							" VALUES ("+
							obj.getLong("node_id")+
							",'"+obj.getString("k").replace("'", "''")+
							"','"+obj.getString("v").replace("'", "''")+
							"',"+obj.getLong("sub")+")";
					
				    utils.spDbQuery(sql);
				}
			}
			
		}catch(Exception x){
			x.printStackTrace();
		}
		
		pdialog.cancel();
		
		reDownloadingFiles();
	}

}
