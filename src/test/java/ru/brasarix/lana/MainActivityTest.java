/*
 * Checks MainActivity end to end against a local HTTP server that takes the assistant's place.
 * Each test sets the reply and the cookie, drives the activity through its views, menu or result
 * intents, and idles the main looper. It then reads the views, the spoken text, the recorded
 * requests and the intents Robolectric captured. The server, request log, reply and cookie are
 * static and shared by all tests; setUp resets them before each one. Host makes AsyncTask work run
 * on the calling thread, so once idle returns, both the request and its result have gone through.
 */
package ru.brasarix.lana;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.provider.AlarmClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// the assistant's server, as each test needs it: records "path cookie", answers reply with cookie,
	// or drops the connection when reply is null
	static HttpServer server;
	/**
	 * Each entry is the decoded path and query, a space, then the Cookie header, or the word null
	 * when none was sent; a request without a query is recorded with ?null.
	 */
	static List<String> requests = new ArrayList<>();
	static String reply, cookie;

	@BeforeClass
	public static void startServer() throws Exception {
		// Binds port 80 on the loopback interface; if the port is taken, this throws and every
		// test in the class fails.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			// URLDecoder turns percent-escapes back into text, so a typed question is recorded
			// readably, as in /api/?view=json&platform=android&q=как дела, which the assertions
			// compare literally.
			String path = URLDecoder.decode(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery(), "UTF-8");
			requests.add(path + " " + exchange.getRequestHeaders().getFirst("Cookie"));
			// Closing without sending headers drops the connection, so the client gets no reply at
			// all.
			if (reply == null) {
				exchange.close();
				return;
			}
			// Any /img/ path gets the app's own pics.png read relative to the working directory,
			// so the tests must run from the project root.
			byte[] body = path.startsWith("/img/") ? Files.readAllBytes(Paths.get("res/drawable/pics.png")) : reply.getBytes(UTF_8);
			if (cookie != null) exchange.getResponseHeaders().add("Set-Cookie", cookie);
			exchange.getResponseHeaders().add("Content-Type", "image/png");
			// Only /img/none answers 404, which lets the wikipedia test see a failed picture load.
			// An empty reply has length 0, which HttpServer sends as a chunked body with no data.
			exchange.sendResponseHeaders(path.startsWith("/img/none") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void setUp() {
		// Robolectric resets shadow state between tests, so the media info provider and the task
		// executor must be installed again for each test.
		Host.setUp();
		requests.clear();
		// The first line of this default reply becomes the greeting's answer, as the first test
		// checks.
		reply = "Здравствуйте!\nЧем помочь?";
		cookie = "session=s1; Path=/";
	}

	static MainActivity start(Intent intent) {
		// setup runs create, start and resume and makes the activity visible; the greeting request
		// goes out during it, and the idle delivers the result to the views.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	static void ask(MainActivity activity, String question, String answer) {
		// reply is set before the key is sent, so the server answers this question with it.
		reply = answer;
		activity.inputField.setText(question);
		activity.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(getMainLooper()).idle();
	}

	static String spoken(MainActivity activity) throws Exception {
		// The player's data source is read through its private dataSource field. The speech text
		// is everything after &text=, where indexOf plus 6 skips those six characters; it is
		// URL-decoded, so &text= must be the last parameter.
		String source = ReflectionHelpers.getField(shadowOf(activity.mediaPlayer).getDataSource(), "dataSource");
		return URLDecoder.decode(source.substring(source.indexOf("&text=") + 6), "UTF-8");
	}

	@Test
	public void greetingIsShownSpokenAndItsCookieGoesWithTheNextQuery() throws Exception {
		MainActivity activity = start(null);
		assertEquals("Привет", activity.queryView.getText().toString());
		assertEquals("Здравствуйте!", activity.answerView.getText().toString());
		assertEquals("Здравствуйте!", spoken(activity));
		ask(activity, "как дела", "{\"text\":\"Хорошо\"}");
		// The greeting request has no view parameter and no cookie, recorded as null. The typed
		// question adds view=json and sends back session=s1 from the greeting reply, without its
		// Path attribute.
		assertEquals(Arrays.asList("/api/?platform=android&q=Привет null", "/api/?view=json&platform=android&q=как дела session=s1"), requests);
		cookie = "session=s2";
		// A new activity's greeting is request 2 and receives session=s2; its following question,
		// request 3, must carry that newer cookie.
		ask(start(null), "а ты", "{\"text\":\"Лана\"}");
		assertTrue(requests.get(3).endsWith(" session=s2"));
		reply = "Здравствуйте!";
		cookie = null;
		// A one-line reply without a cookie still gives the greeting answer.
		assertEquals("Здравствуйте!", start(null).answerView.getText().toString());
		reply = null;
		// A dropped connection leaves the greeting answer empty.
		assertEquals("", start(null).answerView.getText().toString());
	}

	@Test
	public void typedQuestionIsSentByEnterAndBySendAndItsAnswerShownAndSpoken() throws Exception {
		MainActivity activity = start(null);
		// Markup is removed from the shown answer but kept in the spoken text, and the input field
		// is cleared once the question is sent.
		ask(activity, "кто ты", "{\"text\":\"Я <b>Лана</b>\"}");
		assertEquals("кто ты", activity.queryView.getText().toString());
		assertEquals("", activity.inputField.getText().toString());
		assertEquals("Я Лана", activity.answerView.getText().toString());
		assertEquals("Я <b>Лана</b>", spoken(activity));
		reply = "{\"text\":\"Вторая\"}";
		activity.inputField.setText("ещё");
		// A click on addImageView sends the typed text as Enter does; it is request 2, after the
		// greeting and the first question.
		activity.addImageView.performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("Вторая", activity.answerView.getText().toString());
		assertTrue(requests.get(2).contains("q=ещё"));
		// A dropped connection clears the previous answer.
		ask(activity, "и ещё", null);
		assertEquals("", activity.answerView.getText().toString());
	}

	@Test
	public void emptyQuestionAndNoNetworkAreToldAndNothingIsSent() {
		MainActivity activity = start(null);
		// A blank question is refused with a toast.
		ask(activity, " ", "");
		assertEquals("Введите вопрос", ShadowToast.getTextOfLatestToast());
		// With no active network, the question is refused. After the toast log is reset, a new
		// activity's greeting is refused too, because the connectivity shadow keeps its state for
		// the whole test. So requests holds only the first greeting.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ask(activity, "кто ты", "");
		assertEquals("Отсутствует интернет соединение!", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		start(null);
		assertEquals("Отсутствует интернет соединение!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, requests.size());
	}

	@Test
	public void audioCommandStartsMusicAndStopQuestionTapAndLeavingStopIt() {
		// Built through the controller and not through start, so that the activity can be
		// destroyed at the end.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		String audio = "{\"command\":\"audio\",\"params\":{\"url\":\"http://assistant.example/music/a.mp3\",\"title\":\"Песня\"}}";
		// Each pass plays the song again and stops it one way: a lower-case stop word, an
		// upper-case one, or a tap on the music button.
		for (String stop : new String[] {"стоп", "STOP", "tap"}) {
			ask(activity, "включи песню", audio);
			assertEquals("Сейчас играет: Песня", activity.answerView.getText().toString());
			assertEquals(View.VISIBLE, activity.musicButton.getVisibility());
			Intent started = shadowOf(activity).getNextStartedService();
			assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
			assertEquals("http://assistant.example/music/a.mp3", started.getStringExtra("URL"));
			// Playing also records a stopService call. Draining it here leaves that queue empty,
			// so the check after the stop sees only the stop that step caused.
			assertNotNull(shadowOf(activity).getNextStoppedService());
			if (stop.equals("tap")) activity.musicButton.performClick();
			else ask(activity, stop, "");
			assertEquals(View.INVISIBLE, activity.musicButton.getVisibility());
			assertEquals(MusicService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		}
		controller.destroy();
		// Destroying the activity stops the service once more.
		assertNotNull(shadowOf(activity).getNextStoppedService());
	}

	@Test
	public void wikipediaCommandShowsPictureLinkAndSpeaksUntilTheNextAnswer() throws Exception {
		MainActivity activity = start(null);
		// img ends with a space, and the picture is still loaded from the server.
		ask(activity, "что такое кот", "{\"command\":\"wikipedia\",\"params\":{\"title\":\"Кот\",\"url\":\"http://assistant.example/wiki/кот\",\"descToSpeak\":\"Кот — животное\",\"img\":\"http://assistant.example/img/cat.png \"}}");
		assertEquals("Кот Читать дальше", activity.answerView.getText().toString());
		assertEquals("Кот — животное", spoken(activity));
		assertNotSame(activity.defaultPicture, activity.pictureView.getDrawable());
		// A tap on the answer opens the article's url through an ACTION_VIEW intent.
		activity.answerView.performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://assistant.example/wiki/кот", link.getDataString());
		// /img/none gets a 404, so the default picture object is shown again.
		ask(activity, "что такое пёс", "{\"command\":\"wikipedia\",\"params\":{\"title\":\"Пёс\",\"url\":\"u\",\"descToSpeak\":\"d\",\"img\":\"http://assistant.example/img/none.png\"}}");
		assertSame(activity.defaultPicture, activity.pictureView.getDrawable());
		// After a plain-text answer the link is gone, and a tap starts nothing.
		ask(activity, "кто ты", "{\"text\":\"Лана\"}");
		activity.answerView.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void alarmCommandSetsTheHourAndMinuteOfItsTime() {
		MainActivity activity = start(null);
		// The deprecated Date constructor works in local time, so the alarm's hour 7 and minute 5
		// hold in whatever time zone the test runs.
		ask(activity, "разбуди в 7:05", "{\"command\":\"alarm\",\"params\":{\"time\":" + new Date(126, 11, 17, 7, 5).getTime() + "}}");
		Intent alarm = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
		assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
		assertEquals(5, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
		assertEquals("Будильник установлен", activity.answerView.getText().toString());
	}

	@Test
	public void exitCommandFinishesAndAnUnknownOneIsNotRecognised() {
		MainActivity activity = start(null);
		// An unknown command name gives a not-recognised answer and leaves the activity running;
		// exit shows its own text and finishes.
		ask(activity, "что", "{\"command\":\"dance\",\"params\":{}}");
		assertEquals("Команда не распознана", activity.answerView.getText().toString());
		assertFalse(activity.isFinishing());
		ask(activity, "пока", "{\"command\":\"exit\",\"params\":{\"text\":\"До свидания!\"}}");
		assertEquals("До свидания!", activity.answerView.getText().toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void voiceQuestionGoesThroughTheRecogniserOrIsRefusedWithoutOne() {
		MainActivity activity = start(null);
		// With no activity for ACTION_RECOGNIZE_SPEECH, the tap only shows a toast.
		activity.imageButton.performClick();
		assertEquals("Voice will not be recognized!", ShadowToast.getTextOfLatestToast());
		ResolveInfo recogniser = new ResolveInfo();
		recogniser.activityInfo = new ActivityInfo();
		recogniser.activityInfo.packageName = "org.example.voice";
		recogniser.activityInfo.name = "Recogniser";
		// Registering a resolver for the bare action lets the package manager report a recogniser,
		// so the next tap starts recognition for a result.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
		activity.imageButton.performClick();
		IntentForResult recognition = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognition.intent.getAction());
		assertEquals(25082000, recognition.requestCode);
		assertEquals("Говорите:", recognition.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
		assertEquals("ru.brasarix.lana", recognition.intent.getStringExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE));
		reply = "{\"text\":\"Солнечно\"}";
		// Only the first of the two results becomes the query; it is sent as request 1, after the
		// greeting.
		shadowOf(activity).receiveResult(recognition.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("какая погода", "какая пагода"))));
		shadowOf(getMainLooper()).idle();
		assertEquals("какая погода", activity.queryView.getText().toString());
		assertEquals("Солнечно", activity.answerView.getText().toString());
		assertTrue(requests.get(1).contains("q=какая погода"));
		// A launch with ACTION_MEDIA_BUTTON starts recognition at once, with the same request
		// code; the resolver registered above still applies to this second activity.
		MainActivity launched = start(new Intent(Intent.ACTION_MEDIA_BUTTON));
		assertEquals(25082000, shadowOf(launched).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void settingsMenuOpensPreferencesWhoseWebItemOpensTheSite() {
		MainActivity activity = start(null);
		// RoboMenu lets onCreateOptionsMenu be called directly and its inflated items be
		// inspected.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Настройки", menu.findItem(R.id.pref).getTitle());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.pref)));
		Intent preferences = shadowOf(activity).getNextStartedActivity();
		assertEquals(prefActivity.class.getName(), preferences.getComponent().getClassName());
		prefActivity settings = Robolectric.buildActivity(prefActivity.class, preferences).setup().get();
		shadowOf(getMainLooper()).idle();
		// A click at position 0 with a null view selects the first preference, which opens the
		// site.
		settings.getListView().performItemClick(null, 0, 0);
		Intent site = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://assistant.example/", site.getDataString());
	}
}
