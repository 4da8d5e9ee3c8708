/*
 * Collects an email, a login and two password entries, checks them on the main thread, then sends
 * a registration GET request on a background thread. The reply is handed back to the main thread
 * through a Handler created in onClick. When the status is OK it opens UserConfirm with the
 * entered credentials under RESULT_CODE_CONFIRM, and onActivityResult passes RESULT_OK on to this
 * screen's caller and closes it. Server error numbers become toast messages, and Analytics start
 * and stop reports bracket the visible lifetime.
 */
package com.prirera.meteostreetstyle;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistration extends Activity implements OnClickListener {

	final int RESULT_CODE = 1;
	/**
	 * Request code passed to startActivityForResult for UserConfirm and matched again in
	 * onActivityResult.
	 */
	final int RESULT_CODE_CONFIRM = 3;
	EditText etEmail, etLogin, etPassword1, etPassword2;
	LinearLayout btGoReg, lnReg;
	TextView tvLogo;
	HelperRequest request;
	Helper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Log disk and network access on the main thread
		StrictMode
				.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.detectDiskReads().detectDiskWrites().detectNetwork()
						.penaltyLog().build());

		super.onCreate(savedInstanceState);

		// блокируем повороты
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// инфлейтим разметку
		setContentView(R.layout.user_reg);

		// Setting Google Analytics
		((MSS) getApplication()).getTracker(MSS.TrackerName.APP_TRACKER);

		// Both helpers are bound to this activity: request does the network check and the
		// registration call, helper applies the fonts.
		helper = new Helper(this);
		request = new HelperRequest(this);
		// прячем ActionBar
		ActionBar actionBar = getActionBar();
		actionBar.hide();

		// ссылаемся на разметку
		lnReg = (LinearLayout) findViewById(R.id.lnReg);

		btGoReg = (LinearLayout) findViewById(R.id.btGoReg);

		etEmail = (EditText) findViewById(R.id.etEmail);
		etLogin = (EditText) findViewById(R.id.etLogin);
		etPassword1 = (EditText) findViewById(R.id.etPassword1);
		etPassword2 = (EditText) findViewById(R.id.etPassword2);

		tvLogo = (TextView) findViewById(R.id.tvLogo);
		TextView tvTerm = (TextView) findViewById(R.id.tvTerm);
		// Without LinkMovementMethod, links in the terms text would show but not respond to taps.
		tvTerm.setMovementMethod(LinkMovementMethod.getInstance());

		// получаем данные
		Intent intent = getIntent();
		// Prefills the email field from the caller's "login" extra.
		etEmail.setText(intent.getStringExtra("login"));

		// вешаем обработчик нажатий
		btGoReg.setOnClickListener(this);

		// задаем шрифты
		helper.setFonts(lnReg, "Roboto-Light");
		helper.setFonts(btGoReg, "Roboto-Medium");
		helper.setFonts(tvLogo, "Roboto-Medium");
	}

	public static boolean checkEmail(String sEmail) {
		Pattern p = Pattern
				.compile("^[-a-z0-9_\\.]+@[-a-z0-9_\\.]+\\.[a-z]{2,}$");
		Matcher m = p.matcher(sEmail.toLowerCase());
		return m.matches();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
		case RESULT_CODE_CONFIRM:
			// Only RESULT_OK from the confirmation screen closes this one; any other result leaves
			// the filled form in place.
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btGoReg:
			// Checks run in this order: network, email format, both passwords non-empty, login
			// non-empty, passwords equal. Only the first failing check shows its toast, and the
			// request is sent only when all of them pass.
			if (request.isNetworkAvailable()) {
				if (!checkEmail(etEmail.getText().toString())) {
					Toast.makeText(this, R.string.email_error, Toast.LENGTH_LONG).show();
				} else if (!etPassword1.getText().toString().equals("")
						&& !etPassword2.getText().toString().equals("")) {
					if (!etLogin.getText().toString().equals("")) {
						if (etPassword1.getText().toString()
								.equals(etPassword2.getText().toString())) {
							// The Handler is created here on the main thread, so the runnable
							// posted from the worker thread runs there and can show toasts and
							// start activities.
							final Handler myHandler = new Handler();
							Thread myThread = new Thread(new Runnable() {
								@Override
								public void run() {
									// Each value goes through HelperRequest.encode. Email and
									// login are trimmed and '%' is removed from the login, but the
									// password is sent exactly as typed.
									String url = "/registration/?password="
											+ HelperRequest.encode(etPassword1
													.getText()
													.toString())
											+ "&email="
											+ HelperRequest.encode(etEmail
													.getText()
													.toString()
													.trim())
											+ "&login="
											+ HelperRequest.encode(etLogin
													.getText()
													.toString()
													.trim()
													.replaceAll("%",
															""));

									// Blocking network call, which is why it runs on the worker
									// thread rather than in onClick.
									final String content = request
											.infoGet(url);

									myHandler.post(new Runnable() {
										@Override
										public void run() {
											JSONObject data;
											try {
												data = new JSONObject(content);
												String status = data
														.getString("status");
												if (status.equals("OK")) {
													Toast.makeText(
															getBaseContext(),
															R.string.registration_success,
															Toast.LENGTH_LONG)
															.show();
													Intent intent = new Intent(
															getBaseContext(),
															UserConfirm.class);
													// UserConfirm receives the same email, login and
													// password that were just sent to the server.
													intent.putExtra(
															"user_email",
															etEmail.getText()
																	.toString());
													intent.putExtra(
															"user_login",
															etLogin.getText()
																	.toString());
													intent.putExtra(
															"user_password",
															etPassword1
																	.getText()
																	.toString());

													startActivityForResult(
															intent,
															RESULT_CODE_CONFIRM);
												} else {
													int error_num = data
															.getInt("error_num");
													// Only error numbers 21, 22, 23 and 30 produce a
													// message; any other number is silently ignored. A
													// reply without error_num throws JSONException and
													// ends in the generic error toast below.
													switch (error_num) {
													case 21:
														Toast.makeText(
																getBaseContext(),
																R.string.email_there,
																Toast.LENGTH_LONG)
																.show();
														break;
													case 22:
														Toast.makeText(
																getBaseContext(),
																R.string.login_there,
																Toast.LENGTH_LONG)
																.show();
														break;
													case 23:
														Toast.makeText(
																getBaseContext(),
																R.string.registration_only_3,
																Toast.LENGTH_LONG)
																.show();
														break;
													case 30:
														Toast.makeText(
																getBaseContext(),
																R.string.errors_common_error,
																Toast.LENGTH_LONG)
																.show();
														break;
													default:
														break;
													}
												}

											} catch (JSONException e) {
												// Reached when the reply is not a JSON object or
												// lacks the status field, and the user sees the
												// common error message.
												e.printStackTrace();
												Toast.makeText(
														getBaseContext(),
														R.string.errors_common_error,
														Toast.LENGTH_LONG)
														.show();
											}
										}
									});
								}
							});
							myThread.start();
						} else {
							Toast.makeText(this, R.string.password_not_match,
									Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(this, R.string.login_necessarily,
								Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(this, R.string.password_empty,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(UserRegistration.this, R.string.no_internet,
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop, so Analytics counts this screen only while it
		// is started.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

}
