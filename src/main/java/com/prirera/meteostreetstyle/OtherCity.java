/*
 * Shows the photo grid for one city picked on an earlier screen (or the special ids -1 and -2), a
 * weather panel, a filter bar on top and a request bar at the bottom. onCreate reads the intent
 * extras and builds a TaskGetPhotos subclass whose preGet/postGet hooks drive the loading view,
 * empty-state texts and refresh spinner. The grid's adapter shares the task's data_photos list;
 * get_photos and the end-of-list scroll check both feed the task. Dragging the grid slides both
 * bars through the shared lp_menu/lp_bottom params, using heights measured after the first layout
 * pass.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the listener for grid item taps, view clicks and popup menu picks, so
 * each of those handlers switches on the id it receives.
 */
public class OtherCity extends AdFragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Stays 0 when no city_id extra came in; -1 and -2 switch the screen into special modes with
     * their own empty-state texts and no request bar.
     */
    int selected_city = 0;
    ImageView imgArrow;
    ImageView imgHome;
    ImageView imgNoAuth;
    ImageView imgIconPogoda;
    ImageView imgMore;
    TextView tvLogo;
    GridView gdPhotos;
    RelativeLayout rlAllOtherCity;
    RelativeLayout rlLoad;
    LinearLayout lnPhotoAll;
    LinearLayout lnPhoto24;
    LinearLayout lnPhotoWeek;
    LinearLayout lnPeopleCity;
    LinearLayout lnSetRequest;
    LinearLayout lnCityMenu;
    LinearLayout lnNoInfo;
    LinearLayout lnWeather;
    AdapterPhotos PhotosAdapter;
    Helper helper;
    HelperRequest request;
    TaskGetPhotos TaskGetPhotos;
    ProgressDialog dialog;
    TextView tvTemperature;
    TextView tvTempDay;
    TextView tvTempNight;
    TextView tvHumidity;
    TextView tvWindSpeed;
    TextView tvRequestText;
    TextView tvRequestSubText;
    TextView tvDistance;
    TextView tvNoInfo;
    SharedPreferences options;
    /**
     * Heights are 0 until the global layout listener has measured the views, so the drag logic
     * only snaps correctly after the first layout pass.
     */
    int height_menu;
    int height_bottom = 0;
    /**
     * top_menu and bottom_bottom hold the margins captured at ACTION_DOWN, and each move is added
     * to them rather than to the current margin.
     */
    int top_menu;
    int bottom_bottom = 0;
    /**
     * Raw screen Y of the finger at ACTION_DOWN, the origin of every later move distance in the
     * same gesture.
     */
    float y_scroll = 0;
    /**
     * Both come from intent extras, are overwritten by the weather response, and are sent to the
     * map screen.
     */
    float lat, lng = 0;
    SwipeRefreshLayout swPhotos;
    RelativeLayout.LayoutParams lp_menu;
    RelativeLayout.LayoutParams lp_bottom;
    RelativeLayout.LayoutParams lp_weather;
    Thread myThread;
    /**
     * Set once a move has actually shifted the top menu; onTouch returns it so the grid doesn't
     * scroll its content while the bars move.
     */
    boolean is_move = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Устанавливаем вид экрана
        setContentView(R.layout.other_city);
        //Политика потоков: нарушения только записываются в лог
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
        //Создаем диалоговое окно
        dialog = new ProgressDialog(this);
        // The dialog can't be dismissed by the user; only onPostExecute of the request task hides
        // it.
        dialog.setCancelable(false);
        dialog.setTitle("");
        //Подключаем класс работы с сетью
        request = new HelperRequest(this);
        //Подключаем вспомогательный класс
        helper = new Helper(this);
        //Считываем настройки
        options = PreferenceManager.getDefaultSharedPreferences(this);
        //Устанавливаем стиль заголовка и его текст
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.title_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        //Подключаем title bar
        tvLogo = (TextView) findViewById(R.id.tvLogo);
        //Стрелка назад
        imgArrow = (ImageView) findViewById(R.id.imgArrow);
        imgArrow.setOnClickListener(this);
        //Домашняя иконка
        imgHome = (ImageView) findViewById(R.id.imgHome);
        imgHome.setOnClickListener(this);
        //Корзина
        ImageView imgCart = (ImageView) findViewById(R.id.imgCart);
        imgCart.setVisibility(View.VISIBLE);
        imgCart.setOnClickListener(this);
        //Нет авторизации
        imgNoAuth = (ImageView) findViewById(R.id.imgNoAuth);
        // The icon is shown only when not authorized, but its click handler is attached in every
        // case.
        if (!helper.isAuth()) {
            imgNoAuth.setVisibility(View.VISIBLE);
        }
        imgNoAuth.setOnClickListener(this);
        //Блок с выбором фильтров
        lnCityMenu = (LinearLayout) findViewById(R.id.lnCityMenu);
        //Сетка с фото
        gdPhotos = (GridView) findViewById(R.id.gdPhotos);
        //Весь экран
        rlAllOtherCity = (RelativeLayout) findViewById(R.id.rlAllOtherCity);
        //Окно загрузки
        rlLoad = (RelativeLayout) findViewById(R.id.rlLoad);
        //Блоки с фильтром
        lnPhotoAll = (LinearLayout) findViewById(R.id.lnPhotoAll);
        lnPhoto24 = (LinearLayout) findViewById(R.id.lnPhoto24);
        lnPhotoWeek = (LinearLayout) findViewById(R.id.lnPhotoWeek);
        lnPeopleCity = (LinearLayout) findViewById(R.id.lnPeopleCity);
        //Заявка
        lnSetRequest = (LinearLayout) findViewById(R.id.lnSetRequest);
        //Сообщение, что фото еще нет
        lnNoInfo = (LinearLayout) findViewById(R.id.lnNoInfo);
        //Прогноз погоды
        lnWeather = (LinearLayout) findViewById(R.id.lnWeather);
        //Температура
        tvTemperature = (TextView) findViewById(R.id.tvTemperature);
        //Максимальная температура
        tvTempDay = (TextView) findViewById(R.id.tvTempDay);
        //Минимальная температура
        tvTempNight = (TextView) findViewById(R.id.tvTempNight);
        //Влажность
        tvHumidity = (TextView) findViewById(R.id.tvHumidity);
        //Скорость ветра
        tvWindSpeed = (TextView) findViewById(R.id.tvWindSpeed);
        //Иконка
        imgIconPogoda = (ImageView) findViewById(R.id.imgIconPogoda);
        //Текст на пустом экране
        tvRequestText = (TextView) findViewById(R.id.tvRequestText);
        tvRequestSubText = (TextView) findViewById(R.id.tvRequestSubText);
        tvDistance = (TextView) findViewById(R.id.tvDistance);
        tvNoInfo = (TextView) findViewById(R.id.tvNoInfo);
        //Если выбран японский язык
        Locale locale = this.getResources().getConfiguration().locale;
        // For Japanese the two empty-screen texts drop to 14sp and 10sp.
        if (locale.getLanguage().equals("ja")) {
            tvRequestText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvRequestSubText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        //Обработчики щелчков на блоках
        lnPhotoAll.setOnClickListener(this);
        lnPhoto24.setOnClickListener(this);
        lnPhotoWeek.setOnClickListener(this);
        lnPeopleCity.setOnClickListener(this);
        lnSetRequest.setOnClickListener(this);
        tvDistance.setOnClickListener(this);
        //Устанавливаем шрифт
        helper.setFonts(rlAllOtherCity, "Roboto-Light");
        //Получаем отправленные данные
        Intent intent = getIntent();
        // A missing extra yields 0, the value the next check treats as no city.
        selected_city = intent.getIntExtra("city_id", 0);
        tvLogo.setText(intent.getStringExtra("city_name"));
        //Если город не передан - закрываем экран
        if (selected_city == 0) {
            finish();
        }
        //если это не Top или Abyss
        if (selected_city != -1 && selected_city != -2) {
            //Три точки
            imgMore = (ImageView) findViewById(R.id.imgMore);
            imgMore.setOnClickListener(this);
            //Получаем широту и долготу города для показа на карте
            lat = intent.getFloatExtra("lat", 0);
            lng = intent.getFloatExtra("lng", 0);
        } else {
            // The request bar is not offered in the two special modes.
            lnSetRequest.setVisibility(View.GONE);
        }
        //TOP
        if (selected_city == -1) {
            tvNoInfo.setText(R.string.empty_top_photos);
        }
        //Abyss
        if (selected_city == -2) {
            tvNoInfo.setText(R.string.empty_abyss);
        }
        //onTouch для скрытия/отображения блоков
        gdPhotos.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw Y is relative to the screen, so it isn't skewed by the grid's own scrolling
                // or by the bars moving under the finger.
                float y_curr =  event.getRawY();
                // The params are fetched on every event and written back in place, and
                // setAnimation later reuses the same objects.
                lp_menu = (RelativeLayout.LayoutParams) lnCityMenu.getLayoutParams();
                lp_bottom = (RelativeLayout.LayoutParams) lnSetRequest.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: //Нажатие на элемент
                        y_scroll = y_curr;
                        top_menu = lp_menu.topMargin;
                        bottom_bottom = lp_bottom.bottomMargin;
                        is_move = false;
                        break;
                    case MotionEvent.ACTION_MOVE: //Перемещение пальца
                        // Positive when the finger moves up: down at 800, now 750 gives 50, so
                        // topMargin becomes top_menu-50 and the menu slides 50px up.
                        float dif_scroll = y_scroll-y_curr;
                        //Скролим верхний блок
                        lp_menu.topMargin = top_menu+(int) (dif_scroll*-1);
                        //Скролим нижний блок
                        if (((lp_bottom.bottomMargin*-1) < (height_bottom + Math.round(helper.convertDpToPixel(20)))  && lp_bottom.bottomMargin <  Math.round(helper.convertDpToPixel(20)))
                                || (lp_bottom.bottomMargin == Math.round(helper.convertDpToPixel(20)) && dif_scroll > 0)
                                || (lp_bottom.bottomMargin == (height_bottom + Math.round(helper.convertDpToPixel(20)))*-1 && dif_scroll < 0)) {
                            lp_bottom.bottomMargin = bottom_bottom + (int) (dif_scroll*-1);
                            lnSetRequest.setLayoutParams(lp_bottom);
                        } else {
                            // Out of range, the bottom bar snaps by the menu's state, open if no
                            // more than half the menu is hidden, so both bars end up agreeing.
                            if ((lp_menu.topMargin*-1) <= height_menu/2) { //открываем
                                lp_bottom.bottomMargin = Math.round(helper.convertDpToPixel(20));
                            } else { //закрываем
                                lp_bottom.bottomMargin = (height_bottom + Math.round(helper.convertDpToPixel(20)))*-1;
                            }
                            lnSetRequest.setLayoutParams(lp_bottom);
                        }
                        //Если это скролится меню
                        if (((lp_menu.topMargin*-1) < height_menu && lp_menu.topMargin < 0)
                                || (lp_menu.topMargin == 0 && dif_scroll > 0)
                                || (lp_menu.topMargin == height_menu*-1 && dif_scroll < 0)) {
                            lnCityMenu.setLayoutParams(lp_menu);
                            is_move = true;
                        } else {
                            // Past an end, the menu snaps open or shut. With height_menu 200 and
                            // topMargin -90, 90 <= 100, so it snaps back to 0.
                            if ((lp_menu.topMargin*-1) <= height_menu/2) { //открываем
                                lp_menu.topMargin = 0;
                            } else { //закрываем
                                lp_menu.topMargin = height_menu*-1;
                            }
                            lnCityMenu.setLayoutParams(lp_menu);
                            // Returning false here hands the move to the GridView, so the photos
                            // scroll once the menu is pinned at an end.
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_UP: //Отпустили палец
                    case MotionEvent.ACTION_CANCEL: //сбросили событие
                        //Закрываем меню только, если смахнули на достаточное расстояние
                        if ((lp_menu.topMargin *-1) <= height_menu/2) { //открываем
                            setAnimation(false);
                            swPhotos.setEnabled(true);
                        } else { //закрываем
                            setAnimation(true);
                            swPhotos.setEnabled(false);
                        }
                        // Movement under 10px counts as a tap, and returning false lets the item
                        // click reach onItemClick.
                        if (Math.abs((y_scroll-y_curr)) < 10) { //если пользователь просто нажал, а не скроллил - разрешаем onClick
                            return false;
                        }
                        break;
                    default:
                        // Other actions are left to the grid untouched.
                        return false;
                }
                // is_move stays true for the rest of a gesture once the menu has moved, so later
                // events of that gesture are consumed.
                return is_move;
            }
        });
        //Подключаем универсальный загрузчик изображений на ленту
        ImageLoader imageLoader = ImageLoader.getInstance();
        //Обработчик нажатия на фото
        gdPhotos.setOnItemClickListener(this);
        //Подгружаем фото, когда дошли до конца списка
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
            //Вызывается при бесконечном скроллинге
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (visibleItemCount > 0) {
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    // The next page is asked for when the last loaded item is on screen: first 24
                    // plus 6 visible equals a total of 30. The total is also checked against the
                    // previous trigger, and it is recorded only if getPhotos returns true, so the
                    // same end doesn't fire twice.
                    if ((lastInScreen == totalItemCount) && (totalItemCount != TaskGetPhotos.getPreviousTotal()) && TaskGetPhotos.getPhotos()) {
                        TaskGetPhotos.setPreviousTotal(totalItemCount);
                    }
                }
            }
        });
        gdPhotos.setOnScrollListener(listener);
        //Класс для получения фото
        TaskGetPhotos = new TaskGetPhotos(this) {
            //До загрузки
            @Override
            public void preGet() {
                // setAnimationLoad is called with false before a load and true after it, on the
                // same loading view.
                helper.setAnimationLoad(false, rlLoad);
            }
            //После загрузки
            @Override
            public void postGet() {
                // The adapter holds the task's own list, so this call is what makes newly fetched
                // rows appear.
                PhotosAdapter.notifyDataSetChanged(); //Обновляем список
                helper.setAnimationLoad(true, rlLoad);
                //Если нет никакой информации по фотографиям
                if (PhotosAdapter.getCount() == 0) {
                    lnNoInfo.setVisibility(View.VISIBLE);
                    //Окружающие места
                    if (TaskGetPhotos.getLocation().equals("city_all") && TaskGetPhotos.getCountOther() > 0) {
                        tvDistance.setVisibility(View.VISIBLE);
                    } else {
                        tvDistance.setVisibility(View.GONE);
                    }
                } else {
                    lnNoInfo.setVisibility(View.GONE);
                    tvDistance.setVisibility(View.GONE);
                }
                //Убираем кружок
                swPhotos.setRefreshing(false);
            }
        };
        //После рендеринга получаем высоту блоков меню и высоту нижнего блока
        lnCityMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                height_menu = lnCityMenu.getHeight();
                height_bottom = lnSetRequest.getHeight();
                lnCityMenu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        //Создаем адаптер
        PhotosAdapter = new AdapterPhotos(this, TaskGetPhotos.data_photos);
        //Прикрепляем адаптер к списку
        gdPhotos.setAdapter(PhotosAdapter);
        //Получаем список фотографий
        TaskGetPhotos.setRequestId(selected_city);
        get_photos("city_all", true);
        //Если есть интернет, обновляем информацию о погоде
        if (request.isNetworkAvailable()){
            // Weather is fetched once per screen creation, and only when a network is available;
            // it is not refreshed by pull-to-refresh.
            HelperHTTP.get(this, "/get_weather_to_id_city/?city_id="+selected_city, null, new JsonHttpResponseHandler() {

                @Override
                public void onRetry(int retryNo) {
                    // A toast is shown on every retry the HTTP client makes.
                    Toast.makeText(getBaseContext(), R.string.no_internet_retry, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) { }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseData) {
                    try {
                        if (responseData.getString("status").equals("OK")){
                            responseData = responseData.getJSONObject("result");
                            int temperature = responseData.getInt("temperature");
                            int temp_day = responseData.getInt("temp_day");
                            int temp_night = responseData.getInt("temp_night");
                            int humidity = responseData.getInt("humidity");
                            int wind_speed = responseData.getInt("wind_speed");
                            String wind_text = responseData.getString("wind_text");
                            String wind_speed_text = getResources().getString(R.string.wind_speed);
                            String weather = responseData.getString("weather");
                            /*
                                Устанавливаем погоду
                            */
                            String temperature_measure = options.getString("temperature_measure", "C");
                            //Переводим градусы по умолчанию в Фаренгейты
                            if (temperature_measure.equals("F")) {
                                // Integer math truncates toward zero: 21C gives 189/5 = 37, plus
                                // 32 is 69 (exactly 69.8). For -3C, -27/5 gives -5, plus 32 is 27
                                // (exactly 26.6).
                                temperature = temperature * 9 / 5 + 32;
                                temp_day = temp_day * 9 / 5 + 32;
                                temp_night = temp_night * 9 / 5 + 32;
                            }
                            // Server coordinates replace the ones from the intent, so the map menu
                            // uses the newer values.
                            lat = (float) responseData.getDouble("lat");
                            lng = (float) responseData.getDouble("lng");
                            imgMore.setVisibility(View.VISIBLE); //Делаем видимыми три точки
                            // Each value gets the degree sign plus C or F, following the
                            // preference read above.
                            tvTempDay.setText(temp_day + "\u00B0" + (temperature_measure.equals("F") ? "F" : "C"));
                            tvTempNight.setText(temp_night + "\u00B0" + (temperature_measure.equals("F") ? "F" : "C"));
                            tvTemperature.setText(temperature + "\u00B0" + (temperature_measure.equals("F") ? "F" : "C"));
                            tvHumidity.setText(humidity + "%");
                            // The wind direction text and its comma are added only when non-empty,
                            // followed by the speed and the wind_speed string resource.
                            tvWindSpeed.setText((wind_text.equals("") ? "" : wind_text+ ", ") + wind_speed + " " + wind_speed_text);
                            if (!weather.equals("")) {
                                // The icon drawable is looked up by a name built from the weather
                                // code; no icon is set for an empty code.
                                imgIconPogoda.setImageResource(getResources().getIdentifier("other_city_icon_weather_"+weather, "drawable", getPackageName()));
                            }
                            //Отображаем погоду
                            lp_weather = (RelativeLayout.LayoutParams) lnWeather.getLayoutParams();
                            ValueAnimator animator = ValueAnimator.ofInt(lp_weather.topMargin, 0);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    lp_weather.topMargin = (Integer) valueAnimator.getAnimatedValue();
                                    lnWeather.requestLayout();
                                }
                            });
                            animator.setDuration(300);
                            animator.start();
                        }
                    } catch (JSONException e) { }
                }
            });
        } else {
            //Если интернета нет
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
        }
        //Обработчик pull for refresh
        swPhotos = (SwipeRefreshLayout) findViewById(R.id.swPhotos);
        swPhotos.setColorSchemeResources(R.color.blue, R.color.blue_light, R.color.blue_light2);
        swPhotos.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                get_photos(TaskGetPhotos.getLocation(), true);
            }
        });
    }

    /**
     * show=true hides the bars (menu to -height_menu, bottom bar to -height_bottom); false opens
     * them (menu to 0, bottom bar to 20dp). It relies on lp_menu and lp_bottom having been set by
     * the touch listener, and both 300ms animations run at the same time.
     */
    public void setAnimation(boolean show) {
        ValueAnimator animator = ValueAnimator.ofInt(lp_menu.topMargin, show ? height_menu*-1 : 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp_menu.topMargin = (Integer) valueAnimator.getAnimatedValue();
                lnCityMenu.requestLayout();
            }
        });
        animator.setDuration(300);
        animator.start();
        ValueAnimator animator_bottom = ValueAnimator.ofInt(lp_bottom.bottomMargin, show ? height_bottom*-1 : Math.round(helper.convertDpToPixel(20)));
        animator_bottom.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp_bottom.bottomMargin = (Integer) valueAnimator.getAnimatedValue();
                lnSetRequest.requestLayout();
            }
        });
        animator_bottom.setDuration(300);
        animator_bottom.start();
    }

    //Получить фотографии текущего места
    public void get_photos(final String location, boolean reset) {
        // The distance filter highlights the same tab as city_all; the three tabs are updated
        // before the request starts.
        lnPhotoAll.setActivated(location.equals("city_all") || location.equals("distance"));
        lnPhoto24.setActivated(location.equals("city_24"));
        lnPhotoWeek.setActivated(location.equals("city_week"));
        //Получаем
        TaskGetPhotos.setLocation(location);
        TaskGetPhotos.reset(reset);
        TaskGetPhotos.getPhotos();
    }

    //Нажатие на фото
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's shared list, and the id is read from that row's map as a
        // String.
        String photo_id = (String) PhotosAdapter.data_photos.get(position).get("id");
        Intent intent = new Intent(this, PhotoInfo.class);
        intent.putExtra("photo_id", photo_id);
        // The photo screen gets the task's current request id, radius and location along with the
        // photo id.
        intent.putExtra("request_id", TaskGetPhotos.getRequestId());
        intent.putExtra("radius", TaskGetPhotos.getRadius());
        intent.putExtra("location", TaskGetPhotos.getLocation());
        startActivity(intent);
    }

    //Клики
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lnPhotoAll: //Все фото
                get_photos("city_all", true);
                break;
            case R.id.lnPhoto24: //Сегодняшние фото
                get_photos("city_24", true);
                break;
            case R.id.lnPhotoWeek: //Недельные фото
                get_photos("city_week", true);
                break;
            case R.id.lnPeopleCity: //Люди города
                Intent intent = new Intent(this, Requests.class);
                intent.putExtra("location", "city");
                // The city id is sent as a String here, made by concatenation.
                intent.putExtra("request_id", "" + selected_city);
                startActivity(intent);
                break;
            case R.id.lnSetRequest: //Заявка на получении фото
                if (request.isNetworkAvailable()) {
                    // onPreExecute shows the blocking dialog on the UI thread, doInBackground
                    // makes the server call off it, and onPostExecute parses the reply and hides
                    // the dialog.
                    AsyncTask<Void, Void, String> task =  new AsyncTask<Void, Void, String>() { //Выполняем запрос к серверу
                        @Override
                        protected String doInBackground(Void... params) {
                            String user_login = options.getString("user_login", "");
                            String user_password = options.getString("user_password", "");
                            // Login and password are read from preferences, defaulting to empty
                            // strings, and are URL-encoded before going into the query.
                            String url = "/set_request/?user_login="+HelperRequest.encode(user_login)+"&user_password="+HelperRequest.encode(user_password)+"&city_id="+selected_city;
                            return request.infoGet(url);
                        }

                        @Override
                        protected void onPostExecute(String content) {
                            try {
                                JSONObject data = new JSONObject(content);
                                String status = data.getString("status");
                                if (status.equals("OK")) {
                                    helper.showToast(R.string.request_success);
                                } else if (status.equals("ERROR")) {
                                    int error_num = data.getInt("error_num");
                                    // Only error codes 10 and 31 have messages; any other error
                                    // number shows no toast.
                                    switch (error_num) {
                                        case 10:
                                            helper.showToast(R.string.request_no_auth);
                                            break;
                                        case 31:
                                            helper.showToast(R.string.request_30_min);
                                            break;
                                    }
                                } else {
                                    helper.showToast(R.string.errors_common_error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                helper.showToast(R.string.no_internet);
                            }
                            // The dialog is hidden after every outcome, because the catch block
                            // doesn't return early.
                            dialog.hide();
                        }

                        @Override
                        protected void onPreExecute() {
                            dialog.setMessage(getResources().getString(R.string.send_request_message));
                            dialog.show();
                        }
                    };
                    task.execute();
                } else { //Если интернета у нас нет
                    helper.showToast(R.string.no_internet);
                }
                break;
            case R.id.tvDistance: //Окружающие места
                get_photos("distance", true);
                break;
            case R.id.imgCart: //Открываем магазин
                Intent shop_intent = new Intent(this, Shop.class);
                startActivity(shop_intent);
                break;
            case R.id.imgArrow:
                // The back arrow closes this screen and returns to the one below it.
                finish();
                break;
            case R.id.imgNoAuth: //Авторизация
                Intent auth_intent = new Intent(this, UserAuthorization.class);
                startActivity(auth_intent);
                break;
            case R.id.imgHome:
                Intent mainIntent = new Intent(this, MainActivity.class);
                startActivity(mainIntent);
                break;
            case R.id.imgMore: //Открываем меню
                // The popup is anchored to the three-dots view that was tapped, and its picks
                // arrive in onMenuItemClick.
                PopupMenu popup = new PopupMenu(this, v);
                popup.setOnMenuItemClickListener(this);
                popup.inflate(R.menu.other_city);
                popup.show();
                break;
        }
    }

    //Клики на меню
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuMap: //Показываем на карте
                Intent map_intent = new Intent(this, MapCity.class);
                // Coordinates are floats, taken from the intent or the weather response, and 0
                // when neither supplied them.
                map_intent.putExtra("lat", lat);
                map_intent.putExtra("lng", lng);
                startActivity(map_intent);
                return true;
            default:
                // Returning false leaves any other item unhandled here.
                return false;
        }
    }


}
