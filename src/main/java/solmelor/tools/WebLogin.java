package solmelor.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import solmelor.main.R;
import solmelor.mygrades.QuestSession;

/**
 * This screen prompts for a username and password, logs in to the "quest" or "jobmine" site, and
 * puts the resulting Session in ObjectHolder under that type.
 */
public class WebLogin extends Activity{

	ProgressDialog loggingInDialog = null;
	private final String DOCUMENT_DOMAIN = "document.domain = ";
	private static String type;
	
	//Quest login 
	private final String QUEST_LOGIN_URI = "https://quest.pecs.uwaterloo.ca/psp/SS/?cmd=login";
	private final String QUEST_ICSID_URI = "https://quest.pecs.uwaterloo.ca/psc/SS/ACADEMIC/SA/c/SA_LEARNER_SERVICES.SSS_STUDENT_CENTER.GBL?PORTALPARAM_PTCNAV=HC_SSS_STUDENT_CENTER&EOPP.SCNode=SA&EOPP.SCPortal=ACADEMIC&EOPP.SCName=CO_EMPLOYEE_SELF_SERVICE&EOPP.SCLabel=Self%20Service&EOPP.SCPTfname=CO_EMPLOYEE_SELF_SERVICE&FolderPath=PORTAL_ROOT_OBJECT.CO_EMPLOYEE_SELF_SERVICE.HC_SSS_STUDENT_CENTER&IsFolder=false&PortalActualURL=https%3a%2f%2fquest.pecs.uwaterloo.ca%2fpsc%2fSS%2fACADEMIC%2fSA%2fc%2fSA_LEARNER_SERVICES.SSS_STUDENT_CENTER.GBL&PortalRegistryName=ACADEMIC&PortalServletURI=https%3a%2f%2fquest.pecs.uwaterloo.ca%2fpsp%2fSS%2f&PortalURI=https%3a%2f%2fquest.pecs.uwaterloo.ca%2fpsc%2fSS%2f&PortalHostNode=SA&NoCrumbs=yes";
	private final String QUEST_DOCUMENT_DOMAIN = "document.domain = \"pecs.uwaterloo.ca\";"; 

