package com.prirera.meteostreetstyle;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

/** Base of the tests against the stand-in backend: a fresh one in-process on a free port for each test, the app pointed at it. */
public abstract class Backend {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(app);
	BackendServer server;

	@Before
	public void startBackend() {
		server = BackendServer.start(0);
		HelperRequest.SERVER = server.url();
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	/** Stores the account as a sign-in does. */
	static void signIn(int id, String login, String password) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("user_id", id).putString("user_login", login).putString("user_password", password).commit();
	}

	static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return out.toByteArray();
	}
}
