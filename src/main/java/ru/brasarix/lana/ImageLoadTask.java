/*
 * Downloads a picture from a URL in the background into activity.loadedPicture, falling back to
 * defaultPicture when the URL is null or the load fails. On the UI thread it then enlarges the
 * picture view and shows the picture. The returned "OK" is ignored; the drawable travels through
 * the shared activity field.
 */
package ru.brasarix.lana;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLoadTask extends AsyncTask{
	
	final MainActivity activity;

	protected ImageLoadTask(MainActivity activity) {
		this.activity = activity;
	}

	protected String loadImage(String... params) {
		
		try {
				Log.d(activity.logTag,"dr!");
				if( params[0]!=null ){
					URL thumb_u = new URL(params[0]);
					InputStream stream = (InputStream) thumb_u.getContent();
					activity.loadedPicture = Drawable.createFromStream(stream, "src");	
					stream.close();
				} else {
					activity.loadedPicture = activity.defaultPicture; 
				}
			} catch(MalformedURLException e){
				activity.loadedPicture = activity.defaultPicture;
				e.printStackTrace();
			} catch(IOException e) {
				activity.loadedPicture = activity.defaultPicture;  
				e.printStackTrace();
			} finally{
				Log.d(activity.logTag,"dred!");
			}
		
		// Always returns the same marker, so success and fallback look alike to onPostExecute.
		return "OK";
	}
	
	@Override
	protected void onPostExecute(Object input) {
		
		showImage((String)input);
		
	}
	
	protected void showImage(String text){
		
		// QueryTask resets the width to WRAP_CONTENT before each answer; this widens the picture
		// and stretches it to fill the view.
		activity.pictureLayoutParams.weight = 2;
		activity.pictureLayoutParams.width = LayoutParams.MATCH_PARENT;
		activity.pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
		activity.pictureView.setImageDrawable(activity.loadedPicture);
		
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		
		return loadImage((String[])params);
	}
}
