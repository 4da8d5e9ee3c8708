/*
 * Drives the photo crop screen with Robolectric. Each test reaches UserPhotoCrop either from the
 * profile's photo menu or from an intent built here. It then answers the picker or camera activity
 * that the crop starts for result, drags the UserPhotoView frame with synthetic touches, presses
 * the crop button and reads the JPEG written to files/profile/temp.jpg. The pictures are built in
 * memory as two colour bands, so one pixel of the saved square shows which part of the picture was
 * cut. FilesProvider serves picks by content URI the way another app would.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Job 11: crop the profile photo (UserPhotoCrop with UserPhotoView), from the profile's photo menu. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CropPhotoTest extends Backend {
	int anna;

	@Before
	public void setUp() {
		// Each test starts signed in as anna, and her profile is the screen that receives the
		// crop's result.
		anna = server.addUser("anna", "anna@example.com", "secret1", true);
		signIn(anna, "anna", "secret1");
	}

	/**
	 * Down, move and up share one timestamp and start at 160,235, the middle of the 320x470
	 * screen, so the frame moves by dx,dy in a single step. A shift as large as 500 pushes the
	 * frame past any edge, so it ends where the view clamps it.
	 */
	static void drag(UserPhotoView view, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 235, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 160 + dx, 235 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 160 + dx, 235 + dy, 0));
	}

	@Test
	public void cropsTheFramedSquareOfAPickedPhoto() throws Exception {
		UserProfile profile = EditProfileTest.open();
		// Item 1 is the gallery entry. The profile starts the crop for result, and toCrop is kept
		// so that its result can be delivered back to the profile at the end.
		EditProfileTest.menu(profile, 1);
		Intent toCrop = shadowOf(profile).getNextStartedActivityForResult().intent;
		UserPhotoCrop a = Robolectric.buildActivity(UserPhotoCrop.class, toCrop).setup().get();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		// The crop opens the picker on its own as soon as it is set up, before anything is picked.
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		// 300x400: red above row 250, blue below; shown 320 wide on the 320x470 screen
		BufferedImage picture = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 400; y++) for (int x = 0; x < 300; x++) picture.setRGB(x, y, y < 250 ? 0xff0000 : 0x0000ff);
		File file = new File(a.getCacheDir(), "picked.jpg");
		ImageIO.write(picture, "jpg", file);
		// The file URI comes back as the data of the pick's result, as a gallery returns it.
		// Waiting for the 320 px width lets the picture be decoded and laid out before the frame
		// is dragged.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Wait.until(() -> a.imgPhoto.getWidth() == 320);

		// the 260 px frame stays on the picture (rows 21..448 of the screen)
		UserPhotoView frame = a.findViewById(R.id.Photo);
		drag(frame, 500, 500);
		// Both limits follow from the frame size. Across, 320 - 260 = 60. Down, 428 - 260 = 168,
		// since the picture is shown 428 rows tall.
		assertEquals(60, frame.getPositionX());
		assertEquals(168, frame.getPositionY());
		drag(frame, -500, -500);
		assertEquals(0, frame.getPositionX());
		assertEquals(0, frame.getPositionY());

		a.btPhoto.performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// After dragging back to 0,0 the square is cut from the top left corner. Its row 235, near
		// its lower edge, still falls in the red band that ends at picture row 250. The test
		// allows for JPEG noise by checking only that the red channel is above 0xc0.
		BufferedImage square = ImageIO.read(new File(a.getFilesDir(), "profile/temp.jpg"));
		assertEquals(240, square.getWidth());
		assertEquals(240, square.getHeight());
		assertTrue((square.getRGB(5, 235) & 0xff0000) > 0xc00000);

		// Delivering the crop's result intent to the profile completes the round trip: the profile
		// loads the new square into bm.
		shadowOf(profile).receiveResult(toCrop, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		assertEquals(80, profile.bm.getWidth());
	}

	/** The crop screen with the gallery's pick in hand. */
	static UserPhotoCrop picked(Uri image) {
		// Goes straight to the crop with the "galery" extra, which makes it start the pick for
		// result. The first activity started is that pick, and it is answered with the given URI.
		Intent toCrop = new Intent(RuntimeEnvironment.getApplication(), UserPhotoCrop.class).putExtra("resource", "galery");
		UserPhotoCrop a = Robolectric.buildActivity(UserPhotoCrop.class, toCrop).setup().get();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(image));
		return a;
	}

	@Test
	public void theFrameAtTheCornerOfAWiderPictureCropsInsideIt() throws Exception {
		// 390x520: red above row 400, blue below; its 330 px square is more than the frame's share of it
		BufferedImage picture = new BufferedImage(390, 520, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 520; y++) for (int x = 0; x < 390; x++) picture.setRGB(x, y, y < 400 ? 0xff0000 : 0x0000ff);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.jpg");
		ImageIO.write(picture, "jpg", file);
		UserPhotoCrop a = picked(Uri.fromFile(file));
		Wait.until(() -> a.imgPhoto.getWidth() == 320);
		drag(a.findViewById(R.id.Photo), 500, 500);
		a.btPhoto.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Dragging by 500,500 puts the frame in the lower right corner. With the 330 px square
		// ending at the picture's bottom, so on rows 190..519, its row 325 is picture row 515, in
		// the blue band below 400. Its column 320 is picture column 380, inside the 390 px width.
		// Only the blue channel is tested, to allow for JPEG noise.
		BufferedImage square = ImageIO.read(new File(a.getFilesDir(), "profile/temp.jpg"));
		assertEquals(330, square.getWidth());
		assertTrue((square.getRGB(320, 325) & 0xff) > 0xc0);
	}

	/** An app that shares files by name, with no orientation column. */
	public static class FilesProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Answers with the display name alone, taken from the URI's last segment, so a reader
		 * asking this provider for an orientation column gets a cursor without one.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[] {uri.getLastPathSegment()});
			return cursor;
		}
		/**
		 * Opens the cache file named by the URI's last segment, read only.
		 * ParcelFileDescriptor.open throws FileNotFoundException when no such file exists.
		 */
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void aPickFromAnotherAppIsShownAndOneThatCannotBeOpenedClosesTheScreen() throws Exception {
		Robolectric.setupContentProvider(FilesProvider.class, "files.example");
		ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg"));
		UserPhotoCrop shown = picked(Uri.parse("content://files.example/shared.jpg"));
		// Image is compared with the picture's own width of 300 px, not with the width it is shown
		// at.
		assertEquals(300, shown.Image.getWidth());

		// No gone.jpg is written to the cache, so opening it fails. The screen must then finish,
		// and the common error must be the last toast shown.
		UserPhotoCrop gone = picked(Uri.parse("content://files.example/gone.jpg"));
		assertTrue(gone.isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errors_common_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cropsAShotOfTheCameraForm() {
		UserProfile profile = EditProfileTest.open();
		// Item 0 is "take", so the crop starts the camera form, UserPhotoForm, for result instead
		// of the picker.
		EditProfileTest.menu(profile, 0);
		UserPhotoCrop a = Robolectric.buildActivity(UserPhotoCrop.class, shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		UserPhotoForm form = Robolectric.buildActivity(UserPhotoForm.class, camera.intent).setup().get();
		form.btShot.performClick();
		assertTrue(form.isFinishing());
		// The form's result code is passed on with null data, yet temp.jpg must come out
		// non-empty, so the crop has to find the shot without reading it from the result intent.
		shadowOf(a).receiveResult(camera.intent, shadowOf(form).getResultCode(), null);
		a.btPhoto.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(new File(a.getFilesDir(), "profile/temp.jpg").length() > 0);
	}
}
