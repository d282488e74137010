/*
 * Backs a list view with TaskEntry rows. setTasks swaps in a list and refreshes, and getView binds
 * each row's name, promo text, icon and a status label chosen by the task's status. Row views are
 * reused through a ViewHolder kept in the view tag, so findViewById runs only when a new row is
 * inflated. Icons load through the shared ImageLoader with memory and disk caching and a
 * placeholder drawable. A listener fades an icon in the first time its URI finishes loading in the
 * process.
 */
package com.quaderen;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaderen.util.AccountInfo;
import com.quaderen.util.TaskEntry;
import com.quaderen.util.WifiAppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TaskListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<TaskEntry> tasks;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;
    /**
     * All rows share one listener instance, and its record of loaded URIs is static, so the record
     * spans all adapters.
     */
    private ImageLoadingListener imageListener = new FadeInImageListener();

    static class FadeInImageListener extends SimpleImageLoadingListener {

        /**
         * The list is synchronized and gains one entry per distinct URI. This class never removes
         * entries, and contains() scans it linearly.
         */
        static final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // A URI seen before skips the animation, so scrolling back to a row shows its icon
                // at once; 500 is the fade duration in milliseconds.
                boolean firstDisplay = !loadedUris.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    loadedUris.add(imageUri);
                }
            }
        }
    };

    public TaskListAdapter(Context cont) {
        this.context = cont;
        this.inflater = LayoutInflater.from(context);
        // The list is empty until setTasks is called, so getCount returns 0 before data arrives.
        tasks = new ArrayList<TaskEntry>();
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_vm_thumbnail_big_apps)
                .showImageForEmptyUri(R.drawable.ic_vm_thumbnail_big_apps)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    public void setTasks(List<TaskEntry> tasks) {
        // The caller's list is kept rather than copied, so later changes to it need another
        // notifyDataSetChanged before they show.
        this.tasks = tasks;
        notifyDataSetChanged();
    }

    public List<TaskEntry> getTasks() {
        return tasks;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return getTask(position);
    }

    public TaskEntry getTask(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        TaskEntry task = tasks.get(position);
        // Row ids come from TaskEntry ids rather than from positions.
        return task.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The row is inflated with a null parent, so the root layout's layout_ attributes are
            // not applied.
            convertView = inflater.inflate(R.layout.app_item_new, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.ImageViewIcon);
            holder.name = (TextView) convertView.findViewById(R.id.TextViewName);
            holder.promo = (TextView) convertView.findViewById(R.id.TextViewPromo);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TaskEntry task = tasks.get(position);
        // bind data
        holder.name.setText(task.getName());
        holder.promo.setText(task.getPromoText());

        AccountInfo.getAccount(context);

        imageLoader.displayImage(task.getIcon(), holder.icon, displayOptions, imageListener);

        // Draw status
        switch (task.getStatus()) {
            // READY shows the total award. The C1, C2 and CX ready states show the first, second
            // or X value as a check-in reward. All of these are formatted by
            // WifiAppUtils.formatMinutes.
            case TaskEntry.A_STATUS_READY: {
                String text = "总共送" + WifiAppUtils.formatMinutes(task.getTotalAward());
                holder.status.setText(text);
                holder.status.setVisibility(View.VISIBLE);
                break;
            }
            case TaskEntry.A_STATUS_DONE: {
                holder.status.setText("已完成");
                holder.status.setVisibility(View.VISIBLE);
                break;
            }
            case TaskEntry.A_STATUS_READY_C1: {
                String text = "签到送" + WifiAppUtils.formatMinutes(task.getPercentFirst());
                holder.status.setText(text);
                holder.status.setVisibility(View.VISIBLE);
                break;
            }
            case TaskEntry.A_STATUS_READY_C2: {
                String text = "签到送" + WifiAppUtils.formatMinutes(task.getPercentSecond());
                holder.status.setText(text);
                holder.status.setVisibility(View.VISIBLE);
                break;
            }
            case TaskEntry.A_STATUS_READY_CX: {
                String text = "签到送" + WifiAppUtils.formatMinutes(task.getPercentX());
                holder.status.setText(text);
                holder.status.setVisibility(View.VISIBLE);
                break;
            }
            // Every waiting state shows the same installed label, whichever step is pending.
            case TaskEntry.A_STATUS_WAIT_C1:
            case TaskEntry.A_STATUS_WAIT_C2:
            case TaskEntry.A_STATUS_WAIT_CX:
                holder.status.setText("已安装");
                holder.status.setVisibility(View.VISIBLE);
                break;
            // Unknown statuses hide the label with GONE. Rows are reused, so every branch sets
            // visibility, which keeps an old row's label from showing on a new one.
            default:
                holder.status.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView promo;
        public TextView status;
    }
}
