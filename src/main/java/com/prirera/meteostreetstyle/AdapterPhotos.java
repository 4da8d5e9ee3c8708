/*
 * Grid adapter that shows one photo per entry, loading each image from the server by its "id" at
 * the current quality. Recycled rows carry two tags, the photo id in tag_1 and the quality in
 * tag_2. A row is reused only when its quality tag matches, and it is returned untouched when its
 * photo id matches as well.
 */
package com.prirera.meteostreetstyle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Map;

public class AdapterPhotos extends BaseAdapter{
	
    private Context parent_context;
    LayoutInflater lInflater;
    ArrayList<Map<String, Object>> data_photos = new ArrayList<Map<String, Object>>();
    
    /**
     * Sent in every photo URL and stored on each row; after setQualityImage changes it, recycled
     * rows with the old value are inflated again rather than reused.
     */
    private int quality_image = 1;
    
    HelperPhotos helperPhotos;
	HelperRequest helperRequest;
    
    public AdapterPhotos(Context c, ArrayList<Map<String, Object>> photos) {
    	parent_context = c;
    	helperPhotos = new HelperPhotos(parent_context);
    	helperRequest = new HelperRequest(parent_context);
    	lInflater = (LayoutInflater) parent_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	data_photos = photos;    	
    }
    
    @Override
    public int getCount() {
    	return data_photos.size();
    }

    @Override
    public Object getItem(int position) {
    	return data_photos.get(position);
    }

    @Override
    public long getItemId(int position) {
    	// Always 0, so rows have no stable ids.
    	return 0;
    }
    
    public void setQualityImage(int quality)
    {
    	quality_image = quality;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {    	
    	    	
    	Map<String, Object> data = data_photos.get(position);
    	String src = (String) data.get("id");
        View view = null;
    	
    	// Example: after setQualityImage(2), a recycled row tagged with quality 1 fails this test
    	// and a fresh row is inflated, so it is never rebound at the wrong size.
    	if(convertView != null && convertView.getTag(R.id.tag_2).equals(quality_image))
    	{
    		view = convertView;    		
    		String oldSrc = (String) view.getTag(R.id.tag_1);    		
    		// Same photo and same quality means the row already shows this entry, so there is
    		// nothing to rebind.
    		if(oldSrc.equals(src)) return view; 
    	}
    	else view = lInflater.inflate(R.layout.photo_item, parent, false);
    	
    	ImageView imageView = (ImageView) view.findViewById(R.id.imgPhoto);
    	ImageView imgComment = (ImageView) view.findViewById(R.id.imgComment);
    	
    	// "count_comments" must be an Integer; the comment icon shows only for a count above zero.
    	if((Integer) data.get("count_comments") > 0) imgComment.setVisibility(View.VISIBLE);
    	else imgComment.setVisibility(View.GONE);
    	    	
    	helperPhotos.getImage(HelperRequest.SERVER+"/get_photo_v2/?photo_id="+src+"&quality="+quality_image, imageView);  
    	view.setTag(R.id.tag_1, src);
    	view.setTag(R.id.tag_2, quality_image);    	
    	
    	return view;
    }
}
