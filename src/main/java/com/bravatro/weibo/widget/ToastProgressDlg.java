/*
 * Shows an AlertDialog the user cannot cancel, with a title from a string resource and an
 * indeterminate progress bar. Its content is built once, on the first show. show(title, type)
 * closes the dialog and shows a Toast, using type as the duration.
 */
package com.bravatro.weibo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.R;

public class ToastProgressDlg implements ToastDisplay {

    AlertDialog dlg;
    Context mContext;
    int mTitle;
    boolean mInited;

    public ToastProgressDlg(Context context, int title) {
        dlg = new AlertDialog.Builder(context).create();
        mContext = context;
        mTitle = title;
    }

    /**
     * Runs only after the first dlg.show(), once the dialog exists, so the dialog's own content
     * setup does not replace this view. mInited limits it to one run.
     */
    private void initView() {
        mInited = true;
        View linelayoutView = LayoutInflater.from(mContext).inflate(R.layout.toast, null);

        TextView titleText = (TextView) linelayoutView.findViewById(R.id.toast_title);
        titleText.setTextColor(mContext.getResources().getColor(R.color.white));
        titleText.setText(mTitle);

        ProgressBar progressBar = (ProgressBar) linelayoutView.findViewById(R.id.toast_progress);
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.progress_interminate);
        progressBar.setIndeterminateDrawable(drawable);

        Window window = dlg.getWindow();
        window.setContentView(linelayoutView);
        dlg.setCancelable(false);
    }

    @Override
    public void show() {
        if(!dlg.isShowing()){
            dlg.show();
            if(!mInited)
              initView();
        }
    }

    @Override
    public void show(String title,int type) {
        // type is used as the Toast duration.
        dlg.cancel();
        Toast.makeText(mContext, title, type).show();;
    }

    @Override
    public void cancel() {
        dlg.cancel();
    }
}
