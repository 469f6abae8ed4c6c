/*
 * Registration screen: it checks the sign-up form locally, then hands the values to Utils.signUp
 * with a DoInFuture callback while a progress dialog is shown. When the callback reports
 * "success", the account details are saved to the default shared preferences and MainActivity
 * replaces this screen; any other reply is shown as a toast. The login button opens LoginActivity
 * instead.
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
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SignupActivity extends Activity{
	/**
	 * Helper used here for device-id generation, the sign-up request and error dialogs.
	 */
	Utils utils;
	/**
	 * Shown while the sign-up request runs and cancelled in its callback; since it is cancelable,
	 * the user can dismiss it, but signupResult still runs when the reply arrives.
	 */
	ProgressDialog pdialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		utils = new Utils(this);
		pdialog = new ProgressDialog(this);
		pdialog.setCancelable(true);
		pdialog.setMessage("Please wait..");

		this.setTitleColor(Color.parseColor("#0E2351"));
		this.getActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#0E2351")));
		
		setContentView(R.layout.signup);
		setTitle("Register with RAMANI");
		addListenerOnButton();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}
	

	public void addListenerOnButton() { 
		Button btnLogin = (Button)findViewById(R.id.loginBtn);
			btnLogin.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View arg0) {
				displayLogin();
				
			}
			
		});
			Button btnSignup = (Button)findViewById(R.id.signupBtn);
		btnSignup.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View arg0) {
				processSignup();
				
			}
			
		});
	}
	public void displayLogin(){
		Intent intent = new Intent(this, LoginActivity.class);
	    startActivity(intent);
	}
	
	/**
	 * msg is matched case-insensitively, so "SUCCESS" also counts. A null msg throws inside the
	 * try and ends in the generic toast plus an error dialog.
	 */
	public void signupResult(String msg, String email, String password, String deviceId, String phone){
		try{
			if(msg.equalsIgnoreCase("success")){
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				// The same deviceId is stored under two keys, "track_device" and "device_id".
				editor.putString("track_device", deviceId);
				editor.putString("account_id", email);
				editor.putString("account_password", password);
				editor.putString("device_id", deviceId);
				editor.putString("phone", phone);
				// commit writes synchronously, so the values are stored before MainActivity starts
				// and can read them.
				editor.commit();
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				// finish removes this screen from the back stack, so Back from MainActivity does
				// not return to the form.
				finish();
			}else{
				Toast.makeText(this, "ERROR: "+msg, Toast.LENGTH_LONG).show();
			}
		}catch(Exception e){
			Toast.makeText(this, "Unable to signup at this time", Toast.LENGTH_LONG).show();
			utils.displayMessage("Error", e.getMessage()); 
		}
	}
	
	
	public void processSignup(){
		final EditText email = (EditText)findViewById(R.id.signupemailTxt);
		final EditText password1 = (EditText)findViewById(R.id.signuppasswordTxt);
		final EditText phone = (EditText)findViewById(R.id.signupphoneTxt);
		final EditText password2 = (EditText)findViewById(R.id.cpasswordTxt);
		// The id is derived before validation, so it is computed even when the email field is
		// empty.
		final String deviceId = utils.generateDeviceId(email.getText().toString());
		
		// Checks run in order and only the first failure is reported; for example, a 5-character
		// password with an empty phone reports only the phone.
		if(phone.getText().toString().length()==0){
			Toast.makeText(this, "Please provide the phone number in this device", Toast.LENGTH_LONG).show();
		}
		else if(email.getText().toString().length()==0){
			Toast.makeText(this, "Provide the email", Toast.LENGTH_LONG).show();
		}else if(password1.getText().toString().length()<6){
			Toast.makeText(this, "Password is too short. At least 6 characters", Toast.LENGTH_LONG).show();
		}else if(!password1.getText().toString().equals(password2.getText().toString())){
			Toast.makeText(this, "The passwords do not match", Toast.LENGTH_LONG).show();
		}else{
			pdialog.show();
			utils.signUp(new DoInFuture(){

				@Override
				void onComplete(Object res) {
					pdialog.cancel();
					// The field texts are read again here, at completion time, rather than reusing
					// the values sent in the request.
					signupResult((String)res, email.getText().toString(), password1.getText().toString(), deviceId, phone.getText().toString());
				}
				
			}, email.getText().toString(), password1.getText().toString(), deviceId, phone.getText().toString());
		}
	}
}
