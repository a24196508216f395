/*
 * Shows the app's installed version name and lets the user leave the screen. Home goes to device
 * selection, while the return button and the system back key both go to settings. Each exit starts
 * its target with no transition animation and finishes this screen, so it does not stay on the
 * back stack.
 */
package com.solmerio.dhe_connect_app.controller;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.solmerio.dhe_connect_app.R;
import com.solmerio.dhe_connect_app.view.CustomTextView;

public class InfoVersionActivity extends ImmersiveActivity {
	
	private static final String logTag = InfoVersionActivity.class.getSimpleName();
	
	/**
	 * Shared by the return button and the back key so both leave the same way.
	 */
	private void navigateToSettings () {
		startActivity(new Intent(InfoVersionActivity.this, SettingsActivity.class));
		overridePendingTransition(0, 0);
		finish();
	}
	
	public void clickHome_InfoVersionActivity(View clickedView) {
			startActivity(new Intent(InfoVersionActivity.this, DeviceSelectActivity.class));
			overridePendingTransition(0, 0);
			finish();
		return;
	}
	
    public void clickReturn_InfoVersionActivity(View clickedView) {
    		navigateToSettings();
    	return;
    } 
	
	@Override
	public void onBackPressed() {
		navigateToSettings();
		return;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Call the parent class first
		super.onCreate(savedInstanceState);
		
		// Build the layout
		setContentView(R.layout.info_version_activity);
		CustomTextView versionTextView = findViewById(R.id.textViewVersion_InfoVersionActivity);
		
		// Set the version number in a TextView
	    try{
	        // Looks up this app's own package by name; flags 0 asks only for the basic package
	        // info, which already includes versionName.
	        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        String versionName = packageInfo.versionName;
	        versionTextView.setText(versionName);
	    } catch(PackageManager.NameNotFoundException nameNotFoundException){
	    	// If the lookup fails, the version field is shown empty rather than stopping screen
	    	// creation.
	    	versionTextView.setText("");
	    }
	}

}
