/*
 * Runs MusicService on its own. Started with a URL, it plays that URL through the shadow player,
 * stops itself when the track ends and releases the player on destroy. A start without an intent
 * makes it stop at once.
 */
package ru.brasarix.lana;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

	@Test
	public void playsItsUrlStopsItselfAtTheEndAndReleasesThePlayer() {
		Host.setUp();
		ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class,
				new Intent().putExtra("URL", "http://assistant.example/music/a.mp3")).create().startCommand(0, 1);
		MusicService service = controller.get();
		shadowOf(getMainLooper()).idle();
		ShadowMediaPlayer player = shadowOf(service.mediaPlayer);
		assertEquals(DataSource.toDataSource("http://assistant.example/music/a.mp3"), player.getDataSource());
		assertEquals(State.STARTED, player.getState());
		assertFalse(shadowOf(service).isStoppedBySelf());
		// Host's media info gives every source a one-second track, so two seconds of looper time
		// reach its completion.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		assertEquals(State.END, player.getState());
		MusicService restarted = Robolectric.buildService(MusicService.class).create().get();
		// A start with a null intent has no URL to play, so the service must stop itself.
		restarted.onStartCommand(null, 0, 2);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}
}
