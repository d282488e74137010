/*
 * List adapter over Dps items. It inflates the row layout only for new views and caches each row's
 * child views in an ItemViews tag. For each position it fills in the name, the HTML description,
 * the icon, the award and a review-status label.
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

import velvilia.plat.Dps;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class VelviliaDeepItemAdapter extends BaseAdapter {

	private LayoutInflater lif;
	private List<Dps> items;
	private Context context;

	public VelviliaDeepItemAdapter(Context cont) {
		context = cont;
		lif = LayoutInflater.from(this.context);
		items = new ArrayList<Dps>();
	}

	public void add(Dps p) {
		if (p != null) {
			items.add(p);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * The given list is stored rather than copied, so the caller and the adapter share it. Later
	 * edits by the caller appear after the next notifyDataSetChanged.
	 */
	public void setList(List<Dps> l) {
		this.items = l;
		this.notifyDataSetChanged();
	}

	public List<Dps> getList() {
		return this.items;
	}

	public void clear() {
		this.items.clear();
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Dps getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the Dps id. getItemById finds an entry by the same id with a linear
		// scan and returns null when no item matches.
		Dps item = this.items.get(position);
		return item.getId();
	}
	
	public Dps getItemById(long _id) {
		for (Dps p : items) {
			if (p.getId() == _id) {
				return p;
			}
		}
		return null;
	}

	class ItemViews {
		public ImageView icon;
		public TextView name;
		public TextView down;
		public TextView size;
		public HtmlTextView promo;

		public TextView status;
		public TextView waitStatus;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViews views;
		// Child views are looked up only when a row is first inflated. Recycled rows reuse the
		// ItemViews saved in their tag.
		if (convertView == null) {
			views = new ItemViews();
			convertView =  lif.inflate(R.layout.velvilia_deep_item_new, null);
			views.icon = (ImageView) convertView.findViewById(R.id.velvilia_imageViewIcon);
			views.name = (TextView) convertView.findViewById(R.id.velvilia_textViewName);
			views.down = (TextView) convertView.findViewById(R.id.velvilia_app_down);
			views.size = (TextView) convertView.findViewById(R.id.velvilia_app_size);
			views.promo = (HtmlTextView) convertView.findViewById(R.id.velvilia_textViewPromo);
			views.status = (TextView)convertView.findViewById(R.id.velvilia_status);
			views.waitStatus = (TextView)convertView.findViewById(R.id.velvilia_wait_status);
			convertView.setTag(views);
		}
		else {
			views = (ItemViews) convertView.getTag();
		}
		Dps item = items.get(position);

		views.name.setText(item.getName());
		views.promo.setHtmlFromString(item.getDescription(), false);
		
		// An empty icon URL sets the default image directly, which also replaces a recycled row's
		// old icon. Picasso uses the same image while loading and on error.
		if (!TextUtils.isEmpty(item.getIcon())) {
			Picasso.with(context).load(item.getIcon()).placeholder(R.drawable.velvilia_ic_vm_thumbnail_big_apps).error(
					R.drawable.velvilia_ic_vm_thumbnail_big_apps).into(views.icon);
		} else {
			views.icon.setImageResource(R.drawable.velvilia_ic_vm_thumbnail_big_apps);
		}
		
		// The award is shown with a plus sign; for example, an award of 50 gives "+50".
		String ready = "+" + String.valueOf(item.getAward());
		views.status.setText(ready);
		// Status 2, 3 and 9 show the under-review, rejected and approved labels. Any other status
		// hides the label, which a recycled row needs in case it showed one before.
		if (item.getStatus() == 2) {
			views.waitStatus.setText("审核中");
			views.waitStatus.setVisibility(View.VISIBLE);
		} else if (item.getStatus() == 3) {
			views.waitStatus.setText("审核不过");
			views.waitStatus.setVisibility(View.VISIBLE);
		} else if (item.getStatus() == 9) {
			views.waitStatus.setText("审核通过");
			views.waitStatus.setVisibility(View.VISIBLE);
		} else {
			views.waitStatus.setVisibility(View.GONE);
		}
		return convertView;
	}
	
}
