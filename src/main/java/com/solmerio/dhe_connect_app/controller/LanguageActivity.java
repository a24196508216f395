/*
 * Lets the user pick the app language from a fixed list, either inside the setup wizard or from
 * settings. The inherited setupWizard flag decides which navigation buttons are shown and where
 * back leads. When the stored language-fallback flag is set, a 3-second timer switches to the next
 * language and reopens this screen. The list therefore keeps cycling until the user taps a
 * language or presses forward, and either action clears the flag.
 */
package com.solmerio.dhe_connect_app.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.solmerio.dhe_connect_app.R;
import com.solmerio.dhe_connect_app.datastore.AppSettings;
import com.solmerio.dhe_connect_app.view.CustomTextView;

public class LanguageActivity extends SetupWizardActivity {
	
	private static final String logTag = LanguageActivity.class.getSimpleName();
	
	/**
	 * Each row is {language code, flag drawable name, display name}; row order is both the list
	 * order and the order the auto-select cycle follows.
	 */
	public static final String[][] languages = new String[][]{
		{"de", "ic_germany", "Deutsch"},
		{"en", "ic_united_kingdom", "English"},
		{"fr", "ic_france", "français"},
		{"nl", "ic_netherlands", "Nederlands"},
		{"es", "ic_spain_civil", "español"},
		{"cs", "ic_czech_republic", "čeština"},
		{"pl", "ic_poland", "polski"}
	};
	
	/**
	 * Copied from the fallback setting in onCreate; it stays true until the user taps a language
	 * or presses forward.
	 */
	private boolean autoSelectPending;
	
	private CountDownTimer autoSelectTimer = null;
	
	/**
	 * Returns the code after the given one, wrapping to the first. The search stops before the
	 * last row, so "pl" is not matched and, like an unknown code, leaves the index at -1, which
	 * yields the first code: "de" gives "en", "pl" gives "de", "xx" gives "de". The argument must
	 * be non-null because equals is called on it.
	 */
	static String getNextLanguageCode (String currentLanguageCode) {
		int currentLanguageIndex = -1;
		for (int i = 0; i < languages.length - 1; i++) {
			if (currentLanguageCode.equals(languages[i][0])) {
				currentLanguageIndex = i;
				break;
			}
		}
		String nextLanguageCode;
		if ((currentLanguageIndex == languages.length - 1) || (currentLanguageIndex == -1)) {
			nextLanguageCode = languages[0][0];
		} else {
			nextLanguageCode = languages[currentLanguageIndex + 1][0];
		}
		return nextLanguageCode;
	}
	
	/**
	 * The timer is cancelled first so it cannot fire and reopen this screen after the user has
	 * left.
	 */
	private void navigateToWelcome () {
		if (autoSelectTimer != null) {
			autoSelectTimer.cancel();
		}
		startActivity(new Intent(LanguageActivity.this, WelcomeActivity.class));
		overridePendingTransition(0, 0);
		finish();
	}
	
	private void navigateToSettings () {
		startActivity(new Intent(LanguageActivity.this, SettingsActivity.class));
		overridePendingTransition(0, 0);
		finish();
	}
	
	public void clickBackward_LanguageActivity(View clickedView) {
			navigateToWelcome();
		return;
	}
	
	/**
	 * Moving forward while the fallback is still pending accepts the language currently shown: the
	 * flag is cleared and the current language is stored again with true.
	 */
	public void clickForward_LanguageActivity(View clickedView) {
		if (autoSelectTimer != null) {
			autoSelectTimer.cancel();
		}
		if (autoSelectPending) {
			autoSelectPending = false;
			AppSettings.getInstance(LanguageActivity.this).setLanguageFallback(false);
			AppSettings.getInstance(LanguageActivity.this).setLanguage(AppSettings.getInstance(LanguageActivity.this).getLanguage(), true);
		}
		startActivity(new Intent(LanguageActivity.this, DeviceConfigActivity.class));
		overridePendingTransition(0, 0);
		finish();
		return;
	}
	
	public void clickHome_LanguageActivity(View clickedView) {
			startActivity(new Intent(LanguageActivity.this, DeviceSelectActivity.class));
			overridePendingTransition(0, 0);
			finish();
		return;
	}
	
    public void clickReturn_LanguageActivity(View clickedView) {
    		navigateToSettings();
    	return;
    }
	
