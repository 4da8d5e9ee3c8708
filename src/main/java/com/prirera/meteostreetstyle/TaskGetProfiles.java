/*
 * Loads pages of profile records from the server into a list of maps that the calling screen
 * reads. The caller first sets location, request id, page and the last and base profile ids
 * through the setters, then calls getProfiles. That call starts a background task only when a
 * network is available and the last profile id differs from the base id. The task builds a query
 * from those fields, parses the JSON reply, appends one map per profile and stores the new last
 * and base ids from the reply. Because onPreExecute makes the task's list the same object as
 * data_profiles, later pages are appended to the list already shown. Subclasses put their UI work
 * in preGet and postGet.
 */
package com.prirera.meteostreetstyle;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskGetProfiles {
    Context parent_context;
    HelperRequest helperRequest;

    /**
     * List read by the UI; after each load it is the same object the task appended into, since
     * onPreExecute hands this list to the task and onPostExecute assigns it back.
     */
    public ArrayList<Map<String, Object>> data_profiles = new ArrayList<Map<String, Object>>();

    /* Основные переменные */
    private int page = 0;                   // страница
    /**
     * Only stored and returned here, for the caller's own use; nothing in this class compares
     * against it.
     */
    private int task_previous_total  = 0;   // последнее кол-во данных
    /**
     * Sent as last_photo_id; 0 marks a first load, which clears the list and reads the total
     * count. After each OK reply it is replaced by the server's last_profile.
     */
    private int task_last_profile_id = 0;   // последняя фотка (если больше -- значит что есть новые фотки)
    /**
     * Starts at -1 so it differs from the initial last id of 0 and the first getProfiles call
     * runs.
     */
    private int task_last_profile_base_id = -1;   // последняя фотка базы
    private String task_request_id = "";    // ID запроса
    private String task_location = "";      // локация запроса

    /**
     * Filled only on a first load, from result.info.count.
     */
    int information_count = 0;                    // информация по запросу


    public TaskGetProfiles(Context context){
        parent_context = context;
        helperRequest  = new HelperRequest(parent_context);
    }


    /* Изначально очищаем данные */
    public void reset(boolean reset){
        // reset(false) changes nothing, and neither call touches the request id or the location.
        if (reset){
            task_last_profile_id = 0;
            task_last_profile_base_id = -1;
            task_previous_total  = 0;
            page = 0;
        }
    }


    /* Получаем кол-во фоток, запрошенное ранее */
    public int getPreviousTotal(){
        return task_previous_total;
    }

    /* Локация */
    public String getLocation(){
        return task_location;
    }


    /* Информация по запросу */
    public int getInformationCount() {
        return information_count;
    }


    /* Заносим данные */
    /* Кол-во фоток */
    public void setPreviousTotal(int total){
        this.task_previous_total = total;
    }

    /* Последнее обновление */
    public void setLastProfile(int id){
        this.task_last_profile_id = id;
    }

    /* Последняя фотка из базы (чтобы проверить) */
    public void setLastProfileBase(int id){
        this.task_last_profile_base_id = id;
    }

    /* ID запроса */
    public void setRequestId(String request_id){
        this.task_request_id = request_id;
    }

    /* Локация */
    public void setLocation(String location){
        this.task_location = location;
    }


    /* Заносим значение страницы */
    public void setPage(int set_page){
        this.page = set_page;
    }

    /* Увеличиваем значение страницы на 1 */
    public void nextPage(){
        this.page++;
    }


    /* Запускает загрузку, если есть сеть и есть новые профили; возвращает true, если задача запущена */
    public boolean getProfiles(){
        boolean run = false;

        if (helperRequest.isNetworkAvailable()){
            // Equal ids mean nothing new is left; for example, after a reply with last_profile 40
            // and last_profile_base 40, the method returns false without sending a request.
            if (task_last_profile_id != task_last_profile_base_id) {
                new TaskProfiles().execute();
                run = true;
            }
        }
        else{
            // With no network it shows a toast and returns false, so the caller can tell that no
            // load started.
            Toast.makeText(parent_context, R.string.no_internet, Toast.LENGTH_LONG).show();
        }

        return run;
    }

    /* TASKS */
    public class TaskProfiles extends AsyncTask<String, Integer, ArrayList<Map<String, Object>>> {
        protected Map<String, Object> profile_map;
        public ArrayList<Map<String, Object>> task_data_profiles = new ArrayList<Map<String, Object>>();

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(String... params) {
            // For example, page 1, empty location and request id, and last id 0 give
            // "/get_profiles/?page=1&location=&request_id=&last_photo_id=0".
            String url = "/get_profiles/?page=" + page + "&location=" + task_location +
                    "&request_id=" + task_request_id + "&last_photo_id=" + task_last_profile_id;

            String content = helperRequest.infoGet(url);
            Log.d("TWD", content);
            try {
                JSONObject jObject = new JSONObject(content);

                // Any status other than OK leaves the list and both ids unchanged and returns the
                // list as it was.
                if (jObject.getString("status").equals("OK")) {
                    JSONObject json_result  = jObject.getJSONObject("result");
                    JSONArray json_profiles = json_result.getJSONArray("profiles");
                    JSONObject info         = json_result.getJSONObject("info");

                    if (json_profiles != null) {
                        // A first load clears the shared list, so earlier items disappear before
                        // the new page is added.
                        if (task_last_profile_id == 0){
                            task_data_profiles.clear();
                            information_count = info.getInt("count");
                        }

                        for (int i = 0; i < json_profiles.length(); i++) {
                            profile_map = new HashMap<String, Object>();

                            // Each element must hold all twelve keys read below; a missing one
                            // throws JSONException, which keeps the maps added so far and skips
                            // the id update.
                            JSONObject profile = (JSONObject) json_profiles.get(i);

                            // Only "id" is stored as an Integer; the rest are strings, and several
                            // keys are renamed, for example date_insert becomes "date".
                            profile_map.put("id", profile.getInt("id"));
                            profile_map.put("date", profile.getString("date_insert"));
                            profile_map.put("time", profile.getString("time_insert"));
                            profile_map.put("login", profile.getString("login"));
                            profile_map.put("country", profile.getString("country_name"));
                            profile_map.put("city", profile.getString("city_name"));
                            profile_map.put("count_photo", profile.getString("count_photo"));
                            profile_map.put("photo_size", profile.getString("photo_size"));
                            profile_map.put("type", profile.getString("type"));
                            profile_map.put("photo_id", profile.getString("photo_id"));
                            profile_map.put("item_id", profile.getString("item_id"));
                            profile_map.put("other_info", profile.getString("other_info"));

                            task_data_profiles.add(profile_map);
                        }
                    }

                    // Done after the profiles are appended; the page number is not advanced here,
                    // so callers use nextPage or setPage.
                    task_last_profile_id = json_result.getInt("last_profile");
                    task_last_profile_base_id = json_result.getInt("last_profile_base");
                }
            }
            catch (JSONException e) {
                // On a parse error the list is returned with whatever it already held.
                Log.d("TWD", e.getMessage());
            }

            return task_data_profiles;
        }

        @Override
        // вызывается до начала фоновой задачи
        protected void onPreExecute() {
            // Makes the two references point at one list, so results add up across pages.
            task_data_profiles = data_profiles;

            ((Activity)parent_context).runOnUiThread(new Runnable() {
                public void run() {
                    preGet();
                }
            });
        }


        // вызывается после окончания фоновой работы
        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> task_data_profiles) {
            // Points data_profiles at the returned list, which is the same object the task filled.
            data_profiles = task_data_profiles;

            System.gc();

            ((Activity)parent_context).runOnUiThread(new Runnable() {
                public void run() {
                    postGet();
                }
            });
        }
    }

    /**
     * Empty hooks to override; both are called on the main thread before and after each load.
     */
    public void preGet(){}
    public void postGet(){}
}
