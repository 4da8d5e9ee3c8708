/*
 * Builds a full-screen portrait preview in code and takes one JPEG shot. The camera is opened on
 * resume and released on pause, while the surface callbacks track whether the preview surface
 * exists. The preview starts from whichever of the two comes second. A tap disables the button and
 * takes the picture; the callback writes it, sets the result on success and finishes either way.
 */
package com.prirera.meteostreetstyle;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera for the profile photo (started by UserPhotoCrop): the preview and one button; the shot is
 * written as JPEG to profile/temp.jpg in the app files dir and the result is RESULT_OK.
 */
public class UserPhotoForm extends Activity implements SurfaceHolder.Callback, PictureCallback, View.OnClickListener {
	private Camera camera = null;
	SurfaceHolder surfaceHolder;
	ImageButton btShot;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume reads it to start the preview
	 * itself.
	 */
	boolean surface_ready = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, which comes later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		FrameLayout layout = new FrameLayout(this);
		SurfaceView preview = new SurfaceView(this);
		layout.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		btShot = new ImageButton(this);
		btShot.setImageResource(android.R.drawable.ic_menu_camera);
		btShot.setOnClickListener(this);
		layout.addView(btShot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);

		surfaceHolder = preview.getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		camera = Camera.open();
		// Turns the preview a quarter turn to match the fixed portrait orientation.
		camera.setDisplayOrientation(90);
		// After a pause the surface is still there and surfaceCreated is not called again
		if (surface_ready) setPreview();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (camera != null) {
			// The camera is released on every pause and the field nulled, so surfaceCreated never
			// uses a released camera.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void setPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			Toast.makeText(this, "Camera:" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surface_ready = true;
		// While paused the camera is null and nothing starts here; onResume starts the preview
		// instead.
		if (camera != null) setPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surface_ready = false;
	}

	@Override
	public void onClick(View v) {
		// Disabled so a second tap cannot call takePicture again before the callback finishes the
		// activity.
		btShot.setEnabled(false);
		camera.takePicture(null, null, this);
	}

	@Override
	public void onPictureTaken(byte[] jpegData, Camera camera) {
		try {
			File dir = new File(getFilesDir().getAbsolutePath() + "/profile/");
			if (!dir.exists()) dir.mkdirs();
			FileOutputStream os = new FileOutputStream(new File(dir, "temp.jpg"));
			os.write(jpegData);
			os.flush();
			os.close();
			// Set only after the file is written; on an IOException no result is set, which for an
			// Activity means RESULT_CANCELED.
			setResult(RESULT_OK);
		} catch (IOException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
