/*
 * Collects an email and password, asks Utils to sign in, and on a "success:" reply parses the XML
 * payload for a phone number. It stores account details in default SharedPreferences, then opens
 * MainActivity. processSignIn validates input and shows the progress dialog, and the DoInFuture
 * callback closes it and passes the reply to signInResult.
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

import org.w3c.dom.Document;

public class LoginActivity extends Activity {

	ProgressDialog pdialog;
	Utils utils;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // utils and pdialog must exist before any button is tapped, since processSignIn and its
        // callback use both.
        utils = new Utils(this);
        pdialog = new ProgressDialog(this);
        pdialog.setCancelable(true);
        pdialog.setMessage("Please wait..");
		setContentView(R.layout.login);

        setTitleColor(Color.parseColor("#0E2351"));
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0E2351")));
		setTitle("RAMANI LOGIN");
		addListenerOnButton();
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	public void displaySignup()
	{
		Intent i =new Intent(this, SignupActivity.class);
		startActivity(i);
	}
	public void addListenerOnButton() {

		Button btnLogin = (Button) findViewById(R.id.loginBtn);

		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				processSignIn();
			}
		});
		Button btnSignup = (Button) findViewById(R.id.signupBtn);
        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                displaySignup();
            }

        });
	}
    /**
     * ret is the raw server reply; anything not starting with "success:" is shown to the user as
     * an error toast.
     */
    public void signInResult(String ret, String email, String password, String deviceId)
    {

        try {
            Log.e("XML",ret);
            if(ret.startsWith("success:"))
            {
                // Limit 2 splits only at the first colon, so colons inside the XML survive:
                // "success:<r t='1:2'/>" gives res[1] = "<r t='1:2'/>".
                String res[] = ret.split(":", 2);
                Log.e("XML",res[1]);

                Document doc = utils.getDomElement(res[1]);
                // Takes the text of the first phone element; a missing element or empty tag
                // throws, and the catch below reports it.
                String phone = doc.getElementsByTagName("phone").item(0).getFirstChild().getNodeValue();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPref.edit();

                // The same device id is stored under both track_device and device_id.
                editor.putString("track_device", deviceId); // we will track this device
                editor.putString("account_id", email);
                editor.putString("account_password", password);
                editor.putString("device_id", deviceId);
                editor.putString("phone", phone);

                editor.commit();

                Intent i =new Intent(this, MainActivity.class);
                startActivity(i);
                // finish removes the login screen so Back from MainActivity does not return here.
                this.finish();
            }
            else
            {
                Toast.makeText(this,"ERROR: "+ret, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e)
        {
            // Parsing errors, a null reply or other exceptions all end here with a generic toast.
            Toast.makeText(this,"Unable to login at this time", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }
    public void processSignIn()
    {
        EditText email = (EditText) findViewById(R.id.emailTxt);
        EditText password = (EditText) findViewById(R.id.passwordTxt);
        // The device id is derived from the email text before validation, so it is computed even
        // for empty input.
        String deviceId = utils.generateDeviceId(email.getText().toString());
        if(email.getText().toString().length()==0)
        {
            Toast.makeText(this,"Provide the email", Toast.LENGTH_LONG).show();
            return;
        }
        // Length below 1 only rejects an empty password.
        if(password.getText().toString().length()<1)
        {
            Toast.makeText(this,"Password is too short", Toast.LENGTH_LONG).show();
            return;
        }
        pdialog.show();
        // Final copies let the anonymous callback use the exact values that were sent.
        final String sentEmail = email.getText().toString(), sentPassword = password.getText().toString();
        utils.signIn(new DoInFuture()
        {
            @Override
            void onComplete(Object obj)
            {
                pdialog.cancel();
                // The dialog is dismissed before the result is handled, so it never stays open on
                // success or error.
                signInResult((String) obj,sentEmail,sentPassword,deviceId);
            }
        }, sentEmail,sentPassword,deviceId);

    }


}
