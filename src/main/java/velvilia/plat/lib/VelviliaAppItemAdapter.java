/*
 * Backs a list of Ads rows. Every mutator calls notifyDataSetChanged so the attached list redraws.
 * getView recycles row views through a ViewHolder stored as the view's tag, then fills the name,
 * promo, icon, download count, size and award text from the Ads at that position.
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
 * Application list item adapter.
 * 
 */
public class VelviliaAppItemAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater lif;
	private List<Ads> items;

	public VelviliaAppItemAdapter(Context cont) {
		context = cont;
		lif = LayoutInflater.from(context);
		items = new ArrayList<Ads>();

	}

	public void add(Ads ad) {
		if (null != ad) {
			items.add(ad);
			notifyDataSetChanged();
		}
	}

	/**
	 * Keeps the caller's list by reference rather than copying it, so later add and clear act on
	 * that same list. A null list makes getCount throw.
	 */
	public void setList(List<Ads> list) {
		items = list;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder views;

		// The first use inflates the row and caches its child views in the tag, so recycled rows
		// skip the findViewById lookups.
		if (convertView == null) {
			views = new ViewHolder();

			convertView = lif.inflate(R.layout.velvilia_app_item_new, null);
			views.icon = (ImageView) convertView
					.findViewById(R.id.velvilia_imageViewIcon);
			views.name = (TextView) convertView
					.findViewById(R.id.velvilia_textViewName);
			views.downloadCount = (HtmlTextView) convertView
					.findViewById(R.id.velvilia_app_down);
			views.size = (HtmlTextView) convertView
					.findViewById(R.id.velvilia_app_size);
			views.promo = (HtmlTextView) convertView
					.findViewById(R.id.velvilia_textViewPromo);
			views.award = (TextView) convertView
					.findViewById(R.id.velvilia_status);

			convertView.setTag(views);
		} else {
			views = (ViewHolder) convertView.getTag();
		}

		Ads item = items.get(position);
		views.name.setText(item.getName());
		views.promo.setHtmlFromString(item.getPromo(), false);
		// Picasso loads a non-empty icon URL asynchronously and shows the default thumbnail while
		// loading and on failure. A null or empty URL gets that thumbnail directly.
		if (!TextUtils.isEmpty(item.getIcon())) {
			Picasso.with(context).load(item.getIcon())
					.placeholder(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
					.error(R.drawable.velvilia_ic_vm_thumbnail_big_apps).into(views.icon);
		} else {
			views.icon.setImageResource(R.drawable.velvilia_ic_vm_thumbnail_big_apps);
		}

		// downloaded/total times
		views.downloadCount.setHtmlFromString(item.getDownloadCount(), false);
		views.size.setHtmlFromString(item.getSize(), false);
		// The award label is the fixed prefix, a plus sign, then the award value; for example, an
		// award of 5 gives the prefix followed by +5.
		String prefix = "总共";
		String ready = prefix + "+" + item.getAward();
		views.award.setText(ready);
		return convertView;
	}

	@Override
	public Ads getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		Ads ads = items.get(position);
		return ads.getId();
	}

	/**
	 * Scans the items in order and returns the first Ads whose id matches, or null when none does.
	 */
	public Ads getItemById(long id) {
		for (Ads ads : items) {
			if (ads.getId() == id) {
				return ads;
			}
		}
		return null;
	}

	class ViewHolder {
		public ImageView icon;
		public TextView name;
		public TextView badge;
		public TextView award;
		public HtmlTextView downloadCount;
		public HtmlTextView size;
		public HtmlTextView promo;
	}
}
