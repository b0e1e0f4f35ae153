/*
 * Adapter that shows found Bluetooth devices as two-line rows of name and address, using the
 * platform's simple_list_item_2 layout. It keeps the caller's list object itself, so initDat
 * clears the caller's list too, and setList swaps in a new list and refreshes.
 */
package com.lorvovel.adapter;

import java.util.List;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 添加列表: the tags found by a search, name and address per row.
 */
public class BluetoothDeviceIncreaseAdapter extends BaseAdapter {

	private Context context;
	private List<BluetoothDevice> list;

	public BluetoothDeviceIncreaseAdapter(Context context, List<BluetoothDevice> list) {
		this.context = context;
		this.list = list;
	}

	public void setList(List<BluetoothDevice> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public void initDat() {
		// Clears the shared list in place, which also empties it for whoever passed it in.
		list.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused, so both texts are overwritten on every bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_2, parent, false);
		}
		BluetoothDevice device = list.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
		return convertView;
	}
}
