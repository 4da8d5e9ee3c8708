/*
 * Grid adapter for a smiley picker. Each entry supplies a drawable resource id under "resource"
 * and a value under "smile". Views are reused without checks and simply rebound, which is cheap
 * because only an image resource is set.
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

public class AdapterSmiles extends BaseAdapter{
	
	    private Context parent_context;
	    LayoutInflater lInflater;
	    ArrayList<Map<String, Object>> data_smiles = new ArrayList<Map<String, Object>>();
	    
	    HelperPhotos helperPhotos;
		HelperRequest helperRequest;
	    
	    public AdapterSmiles(Context c, ArrayList<Map<String, Object>> smiles) {
	    	parent_context = c;
	    	helperPhotos = new HelperPhotos(parent_context);
	    	helperRequest = new HelperRequest(parent_context);
	    	lInflater = (LayoutInflater) parent_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	data_smiles = smiles;    	
	    }
	    
	    @Override
	    public int getCount() {
	    	return data_smiles.size();
	    }

	    @Override
	    public Map<String, Object> getItem(int position) {
	    	return data_smiles.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	    	// Always 0, so entries have no stable ids.
	    	return 0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {    	
	    	    	
	    	Map<String, Object> data = data_smiles.get(position);
	    	    	    
	        View view = null;
	    	
	    	if (convertView == null) {
	    		view = lInflater.inflate(R.layout.smile_item, parent, false);
	    	} 
	    	else view = convertView;
	    	
	    	// The view's plain tag holds the entry's "smile" value, so code holding only the view
	    	// can tell which smiley it shows; it is overwritten on every reuse.
	    	view.setTag(data.get("smile"));
	    	
	    	ImageView imageView = (ImageView) view.findViewById(R.id.imgSmile);
	    	// "resource" must be an Integer drawable id.
	    	imageView.setImageResource((Integer) data.get("resource"));
	    	
	    	return view;
	    }
	}
