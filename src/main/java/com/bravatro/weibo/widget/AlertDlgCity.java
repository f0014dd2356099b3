/*
 * Picks a province and then a city in one dialog by swapping the items of a single list. The datas
 * array is shared with the caller: slot 0 holds the province and slot 1 the city. Both slots are
 * read to scroll to the current choice and are overwritten as the user taps. The listener receives
 * only the tapped position, so the caller reads the names back from datas. mViewIndex counts taps
 * to tell the stages apart. When areas is supplied the dialog ends after the first tap; otherwise
 * the cities come from AreaDB for the chosen province.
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
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.AreaDB;

import java.util.Arrays;

public class AlertDlgCity implements AdapterView.OnItemClickListener
{
	AlertDialog dlg;

	String[] mDatas;
	String[] mProvinces;
	DialogInterface.OnClickListener mOutClickListener;
	MyAdapter mAdapter;
	int mViewIndex;
	/**
	 * True only when the caller passes areas; a tap on that list then finishes the dialog with no
	 * city stage.
	 */
	boolean oneLevelArea;
	ListView mListView;
	
	public AlertDlgCity(Context ctx,String[] datas,DialogInterface.OnClickListener outEvt)
	{
		this(ctx,datas,null,outEvt);
	}
	
	public AlertDlgCity(Context ctx,String[] datas,String[] areas,
			DialogInterface.OnClickListener outEvt)
	{
		dlg = new AlertDialog.Builder(ctx).create();
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
		mDatas = datas;
		mProvinces=areas;
		if (areas != null)
			oneLevelArea = true;
		mOutClickListener = outEvt;
		loadContrls();
	}
	
	private void loadContrls()
	{
		LinearLayout ll = new LinearLayout(dlg.getContext());
		ll.setBackgroundResource(android.R.color.background_light);
		ListView lv = new ListView(dlg.getContext());
		lv.setLayoutParams(new LinearLayout.LayoutParams(MyEnvironment.ScreenW*9/10,
				MyEnvironment.ScreenH*7/10));
		lv.setOnItemClickListener(this);
		lv.setSelector(R.drawable.list_item_other_selector);
		mListView = lv;
		ll.addView(lv);
		dlg.setContentView(ll);
		mAdapter = new MyAdapter();
		lv.setAdapter(mAdapter);

		// With no areas given, the province list comes from UserService; if that is null, the list
		// stays empty.
		if (mProvinces == null)
			mProvinces = new UserService().getLocation();
		if (mProvinces != null){
			mAdapter.setListItems(Arrays.asList(mProvinces));
			// Scrolls to the province whose text equals mDatas[0]; without an exact match the list
			// stays at the top.
			if (mDatas[0] != null)
			{
				int sz = mProvinces.length;
				for (int i=0;i<sz;++i)
				{
					if (mProvinces[i].equals(mDatas[0]))
					{
						lv.setSelection(i);
						break;
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
	{
		// Zero means the first tap, which chooses from the province list.
		if (mViewIndex == 0)
		{
			mDatas[0] = mAdapter.getItem(pos);
			if (oneLevelArea)
			{
				if (mOutClickListener != null)
					mOutClickListener.onClick(dlg, pos);
				dlg.dismiss();
			}
			else
			{
				AreaDB ldb = new AreaDB();
				String scitys = ldb.getCitys(mDatas[0]);
				// A province with no cities closes the dialog without calling the listener, though
				// mDatas[0] already holds the new province.
				if (scitys == null || scitys.trim().length()==0)
					dlg.dismiss();
				else
				{
					// The cities arrive as one semicolon-separated string, so "A;B" becomes two
					// rows.
					String[] arrCitys = scitys.split(";");
					mAdapter.setListItems(Arrays.asList(arrCitys));
					// The same adapter now holds the cities, so the list must be told to redraw.
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(0);
					if (mDatas[1] != null)
					{
						int sz = arrCitys.length;
						for (int i=0;i<sz;++i)
						{
							if (arrCitys[i].equals(mDatas[1]))
							{
								mListView.setSelection(i);
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			// Second tap: this records the city and completes the selection.
			mDatas[1] = mAdapter.getItem(pos);
			
			if (mOutClickListener != null)
				mOutClickListener.onClick(dlg, pos);
			dlg.dismiss();
		}
		// Advanced after every tap, so the next tap on the city list takes the else branch.
		mViewIndex ++;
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

			txt = (TextView) ((LinearLayout) convertView).getChildAt(0);
			txt.setText(getItem(position));
			
			return convertView;
		}

	}

}
