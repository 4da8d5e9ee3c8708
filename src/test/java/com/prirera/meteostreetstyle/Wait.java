package com.prirera.meteostreetstyle;

import android.os.AsyncTask;
import android.view.View;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Waits for the app's answers (its requests run on other threads), at most 15 s. */
public class Wait {

	/** Runs the main looper until done holds. */
	public static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("no answer in time");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Holds the main thread until the tasks started with AsyncTask.execute (they run one after another) have
	 * ended, then runs their answers on it. The app fills its lists on those tasks' threads and tells the list
	 * only afterwards, so a list laid out in between would find its adapter changed behind its back.
	 */
	public static void tasks() {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			if (!done.await(15, TimeUnit.SECONDS)) throw new AssertionError("no answer in time");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the view and returns the text of the next toast shown. */
	public static String toast(View view) {
		return toast(view, () -> true);
	}

	/** As toast(view), but first waits until sent holds, as sent(sent) does. */
	public static String toast(View view, BooleanSupplier sent) {
		int shown = ShadowToast.shownToastCount();
		view.performClick();
		sent(sent);
		until(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits, without running the main looper, until sent holds: the request must not wait for the main thread. */
	public static void sent(BooleanSupplier sent) {
		long end = System.currentTimeMillis() + 15000;
		while (!sent.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("not sent without the main thread");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
