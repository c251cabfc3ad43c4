/*
 * No-op click handler that QueryTask installs to drop an earlier link listener.
 */
package ru.brasarix.lana;

import android.view.View;

class EmptyClickListener implements View.OnClickListener{
	
	final QueryTask queryTask;
	
	EmptyClickListener(QueryTask queryTask){
		this.queryTask = queryTask;
	}

	@Override
	public void onClick(View v) {

	}

}
