/*
 * Shows a non-cancelable dialog with a title and an indeterminate progress bar as a busy
 * indicator; show(hint, duration) closes it and shows a Toast instead. The dialog is created in
 * the constructor, but its custom view is built only on the first show.
 */
package com.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

    private void initView() {
        mInited = true;
        View root = LayoutInflater.from(mContext).inflate(R.layout.toast, null);
        TextView textViewTitle = (TextView) root.findViewById(R.id.toast_title);
        textViewTitle.setTextColor(mContext.getResources().getColor(android.R.color.white));
        // mTitle is a string resource id.
        textViewTitle.setText(mTitle);
        ProgressBar progress = (ProgressBar) root.findViewById(R.id.toast_progress);
        progress.setIndeterminateDrawable(mContext.getResources().getDrawable(R.drawable.progress_interminate));
        dlg.getWindow().setContentView(root);
        // The back key cannot close it; only cancel() or show(hint, duration) do.
        dlg.setCancelable(false);
    }

    @Override
    public void show() {
        if (!dlg.isShowing()) {
            dlg.show();
            if (!mInited) {
                // The content view is set after dlg.show() so it replaces the content the
                // AlertDialog installs when first shown; mInited limits this to once.
                initView();
            }
        }
    }

    @Override
    public void show(String hint, int duration) {
        dlg.cancel();
        Toast.makeText(mContext, hint, duration).show();
    }

    @Override
    public void cancel() {
        dlg.cancel();
    }
}
