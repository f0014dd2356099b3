/*
 * Shows a single-choice list dialog: the constructor creates and shows an AlertDialog, then
 * replaces its content with a list with one row per string, where the row at index sel carries a
 * selected check image. Tapping a row hands the dialog and the tapped position to the caller's
 * listener, if there is one, and then dismisses the dialog. The dialog is created before
 * loadContrls runs because both the list views and the adapter's inflater take their context from
 * dlg.
 */
package com.bravatro.weibo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.config.MyEnvironment;

import java.util.Arrays;

public class AlertDlgChoice implements AdapterView.OnItemClickListener
{
	AlertDialog dlg;

	String[] mDatas;
	DialogInterface.OnClickListener mOutClickListener;
	MyAdapter mAdapter;
	/**
	 * Index of the row drawn as selected; a value outside 0..length-1 matches no position, so no
	 * row is marked.
	 */
	int mSel;
	
	public AlertDlgChoice(Context ctx,String[] datas,int sel,DialogInterface.OnClickListener out)
	{
		dlg = new AlertDialog.Builder(ctx).create();
		dlg.show();
		mDatas = datas;
		mSel = sel;
		mOutClickListener = out;
		loadContrls();
	}
	
	private void loadContrls()
	{
		LinearLayout ll = new LinearLayout(dlg.getContext());
		ll.setBackgroundResource(android.R.color.background_light);
		ListView lv = new ListView(dlg.getContext());
		// The list is 90% of the screen width, e.g. 1080 px gives 972 px; its height wraps the
		// rows.
		lv.setLayoutParams(new LinearLayout.LayoutParams(MyEnvironment.ScreenW*9/10,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		lv.setOnItemClickListener(this);
		lv.setSelector(R.drawable.list_item_other_selector);
		
		ll.addView(lv);
		dlg.setContentView(ll);
		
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
		ImageView imageV;
		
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
						R.layout.alert_dlg_list_single, null);
			}

			// Relies on the row layout's root being a LinearLayout with the text as child 0 and
			// the image as child 1.
			txt = (TextView) ((LinearLayout) convertView).getChildAt(0);
			imageV = (ImageView)((LinearLayout) convertView).getChildAt(1);
			txt.setText(getItem(position));
			
			// Recycled rows can keep an earlier selected state, so every row that is not mSel is
			// cleared explicitly.
			if (mSel == position)
				imageV.setSelected(true);
			else if (imageV.isSelected())
				imageV.setSelected(false);
			
			return convertView;
		}

	}

}
