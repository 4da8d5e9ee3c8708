/*
 * Exercises PhotoInfo, the photo details screen, against the test server. setUp adds two users and
 * three photos by anna in Paris, and open() starts the screen for one photo the way the world feed
 * does, then waits for its details and comments. Tests act as a signed-out user, or through signIn
 * as boris or as the owner anna, and check the screen's fields, the pager of photos, the requests
 * the server records, and the toasts, dialogs and activities started. menu() drives the popup
 * menu, and dialog() polls until an alert dialog is showing, so it is called after the click that
 * opens one.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Job 15: a photo's details, likes, comments, complaints, delete, save and menu (PhotoInfo). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PhotoInfoTest extends Backend {
	/**
	 * Nine characters in the text but counted as one by the length counter, so inserting it grows
	 * the text by nine and the count by one.
	 */
	static final String SMILE = "&#128516;"; // the first smile of the picker
	/**
	 * Server ids of the two users; boris owns no photo, so only anna passes the owner checks.
	 */
	int anna, boris;
	String p1, p2, p3; // anna's photos, oldest first: the world feed shows p3, p2, p1
	/**
	 * The same bytes back all three photos and are compared byte for byte with the saved file and
	 * the gallery stream.
	 */
	byte[] jpeg = jpeg(16, 16);

	@Before
	public void setUp() {
		anna = server.addUser("anna", "anna@example.com", "secret1", true);
		boris = server.addUser("boris", "boris@example.com", "secret2", true);
		int paris = server.cityId("Paris");
		p1 = server.addPhoto(anna, paris, jpeg);
		p2 = server.addPhoto(anna, paris, jpeg);
		p3 = server.addPhoto(anna, paris, jpeg);
	}

	/** Opens the photo as a cell of Main's world feed does, and waits for its details. */
	PhotoInfo open(String photoId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoInfo.class);
		intent.putExtra("photo_id", photoId);
		// Request id 0 with location "last" is the world feed's context, so the pager lists anna's
		// photos newest first.
		intent.putExtra("request_id", 0);
		intent.putExtra("location", "last");
		PhotoInfo a = Robolectric.buildActivity(PhotoInfo.class, intent).setup().get();
		// Both the owner's login and at least one /get_comments/ hit must appear before a test
		// acts on the screen.
		Wait.until(() -> a.tvUserLogin.getText().toString().equals("anna") && server.hits("/get_comments/") > 0);
		return a;
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static Object[] tags(PhotoInfo a) {
		// Each pager page carries its photo id as its tag, so the array shows which photos the
		// pager holds and in what order.
		return a.pagerAdapter.pages.stream().map(View::getTag).toArray();
	}

	/** Picks an entry of the photo's "more" menu; false when the menu lacks it. */
	static boolean menu(PhotoInfo a, int id) {
		a.imgMore.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The item is looked up first, so a missing entry returns false without calling
		// onMenuItemClick with null.
		return popup.getMenu().findItem(id) != null && a.onMenuItemClick(popup.getMenu().findItem(id));
	}

	static AlertDialog dialog() {
		// The latest dialog can be an older one that is no longer showing, so the wait also
		// requires isShowing.
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void showsThePhotoAndSwipesThroughItsList() {
		server.addComment(boris, p2, "Nice");
		PhotoInfo a = open(p2);
		assertEquals("Lvl 1", a.tvLevel.getText().toString());
		assertEquals("Paris", a.tvCity.getText().toString());
		assertEquals("France", a.tvCountry.getText().toString());
		// Only the shape is checked: two digits, a dot, two digits, a dot and four digits for the
		// date, and two digits, a colon and two digits for the time.
		assertTrue(a.tvPhotoDate.getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
		assertTrue(a.tvPhotoTime.getText().toString().matches("\\d\\d:\\d\\d"));
		assertEquals("0", a.tvLike.getText().toString());
		assertEquals("1", a.tvCountComments.getText().toString());
		Wait.until(() -> a.data_comments.size() == 1);
		assertEquals("last", server.lastParams("/get_big_photo_v2/").get("location"));
		assertArrayEquals(new Object[] {p3, p2, p1}, tags(a));
		// p2 is the middle of p3, p2, p1, so the pager opens on index 1.
		assertEquals(1, a.viewPager.getCurrentItem());

		a.viewPager.setCurrentItem(2);
		// Swiping to index 2 loads p1's details; p1 has no comments, so its comment count is
		// hidden.
		Wait.until(() -> p1.equals(server.lastParams("/get_big_photo_v2/").get("photo_id")) && a.tvLike.getText().toString().equals("0"));
		assertEquals(View.GONE, a.tvCountComments.getVisibility());
		assertArrayEquals(new Object[] {p3, p2, p1}, tags(a));
		assertEquals(2, a.viewPager.getCurrentItem());
	}

	@Test
	public void likeNeedsAnAccountTogglesAndListsLikersOfOnesOwnPhoto() {
		PhotoInfo a = open(p2);
		// While signed out, a like is refused with a toast.
		assertEquals(text(R.string.action_no_authoriz), Wait.toast(a.lnLike));

		signIn(boris, "boris", "secret2");
		a.lnLike.performClick();
		Wait.until(() -> a.tvLike.getText().toString().equals("1"));
		// The server's own count confirms that each click reached it, not only that the label
		// changed.
		assertEquals(1, server.likes(p2));
		a.lnLike.performClick();
		Wait.until(() -> a.tvLike.getText().toString().equals("0"));
		assertEquals(0, server.likes(p2));

		// A wrong stored password is refused in the same way as a signed-out user.
		signIn(boris, "boris", "stale");
		assertEquals(text(R.string.action_no_authoriz), Wait.toast(a.lnLike));

		signIn(anna, "anna", "secret1");
		// On one's own photo, the like row lists likers instead: Requests opens with location
		// "like" and the photo id as request_id.
		a.lnLike.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Requests.class.getName(), next.getComponent().getClassName());
		assertEquals("like", next.getStringExtra("location"));
		assertEquals(p2, next.getStringExtra("request_id"));
	}

	@Test
	public void likeCommentAndComplaintGoOutWhileTheScreenStaysFree() {
		signIn(boris, "boris", "secret2");
		PhotoInfo a = open(p2);
		a.lnLike.performClick();
		// Each action must reach the server under Wait.sent, matching the test's claim that the
		// screen stays free while the requests go out.
		Wait.sent(() -> server.likes(p2) == 1);
		a.etComment.setText("Nice");
		a.imgSetComment.performClick();
		Wait.sent(() -> server.comments(p2).size() == 1);
		// Calls what the complaint dialog's OK would call, with complaint item 0.
		a.changeComplaint(0); // as the complaint dialog's OK does
		Wait.sent(() -> server.complaints(p2) == 1);
		// The like label still settles on 1 after the comment and the complaint.
		Wait.until(() -> a.tvLike.getText().toString().equals("1"));
	}

	@Test
	public void aPasswordWithASpaceAndAnAmpersandSignsTheRequests() {
		// A password with a space and an ampersand must survive in every signed request; if it
		// broke one, the like would not count or the complaint toast would differ.
		int carol = server.addUser("carol", "carol@example.com", "open sesame&1", true);
		signIn(carol, "carol", "open sesame&1");
		PhotoInfo a = open(p2);
		a.lnLike.performClick();
		Wait.until(() -> a.tvLike.getText().toString().equals("1"));
		assertEquals(1, server.likes(p2));
		a.lnComplaint.performClick();
		assertEquals(text(R.string.complaint_success), Wait.toast(dialog().getButton(AlertDialog.BUTTON_POSITIVE)));
	}

	@Test
	public void commentsLoadOlderOnDemandAndSendWithSmiles() {
		// Twelve comments, c1 to c12, in the order they are added.
		for (int i = 1; i <= 12; i++) server.addComment(boris, p2, "c" + i);
		PhotoInfo a = open(p2);
		Wait.until(() -> a.data_comments.size() == 10);
		// Only the newest ten load at first, c3 to c12, and the header counts the two older ones
		// as " ( +2)".
		assertEquals("c3", a.data_comments.get(0).get("text"));
		assertEquals(text(R.string.comments) + " ( +2)", a.tvTextCountComment.getText().toString());
		a.lnGetFullComment.performClick();
		Wait.until(() -> a.data_comments.size() == 12);
		assertEquals("c1", a.data_comments.get(0).get("text"));
		// Once every comment is loaded, the load-older row hides.
		assertEquals(View.GONE, a.lnGetFullComment.getVisibility());

		// While signed out, opening the editor and sending are both refused with the same toast.
		assertEquals(text(R.string.comment_no_authoriz), Wait.toast(a.lnComments));
		assertEquals(text(R.string.comment_no_authoriz), Wait.toast(a.imgSetComment));
		signIn(boris, "boris", "secret2");
		a.lnComments.performClick();
		assertEquals(View.VISIBLE, a.lnEditComment.getVisibility());
		// Once signed in, sending an empty comment is refused.
		assertEquals(text(R.string.comment_no_empty), Wait.toast(a.imgSetComment));
		a.imgSmileMenu.performClick();
		// One second on the main looper lets the smile panel finish sliding in, which leaves a
		// bottom margin of 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, ((LinearLayout.LayoutParams) a.lnSmile.getLayoutParams()).bottomMargin);

		a.etComment.setText("Nice ");
		a.etComment.setSelection(5);
		// The smile is inserted at the cursor, which sits after "Nice ".
		a.gdSmiles.performItemClick(null, 0, 0);
		assertEquals("Nice " + SMILE, a.etComment.getText().toString());
		// 14 is "Nice " (5 characters) plus the nine characters of SMILE, and exactly one image
		// span covers the smile.
		assertEquals(1, ((Spanned) a.etComment.getText()).getSpans(0, 14, ImageSpan.class).length);
		// Five characters plus one smile make 6 of 300.
		assertEquals("6/300", a.tvCountSymbol.getText().toString());
		a.imgSetComment.performClick();
		Wait.until(() -> server.comments(p2).size() == 13);
		// The comment reaches the server as text holding the smile's characters, after the twelve
		// seeded ones, and the list shows it at index 12.
		assertEquals("Nice " + SMILE, server.comments(p2).get(12));
		assertEquals("Nice " + SMILE, a.data_comments.get(12).get("text"));
		assertEquals(View.GONE, a.lnEditComment.getVisibility());
	}

	@Test
	public void aCommentHoldsThreeHundredCharactersASmileCountingAsOne() {
		PhotoInfo a = open(p2);
		// 299 plain characters leave room for exactly one more counted unit.
		char[] filler = new char[299];
		Arrays.fill(filler, 'a');
		a.etComment.setText(new String(filler));
		a.etComment.setSelection(299);
		a.gdSmiles.performItemClick(null, 0, 0);
		// 299 + 9 = 308 characters, counted as 299 + 1 = 300.
		assertEquals(308, a.etComment.length());
		assertEquals("300/300", a.tvCountSymbol.getText().toString());
		a.etComment.setSelection(308);
		a.gdSmiles.performItemClick(null, 1, 1);
		// At 300 a second smile is refused, so the length stays 308.
		assertEquals(308, a.etComment.length());
		a.etComment.append("b");
		// An appended letter is refused as well, which leaves the text unchanged.
		assertEquals(new String(filler) + SMILE, a.etComment.getText().toString());
		// a pasted text is cut to 300, the cursor at its end
		a.etComment.setText(new String(filler) + "0123456789");
		// The 299 + 10 = 309 pasted characters are cut to 300.
		assertEquals(300, a.etComment.length());
		assertEquals(300, a.etComment.getSelectionEnd());
	}

	@Test
	public void complaintIsSentOncePerUser() {
		PhotoInfo a = open(p2);
		assertEquals(text(R.string.action_no_authoriz), Wait.toast(a.lnComplaint));
		signIn(boris, "boris", "secret2");
		a.lnComplaint.performClick();
		AlertDialog d = dialog();
		ListView list = d.getListView();
		// The list has one row per entry of the complaints array.
		assertEquals(a.getResources().getStringArray(R.array.complaints_items).length, list.getCount());
		list.performItemClick(null, 2, 2);
		assertEquals(text(R.string.complaint_success), Wait.toast(d.getButton(AlertDialog.BUTTON_POSITIVE)));
		// Picking row 2 sends item id "2".
		assertEquals("2", server.lastParams("/set_complaint/").get("complaint_item_id"));
		assertEquals(1, server.complaints(p2));

		a.lnComplaint.performClick();
		// A second complaint by the same user is refused with its own toast, and the count stays
		// 1.
		assertEquals(text(R.string.complaint_repeat), Wait.toast(dialog().getButton(AlertDialog.BUTTON_POSITIVE)));
		assertEquals(1, server.complaints(p2));
	}

	@Test
	public void onlyTheOwnerDeletesAPhoto() {
		signIn(boris, "boris", "secret2");
		PhotoInfo a = open(p2);
		// The menu lacks the delete entry for a user who does not own the photo.
		assertFalse(menu(a, R.id.menuDelete));

		signIn(anna, "anna", "secret1");
		assertTrue(menu(a, R.id.menuDelete));
		AlertDialog d = dialog();
		assertEquals(text(R.string.photo_delete_message), shadowOf(d).getMessage().toString());
		assertEquals(text(R.string.photo_deleted), Wait.toast(d.getButton(AlertDialog.BUTTON_POSITIVE)));
		assertFalse(server.hasPhoto(p2));
		// After p2 is deleted, the screen stays open and loads p3, the page before it, at index 0.
		Wait.until(() -> p3.equals(server.lastParams("/get_big_photo_v2/").get("photo_id")) && a.tvLike.getText().toString().equals("0"));
		assertEquals(0, a.viewPager.getCurrentItem());
		assertFalse(a.isFinishing());
	}

	@Test
	public void deletingTheFirstPageShowsTheNextPhoto() {
		signIn(anna, "anna", "secret1");
		PhotoInfo a = open(p3);
		assertEquals(0, a.viewPager.getCurrentItem());
		assertTrue(menu(a, R.id.menuDelete));
		assertEquals(text(R.string.photo_deleted), Wait.toast(dialog().getButton(AlertDialog.BUTTON_POSITIVE)));
		// Deleting p3 at index 0 loads p2 instead, with the pager at index 1.
		Wait.until(() -> p2.equals(server.lastParams("/get_big_photo_v2/").get("photo_id")) && a.tvLike.getText().toString().equals("0"));
		assertEquals(1, a.viewPager.getCurrentItem());
		assertFalse(a.isFinishing());
	}

	@Test
	public void aSaveThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
		PhotoInfo a = open(p2);
		// The gallery authority is registered with a null provider, so inserts are only recorded
		// by the resolver's shadow.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		// a file stands where the folder goes
		File folder = new File(Environment.getExternalStorageDirectory(), "WeatherStreetStyle");
		// A file at the folder's path keeps the folder from being created, so the write fails.
		assertTrue(folder.createNewFile());
		try {
			// The toast count taken before the save lets the wait detect the toast the save shows.
			int shown = ShadowToast.shownToastCount();
			assertTrue(menu(a, R.id.menuSave));
			Wait.until(() -> ShadowToast.shownToastCount() > shown);
			assertEquals(text(R.string.errors_common_error), ShadowToast.getTextOfLatestToast());
			// A failed write adds no gallery row and posts no notification.
			assertTrue(shadowOf(a.getContentResolver()).getInsertStatements().isEmpty());
			assertEquals(0, shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		} finally {
			// Removing the file keeps it from blocking the folder in later tests.
			folder.delete();
		}
	}

	@Test
	public void savesToTheGalleryAndOpensTheOwnersProfileAndMap() throws Exception {
		PhotoInfo a = open(p2);
		// the gallery insert is recorded through the resolver's shadow instead of a gallery provider
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		// Bytes the app writes to the gallery URI with id 1 land in this stream, where the first
		// recorded insert is expected to point.
		shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
		int shown = ShadowToast.shownToastCount();
		assertTrue(menu(a, R.id.menuSave));
		Wait.until(() -> ShadowToast.shownToastCount() > shown);
		assertEquals(text(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
		// The saved file is named after the photo id, inside the app's folder on external storage.
		File file = new File(Environment.getExternalStorageDirectory(), "WeatherStreetStyle/" + p2 + ".jpg");
		assertArrayEquals(jpeg, Files.readAllBytes(file.toPath()));
		// The gallery row's title is the photo id.
		assertEquals(p2, shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("title"));
		assertArrayEquals(jpeg, gallery.toByteArray());
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// A successful save posts one notification.
		assertEquals(1, shadowOf(nm).size());

		assertTrue(menu(a, R.id.menuProfile));
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(ProfileInfo.class.getName(), profile.getComponent().getClassName());
		// The profile opens for the photo's owner, anna.
		assertEquals(anna, profile.getIntExtra("user_id", 0));
		assertTrue(menu(a, R.id.menuMap));
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MapCity.class.getName(), map.getComponent().getClassName());
		// The map receives float coordinates, compared with Paris's within 0.001.
		assertEquals(48.8566f, map.getFloatExtra("lat", 0), 0.001);
		assertEquals(2.3522f, map.getFloatExtra("lng", 0), 0.001);
		// Each menu entry started exactly one screen, so no intent is left to read.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
