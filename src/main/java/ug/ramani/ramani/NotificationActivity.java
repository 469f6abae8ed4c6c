/*
 * Shows the login layout with a colored action bar, then hands off at once to NavigationActivity
 * with "notifications" as its type and closes itself. A sign-in flow is also defined: the button
 * listeners call processSignIn, which checks the email and password fields, shows the shared
 * progress dialog and passes a callback to Utils.signIn. That callback cancels the dialog and
 * calls signInResult. signInResult reads the phone number from the XML reply, stores the
 * credentials and device id in default shared preferences, and opens MainActivity.
 */
package ug.ramani.ramani;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class NotificationActivity extends Activity {
    Utils utils;
    ProgressDialog pdialog;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		utils = new Utils(this);
		// One dialog is created here and reused by processSignIn and its callback, so a new
		// sign-in shows the same instance again.
		pdialog = new ProgressDialog(this);
		pdialog.setCancelable(true);
		pdialog.setMessage("Please wait..");
		
		//set header colors
		setContentView(R.layout.login);

		this.setTitleColor(Color.parseColor("#2F426B"));
        this.getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2F426B")));
        //start navigation activity
        Intent intent = new Intent(getBaseContext(), NavigationActivity.class);
        intent.putExtra("type", "notifications");
        startActivity(intent);
        // Finishing removes this activity from the back stack, so pressing back in the next screen
        // does not return here.
        finish();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}
	public void displaySignup (){
		Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);		
	}
	/**
	 * Must run after setContentView(R.layout.login); before that, findViewById returns null for
	 * both buttons.
	 */
	public void addListenerOnButton() {
		Button btnLogin = (Button) findViewById(R.id.loginBtn);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processSignIn()	;
			}
		});
		Button btnSignup = (Button) findViewById(R.id.signupBtn);
		btnSignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displaySignup();
			}
		});
	}
	public void signInResult(String msg, String email, String password, String deviceId) {
		try {
			Log.e("XML",msg);
			if (msg.startsWith("success:")) {
				// Everything after the first colon is parsed as XML.
				String result[] = msg.split(":", 2);
				Log.e("XML",result[1]);
				// parse response XML
				String phone = utils.getDomElement(result[1]).getElementsByTagName("phone").item(0).getFirstChild().getNodeValue();

				//save data in preferences
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = preferences.edit();
				// The same deviceId is stored under both "track_device" and "device_id".
				editor.putString("track_device", deviceId);
				editor.putString("account_id", email);
				editor.putString("account_password", password);
			    editor.putString("device_id", deviceId);
			    editor.putString("phone", phone);
				// commit writes synchronously, so the values are saved before MainActivity is
				// started.
				editor.commit();
				
				Intent intent = new Intent(this, MainActivity.class);
		        startActivity(intent);
		        finish();
		        
			} else {
				Toast.makeText(this,"ERROR: "+msg,Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			// Any failure ends here, for example a reply with no phone element, where item(0)
			// returns null and the chained call throws.
			Toast.makeText(this,"Unable to login at this time", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}    
	}

	public void processSignIn() {
		final EditText email = (EditText)findViewById(R.id.emailTxt);
		final EditText password = (EditText)findViewById(R.id.passwordTxt);
		// The id is built from the email before validation, so it is computed even when the email
		// is empty.
		final String deviceId = utils.generateDeviceId(email.getText().toString());
		//check user email
		if (email.getText().toString().length() == 0) {
			Toast.makeText(this,"Provide the email", Toast.LENGTH_LONG).show();
		} else if (password.getText().toString().length() < 1) {
			Toast.makeText(this,"Password is too short", Toast.LENGTH_LONG).show();
		} else {
			//complete the task
			pdialog.show();
			// The credentials sent are the ones saved when the reply arrives.
			final String sentEmail = email.getText().toString(), sentPassword = password.getText().toString();
			utils.signIn(new DoInFuture() {
				@Override
				void onComplete(Object res) {
					pdialog.cancel();
					signInResult((String)res, sentEmail, sentPassword, deviceId);
				}
			}, sentEmail, sentPassword, deviceId);
		}
	}
		
}
