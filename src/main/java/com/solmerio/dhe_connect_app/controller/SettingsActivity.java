/*
 * Settings menu that lists five entries titled from string resources. A row's position chooses the
 * screen to open: device configuration, language, dummy mode, version info or the welcome screen
 * for the setup wizard. Home, return and the back key all lead to device selection. Every
 * navigation starts its target without animation and finishes this screen.
 */
package com.solmerio.dhe_connect_app.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solmerio.dhe_connect_app.R;
import com.solmerio.dhe_connect_app.view.CustomTextView;

public class SettingsActivity extends ImmersiveActivity {
	
	private static final String logTag = SettingsActivity.class.getSimpleName();
	
	private void navigateToDeviceSelect () {
		startActivity(new Intent(SettingsActivity.this, DeviceSelectActivity.class));
		overridePendingTransition(0, 0);
		finish();
	}
	
	public void clickHome_SettingsActivity(View clickedView) {
			startActivity(new Intent(SettingsActivity.this, DeviceSelectActivity.class));
			overridePendingTransition(0, 0);
			finish();
		return;
	}
	
    public void clickReturn_SettingsActivity(View clickedView) {
    		navigateToDeviceSelect();
    	return;
    }
	
	@Override
	public void onBackPressed() {
		navigateToDeviceSelect();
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
		setContentView(R.layout.settings_activity);
		
		// Initialize the menu items
		final String[] menuItems = {
				getResources().getString(R.string.device_config_activity_headline),
				getResources().getString(R.string.language_activity_headline),
				getResources().getString(R.string.dummy_mode_activity_headline),
				getResources().getString(R.string.info_activity_version_info),
				getResources().getString(R.string.settings_activity_setup_wizard)
		};
		
		// The title order must match the case numbers in the click handler below, since only the
		// position links a title to its screen.
		final ListView settingsList = findViewById(R.id.listViewSettings_SettingsActivity);
		final SettingsListAdapter settingsListAdapter = new SettingsListAdapter(this, R.layout.text_item, menuItems);
		settingsList.setAdapter(settingsListAdapter);
		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Disabled on the first tap so a quick second tap cannot start another screen
				// before this one finishes.
				settingsList.setEnabled(false);
				Intent intent = null;
				// Example: tapping the fourth row (position 3) opens the version info screen.
				// Positions 0 to 4 are handled, one per title.
				switch (position) {
				case 0:
					intent = new Intent(SettingsActivity.this, DeviceConfigActivity.class);
					break;
				case 1:
					intent = new Intent(SettingsActivity.this, LanguageActivity.class);
					break;
				case 2:
					intent = new Intent(SettingsActivity.this, DummyModeActivity.class);
					break;
				case 3:
					intent = new Intent(SettingsActivity.this, InfoVersionActivity.class);
					break;
				case 4:
					// The setup wizard entry opens the welcome screen.
					intent = new Intent(SettingsActivity.this, WelcomeActivity.class);
					break;
				}
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});
		settingsListAdapter.notifyDataSetChanged();
		settingsList.deferNotifyDataSetChanged();
		
		return;
	}
	
	/**
	 * Shows each title in a text item layout. Recycled rows reuse a holder stored in the view tag,
	 * so the text view is looked up only once per row view.
	 */
	private class SettingsListAdapter extends ArrayAdapter<String> {
		
		private int layoutResId;
		private Context context;
		
		private SettingsListAdapter (Context context, int layoutResId, String[] menuTitles) {
			super(context, layoutResId, menuTitles);
			this.context = context;
			this.layoutResId = layoutResId;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
	    	ItemViewHolder itemViewHolder;
	    	
	    	if (view == null) {
				
				// The cast requires the adapter's context to be an activity, which it is when the
				// adapter is built with this.
				view = ((Activity) context)
						.getLayoutInflater()
						.inflate(layoutResId, parent, false);
				
				itemViewHolder = new ItemViewHolder();
				itemViewHolder.itemText = view.findViewById(R.id.textView_TextItem);
				
				view.setTag(itemViewHolder);
				
			} else {
				itemViewHolder = (ItemViewHolder) view.getTag();
			}
	    	
	    	itemViewHolder.itemText.setText(getItem(position));
			
			return view;
		}
	}
	
	private static class ItemViewHolder {
		private CustomTextView itemText;
	}
	
}
