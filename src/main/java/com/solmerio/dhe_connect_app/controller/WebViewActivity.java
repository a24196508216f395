/*
 * Hosts a device's web interface, or a bundled dummy-mode page, in a WebView with JavaScript and
 * DOM storage enabled. Host name, address, pairing flag and caller come from the launching intent
 * or from saved state, and are written back on each state save. After a page finishes loading, the
 * app language is pushed into the page once per instance. Leaving reads the page's stored
 * websocket data to learn the pairing state, records it in the device registry, then returns to
 * configuration or device selection depending on the caller.
 */
package com.solmerio.dhe_connect_app.controller;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.solmerio.dhe_connect_app.R;
import com.solmerio.dhe_connect_app.datastore.AppSettings;
import com.solmerio.dhe_connect_app.datastore.DeviceRegistry;
import com.solmerio.dhe_connect_app.view.CustomButton;

public class WebViewActivity extends SetupWizardActivity {
	
	private static final String logTag = WebViewActivity.class.getSimpleName();
    
	// Private attributes.
	private String deviceHostName;
    private String deviceIpAddress;
	private String url;
	private WebView webView;
	private ProgressBar progressBar;
	private ConstraintLayout rootLayout;
	/**
	 * Stays true until a navigate method runs, so onPause runs a silent pairing sync only when the
	 * screen is paused without navigating away.
	 */
	private boolean pausePairingCheck = true;
	private boolean calledFromDeviceConfig;
	private boolean devicePaired;
	/**
	 * Cleared after the first injection, so later page loads or reloads in the same instance do
	 * not push the language again.
	 */
	private boolean languageSyncPending = true;
	
	private class LanguageInjectingWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished (WebView view, String url) {
			super.onPageFinished(view, url);
			
			// Synchronize the language
	    	String jsCode = "var dhe_connect_app_web_view_obj = document.getElementById('sub-wrapper');\nvar dhe_connect_app_web_view_scope = angular.element(dhe_connect_app_web_view_obj).scope();\nvar dhe_connect_app_web_view_root = dhe_connect_app_web_view_scope.$root;\ndhe_connect_app_web_view_scope.$apply(function(){dhe_connect_app_web_view_root.$broadcast(\"set:ste.common.language:value\", \"" + AppSettings.getInstance(WebViewActivity.this).getLanguage() + "\");});";
	    	ValueCallback <String> languageValueCallback = new ValueCallback<String>() {
	    		public void handleResult(String result) {
	    		}
				@Override
				public void onReceiveValue(String value) {
					handleResult(value);
				}
	    	};
		    if (languageSyncPending) {
		        webView.evaluateJavascript(jsCode, languageValueCallback);
		        languageSyncPending = false;
		    }
			
			// Hidden on every finished page load, whether or not the script ran.
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
    
    /**
     * If the device is already marked paired, no query is made and navigation, when requested,
     * happens at once. Otherwise the page's local storage entry is read asynchronously and
     * navigation waits for the callback. A back press therefore takes effect only after the
     * WebView answers.
     */
    private void syncPairingStatus (boolean navigate) {
    	if (devicePaired) {
    		if (navigate) {
	    		if (calledFromDeviceConfig) {
	    			navigateToDeviceConfig();
	    		} else {
	    			navigateToDeviceSelect();
	    		}
    		}
    	} else {
	    	ValueCallback <String> websocketValueCallback = new ValueCallback<String>() {
	    		public void handleResult(String result) {
	    			// evaluateJavascript returns the value as a JSON-encoded string; the patterns
	    			// only look for "name", then "paired", then ":true" or ":false" in that order.
	    			// If neither matches, the registry and devicePaired stay as they were.
	    			if (result.matches(".+name.+paired.+:true.+")) {
	    				try {
		    				// If setPaired or save throws, the exception is dropped and
		    				// devicePaired is left unchanged.
		    				DeviceRegistry.getInstance(WebViewActivity.this).setPaired(deviceHostName, true);
		    				DeviceRegistry.getInstance(WebViewActivity.this).save();
		    				devicePaired = true;
	    				} catch (Exception exc) {
	    				}
	    			} else if (result.matches(".+name.+paired.+:false.+")) {
	    				try {
		    				DeviceRegistry.getInstance(WebViewActivity.this).setPaired(deviceHostName, false);
		    				DeviceRegistry.getInstance(WebViewActivity.this).save();
		    				devicePaired = false;
	    				} catch (Exception exc) {
	    				}
	    			}
	        		if (navigate) {
	    	    		if (calledFromDeviceConfig) {
	    	    			navigateToDeviceConfig();
	    	    		} else {
	    	    			navigateToDeviceSelect();
	    	    		}
	        		}
	    		}
				@Override
				public void onReceiveValue(String value) {
					handleResult(value);
				}
	    	};
	    	webView.evaluateJavascript("localStorage.getItem('ste.common.webSockets')", websocketValueCallback);
    	}
    }
    
	private void handleBackNavigation () {
		syncPairingStatus(true);
	}
    
