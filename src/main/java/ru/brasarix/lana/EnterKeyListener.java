/*
 * Submits the input field when Enter is pressed, by calling the activity's onclick.
 */
package ru.brasarix.lana;

import android.view.KeyEvent;
import android.view.View;

class EnterKeyListener implements View.OnKeyListener{
	final MainActivity activity;
	
	EnterKeyListener(MainActivity activity){
		
		this.activity = activity;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean retValue = false;	
		
		// Only the key-down half counts, so one press sends one query; returning true consumes the
		// key.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	               (keyCode == KeyEvent.KEYCODE_ENTER)) {
				activity.onclick();
				retValue = true;
	    } 	
		
		return retValue;
	}
	
}
