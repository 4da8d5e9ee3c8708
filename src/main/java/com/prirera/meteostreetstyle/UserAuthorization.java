/*
 * Runs the sign-in screen, which offers login, registration, password recovery and skip. Login
 * sends the typed login and password to /authorization/ in a background task. It saves the
 * returned user id, email and login to default shared preferences. A verified account also stores
 * the password and profile photo and closes the screen. An unverified one opens UserConfirm to
 * enter a code. The "project_start" flag is set to 1 on skip, on a verified login, and on an OK
 * result from registration or confirmation. The back key shakes the skip button instead of leaving
 * the screen.
 */
package com.prirera.meteostreetstyle;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthorization extends Activity implements View.OnClickListener{
    RelativeLayout lnAuth;

    Thread myThread;
    Thread myThread_file;

    LinearLayout btEnter;
    LinearLayout btRegistration;
    LinearLayout btSkip;

    EditText etLogin;
    EditText etPassword;

    HelperRequest request;
    SharedPreferences options;
    Helper helper;
    ProgressDialog dialog;

    LinearLayout lnEnter;
    LinearLayout lnRecovery;
    TextView tvEdit;

    String user_login;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    final int RESULT_CODE_RECOVERY      = 1;
    final int RESULT_CODE_REGISTRATION  = 2;
    final int RESULT_CODE_CONFIRM       = 3;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.user_auth);

        // Reports disk and network access on the main thread to the log only; the app does not
        // crash.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);

        MSS application = (MSS) getApplication();
        application.getTracker(MSS.TrackerName.APP_TRACKER);

        request = new HelperRequest(this);
        options = PreferenceManager.getDefaultSharedPreferences(this);
        helper  = new Helper(this);
        dialog  = new ProgressDialog(this);
        // Not cancellable, so the user cannot dismiss it while the login request runs.
        dialog.setCancelable(false);
        dialog.setTitle("");

        ActionBar actionBar = getActionBar();
        // Requires a theme with an action bar; getActionBar returns null otherwise, and this call
        // would throw.
        actionBar.hide();

        lnAuth      = (RelativeLayout) findViewById(R.id.lnAuth);
        lnEnter     = (LinearLayout) findViewById(R.id.lnEnter);
        lnRecovery  = (LinearLayout) findViewById(R.id.lnRecovery);

        btRegistration = (LinearLayout) findViewById(R.id.btRegistration);
        btSkip = (LinearLayout) findViewById(R.id.btSkip);
        btEnter = (LinearLayout) findViewById(R.id.btEnter);

        etLogin = (EditText) findViewById(R.id.etLogin);
        etPassword = (EditText) findViewById(R.id.etPassword);

        TextView tvLogo = (TextView) findViewById(R.id.tvLogo);
        TextView tvTerm = (TextView) findViewById(R.id.tvTerm);

        tvTerm.setMovementMethod(LinkMovementMethod.getInstance());

        btEnter.setOnClickListener(this);
        lnRecovery.setOnClickListener(this);
        btRegistration.setOnClickListener(this);
        btSkip.setOnClickListener(this);

        /* Фон */
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks the decoder for a smaller bitmap to save memory; the platform rounds values that
        // are not powers of two down, so 3 acts as 2.
        options.inSampleSize = 3;

        ImageView imgBg = (ImageView) findViewById(R.id.imgBg);
        // The drawable is found by name at run time; the lookup gives 0 if no resource has that
        // name.
        imgBg.setImageBitmap(BitmapFactory.decodeResource(getResources(), (getResources().getIdentifier("bg_menu", "drawable", getPackageName())), options));


        helper.setFonts(lnAuth, "Roboto-Light");

        helper.setFonts(btSkip, "Roboto-Medium");
        helper.setFonts(btEnter, "Roboto-Medium");
        helper.setFonts(btRegistration, "Roboto-Medium");
        helper.setFonts(tvLogo, "Roboto-Medium");
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void onStart() {
        super.onStart();

        user_login = options.getString("login", "");

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case RESULT_CODE_RECOVERY:
                // A successful recovery returns the email, which is put in the login field; other
                // results change nothing.
                if(resultCode == RESULT_OK){

                    // On RESULT_OK the returned intent must not be null.
                    String user_email = imageReturnedIntent.getStringExtra("user_email");
                    etLogin.setText(user_email);
                }
                break;

            // Registration and confirmation are handled alike: OK means the user is signed in, so
            // the flag is set and the screen closes.
            case RESULT_CODE_REGISTRATION:
            case RESULT_CODE_CONFIRM:
                if(resultCode == RESULT_OK){
                    // Сохраняем в настройках что все норм и пользователь авторизовался
                    options.edit().putInt("project_start", 1).commit();


                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event){

        // Not passing the back key to super.onKeyUp keeps the default back handling from running,
        // so the screen stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // Кнопка «Назад» не закрывает окно, а встряхивает кнопку «Пропустить»
            Animation animShake = AnimationUtils.loadAnimation(this, R.anim.shake);
            btSkip.startAnimation(animShake);

            return false;
        }
        else
            return super.onKeyUp(keyCode, event);
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btSkip:
                // Skipping still marks the start as done, without an account.
                options.edit().putInt("project_start", 1).commit();
                finish();
                break;

            case R.id.btRegistration:
                Intent i_registration = new Intent(this, UserRegistration.class);
                // Passes the typed login on so the registration screen can fill it in.
                i_registration.putExtra("login", etLogin.getText().toString());
                startActivityForResult(i_registration, RESULT_CODE_REGISTRATION);
                break;

            case R.id.btEnter:
                if (request.isNetworkAvailable()){
                    // Both raw fields must be non-empty; the login is trimmed only later, when the
                    // URL is built.
                    if (!((etLogin.getText().toString()).equals("")) && !((etPassword.getText().toString()).equals(""))){
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... param) {
                                // The password is encoded as typed; the login is trimmed and has
                                // every '%' removed first, so " a%b " is sent as "ab".
                                String url = "/authorization/?" +
                                        "user_password=" + HelperRequest.encode(etPassword.getText().toString()) +
                                        "&user_login=" + HelperRequest.encode(etLogin.getText().toString().trim().replaceAll("%", ""));

                                // Runs off the main thread; the reply is parsed in onPostExecute
                                // on the main thread.
                                return request.infoGet(url);
                            }
                            @Override
                            protected void onPostExecute(String content) {
                                try {
                                    JSONObject jObject  = new JSONObject(content);

                                    if (jObject.getString("status").equals("OK")){

                                        JSONObject result  = jObject.getJSONObject("result");

                                        // Проверяем пользователь подтвердил регу или нет
                                        int is_code = result.getInt("verification_code");
                                        // The reply must also hold email, login and user_id; a
                                        // missing key jumps to the catch block.
                                        String email = result.getString("email");
                                        String login = result.getString("login");
                                        int user_id = result.getInt("user_id");

                                        // Saved before the verification check, so both branches
                                        // below can use them.
                                        options.edit().putInt("user_id", user_id).commit();
                                        options.edit().putString("user_email", email).commit();
                                        options.edit().putString("user_login", login).commit();

                                        // Only a value of 1 counts as verified; any other value
                                        // goes to code confirmation.
                                        if (is_code == 1){
                                            String password = result.getString("password");
                                            String data_profile = result.getString("data_profile");
                                            options.edit().putString("user_password", password).commit();
                                            // Сохраняем в настройках что все норм и пользователь авторизовался
                                            options.edit().putInt("project_start", 1).commit();

                                            //Картинка профиля
                                            if (!data_profile.equals("")){
                                                // An empty data_profile string means there is no
                                                // photo, so nothing is written.
                                                helper.WriteProfilePhoto(data_profile);
                                            }

                                            // Успешно, закрываем окно авторизации
                                            Toast.makeText(getBaseContext(), R.string.auth_success, Toast.LENGTH_LONG).show();

                                            finish();
                                        }
                                        else{
                                            // Passes the password as typed, not the server's copy;
                                            // the confirm result comes back as
                                            // RESULT_CODE_CONFIRM.
                                            Intent i = new Intent(getBaseContext(), UserConfirm.class);
                                            i.putExtra("user_email", email);
                                            i.putExtra("user_login", login);
                                            i.putExtra("user_password", etPassword.getText().toString());
                                            startActivityForResult(i, RESULT_CODE_CONFIRM);
                                        }
                                    }
                                    else{
                                        // Errors 20 and 25 get their own messages; any other
                                        // number gets the general error.
                                        int error = jObject.getInt("error_num");

                                        switch (error){
                                            case 20:
                                                Toast.makeText(getBaseContext(), R.string.login_incorrect, Toast.LENGTH_LONG).show();
                                                break;

                                            case 25:
                                                Toast.makeText(getBaseContext(), R.string.error_try_enter, Toast.LENGTH_LONG).show();
                                                break;

                                            default:
                                                Toast.makeText(getBaseContext(), R.string.errors_common_error, Toast.LENGTH_LONG).show();
                                                break;
                                        }
                                    }
                                }
                                catch (JSONException e) {
                                    // Also reached if a key is missing after some preferences were
                                    // already saved; those values stay.
                                    Log.d("TWD", e.getMessage());
                                    Toast.makeText(getBaseContext(), R.string.errors_common_error, Toast.LENGTH_LONG).show();
                                }

                                // Runs on every path through the reply handling, so the dialog
                                // never stays open.
                                dialog.dismiss();
                            }
                            @Override
                            protected void onPreExecute() {
                                // Shown on the main thread before the request starts.
                                dialog.setMessage(getResources().getString(R.string.load_information));
                                dialog.show();
                            }
                        }.execute();
                    }
                    else{
                        Toast.makeText(this, R.string.only_all_input, Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.lnRecovery:
                Intent i_recovery = new Intent(this, UserRecovery.class);
                startActivityForResult(i_recovery, RESULT_CODE_RECOVERY);
                break;
        }
    }
}
