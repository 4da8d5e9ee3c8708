/*
 * Launches the app as its launcher intent does and checks what the first screens do. launch
 * resolves the MAIN/LAUNCHER intent from the package manager, asserts it names MainActivity, sets
 * the activity up and drains the main looper; click and dialog find a showing AlertDialog by its
 * message and press a button. The other test classes use these three static helpers too. Each test
 * sets the version the server reports before launching, then checks the fragments, licence dialog,
 * Help start, scheduled alarm, started services, billing result, update offer, and how the licence
 * dialog's buttons and cancel end the activity.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its host does: the launcher activity named by the manifest, with the stand-in
 * server running. `mvn test -Dtest=StartTest` is the app's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartTest extends Backend {
	/** Launches the activity the manifest names for MAIN/LAUNCHER. */
	static ActivityController<MainActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		// This is null when the manifest names no launcher activity, and the assertion below then
		// fails on the null.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		// setup drives the activity through create, start, post-create, resume and visible in that
		// order.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		// Runs what the activity posted to the main looper during setup, so its dialogs and
		// started screens are in place when the caller looks.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Clicks the dialog's button and lets the click reach its listener. */
	static void click(AlertDialog dialog, int button) {
		// getButton gives null for a button the dialog lacks, which fails here with a
		// NullPointerException.
		dialog.getButton(button).performClick();
		// The click's listener may post work; idling runs it before the caller checks the result.
		ShadowLooper.idleMainLooper();
	}

	/** The showing dialog whose message is the given text, or null. */
	static AlertDialog dialog(CharSequence message) {
		// The shadow keeps every dialog ever shown, dismissed ones too, hence the isShowing check.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a null message into the text "null", so a dialog without a
			// message never throws here.
			if (d instanceof AlertDialog && d.isShowing() && message.toString().equals(String.valueOf(((ShadowAlertDialog) shadowOf(d)).getMessage())))
				return (AlertDialog) d;
		}
		// Null when nothing matches; passing that to click fails with a NullPointerException.
		return null;
	}

	@Test
	public void startShowsMainBehindTheLicenceDialogOpensHelpStartsServicesAndOffersTheUpdate() {
		// A reported version of 99.0 is newer than the installed one, so the update offer is
		// expected at the end.
		server.setVersion("99.0");
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		Context app = RuntimeEnvironment.getApplication();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Main);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof SlideMenu);
		assertNotNull(dialog("UNLICENSED"));
		// Help starts because setUp here marks nothing as read.
		assertEquals(Help.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The alarm repeats every half hour and its PendingIntent targets BootServices.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);
		assertEquals(BootServices.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		Set<String> services = new HashSet<String>();
		// Drains the queue of started services into a set, as their start order is not asserted.
		for (Intent i; (i = shadowOf((Application) app).getNextStartedService()) != null; )
			services.add(i.getComponent().getClassName());
		assertTrue(services.contains(ServiceNotification.class.getName()));
		assertTrue(services.contains(ServiceUploadPhoto.class.getName()));

		// The billing stand-in answers unpaid: the query ran and unlocked nothing
		Wait.until(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("shop_disable_ads"));
		// Once the disable-ads key exists the query has answered; each shop_ key must then be
		// false, and a key holding no boolean would throw a ClassCastException.
		for (String key : PreferenceManager.getDefaultSharedPreferences(app).getAll().keySet())
			if (key.startsWith("shop_"))
				assertFalse(key, PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, true));

		String offer = app.getString(R.string.dialog_version_message);
		// The offer comes from a background request, so the main looper is run until it shows.
		Wait.until(() -> dialog(offer) != null);
		click(dialog(offer), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.prirera.meteostreetstyle", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void licenceDialogShowsOnEachResumeDownloadOpensTheStoreQuitAndCancelFinish() {
		// 1.0 is not newer than the installed version, so no update offer should follow.
		server.setVersion("1.0");
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		// Drops the Help intent so the next one read is the store page.
		shadowOf(activity).getNextStartedActivity(); // Help, first run

		// The positive button opens the store page and leaves the activity running.
		click(dialog("UNLICENSED"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://market.android.com/details?id=com.prirera.meteostreetstyle", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(activity.isFinishing());

		// The server's version is not newer than the installed one: no update is offered
		Wait.until(() -> server.hits("/get_version/") > 0);
		// Seeing the request is not enough: Wait.tasks waits out the serial AsyncTasks and runs
		// their answers, so a late offer would be showing by the null check.
		Wait.tasks();
		assertNull(dialog(RuntimeEnvironment.getApplication().getString(R.string.dialog_version_message)));

		// Pausing and resuming shows the licence dialog again; cancelling it finishes the
		// activity.
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		dialog("UNLICENSED").cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());

		// A fresh launch, since the previous activity is finishing; its negative button finishes
		// too.
		activity = launch().get();
		click(dialog("UNLICENSED"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}
}
