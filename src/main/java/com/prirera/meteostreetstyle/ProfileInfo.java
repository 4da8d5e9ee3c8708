/*
 * Shows a user's profile: a header block with login, name, level, counts, city, country and avatar
 * above a grid of that user's photos. TaskGetProfile fills the header in its postGet.
 * TaskGetPhotos loads photos into data_photos, which the grid adapter is built on. Photos reload
 * from the first page on every resume and on swipe-to-refresh, and the next page is requested when
 * the grid is scrolled to its end. Dragging on the grid slides the header up through a negative
 * top margin and snaps it fully hidden or fully shown; swipe-to-refresh is enabled only while it
 * is shown. Clicks switch between one and two columns or open the city, likes, shop, home or photo
 * screens.
 */
package com.prirera.meteostreetstyle;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

// Профиль пользователя
public class ProfileInfo extends AdFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

  // обновление свайпом
  SwipeRefreshLayout swPhotos;

  // AdapterView
  AdapterPhotos PhotosAdapter;
  GridView gdPhotos;
  Thread myThread;

  // задачи
  TaskGetPhotos TaskGetPhotos;
  /**
   * These fields share their type names, and in expressions a field name wins over a type name, so
   * TaskGetPhotos.getPhotos() in this class calls the instance.
   */
  TaskGetProfile TaskGetProfile;

  // ссылка интернет запросов
  HelperRequest request;

  // ссылка на полезные функции
  Helper helper;

  // Разметка UI
  LinearLayout lnInfo, lnOnePhoto, lnTwoPhoto;
  LinearLayout lnLikes;
  RelativeLayout lnAllProfile, rlInfo, rlLoad;
  TextView tvLogin, tvCountPhotos, tvCountLikes, tvName, tvLevel, tvCity, tvCountry, title;
  ImageView imgArrow, imgProfile;

  // Параметры UI
  RelativeLayout.LayoutParams lp_info;
  /**
   * This is the measured height of lnInfo, which is how far the header slides up. It stays 0 until
   * the first layout pass.
   */
  int height_info = 0;
  /**
   * These hold the header's top margin and the raw finger Y at ACTION_DOWN; later moves are
   * measured from them.
   */
  int top_info = 0;
  float y_scroll = 0;
  boolean is_move = false;

  // информация о клиенте
  SharedPreferences options;
  /**
   * This is the profile shown, taken from the "user_id" extra; it is 0 when the extra is absent.
   */
  int user_id = 0;
  /**
   * city_id stays 0 until the profile loads, and a click on the city is ignored while it is 0.
   */
  int city_id = 0;
  String city_name = "";

  /*********************************************************************************
   *  Создание профиля (определение элементов управления, параметров и т.д.)
   ********************************************************************************/
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.profile_info);

    // This policy only logs disk and network access on the main thread; it does not crash.
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
        .detectNetwork().penaltyLog().build();
    StrictMode.setThreadPolicy(policy);

    // интернет помощник
    request = new HelperRequest(this);

    // полезности
    helper = new Helper(this);

    // пользовательские опции
    options = PreferenceManager.getDefaultSharedPreferences(this);

    // настройка заколовка ActionBar и его элементы
    ActionBar bar = getActionBar();
    bar.setCustomView(R.layout.title_bar);
    bar.setDisplayShowCustomEnabled(true);
    bar.setDisplayShowHomeEnabled(false);
    bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

    // элементы управления
    lnAllProfile = (RelativeLayout) findViewById(R.id.lnAllProfile);
    rlLoad = (RelativeLayout) findViewById(R.id.rlLoad);
    tvLogin = (TextView) findViewById(R.id.tvLogin);
    tvName = (TextView) findViewById(R.id.tvName);
    lnLikes = (LinearLayout) findViewById(R.id.lnLikes);
    tvLevel = (TextView) findViewById(R.id.tvLevel);
    tvCountPhotos = (TextView) findViewById(R.id.tvCountPhotos);
    tvCountLikes = (TextView) findViewById(R.id.tvCountLikes);
    tvCity = (TextView) findViewById(R.id.tvCity);
    tvCountry = (TextView) findViewById(R.id.tvCountry);
    imgProfile = (ImageView) findViewById(R.id.imgProfile);
    lnOnePhoto = (LinearLayout) findViewById(R.id.lnOnePhoto);
    lnTwoPhoto = (LinearLayout) findViewById(R.id.lnTwoPhoto);
    lnInfo = (LinearLayout) findViewById(R.id.lnInfo);
    rlInfo = (RelativeLayout) findViewById(R.id.rlInfo);

    Intent intent = getIntent();
    user_id = intent.getIntExtra("user_id", 0);

    // кликабельность объектов
    lnOnePhoto.setOnClickListener(this);
    lnTwoPhoto.setOnClickListener(this);
    lnLikes.setOnClickListener(this);
    tvCity.setOnClickListener(this);

    // иконка на стрелку и "Назад"
    imgArrow = (ImageView) findViewById(R.id.imgArrow);
    imgArrow.setOnClickListener(this);

    // иконка домой
    ImageView imgHome = (ImageView) findViewById(R.id.imgHome);
    imgHome.setOnClickListener(this);

    // иконка в корзину
    ImageView imgCart = (ImageView) findViewById(R.id.imgCart);
    imgCart.setVisibility(View.VISIBLE);
    imgCart.setOnClickListener(this);

    // Сетка фотографий пользователя
    gdPhotos = (GridView) findViewById(R.id.gdPhotos);
    gdPhotos.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean res = false;
            float fingerY = motionEvent.getRawY();
            // The params are re-read on every event. setAnimation later reuses this same lp_info,
            // which is set here before any ACTION_UP can call it.
            lp_info = (RelativeLayout.LayoutParams) rlInfo.getLayoutParams();
            float dY;

            switch (motionEvent.getAction()) {
              case MotionEvent.ACTION_DOWN: {
                y_scroll = fingerY;
                top_info = lp_info.topMargin;
                is_move = false;
                break;
              }
              case MotionEvent.ACTION_UP:
              case MotionEvent.ACTION_CANCEL: {
                // The header snaps to the nearer end. With height_info 200, a margin of -90 (90 <=
                // 100) returns to 0 and enables refresh, while -120 hides it at -200 and disables
                // refresh so pulling down scrolls the grid. res = is_move consumes the release
                // only after a drag, so a plain tap still reaches onItemClick.
                if ((lp_info.topMargin * -1) <= (height_info / 2)) {
                  setAnimation(false);
                  swPhotos.setEnabled(true);
                } else {
                  setAnimation(true);
                  swPhotos.setEnabled(false);
                }
                res = is_move;
                break;
              }
              case MotionEvent.ACTION_MOVE: {
                // Moving the finger up makes dY positive, which pushes the margin down. For
                // example, top_info 0 with the finger going from 500 to 450 gives dY 50 and margin
                // -50.
                dY = y_scroll - fingerY;
                lp_info.topMargin = top_info + ((int) dY * -1);
                // A margin inside the range is applied and the event consumed. Otherwise the
                // margin is clamped to the nearer end, for example -230 with height 200 becomes
                // -200. res stays false then, so the grid scrolls itself. While height_info is 0,
                // the clamp keeps the margin at 0.
                if (((lp_info.topMargin * -1) < height_info && lp_info.topMargin < 0)
                    || (lp_info.topMargin == 0 && dY > 0)
                    || (lp_info.topMargin == (height_info * -1) && dY < 0)) {
                  rlInfo.setLayoutParams(lp_info);
                  is_move = true;
                  res = true;
                } else {
                  if ((lp_info.topMargin * -1) <= (height_info / 2)) {
                    lp_info.topMargin = 0;
                  } else {
                    lp_info.topMargin = height_info * -1;
                  }
                  rlInfo.setLayoutParams(lp_info);
                }
                break;
              }
            }
            return res;
          }
        });

    ImageLoader imageLoader = ImageLoader.getInstance();

    gdPhotos.setOnItemClickListener(this);

    // Image loading keeps running during a normal scroll and pauses only during a fling.
    PauseOnScrollListener listener =
        new PauseOnScrollListener(
            imageLoader,
            false,
            true,
            new AbsListView.OnScrollListener() {
              @Override
              public void onScrollStateChanged(AbsListView absListView, int i) {
              }

              // догружаем фотографии при прокрутке до конца списка
              @Override
              public void onScroll(
                  AbsListView absListView,
                  int firstVisibleItem,
                  int visibleItemCount,
                  int totalItemCount) {
                // A page is requested when the last item is visible and the total differs from the
                // recorded one. For example, 14 + 6 visible of 20 with a recorded total of 0
                // triggers a request. The total is recorded only when getPhotos returns true, so a
                // false result is retried on the next scroll event.
                if (visibleItemCount > 0
                    && (firstVisibleItem + visibleItemCount == totalItemCount)
                    && totalItemCount != TaskGetPhotos.getPreviousTotal()) {
                  if (TaskGetPhotos.getPhotos()) {
                    TaskGetPhotos.setPreviousTotal(totalItemCount);
                  }
                }
              }
            });

    gdPhotos.setOnScrollListener(listener);

    TaskGetProfile =
        new TaskGetProfile(this) {
          // пост функция которая вызывается при загрузке профиля
          public void postGet() {
            tvLogin.setText(getProperty("login", ""));
            tvName.setText(getProperty("name", "---"));
            tvLevel.setText("lvl " + getProperty("level", "0"));
            tvCountPhotos.setText(
                getProperty("count_photos", "0") + " " + ProfileInfo.this.getResources().getString(R.string.photo));
            tvCountLikes.setText(getProperty("count_likes", "0"));
            SpannableString content = new SpannableString(getProperty("city_name", ""));
            // The whole city name is underlined; a click on it opens OtherCity.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            tvCity.setText(content);
            tvCountry.setText(getProperty("country_name", ""));
            // A missing city_id becomes 0, so the city click is ignored; a value that is not an
            // integer makes parseInt throw.
            city_id = Integer.parseInt(getProperty("city_id", "0"));
            city_name = getProperty("city_name", "");

            // фото профиля
            Bitmap bm_photo = getPhotoProfile();
            if (bm_photo != null) {
              imgProfile.setImageBitmap(bm_photo);
            } else {
              imgProfile.setImageResource(R.drawable.profile);
            }
          }
        };

    // задача запроса фотографий
    TaskGetPhotos =
        new TaskGetPhotos(this) {
          // The loading indicator in rlLoad is started before the request. postGet stops it,
          // refreshes the adapter over data_photos and ends the swipe spinner.
          public void preGet() {
            helper.setAnimationLoad(false, rlLoad);
          }

          public void postGet() {
            PhotosAdapter.notifyDataSetChanged();
            helper.setAnimationLoad(true, rlLoad);
            swPhotos.setRefreshing(false);
          }
        };

    // Нам нужно получить размер у lnInfo, но после отрисовки
    lnInfo
        .getViewTreeObserver()
        .addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                // lnInfo is measured once after its first layout and the listener is removed, so
                // height_info is not updated on later layouts.
                height_info = lnInfo.getHeight();
                lnInfo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
              }
            });

    /* ************************************************
     * Адаптер фотографий пользователя
     ************************************************ */
    PhotosAdapter = new AdapterPhotos(this, TaskGetPhotos.data_photos);
    // качество картинки для двух колонок
    PhotosAdapter.setQualityImage(1);
    gdPhotos.setAdapter(PhotosAdapter);

    helper.setFonts(lnAllProfile, "Roboto-Light");

    // Only the profile is requested here; the photos are loaded by onResume, which follows
    // onCreate.
    get_profile(user_id);

    // фон профиля
    BitmapFactory.Options options = new BitmapFactory.Options();
    // The background is decoded subsampled to use less memory. From here to the end of onCreate,
    // the local options hides the preferences field.
    options.inSampleSize = 3;
    ImageView imgBg = (ImageView) findViewById(R.id.imgBg);
    imgBg.setImageBitmap(
        BitmapFactory.decodeResource(
            getResources(),
            getResources().getIdentifier("bg_profile", "drawable", getPackageName()),
            options));

    // по умолчанию показывать две колонки
    lnTwoPhoto.setActivated(true);

    // обновление фотографий профиля свайпом вниз
    swPhotos = (SwipeRefreshLayout) findViewById(R.id.swPhotos);
    swPhotos.setColorSchemeResources(R.color.blue, R.color.blue_light, R.color.blue_light2);
    swPhotos.setOnRefreshListener(
        new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
            // A refresh reloads from the start for the task's current request id, not for user_id.
            get_photos(TaskGetPhotos.getRequestId(), true);
          }
        });
  }

  /*********************************************************************************
   *  При открытии профиля загружаемся с нуля
   ********************************************************************************/
  @Override
  public void onResume() {
    super.onResume();
    // Each time the screen is shown, paging is reset and the first page is loaded for user_id.
    get_photos(user_id, true);
  }

  /*********************************************************************************
   *  Настройки анимации
   ********************************************************************************/
  public void setAnimation(boolean is_toUp) {
    // сдвигаем блок информации вверх (скрываем) или возвращаем на место
    ValueAnimator mAnimator =
        ValueAnimator.ofInt(lp_info.topMargin, is_toUp ? (height_info * -1) : 0);
    mAnimator.addUpdateListener(
        new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator valueAnimator) {
            lp_info.topMargin = (Integer) valueAnimator.getAnimatedValue();
            rlInfo.requestLayout();
          }
        });
    mAnimator.setDuration(300);
    mAnimator.start();
  }

  /*********************************************************************************
   *  Нажатие на элемент
   ********************************************************************************/
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tvCity:
        {
          if (city_id != 0) {
            Intent intent = new Intent(getBaseContext(), OtherCity.class);
            intent.putExtra("city_name", city_name);
            intent.putExtra("city_id", city_id);
            startActivity(intent);
          }
          break;
        }
      case R.id.lnLikes:
        {
          // The likes list opens only for the signed-in user's own profile, matching the stored
          // user_id; the id is passed as a string.
          if (options.getInt("user_id", 0) == user_id) {
            Intent intent = new Intent(this, Requests.class);
            intent.putExtra("location", "mylike");
            intent.putExtra("request_id", "" + user_id);
            startActivity(intent);
          }
          break;
        }
      case R.id.lnOnePhoto:
        {
          // A single column shows larger cells, so the higher quality 3 is used.
          PhotosAdapter.setQualityImage(3);
          gdPhotos.setNumColumns(1);
          lnOnePhoto.setActivated(true);
          lnTwoPhoto.setActivated(false);
          break;
        }
      case R.id.lnTwoPhoto:
        {
          PhotosAdapter.setQualityImage(1);
          gdPhotos.setNumColumns(2);
          lnOnePhoto.setActivated(false);
          lnTwoPhoto.setActivated(true);
          break;
        }
      case R.id.imgCart:
        {
          Intent intent = new Intent(this, Shop.class);
          startActivity(intent);
          break;
        }
      case R.id.imgArrow:
        {
          finish();
          break;
        }
      case R.id.imgHome:
        {
          Intent intent = new Intent(this, MainActivity.class);
          startActivity(intent);
          break;
        }
    }
  }

  /*********************************************************************************
   *  Обработка нажатия на фотографию
   ********************************************************************************/
  @Override
  public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
    // The photo id is read from the adapter's data at the tapped position. The task's current
    // request id and location are passed along with it.
    String photo_id = (String) PhotosAdapter.data_photos.get(position).get("id");
    Intent intent = new Intent(this, PhotoInfo.class);
    intent.putExtra("photo_id", photo_id);
    intent.putExtra("request_id", TaskGetPhotos.getRequestId());
    intent.putExtra("location", TaskGetPhotos.getLocation());
    startActivity(intent);
  }

  /*********************************************************************************
   *  Обновить профиль клиента
   ********************************************************************************/
  public void get_profile(int user_id) {
    TaskGetProfile.getProfile(user_id);
  }

  /*********************************************************************************
   *  Получить фотографии пользователя
   ********************************************************************************/
  public void get_photos(int user_id, boolean is_reset) {
    // Request id and location are set, and reset(is_reset) is applied, all before getPhotos, so
    // the request uses the new id and the "user" location.
    TaskGetPhotos.setRequestId(user_id);
    TaskGetPhotos.setLocation("user");
    TaskGetPhotos.reset(is_reset);
    TaskGetPhotos.getPhotos();
  }
}
