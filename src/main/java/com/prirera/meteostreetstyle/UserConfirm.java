/*
 * Asks the user for the code that confirms a registration and offers to send the code again. The
 * email, login and password come in as intent extras from the screen that opened it and are shown
 * for checking. The OK button sends the entered code and email to /check_code/ on a worker thread.
 * It posts the reply to the main thread, where success stores the login, password and user id and
 * finishes with RESULT_OK. The resend link sends all three values to /resend_code/ in an
 * AsyncTask, up to five times per screen.
 */
package com.prirera.meteostreetstyle;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class UserConfirm extends Activity implements View.OnClickListener {
    LinearLayout lnConfirm;
    LinearLayout lnResendCode;
    LinearLayout btOk;

    EditText etCode;

    String email;
    String login;
    String password;

    TextView tvEmail;
    TextView tvLogin;
    TextView tvPassword;

    HelperRequest request;
    SharedPreferences options;
    Helper helper;

    ProgressDialog dialog;

    Thread myThread;
    Thread myThread_file;
    int closeThread = 0;
    int isClosedThread = 1;

    PowerManager pm;
    PowerManager.WakeLock wl;

    /**
     * Decremented before the check on each tap, so requests go out for values 4 down to 0: five
     * resends. The sixth and later taps do nothing, and taps made without a network still use up
     * an attempt.
     */
    int count = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.user_confirm);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);

        MSS application = (MSS) getApplication();
        application.getTracker(MSS.TrackerName.APP_TRACKER);


        request = new HelperRequest(this);
        helper  = new Helper(this);
        dialog  = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setTitle("");
        options = PreferenceManager.getDefaultSharedPreferences(this);

        ActionBar actionBar = getActionBar();
        actionBar.hide();

        lnConfirm      = (LinearLayout) findViewById(R.id.lnConfirm);
        lnResendCode = (LinearLayout) findViewById(R.id.lnResendCode);

        btOk = (LinearLayout) findViewById(R.id.btOk);

        etCode = (EditText) findViewById(R.id.etCode);

        tvLogin = (TextView) findViewById(R.id.tvLogin);
        tvEmail = (TextView) findViewById(R.id.tvEmail);
        tvPassword = (TextView) findViewById(R.id.tvPassword);

        btOk.setOnClickListener(this);
        lnResendCode.setOnClickListener(this);

        Intent intent = getIntent();
        // Missing extras come back as null and are shown and sent as they are.
        email = intent.getStringExtra("user_email");
        login = intent.getStringExtra("user_login");
        password = intent.getStringExtra("user_password");

        tvLogin.setText(login);
        tvEmail.setText(email);
        tvPassword.setText(password);

        helper.setFonts(lnConfirm, "Roboto-Light");
        helper.setFonts(btOk, "Roboto-Medium");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btOk:
                if (request.isNetworkAvailable()) {

                    // Created on the main thread in onClick, so runnables posted to it run there.
                    final Handler myHandler = new Handler();

                    myThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The code and the email are both URL-encoded before being added to
                            // the query.
                            String url = "/check_code/?code=" + HelperRequest.encode(etCode.getText().toString()) + "&email=" + HelperRequest.encode(email);
                            final String content = request.infoGet(url);

                            // Toasts, preference writes and finish all happen on the main thread
                            // through the handler.
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jObject = new JSONObject(content);

                                        // A reply without "status", or an OK reply missing a key,
                                        // jumps to the catch block and shows the general error.
                                        if (jObject.getString("status").equals("OK")) {
                                            JSONObject result = jObject.getJSONObject("result");
                                            int user_id = result.getInt("user_id");
                                            String login = result.getString("login");
                                            String password = result.getString("password");


                                            // The login and password returned by the server
                                            // replace any stored values.
                                            options.edit().putString("user_login", login).commit();
                                            options.edit().putString("user_password", password).commit();
                                            options.edit().putInt("user_id", user_id).commit();

                                            Toast.makeText(getBaseContext(), R.string.confirm_reg_success, Toast.LENGTH_LONG).show();

                                            Intent data = new Intent();
                                            // UserAuthorization receives this under
                                            // RESULT_CODE_CONFIRM and then sets project_start and
                                            // closes.
                                            setResult(RESULT_OK, data);
                                            finish();
                                        }
                                        else {

                                            int error = jObject.getInt("error_num");

                                            // Only error 24 (wrong code) shows a message; other
                                            // error numbers are ignored without a message.
                                            switch (error) {
                                                case 24:
                                                    Toast.makeText(getBaseContext(), R.string.confirm_reg_error_kod, Toast.LENGTH_LONG).show();
                                                    break;

                                                default:
                                                    break;
                                            }
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(getBaseContext(), R.string.errors_common_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });

                    myThread.start();
                }
                else{
                    Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.btSkip:
                finish();
                break;

            case R.id.lnResendCode:
                // Counts down before the network check, so an offline tap also uses an attempt.
                count--;

                if (count >= 0) {
                    if (request.isNetworkAvailable()) {
                        AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... param) {
                                // All three values are URL-encoded before being added to the
                                // query.
                                String url = "/resend_code/?user_email=" + HelperRequest.encode(email) +
                                        "&user_login=" + HelperRequest.encode(login) +
                                        "&user_password=" + HelperRequest.encode(password);
                                String content = request.infoGet(url);
                                Log.d("TWD", " - > " + content);

                                return content;
                            }

                            @Override
                            protected void onPostExecute(String content) {
                                try {
                                    JSONObject jObject = new JSONObject(content);

                                    String status = jObject.getString("status");

                                    // OK shows the success message, "ERROR" shows nothing, and any
                                    // other status shows the general error.
                                    if (status.equals("OK")) {
                                        Toast.makeText(getBaseContext(), R.string.confirm_reg_resend_success, Toast.LENGTH_LONG).show();
                                    } else if (!status.equals("ERROR")) {
                                        Toast.makeText(getBaseContext(), R.string.errors_common_error, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getBaseContext(), R.string.errors_common_error, Toast.LENGTH_LONG).show();
                                }

                                // The dialog is hidden after every reply, including parse
                                // failures.
                                dialog.hide();
                            }

                            @Override
                            protected void onPreExecute() {
                                dialog.setMessage(getResources().getString(R.string.confirm_reg_resend_dialog));
                                dialog.show();
                            }
                        };

                        async.execute();
                    } else {
                        Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
                        dialog.hide();
                    }
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reports the screen to Google Analytics while it is visible; the matching stop call is in
        // onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
