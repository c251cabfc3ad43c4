/*
 * Sends a first request to the API on a background thread, saves the session cookie from the
 * response onto the activity, and shows and speaks the first line of the reply. doInBackground
 * runs fetchGreeting off the UI thread. onPostExecute then calls showGreeting on the UI thread,
 * which reads the response field. The cookie it stores is what QueryTask later sends, so this task
 * is started first, from MainActivity.onCreate.
 */
package ru.brasarix.lana;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HeaderFetchTask extends AsyncTask{
	
	String response, cookieHeader;
	final MainActivity activity;
	
	protected HeaderFetchTask(MainActivity activity) {
		this.activity = activity;
	}

	protected String fetchGreeting(String... params) {
		
		HttpResponse httpResponse = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(activity.apiUrl+params[0]);
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed request leaves httpResponse null; returning null here makes showGreeting do
		// nothing.
		if (httpResponse == null) return null;
			
		Header[] headers = httpResponse.getAllHeaders();
		for (int i = 0; i < headers.length; i++) Log.d(activity.logTag, headers[i].toString());
		  
		// Keep the session cookie value for the later API requests
		Header[] cookies = httpResponse.getHeaders("Set-Cookie");
		if (cookies.length > 0) {
			// The header prints as "Set-Cookie: sid=abc; Path=/". The appended ";" makes sure
			// indexOf finds one even when there are no attributes. So the substring between the
			// first colon and the first semicolon, trimmed, is "sid=abc".
			cookieHeader = cookies[0].toString() + ";";
			activity.sessionCookie = cookieHeader.substring(cookieHeader.indexOf(":")+1, cookieHeader.indexOf(";"));
			activity.sessionCookie = activity.sessionCookie.trim();
			Log.d(activity.logTag, activity.sessionCookie);
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		InputStream is;
		try {
			is = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(
			          new InputStreamReader(is));
			// Only the first line of the body is kept.
			response = reader.readLine();						
			reader.close();
		  
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	@Override
	protected void onPostExecute(Object input) {
		showGreeting((String)input);
	}
	
	protected void showGreeting(String text) {
		if (response == null) return;
		activity.answerView.setText(response);
		activity.playSpeech(response);
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		
		return fetchGreeting((String[])params);
	}
}
