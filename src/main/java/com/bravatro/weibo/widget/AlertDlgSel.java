/*
 * Shows a titled list dialog from the alert_dlg_sel layout, with one row per string. Tapping a row
 * calls the caller's listener with the dialog and the position, then dismisses the dialog.
 * Touching outside cancels the dialog without calling the listener.
 */
package com.bravatro.weibo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.R;

import java.util.Arrays;

public class AlertDlgSel implements AdapterView.OnItemClickListener
{
	AlertDialog dlg;

	String mTitle;
	String[] mDatas;
	DialogInterface.OnClickListener mOutClickListener;
	MyAdapter mAdapter;
	
	public AlertDlgSel(Context ctx,String title,String[] datas,DialogInterface.OnClickListener out)
	{
		dlg = new AlertDialog.Builder(ctx).create();
		// An outside touch closes the dialog; no listener call happens on that path.
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
		mTitle = title;
		mDatas = datas;
		mOutClickListener = out;
		loadContrls();
	}
	
	private void loadContrls()
	{
		// The layout must contain a ListView with id android.R.id.list and a TextView with id
		// title.
		dlg.setContentView(R.layout.alert_dlg_sel);

		ListView lv = (ListView)dlg.findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);
		((TextView)dlg.findViewById(R.id.title)).setText(mTitle);
		
		mAdapter = new MyAdapter();
		mAdapter.setListItems(Arrays.asList(mDatas));
		lv.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
	{
		if (mOutClickListener != null)
			mOutClickListener.onClick(dlg, pos);
		dlg.dismiss();
	}

	public class MyAdapter extends ListBaseAdapter<String> {

		LayoutInflater layoutInflater;
		TextView txt;
		
		public MyAdapter() {
			layoutInflater = LayoutInflater.from(dlg.getContext());
		}
		/**
		 * ListView Item
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.alert_dlg_list_sel, null);
			}

			// Assumes the row layout's root is a LinearLayout whose first child is the text view.
			txt = (TextView) ((LinearLayout) convertView).getChildAt(0);
			txt.setText(getItem(position));
			
			return convertView;
		}

	}

}
