/*
 * Drives the photo screen under Robolectric. setUp registers two fake cameras and commits a city,
 * temperature, weather and position to the default shared preferences, which the screen reads when
 * open() builds it. Each test then works the screen with clicks and key events and feeds a JPEG
 * through the camera's stored picture callback. It checks the form's bitmap, the camera
 * parameters, the preferences, the queued files, toasts and started intents. The camera and the
 * skin pages are reached through the PhotoForm fragment, so open() must run before camera(),
 * deliverPicture(), theme() or choose().
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PhotoWithSkinTest extends Backend {
	/**
	 * The same default preferences the activity reads; setUp and each test commit here before
	 * open(), since values written after the activity is built may not be picked up by it.
	 */
	SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	/**
	 * Set by open(); controller, activity and form stay null until a test calls it.
	 */
	ActivityController<PhotoActivity> controller;
	PhotoActivity activity;
	PhotoForm form;

	@Before
	public void setUp() {
		// a phone with a back and a front camera that zoom and focus
		for (int id = 0; id < 2; id++) {
			// facing equals the id, so camera 0 is the back camera (CAMERA_FACING_BACK is 0) and
			// camera 1 is the front one (CAMERA_FACING_FRONT is 1).
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
			Camera camera = Camera.open(id);
			Camera.Parameters parameters = camera.getParameters();
			parameters.set("focus-mode-values", "auto,continuous-video");
			parameters.set("zoom-supported", "true");
			// The zoom test expects steps of 9 and 18 with this maximum of 30.
			parameters.set("max-zoom", "30");
			camera.release();
		}
		// the weather and place Main keeps
		options.edit().putString("city_name", "Paris").putString("city_name_en", "Paris").putString("country_name", "France")
				.putString("country_shortname", "FR").putInt("city_id", 10).putInt("temperature", 10).putString("weather", "rain_night")
				.putFloat("lat", 48.8584f).putFloat("lng", 2.2945f).commit();
	}

	// Opened as Main's camera button opens it; the surface appears once the screen is laid out
	private void open() {
		// setup() takes the activity through create, start, resume and visible, so the form
		// fragment already exists when it is looked up below.
		controller = Robolectric.buildActivity(PhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)).setup();
		activity = controller.get();
		form = (PhotoForm) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		SurfaceView preview = (SurfaceView) activity.findViewById(R.id.svPhoto);
		SurfaceHolder holder = preview.getHolder();
		// Robolectric's fake surface holder never creates a surface by itself, so its callbacks
		// are called by hand; the isPreviewing checks rely on this.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
	}

	private Camera camera() {
		// Reads the form's private camera field by reflection, so after a camera switch it returns
		// the newly opened camera rather than the first one.
		return ReflectionHelpers.getField(form, "camera");
	}

	// The camera delivers the 4:3 picture it was asked for
	private void deliverPicture() {
		// An 800 by 600 source; the tests expect an 800 by 800 bitmap afterwards, so the 600 side
		// does not set the result's size.
		Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// mJpegCallback is where Android's Camera keeps the JPEG callback passed to takePicture,
		// so a shot must have been requested first or this is null.
		Camera.PictureCallback callback = ReflectionHelpers.getField(camera(), "mJpegCallback");
		callback.onPictureTaken(jpeg.toByteArray(), camera());
		// The picture is handled off the calling thread, so this waits until the pre-send preview
		// is shown before any assertion.
		Wait.until(() -> activity.findViewById(R.id.imgPreSend).getVisibility() == View.VISIBLE);
	}

	private String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void shotWithASkinIsQueuedForUpload() throws Exception {
		// With a login and password stored, sending queues the photo; without them it opens
		// sign-in, as sendingSignedOutOpensSignIn shows.
		options.edit().putString("user_login", "anna").putString("user_password", "secret").commit();
		// Today's date is taken before the screen opens and again at the check, so a date change
		// in between still passes.
		SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);
		String today = date.format(new Date());
		open();
		assertTrue(shadowOf(camera()).isPreviewing());
		// the first theme's first skin prints the city, temperature and date (the day may turn meanwhile)
		View skin = form.pagerAdapter.pages.get(0);
		assertEquals("Paris", text(skin, R.id.tvCity));
		assertEquals("10", text(skin, R.id.tvTemperature));
		String shown = text(skin, R.id.tvDateTime);
		assertTrue(shown, shown.equals(today) || shown.equals(date.format(new Date())));

		// The volume-up key acts as the shutter.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		deliverPicture();
		assertEquals(800, form.bm_fullphoto.getWidth());
		assertEquals(800, form.bm_fullphoto.getHeight());

		activity.findViewById(R.id.imgSend).performClick();
		assertEquals(activity.getString(R.string.photo_latersend_successful), ShadowToast.getTextOfLatestToast());
		File[] queued = new File(activity.getFilesDir(), "photos").listFiles();
		assertEquals(1, queued.length);
		ExifInterface exif = new ExifInterface(queued[0].getPath());
		// The EXIF UserComment is the file name without ".jpg", a bar and the city id 10 from
		// setUp; a file "abc.jpg" would carry "abc|10".
		assertEquals(queued[0].getName().replace(".jpg", "") + "|10", exif.getAttribute("UserComment"));
		float[] position = new float[2];
		// The GPS tags come from the stored lat and lng, 48.8584 and 2.2945, checked to within
		// 0.001.
		assertTrue(exif.getLatLong(position));
		assertEquals(48.8584, position[0], 0.001);
		assertEquals(2.2945, position[1], 0.001);
		// back to the camera for the next shot
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgShot).getVisibility());
		assertNull(form.bm_fullphoto);
	}

	@Test
	public void zoomFlashRotateBackSwitchAndLeave() {
		open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lnZoom).getVisibility());
		activity.findViewById(R.id.imgZoomPlus).performClick();
		// One click on plus gives zoom 9 and activates the second step; clicking the third step
		// gives 18, and minus goes back to 9.
		assertEquals(9, camera().getParameters().getZoom());
		assertTrue(activity.findViewById(R.id.rlZoom2).isActivated());
		activity.findViewById(R.id.rlZoom3).performClick();
		assertEquals(18, camera().getParameters().getZoom());
		activity.findViewById(R.id.imgZoomMinus).performClick();
		assertEquals(9, camera().getParameters().getZoom());

		View flash = activity.findViewById(R.id.imgFlash);
		flash.performClick();
		// Each flash click toggles between on and off, and the button's activated state follows
		// the mode.
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera().getParameters().getFlashMode());
		assertTrue(flash.isActivated());
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

		activity.findViewById(R.id.imgShot).performClick();
		deliverPicture();
		Bitmap shot = form.bm_fullphoto;
		activity.findViewById(R.id.imgRotate).performClick();
		// Rotation makes a new bitmap; being square, it keeps width 800, and the preview image
		// shows that new bitmap.
		assertNotSame(shot, form.bm_fullphoto);
		assertEquals(800, form.bm_fullphoto.getWidth());
		assertSame(form.bm_fullphoto, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgPreSend)).getDrawable()).getBitmap());
		// The back arrow discards the shot, hides the preview image and restarts the camera
		// preview.
		activity.findViewById(R.id.imgArrowBack).performClick();
		assertNull(form.bm_fullphoto);
		assertEquals(View.GONE, activity.findViewById(R.id.imgPreSend).getVisibility());
		assertTrue(shadowOf(camera()).isPreviewing());

		activity.findViewById(R.id.imgCameraChange).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
		// On the front camera the flash button is hidden but keeps its space (INVISIBLE, not
		// GONE).
		assertEquals(View.INVISIBLE, flash.getVisibility());

		// the back key closes the themes menu first, then the screen
		activity.findViewById(R.id.imgSkins).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgSkinsClose).getVisibility());
		pressBack();
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertFalse(activity.isFinishing());
		pressBack();
		assertTrue(activity.isFinishing());
	}

	/** A front camera that another app holds. */
	@Implements(Camera.class)
	public static class FrontCameraBusy extends ShadowCamera {
		/**
		 * Static because the shadow's open is static; it must be reset after use, since it
		 * outlives the test within the same JVM.
		 */
		static boolean busy;

		@Implementation
		protected static Camera open(int cameraId) {
			// Only camera 1 fails, with the RuntimeException type that Camera.open throws, so the
			// back camera still opens normally.
			if (busy && cameraId == 1) throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(cameraId);
		}
	}

	@Test
	@Config(shadows = FrontCameraBusy.class)
	public void aBusyFrontCameraLeavesTheBackOneOn() {
		open();
		// Set only after open(), so the first camera opened, id 0, still succeeds.
		FrontCameraBusy.busy = true;
		try {
			activity.findViewById(R.id.imgCameraChange).performClick();
		} finally {
			FrontCameraBusy.busy = false;
		}
		// After the failed switch the form shows this toast, keeps camera 0 opened and previewing,
		// and leaves the flash button visible.
		assertEquals("Error Camera Change", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgFlash).getVisibility());
	}

	private void pressBack() {
		// A full press needs both the down and the up event.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private View theme(int number) {
		// Theme numbers count from 1; the child index is number minus 1.
		return ((ViewGroup) activity.findViewById(R.id.lnSkinsTheme)).getChildAt(number - 1);
	}

	// The themes menu is opened from the title bar, then a theme is chosen
	private void choose(int number) {
		activity.findViewById(R.id.imgSkins).performClick();
		theme(number).findViewById(R.id.lnTheme).performClick();
		// Advances the main looper by 200 ms so work the menu posts with a delay, such as closing
		// it, has run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void lockedThemesSayHowTheyOpen() {
		// 150 likes are stored before open(), so theme 5 shows 300.
		options.edit().putInt("likes", 150).commit();
		open();
		// share: the share icon; likes: the number still needed (50 and 150 are reached); shop: the price
		assertEquals(View.VISIBLE, theme(2).findViewById(R.id.lnLike).getVisibility());
		assertEquals(View.GONE, theme(2).findViewById(R.id.tvLike).getVisibility());
		assertEquals(View.GONE, theme(3).findViewById(R.id.lnLike).getVisibility());
		assertEquals(View.GONE, theme(4).findViewById(R.id.lnLike).getVisibility());
		assertEquals("300", text(theme(5), R.id.tvLike));
		assertEquals("$0.99", text(theme(8), R.id.tvPrice));
		assertEquals(View.GONE, theme(1).findViewById(R.id.lnCart).getVisibility());

		choose(5);
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lnBuy).getVisibility());
		assertEquals(activity.getString(R.string.theme_little_like) + " 300 ", text(activity.findViewById(R.id.lnBuy), R.id.tvBuyInfo));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		// While a locked theme is shown, the shutter key takes no picture: the JPEG callback was
		// never set.
		assertNull(ReflectionHelpers.getField(camera(), "mJpegCallback"));

		choose(9);
		assertEquals(activity.getString(R.string.theme_buy) + " $0.99", form.tvPrice.getText().toString());
		form.tvPrice.performClick();
		Intent shop = shadowOf(activity).getNextStartedActivity();
		assertEquals(Shop.class.getName(), shop.getComponent().getClassName());
		// The cart sends the theme's key as the shop_name extra; the shop lists that theme first.
		assertEquals("skin_theme_urbanjazz", shop.getStringExtra("shop_name"));

		// sharing the app opens the share theme
		choose(2);
		assertEquals(activity.getString(R.string.theme_share), form.tvBuyInfo.getText().toString());
		form.tvPrice.performClick();
		ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, share.intent.getAction());
		// The share is started for result; feeding back RESULT_OK stores shared as true, removes
		// theme 2's lock mark and hides the buy bar.
		shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
		assertTrue(options.getBoolean("shared", false));
		assertEquals(View.GONE, theme(2).findViewById(R.id.lnLike).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.lnBuy).getVisibility());
	}

	@Test
	public void everySkinFillsItsTemplates() throws Exception {
		// With F, the stored 10 is shown as 50, since 10 × 9 / 5 + 32 = 50.
		options.edit().putString("temperature_measure", "F").commit();
		// the clock reads a minute past noon
		TimeZone zone = TimeZone.getDefault();
		// The offset is chosen so local time reads 12:01: it is 12 h plus 1 min minus the UTC time
		// of day; at 08:00 UTC the offset is +4 h 1 min.
		TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L + 60000L - System.currentTimeMillis() % 86400000L), "noon"));
		try {
			open();
			assertEquals("50", text(form.pagerAdapter.pages.get(0), R.id.tvTemperature));
			// Themes are keyed "1" to n, and getSkins rebuilds the pager pages for the given
			// theme, so the page count must match its skins array.
			JSONObject themes = new JSONObject(SlideSkins.ThemeContent);
			for (int i = 1; i <= themes.length(); i++) {
				activity.getSkins(themes.getJSONObject("" + i), i);
				assertEquals(themes.getJSONObject("" + i).getJSONArray("skins").length(), form.pagerAdapter.getCount());
				for (View page : form.pagerAdapter.pages) {
					ViewGroup skin = (ViewGroup) page;
					for (int j = 0; j < skin.getChildCount(); j++) {
						if (skin.getChildAt(j) instanceof TextView)
							assertFalse(((TextView) skin.getChildAt(j)).getText().toString().matches("(?s).*%[A-Za-z].*"));
					}
					assertNotNull(((ImageView) skin.findViewById(R.id.imgIconPogoda)).getDrawable());
					TextView time = (TextView) skin.findViewById(R.id.tvTime);
					// At 12:01 a 12-hour clock must read pm.
					if (time != null) assertFalse(time.getText().toString().endsWith("am"));
				}
			}
		} finally {
			// The default time zone is JVM-wide, so it is restored even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void sendingSignedOutOpensSignIn() {
		open();
		activity.findViewById(R.id.imgShot).performClick();
		deliverPicture();
		activity.findViewById(R.id.imgSend).performClick();
		assertEquals(UserAuthorization.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Signed out, sending opens sign-in and queues nothing; the photos folder is not even
		// created.
		assertFalse(new File(activity.getFilesDir(), "photos").exists());
	}

	@Test
	public void aFixAsksFromTheStoredAnchorAndRefillsTheSkins() {
		// The stored anchor is 1.5, 2.5 with London as city 8; a GPS fix should send that anchor
		// to the server, and the reply switches the skins to Paris, city 10.
		options.edit().putString("city_name", "London").putInt("city_id", 8).putFloat("lat_old", 1.5f).putFloat("lng_old", 2.5f).commit();
		open();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.86);
		location.setLongitude(2.35);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

		Wait.until(() -> "Paris".equals(text(form.pagerAdapter.pages.get(0), R.id.tvCity)));
		assertEquals("1.5", server.lastParams("/get_name_to_ll_google/").get("lat_old"));
		assertEquals("2.5", server.lastParams("/get_name_to_ll_google/").get("lng_old"));
		assertEquals(10, options.getInt("city_id", 0));
		// After the reply the anchor becomes the fix itself, 48.86.
		assertEquals(48.86, options.getFloat("lat_old", 0), 0.001);
	}
}
