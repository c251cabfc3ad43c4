/*
 * Settings screen built from an XML preference resource, whose "web" entry opens webUrl through
 * WebPreferenceClickListener.
 */
package ru.brasarix.lana;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class prefActivity extends PreferenceActivity  {

	String logTag = "MyTag";
	Preference webPreference;
	final String webUrl = "http://assistant.example/"; 
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before findPreference can locate the "web" key.
		addPreferencesFromResource(R.xml.pref_layout);
		webPreference = findPreference("web");
		webPreference.setOnPreferenceClickListener(new WebPreferenceClickListener(prefActivity.this));
		
	}

}
