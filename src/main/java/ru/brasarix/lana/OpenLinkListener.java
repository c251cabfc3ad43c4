/*
 * Opens a fixed URI with whatever app handles viewing it, through the activity of the QueryTask
 * that built it; set on the answer text for article results.
 */
package ru.brasarix.lana;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class OpenLinkListener implements View.OnClickListener{
	
	final Uri uri;
	final QueryTask queryTask;
	
	
	OpenLinkListener(QueryTask queryTask, Uri uri){
		
		this.queryTask = queryTask;
		this.uri = uri;
	}

	@Override
	public void onClick(View v) {
		
		Intent intent = new Intent( Intent.ACTION_VIEW, uri);
		queryTask.activity.startActivity(intent);
		
	}

}
