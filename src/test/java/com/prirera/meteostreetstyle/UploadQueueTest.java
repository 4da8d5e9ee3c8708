/*
 * Drives ServiceUploadPhoto over photo files waiting in the app's photos folder. setUp adds a user
 * and stores a city and coordinates; queue writes a JPEG into that folder, runQueue builds and
 * starts the service and checks it started ServiceHide, and tick moves the main clock 5 s and
 * drains the service's own looper so its timer's work runs. Tests cover a successful upload, which
 * deletes the file and posts a notification opening the photo, a signed-out or refused upload that
 * keeps the file, an empty file dropped after one try, and a server that never answers.
 * stopService ends and joins the service's thread after each test.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UploadQueueTest extends Backend {
	/**
	 * app comes from Backend; the tests read the active notifications from this manager.
	 */
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	int anna;
	/**
	 * Stays null unless a test builds the service, and stopService then does nothing.
	 */
	ServiceUploadPhoto service;

	@Before
	public void setUp() {
		anna = server.addUser("anna", "anna@example.com", "secret", true);
		options.edit().putInt("city_id", 10).putFloat("lat", 48.8584f).putFloat("lng", 2.2945f).commit();
	}

	@After
	public void stopService() throws Exception {
		if (service == null) return;
		service.onDestroy(); // ends its thread, which would upload to the next test's server
		service.thread.join(); // an upload still running ends first, and the toast it posts is shown here, not in the next test
		// Runs the toasts the joined thread posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// A photo as PhotoForm leaves it in the queue
	private File queue() throws Exception {
		File dir = new File(app.getFilesDir(), "photos");
		dir.mkdirs();
		File photo = new File(dir, System.currentTimeMillis() + ".jpg");
		FileOutputStream out = new FileOutputStream(photo);
		// An 800 by 800 bitmap at JPEG quality 100 gives a file with real image bytes.
		Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return photo;
	}

	// Notifications shown but the services' own (777, taken away by ServiceHide)
	private List<Notification> shown() {
		List<Notification> shown = new ArrayList<Notification>();
		for (StatusBarNotification n : nm.getActiveNotifications()) {
			// The services' own notification uses id 777 and is skipped, so only results are
			// counted.
			if (n.getId() != 777) shown.add(n.getNotification());
		}
		return shown;
	}

	// Started as BootServices starts it; its timer fires after 5 s on the service's own thread
	private void runQueue() {
		// startCommand is called with flags 0 and start id 1.
		service = Robolectric.buildService(ServiceUploadPhoto.class).create().startCommand(0, 1).get();
		// The first service the upload service starts must be ServiceHide.
		assertEquals(ServiceHide.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		tick();
	}

	private void tick() {
		// Moving the main clock 5 s makes the timer due; the next line runs it on the service's
		// looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		shadowOf(service.thread.getLooper()).idle();
	}

	@Test
	public void queuedPhotoIsUploadedAndItsNotificationOpensIt() throws Exception {
		signIn(anna, "anna", "secret");
		File photo = queue();
		runQueue();
		List<String> uploaded = server.photosOf(anna);
		assertEquals(1, uploaded.size());
		assertFalse(photo.exists());
		Notification sent = shown().get(0);
		assertEquals(app.getString(R.string.photo_send_successful), shadowOf(sent).getContentText());
		Intent open = shadowOf(sent.contentIntent).getSavedIntent();
		assertEquals(PhotoInfo.class.getName(), open.getComponent().getClassName());
		// The notification's photo_id must equal the id the server gave the upload.
		assertEquals(uploaded.get(0), open.getStringExtra("photo_id"));
	}

	@Test
	public void refusedOrSignedOutUploadKeepsThePhoto() throws Exception {
		File photo = queue();
		runQueue();
		// With no account stored, nothing reaches the upload endpoint.
		assertEquals(0, server.hits("/upload_photo_v2/"));

		// A stored account with a wrong password makes the next tick's upload reach the server and
		// be refused.
		signIn(anna, "anna", "wrong");
		tick();
		assertEquals(1, server.hits("/upload_photo_v2/"));
		assertTrue(photo.exists());
		assertEquals(0, server.photosOf(anna).size());
		assertEquals(0, shown().size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: no image from no bytes
	public void anUploadedPhotoThatIsNoImageIsNotSentAgain() throws Exception {
		signIn(anna, "anna", "secret");
		File photo = queue();
		// Truncates the queued file to zero bytes.
		new FileOutputStream(photo).close(); // left empty, as by a write cut short
		runQueue();
		// A second tick would send the file again if it stayed queued; one hit and a deleted file
		// show it was dropped.
		tick();
		assertEquals(1, server.hits("/upload_photo_v2/"));
		assertFalse(photo.exists());
	}

	@Test
	public void aServerThatDoesNotAnswerLeavesTheMainThreadFree() throws Exception {
		signIn(anna, "anna", "secret");
		queue();
		// Port 0 lets the system pick a free port.
		ServerSocket silent = new ServerSocket(0); // takes the connection and never answers
		// Points every request of the app at the socket that never answers.
		HelperRequest.SERVER = "http://127.0.0.1:" + silent.getLocalPort();
		service = Robolectric.buildService(ServiceUploadPhoto.class).create().startCommand(0, 1).get();
		long start = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The 5 s of looper time must take less than 10 s of real time, so the upload's wait on
		// the socket does not hold the main thread.
		assertTrue(System.currentTimeMillis() - start < 10000);
		silent.close();
	}
}
