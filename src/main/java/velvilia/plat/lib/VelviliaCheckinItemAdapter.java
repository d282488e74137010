/*
 * Binds a list of Ads to check-in rows, each showing the name, HTML promo text, an icon loaded
 * with Picasso, the award with a plus sign, and a waiting label for one status. Rows reuse
 * inflated views through a ViewHolder stored as the view's tag. Lookups by position or id use the
 * same list that setList installs.
 */
package velvilia.plat.lib;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import velvilia.plat.Ads;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * 活动卡片数据适配器
 * 
 */
public class VelviliaCheckinItemAdapter extends BaseAdapter {

	private Context context;
	private List<Ads> items;
	private LayoutInflater lif;

	public VelviliaCheckinItemAdapter(Context cont) {
		context = cont;
		lif = LayoutInflater.from(context);
		items = new ArrayList<Ads>();
	}

	public void add(Ads p) {
		if (p != null) {
			items.add(p);
			notifyDataSetChanged();
		}
	}

	public void setList(List<Ads> l) {
		// Keeps the caller's list object itself, so later changes to that list appear after the
		// next notifyDataSetChanged.
		items = l;
		notifyDataSetChanged();
	}

	public List<Ads> getList() {
		return items;
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	static class ViewHolder {
		public ImageView icon;
		public TextView name;
		public HtmlTextView promo;
		public TextView status;
		public TextView waitStatus;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder views;
		// A new row inflates its layout and caches its child views; a recycled row takes its
		// holder from the tag.
		if (convertView == null) {
			views = new ViewHolder();
			convertView = lif.inflate(R.layout.velvilia_app_item_check, null);
			views.icon = (ImageView) convertView
					.findViewById(R.id.velvilia_imageViewIcon);
			views.name = (TextView) convertView
					.findViewById(R.id.velvilia_textViewName);
			views.promo = (HtmlTextView) convertView
					.findViewById(R.id.velvilia_textViewPromo);
			views.status = (TextView) convertView.findViewById(R.id.velvilia_status);
			views.waitStatus = (TextView) convertView.findViewById(R.id.velvilia_wait_status);
			
			convertView.setTag(views);
		} else {
			views = (ViewHolder) convertView.getTag();
		}

		Ads item = items.get(position);
		views.name.setText(item.getName());
		views.promo.setHtmlFromString(item.getPromo(), false);
		// An empty icon URL goes straight to the default thumbnail; otherwise Picasso shows that
		// thumbnail while loading and on error.
		if (!TextUtils.isEmpty(item.getIcon())) {
			Picasso.with(context).load(item.getIcon())
					.placeholder(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
					.error(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
					.into(views.icon);
		} else {
			views.icon.setImageResource(R.drawable.velvilia_ic_vm_thumbnail_big_apps);
		}
		// The award gets a leading plus sign, so an award of 20 shows as +20.
		String ready = "+" + item.getAward();
		views.status.setText(ready);
		// Status 10 shows the waiting label and any other status hides it; both branches are
		// needed because recycled rows keep their previous visibility.
		if(item.getStatus() == 10){
			views.waitStatus.setVisibility(View.VISIBLE);
		} else {
			views.waitStatus.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public Ads getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		Ads i = items.get(position);
		return i.getId();
	}

	public Ads getItemById(long id) {
		// Linear search that returns the first entry with the id, or null when none has it.
		for (Ads i : items) {
			if (i.getId() == id) {
				return i;
			}
		}
		return null;
	}
}
