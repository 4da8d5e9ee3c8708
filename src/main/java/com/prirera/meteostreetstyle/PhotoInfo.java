/*
 * Shows one photo with its author, place, date, likes and comments, and lets the user swipe to
 * neighbouring photos, like, complain, comment, save the image or delete their own photo. onCreate
 * binds the views and listeners, reads photo_id, location, radius and request_id from the intent,
 * and calls getPhotoInfo. getPhotoInfo starts a comments load and an AsyncTask that fetches the
 * photo details and rebuilds the pager around the current photo. Swiping (onPageSelected) and a
 * successful deletion both go back through getPhotoInfo, which cancels the previous details task
 * first. Actions in onClick and onMenuItemClick make network calls on background threads, async
 * tasks or the HTTP helper, and update the UI from onPostExecute, a Handler created on the UI
 * thread, or the response callbacks.
 */
package com.prirera.meteostreetstyle;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This one activity is its own listener for clicks, list and grid item clicks, pager page changes
 * and popup menu items, so each handler below switches on the view, parent or menu item id to find
 * the action.
 */
public class PhotoInfo extends AdFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener,
        PopupMenu.OnMenuItemClickListener {

    /**
     * Set in onCreate and used by getPhotoInfo to inflate a new photo_info_item page for each
     * photo added to the pager.
     */
    LayoutInflater inflater;
    TextView tvUserLogin;
    TextView tvLevel;
    TextView tvPhotoDate;
    TextView tvPhotoTime;
    TextView tvCity;
    TextView tvCountry;
    TextView tvLike;
    RelativeLayout lnLike;
    RelativeLayout lnComplaint;
    TextView tvComplaint;

    RelativeLayout lnComments;
    TextView tvCountComments;

    /**
     * True while the comment editor row is shown. A tap on the comments row flips it, and sending
     * a comment resets it to false so that the next tap opens the editor again.
     */
    boolean visible_edit = false;
    LinearLayout lnEditComment;
    LinearLayout lnSmile;
    LinearLayout lnButtons;

    ImageView imgProfile; // картинка пользователя

    ListView lvComments; // список комментариев
    ImageView imgNoAuth; // картинка "не авторизован"
    SharedPreferences options; // хранилище настроек

    InputMethodManager imm; // для работы с клавиатурой

    ImageView imgSetComment; // кнопка оставить комментарий
    EditText etComment; // поле комментария

    /**
     * Read from the intent with a default of 0 and passed unchanged into every photo-details
     * request, together with location and radius.
     */
    int request_id;
    /**
     * Read from the intent with a default of 0 and appended as the radius parameter of the
     * photo-details query.
     */
    int radius;

    LinearLayout lnGetFullComment; // показать все комментарии
    TextView tvTextCountComment;
    TextView tvTextLike;
    ProgressBar pgComment;

    ImageView imgBgLike;
    ImageView imgBtLike;
    ImageView imgDeletePhoto;
    ImageView imgSmileMenu;

    AdapterSmiles smileAdapter;
    GridView gdSmiles;
    TextView tvCountSymbol;

    /**
     * Cursor value taken from the last comments response. get_comments sends it back as
     * prev_comment when the full list is requested.
     */
    int prev_comment = 0;
    /**
     * Total comment count reported by the server. get_comments compares it with the number of
     * comments received to decide whether to show the "load more" row.
     */
    int count_comments = 0;

    /**
     * Comment length limit in which each smile code counts as one character. Both the text watcher
     * and smile insertion in onItemClick enforce it. The counter label writes "/300" literally, so
     * that label must change together with this value.
     */
    final int MAX_COUNT_SYMBOL = 300;

    Helper helper;
    HelperPhotos helperPhotos;
    HelperDialog helper_dialog;
    HelperRequest request;
    HelperSmile helperSmile;

    /**
     * Loaded from resources in onCreate and passed as the list text of the complaint dialog.
     */
    String[] complaints_items;

    /**
     * A single progress dialog shared by the details load, deletion and saving. Each of them sets
     * its own message and hides the dialog when it finishes.
     */
    ProgressDialog dialog;

    /**
     * Holds the running details task so that cancelTask can stop it before getPhotoInfo starts a
     * load for another photo.
     */
    AsyncTask<String, Void, JSONObject> GetPhotoTask;

    /**
     * Set from the date_time field of the details response. Saving parses it with Integer.parseInt
     * for the gallery DATE_TAKEN column, so it must hold integer text by then.
     */
    String date_time="";

    /**
     * Compared with the user_id stored in preferences to detect the viewer's own photo. A match
     * turns the like button into a link to the likers list and keeps the delete item in the popup
     * menu.
     */
    int user_id; // id пользователя, который загрузил просматриваемое фото
    String user_login=""; // логин пользователя, который загрузил фото
    /**
     * Rows backing sAdapter, each with the keys user_id, user_login and text, where user_id is
     * kept as a string. The details task clears it on every photo load, and get_comments and
     * comment sending add to it.
     */
    ArrayList<Map<String, Object>> data_comments = new ArrayList<Map<String, Object>>();
    SimpleAdapter sAdapter;
    ImageView imgArrow;
    ImageView imgMore;

    /**
     * Holds the most recently started background thread for a complaint, comment or like. Each new
     * action overwrites it.
     */
    Thread myThread;
    /**
     * Id of the photo currently shown. getPhotoInfo, onPageSelected and deletion change it, and
     * the comment, like, complaint, delete and save requests read it when they run.
     */
    String photo_id = "";
    /**
     * Ids already handled by the pager window, including the literal "null" entries the server
     * returns for missing neighbours. This stops a neighbour's page from being inflated twice. An
     * id leaves the set only when its page is trimmed from the window.
     */
    ArrayList<String> photos = new ArrayList<String>();

    /**
     * Taken from the intent and appended to the details URL as it is, with no encoding.
     */
    String location = "";
    /**
     * Coordinates from the details response, cast from double to float and passed to the map
     * screen by the menuMap item.
     */
    float lat = 0;
    float lng = 0;

    ViewPager viewPager;
    MyPagerAdapter pagerAdapter;
    /**
     * Pager pages in display order, each tagged with its photo id. getPhotoInfo edits this list
     * and then wraps it in a new MyPagerAdapter.
     */
    List<View> pages;

    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Wires all views and listeners, sizes the pager, reads the launch extras and finishes by
     * starting the first load. getPhotoInfo must run last, because its task uses sAdapter, dialog,
     * inflater and pages, which are all created above it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_info);

        // Reports disk reads, disk writes and network access made on this thread by writing them
        // to the log, without stopping the app.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork()
                .penaltyLog().build();
        StrictMode.setThreadPolicy(policy);

        request = new HelperRequest(this);
        helper_dialog = new HelperDialog();
        helper = new Helper(this);
        helperSmile = new HelperSmile(this);
        helperPhotos = new HelperPhotos(this);
        helperPhotos.resetImage = false;
        options = PreferenceManager.getDefaultSharedPreferences(this);
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // Cannot be cancelled by the user, so it stays up until the code that showed it hides it.
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setTitle("");

        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.title_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        ImageView imgHome = (ImageView)findViewById(R.id.imgHome);
        imgHome.setOnClickListener(this);

        ImageView imgCart = (ImageView)findViewById(R.id.imgCart);
        imgCart.setVisibility(View.VISIBLE);
        imgCart.setOnClickListener(this);

        imgArrow = (ImageView) findViewById(R.id.imgArrow);
        imgArrow.setOnClickListener(this);

        imgMore = (ImageView) findViewById(R.id.imgMore);
        imgMore.setVisibility(View.VISIBLE);
        imgMore.setOnClickListener(this);

        imgNoAuth = (ImageView)findViewById(R.id.imgNoAuth);
        // The "not authorised" icon is shown only when helper.isAuth() is false. Otherwise it
        // keeps the visibility set in the layout.
        if (!helper.isAuth())
            imgNoAuth.setVisibility(View.VISIBLE);
        imgNoAuth.setOnClickListener(this);

        complaints_items = getResources().getStringArray(R.array.complaints_items);

        tvUserLogin = (TextView)findViewById(R.id.tvUserLogin);
        tvLevel = (TextView)findViewById(R.id.tvLevel);
        tvPhotoDate = (TextView)findViewById(R.id.tvPhotoDate);
        tvLike = (TextView)findViewById(R.id.tvLike);
        lnLike = (RelativeLayout) findViewById(R.id.lnLike);
        tvCountComments = (TextView)findViewById(R.id.tvCountComments);
        lnComplaint = (RelativeLayout) findViewById(R.id.lnComplaint);
        tvComplaint = (TextView) findViewById(R.id.tvComplaint);

        lnComments = (RelativeLayout)findViewById(R.id.lnComments);
        lnEditComment = (LinearLayout)findViewById(R.id.lnEditComment);
        lnButtons = (LinearLayout)findViewById(R.id.lnButtons);

        imgProfile = (ImageView) findViewById(R.id.imgProfile);
        lvComments = (ListView) findViewById(R.id.lvComments);

        imgSetComment = (ImageView) findViewById(R.id.imgSetComment);
        etComment = (EditText) findViewById(R.id.etComment);

        tvPhotoTime = (TextView)findViewById(R.id.tvPhotoTime);
        tvCity = (TextView)findViewById(R.id.tvCity);
        tvCountry = (TextView)findViewById(R.id.tvCountry);

        lnGetFullComment = (LinearLayout)findViewById(R.id.lnGetFullComment);
        tvTextCountComment = (TextView)findViewById(R.id.tvTextCountComment);

        tvTextLike = (TextView)findViewById(R.id.tvTextLike);
        pgComment = (ProgressBar)findViewById(R.id.pgComment);

        imgBgLike = (ImageView)findViewById(R.id.imgBgLike);
        imgBtLike = (ImageView)findViewById(R.id.imgBtLike);
        imgDeletePhoto = (ImageView)findViewById(R.id.imgDeletePhoto);
        imgSmileMenu = (ImageView)findViewById(R.id.imgSmileMenu);

        lnSmile = (LinearLayout)findViewById(R.id.lnSmile);
        gdSmiles = (GridView)findViewById(R.id.gdSmiles);
        tvCountSymbol = (TextView)findViewById(R.id.tvCountSymbol);

        Locale locale = getResources().getConfiguration().locale;
        String text_locale = locale.getLanguage();

        // For Japanese locales, the like and complaint labels are shrunk to 9sp.
        if (text_locale.equals("ja")) {
            tvTextLike.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            tvComplaint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        }

        lnLike.setOnClickListener(this);
        tvUserLogin.setOnClickListener(this);
        imgProfile.setOnClickListener(this);
        lnComplaint.setOnClickListener(this);
        lnComments.setOnClickListener(this);
        imgSetComment.setOnClickListener(this);
        lnGetFullComment.setOnClickListener(this);
        imgDeletePhoto.setOnClickListener(this);
        imgSmileMenu.setOnClickListener(this);

        lvComments.setOnItemClickListener(this);
        gdSmiles.setOnItemClickListener(this);

        // Keeps the on-screen counter and the length limit in step with the comment text. A smile
        // is stored as a 9-character code (&#, six digits, ;) but counts as one character, so the
        // watcher subtracts 8 for each match. For example, "hi" plus one smile is 11 raw
        // characters with one match, giving 11 - 8 = 3, shown as "3/300".
        TextWatcher mTextEditorWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                String text = etComment.getText().toString();
                int length = text.length();
                int count_smile = 0;
                Pattern p = Pattern.compile("&#[0-9]{6};", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                Matcher m = p.matcher(text);
                while (m.find()) {
                    count_smile++;
                }
                // каждый смайл занимает 9 символов, а считается за один
                length = length - count_smile * 8;
                tvCountSymbol.setText(length + "/300");

                // When the count goes over the limit, the last raw character is dropped and the
                // text is re-set with smiles rendered. setText fires this watcher again, so the
                // trimming repeats one character per pass until the count is at most 300. The
                // cursor is then moved to the end.
                if (length > MAX_COUNT_SYMBOL && length!=0) {
                    String new_text = text.substring(0, text.length() - 1);
                    etComment.setText(helperSmile.getSmiledText(new_text));
                    etComment.setSelection(etComment.length());
                }
            }
        };
        etComment.addTextChangedListener(mTextEditorWatcher);

        // Makes the pager a square whose side is the screen width.
        int width = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        lp.height = width;
        lp.width = width;
        viewPager.setLayoutParams(lp);

        // photo_id picks the first photo to show. location, radius and request_id are kept for
        // every later details request made from this screen.
        Intent intent = getIntent();
        photo_id = intent.getStringExtra("photo_id");

        location = intent.getStringExtra("location");
        radius = intent.getIntExtra("radius", 0);
        request_id = intent.getIntExtra("request_id", 0);

        // массив имен атрибутов, из которых будут читаться данные
        String[] from = {"user_login", "text"};
        // массив идентификаторов компонентов, в которые будет происходить вставка данных
        sAdapter = new SimpleAdapter(this, data_comments, R.layout.comment_item, from, new int[] {R.id.tvLogin, R.id.tvComment});
        // Binder replaces SimpleAdapter's default text binding so that logins get a bold font and
        // comment text gets rendered smiles and links.
        sAdapter.setViewBinder(new Binder());
        lvComments.setAdapter(sAdapter);

        // Grid of smiles built from HelperSmile.smiles. onItemClick reads the "smile" key of the
        // tapped item.
        smileAdapter = new AdapterSmiles(this, HelperSmile.smiles);
        gdSmiles.setAdapter(smileAdapter);

        RelativeLayout rlAllBigPhoto = (RelativeLayout)findViewById(R.id.rlAllBigPhoto);
        helper.setFonts(rlAllBigPhoto, "Roboto-Light");
        helper.setFonts(tvUserLogin, "Roboto-Regular");

        inflater = LayoutInflater.from(this);

        viewPager.setOnPageChangeListener(this);

        pages = new ArrayList<View>();

        helperSmile.setLineHeight((int) helper.convertDpToPixel(20));

        // Starts the first comments and details load for the photo given in the intent.
        getPhotoInfo(photo_id);
    }

    /**
     * Cancels the previous details task with interruption. AsyncTask then calls onCancelled
     * instead of onPostExecute, so a late response for the old photo does not overwrite the fields
     * of the new one.
     */
    private void cancelTask() {
        if (GetPhotoTask != null) {
            GetPhotoTask.cancel(true);
        }
    }

    /**
     * Makes id_hash the current photo, starts its comments request and starts the details task.
     * The details task fills the header fields and extends the pager with up to two photos on each
     * side, using the prev_prev_photo, prev_photo, next_photo and next_next_photo fields of the
     * response.
     */
    private void getPhotoInfo(final String id_hash) {
        cancelTask();
        photo_id = id_hash;

        // executeOnExecutor below runs the details task's onPreExecute at once on this thread,
        // which clears data_comments. The comments response can only be delivered after that, so
        // its rows are never wiped by the clear.
        get_comments(false); // загрузка комментариев

        // onPreExecute resets the header to placeholders, onPostExecute applies the response or
        // closes the screen, and doInBackground performs the request. A null result means no
        // network or an unparsable reply.
        GetPhotoTask = new AsyncTask<String, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                tvUserLogin.setText("...");
                tvCity.setText("");
                tvCountry.setText("");
                tvPhotoDate.setText("");
                tvPhotoTime.setText("");
                tvLike.setText("...");
                tvCountComments.setText("...");
                tvCountComments.setVisibility(View.GONE);
                data_comments.clear();
                sAdapter.notifyDataSetChanged();
                imgProfile.setImageResource(R.drawable.profile);
                dialog.setMessage(getResources().getString(R.string.load_information));
            }
            @Override
            protected void onPostExecute(JSONObject data) {
                super.onPostExecute(data);
                // No data at all, either because there was no network or because the reply did not
                // parse, shows a toast and closes the screen.
                if (data == null) {
                    Toast.makeText(getBaseContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
                    dialog.hide();
                    finish();
                } else {
                    try {
                        // Any status other than "OK" is treated as a missing photo and closes the
                        // screen.
                        if (data.getString("status").equals("OK")) {
                            JSONObject result = data.getJSONObject("result");
                            date_time = result.getString("date_time");
                            lat = (float)result.getDouble("lat");
                            lng = (float)result.getDouble("lng");
                            user_id = result.getInt("user_id"); // записываем id пользователя

                            user_login = result.getString("user_login");
                            tvUserLogin.setText(user_login);
                            tvUserLogin.setPaintFlags(tvUserLogin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            tvLevel.setText("Lvl " + result.getString("level"));
                            tvCity.setText(result.getString("city_name"));
                            tvCountry.setText(result.getString("country_name"));
                            tvPhotoDate.setText(result.getString("date_insert"));
                            tvPhotoTime.setText(result.getString("time_insert"));
                            tvLike.setText(result.getString("photo_likes"));

                            // The comment counter badge becomes visible only when the count is
                            // positive. Otherwise it stays hidden, as onPreExecute left it.
                            if (result.getInt("photo_comments")>0) {
                                tvCountComments.setText(result.getInt("photo_comments") + "");
                                tvCountComments.setVisibility(View.VISIBLE);
                            }

                            // A status_like of 1 shows the active like icon with a gray label. Any
                            // other value restores the normal button and label colours. The like
                            // handler in onClick applies the same rule.
                            if (result.getInt("status_like") == 1) {
                                imgBtLike.setImageResource(R.drawable.like_active);
                                tvTextLike.setTextColor(getResources().getColor(R.color.gray));
                            } else {
                                imgBtLike.setImageResource(R.drawable.like_bt_drawable);
                                tvTextLike.setTextColor(getResources().getColor(R.drawable.text_color_blue_to_white));
                            }

                            helperPhotos.getImage(HelperRequest.SERVER + "/get_photo_profile_v2/?user_id=" + user_id, imgProfile);
                            // Position of the current photo in the old page list. It is moved up
                            // by one for each page inserted in front of it, so the same photo
                            // stays selected after the adapter is rebuilt.
                            int current_page = viewPager.getCurrentItem();

                            // Only on the first visit is the photo itself missing from the window.
                            // Its page is then appended, and on the very first load that page
                            // lands at index 0.
                            if (!photos.contains(id_hash)) {
                                photos.add(id_hash);
                                View page = inflater.inflate(R.layout.photo_info_item, null);
                                page.setTag(id_hash);
                                ImageView imgPhoto = (ImageView) page.findViewById(R.id.imgPhoto);
                                helperPhotos.getImage(HelperRequest.SERVER + "/get_photo_v2/?photo_id=" + id_hash + "&quality=3", imgPhoto);
                                pages.add(page);
                                viewPager.setCurrentItem(0);
                            }

                            // The id is added to photos even when the server returns the literal
                            // "null", so the placeholder is checked only once. A real previous
                            // photo is inserted at the front. For example, with pages [A] at
                            // position 0, a new prev P and then a new prev_prev Q give [Q, P, A],
                            // and current_page becomes 2.
                            if (!photos.contains(result.getString("prev_photo"))) {
                                photos.add(result.getString("prev_photo"));
                                View page_prev = inflater.inflate(R.layout.photo_info_item, null);
                                ImageView imgPhoto_prev = (ImageView) page_prev.findViewById(R.id.imgPhoto);
                                page_prev.setTag(result.getString("prev_photo"));
                                if (!result.getString("prev_photo").equals("null")) {
                                    pages.add(0, page_prev);
                                    current_page++;
                                    helperPhotos.getImage(HelperRequest.SERVER + "/get_photo_v2/?photo_id=" + result.getString("prev_photo") + "&quality=3", imgPhoto_prev);
                                }
                            }

                            // Inserted at index 0 after the previous photo, so it ends up further
                            // left than that photo. current_page is moved up again to keep the
                            // current photo selected.
                            if (!photos.contains(result.getString("prev_prev_photo"))) {
                                photos.add(result.getString("prev_prev_photo"));
                                View page_prev_prev = inflater.inflate(R.layout.photo_info_item, null);
                                ImageView imgPhoto_prev_prev = (ImageView) page_prev_prev.findViewById(R.id.imgPhoto);
                                page_prev_prev.setTag(result.getString("prev_prev_photo"));
                                if (!result.getString("prev_prev_photo").equals("null")) {
                                    pages.add(0, page_prev_prev);
                                    current_page++;
                                    helperPhotos.getImage(HelperRequest.SERVER + "/get_photo_v2/?photo_id=" + result.getString("prev_prev_photo") + "&quality=3", imgPhoto_prev_prev);
                                }
                            }

                            // Next photos are appended at the end, so no index shift is needed.
                            // "null" ids are recorded in photos but get no page.
                            if (!photos.contains(result.getString("next_photo"))) {
                                photos.add(result.getString("next_photo"));
                                View page_next = inflater.inflate(R.layout.photo_info_item, null);
                                ImageView imgPhoto_next = (ImageView) page_next.findViewById(R.id.imgPhoto);
                                page_next.setTag(result.getString("next_photo"));
                                if (!result.getString("next_photo").equals("null")) {
                                    pages.add(page_next);
                                    helperPhotos.getImage(HelperRequest.SERVER + "/get_photo_v2/?photo_id=" + result.getString("next_photo") + "&quality=3", imgPhoto_next);
                                }
                            }

                            if (!photos.contains(result.getString("next_next_photo"))) {
                                photos.add(result.getString("next_next_photo"));
                                View page_next_next = inflater.inflate(R.layout.photo_info_item, null);
                                ImageView imgPhoto_next_next = (ImageView) page_next_next.findViewById(R.id.imgPhoto);
                                page_next_next.setTag(result.getString("next_next_photo"));
                                if (!result.getString("next_next_photo").equals("null")) {
                                    pages.add(page_next_next);
                                    helperPhotos.getImage(HelperRequest.SERVER + "/get_photo_v2/?photo_id=" + result.getString("next_next_photo") + "&quality=3", imgPhoto_next_next);
                                }
                            }

                            // не держим больше 10 страниц: удаляем самую дальнюю от текущей
                            if (pages.size() > 10) {
                                // Removes one page per load from the side away from the current
                                // photo, and also removes its id from photos so that it can be
                                // rebuilt later. For example, with 11 pages and current_page 7,
                                // page 0 goes and current_page becomes 6. With current_page 3, the
                                // last page goes.
                                if (current_page > 5) {
                                    photos.remove(photos.indexOf(pages.get(0).getTag()));
                                    pages.remove(0);
                                    current_page--;
                                } else {
                                    photos.remove(photos.indexOf(pages.get(pages.size() - 1).getTag()));
                                    pages.remove(pages.size() - 1);
                                }
                            }

                            // A new adapter is built over the edited list each time. The selection
                            // is restored afterwards, and if that fires onPageSelected, the tag
                            // equals photo_id, so no second load starts.
                            pagerAdapter = new MyPagerAdapter(pages);
                            viewPager.setAdapter(pagerAdapter);
                            viewPager.setCurrentItem(current_page);
                        } else {
                            dialog.hide();
                            Toast.makeText(getBaseContext(), "Photo does not exist", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } catch (JSONException e) {
                        Log.d("TWD", e.getMessage());
                    } catch (Exception e) {
                        Log.d("TWD", e.getMessage());
                    }
                    dialog.hide();
                }
            }

            @Override
            protected JSONObject doInBackground(String... params) {
                JSONObject data = null;
                String photo_id_hash = params[0];

                if (request.isNetworkAvailable()) {
                    String user_login = options.getString("user_login", "");
                    String user_password = options.getString("user_password", "");
                    String url = "/get_big_photo_v2/?no_avatar=1&user_login=" + HelperRequest.encode(user_login) + "&user_password=" + HelperRequest.encode(user_password) + "&photo_id=" + photo_id_hash + "&location=" + location + "&request_id=" + request_id + "&radius=" + radius;
                    String content = request.infoGet(url);
                    try {
                        data = new JSONObject(content);
                    } catch (JSONException e) {
                        Log.d("TWD", e.getMessage());
                    } catch (Exception e) {
                        Log.d("TWD", e.getMessage());
                    }
                }
                return data;
            }
        };
        GetPhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id_hash);
    }

    /**
     * Sends delete_photo for id_hash with the stored credentials, then moves to a neighbouring
     * photo or closes the screen. A null reply shows the no-internet toast and closes the screen.
     */
    public void deletePhoto(final String id_hash) {
        new AsyncTask<String, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.setMessage(getResources().getString(R.string.photo_deleting));
                dialog.show();
            }
            @Override
            protected void onPostExecute(JSONObject data) {
                super.onPostExecute(data);
                if (data == null) {
                    Toast.makeText(getBaseContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
                    dialog.hide();
                    finish();
                } else {
                    try {
                        if (data.getString("status").equals("OK")) {
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.photo_deleted), Toast.LENGTH_LONG).show();
                            dialog.hide();

                            // && binds tighter than ||. With 2 pages at position 1, or 3 pages at
                            // position 1 or 2, the view steps back one page and loads that photo.
                            // For example, 3 pages at position 2 select page 1. With 2 or 3 pages
                            // at position 0 it steps forward instead. Any other pager size closes
                            // the activity.
                            if (pagerAdapter.pages.size() == 2 && viewPager.getCurrentItem() == 1 || pagerAdapter.pages.size() == 3 && viewPager.getCurrentItem() > 0) {
                                photo_id = (String) pagerAdapter.pages.get(viewPager.getCurrentItem() - 1).getTag();
                                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                                getPhotoInfo(photo_id);
                            } else if ((pagerAdapter.pages.size() == 2 || pagerAdapter.pages.size() == 3) && viewPager.getCurrentItem() == 0) {
                                photo_id = (String) pagerAdapter.pages.get(viewPager.getCurrentItem() + 1).getTag();
                                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                                getPhotoInfo(photo_id);
                            } else {
                                dialog.hide();
                                finish();
                            }
                        } else {
                            dialog.hide();
                            Toast.makeText(getBaseContext(), "Answer error", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Log.d("TWD", e.getMessage());
                    } catch (Exception e) {
                        Log.d("TWD", e.getMessage());
                    }
                }
            }
            @Override
            protected JSONObject doInBackground(String... params) {
                JSONObject data = null;
                String photo_id = params[0];

                if (request.isNetworkAvailable()) {
                    String user_login = options.getString("user_login", "");
                    String user_password = options.getString("user_password", "");
                    String url = "/delete_photo/?user_login=" + HelperRequest.encode(user_login) + "&user_password=" + HelperRequest.encode(user_password) + "&photo_id=" + photo_id;
                    String content = request.infoGet(url);

                    Log.d("TWD", content);
                    try {
                        data = new JSONObject(content);
                    } catch (JSONException e) {
                        Log.d("TWD", e.getMessage());
                    } catch (Exception e) {
                        Log.d("TWD", e.getMessage());
                    }
                }
                return data;
            }
        }.execute(id_hash);
    }

    /**
     * Sends the chosen complaint item on a background thread and posts the reply to a Handler
     * created here on the UI thread, where the toast is shown. No network at all gives the
     * no-internet toast without starting a thread.
     */
    public void changeComplaint(final int complaint_item_id) {
        if (request.isNetworkAvailable()) {
            final Handler myHandler = new Handler(); // Хендлер для потоков
            myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String user_login = options.getString("user_login", "");
                    String user_password = options.getString("user_password", "");
                    String url = "/set_complaint/?user_login=" + HelperRequest.encode(user_login) + "&user_password=" + HelperRequest.encode(user_password) + "&photo_id=" + photo_id + "&complaint_item_id=" + complaint_item_id;
                    final String content = request.infoGet(url);
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject data = new JSONObject(content);
                                String status = data.getString("status");

                                if (status.equals("OK")) {
                                    Toast.makeText(getBaseContext(), R.string.complaint_success, Toast.LENGTH_LONG).show();
                                } else if (status.equals("ERROR")) {
                                    int error_num = data.getInt("error_num");
                                    // Error 10 shows the not-authorised message and error 32 shows
                                    // the repeated-complaint message. Any other number is shown
                                    // after the common error text, for example "... #7".
                                    switch (error_num) {
                                        case 10:
                                            Toast.makeText(getBaseContext(), R.string.action_no_authoriz, Toast.LENGTH_LONG).show();
                                            break;
                                        case 32:
                                            Toast.makeText(getBaseContext(), R.string.complaint_repeat, Toast.LENGTH_LONG).show();
                                            break;
                                        default:
                                            Toast.makeText(getBaseContext(), getResources().getString(R.string.errors_common_error) + " #" + error_num, Toast.LENGTH_LONG).show();
                                            break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            myThread.start();
        } else
            Toast.makeText(getBaseContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
    }

    /**
     * Slides the smile panel by animating its bottom margin over 300 ms from its current value to
     * 0 when showing, or to minus 101dp when hiding. requestLayout is called on every frame so
     * that each margin step is laid out.
     */
    public void setAnimationSmile(boolean show) {
        int height = (int) helper.convertDpToPixel(101);
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lnSmile.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofInt(lp.bottomMargin, (!show) ? (height * -1) : 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.bottomMargin = (Integer) valueAnimator.getAnimatedValue();
                lnSmile.requestLayout();
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * The login is read once per click. An empty login means the viewer is not signed in, and the
     * comment, like, comments and complaint actions check it.
     */
    @Override
    public void onClick(View v) {

        final String user_login = options.getString("user_login", "");

        switch (v.getId()) {
            case R.id.imgProfile:
            case R.id.tvUserLogin:
                Intent intent = new Intent(this, ProfileInfo.class);
                intent.putExtra("user_id", user_id);
                startActivity(intent);
                break;
            case R.id.imgDeletePhoto:
                Bundle args = new Bundle();
                args.putInt("class", 3);
                args.putString("id", photo_id);
                args.putString("title", getResources().getString(R.string.photo_deleting));
                args.putString("message", getResources().getString(R.string.photo_delete_message));
                helper_dialog.setArguments(args);
                helper_dialog.show(getFragmentManager(), "hDialog");
                break;
            // Shows the spinner and requests the older comments. get_comments hides the spinner
            // once nothing more remains to load.
            case R.id.lnGetFullComment:
                pgComment.setVisibility(View.VISIBLE);
                get_comments(true);
                break;
            case R.id.imgSmileMenu:
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lnSmile.getLayoutParams();

                // A margin of exactly 0 means the panel is fully open, so the tap hides it. Any
                // other margin, including one in the middle of the animation, makes the tap show
                // it.
                if (lp.bottomMargin == 0) {
                    setAnimationSmile(false);
                } else {
                    setAnimationSmile(true);
                }
                break;
            // Sending a comment requires a login and non-empty text. The comment is shown in the
            // list at once, before the server replies. A server error only shows a toast, so the
            // local row stays in the list.
            case R.id.imgSetComment:
                if (user_login.equals("")) {
                    Toast.makeText(this, R.string.comment_no_authoriz, Toast.LENGTH_LONG).show();
                    return;
                }

                final String message = etComment.getText().toString();
                if (message.equals("")) {
                    Toast.makeText(this, R.string.comment_no_empty, Toast.LENGTH_LONG).show();
                    return;
                }

                // The row uses the same keys the server rows use, and user_id is stored as a
                // string so that onItemClick can parse it back to an int.
                HashMap<String, Object> m;
                m = new HashMap<String, Object>();

                int user_id = options.getInt("user_id", 0);

                m.put("user_id", user_id + "");
                m.put("user_login", user_login);
                m.put("text", message);
                data_comments.add(m);
                sAdapter.notifyDataSetChanged();
                helper.setListViewTotalHeight(lvComments);

                imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0); // скрывается клавиатура
                etComment.setText(""); // очищается данные из поля комментария
                lnEditComment.setVisibility(View.GONE);
                visible_edit = false;

                ScrollView scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
                helper.getRelativeTop(scrollView1);
                // прокрутка страницы на высоту компонента ScrollView
                scrollView1.scrollBy(0, scrollView1.getHeight());

                // The POST runs on a background thread. Its reply is handled on the UI thread
                // through myHandler, where an error shows the common error text with its number.
                if (request.isNetworkAvailable()) {
                    final Handler myHandler = new Handler(); // Хендлер для потоков
                    myThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String user_login = options.getString("user_login", "");
                            String user_password = options.getString("user_password", "");
                            // The names and values arrays are parallel, so each value must stay at
                            // the same index as its name.
                            String names[] = {"text", "user_login", "user_password", "photo_id"};
                            String values[] = {message, user_login, user_password, photo_id + ""};
                            String url = "/set_comment/";
                            final String content = request.infoPost(url, names, values);
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject data = new JSONObject(content);
                                        String status = data.getString("status");

                                        // Success needs no UI change, because the comment was
                                        // already added to the list above.
                                        if (status.equals("OK")) {

                                        } else if (status.equals("ERROR")) {
                                            int error_num = data.getInt("error_num");
                                            Toast.makeText(getBaseContext(), getResources().getString(R.string.errors_common_error) + " #" + error_num, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                    myThread.start();
                }
                else
                    Toast.makeText(getBaseContext(), R.string.no_internet, Toast.LENGTH_LONG).show();

                break;
            // Not signed in shows a toast. If the viewer owns the photo (the stored user_id,
            // default -1, equals the author id), the likers list opens with location "like" and
            // the photo id. Otherwise a like request is sent.
            case R.id.lnLike:
                if (user_login.equals("")) {
                    Toast.makeText(this, R.string.action_no_authoriz, Toast.LENGTH_LONG).show();
                } else if (this.user_id == options.getInt("user_id", -1)) {
                    // своё фото: показываем список лайкнувших
                    Intent like_intent = new Intent(this, Requests.class);
                    like_intent.putExtra("location", "like");
                    like_intent.putExtra("request_id", photo_id);
                    startActivity(like_intent);

                } else {
                    if (request.isNetworkAvailable()) {
                        final Handler myHandler = new Handler(); // Хендлер для потоков
                        // The server toggles the like and returns the new status_like and
                        // photo_likes. The icon, label colour and counter are updated from those
                        // values, not from local state.
                        myThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String user_login = options.getString("user_login", "");
                                String user_password = options.getString("user_password", "");
                                String url = "/set_like/?user_login=" + HelperRequest.encode(user_login) + "&user_password=" + HelperRequest.encode(user_password) + "&photo_id=" + photo_id;
                                final String content = request.infoGet(url);
                                myHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject data = new JSONObject(content);
                                            String status = data.getString("status");

                                            if (status.equals("OK")) {
                                                JSONObject result = data.getJSONObject("result");
                                                if (result.getInt("status_like") == 1) {
                                                    imgBtLike.setImageResource(R.drawable.like_active);
                                                    tvTextLike.setTextColor(getResources().getColor(R.color.gray));
                                                } else {
                                                    imgBtLike.setImageResource(R.drawable.like_bt_drawable);
                                                    tvTextLike.setTextColor(getResources().getColor(R.drawable.text_color_blue_to_white));
                                                }

                                                if (result.getInt("photo_likes") > 0);

                                                tvLike.setText(result.getString("photo_likes"));
                                            } else if (status.equals("ERROR")) {
                                                int error_num = data.getInt("error_num");
                                                switch (error_num) {
                                                    case 10:
                                                        Toast.makeText(getBaseContext(), R.string.action_no_authoriz, Toast.LENGTH_LONG).show();
                                                        break;
                                                    default:
                                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.errors_common_error) + " #" + error_num, Toast.LENGTH_LONG).show();
                                                        break;
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                        myThread.start();
                    }
                    else
                        Toast.makeText(getBaseContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
                }
                break;
            // Shows or hides the comment editor together with the soft keyboard, and keeps
            // visible_edit in step with the editor.
            case R.id.lnComments:
                if (user_login.equals("")) {
                    Toast.makeText(this, R.string.comment_no_authoriz, Toast.LENGTH_LONG).show();
                } else {
                    if (!visible_edit) {
                        lnEditComment.setVisibility(View.VISIBLE);
                        etComment.requestFocus();
                        imm.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT); // показывается клавиатура
                        visible_edit = true;
                    } else {
                        visible_edit = false;
                        lnEditComment.setVisibility(View.GONE);
                        imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0); // скрывается клавиатура
                    }
                }
                break;
            // Opens the complaint dialog with the complaint items as its list. It requires a
            // login, and any exception thrown while showing the dialog is ignored.
            case R.id.lnComplaint:
                if (user_login.equals("")) {
                    Toast.makeText(this, R.string.action_no_authoriz, Toast.LENGTH_LONG).show();
                    return;
                }
                args = new Bundle();
                args.putInt("class", 1);
                args.putInt("isNegative", 0);
                args.putInt("isNeutral", 1);
                args.putString("title", getResources().getString(R.string.dialog_complaint));
                args.putString("positive", getResources().getString(R.string.dialog_ok));
                args.putStringArray("text", complaints_items);
                try {
                    helper_dialog.setArguments(args);
                    helper_dialog.show(getFragmentManager(), "hDialog");
                } catch (Exception e) {
                }
                break;
            case R.id.imgCart:
                intent = new Intent(this, Shop.class);
                startActivity(intent);
                break;
            case R.id.imgArrow:
                finish();
                break;
            case R.id.imgNoAuth:
                intent = new Intent(this, UserAuthorization.class);
                startActivity(intent);
                break;
            case R.id.imgHome:
                intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                break;
            // The popup is built from R.menu.photoinfo. The delete item is removed unless the
            // stored user_id matches the photo's author.
            case R.id.imgMore:
                PopupMenu popup = new PopupMenu(this, v);
                popup.setOnMenuItemClickListener(this);
                popup.inflate(R.menu.photoinfo);

                if (this.user_id != options.getInt("user_id", -1)) {
                    popup.getMenu().removeItem(R.id.menuDelete);
                }

                popup.show();
                break;
        }
    }

    /**
     * With full false, the first page of comments is appended in server order. With full true,
     * prev_comment is sent and every returned comment is inserted at index 0, so [c1, c2, c3] end
     * up as c3, c2, c1 above the existing rows. No network at all shows a toast and makes no
     * request.
     */
    public void get_comments(final boolean full) {
        if (request.isNetworkAvailable()) {
            new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }
                @Override
                protected void onPostExecute(String content) {
                    super.onPostExecute(content);
                    try {
                        JSONObject data = new JSONObject(content);
                        if (data.getString("status").equals("OK")) {
                            JSONObject result = data.getJSONObject("result");
                            JSONArray comments = result.getJSONArray("comments");
                            if (comments != null) {
                                for(int i=0; i<comments.length(); i++) {
                                    Map<String, Object> m = new HashMap<String, Object>();
                                    JSONObject comment = (JSONObject) comments.get(i);

                                    m.put("user_id", comment.getString("user_id"));
                                    m.put("user_login", comment.getString("login"));
                                    m.put("text", comment.getString("text"));

                                    // Inserting each older comment at the front keeps the comments
                                    // already loaded at the bottom of the list.
                                    if (!full)
                                        data_comments.add(m);
                                    else
                                        data_comments.add(0, m);
                                }
                                sAdapter.notifyDataSetChanged();
                                helper.setListViewTotalHeight(lvComments);
                            }

                            // Both values are stored for the next call. prev_comment becomes the
                            // cursor for the next full request.
                            prev_comment = result.getInt("prev_comment");
                            count_comments = result.getInt("count_comments");

                            // On the first load, a shortfall shows the "load more" row with the
                            // remaining count. For example, count_comments 25 with 10 received
                            // shows "(+15)". A full load, or a first load that got everything,
                            // hides the spinner and the row.
                            if (count_comments != comments.length() && !full) {
                                int count_other = count_comments - comments.length();
                                tvTextCountComment.setText(getResources().getString(R.string.comments) + " ( +" + count_other +")");
                                lnGetFullComment.setVisibility(View.VISIBLE);
                            } else {
                                pgComment.setVisibility(View.INVISIBLE);
                                lnGetFullComment.setVisibility(View.GONE);
                            }
                        } else
                            Toast.makeText(getBaseContext(), R.string.errors_common_error, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        Log.d("TWD", e.getMessage());
                    }
                }
                @Override
                protected String doInBackground(String... params) {
                    String photo_id = params[0];
                    String url = "/get_comments/?photo_id=" + photo_id;

                    // Only the full request carries the cursor, and its value comes from the
                    // previous response.
                    if (full)
                        url += "&prev_comment=" + prev_comment;

                    return request.infoGet(url);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photo_id);
        } else
            Toast.makeText(getBaseContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
    }

    /**
     * Custom binding for comment rows. The login view gets the bold font. The comment view gets
     * smile codes turned into images, web and e-mail links made clickable, and the regular font.
     * Returning false for any other view lets SimpleAdapter bind it in the normal way.
     */
    class Binder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data,
                                    String textRepresentation) {

            // Both typefaces are loaded from assets again on every bind call.
            Typeface RobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            Typeface RobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

            boolean bind = false;

            if (view.getId()==R.id.tvLogin) {
                String login = (String) data;
                ((TextView)view).setText(login);
                ((TextView)view).setTypeface(RobotoBold);

                bind = true;

            } else if(view.getId()==R.id.tvComment) {
                String text = (String) data;
                ((TextView)view).setText((text));

                ((TextView)view).setText(helperSmile.getSmiledText(text));
                // Runs after the smiled text is set, so links are added on top of the smile
                // rendering.
                Linkify.addLinks(((TextView)view), Linkify.WEB_URLS|Linkify.EMAIL_ADDRESSES);

                ((TextView)view).setTypeface(RobotoRegular);

                bind = true;
            }

            return bind;
        }
    }

    /**
     * A tap on a comment opens its author's profile. A tap on a smile inserts that smile's code at
     * the cursor.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("MAS", parent.getId() + " = 2131296498");
        switch (parent.getId()) {
            case R.id.lvComments:
                // The user_id is stored as a string in every row, whether it came from the server
                // or was added locally, so it is parsed back to an int for the profile screen.
                String user_id_str = (String) data_comments.get(position).get("user_id");
                Intent intent = new Intent(this, ProfileInfo.class);
                intent.putExtra("user_id", Integer.parseInt(user_id_str));
                startActivity(intent);
                break;
            case R.id.gdSmiles:
                Map<String, Object> item = smileAdapter.getItem(position);
                int start = Selection.getSelectionStart(etComment.getText());
                int end = Selection.getSelectionEnd(etComment.getText());

                String text = etComment.getText().toString();
                String text_start = text.substring(0, start);
                String text_end = text.substring(end, text.length());

                // Counts the smile codes already in the text, using the same pattern as the text
                // watcher, so the limit below uses the same one-character-per-smile rule.
                int count_smile = 0;
                Pattern p = Pattern.compile("&#[0-9]{6};", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                Matcher m = p.matcher(text);
                while (m.find()) {
                    count_smile++;
                }

                // When nothing is selected, the insert adds one counted character, so it is
                // refused if that would pass the limit. For example, 300 plain characters would
                // become 301 and are refused, while 299 become 300 and are allowed. When text is
                // selected, the selection is replaced without this check.
                if (end - start < 1) {
                    if (text.length() - count_smile * 8 + 1 > MAX_COUNT_SYMBOL)
                        return;
                }

                etComment.setText(helperSmile.getSmiledText(text_start + item.get("smile") + text_end));
                // The smile code is 9 characters long, so start+9 puts the cursor right after the
                // inserted smile.
                etComment.setSelection(start+9);
                break;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    /**
     * The page tag is the photo id. When the user lands on a different photo, it becomes current
     * and its details and comments load. Reselecting the current photo does nothing.
     */
    @Override
    public void onPageSelected(int i) {
        if (!photo_id.equals(pagerAdapter.pages.get(i).getTag())) {
            photo_id = (String) pagerAdapter.pages.get(i).getTag();
            getPhotoInfo(photo_id);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Handles the popup menu items and returns false only for unknown ids, so those items are not
     * consumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = true;
        Intent intent;

        switch(item.getItemId()) {
            // Downloads the photo at quality 3, stores it as a .jpg named after the photo id in a
            // folder at the external storage root, adds a gallery entry and posts a notification
            // that opens the file. The dialog stays up until the download fails or finishes.
            case R.id.menuSave:
                dialog.setMessage(getResources().getString(R.string.load_information));
                dialog.show();

                HelperHTTP.get(getBaseContext(), "/get_photo_v2/?photo_id=" + photo_id + "&quality=3", null, new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        dialog.hide();
                    }

                    // Creates the folder when missing and writes the bytes. The stream is closed
                    // even if the write fails. An IOException shows the common error and stops
                    // before the gallery entry and the notification.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] fileData) {
                        String path = Environment.getExternalStorageDirectory().toString();
                        File file = new File(path + "/WeatherStreetStyle/" + photo_id + ".jpg");

                        try {
                            File saveDir = new File(path + "/WeatherStreetStyle/");
                            if (!saveDir.exists()) {
                                saveDir.mkdirs();
                            }

                            FileOutputStream fos = new FileOutputStream(file);
                            try {
                                fos.write(fileData);
                            } finally {
                                fos.close();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(getBaseContext(), R.string.errors_common_error, Toast.LENGTH_LONG).show();
                            dialog.hide();
                            return;
                        }

                        // The title and description are both the photo id.
                        ContentValues values = new ContentValues();

                        values.put(MediaStore.Images.Media.TITLE, photo_id);
                        values.put(MediaStore.Images.Media.DESCRIPTION, photo_id);
                        // Integer.parseInt needs date_time to be integer text, which it is once
                        // the details response has been applied.
                        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, Integer.parseInt(date_time));
                        // The bucket id is the hashCode of the lower-cased full file path, and the
                        // bucket name is the lower-cased file name.
                        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));

                        // the gallery takes no file path (_data) from an app any more: the picture is written into its entry
                        ContentResolver cr = getContentResolver();
                        try {
                            // The same bytes are written a second time into the new gallery entry.
                            // An IOException here is only printed, and the notification still
                            // follows.
                            OutputStream os = cr.openOutputStream(cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
                            os.write(fileData);
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        //Добавим интент в качестве контент интента
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The view intent points at the file written above, not at the gallery
                        // entry.
                        intent.setDataAndType(Uri.parse("file://" + path + "/WeatherStreetStyle/" +  photo_id + ".jpg"), "image/*");

                        // Request code 77 with FLAG_UPDATE_CURRENT reuses a single PendingIntent
                        // and updates its intent, so it always opens the latest saved file.
                        PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(), 77, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // The large icon is the downloaded image decoded and scaled to 150 by 150
                        // pixels. The small icon set here is replaced by the version check below.
                        NotificationCompat.Builder notif = new NotificationCompat.Builder(getBaseContext())
                                .setContentTitle("WeatherStreetStyle")
                                .setContentText(getResources().getString(R.string.photo_saved_open))
                                .setSmallIcon(R.drawable.main_logo_small)
                                .setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(fileData, 0, fileData.length), 150, 150, true))
                                .setAutoCancel(true)
                                .setLights(Color.parseColor("#EE00FF"), 2, 2)
                                .setContentIntent(pIntent);

                        //начиная с Lollipop - другой маленький значок
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                            // Versions after KITKAT, meaning Lollipop and later, get icon_small_3.
                            // Older versions keep main_logo_small.
                            notif.setSmallIcon(R.drawable.icon_small_3);
                        } else {
                            notif.setSmallIcon(R.drawable.main_logo_small);
                        }

                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Notification id 77 is fixed, so each new save replaces the previous
                        // notification instead of adding another.
                        nm.notify(77, notif.build());
                        Toast.makeText(getBaseContext(), R.string.photo_saved, Toast.LENGTH_LONG).show();
                        dialog.hide();
                    }
                });
                break;
            // Opens the same confirmation dialog as the delete icon, with the same arguments and
            // the current photo_id.
            case R.id.menuDelete:
                Bundle args = new Bundle();
                args.putInt("class", 3);
                args.putString("id", photo_id);
                args.putString("title", getResources().getString(R.string.photo_deleting));
                args.putString("message", getResources().getString(R.string.photo_delete_message));
                helper_dialog.setArguments(args);
                helper_dialog.show(getFragmentManager(), "hDialog");
                break;
            case R.id.menuProfile:
                intent = new Intent(this, ProfileInfo.class);
                intent.putExtra("user_id", user_id);
                startActivity(intent);
                break;
            // Opens the map with the float coordinates from the last details load. Before any load
            // succeeds they are still 0.
            case R.id.menuMap:
                Intent map_intent = new Intent(this, MapCity.class);
                map_intent.putExtra("lat", lat);
                map_intent.putExtra("lng", lng);
                startActivity(map_intent);
                break;
            // Unknown menu ids return false so that the event can be handled elsewhere.
            default:
                result = false;
                break;
        }

        return result;
    }
}
