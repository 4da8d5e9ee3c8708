/*
 * Shows a camera form fragment as the main content and a skin picker fragment in a sliding menu
 * that opens from the right. The activity passes calls between the two: getSkins hands a chosen
 * theme to the form, and getThemeSkins asks the picker for its theme. The volume keys take a shot
 * while the form holds no full photo. The menu key, the back key and the title-bar icons open or
 * close the menu or finish the activity. The opened and closed callbacks swap the two skin icons
 * so that only one of them is visible.
 */
package com.prirera.meteostreetstyle;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import org.json.JSONObject;

public class PhotoActivity extends SlidingFragmentActivity implements  View.OnClickListener,
                                                                        SlidingMenu.OnOpenedListener,
                                                                        SlidingMenu.OnClosedListener

{

    SlidingMenu menu;
    ImageView imgSkins, imgSkinsClose;
    SharedPreferences options;
    boolean isMain = true;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        // Cоздание отслеживаемого окружения для приложения
        MSS application = (MSS) getApplication();
        application.getTracker(MSS.TrackerName.APP_TRACKER);

        // помощник для решения разных целей приложения
        Helper helper = new Helper(this);

        setContentView(R.layout.content_frame);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, new PhotoForm())
                .commit();

        // настройка и создания сайт-бара
        setBehindContentView(R.layout.menu_frame);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.menu_frame, new SlideSkins())
                .commit();
        // The menu slides in from the right, can be dragged open only from the screen edge, and
        // leaves 50dp of content showing, converted to pixels by the helper.
        menu = getSlidingMenu();
        menu.setMode(SlidingMenu.RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setShadowWidth(15);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffset(helper.DPToPixel(50));
        menu.setFadeDegree(0.35f);
        menu.setOnOpenedListener(this);
        menu.setOnClosedListener(this);

        // настройка заколовкаActionBar и его элементы
        ActionBar bar = getActionBar();
        bar.setCustomView(R.layout.title_bar_white);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // иконка на стрелку
        ImageView imgArrow = (ImageView) findViewById(R.id.imgArrow);

        // иконка на выбор темы
        imgSkins = (ImageView) findViewById(R.id.imgSkins);
        imgSkins.setVisibility(View.VISIBLE);

        // иконка на закрытие меню темы
        imgSkinsClose = (ImageView) findViewById(R.id.imgSkinsClose);

        // иконка домой
        ImageView imgHome = (ImageView) findViewById(R.id.imgHome);
        imgHome.setVisibility(View.INVISIBLE);

        // получаем пользовательские опции приложения
        options = PreferenceManager.getDefaultSharedPreferences(this);

        // устанавливаем слушателей
        imgArrow.setOnClickListener(this);
        imgSkins.setOnClickListener(this);
        imgSkinsClose.setOnClickListener(this);
    }

    /**
     * This relies on the content frame holding the PhotoForm that onCreate placed there; any other
     * fragment there would make the cast throw.
     */
    public void getSkins(JSONObject theme, int id_theme) {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((PhotoForm) content).getSkins(theme, id_theme);
    }

    /**
     * This has the same precondition as getSkins, but for the SlideSkins fragment that onCreate
     * places in the menu frame.
     */
    public void getThemeSkins() {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        ((SlideSkins) content).getTheme();
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    /**
     * It is left empty so the default back handling never runs; onKeyUp handles the back key
     * instead, closing the menu first or finishing.
     */
    @Override
    public void onBackPressed()
    {

    }


    /**
     * Volume up fires on release and volume down on press. Either one takes a shot only while
     * PhotoForm has no full photo, and then returns true to consume the key. Both volume keys
     * return without calling super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean result = false;
        int action, keycode;
        action = event.getAction();
        keycode = event.getKeyCode();
        switch (keycode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_UP)
                {
                    Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    // A non-null bm_fullphoto means a full photo is already held, so the key does
                    // nothing and result stays false.
                    if (((PhotoForm) content).bm_fullphoto == null) {
                        ((PhotoForm) content).shotCamera();
                        result = true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN)
                {
                    Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (((PhotoForm) content).bm_fullphoto == null) {
                        ((PhotoForm) content).shotCamera();
                        result = true;
                    }
                }
                break;
            // Every other key goes to the superclass, which is how the menu and back keys still
            // reach onKeyUp.
            default:return super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean result = true;
        // The menu key only toggles the menu and returns true without calling super.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            menu.toggle();
        }
        else
        {
            if (keyCode == KeyEvent.KEYCODE_BACK) {

                // While the menu is open, back just closes it and returns true, so the activity
                // stays.
                if (menu.isMenuShowing()) {
                    menu.toggle();
                    return result;
                }
                // The activity finishes, and the key is then still passed on to super.onKeyUp.
                this.finish();
            }
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.imgArrow:  this.finish(); break;
            case R.id.imgSkins:
            // Both icons toggle the menu; their visibility is then swapped by onOpened and
            // onClosed.
            case R.id.imgSkinsClose: menu.toggle(); break;
        }
    }

    @Override
    public void onClosed() {
        // After the menu closes, the open icon shows again and the close icon is hidden.
        imgSkins.setVisibility(View.VISIBLE);
        imgSkinsClose.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onOpened() {
        imgSkins.setVisibility(View.INVISIBLE);
        imgSkinsClose.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // сообщаем аналитике о запуске активности
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // сообщаем аналитике об остановке активности
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
