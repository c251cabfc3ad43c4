/*
 * Sends one query to the assistant API in the background and turns the JSON reply into screen
 * text, speech and actions. doInBackground calls requestAnswer, which returns the first line of
 * the body. onPostExecute passes that line to showAnswer on the UI thread, which resets the
 * picture area. It then either speaks a plain "text" reply or hands a "command" reply to
 * handleCommand, which may start music, load an image, open a link, set an alarm or close the
 * activity.
 */
package ru.brasarix.lana;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.AlarmClock;
import android.text.Html;
import android.util.Log;
import android.widget.LinearLayout.LayoutParams;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryTask extends AsyncTask{
	
	/**
	 * Stays empty when the request fails, so showAnswer then gets an empty string.
	 */
	String lastResponse = "";
	final MainActivity activity; 

	protected QueryTask(MainActivity activity) {
		this.activity = activity;
	}

	protected String requestAnswer(String... params) {
		
		Log.d(activity.logTag, "doingInBackground");
		try {
			
			String queryUrl = "http://assistant.example/api/?view=json&platform=android&q="+URLEncoder.encode(params[0], "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(queryUrl).openConnection();
			// Sends the cookie HeaderFetchTask saved, tying the query to that session.
			connection.setRequestProperty("Cookie", activity.sessionCookie);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {  
				InputStream inputStream = connection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				// Only the first line is read, so the whole JSON must sit on it.
				lastResponse = reader.readLine();                         
				reader.close();
				Log.d(activity.logTag, "res="+lastResponse);
			} else {
				
				Log.d(activity.logTag,"Error");
			}
		} catch (Exception e2) {
			Log.d(activity.logTag,"Error");
			e2.printStackTrace();
		}
		
		return lastResponse;
	}
	
	@Override
	protected void onPostExecute(Object input) {
		
		showAnswer((String)input);
		
	}
	
	protected void showAnswer(String input){
		
		Log.d(activity.logTag,"onPostExecute");
		Log.d(activity.logTag, "params= "+input);	
		// Each answer starts from the small default picture and a click listener that does
		// nothing, undoing the last article's image and link.
		activity.pictureView.setImageDrawable(activity.defaultPicture);
		activity.pictureLayoutParams.width  = LayoutParams.WRAP_CONTENT;
		activity.answerView.setOnClickListener(new EmptyClickListener(QueryTask.this));		
		JSONObject jsonResp;
		String stringToRead = "";
		try {
			// An empty or non-JSON reply throws here and leaves the answer text empty.
			jsonResp = new JSONObject(input);
			if(jsonResp.has("command")) {
				Log.d(activity.logTag,"command");
				stringToRead = handleCommand(jsonResp);
			} else {
				stringToRead = jsonResp.getString("text");
				activity.playSpeech(stringToRead);
				
			}
			
		} 
		
		catch (JSONException e) {
			e.printStackTrace();
		}			
		
		// Rendered as HTML so that the article link from handleCommand shows as a link.
		activity.answerView.setText(Html.fromHtml(stringToRead));
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		

		return requestAnswer((String[])params);
	}
	
	/**
	 * Maps a command reply to the text to show and runs the command's side effect. For example,
	 * {"command":"audio","params":{"url":u,"title":"T"}} starts MusicService on u and returns
	 * "Сейчас играет: T". An unknown command returns the default text unchanged.
	 */
	protected String handleCommand(JSONObject jsonResp){
		
		String answer = "Команда не распознана";
		JSONObject params = null;
		String command = null;
		
		try {
			command = jsonResp.getString("command");
			params = jsonResp.getJSONObject("params");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		if(command.equals("audio")) { 
			try {
				activity.startMusic(params.getString("url"));
				answer = "Сейчас играет: "+params.getString("title");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(command.equals("wikipedia")){
			
			String imgUrl = null;
			String url = null;
			String title = null;
			String descToSpeak = null;		
			try {
				title = params.getString("title");
				url = params.getString("url");
				descToSpeak = params.getString("descToSpeak");
				imgUrl = params.getString("img");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			ImageLoadTask imageLoadTask = new ImageLoadTask(activity);
			// The image is optional; without it the picture keeps the default set in showAnswer.
			if(imgUrl != null){
				
				imageLoadTask.execute(new String[]{imgUrl.trim()});
				
			}
			
			final Uri uri = Uri.parse(url);
			activity.answerView.setOnClickListener(new OpenLinkListener(QueryTask.this, uri));
			activity.playSpeech(descToSpeak);
			answer = title+"<a href=\""+url+"\"> Читать дальше</a>";		
			
		} else if(command.equals("alarm")) {
			// Создаем объект java.util.Date из параметров
			Long time = null;
			try {
				// The time is read as epoch milliseconds and turned into the device's local hour
				// and minute.
				time = params.getLong("time");
				Date alarmTime = new Date(time);
				int hour         = alarmTime.getHours();
				int minute       = alarmTime.getMinutes();
				int day          = alarmTime.getDay();
				// Создаем Намерение и добавляем параметры будильника в качестве расширенных данных
				Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
				intent.putExtra(AlarmClock.EXTRA_MESSAGE, "Установлено Ассистентом Лана");
				intent.putExtra(AlarmClock.EXTRA_HOUR, hour);    
				intent.putExtra(AlarmClock.EXTRA_MINUTES, minute); 
				// The alarm is set without showing the clock app's screen.
				intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
				activity.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Log.d(activity.logTag, time.toString());
			answer = "Будильник установлен";
			
			
		} else if(command.equals("exit")){
			
			try {
				// The farewell text is returned even though finish is called right after; a
				// missing text gives an empty answer.
				answer = params.getString("text");
			} catch (JSONException e) {
				e.printStackTrace();
				answer = "";
			}
			activity.finish();
			
		}
		
		return answer;		
	}
}
