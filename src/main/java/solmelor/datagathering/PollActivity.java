/*
 * Shows a multiple-choice list of five time ranges. On button press it joins the checked entries
 * with newlines, or uses "None", and sends them to MainPipeline as a data intent tagged with this
 * class name. It also stores the response time in Settings, where MainPipeline.onDataReceived
 * reads it to decide whether to post a poll reminder.
 */
package solmelor.datagathering;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import edu.mit.media.funf.probe.Probe;

import solmelor.main.R;
import solmelor.tools.Settings;

public class PollActivity extends Activity {
	/**
	 * MainPipeline.onDataReceived reads these same keys.
	 */
	public final static String INVOKED_TIME_KEY_PFX = "PollLastInvokedTime";
	public final static String RESPONDED_TIME_KEY_PFX = "PollLastRespondedTime";
	/**
	 * Used by the 1 hour and 24 hour checks in MainPipeline.onDataReceived.
	 */
	public final static long PERIOD_TO_ASSUME_POLL_WAS_NEGLECTED = 1*60*60*1000; //1 hour in miliseconds
	public final static long PERIOD_BETWEEN_TWO_REPOSNSES =  24*60*60*1000; //1 day in miliseconds
    ListView myList;
    Button getChoice;
    /**
     * Set when the activity instance is created, so the submitted TIMESTAMP is when the poll
     * opened, not when it was answered.
     */
    private long timestamp = System.currentTimeMillis();
    private String pollRepondedKey =  RESPONDED_TIME_KEY_PFX;
    
    
    String[] listContent = {"8:00 AM - 12:00 PM", "12:00 PM - 2:00 PM", "2:00 PM - 6:00 PM", "6:00 PM - 10:00 PM", "10:00 PM - 8:00 AM"};
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll);
        myList=(ListView)findViewById(R.id.list);
        getChoice=(Button)findViewById(R.id.getchoice);
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
                android.R.layout.simple_list_item_multiple_choice, listContent);
           myList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
           myList.setAdapter(adapter);
           
       getChoice.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               String selected = "";
               int cntChoice = myList.getCount();
 
               SparseBooleanArray sparseBooleanArray = myList.getCheckedItemPositions();
 
               for(int i = 0; i < cntChoice; i++){
                   // Positions the user never touched are absent from the sparse array and read as
                   // false, so only checked rows are added.
                   if(sparseBooleanArray.get(i)) {
                       selected += myList.getItemAtPosition(i).toString() + "\n";
                   }
               }
               // An empty selection is still submitted, as "None", so a response time is recorded
               // either way.
               if (selected.length() == 0) {
                   selected = "None";
               }
               Toast.makeText(PollActivity.this, "Submitting: \n" + selected + "\n" +"Thank you!", Toast.LENGTH_SHORT).show();
               submitPoll("UsedByOthers", selected);
               finish();
           }});
        
    }

    public void submitPoll(String key, String value) {
    	 // need to schedule pipeline to handle this
        Intent pollIntent = new Intent(this.getApplicationContext(), MainPipeline.class);
        // MainPipeline.onHandleIntent passes this action on to the superclass handler, because it
        // is neither RUN_ONCE nor DELETE_FILE.
        pollIntent.setAction(Probe.ACTION_DATA);
        pollIntent.putExtra("PROBE", PollActivity.class.getName());
        pollIntent.putExtra("TIMESTAMP", timestamp);
        pollIntent.putExtra(key, value);
        SharedPreferences sp = new Settings(getApplicationContext());
        // The reminder needs at least 24 hours since this value and 1 hour since the last
        // reminder.
        sp.edit().putLong(pollRepondedKey, System.currentTimeMillis()).commit();
        startService(pollIntent);
    }	
}
