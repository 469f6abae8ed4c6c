package ug.ramani.ramani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.Toast;

public class SMSReceiver extends BroadcastReceiver 
{
    private Context context;

    public void onReceive(Context context, Intent intent) 
    {
        this.context = context;
        //---get the SMS message passed in---
        Bundle bundle = intent.getExtras();        
        SmsMessage[] msgs = null;
        String str = "";            
        if (bundle != null)
        {
            //---retrieve the SMS message received---
            Object[] pdus = (Object[]) bundle.get("pdus");
            // One SmsMessage per PDU. Each part is matched on its own.
            msgs = new SmsMessage[pdus.length];            
            
            // These values persist across parts, so a part with no match keeps earlier values.
            String lat = "", lon = "",
                    name = "",
                    sender = "";
                
            for (int i=0; i<msgs.length; i++){
                msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
                sender = msgs[i].getOriginatingAddress();
                str += "SMS From: " + msgs[i].getOriginatingAddress();                     
                str += " : ";
                str += msgs[i].getMessageBody();
                str += "\n";
                
                //process sms
                String messageBody = msgs[i].getMessageBody();
                
                // regex match for message body appearing as        LAT:<lat> LON:<lon> NAME:<name>
                         
                if (messageBody.matches("^LAT:-?[0-9]+.[0-9]+\\sLON:-?[0-9]+.[0-9]+\\sNAME:(.*)")){
                    // Limit 3 keeps spaces inside the name. For example, "LAT:0.3 LON:32.5
                    // NAME:Big Shop" gives three tokens, the last being "NAME:Big Shop".
                    String[] addr = messageBody.split("\\s", 3);
                    
                    // SMS split to constituent tokens
                    for (int a = 0; a<addr.length; a++){
                        // Limit 2 keeps any colons that appear inside the value.
                        String[] arr = addr[a].split(":", 2);
                        
                        //formulate the coordinates
                        if ("LAT".equals(arr[0])) 
                        {
                            lat = arr[1];
                        }
                        if ("LON".equals(arr[0]))
                        {
                            lon = arr[1];
                        }
                        
                        if ("NAME".equals(arr[0]))
                        {
                            name = arr[1] + "(" + sender + ")";
                        }            		
                    }
                    
                    // pass values to a method for storage
                    saveAddress(lat, lon, name);
                }                    
            }
            //---display the new SMS message---
            Toast.makeText(context, str, Toast.LENGTH_LONG).show();          
        }      
    }
    
    /**
     * Receives the raw coordinate strings exactly as sent, with no numeric parsing, and stores
     * them as a received place (a favorite row without a feature).
     */
    public void saveAddress(String lat, String lon, String name){
        new DbUtils(context).insert(name, lat, lon);
    }
}
