/*
 * Main screen of a text and voice assistant. A typed or spoken query goes to QueryTask, whose
 * reply is shown in answerView and spoken through playSpeech, while music commands run in
 * MusicService. The fields are shared state that the background tasks read and write directly:
 * sessionCookie is set by HeaderFetchTask and read by QueryTask, and ImageLoadTask uses
 * loadedPicture and pictureLayoutParams. onCreate must bind the views before any task runs, since
 * the tasks touch them in onPostExecute.
 */
package ru.brasarix.lana;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	EditText			inputField;
	TextView			answerView;
	TextView			queryView;
	ImageView			musicButton;
	ImageView			imageButton;
	ImageView			pictureView;
	ImageView			addImageView;
	String				logTag		= "MyTag";
	String				lastQuery;
	MediaPlayer			mediaPlayer;
	/**
	 * HeaderFetchTask appends its parameter to this prefix as is.
	 */
	String				apiUrl		= "http://assistant.example/api/?platform=android&q=";
	/**
	 * Written on a HeaderFetchTask worker thread; stays null until that task's response arrives.
	 */
	String				sessionCookie;
	QueryTask			queryTask;
	HeaderFetchTask		headerTask;
	Intent				launchIntent;
	Drawable			loadedPicture;
	Drawable			defaultPicture;
	Drawable			noHoverDrawable;
	/**
	 * The very object held by pictureView, so the tasks' changes to it alter that view's layout.
	 */
	LinearLayout.LayoutParams	pictureLayoutParams;
	Display				display;
	DisplayMetrics		displayMetrics;
	Drawable			menuDrawable;
	
	/**
	 * True when any active network exists; it does not test whether the server can be reached.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}
 
	@Override
	public void onCompletion(MediaPlayer player) {
		Log.d(logTag, "Completed!");
		player.release();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		     
		inputField = (EditText) findViewById(R.id.editText1);
		answerView = (TextView) findViewById(R.id.textView1);
		queryView = (TextView) findViewById(R.id.textView2);
		addImageView = (ImageView) findViewById(R.id.addView);
		musicButton = (ImageView) findViewById(R.id.imageView4);
		imageButton = (ImageView) findViewById(R.id.imageButton1);
		pictureView = (ImageView) findViewById(R.id.imageView5);
		
		defaultPicture = getResources().getDrawable(R.drawable.pics);
		menuDrawable = getResources().getDrawable(R.drawable.menu);
		noHoverDrawable = getResources().getDrawable(R.drawable.no_hover);
		pictureLayoutParams = (LinearLayout.LayoutParams) pictureView.getLayoutParams();
			
		display = getWindowManager().getDefaultDisplay();
		displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		
		queryView.setText("Привет");
		launchIntent = getIntent();
		// When the activity is launched by a media-button intent, it starts listening for a spoken
		// query at once.
		if(Intent.ACTION_MEDIA_BUTTON.equals(launchIntent.getAction())) SpeechRecognize();
		
		inputField.setOnKeyListener(new EnterKeyListener(MainActivity.this));
		Log.d(logTag,"GetHeaders");
		// Without a network the greeting, and with it the session cookie, is skipped.
		if(isNetworkAvailable()){
			headerTask = new HeaderFetchTask(MainActivity.this);
			headerTask.execute(new String[]{"Привет"});
		} else {
			Toast.makeText(this, "Отсутствует интернет соединение!", Toast.LENGTH_LONG).show();
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(logTag,"Options menu created");
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	public void onDestroy(){
		Log.d(logTag, "onDestroy");
		// Stops background music so it does not outlive the screen.
		stopService(new Intent(this, MusicService.class));
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(logTag,"Item selected");
		boolean retValue;
		switch (item.getItemId()) {
		case R.id.pref:
			openPreferences();
			retValue = true;
		break;
		default:
			retValue = super.onOptionsItemSelected(item);
		break;
		}
		return retValue;
	}
	
	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();		
	}
	
	/**
	 * Only the music button reacts here; a click on it stops playback.
	 */
	public void onClick(View v) {
		
		if(v.getId() == musicButton.getId())
			stopMusic();		
	}
	
	public void SpeechRecognize(View view)
	{
		SpeechRecognize();
	}
	
	public void onclick(View view) {

		onclick();
	}
	
	/**
	 * Shared by the Enter key and the view overload. It moves the typed text into queryView,
	 * clears the field and trims the text before deciding. "stop" or "стоп", in any case, stops
	 * music without any request. An empty query shows a prompt. Anything else starts a QueryTask
	 * when a network is active.
	 */
	public void onclick() {
		
		Log.d(logTag, "onclick started");
		queryView.setText(inputField.getText());
		inputField.setText("");
		lastQuery = queryView.getText().toString().trim();
		Log.d(logTag, "str="+lastQuery);
		if(lastQuery.equalsIgnoreCase("stop") || lastQuery.equalsIgnoreCase("стоп")) {
			Log.d(logTag, "Music stop");
			stopMusic();
		} else if(lastQuery.isEmpty() || lastQuery.equalsIgnoreCase(" ")) {
			Toast.makeText(this, "Введите вопрос", Toast.LENGTH_SHORT).show();
		} else {
			Log.d(logTag, "execute");
			if(isNetworkAvailable()){
				queryTask = new QueryTask(MainActivity.this);
				queryTask.execute(new String[]{lastQuery});
			} else {
				Toast.makeText(this, "Отсутствует интернет соединение!", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public void SpeechRecognize(){
		Log.d(logTag, "PeechRecognize");
		
        // Speech input needs an activity that handles the recognize action; without one only a
        // toast appears.
        if(isSpeechRecognitionAvailable()){
        	
        	Log.d(logTag, "Voice will be recognized!");
        	startRecognition();
        	
        }else{
        	
        	Log.d(logTag, "Voice not will be recognized!");
        	Toast.makeText(this, "Voice will not be recognized!", Toast.LENGTH_SHORT).show();
        	
        }
	}
	
	public void stopMusic() {
		
		Log.d(logTag,"MusicStop");
		musicButton.setClickable(false);
		musicButton.setVisibility(View.INVISIBLE);
		stopService(new Intent(this, MusicService.class));
		
	}
	
	/**
	 * Each call creates a new player, which starts in onPrepared once the clip has buffered and is
	 * released in onCompletion. The text is URL-encoded as UTF-8 so spaces and Cyrillic survive in
	 * the query string.
	 */
	public void playSpeech(String text) {
		
		Log.d(logTag,"Voice playing");
		mediaPlayer = new MediaPlayer();			
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource("http://tts.voicetech.yandex.net/generate?format=mp3&lang=ru-RU&speaker=example_speaker&emotion=mixed&key=YOUR_API_KEY&text="+URLEncoder.encode(text, "UTF-8"));
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			Log.d(logTag,"IllegalStateException");
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);		
		mediaPlayer.prepareAsync();
		
	}
	
	public void startMusic(String url) {
		
		Log.d(logTag, "MusicStart started");
		// The music button is shown so it can stop playback; stopMusic hides it again.
		musicButton.setClickable(true);
		musicButton.setVisibility(View.VISIBLE);
		// Stopping first destroys any running service, whose onDestroy releases its player, before
		// a fresh start receives the new URL.
		stopService(new Intent(this, MusicService.class));
		startService(new Intent(this, MusicService.class).putExtra("URL",url));
		Log.d(logTag,"returnMS");
		
	}
	
	/**
	 * Any exception while asking the package manager counts as unavailable.
	 */
	public boolean isSpeechRecognitionAvailable(){
    	
    	Log.d(logTag,"isSRAP?");
		boolean available = false;      
        try {
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (activities.size() != 0) {
                available = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return available;
        
    }
	
	public void startRecognition(){
		
		Log.d(logTag,"startRecognition!");	
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Говорите:");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Up to ten candidates are requested, though onActivityResult uses only the first.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);

		// The same request code is checked in onActivityResult to pick out this result.
		startActivityForResult(intent, 25082000);

	}
	
	public void openPreferences() {
		
		Log.d(logTag, "cpscreen");	
		startActivity(new Intent(this, prefActivity.class));
		
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
        
        // Cancelled or failed recognition is ignored.
        if(requestCode == 25082000  && resultCode == RESULT_OK){
        	
        	ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        	// The first match is taken as the query; unlike onclick, this path has no network
        	// check and no stop keywords.
        	String str = matches.get(0);
			queryView.setText(str);
			queryTask = new QueryTask(MainActivity.this);
			queryTask.execute(new String[]{str});
			
        }
	}
}