	//Jobmine specific login
	private final String JOBINE_LOGIN_URI = "https://jobmine.ccol.uwaterloo.ca/psp/ES/?cmd=login&languageCd=ENG";
	private final String JOBINE_DOCUMENT_DOMAIN = "document.domain = \"ccol.uwaterloo.ca\";"; 
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_login);		
		SettingsServicesNMore.scaleHeader(this);
		((TextView) findViewById(R.id.app_name)).setText(R.string.web_login_name);
		// The type is static because the Login task reads it later. Values other than "quest" or
		// "jobmine" show no prompt and leave the activity open.
		type = getIntent().getExtras().getString("type");
		if(type.equals("quest"))//if quest
			questLogin();				
		else if(type.equals("jobmine"))//if jobmine
			jobmineLogin();
	}
	

	//Prompt and log in user
	private void jobmineLogin() {
		loggingInDialog = new ProgressDialog(this);
		// The progress dialog can be cancelled, but only the dialog is closed; the Login task
		// keeps running.
		loggingInDialog.setCancelable(true);
		loggingInDialog.setMessage(getString(R.string.web_jobmine_login));
		promptForUSID();
		
	}
	
	//Prompt and log in user
	private void questLogin() {
		loggingInDialog = new ProgressDialog(this);
		loggingInDialog.setCancelable(true);
		loggingInDialog.setMessage(getString(R.string.web_quest_login));
		promptForUSID();	
	}
	
	//Remove the credentials from the hidden preferences file.
	void removeCredentials() {
		SharedPreferences credentials = new ObscuredSharedPreferences(this, this.getSharedPreferences("cred.dat", Context.MODE_PRIVATE));
		credentials.edit().putString("username", null).commit();
		credentials.edit().putString("password", null).commit();
	}
	
	//This opens a prompt for the user to log in with their USID
	private void promptForUSID (){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.web_login_name);
		alert.setMessage(R.string.web_prompt_message);
		//Create a check box
		final CheckBox remember = new CheckBox(this);
		remember.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		remember.setText("Remember Me");
		//Set the function to be carried out when remember me is toggled.
		remember.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Unchecking deletes the saved credentials right away, before OK is pressed.
				if (remember.isChecked())
					Toast.makeText(getApplicationContext(), R.string.web_remove_credentials, Toast.LENGTH_SHORT).show();
				else
					removeCredentials();
			}
		});
		//Set and initilize the User EditText
		final EditText usernameText = new EditText(this); 
		usernameText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		usernameText.setHint(R.string.web_username);
		//Set and initilize the Password EditText
		final EditText passwordText = new EditText(this);
		passwordText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		passwordText.setHint(R.string.web_password);
		//Set to be a password.
		new PasswordTransformationMethod();
		passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());	
		//LinearLayout to hold the check box and the text fields
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(remember);
		layout.addView(usernameText);
		layout.addView(passwordText);
		//If stored credentials exist, check remember me and auto fill in the username and password fields
		if (storedCredentailsExist()){
			remember.setChecked(true);
			SharedPreferences credentials = new ObscuredSharedPreferences(this, this.getSharedPreferences("cred.dat", Context.MODE_PRIVATE));
			usernameText.setText(credentials.getString("username", ""));
			passwordText.setText(credentials.getString("password", ""));
		}
		//Set the view for the Alert Dialog.
		alert.setView(layout);
		//Set a positive button, this shows the logging in dialog and starts the login
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  	  
				// Credentials are saved before the login is tried, so they are stored even when
				// the login fails.
				if (remember.isChecked()){
					//Get the preferneces and save them.
					SharedPreferences credentials = new ObscuredSharedPreferences(getApplicationContext(), getApplicationContext().getSharedPreferences("cred.dat", Context.MODE_PRIVATE));
					credentials.edit().putString("username",usernameText.getText().toString()).commit();
					credentials.edit().putString("password", passwordText.getText().toString()).commit();
				}
				loggingInDialog.show();
				// The network login runs off the UI thread. The order is username first, then
				// password, to match params[0] and params[1].
				new Login().execute(new String[] {usernameText.getText().toString(), passwordText.getText().toString()});
			}  
		});  
		//Set a negative button, this should kill the current activity
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  
				// Cancel reports RESULT_CANCELED to the caller.
				WebLogin.this.setResult(RESULT_CANCELED, null);
				WebLogin.this.finish();
			}  
		});
		//Show the prompt for login
		alert.show();
	}
	
	//Checks to see of a username and password exist. 
	private boolean storedCredentailsExist() {
		boolean exists = false;
		try{
			SharedPreferences credentials = new ObscuredSharedPreferences(this, this.getSharedPreferences("cred.dat", Context.MODE_PRIVATE));
			// Both the username and the password must be present to count as saved.
			if(credentials.getString("username", null) != null && 
					credentials.getString("password", null) != null) 
				exists = true;
		}catch (Exception e){
			// Any error reading the preferences is treated as no saved credentials.
			exists = false;
		}
		return exists;
	}
	
	//Login to the specified site and grab necessary data
	private class Login extends AsyncTask<String, String, Session> {

		/**
		 * The parameters are the username and password, in that order.
		 */
		@Override
		protected Session doInBackground(String... params) {
			return login(params[0], params[1]);
		}
		
		//Log the user into their respective site
		private Session login(String username, String password) {
			try {
				//Define the HTTP client
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpEntity entity;
				HttpResponse response;
				//Define the HTTP POST
				HttpPost httpPost;	
				//User credentials
				ArrayList<NameValuePair> paramsPost = new ArrayList<NameValuePair>(4);

				if(type.equals("quest")){//if quest
					httpPost = new HttpPost(QUEST_LOGIN_URI);
					paramsPost.add(new BasicNameValuePair("userid", username));
					paramsPost.add(new BasicNameValuePair("pwd", password));
					paramsPost.add(new BasicNameValuePair("httpPort", ""));
					// The timezone offset is always sent as "0".
					paramsPost.add(new BasicNameValuePair("timezoneOffset", "0"));
					httpPost.setEntity(new UrlEncodedFormEntity(paramsPost));
					response = httpClient.execute(httpPost);
					entity = response.getEntity();
					String html = EntityUtils.toString(entity);
					// Login counts as successful only if the returned page has a document.domain
					// marker. A quest session then makes two more GETs on the same client, so they
					// carry the login cookies.
					return entity != null && isLoggedIn(html) ? new QuestSession(httpClient, findICSID(httpClient), findICStateNum(httpClient)) :  null;
				}
				else if(type.equals("jobmine")){//if jobmine
					httpPost = new HttpPost(JOBINE_LOGIN_URI);
					paramsPost.add(new BasicNameValuePair("userid", username));
					paramsPost.add(new BasicNameValuePair("pwd", password));
					paramsPost.add(new BasicNameValuePair("submit", "Submit"));
					paramsPost.add(new BasicNameValuePair("timezoneOffset", "0"));
					httpPost.setEntity(new UrlEncodedFormEntity(paramsPost));
					response = httpClient.execute(httpPost);
					entity = response.getEntity();
					String html = EntityUtils.toString(entity);
					return entity != null && isLoggedIn(html) ? new Session(httpClient) :  null;
				}

			} catch (Exception e) {e.printStackTrace();}
			return null;
		}

		/**
		 * This fetches the student center page and reads the hidden ICSID field. It returns "" if
		 * the field is absent or any request fails.
		 */
		private String findICSID(DefaultHttpClient httpClient) {
			String ICSID = "";
			try {
				String html = "";
				HttpResponse response;
				HttpGet httpGet;

				//Get the html for the page
				httpGet = new HttpGet(QUEST_ICSID_URI);
				response = httpClient.execute(httpGet);
				html = EntityUtils.toString(response.getEntity());

				//Search for the ICSID
				String searchString = "<input type='hidden' name='ICSID' id='ICSID' value='";
				if(html.contains(searchString))
					ICSID = html.substring(html.indexOf(searchString)+searchString.length(), html.indexOf("' />", html.indexOf(searchString)+searchString.length()));

			} catch (Exception e) {e.printStackTrace();}
			return ICSID;
		}

		/**
		 * This makes its own request for the same page as findICSID, separately, to read
		 * ICStateNum. It returns "" when the field is absent or on failure.
		 */
		private String findICStateNum(DefaultHttpClient httpClient) {
			String ICStateNum = "";
			try {
				String html = "";
				HttpResponse response;
				HttpGet httpGet;

				//Get the html for the page
				httpGet = new HttpGet(QUEST_ICSID_URI);
				response = httpClient.execute(httpGet);
				html = EntityUtils.toString(response.getEntity());

				//Search for the ICStateNum
				String searchString = "<input type='hidden' name='ICStateNum' id='ICStateNum' value='";
				if(html.contains(searchString))
					ICStateNum = html.substring(html.indexOf(searchString)+searchString.length(), html.indexOf("' />", html.indexOf(searchString)+searchString.length()));
			} catch (Exception e) {e.printStackTrace();}
			return ICStateNum;
		}

		private boolean isLoggedIn(String s) {
			// Either site's marker is accepted, whatever the current type is.
			return s.contains(QUEST_DOCUMENT_DOMAIN) || s.contains(JOBINE_DOCUMENT_DOMAIN);
		}

		@Override
		protected void onPostExecute(Session currentSession) {
			//Hide the prompt when done.
			loggingInDialog.hide();
			loggingInDialog.dismiss();
			//Store the session in the shared object holder
			ObjectHolder.getInstance().set(type, currentSession);
			//Finish the activity
			WebLogin.this.finish();
		}

	}
}
