/*
 * List adapter that shows each SensorScanInfo as one row with its name and an icon, both styled by
 * its connected flag. The list passed in is kept by reference, so later changes to it change what
 * getCount and getView return.
 */
package com.mitevan.sensor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitevan.skylabpro.R;

import java.util.ArrayList;

public class SensorNameAdapter extends BaseAdapter{

	/**
	 * This empty list is replaced in the constructor, so passing null there makes getCount throw.
	 */
	ArrayList<SensorScanInfo> mList = new ArrayList<SensorScanInfo>();
	LayoutInflater mLayoutInflater;

	public SensorNameAdapter(ArrayList<SensorScanInfo> mList,
			Context mContext) {
		super();
		this.mList = mList;
		this.mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mList.size();
	}
	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when items are inserted or removed.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row with no parent.
        View view=  mLayoutInflater.inflate(R.layout.sensor_name_item, null);
		TextView sensornametv = (TextView) view.findViewById(R.id.sensor_item_name);
		sensornametv.setText(mList.get(position).name);
		// Connected rows get the first text color and the connect_on icon; all others get the
		// second color and connect_off.
		if (mList.get(position).connected){
			sensornametv.setTextColor(Color.parseColor("#1ab231"));
		}else {
			sensornametv.setTextColor(Color.parseColor("#c6c6c6"));
		}

		ImageView imageView = (ImageView) view.findViewById(R.id.sensor_item_img);
		if (mList.get(position).connected){
			imageView.setImageResource(R.drawable.connect_on);
		}else {
			imageView.setImageResource(R.drawable.connect_off);
		}
 		return view; 
	}
}
