/*
 * Started service that streams the URL passed in the "URL" extra and stops itself when the track
 * ends. onStartCommand builds a player and prepares it asynchronously, and onPrepared starts it.
 * onCompletion calls stopSelf, and onDestroy releases the player, so stopping the service from
 * MainActivity also ends playback.
 */
package ru.brasarix.lana;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class MusicService extends Service implements
		MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener {

		MediaPlayer mediaPlayer;
		String logTag = "MyTag";
		
		@Override
		public IBinder onBind(Intent intent) {
			// Binding is not supported; the service is only started and stopped.
			return null;
		}
		
		public int onStartCommand(Intent intent, int flags, int startId) {
			
			Log.d(logTag,"Service started");
			
			// Created before the null check so that onDestroy, reached through stopSelf, always
			// has a player to release.
			mediaPlayer = new MediaPlayer();			
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (intent == null) {
				// restarted after its process was killed: the URL is gone, nothing to play
				stopSelf();
				return START_NOT_STICKY;
			}
			try {
				mediaPlayer.setDataSource(intent.getStringExtra("URL"));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);		
			mediaPlayer.prepareAsync();
			
			return super.onStartCommand(intent, flags, startId);
		}

		@Override
		public void onPrepared(MediaPlayer player) {
			player.start();
		}

		@Override
		public void onCompletion(MediaPlayer player) {
			stopSelf();				
		}

		@Override
		public void onDestroy() {
			
			mediaPlayer.release();
			Log.d(logTag,"Destroyed!");
			super.onDestroy();
		}
		
	}
