/*
 * Shows a map centred on a start position, loads city markers for the visible area, and opens the
 * OtherCity screen for a tapped marker or a chosen search suggestion. onCreate takes the start
 * position from the intent, or from saved preferences when none was passed, and then asks for the
 * map asynchronously. onMapReady places the camera and creates the marker task. Each camera change
 * sets the task's capital or global mode by zoom, clears the markers when a zoom threshold is
 * crossed, and requests markers again. The autocomplete filter calls get_cityes, which stores the
 * server's result array in result_city; getItemValue later reads that array when a suggestion is
 * clicked.
 */
package com.prirera.meteostreetstyle;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapCity extends AdFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener,GoogleMap.OnCameraChangeListener,GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    Helper helper;
    HelperRequest request;
    LinearLayout lnLoad;
    LinearLayout lnEdit;
    ProgressDialog dialog;
    GoogleMap map;
    SupportMapFragment mapFragment;
    /**
     * Marker loader, created in setUpMap after the camera listener is registered; getCityMap and
     * onCameraChange use it.
     */
    TaskGetMarkers TaskGetMarkers;
    /**
     * zoom_prev holds the zoom seen at the previous camera change and starts at 5; onCameraChange
     * compares it with the new zoom to detect threshold crossings.
     */
    float current_lat, current_lng,zoom_prev=-1;
    SmoothProgressBar pgLoad;
    SharedPreferences options;
    ImageView imgArrow, imgHome, imgDelete;
    /**
     * Zoom thresholds: zoom at or below 7 selects capital mode, above 7 up to 9 selects global
     * mode, and above 9 selects neither.
     */
    int step_reload_capital = 7,step_reload_global = 9;
    AutoCompleteTextView aetCity;
    ArrayAdapter<String> adapter;
    /**
     * Suggestions from the last get_cityes call. getItemValue indexes it by dropdown position, so
     * a position only matches while this array belongs to the list on screen.
     */
    JSONArray result_city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_city);
        request = new HelperRequest(this);
        helper = new Helper(this);
        options = PreferenceManager.getDefaultSharedPreferences(this);
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setTitle("");
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.title_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        imgArrow =(ImageView) findViewById(R.id.imgArrow);
        imgArrow.setOnClickListener(this);
        imgHome =(ImageView) findViewById(R.id.imgHome);
        imgHome.setOnClickListener(this);
        ImageView imgCart =(ImageView) findViewById(R.id.imgCart);
        imgCart.setVisibility(View.VISIBLE);
        imgCart.setOnClickListener(this);
        imgDelete =(ImageView) findViewById(R.id.imgDelete);
        imgDelete.setOnClickListener(this);
        lnLoad =(LinearLayout) findViewById(R.id.lnLoad);
        lnEdit = (LinearLayout)findViewById(R.id.lnEdit);
        pgLoad = (SmoothProgressBar) findViewById(R.id.pgLoad);
        aetCity = (AutoCompleteTextView) findViewById(R.id.aetCity);
        // The adapter's filter fetches suggestions from the server for each typed text, off the UI
        // thread.
        aetCity.setAdapter(new PlacesAutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line)); // Connect the autocomplete adapter with the view
        aetCity.setOnItemClickListener(this);
        Intent intent =  getIntent();
        current_lat = intent.getFloatExtra("lat", 0);
        current_lng = intent.getFloatExtra("lng", 0);
        zoom_prev = 5;
        // A latitude of 0 counts as no position passed, so the saved lat/lng are used instead,
        // with 0,0 when nothing is saved; an intent with a real latitude of exactly 0 also takes
        // this branch.
        if(current_lat==0){
            current_lat =options.getFloat("lat", 0);
            current_lng =options.getFloat("lng", 0);
            zoom_prev = 5;
        }
        helper.setFonts(aetCity, "Roboto-Light");
        mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        // The map arrives later in onMapReady; until then map is null.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        setUpMap();
    }

    /**
     * While the map is not ready yet, the map view gets a top padding of 55 dp, converted to
     * pixels by the helper.
     */
    public void onResume() {
        super.onResume();
        if (map==null) {
            mapFragment.getView().setPadding(0,(int)helper.convertDpToPixel(55),0,0);
        }

    }
    /**
     * Requires map to be set. The camera is moved to the start position at zoom_prev before the
     * camera listener and the marker task are set up, and the task's callbacks draw the markers
     * and drive the progress bar.
     */
    private void setUpMap() {
        map.setOnMarkerClickListener(this);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setBuildingsEnabled(true);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(current_lat, current_lng))
                .zoom(zoom_prev)
                .build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.moveCamera(cameraUpdate);
        map.setOnCameraChangeListener(this);

        TaskGetMarkers = new TaskGetMarkers(this){
            @Override
            public void postGet() {
                // Each entry of data_markers is a map with position, icon, id_city and city_name.
                // The id is stored as the snippet so onMarkerClick can parse it back. An entry
                // that throws, for example through a missing key or a wrong type, is skipped
                // without a marker.
                for(int i=0;i<TaskGetMarkers.data_markers.size();i++) {
                    Marker mapMarker;
                    try {
                        Map<String, Object> item = TaskGetMarkers.data_markers.get(i);
                        mapMarker = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                                .position((LatLng) item.get("position"))
                                .icon(BitmapDescriptorFactory.fromBitmap((Bitmap) item.get("icon"))));
                        mapMarker.setSnippet(item.get("id_city").toString());
                        mapMarker.setTitle(item.get("city_name").toString());
                    }catch(Exception e){}
                }
                // Runs after the loop whatever happened to individual markers, so the progress bar
                // always stops.
                pgLoad.progressiveStop();
            }

            @Override
            public void preGet() {
                pgLoad.setVisibility(View.VISIBLE);
                pgLoad.progressiveStart();

            }
        };
    }

    /**
     * Sends the camera target and the northeast corner of the visible bounds, which together
     * describe the visible area. Any exception from the map or the task is ignored, and the
     * request is simply not made.
     */
    public void getCityMap(){
        if (request.isNetworkAvailable()) {
            try {
                LatLng point = map.getProjection().getVisibleRegion().latLngBounds.northeast;
                LatLng center = map.getCameraPosition().target;
                TaskGetMarkers.getMarkers(center,point);
            }catch(Exception e){}
        }else{
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        final int city_id = Integer.parseInt(marker.getSnippet());
        Log.d("TWD",""+city_id);
        if (request.isNetworkAvailable()) {
            // The path and query go to request.infoGet, which runs in doInBackground; the progress
            // dialog stays up until onPostExecute hides it on every outcome.
            String url = "/get_name_to_id_city/?city_id="+city_id;
            new AsyncTask<String, Void, String>(){
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    try {
                        JSONObject  info = new JSONObject(result);
                        // With status OK, the server's id, name and coordinates are passed on to
                        // OtherCity. Any other status, or JSON that fails to parse, hides the
                        // dialog and shows the generic error.
                        if(info.getString("status").equals("OK")){
                            JSONObject  result_obj = info.getJSONObject("result");
                            int city_id = result_obj.getInt("city_id");
                            String city_name = result_obj.getString("city_name");
                            float city_lat = (float)result_obj.getDouble("lat");
                            float city_lng = (float)result_obj.getDouble("lng");
                            dialog.hide();
                            Intent secondActivity = new Intent(getBaseContext(), OtherCity.class);
                            secondActivity.putExtra("city_name", city_name);
                            secondActivity.putExtra("city_id", city_id);
                            secondActivity.putExtra("lat", city_lat);
                            secondActivity.putExtra("lng", city_lng);
                            startActivity(secondActivity);
                        }else{
                            dialog.hide();
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.errors_common_error), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        dialog.hide();
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.errors_common_error), Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                protected void onPreExecute() {
                    dialog.setMessage(getResources().getString(R.string.load_information));
                    dialog.show();
                }
                @Override
                protected String doInBackground(String... params) {
                    String url = params[0];
                    return request.infoGet(url);
                }
            }.execute(url);

        }else{
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (request.isNetworkAvailable()) {
            // The reference comes from result_city at the clicked position; it is an empty string
            // when the lookup fails. It is added to the query without URL encoding.
            String url = "/get_info_place/?reference="+getItemValue(position,"reference");
            new AsyncTask<String, Void, String>(){
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    try {
                        JSONObject  info = new JSONObject(result);
                        // Unlike the marker path, only the name and id are passed, with no
                        // coordinates and no progress dialog; a parse failure is only printed to
                        // the log.
                        if(info.getString("status").equals("OK")){
                            JSONObject  result_obj = info.getJSONObject("result");
                            int city_id = result_obj.getInt("city_id");
                            String city_name = result_obj.getString("city_name");
                            Intent secondActivity = new Intent(getBaseContext(), OtherCity.class);
                            secondActivity.putExtra("city_name", city_name);
                            secondActivity.putExtra("city_id", city_id);
                            startActivity(secondActivity);
                        }else{
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.errors_common_error), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                protected String doInBackground(String... params) {
                    String url = params[0];
                    return request.infoGet(url);
                }
            }.execute(url);

        }else{
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns an empty string when the index is out of range or the key is missing, because both
     * raise JSONException, which is caught here.
     */
    public String getItemValue(int position,String key) {
        String value ="";
        try {
            value = result_city.getJSONObject(position).getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public void onClick(View v) {
        // Title bar actions: clear the search text, open the shop, close this screen, or go to the
        // main screen.
        switch (v.getId()){
            case R.id.imgDelete:
                aetCity.setText("");
                break;
            case R.id.imgCart:
                Intent secondActivity = new Intent(this, Shop.class);
                startActivity(secondActivity);
                break;
            case R.id.imgArrow:
                finish();
                break;
            case R.id.imgHome:
                Intent goto_main = new Intent(this,MainActivity.class);
                startActivity(goto_main);
                break;
        }

    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if(position.zoom > 13){
            map.animateCamera(CameraUpdateFactory.zoomTo(13));
        }
        if(position.zoom <= step_reload_capital){
            TaskGetMarkers.isCapital(true);
            TaskGetMarkers.isGlobal(false);
        }else if(position.zoom > step_reload_capital && position.zoom <=step_reload_global){
            TaskGetMarkers.isCapital(false);
            TaskGetMarkers.isGlobal(true);
        }else{
            TaskGetMarkers.isCapital(false);
            TaskGetMarkers.isGlobal(false);
        }

        // The upward test uses >=, so reaching 7 exactly from below counts as a crossing: with a
        // previous zoom of 6 and a new zoom of 7, the markers are reset. Moving from 7.5 down to 6
        // is caught by the first half of the test.
        if(position.zoom <= step_reload_capital && zoom_prev > step_reload_capital || position.zoom >= step_reload_capital && zoom_prev < step_reload_capital){
            TaskGetMarkers.reset();
            map.clear();
        }

        if(position.zoom <= step_reload_global && zoom_prev > step_reload_global || position.zoom >= step_reload_global && zoom_prev < step_reload_global){
            TaskGetMarkers.reset();
            map.clear();
        }
        // Stored before reloading, so the next change compares against this zoom. A marker request
        // is sent on every camera change, not only after a crossing.
        zoom_prev =position.zoom;
        getCityMap();
    }
    /**
     * Called from performFiltering on the filter's background thread. It builds the query from the
     * UTF-8-encoded text and the device language, then returns the description of each result. It
     * returns null when the status is not OK or parsing fails, and as a side effect it replaces
     * result_city.
     */
    public ArrayList<String> get_cityes(String m_city) {
        String url ="";
        JSONObject info = null;
        String result ="" ;
        try {
            Locale current_locale = getResources().getConfiguration().locale;
            url = "/get_city_google?city="+URLEncoder.encode(m_city, "UTF-8")+"&language="+current_locale.getLanguage();

        } catch (UnsupportedEncodingException e) {
            Log.d("TWD",e.getMessage());
        }
        result = request.infoGet(url);

        ArrayList<String> cityes_array = null;
        try {
            info = new JSONObject(result);
            if(info.getString("status").equals("OK")){
                result_city = info.getJSONArray("result");
                if(info!=null){
                    cityes_array =new ArrayList<String>(result_city.length());
                    for (int i=0;i<result_city.length();i++){
                        cityes_array.add(getItemValue(i,"description"));
                    }
                }
            }
        }catch(Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return cityes_array;
    }

    /**
     * Holds the latest suggestion list, which is replaced on each publishResults; getCount is 0
     * until a list exists.
     */
    private class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
        private ArrayList<String> resultList;

        public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return resultList == null ? 0 : resultList.size();
        }

        @Override
        public String getItem(int index) {
            return resultList.get(index);
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint yields empty results with count 0. This runs off the UI
                    // thread, so the list is handed to publishResults instead of set here.
                    if (constraint != null) {
                        ArrayList<String> list = get_cityes(constraint.toString());
                        filterResults.values = list;
                        // get_cityes returns null when the server reports no results
                        filterResults.count = list == null ? 0 : list.size();
                    }
                    return filterResults;
                }
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // results.values is null when there is no constraint or get_cityes returned
                    // null; the count is 0 in those cases, so the list is invalidated.
                    resultList = (ArrayList<String>) results.values;
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    }
                    else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
    }
}
