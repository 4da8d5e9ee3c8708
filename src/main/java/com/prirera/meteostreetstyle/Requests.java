/*
 * Shows a scrolling list of profiles, likes, comments or cities, with the kind picked by the
 * "location" extra of the starting intent, and lets the user send a request for a city. A
 * TaskGetProfiles subclass does the loading: get_profiles sets its request id and location and
 * starts a fetch, and its preGet/postGet hooks drive the loading indicator, the counter, the
 * adapter refresh and the empty-state view. A scroll listener asks the task for the next page once
 * the last row is on screen. The set-request button posts the stored credentials through an
 * AsyncTask and reports the server status in a toast. A sliding settings panel holds three radio
 * buttons, and each one reloads the list in a different mode.
 */
package com.prirera.meteostreetstyle;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Requests extends AdFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    SharedPreferences options;
    /**
     * The field has the same name as its type, so in expressions such as
     * TaskGetProfiles.nextPage() the name means this instance, not the class; the same holds for
     * AdapterProfiles.
     */
    TaskGetProfiles TaskGetProfiles;
    HelperRequest request;
    Helper helper;
    /**
     * Read once in onCreate and never null after it. It picks the header texts and, in
     * onItemClick, which screen a tapped row opens; the radio buttons reload the task with other
     * locations but leave this field as it is.
     */
    String location;
    String request_id;
    /**
     * A single progress dialog that is shown while the set-request call runs and hidden when it
     * ends.
     */
    ProgressDialog dialog;
    
    ImageView imgArrow;
    ImageView imgMenu;
    ImageView imgNoAuth;
    ImageView imgHome;

    LinearLayout lnShadow;
    
    LinearLayout rlHelp;

    LinearLayout lnSetRequest;
    LinearLayout lnCountRequest;

    TextView tvCount;
    TextView tvTextCount;
    TextView tvTextInfo;

    LinearLayout lnNoInfo;

    RelativeLayout rlLoad;
    ListView gdProfile;
    TextView title;
    AdapterProfiles AdapterProfiles;
    LinearLayout lnSettings;
    ImageView imgSetting;
    RadioButton rTypeLike;
    RadioButton rTypeComment;
    RadioButton rTypeAll;

    TextView tvRequestText;
    TextView tvRequestSubText;

    /**
     * Layout params of lnSettings. animationSettings and its update listener share them, and the
     * imgSetting click reads them to decide which way to slide the panel.
     */
    RelativeLayout.LayoutParams lp_l_top;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.requests);

        // This policy only logs disk and network access on the main thread (penaltyLog), so such
        // access writes log lines and does not stop the app.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
            .detectDiskReads()
            .detectDiskWrites()
            .detectNetwork()
            .penaltyLog()
            .build();

        StrictMode.setThreadPolicy(policy);

        dialog = new ProgressDialog(Requests.this);

        // Not cancelable, so the user cannot dismiss the dialog while a request is still in
        // progress.
        dialog.setCancelable(false);
        dialog.setTitle("");

        request = new HelperRequest(Requests.this);
        helper = new Helper(Requests.this);
        options = PreferenceManager.getDefaultSharedPreferences(this);

        /*
         * компонуем заголовок
         */
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.title_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        imgArrow = (ImageView) findViewById(R.id.imgArrow);
        imgArrow.setOnClickListener(this);

        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        imgMenu.setVisibility(View.GONE);
        
        imgHome = (ImageView) findViewById(R.id.imgHome);
        imgHome.setOnClickListener(this);
        
        ImageView imgCart = (ImageView) findViewById(R.id.imgCart);
        imgCart.setVisibility(View.VISIBLE);
        imgCart.setOnClickListener(this);
        
        imgNoAuth = (ImageView) findViewById(R.id.imgNoAuth);
        
        // The no-auth icon is made visible only when Helper reports no logged-in user. Its click
        // listener is set either way.
        if (!helper.isAuth()) 
            imgNoAuth.setVisibility(View.VISIBLE);
        
        imgNoAuth.setOnClickListener(this);
   
        /*
         * растеникаем свойства файла макета
         */
        lnShadow = (LinearLayout) findViewById(R.id.lnShadow);
        rlHelp = (LinearLayout) findViewById(R.id.rlHelp);
        rlHelp.setOnClickListener(this);

        lnCountRequest = (LinearLayout) findViewById(R.id.lnCountRequest);
        lnSetRequest = (LinearLayout) findViewById(R.id.lnSetRequest);
        lnSetRequest.setOnClickListener(this);

        tvCount = (TextView) findViewById(R.id.tvCount);
        tvTextCount = (TextView) findViewById(R.id.tvTextCount);
        tvTextInfo = (TextView) findViewById(R.id.tvTextInfo);

        lnNoInfo = (LinearLayout) findViewById(R.id.lnNoInfo);
        rlLoad = (RelativeLayout) findViewById(R.id.rlLoad);

        lnSettings = (LinearLayout) findViewById(R.id.lnSettings);

        rTypeLike = (RadioButton) findViewById(R.id.rTypeLike);
        rTypeComment = (RadioButton) findViewById(R.id.rTypeComment);
        rTypeAll = (RadioButton) findViewById(R.id.rTypeAll);

        imgSetting = (ImageView) findViewById(R.id.imgSetting);
        imgSetting.setOnClickListener(this);

        rTypeLike.setOnClickListener(this);
        rTypeComment.setOnClickListener(this);
        rTypeAll.setOnClickListener(this);

        tvRequestText = (TextView) findViewById(R.id.tvRequestText);
        tvRequestSubText = (TextView) findViewById(R.id.tvRequestSubText);

        Locale locale = getResources().getConfiguration().locale;

        // With a Japanese locale the request banner gets smaller fixed sizes, 14sp for the main
        // line and 10sp for the sub line.
        if (locale.getLanguage().equals("ja")) {
            tvRequestText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvRequestSubText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }

        gdProfile = (ListView) findViewById(R.id.gdProfile);
        ImageLoader imageLoader = ImageLoader.getInstance();

        // With pauseOnScroll false and pauseOnFling true, image loading pauses only during a
        // fling. Scroll events are still passed on to the inner listener, which does the paging.
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row is visible when first + visible == total. For example, first 10,
                // visible 5, total 15 gives 15 == 15, so another page is requested;
                // visibleItemCount > 0 skips the empty list.
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                    // Comparing against the previous total stops the same page from being
                    // requested again on every scroll event while the list size has not changed.
                    // The total is stored only when getProfiles() returns true, so a refused call
                    // is tried again on the next event.
                    if (totalItemCount != TaskGetProfiles.getPreviousTotal()) {
                        TaskGetProfiles.nextPage();
                        if (TaskGetProfiles.getProfiles())
                            TaskGetProfiles.setPreviousTotal(totalItemCount);
                    }
                }

            }
        }
    );

        gdProfile.setOnScrollListener(listener);

        // An anonymous subclass, so the task's hooks can reach this activity's views.
        TaskGetProfiles = new TaskGetProfiles(this) {
                @Override
                public void preGet() {
                    // setAnimationLoad is called with false before a load and with true in
                    // postGet, both times on rlLoad.
                    helper.setAnimationLoad(false, rlLoad);
                }

                @Override
                public void postGet() {
                    tvCount.setText("" + TaskGetProfiles.getInformationCount());

                    // Any exception from the refresh is ignored, so the loading state and the
                    // empty view below are still updated.
                    try {
                        AdapterProfiles.notifyDataSetChanged();
                    } catch (Exception e) {

                    }

                    helper.setAnimationLoad(true, rlLoad);

                    // The empty-state panel follows the adapter: it is shown at zero rows and
                    // hidden otherwise.
                    if (AdapterProfiles.getCount() == 0)
                        lnNoInfo.setVisibility(View.VISIBLE);
                    else
                        lnNoInfo.setVisibility(View.GONE);
                }
            };

        Intent intent = getIntent();
        location = intent.getStringExtra("location");
        request_id = intent.getStringExtra("request_id");

        // A missing extra becomes "", so the equals checks below cannot throw and the final else
        // branch applies.
        if (location == null) {
            location = "";
        }

        if (location.equals("city")) {
            tvTextInfo.setText(R.string.city_no_info);
            tvTextCount.setText(R.string.count_people);
            rlHelp.setVisibility(View.GONE);

            // For request ids "-1" and "-2" the set-request button is hidden; any other id in
            // "city" mode shows it.
            if (request_id.equals("-1") || request_id.equals("-2")) {
                lnSetRequest.setVisibility(View.GONE);

            } else
                lnSetRequest.setVisibility(View.VISIBLE);

        } else if (location.equals("city_list")) {
            tvTextCount.setText(R.string.count_city_list);
            rlHelp.setVisibility(View.GONE);
            lnSetRequest.setVisibility(View.GONE);

        } else if (location.equals("like") || location.equals("mylike")) {
            tvTextInfo.setText(R.string.likes_no_info);
            tvTextCount.setText(R.string.count_likes);
            rlHelp.setVisibility(View.GONE);
            lnSetRequest.setVisibility(View.GONE);

        } else if (location.equals("comment")) {
            tvTextCount.setText(R.string.all_comments_text);
            tvCount.setVisibility(View.GONE);
            rlHelp.setVisibility(View.GONE);
            lnSetRequest.setVisibility(View.GONE);
            
        } else if (location.equals("my_like_comment")) {
            tvTextInfo.setText(R.string.likes_comments_text_no_info);
            tvTextCount.setText(R.string.likes_comments_text);
            rlHelp.setVisibility(View.GONE);
            lnSetRequest.setVisibility(View.GONE);
            tvCount.setVisibility(View.GONE);
            imgSetting.setVisibility(View.VISIBLE);

        } else {
            // Default (request) mode: the help and shadow panels are shown, and lnSetRequest keeps
            // the visibility it has in the layout.
            tvTextInfo.setText(R.string.request_no_info);
            tvTextCount.setText(R.string.count_request);
            rlHelp.setVisibility(View.VISIBLE);
            lnShadow.setVisibility(View.VISIBLE);
        }

        gdProfile.setOnItemClickListener(this);

        // The adapter is built over the task's data_profiles and the original location; postGet
        // notifies it after each load.
        AdapterProfiles = new AdapterProfiles(Requests.this, TaskGetProfiles.data_profiles, location);

        helper.setFonts(lnCountRequest, "Roboto-Light");
        helper.setFonts(lnSetRequest, "Roboto-Light");

        gdProfile.setAdapter(AdapterProfiles);

        // The first load always resets the task, with the location and request id taken from the
        // intent.
        get_profiles(location, request_id, true);
    }

    /**
     * Slides the settings panel by animating its top margin over 300 ms: reset true moves it to 0
     * (shown), false moves it to minus its own height (hidden). For example, height 120 and margin
     * 0 with reset false animates 0 to -120.
     */
    public void animationSettings(boolean reset){    
        lp_l_top = ((RelativeLayout.LayoutParams)lnSettings.getLayoutParams());

        int height_bottom = lnSettings.getHeight();

        ValueAnimator animator_bottom = ValueAnimator.ofInt(lp_l_top.topMargin, !reset ? height_bottom * -1 : 0);

        animator_bottom.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame writes the new margin into the shared params; requestLayout is
                    // needed because changing a LayoutParams field alone does not re-layout the
                    // view.
                    lp_l_top.topMargin = (Integer) valueAnimator.getAnimatedValue();
                    lnSettings.requestLayout();
                }
            });

        animator_bottom.setDuration(300);
        animator_bottom.start();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.rlHelp : {
                Intent intent = new Intent(this, PhotoActivity.class);
                startActivity(intent);

                break;
            }
            case R.id.lnSetRequest : {
                // Network availability is checked before the task is created, so no dialog is
                // shown when offline.
                if (request.isNetworkAvailable()) {
                    AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            // Credentials come from the default shared preferences, and "" is used
                            // when they are missing.
                            String user_login = options.getString("user_login", "");
                            String user_password = options.getString("user_password", "");

                            // Login and password are passed through HelperRequest.encode before
                            // being placed in the query string; city_id is the request_id from the
                            // intent.
                            String url = "/set_request/?user_login=" + HelperRequest.encode(user_login) + "&user_password=" + HelperRequest.encode(user_password) + "&city_id=" + request_id;
                            // Runs off the UI thread; the raw response text is handed to
                            // onPostExecute.
                            return request.infoGet(url);
                        }

                        @Override
                        protected void onPostExecute(String content) {
                            JSONObject data;

                            try {
                                // A response that is not valid JSON, or lacks the expected keys,
                                // ends in the JSONException branch and shows the no-internet
                                // toast.
                                data = new JSONObject(content);

                                String status = data.getString("status");

                                if (status.equals("OK")) {
                                    Toast.makeText(getBaseContext(), R.string.request_success, Toast.LENGTH_LONG).show();

                                } else if (status.equals("ERROR")) {
                                    // Only error numbers 31 and 10 have their own messages; any
                                    // other number under "ERROR" shows no toast.
                                    int error_num = data.getInt("error_num");

                                    switch (error_num) {
                                        case 31 : {
                                            Toast.makeText(getBaseContext(), R.string.request_30_min, Toast.LENGTH_LONG).show();

                                            break;
                                        }
                                        case 10 : {
                                            Toast.makeText(getBaseContext(), R.string.request_no_auth, Toast.LENGTH_LONG).show();

                                            break;
                                        }
                                    }

                                } else {
                                    Toast.makeText(getBaseContext(), R.string.errors_common_error, Toast.LENGTH_LONG).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getBaseContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
                            }

                            // Hidden after every outcome of the parsing above, whether success,
                            // error or JSONException.
                            dialog.hide();
                        }

                        @Override
                        protected void onPreExecute() {
                            // onPreExecute runs on the UI thread before doInBackground, so the
                            // dialog is up before the call starts.
                            dialog.setMessage(getResources().getString(R.string.send_request_message));
                            dialog.show();
                        }
                    };

                    task.execute();

                } else {
                    Toast.makeText(Requests.this, R.string.no_internet, Toast.LENGTH_LONG).show();
                    dialog.hide();
                }

                break;
            }
            // Each radio button reloads the list with its own task location and reset true, then
            // hides the panel by passing false.
            case R.id.rTypeLike : {
                get_profiles("my_like", request_id, true);
                animationSettings(false);

                break;
            }
            case R.id.rTypeComment : {
                get_profiles("my_comment", request_id, true);
                animationSettings(false);

                break;
            }
            case R.id.rTypeAll : {
                get_profiles("my_like_comment", request_id, true);
                animationSettings(false);

                break;
            }
            case R.id.imgSetting : {
                // A top margin of 0 means the panel is showing, so a non-zero margin passes true
                // and slides it in, and 0 passes false and slides it out.
                lp_l_top = ((RelativeLayout.LayoutParams)lnSettings.getLayoutParams());
                animationSettings(lp_l_top.topMargin != 0);

                break;
            }
            
            case R.id.imgCart : {
                Intent intent = new Intent(this, Shop.class);
                startActivity(intent);
                
                break;
            }    
            
            case R.id.imgArrow : {
                // Closes this screen and returns to the previous one in the back stack.
                finish();
                
                break;
            }
            
            case R.id.imgNoAuth : {
                Intent intent = new Intent(this, UserAuthorization.class);
                startActivity(intent);

                break;
            }
            
            case R.id.imgHome : {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The opened screen depends on this activity's original location, not on the mode last
        // chosen with the radio buttons.
        if (location.equals("city_list")) {
            Intent intent = new Intent(this, OtherCity.class);
            // The city name is read from the tapped row's tvCity view, and the adapter's row id is
            // cast to int for city_id.
            intent.putExtra("city_name", ((TextView) view.findViewById(R.id.tvCity)).getText().toString());
            intent.putExtra("city_id", (int) id);

            startActivity(intent);

        } else if (location.equals("my_like_comment") || location.equals("comment")) {
            // In comment modes each adapter item is a map, and its "photo_id" entry opens
            // PhotoInfo in "one_photo" mode.
            Map<String, Object> data = (Map<String, Object>) AdapterProfiles.getItem(position);

            Intent intent = new Intent(this, PhotoInfo.class);
            intent.putExtra("photo_id", (String) data.get("photo_id"));
            intent.putExtra("location", "one_photo");

            startActivity(intent);
            
        } else {
            Intent intent = new Intent(this, ProfileInfo.class);
            // In every other mode the row id is taken as the user id for ProfileInfo.
            intent.putExtra("user_id", (int) id);

            startActivity(intent);
        }
    }

    /**
     * The request id and location are set before reset and getProfiles, so the fetch uses the new
     * values. Every caller here passes reset as true.
     */
    public void get_profiles(String location, String request_id, boolean reset) {
        TaskGetProfiles.setRequestId(request_id);
        TaskGetProfiles.setLocation(location);
        TaskGetProfiles.reset(reset);
        TaskGetProfiles.getProfiles();
    }
}
