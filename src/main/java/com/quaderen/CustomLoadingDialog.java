/*
 * Dialog in the CustomLoadingProgress style whose empty back-press override keeps the back key
 * from closing it.
 */
package com.quaderen;

import android.app.Dialog;
import android.content.Context;

public final class CustomLoadingDialog extends Dialog {

    public CustomLoadingDialog(Context context) {
        super(context, R.style.CustomLoadingProgress);
    }

    @Override
    public void onBackPressed() {
    }

}
