/*
 * Lists the lost-location records from GpsDB and deletes the ones the user ticks. onCreateView
 * copies every record into list and adds a "flag" entry set to "false". LostAdapter draws each
 * map, shows its checkbox only while the hosting LostActivity is in edit mode, and writes the
 * box's state back into "flag". On confirm, showDeleteDialog removes every flagged record from the
 * database and from list, then refreshes the adapter.
 */
package com.lorvovel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvovel.helper.GpsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 丢失记录列表: the GpsDB records, ticked ones can be deleted
 */
public class LostAddressListFragment extends Fragment {
	/**
	 * Each map holds GpsDB's keys plus "flag", either "true" or "false"; the adapter reads this
	 * list directly, so any change must be followed by notifyDataSetChanged.
	 */
	public List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	public BaseAdapter mAdapter = new LostAdapter();
	private ListView lv_lost_address;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lost_address_list, container, false);
		lv_lost_address = (ListView) v.findViewById(R.id.lv_lost_address);
		// Cleared first so that a recreated view does not append the records a second time.
		list.clear();
		for (Map<String, String> record : GpsDB.getAll(getActivity())) {
			// Copied so the added "flag" key stays out of the map GpsDB returned.
			Map<String, String> map = new HashMap<String, String>(record);
			map.put("flag", "false");
			list.add(map);
		}
		lv_lost_address.setAdapter(mAdapter);
		return v;
	}

	/**
	 * 删除选中的记录
	 */
	public void showDeleteDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.lost_delete_title)
				.setMessage(R.string.lost_delete_message)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Walks backward so that removing index i does not shift the indices still
						// to be checked; with flags true, false, true, index 2 and then index 0
						// are removed, and the old index 1 stays.
						for (int i = list.size() - 1; i >= 0; i--) {
							if (list.get(i).get("flag").equals("true")) {
								GpsDB.delete(getActivity(), list.get(i).get("id"));
								list.remove(i);
							}
						}
						mAdapter.notifyDataSetChanged();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Reads the enclosing fragment's list; positions double as item ids.
	 */
	class LostAdapter extends BaseAdapter {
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
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.lost_address_item, parent, false);
			}
			final Map<String, String> map = list.get(position);
			CheckBox cb_lost = (CheckBox) convertView.findViewById(R.id.cb_lost);
			((TextView) convertView.findViewById(R.id.tv_lost_name)).setText(map.get("name"));
			((TextView) convertView.findViewById(R.id.tv_lost_address)).setText(map.get("address"));
			((TextView) convertView.findViewById(R.id.tv_lost_time)).setText(map.get("time"));
			// 编辑模式才显示勾选框
			cb_lost.setVisibility(((LostActivity) getActivity()).isEdit ? View.VISIBLE : View.GONE);
			// Set on every bind because rows are reused, and a reused convertView still carries
			// the previous row's checked state.
			cb_lost.setChecked(map.get("flag").equals("true"));
			// The listener captures this position's map, and each bind replaces it, so a reused
			// row writes to the record it now shows.
			cb_lost.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					map.put("flag", String.valueOf(((CheckBox) v).isChecked()));
				}
			});
			return convertView;
		}
	}
}
