/*
 * Main menu activity that sets up shared helpers, inflates the main layout with its version label,
 * pads each button row by a third of the screen width and sends each button click to the matching
 * feature activity. A launch carrying a "silent" mode bundle under Intent.EXTRA_INTENT is closed
 * straight away. A chain of dialogs handles opting in to data collection: the email dialog uploads
 * the address through EmailUploader, and only a successful upload stores "email" in Settings. The
 * code dialog then stores "optInCode" and turns gathering on, and viewSettings picks which step to
 * show from those stored keys. Weather provider choice is shared through the "weather.settings"
 * preferences, written by weatherProviderChooser and read by weather.
 */
package solmelor.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import solmelor.about.AboutActivity;
import solmelor.aplog.APLogUtil;
import solmelor.campusmap.CampusMapActivity;
import solmelor.currentevents.CurrentEventsActivity;
import solmelor.datagathering.DataUploadTask;
import solmelor.datagathering.MainPipeline;
import solmelor.omguw.OMGUWActivity;
import solmelor.studies.DataGatheringStatus;
import solmelor.tools.FontHolder;
import solmelor.tools.ServicesTools;
import solmelor.tools.Settings;
import solmelor.tools.SettingsServicesNMore;
import solmelor.tools.UWaterlooAPI;
import solmelor.ui.edittexts.WatEditTextBasic;
import solmelor.undergradschedule.UndergradScheduleActivity;
import solmelor.watscookin.WatsCookinActivity;
import solmelor.weather.WeatherActivity;
import solmelor.weather2.WeatherActivity2;
import solmelor.wifilocation.WifiLocationActivity;

/**
 * 
 * The focal point of the Application.  This activity brings the users choice of
 * functional activity into focus.
 * 
 */
public class SolmeLorMainMenu extends Activity {

    private static final boolean IGNORE_REGISTRATION = false;
    private static final boolean ALLOW_WIFI_LOCATION_UPLOADER_TOOL = false;
    private static final boolean INSTRUMENTATION_ENABLED = false;
    
    /**
     * Progress dialog shared between uploadEmail, which creates and shows it, and
     * EmailUploader.onPostExecute, which closes it; each upload replaces the previous reference.
     */
    private ProgressDialog emailUploadDialog;

    /**
     * Set to this activity in onCreate so anonymous dialog listeners can reach it for hashing the
     * device id, toggling gathering and starting the status activity.
     */
    private Context context;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Shared helpers receive the asset manager and this activity before the intent check and
        // before super.onCreate.
        FontHolder.getInstance().set(getAssets());
        UWaterlooAPI.set(this);
        
        context = this;

