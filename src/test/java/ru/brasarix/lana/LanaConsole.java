/*
 * Drives the real MainActivity from the terminal. run builds it, then feeds each line of standard
 * input through the input field and Enter until input ends or the activity finishes. After each
 * step, show idles the main looper and carries out the service starts and stops the activity asked
 * for. It then prints toasts, the query, the answer, the picture and the state of the music
 * button.
 */
package ru.brasarix.lana;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

// The start (./start, not the test command): MainActivity under Robolectric against the assistant's
// server; each line of standard input is typed into editText1 and Enter pressed.
@RunWith(RobolectricTestRunner.class)
public class LanaConsole {

	/**
	 * The MusicService built for the activity's latest start request, since Robolectric only
	 * records startService calls; null while nothing plays.
	 */
	ServiceController<MusicService> music;
	/**
	 * Toasts already reported, so that only a toast newer than the previous step is printed.
	 */
	int toasts;

	@Test
	public void run() throws IOException {
		Host.setUp();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		show(activity);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (!activity.isFinishing() && (line = in.readLine()) != null) {
			activity.inputField.setText(line);
			activity.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			show(activity);
		}
	}

	void show(MainActivity activity) {
		shadowOf(getMainLooper()).idle();
		Intent intent;
		// Stops are drained before starts, so a stop sent together with a new start destroys the
		// old service and not the one built below.
		while ((intent = shadowOf(activity).getNextStoppedService()) != null) {
			print("Остановлена служба", intent);
			if (music != null) music.destroy();
			music = null;
		}
		while ((intent = shadowOf(activity).getNextStartedService()) != null) {
			print("Запущена служба", intent);
			music = Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1);
		}
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) print("Запущена активность", intent);
		// shownToastCount is cumulative; when several toasts appear in one step, only the latest
		// text is printed.
		if (toasts < ShadowToast.shownToastCount()) System.out.println("Сообщение: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
		System.out.println("Запрос: " + activity.queryView.getText());
		System.out.println("Ответ: " + activity.answerView.getText());
		System.out.println("Картинка: " + (shadowOf(activity.pictureView.getDrawable()).getCreatedFromResId() == R.drawable.pics ? "стандартная" : "загруженная"));
		System.out.println("Кнопка музыки: " + (activity.musicButton.getVisibility() == View.VISIBLE ? "видна" : "скрыта"));
		System.out.println();
	}

	static void print(String what, Intent intent) {
		System.out.println(what + ": " + intent.getAction() + " " + intent.getDataString() + " " + intent.getComponent() + " " + intent.getExtras());
	}
}
