/*
 * Shows a three-tab screen whose first tab lists the titles of active applications. onCreate
 * builds the tabs, prepares a cancelable progress dialog, registers with the shared model and
 * launches the login activity. onActivityResult then reads the session stored under "jobmine" in
 * ObjectHolder: without one it shows a toast and finishes; with one it shows the dialog and starts
 * a load with the session's client. The model's notification calls update, which hides the dialog
 * and fills the list. onDestroy removes the registration.
 */
package solmelor.myjobmine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import solmelor.main.R;
import solmelor.tools.ObjectHolder;
import solmelor.tools.Session;
import solmelor.tools.SettingsServicesNMore;
import solmelor.tools.WebLogin;

public class MyJobmineActivity extends Activity implements Observer {
	private final ApplicationsListModel applicationsListModel_ = ApplicationsListModel.getInstance();
	private ProgressDialog loadingDialog_ = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mj);
        SettingsServicesNMore.scaleHeader(this);
        
        ((TextView)findViewById(R.id.app_name)).setText(R.string.jobmine_app_name);
        ((TextView)findViewById(R.id.status)).setText(" ");
        
        buildTabbedView();
                
        loadingDialog_ = new ProgressDialog(this);
        loadingDialog_.setCancelable(true);
        loadingDialog_.setMessage(getString(R.string.loading));
        
        // Registered before any load starts, so the notification cannot be missed. The singleton
        // model keeps this reference until onDestroy removes it.
        applicationsListModel_.addObserver(this);
        
        // Start log in process
    	Intent login = new Intent(this, WebLogin.class);
    	login.putExtra("type", "jobmine");
    	// The request code is not checked on return; only whether a session was stored decides
    	// what happens next.
    	startActivityForResult(login, 1);
    }
    
    private void buildTabbedView() {
    	TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
        tabs.setup();        
        
        // Create all the tabs
        addTab(tabs, "Apps", R.id.applications);
        addTab(tabs, "Interviews", R.id.interviews);
        addTab(tabs, "Rankings", R.id.rankings);
    }
    
    public void addTab(TabHost tabs, String name, int viewId) {
    	// inflate the tab label view
        LayoutInflater lInflater = LayoutInflater.from(this);
        View tabindicator = lInflater.inflate(R.layout.mj_tabs_bg, null);
        
        // get a reference to the text view within the inflated label view just for setting its text
        TextView tv = (TextView) tabindicator.findViewById(R.id.tabsText);
        tv.setText(name);
        // The tab tag is the lower-cased label, for example "Apps" becomes "apps".
        tabs.addTab(tabs.newTabSpec(name.toLowerCase())
                .setIndicator(tabindicator)
                .setContent(viewId));
    }
    
    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Session session = (Session) ObjectHolder.getInstance().get("jobmine");
		
		// A missing session, whether login failed or was backed out of, ends the activity.
		if (session == null) {
			Toast.makeText(getApplicationContext(), 
					R.string.mg_cannot_connect, 
					Toast.LENGTH_SHORT).show();
			
			finish();
		}
		else {			
			loadingDialog_.show();
			applicationsListModel_.load(session.client);
		}
	}
    
    public void populateApplicationsList() {
    	List<ActiveApplication> applications = applicationsListModel_.getApplications();
		
		// A null list from a failed or empty load leaves the list view as it was, with no message.
		if ( applications != null ) {
			// The row layout must be a TextView, because getView casts the returned view to one.
			ArrayAdapter<ActiveApplication> aa = new ArrayAdapter<ActiveApplication>(this, R.layout.us_schedulelist_item, applications) {                 
	            @Override
	            public View getView(int position, View convertView, ViewGroup parent) {
	            	View view = super.getView(position, convertView, parent);
	                
	                // Each row's text is the title at the same position in the model's current
	                // list, not the adapter item's toString.
	                if (view != null) {
	                    ((TextView) view).setText(applicationsListModel_.getApplications().get(position).getTitle());
	                }
	                
	                return view;
	            }
	        };
	        
	        ListView listApps = (ListView) findViewById(R.id.applications);
	        listApps.setAdapter(aa);
		}
    }
    
    @Override
    protected void onDestroy() {
    	applicationsListModel_.deleteObserver(this);
    	super.onDestroy();
    }
    
    @Override
	public void update( Observable observable, Object data ) {
    	if ( observable instanceof ApplicationsListModel ) {
    		// Any notification from the model hides the dialog, even when the load produced
    		// nothing.
    		loadingDialog_.hide();
    		populateApplicationsList();
    	}
    }
}
