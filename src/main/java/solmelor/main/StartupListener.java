package solmelor.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StartupListener extends BroadcastReceiver { 

	@Override
	public void onReceive(Context context, Intent intent) { 
		// Launch SolmeLor in background
		Intent solmeLor = new Intent(context, SolmeLorMainMenu.class);
		// A receiver is not an activity, so starting one from its context requires a new task.
		solmeLor.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Bundle bundle = new Bundle();
		// SolmeLorMainMenu looks for this key and value and finishes at once.
		bundle.putString("mode", "silent");
		
		solmeLor.putExtra(Intent.EXTRA_INTENT, bundle);
		
		context.startActivity(solmeLor);
	} 
}
