/*
 * Tests ServiceNotification, which polls /notification_get_v2/ for the signed-in user. It turns
 * answers, requests, likes and comments into notifications that open their screens, updates the
 * launcher badge, sends the email setting and posts a weekly reminder. startService creates and
 * starts it. tick() advances the main looper 20 s and then drains the service thread's looper, so
 * one tick makes one poll. The default time zone and the running service outlive a test, so
 * tearDown restores the zone and destroys the service.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NotificationsTest extends Backend {
	/**
	 * shown() and getNotification read from this manager what the service posted.
	 */
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * The default zone is captured at construction, so the changes hourNow makes can be undone in
	 * tearDown.
	 */
	TimeZone zone = TimeZone.getDefault();
	int anna, bob;
	ServiceNotification service;

	@Before
	public void setUp() {
		anna = server.addUser("anna", "anna@example.com", "secret", true);
		bob = server.addUser("bob", "bob@example.com", "secret", true);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		if (service != null) service.onDestroy(); // ends its thread, which would poll the next test's server
	}

	// Started as BootServices starts it; its timer fires every 20 s on the service's own thread
	private void startService() {
		service = Robolectric.buildService(ServiceNotification.class).create().startCommand(0, 1).get();
		// Starting the service starts ServiceHide at once. Taking that intent here also empties
		// the queue of started services for later checks.
		assertEquals(ServiceHide.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private void tick() {
		// The 20 s on the main looper lets the timer fire. The work handed to the service thread
		// runs only when that thread's looper is idled next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		shadowOf(service.thread.getLooper()).idle();
	}

	// What each shown notification opens, by its title (777 is the services' own, taken away by ServiceHide)
	private Map<String, Intent> shown() {
		Map<String, Intent> opens = new HashMap<String, Intent>();
		// A second notification with the same title replaces the first in the map, so the sizes
		// checked count distinct titles.
		for (StatusBarNotification n : nm.getActiveNotifications()) {
			if (n.getId() != 777)
				opens.put(shadowOf(n.getNotification()).getContentTitle().toString(), shadowOf(n.getNotification().contentIntent).getSavedIntent());
		}
		return opens;
	}

	// Anna asked for London and posts in Paris; Bob answers in London, asks for Paris, likes and comments her photo
	private String events() {
		String photo = server.addPhoto(anna, 10, jpeg(80, 80));
		server.addRequest(anna, 8);
		server.addPhoto(bob, 8, jpeg(80, 80));
		server.addRequest(bob, 10);
		server.like(bob, photo);
		server.addComment(bob, photo, "nice");
		return photo;
	}

	@Test
	public void eventsOnTheServerBecomeNotificationsThatOpenTheirScreens() {
		signIn(anna, "anna", "secret");
		String photo = events();
		startService();
		tick();
		Map<String, Intent> opens = shown();
		// The four titles are the answer in London, bob's request for Paris, the like and the
		// comment.
		assertEquals(4, opens.size());
		Intent answer = opens.get("Answer to your request");
		assertEquals(OtherCity.class.getName(), answer.getComponent().getClassName());
		assertEquals(8, answer.getIntExtra("city_id", 0));
		Intent request = opens.get("New photo request");
		assertEquals(Requests.class.getName(), request.getComponent().getClassName());
		assertEquals("request", request.getStringExtra("location"));
		// request_id is a string extra, "10", the city bob asked for, as ListsTest opens Requests.
		assertEquals("10", request.getStringExtra("request_id"));
		for (String title : new String[] {"New like", "New comment"}) {
			assertEquals(PhotoInfo.class.getName(), opens.get(title).getComponent().getClassName());
			assertEquals(photo, opens.get(title).getStringExtra("photo_id"));
			assertEquals("one_photo", opens.get(title).getStringExtra("location"));
		}
		// the open request for her city goes to the launcher badge
		Intent badge = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (sent.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) badge = sent;
		assertEquals(1, badge.getIntExtra("badge_count", -1));
		assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
		// each event is told once
		tick();
		// A second poll adds no notification.
		assertEquals(4, shown().size());
	}

	@Test
	public void aPasswordWithAnAmpersandSignsThePollIn() {
		int clara = server.addUser("clara", "clara@example.com", "rock&roll", true);
		signIn(clara, "clara", "rock&roll");
		server.like(anna, server.addPhoto(clara, 10, jpeg(80, 80)));
		startService();
		tick();
		// The poll signs in with the ampersand password, and the like on clara's photo shows up
		// only if that sign-in works.
		assertNotNull(shown().get("New like"));
	}

	@Test
	public void aServerThatDoesNotAnswerLeavesTheMainThreadFree() throws Exception {
		signIn(anna, "anna", "secret");
		// Port 0 binds a free port. The socket's backlog accepts the connection while nothing
		// reads from it, so a request sent there hangs.
		ServerSocket silent = new ServerSocket(0); // takes the connection and never answers
		HelperRequest.SERVER = "http://127.0.0.1:" + silent.getLocalPort();
		startService();
		long start = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// The service thread is never idled here, and 20 s of the main looper must take under 10 s
		// of real time, so the hanging request cannot be on the main thread.
		assertTrue(System.currentTimeMillis() - start < 10000);
		silent.close();
	}

	@Test
	public void eachSwitchLetsItsTypeThrough() {
		signIn(anna, "anna", "secret");
		// With switches 1 and 3 off, only the request and comment notifications remain, so
		// switches 2 and 4 are the ones letting those two types through.
		options.edit().putBoolean("notification1", false).putBoolean("notification3", false).commit();
		events();
		startService();
		tick();
		assertEquals(2, shown().size());
		assertNotNull(shown().get("New photo request"));
		assertNotNull(shown().get("New comment"));
		// all off: the server is not asked
		options.edit().putBoolean("notification2", false).putBoolean("notification4", false).commit();
		// Hits are counted before the tick, so the check shows that this poll made no request.
		int asked = server.hits("/notification_get_v2/");
		tick();
		assertEquals(asked, server.hits("/notification_get_v2/"));
	}

	@Test
	public void emailNotificationSettingIsSentAndKept() {
		signIn(anna, "anna", "secret");
		options.edit().putBoolean("email_notification1", false).putBoolean("update_email_notification1", true).commit();
		startService();
		tick();
		// The local value is sent as "0" with the update mark "1", and the mark is cleared after
		// the poll so the value is sent only once.
		assertEquals("0", server.lastParams("/notification_get_v2/").get("email_notification1"));
		assertEquals("1", server.lastParams("/notification_get_v2/").get("update_email_notification1"));
		assertFalse(options.getBoolean("update_email_notification1", true));
		// without the update mark the server's setting wins
		options.edit().putBoolean("email_notification1", true).commit();
		tick();
		assertEquals("0", server.lastParams("/notification_get_v2/").get("update_email_notification1"));
		// Without the mark, the server's stored "0" is written back over the local true.
		assertFalse(options.getBoolean("email_notification1", true));
	}

	// The device clock reads the given hour now
	private static void hourNow(int hour) {
		// offset is the number of hours to add to UTC, in 0..23, shifted into -12..11 for a GMT
		// zone id; the +24 keeps the remainder non-negative. For example, 10:xx UTC with hour 16
		// gives 6, "GMT+06:00". 20:xx UTC with hour 9 gives 13, which becomes -11, "GMT-11:00".
		int offset = (hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:00", offset > 11 ? offset - 24 : offset)));
	}

	private static String daysAgo(int days) {
		// The long constant keeps days times a day's milliseconds in long arithmetic. The date is
		// formatted in the default zone, the one hourNow set.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	@Test
	public void reminderComesAfterAWeekBetweenNoonAndEvening() {
		hourNow(16);
		startService();
		tick();
		// The first poll posts no reminder but fills in date_notification.
		assertNull(shadowOf(nm).getNotification(100));
		assertFalse(options.getString("date_notification", "").isEmpty());

		options.edit().putString("date_notification", daysAgo(8)).commit();
		// Eight days have passed, but 9 o'clock is outside the hours a reminder is allowed, so
		// none comes.
		hourNow(9);
		tick();
		assertNull(shadowOf(nm).getNotification(100));

		hourNow(16);
		tick();
		Notification reminder = shadowOf(nm).getNotification(100);
		assertEquals(app.getString(R.string.notification_1_text), shadowOf(reminder).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
		// At 16 the reminder comes with the first text and opens MainActivity, and
		// notification_number moves to 2, which picks the second text next time.
		assertEquals(2, options.getInt("notification_number", 0));

		// Seven days is already enough for the next reminder, which uses text 2.
		options.edit().putString("date_notification", daysAgo(7)).commit();
		tick();
		assertEquals(app.getString(R.string.notification_2_text), shadowOf(shadowOf(nm).getNotification(100)).getContentText());
	}

	@Test
	public void bootStartsBothServicesNowAndEveryHalfHour() {
		app.sendBroadcast(new Intent("WeatherStreetStyleStart"));
		shadowOf(Looper.getMainLooper()).idle();
		// The start broadcast starts ServiceNotification, then ServiceUploadPhoto. It also
		// schedules an alarm every 30 minutes that sends to BootServices again.
		assertEquals(ServiceNotification.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(ServiceUploadPhoto.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(30 * 60 * 1000, alarm.interval);
		assertEquals(BootServices.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// A completed boot starts the poll service as well.
		assertEquals(ServiceNotification.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