	private void navigateToDeviceConfig () {
	    Intent deviceConfigIntent = new Intent(WebViewActivity.this, DeviceConfigActivity.class);
	    startActivity(deviceConfigIntent);
	    overridePendingTransition(0, 0);
    	// Cleared before finish so the onPause that follows does not start another pairing query
    	// on a closing screen.
    	pausePairingCheck = false;
	    finish();
	}
    
	private void navigateToDeviceSelect () {
	    Intent deviceSelectIntent = new Intent(WebViewActivity.this, DeviceSelectActivity.class);
	    startActivity(deviceSelectIntent);
	    overridePendingTransition(0, 0);
    	pausePairingCheck = false;
	    finish();
	}
    
    public void clickBackToDevices_WebViewActivity(View clickedView) {
    	handleBackNavigation();
    	return;
    }
	
	@Override
	public void onBackPressed() {
		handleBackNavigation();
		return;
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    	// The WebView is hidden behind the progress bar for one second after a configuration
    	// change and then shown again.
    	webView.setVisibility(WebView.INVISIBLE);
    	progressBar.setVisibility(View.VISIBLE);
    	CountDownTimer webViewCountdownTimer = new CountDownTimer(1000, 1000) {
	         @Override
	         public void onTick(long millisecondsUntilFinished) {
	         }
	         @Override
	         public void onFinish() {
	        	progressBar.setVisibility(View.INVISIBLE);
	        	webView.setVisibility(WebView.VISIBLE);
	         }
    	};
    	webViewCountdownTimer.start();
    }
    
    @SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Restore the state if saved
        if (savedInstanceState == null) {
            // Create new state
            Bundle extras = getIntent().getExtras();
    	    // A fresh start requires the launching intent to carry these extras. deviceHostName
    	    // must be non-null, because equals is called on it later in onCreate.
    	    deviceHostName = extras.getString("deviceHostName");
    	    deviceIpAddress = extras.getString("deviceIpAddress");
    	    devicePaired = extras.getBoolean("devicePairingStatus");
    	    calledFromDeviceConfig = extras.getBoolean("calledFromDeviceConfig");
        } else {
            // Restore existing state
            deviceHostName = savedInstanceState.getString("deviceHostName");
            deviceIpAddress = savedInstanceState.getString("deviceIpAddress");
            // On restore, the saved address and the host name go through the registry's
            // resolveName, and its result replaces the saved address.
            deviceIpAddress = DeviceRegistry.getInstance(this).resolveName(deviceHostName, deviceIpAddress);
            devicePaired = savedInstanceState.getBoolean("devicePairingStatus");
            calledFromDeviceConfig = savedInstanceState.getBoolean("calledFromDeviceConfig");
        }
        
        // Build the layout
        setContentView(R.layout.web_view_activity);
        
        // When the screen was opened from device configuration, the back button's label names that
        // screen, matching where handleBackNavigation returns.
        if (calledFromDeviceConfig) {
            CustomButton backToDevicesButton = findViewById(R.id.buttonBackToDevices_WebViewActivity);
    	    backToDevicesButton.setText(R.string.web_view_activity_back_to_device_config);
        }
        
        // Retrieve a reference to the root layout, used to properly destroy the WebView later and release all resources
        rootLayout = findViewById(R.id.constraintLayout_WebViewActivity);
        
        // Retrieve a reference to the WebView and add a touch listener
        webView = findViewById(R.id.webView_WebViewActivity);
        webView.setOnTouchListener(new View.OnTouchListener() {
        	@Override
            public boolean onTouch(View v, MotionEvent event) {
        		// Returning false leaves the touch unconsumed, so the WebView still handles it
        		// after the system UI is hidden.
        		hideSystemUi();
        		return false;
            }
	    });
        
        // Obtain a reference to the ProgressBar
    	progressBar = findViewById(R.id.webViewProgressBar_WebViewActivity);
        
        // Initialize the WebView
		webView.setWebViewClient(new LanguageInjectingWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
        
        // Check if this is the dummy mode
        if (deviceHostName.equals("DHE_CONNECT_DUMMY_MODE")) {
        	// Try to connect to the dummy mode index.html page
    		url = "file:///android_asset/dummy_mode_dhe_connect_app/index.html";
        } else {
        	// Try to connect to the device's web page
        	url = "http://" + deviceIpAddress + ":8443/";
        }
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		// The dummy host name loads the bundled asset page; any other host loads port 8443 of the
		// device address over http.
		webView.loadUrl(url);
    	progressBar.setVisibility(View.VISIBLE);
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Remove the WebView from the root layout prior to destruction to release all resources
        rootLayout.removeView(webView);
        webView.removeAllViews();
        webView.clearHistory();
        webView.destroy();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause () {
        
        // Call the parent class first
        super.onPause();
        
		// A pause without navigation still refreshes the stored pairing state, but it never
		// navigates.
		if (pausePairingCheck) {
        	syncPairingStatus(false);
		}
        
		return;
	}
    
    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle saveState) {
        
        // Save the state
        saveState.putString("deviceHostName", deviceHostName);
        saveState.putString("deviceIpAddress", deviceIpAddress);
        saveState.putBoolean("devicePairingStatus", devicePaired);
        saveState.putBoolean("calledFromDeviceConfig", calledFromDeviceConfig);
        
        // Complete the saving and return
        super.onSaveInstanceState(saveState);
        return;
    }

}
