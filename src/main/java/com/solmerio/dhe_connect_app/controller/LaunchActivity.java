/*
 * Splash screen that registers the app-wide visibility tracker, creates the settings, device
 * registry and discovery singletons, and shows the version name. After 3 seconds in the foreground
 * it routes to the first real screen. That is the welcome screen only when the setup wizard flag
 * is set, no device is visible and dummy mode is off; every other case goes to device selection.
 */
package com.solmerio.dhe_connect_app.controller;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.solmerio.dhe_connect_app.R;
import com.solmerio.dhe_connect_app.datastore.AppSettings;
import com.solmerio.dhe_connect_app.datastore.DeviceDiscovery;
import com.solmerio.dhe_connect_app.datastore.DeviceRegistry;
import com.solmerio.dhe_connect_app.view.CustomTextView;

public class LaunchActivity extends ImmersiveActivity {
	
	private static final String logTag = LaunchActivity.class.getSimpleName();
	
	private final int delayMillis = 3000;
	
	private CountDownTimer splashTimer = null;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Registering before super.onCreate lets the tracker also receive the creation callback
		// that Activity.onCreate dispatches for this activity.
		this.getApplication().registerActivityLifecycleCallbacks(AppVisibilityTracker.getInstance(this));
		
		// Call the parent class first
		super.onCreate(savedInstanceState);
		
		// Initialize the AppSettings, DeviceRegistry and DeviceDiscovery objects
		AppSettings.getInstance(this);
		// These getInstance calls only force the singletons to be created early; their return
		// values are discarded.
		DeviceRegistry.getInstance(this);
		DeviceDiscovery.getInstance(this);
		
		// Build the layout
		setContentView(R.layout.launch_activity);
		CustomTextView versionTextView = findViewById(R.id.textViewVersion_LaunchActivity);
		
		// Set the version number in a TextView
	    try {
	        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        String versionName = packageInfo.versionName;
	        versionTextView.setText(versionName);
	    } catch(PackageManager.NameNotFoundException nameNotFoundException) {
	    	versionTextView.setText("");
	    }
		
		splashTimer = new CountDownTimer(delayMillis, 1000) {
	         @Override
	         public void onTick(long millisUntilFinished) {
	         }
	         @Override
	         public void onFinish() {
			     // Refresh the visible devices
			     DeviceRegistry.getInstance(LaunchActivity.this).refreshVisible(1);
			     if (AppSettings.getInstance(LaunchActivity.this).isSetupWizard() && DeviceRegistry.getInstance(LaunchActivity.this).getVisibleDevices().isEmpty() && !AppSettings.getInstance(LaunchActivity.this).isDummyMode()) {
					 Intent welcomeIntent = new Intent(LaunchActivity.this, WelcomeActivity.class);
					 startActivity(welcomeIntent);
				     overridePendingTransition(0, 0);
				     finish();
			     } else {
			         Intent deviceSelectIntent = new Intent(LaunchActivity.this, DeviceSelectActivity.class);
			         startActivity(deviceSelectIntent);
			         overridePendingTransition(0, 0);
			         finish();
			     }
		     }
		};
		
		return;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause () {
		
		// Call the parent class first
		super.onPause();
		
		// Cancel the countdown timer, if set
		if (splashTimer != null) {
			splashTimer.cancel();
		}
		
		return;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume () {
		
		// Call the parent class first
		super.onResume();
		
		// Start the countdown timer, if scheduled
		if (splashTimer != null) {
			// CountDownTimer.start restarts from the full delay, so any pause and resume makes the
			// splash wait the whole 3 seconds again.
			splashTimer.start();
		}
		
		return;
	}
    
}