        // A launch whose EXTRA_INTENT bundle has "mode" equal to "silent" calls finish().
        // Execution still continues through the rest of onCreate, so the layout is inflated
        // anyway; the containsKey check keeps getString from being compared when the key is
        // absent.
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            Bundle bundle = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
            if (bundle != null) {
                if (bundle.containsKey("mode") && bundle.getString("mode").equals("silent")) {
                    finish();
                }

            }
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        SettingsServicesNMore.scaleHeader(this);
        // If the package lookup fails, the exception is swallowed and the status view keeps
        // whatever text the layout gave it.
        try {
        	((TextView) findViewById(R.id.status))
        	.setText("v "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {}

        // Must come after setContentView, because setButtonSize looks up the button row layouts by
        // id.
        setButtonSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setButtonSize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	Toast.makeText(this, R.string.study_disabled, Toast.LENGTH_LONG).show();

        return true;
    }

    /**
     * Yes leads into the email opt-in dialog; No closes the dialog with nothing stored.
     */
    private void firstRun() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.first_run_title);
        alert.setMessage(R.string.first_run_message);

        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                showOptInMenu();

            }
        });

        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    /**
     * Builds a dialog holding one email field. A valid address starts the upload. An invalid one
     * shows a toast and opens a fresh copy of this dialog, so the user keeps being asked until
     * they enter a valid address or cancel.
     */
    private void showOptInMenu() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.data_collection_title);
        alert.setMessage(R.string.data_collection_message);

        final WatEditTextBasic email = new WatEditTextBasic(this);
        email.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint(R.string.dgs_enter_email);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);

        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (emailIsValid(email.getText().toString())) {
                    uploadEmail(email.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), R.string.invalid_email_addr,
                        Toast.LENGTH_LONG).show();
                    showOptInMenu();
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.setView(layout);
        alert.show();
    }

    private boolean emailIsValid(String email) {
        Pattern regex = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        return regex.matcher(email).matches();
    }

    /**
     * The progress dialog is not cancelable, so the user waits until EmailUploader finishes; the
     * raw bytes of the address are passed to execute while the String copy is kept for saving.
     */
    private void uploadEmail(String email) {
        emailUploadDialog = new ProgressDialog(this);
        emailUploadDialog.setCancelable(false);
        emailUploadDialog.setMessage(getString(R.string.uploading_email));
        emailUploadDialog.show();

        new EmailUploader(email).execute(email.getBytes());

    }

    /**
     * Upload task for the email address: it supplies the register path and application context to
     * DataUploadTask, and its onPostExecute decides the outcome from the Boolean it gets.
     */
    private class EmailUploader extends DataUploadTask {

        protected final String email;

        public EmailUploader(String email) {
            this.email = email;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog created in uploadEmail is hidden and then dismissed before any result
            // toast appears.
            emailUploadDialog.hide();
            emailUploadDialog.dismiss();

            // Only a successful upload stores "email", which is what moves viewSettings on to the
            // confirmation-code step.
            if (success) {
                SharedPreferences settings = new Settings(getApplicationContext());
                settings.edit().putString("email", email).commit();

                Toast.makeText(getApplicationContext(), getString(R.string.dgs_email_will_be_sent_to) + " "
                    + email + ".", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.could_not_send_email),
                    Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String getUploadPath() {
            return REGISTER_PATH;
        }

        @Override
        protected Context getContext() {
            return getApplicationContext();
        }
    }

    /**
     * Second opt-in step: it shows the stored email, offers a button that reopens the email
     * dialog, and asks for an activation code.
     */
    private void showEnterConfirmationMenu() {

        SharedPreferences settings = new Settings(getApplicationContext());

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.data_collection_confirmation_title);
        // Without a stored email this message would show "null"; viewSettings only reaches this
        // dialog once "email" is set.
        alert.setMessage(getString(R.string.dgs_email_will_be_sent_to) + " "
            + settings.getString("email", null) + ". " + getString(R.string.dgs_start_participating));

        Button changeEmail = new Button(this);
        changeEmail.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        changeEmail.setTextColor(Color.BLACK);
        changeEmail.setText(R.string.dgs_change_email);
        changeEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptInMenu();
            }
        });

        final WatEditTextBasic entry = new WatEditTextBasic(this);
        entry.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        entry.setHint(R.string.dgs_enter_code);
        entry.setInputType(InputType.TYPE_CLASS_TEXT);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(changeEmail);
        layout.addView(entry);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences settings = new Settings(getApplicationContext());

                // The code is upper-cased before it is checked and stored, so lowercase input is
                // treated the same as uppercase.
                String codeEntered = entry.getText().toString().toUpperCase();
                String hashId = ServicesTools.getHashedUUID(context);
                boolean validCode = APLogUtil.verifyCode(codeEntered, hashId, 0);

                // A valid code is committed together with the allow flag and the current time in
                // one edit, and then gathering is switched on. An invalid code shows a toast and
                // reopens this dialog.
                if (validCode) {
                    settings.edit().putString("optInCode", codeEntered)
                        .putBoolean("allowDataCollection", true)
                        .putLong("optInDate", System.currentTimeMillis())
                        .commit();
                    Toast.makeText(
                        getApplicationContext(),
                        R.string.dgs_now_gathering,
                        Toast.LENGTH_LONG).show();
                    MainPipeline.toggleGathering(context, true);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.invalid_activation_code,
                        Toast.LENGTH_LONG).show();
                    showEnterConfirmationMenu();
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.setView(layout);
        alert.show();
    }

    /**
     * Picks the opt-in step from stored settings: with no email it shows the email dialog, and
     * with an email but no code it shows the confirmation dialog. With both set, it opens
     * DataGatheringStatus if "allowDataCollection" is true, and otherwise only shows the opted-out
     * toast.
     */
    private void viewSettings() {

        SharedPreferences settings = new Settings(getApplicationContext());

        String email = settings.getString("email", null);
        String optInCode = settings.getString("optInCode", null);

        if (email == null) {
            showOptInMenu();
        } else if (optInCode == null) {
            showEnterConfirmationMenu();
        } else {

            if (settings.getBoolean("allowDataCollection", false)) {
                Intent status = new Intent(context, DataGatheringStatus.class);
                status.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(status);

            } else {
                Toast.makeText(getApplicationContext(), R.string.dgs_opted_out, Toast.LENGTH_LONG)
                    .show();
            }
        }
    }

    /**
     * Each of the eight button rows gets the same left padding from getLeftPadding and 5 px of top
     * padding. For example, a 480 px wide display gives 160 px on the left.
     */
    void setButtonSize() {

        LinearLayout mapLayout = (LinearLayout) findViewById(R.id.map_btn_layout);
        mapLayout.setPadding(getLeftPadding(), 5, 0, 0);

        LinearLayout usLayout = (LinearLayout) findViewById(R.id.us_btn_layout);
        usLayout.setPadding(getLeftPadding(), 5, 0, 0);

        LinearLayout ceLayout = (LinearLayout) findViewById(R.id.ce_btn_layout);
        ceLayout.setPadding(getLeftPadding(), 5, 0, 0);

        LinearLayout weatherLayout = (LinearLayout) findViewById(R.id.weather_btn_layout);
        weatherLayout.setPadding(getLeftPadding(), 5, 0, 0);

        LinearLayout wcLayout = (LinearLayout) findViewById(R.id.wc_btn_layout);
        wcLayout.setPadding(getLeftPadding(), 5, 0, 0);

        LinearLayout omgUWLayout = (LinearLayout) findViewById(R.id.omg_uw_btn_layout);
        omgUWLayout.setPadding(getLeftPadding(), 5, 0, 0);

        LinearLayout aboutLayout = (LinearLayout) findViewById(R.id.about_btn_layout);
        aboutLayout.setPadding(getLeftPadding(), 5, 0, 0);

        LinearLayout wifiLocationLayout = (LinearLayout) findViewById(R.id.wifi_btn_layout);
        wifiLocationLayout.setPadding(getLeftPadding(), 5, 0, 0);
    }

    int getLeftPadding() {
        // Integer division truncates the width, for example 800 / 3 gives 266.
        return getWindowManager().getDefaultDisplay().getWidth() / 3;
    }

    /**
     * Routes a click by the view's id to the matching navigation method; an id not listed here is
     * ignored.
     */
    public void buttonHandler(View view) {
        switch (view.getId()) {

            case R.id.map_btn:
                campusMap(view);
                break;
            case R.id.us_btn:
                undergradSchedule(view);
                break;
            case R.id.ce_btn:
                currentEvents(view);
                break;
            case R.id.weather_btn:
                weather(view);
                break;
            case R.id.wc_btn:
                watsCookin(view);
                break;
            case R.id.omg_uw_btn:
                omgUW(view);
                break;
            case R.id.about_btn:
                about(view);
                break;
            case R.id.wifi_btn:
                wifiLocation(view);
                break;
        }
    }

    private void about(View view) {

        broadcastUsage("about");

        Intent i = new Intent(view.getContext(), AboutActivity.class);
        startActivity(i);
    }

    private void campusMap(View view) {
        broadcastUsage("campusMap");

        Intent i = new Intent(view.getContext(), CampusMapActivity.class);
        startActivity(i);
    }

    private void undergradSchedule(View view) {
        broadcastUsage("undergradSchedule");

        Intent i = new Intent(view.getContext(), UndergradScheduleActivity.class);
        startActivity(i);
    }

    private void currentEvents(View view) {
        broadcastUsage("currentEvents");

        Intent i = new Intent(view.getContext(), CurrentEventsActivity.class);
        startActivity(i);
    }

    /**
     * Preferences file name used both by weather and by weatherProviderChooser, so a provider
     * saved in one is read by the other.
     */
    private static final String WEATHER_SETTINGS = "weather.settings";
    
    private void weather(View view) {
    	SharedPreferences settings = getSharedPreferences(WEATHER_SETTINGS, 0);
    	// A missing setting reads as 0, which processWeatherChoice treats as the API provider.
    	int weatherProvider = settings.getInt("defaultWeatherProvider", 0); //0 is the default/initial value
    	processWeatherChoice(weatherProvider, view);
    }

    /**
     * 0 opens WeatherActivity2 and 1 opens WeatherActivity; any other stored value falls back to
     * the same path as 0.
     */
    private void processWeatherChoice(int weatherProvider, View view) {
    	switch(weatherProvider) {
    	case 0: //UWaterlooAPI
    		broadcastUsage("weather_api");

            Intent i = new Intent(view.getContext(), WeatherActivity2.class);
            startActivity(i);
    		
            break;
    	case 1: //UWaterloo Station
    		broadcastUsage("weather_station");

            // i is declared in the case 0 branch but stays in scope for the whole switch, so each
            // later case assigns it before use.
            i = new Intent(view.getContext(), WeatherActivity.class);
            startActivity(i);
    		
            break;
    	default: //Catch all
    		broadcastUsage("weather_api");

            i = new Intent(view.getContext(), WeatherActivity2.class);
            startActivity(i);
    		
            break;
    	}
    }
    
    /**
     * Static so any Context can show the chooser. The clicked item index is saved directly as the
     * provider, so the order of items must match the case numbers in processWeatherChoice: index 0
     * maps to case 0 and index 1 to case 1.
     */
    public static void weatherProviderChooser(final Context c) {
        final CharSequence[] items = {"UWaterlooAPI", "UWaterloo Weather Station"}; //TODO hardcoded choices
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(R.string.weather_choose_provider);
        builder.setItems(items, new DialogInterface.OnClickListener() { //Saves the chosen provider as default.
        	@Override
        	public void onClick(DialogInterface dialogInterface, int item) {
        		Toast.makeText(c, R.string.weather_saved_default, Toast.LENGTH_LONG).show();
        		
        		SharedPreferences settings = c.getSharedPreferences(WEATHER_SETTINGS, 0);
        		settings.edit().putInt("defaultWeatherProvider", item).commit();
        	}
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void watsCookin(View view) {
        broadcastUsage("watsCookin'");

        Intent i = new Intent(view.getContext(), WatsCookinActivity.class);
        startActivity(i);
    }

    private void omgUW(View view) {
        broadcastUsage("omgUW");

        Intent i = new Intent(view.getContext(), OMGUWActivity.class);
        startActivity(i);
    }

    /**
     * Unlike the other navigation methods, this one does not call broadcastUsage before starting
     * its activity.
     */
    private void wifiLocation(View view) {

        Intent i = new Intent(view.getContext(), WifiLocationActivity.class);
        startActivity(i);
    }

    /**
     * Receives the label each navigation method passes, for example "campusMap" or
     * "weather_station"; the body does nothing with it.
     */
    private void broadcastUsage(String appName) {
        // Usage logging is disabled.
    }
}
