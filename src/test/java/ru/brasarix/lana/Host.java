/*
 * Installs the hooks that the app's media, background-task and URL code needs under Robolectric;
 * the tests and the console call setUp before they build an activity or service.
 */
package ru.brasarix.lana;

import java.net.ContentHandler;
import java.net.URLConnection;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The device's part that Robolectric leaves out, for the tests and the start (LanaConsole)
class Host {

	static void setUp() {
		// media info for every MediaPlayer source: prepared at once, a second long
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		// AsyncTask's background work done in the calling thread; its result waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A content handler factory can be set only once per JVM, and later calls throw Error. The
		// catch swallows that Error, so the first handler stays.
		try {
			// URL.getContent() gives the reply's stream, as on Android
			URLConnection.setContentHandlerFactory(mimeType -> new ContentHandler() {
				public Object getContent(URLConnection connection) throws java.io.IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}
}
