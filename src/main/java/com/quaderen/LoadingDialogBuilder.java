/*
 * Builds and drives a spinner loading dialog. Callers set an optional title and cancel listener,
 * then call build() to inflate the layout and create the CustomLoadingDialog, then show, query or
 * dismiss it. build() must run before show, isShowing or dismiss, because those use the dialog it
 * creates. A setTitle call before build only stores the text.
 */
package com.quaderen;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 菊花加载框
 */
public final class LoadingDialogBuilder {

    private Context context;
    private String title;
    private DialogInterface.OnCancelListener cancelListener;
    private CustomLoadingDialog dialog;
    private TextView titleView;

    public LoadingDialogBuilder(Context context) {
        this.context = context;
    }

    public final LoadingDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public final LoadingDialogBuilder setTitle(String title) {
        this.title = title;
        // titleView is set only by a build() that had a non-null title, so a title set after a
        // titleless build is stored but never shown.
        if(titleView != null){
            titleView.setText(this.title);
            // The width is the default display width minus 160 pixels; for example, a 1080-wide
            // display gives a 920-wide label.
            titleView.setWidth(((WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getWidth() - 160);
        }
        return this;
    }

    public final LoadingDialogBuilder build() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dialog = new CustomLoadingDialog(context);
        View layout = inflater.inflate(R.layout.custom_loading_progress, null);

        dialog.addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (title != null) {
            titleView = (TextView) layout
                    .findViewById(R.id.custom_round_progress_message);
            titleView.setText(title);
            titleView.setWidth(((WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getWidth() - 160);
        }

        dialog.setContentView(layout);
        // CustomLoadingDialog swallows back presses and outside touches are off, so the cancel
        // listener runs only when cancel() is called; dismiss() does not trigger it.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(cancelListener);
        dialog.setCanceledOnTouchOutside(false);

        View spinner = layout
                .findViewById(R.id.custom_round_progress_bar);
        spinner.setVisibility(View.VISIBLE);

        return this;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

}
