/*
 * Opens the preference screen's web address in a browsing app when the "web" preference is tapped.
 */
package ru.brasarix.lana;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.Log;

class WebPreferenceClickListener implements Preference.OnPreferenceClickListener{
	
	final prefActivity activity;
	
	WebPreferenceClickListener(prefActivity activity){
		this.activity = activity; 
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		Log.d(activity.logTag, "OnWebClick");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.webUrl));
		activity.startActivity(intent);
		// False leaves the click unconsumed, so the preference's default handling still runs.
		return false;
	}

}
