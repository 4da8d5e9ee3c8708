/*
 * Adapter for lists of user entries, such as profiles, requests, likes and comments. The location
 * string, fixed at construction, decides which fields are shown and which image is loaded. A
 * recycled row whose tag_1 key matches the entry keeps its content and only gets its stripe
 * redone. Any other row is fully bound: texts and fonts, images through HelperPhotos, and click
 * listeners that open ProfileInfo with the user id or PhotoInfo with the photo id. Rows alternate
 * two background drawables by position parity.
 */
package com.prirera.meteostreetstyle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class AdapterProfiles extends BaseAdapter{
    
	private Context parent_context;
	HelperRequest helperRequest;
	HelperPhotos helperPhotos;
	HelperSmile helperSmile;
	Helper helper;
    LayoutInflater lInflater;
    ArrayList<Map<String, Object>> data_profiles = new ArrayList<Map<String, Object>>();
    /**
     * Values checked in getView are "city_list", "request", "like", "comment" and
     * "my_like_comment"; any other value takes the final branch, which hides date and time.
     */
    String location = "";
    Bitmap bmImg = null;
    
    public AdapterProfiles(Context c, ArrayList<Map<String, Object>> profiles, String loc) {
    	parent_context = c;
    	helperRequest = new HelperRequest(parent_context);
    	helperPhotos =  new HelperPhotos(parent_context);
    	helperSmile = new HelperSmile(parent_context);
    	helper = new Helper(parent_context);
    	
    	// Smileys drawn into comment text get a line height of 20dp, converted to pixels for this
    	// screen.
    	helperSmile.setLineHeight((int) helper.convertDpToPixel(20));
    	
    	lInflater = (LayoutInflater) parent_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	data_profiles = profiles;
    	location = loc;
    }
    
    @Override
    public int getCount() {
    	return data_profiles.size();
    }

    @Override
    public Object getItem(int position) {
    	return data_profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
    	
    	// Stays 0 when the list is empty.
    	long id = 0;
    	
    	if(data_profiles.size() > 0) 
    	{
    		Map<String, Object> data = data_profiles.get(position);     	
    		// Concatenation with "" lets an Integer or a String id parse the same way, e.g.
    		// Integer 42 becomes "42" and then 42L; an id that is not numeric throws
    		// NumberFormatException.
    		id = Long.parseLong(""+data.get("id"));
    	}
    	
    	return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {    	
        		        
        final Map<String, Object> data = data_profiles.get(position);
        // Reuse key, e.g. item_id 15 with type "comment" gives "15comment", so one user's
        // different actions get distinct keys.
        String src = ""+data.get("item_id")+data.get("type");
        LinearLayout lnProfileItem;
                       
        View view;
        
        if (convertView == null) {
        	view = lInflater.inflate(R.layout.profile_item, parent, false);
        } 
        else {
        	view = convertView;   
        	
        	// tag_1 is set on every row this adapter returns. A matching key means the content is
        	// already bound. Only the stripe is redone, because it depends on position.
        	if(view.getTag(R.id.tag_1).equals(src))
        	{        		
        		lnProfileItem = (LinearLayout) view.findViewById(R.id.lnProfileItem);
        		if(position % 2 == 0) lnProfileItem.setBackgroundResource(R.drawable.color_white_to_blue);
        		else lnProfileItem.setBackgroundResource(R.drawable.color_silver_to_blue);
        		
        		return view; 
        	}
        }
                                    
        final Map<String, Object> item = data_profiles.get(position);
        
        lnProfileItem = (LinearLayout) view.findViewById(R.id.lnProfileItem);
        
        ImageView imageView = (ImageView) view.findViewById(R.id.imgProfile);
        ImageView imgPhoto = (ImageView) view.findViewById(R.id.imgPhoto);  
        TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
        TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
        TextView tvUserLogin = (TextView) view.findViewById(R.id.tvUserLogin);
        TextView tvCountry = (TextView) view.findViewById(R.id.tvCountry);
        TextView tvCity = (TextView) view.findViewById(R.id.tvCity);
        TextView tvCountPhoto = (TextView) view.findViewById(R.id.tvCountPhoto);
        TextView tvTextAction = (TextView) view.findViewById(R.id.tvTextAction);
        
        Log.d("TWD", ""+position+" ");
		
        // Even positions get the white-to-blue drawable and odd ones the silver-to-blue one, e.g.
        // row 3 is silver.
        if(position % 2 == 0) lnProfileItem.setBackgroundResource(R.drawable.color_white_to_blue);
		else lnProfileItem.setBackgroundResource(R.drawable.color_silver_to_blue);
        
		// "id" must be an Integer here; it is final so the click listeners below can capture it.
		final int user_id = (Integer) item.get("id");
		
		// Written before binding; the reuse check at the top of getView reads it on the next pass.
		view.setTag(R.id.tag_1, src);
		
        tvDate.setText((String)item.get("date"));     
        tvTime.setText((String)item.get("time"));     
        tvUserLogin.setText((String)item.get("login"));       
        tvCountry.setText(" ("+item.get("country")+")");
        tvCity.setText(item.get("city")+" ("+item.get("country")+")");
        tvCountPhoto.setText((String)item.get("count_photo"));
        
        Typeface RobotoRegular = Typeface.createFromAsset(parent_context.getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface RobotoLight = Typeface.createFromAsset(parent_context.getAssets(), "fonts/Roboto-Light.ttf");
        
        tvDate.setTypeface(RobotoLight);      
        tvTime.setTypeface(RobotoLight);     
        tvUserLogin.setTypeface(RobotoRegular);       
        tvCountry.setTypeface(RobotoLight);
        tvCity.setTypeface(RobotoLight);
        tvCountPhoto.setTypeface(RobotoRegular);
       
        // For every location except city_list, the avatar is loaded by user id, and both the
        // avatar and the login open ProfileInfo for that user.
        if(!location.equals("city_list"))
        {
	        helperPhotos.getImage(HelperRequest.SERVER+"/get_photo_profile_v2/?user_id="+item.get("id"), imageView);
	        imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(parent_context, ProfileInfo.class);					
					intent.putExtra("user_id", user_id); 
					parent_context.startActivity(intent);
				}
			});
	        tvUserLogin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(parent_context, ProfileInfo.class);					
					intent.putExtra("user_id", user_id); 
					parent_context.startActivity(intent); 
				}
			});
        }
        
        // Request and like rows hide only the photo count.
        if(location.equals("request") || location.equals("like")){
        	tvCountPhoto.setVisibility(View.GONE);
        }
        else if(location.equals("city_list"))
        {
        	// City rows show the city without login, date or time, and the image slot shows the
        	// entry's photo at quality 2 rather than an avatar.
        	tvUserLogin.setVisibility(View.GONE);
        	tvDate.setVisibility(View.GONE); 
        	tvTime.setVisibility(View.GONE); 
        	
        	helperPhotos.getImage(HelperRequest.SERVER+"/get_photo_v2/?photo_id="+item.get("photo_id")+"&quality=2", imageView);
        }
        else 
        if(location.equals("comment"))
        {
        	// Comment rows show the comment text from "other_info", with smileys rendered and web
        	// and email links made tappable, plus a thumbnail of the photo that opens PhotoInfo in
        	// "one_photo" mode.
        	tvCountPhoto.setVisibility(View.GONE);
        	tvDate.setVisibility(View.GONE); 
        	tvTime.setVisibility(View.GONE); 
        	tvCity.setVisibility(View.GONE); 
        	
        	tvTextAction.setVisibility(View.VISIBLE);
        	tvTextAction.setText(helperSmile.getSmiledText(""+item.get("other_info")));
        	Linkify.addLinks(tvTextAction, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        	
        	imgPhoto.setVisibility(View.VISIBLE);
        	
        	// "photo_id" is cast to String here, while "id" above is cast to Integer.
        	final String photo_id =  (String) item.get("photo_id");
        
	        imgPhoto.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(parent_context, PhotoInfo.class);					
					intent.putExtra("photo_id", photo_id);
					intent.putExtra("location", "one_photo");					
					parent_context.startActivity(intent);
				}
			});
	        
	        helperPhotos.getImage(HelperRequest.SERVER+"/get_photo_v2/?photo_id="+item.get("photo_id")+"&quality=2", imgPhoto);
        }
        else
        if(location.equals("my_like_comment"))
        {
        	tvCountPhoto.setVisibility(View.GONE);
        	tvDate.setVisibility(View.GONE); 
        	tvTime.setVisibility(View.GONE); 
        	
        	tvTextAction.setVisibility(View.VISIBLE);
        	// Type "comment" picks the "commented" string; any other type picks the "liked" one.
        	tvTextAction.setText((item.get("type").equals("comment") ? R.string.likes_comments_commented : R.string.likes_comments_liked));
        	
        	imgPhoto.setVisibility(View.VISIBLE);
        	
        	final String photo_id =  (String) item.get("photo_id");
        
	        imgPhoto.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(parent_context, PhotoInfo.class);					
					intent.putExtra("photo_id", photo_id);
					intent.putExtra("location", "one_photo");					
					parent_context.startActivity(intent);
				}
			});
	        
	        helperPhotos.getImage(HelperRequest.SERVER+"/get_photo_v2/?photo_id="+item.get("photo_id")+"&quality=2", imgPhoto);
        }
        else{       
        	// Any other location hides date and time and keeps the photo count.
        	tvDate.setVisibility(View.GONE);
        	tvTime.setVisibility(View.GONE);
        }
        
        // Makes a reused row measure again on the next layout pass, since its visibilities may
        // have changed.
        if(convertView != null) convertView.forceLayout();
        
    	return view;
    }
}
