package com.quaderen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaderen.util.Gift;

import java.util.List;

/**
 * The gift list: each row shows the gift's name and its price in coins.
 */
public class GiftListAdapter extends BaseAdapter {

	private Context context;
	private List<Gift> gifts;

	public GiftListAdapter(Context context) {
		this.context = context;
	}

	public List<Gift> getGifts() {
		return gifts;
	}

	public void setGifts(List<Gift> gifts) {
		this.gifts = gifts;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return gifts == null ? 0 : gifts.size();
	}

	@Override
	public Object getItem(int position) {
		return gifts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return gifts.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_2, parent, false);
		}
		Gift gift = gifts.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(gift.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(context.getString(
				R.string.user_cb, gift.getPrice()));
		return convertView;
	}
}