	@Override
	public void onBackPressed() {
		if (setupWizard) {
			navigateToWelcome();
		} else {
			navigateToSettings();
		}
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
		setContentView(R.layout.language_activity);
		// In wizard mode only backward and forward stay visible; from settings only home and
		// return stay, so each mode shows exactly one pair.
		if (setupWizard) {
			// hide and disable home button
			ImageButton homeButton = findViewById(R.id.buttonHome_LanguageActivity);
			homeButton.setEnabled(false);
			homeButton.setVisibility(View.GONE);
			// hide and disable return icon
			ImageButton returnButton = findViewById(R.id.buttonReturn_LanguageActivity);
			returnButton.setEnabled(false);
			returnButton.setVisibility(View.GONE);
		} else {
			// hide and disable backward button
			ImageButton backwardButton = findViewById(R.id.buttonBackward_LanguageActivity);
			backwardButton.setEnabled(false);
			backwardButton.setVisibility(View.GONE);
			// hide and disable forward button
			ImageButton forwardButton = findViewById(R.id.buttonForward_LanguageActivity);
			forwardButton.setEnabled(false);
			forwardButton.setVisibility(View.GONE);
		}
		
		autoSelectPending = AppSettings.getInstance(this).isLanguageFallback();
		
		// Initialize the list of languages
		final ListView languageListView = findViewById(R.id.listViewLanguage_LanguageActivity);
		final LanguageListAdapter languageListAdapter = new LanguageListAdapter(this, R.layout.language_list_item, languages);
		languageListView.setAdapter(languageListAdapter);
		languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Disabling the list blocks a second tap while this screen is being replaced.
				languageListView.setEnabled(false);
				if (autoSelectTimer != null) {
					autoSelectTimer.cancel();
				}
				// A manual choice ends the cycling by clearing the stored fallback flag as well as
				// the local one.
				if (autoSelectPending) {
					autoSelectPending = false;
					AppSettings.getInstance(LanguageActivity.this).setLanguageFallback(false);
				}
				// The tapped row's code comes from the holder that getView put in the view tag,
				// not from the position.
				LanguageViewHolder languageViewHolder = (LanguageViewHolder) view.getTag();
				AppSettings.getInstance(LanguageActivity.this).setLanguage(languageViewHolder.languageCode, true);
				languageListAdapter.notifyDataSetChanged();
				languageListView.deferNotifyDataSetChanged();
				// Restarts this screen with its own intent and no animation, so the list and texts
				// are rebuilt under the new language setting.
				startActivity(getIntent());
				overridePendingTransition(0, 0);
				finish();
			}
		});
		languageListAdapter.notifyDataSetChanged();
		languageListView.deferNotifyDataSetChanged();
		
		if (autoSelectPending) {
			// Built only when the fallback is pending; it is started in onResume rather than here,
			// so it counts down only while the screen is in the foreground.
			autoSelectTimer = new CountDownTimer(3000, 1000) {
		         @Override
		         public void onTick(long millisecondsUntilFinished) {
		         }
		         @Override
		         public void onFinish() {
		        	 // Example: current "en" becomes "fr". The reopened screen reads the fallback
		        	 // flag again, finds it still true and creates a new timer, so the cycle moves
		        	 // on every 3 seconds.
		        	 String nextLanguageCode = getNextLanguageCode(AppSettings.getInstance(LanguageActivity.this).getLanguage());
		        	 AppSettings.getInstance(LanguageActivity.this).setLanguage(nextLanguageCode, false);
		        	 startActivity(getIntent());
		        	 overridePendingTransition(0, 0);
		        	 finish();
		         }
			};
		}
		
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
		if (autoSelectTimer != null) {
			autoSelectTimer.cancel();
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
		if (autoSelectPending && (autoSelectTimer != null)) {
			// CountDownTimer.start restarts from the full 3 seconds, so each pause and resume
			// resets the countdown.
			autoSelectTimer.start();
		}
		
		return;
	}
	
	/**
	 * Binds each language row to an item that shows the flag, the name and a check box marked for
	 * the stored language. Recycled rows reuse a holder kept in the view tag.
	 */
	private class LanguageListAdapter extends ArrayAdapter<String[]> {
		
		private int layoutResId;
		private Context context;
		
		private LanguageListAdapter (Context context, int layoutResId, String[][] languageData) {
			super(context, layoutResId, languageData);
			this.context = context;
			this.layoutResId = layoutResId;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
	    	LanguageViewHolder languageViewHolder;
	    	
	    	if (view == null) {
				
				// The context is cast to Activity to reach its layout inflater, so the adapter
				// must be built with an activity.
				view = ((Activity) context)
						.getLayoutInflater()
						.inflate(layoutResId, parent, false);
				
				languageViewHolder = new LanguageViewHolder();
				languageViewHolder.flagImage = view.findViewById(R.id.imageViewFlag_LanguageListItem);
				languageViewHolder.radioButton = view.findViewById(R.id.checkBoxRadio_LanguageListItem);
				languageViewHolder.languageName = view.findViewById(R.id.textViewLanguage_LanguageListItem);
				
				view.setTag(languageViewHolder);
				
			} else {
				languageViewHolder = (LanguageViewHolder) view.getTag();
			}
	    	
	    	languageViewHolder.languageCode = getItem(position)[0];
	    	// The flag is looked up by name at runtime as "drawable/<name>"; getIdentifier returns
	    	// 0 when no such resource exists.
	    	languageViewHolder.flagImage.setImageResource(context.getResources().getIdentifier("drawable/" + getItem(position)[1], null, context.getPackageName()));
	    	languageViewHolder.languageName.setText(getItem(position)[2]);
	    	// Every row sets its check state explicitly, because a recycled view may still carry
	    	// the previous row's state.
	    	if (languageViewHolder.languageCode.equals(AppSettings.getInstance(context).getLanguage())) {
	    		languageViewHolder.radioButton.setChecked(true);
	    	} else {
	    		languageViewHolder.radioButton.setChecked(false);
	    	}
			
			return view;
		}
	}
	
	private static class LanguageViewHolder {
		private ImageView flagImage;
		private CheckBox radioButton;
		private CustomTextView languageName;
		private String languageCode;
	}
	
}
