/*
 * Shows the preference screen and, when the device setup state is zero or above, fills the
 * "track_device" list with devices fetched through Utils. onCreate loads the layout, creates the
 * progress dialog and starts a background thread. That thread posts the dialog's show, calls
 * populateDeviceList, then posts its cancel.
 */
package ug.ramani.ramani;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class EditPreferences extends PreferenceActivity {
		
    Utils utils;
	ProgressDialog pdialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = new Utils(this);
        addPreferencesFromResource(R.xml.preferences);


        // pdialog is created here, before the thread starts, because loadDeviceList dereferences
        // it.
        if(utils.getDeviceSetupState() >= 0){
            pdialog = new ProgressDialog(this);
            new Thread(loadDeviceList).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /*populates the list preference of available gps tracking devices*/
    public void populateDeviceList() {

        utils.getDeviceList(new DoInFuture() {
            @Override
            void onComplete(Object obj){
                try{

                    // obj must be a List of NameValuePair; any other object fails the cast, and
                    // the catch below reports it through displayMessage.
                    List<NameValuePair> devices = (List<NameValuePair>)obj;
                    String deviceId = utils.getDeviceId();
                    if(!devices.isEmpty()){
                        ListPreference lp = (ListPreference)findPreference("track_device");
                        List<String> listItems = new ArrayList<String>();
                        List<String> listValues = new ArrayList<String>();
                        // Each pair's value becomes the label shown to the user, and its name
                        // becomes the value saved for the preference.
                        for(NameValuePair device : devices){
                            listItems.add(device.getValue());
                            listValues.add(device.getName());
                        }
                        CharSequence[] entries = listItems.toArray(new CharSequence[listItems.size()]);
                        CharSequence[] entryValues = listValues.toArray(new CharSequence[listValues.size()]);
                        //used to set the preference values
                        lp.setEntries(entries);
                        lp.setEntryValues(entryValues);
                        // An empty stored id leaves the list without a default.
                        if(deviceId.length() > 0){
                            lp.setDefaultValue(deviceId);
                        }
                    }
                } catch(Exception e){ utils.displayMessage("Error", e.getMessage()); }
            }
        });
    }

    private Runnable loadDeviceList = new Runnable(){
        @Override public void run() {
            // Dialog calls are posted to the UI thread because this runnable runs on a background
            // thread; both posts go to the same queue, so show runs before cancel.
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    EditPreferences.this.pdialog.setCancelable(true);
                    EditPreferences.this.pdialog.setMessage("Getting GPS Device list");
                    EditPreferences.this.pdialog.show();
                }
            });
            populateDeviceList();
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    EditPreferences.this.pdialog.cancel();
                }
            });

        }
    };
}
