package com.prirera.meteostreetstyle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Small helpers shared by the screens: sizes, fonts, the loading view, toasts, dates, the profile
 * photo, the cache folder and the version check.
 */
public class Helper {
	Context parent_context;
	SharedPreferences options;

	public Helper(Context context) {
		parent_context = context;
		options = PreferenceManager.getDefaultSharedPreferences(parent_context);
	}

	// dp -> px
	public float convertDpToPixel(float dp) {
		return dp * parent_context.getResources().getDisplayMetrics().density;
	}

	// dp -> px, rounded
	public int DPToPixel(int dp) {
		return Math.round(convertDpToPixel(dp));
	}

	// Puts assets/fonts/<font>.ttf on the view if it is a TextView, or on every TextView inside it
	public void setFonts(View view, String font) {
		setFonts(view, Typeface.createFromAsset(parent_context.getAssets(), "fonts/" + font + ".ttf"));
	}

	private void setFonts(View view, Typeface typeface) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setFonts(group.getChildAt(i), typeface);
			}
		}
	}

	// false - loading is under way: the loading view shows; true - loaded: it hides
	public void setAnimationLoad(boolean loaded, RelativeLayout rlLoad) {
		rlLoad.setVisibility(loaded ? View.GONE : View.VISIBLE);
	}

	// Signed in: the stored login and password are both set
	public boolean isAuth() {
		return !options.getString("user_login", "").equals("") && !options.getString("user_password", "").equals("");
	}

	public void showToast(int text) {
		Toast.makeText(parent_context, text, Toast.LENGTH_LONG).show();
	}

	public void showToast(String text) {
		Toast.makeText(parent_context, text, Toast.LENGTH_LONG).show();
	}

	// Today as the date line shows it: day, month (genitive), year
	public String getDate() {
		Calendar calendar = Calendar.getInstance();
		String[] mounth_rp = parent_context.getResources().getStringArray(R.array.mounth_rp);
		return calendar.get(Calendar.DAY_OF_MONTH) + " " + mounth_rp[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR);
	}

	// Now as HH:mm
	public String getTime() {
		Calendar calendar = Calendar.getInstance();
		return String.format(Locale.US, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	// Top of the view relative to the root view
	public int getRelativeTop(View view) {
		if (view.getParent() == view.getRootView() || !(view.getParent() instanceof View))
			return view.getTop();
		return view.getTop() + getRelativeTop((View) view.getParent());
	}

	// Sets the list's height to the sum of all its rows and dividers, so it does not scroll itself
	public void setListViewTotalHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) return;
		int width = listView.getWidth() > 0 ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	// The profile photo as the screens show it: the centre square cut round. null stays null
	public Bitmap getProfilePhoto(Bitmap bm) {
		if (bm == null) return null;
		int size = Math.min(bm.getWidth(), bm.getHeight());
		int left = (bm.getWidth() - size) / 2;
		int top = (bm.getHeight() - size) / 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bm, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	// The profile photo from a file; null when there is no file
	public Bitmap getProfilePhoto(String path) {
		if (!new File(path).exists()) return null;
		return getProfilePhoto(BitmapFactory.decodeFile(path));
	}

	// Writes the photo sent by the server (base64 JPEG) to files/profile/profile.jpg
	public void WriteProfilePhoto(String data_profile) {
		File dir = new File(parent_context.getFilesDir().getAbsolutePath() + "/profile/");
		if (!dir.exists()) dir.mkdirs();
		try {
			FileOutputStream os = new FileOutputStream(new File(dir, "profile.jpg"));
			os.write(Base64.decode(data_profile, Base64.DEFAULT));
			os.flush();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Size of everything in the folder in megabytes, rounded up to hundredths; 0 when empty
	public float sizeDir(String path) {
		return (float) (Math.ceil(sizeFiles(new File(path)) * 100 / (1024.0 * 1024.0)) / 100);
	}

	private long sizeFiles(File file) {
		if (file.isFile()) return file.length();
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) size += sizeFiles(f);
		}
		return size;
	}

	// Deletes everything in the folder, and the folder itself when delete_dir is true
	public void eraseDir(String path, boolean delete_dir) {
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) eraseDir(f.getAbsolutePath(), true);
				else f.delete();
			}
		}
		if (delete_dir) dir.delete();
	}

	public MediaPlayer getMediaPlayer(Context context) {
		return new MediaPlayer();
	}

	// Asks the server for the current version; a newer one than installed offers the update (dialog class 4)
	public void checkVersion() {
		final HelperRequest request = new HelperRequest(parent_context);
		if (!request.isNetworkAvailable()) return;
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return request.infoGet("/get_version/?");
			}

			@Override
			protected void onPostExecute(String content) {
				Activity activity = (Activity) parent_context;
				try {
					JSONObject data = new JSONObject(content);
					if (!data.getString("status").equals("OK") || activity.isFinishing()) return;
					String version = data.getJSONObject("result").getString("version");
					String installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
					if (compareVersions(version, installed) > 0) {
						Bundle args = new Bundle();
						args.putInt("class", 4);
						args.putString("title", activity.getString(R.string.dialog_version_title));
						args.putString("message", activity.getString(R.string.dialog_version_message));
						args.putString("positive", activity.getString(R.string.dialog_version_positive));
						args.putString("negative", activity.getString(R.string.dialog_version_negative));
						HelperDialog helper_dialog = new HelperDialog();
						helper_dialog.setArguments(args);
						helper_dialog.show(activity.getFragmentManager(), "versionDlg");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	// Compares dotted versions part by part as numbers: 1.10 > 1.9, 1.0 == 1
	private int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int va = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
			int vb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
			if (va != vb) return va < vb ? -1 : 1;
		}
		return 0;
	}
}
