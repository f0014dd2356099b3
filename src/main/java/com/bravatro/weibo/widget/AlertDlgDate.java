/*
 * Picks a year, a month and a day from three lists whose adapters repeat their range almost
 * without end, so each list scrolls like a wheel. The caller's date array [year, month, day] is
 * the shared state. It is read at load time to scroll each list. Taps on rows and scrolls that
 * come to rest write it back and refresh the title, formatted as "yyyy - MM - dd". A change of
 * month rebuilds the day list through initDay, so the day range fits that month. The sure button
 * passes its view to the caller's listener, and the caller reads the result from the array.
 */
package com.bravatro.weibo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.AppHelper;

import java.util.Calendar;

public class AlertDlgDate implements View.OnClickListener
{
	AlertDialog dlg;
	TextView mTitle;
	int[] mDate;
	View.OnClickListener mOutClickListener;
	ListView listViewYear,listViewMonth,listViewDay;
	AdapterDate adapterYear,adapterMonth,adapterDay;
	int mItemHeight;
	int mViewIndex;
	
	public AlertDlgDate(Context ctx,int[] date,View.OnClickListener outEvt)
	{
		dlg = new AlertDialog.Builder(ctx).create();
		dlg.show();
		mDate = date;
		mOutClickListener = outEvt;
		loadContrls();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sure && mOutClickListener != null){
			mOutClickListener.onClick(v);
			dlg.dismiss();
		}
		else if (v.getId() == R.id.cancel)
			dlg.dismiss();
		else if (v.getTag() != null && v instanceof TextView)
		{
			// The tag is the adapter position stored in getView; setSelection(pos-1) puts the
			// tapped row second from the top.
			int pos = (Integer)v.getTag();
			String s = ((TextView)v).getText().toString();
			// The suffix passed to each list's adapter tells which list the tapped row belongs to.
			if (s.indexOf('年') != -1)
			{
				listViewYear.setSelection(pos-1);
				mDate[0] = adapterYear.getItem(pos);
			}
			else if (s.indexOf('月') != -1)
			{
				listViewMonth.setSelection(pos-1);
				mDate[1] = adapterMonth.getItem(pos);
				initDay();
			}
			else if (s.indexOf('日') != -1)
			{
				listViewDay.setSelection(pos-1);
				mDate[2] = adapterDay.getItem(pos);
			}
			mTitle.setText(String.format("%d - %02d - %02d", mDate[0],mDate[1],mDate[2]));
		}
	}
	
	private void loadContrls()
	{
		dlg.getWindow().setContentView(R.layout.alert_dlg_date);
		listViewYear = (ListView)dlg.findViewById(R.id.listYear);
		listViewMonth = (ListView)dlg.findViewById(R.id.listMonth);
		listViewDay = (ListView)dlg.findViewById(R.id.listDay);
		mTitle = (TextView)dlg.findViewById(R.id.title);
		dlg.findViewById(R.id.sure).setOnClickListener(this);
		dlg.findViewById(R.id.cancel).setOnClickListener(this);
				
		// Years run from 1960 to 2012, a cycle of 53 rows.
		adapterYear = new AdapterDate(1960,2012,"年",listViewYear);
		adapterMonth = new AdapterDate(1,12,"月",listViewMonth);
		listViewYear.setAdapter(adapterYear);
		listViewMonth.setAdapter(adapterMonth);
		initDay();
		
		listViewYear.setOnScrollListener(new ScrollListener(listViewYear));
		listViewMonth.setOnScrollListener(new ScrollListener(listViewMonth));
		listViewDay.setOnScrollListener(new ScrollListener(listViewDay));
		
		listViewYear.setDivider(null);
		listViewMonth.setDivider(null);
		listViewDay.setDivider(null);
		
        // The search covers the second cycle [size, 2*size), so i-1 is never negative. For a month
        // of 3 it matches i=14 (1+14%12) and selects row 13. A value outside the range finds no
        // match and leaves the list at the top.
        int i = adapterYear.scopeSize();
        int j = adapterYear.scopeSize() * 2;
        for (;i<j;++i)
        {
        	if (adapterYear.getItem(i) == mDate[0])
        	{
        		listViewYear.setSelection(i - 1);
        		break;
        	}
        }	
        
        i = adapterMonth.scopeSize();
        j = adapterMonth.scopeSize() * 2;
        for (;i<j;++i)
        {
        	if (adapterMonth.getItem(i) == mDate[1])
        	{
        		listViewMonth.setSelection(i - 1);
        		break;
        	}
        }	
        
        mTitle.setText(String.format("%d - %02d - %02d", mDate[0],mDate[1],mDate[2]));
	}

	private void initDay()
	{
		Calendar c = Calendar.getInstance();
		// Calendar months are 0-based, hence mDate[1]-1; day 1 keeps the date from rolling into
		// the next month.
		c.set(mDate[0], mDate[1]-1, 1);	
		
		// For 2012 and month 2 max is 29, so a stored day of 31 is clamped to 29.
		int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (max < mDate[2])
			mDate[2] = max;
		// A new adapter is built on each call so the cycle length matches the month's day count.
		adapterDay = new AdapterDate(1,max,"日",listViewDay);
		listViewDay.setAdapter(adapterDay);
		int i = adapterDay.scopeSize();
        int j = adapterDay.scopeSize() * 2;
        for (;i<j;++i)
        {
        	if (adapterDay.getItem(i) == mDate[2])
        	{
        		listViewDay.setSelection(i - 1);
        		break;
        	}
        }	
	}
	
	private class AdapterDate extends ListBaseAdapter<Integer> {
		
		Context context;
		TextView txt;
		int itemW;
		int itemH;
		int colorBlack;
		int start,end,size;
		String mSuffix;
		
		public AdapterDate(int start,int end,String sufix,ListView lv) {
			context = dlg.getContext();
			// Rows are 70 by 40 dp, converted to pixels for this screen.
			itemW = AppHelper.dip2px(70);
			itemH = AppHelper.dip2px(40);
			this.colorBlack = context.getResources().getColor(R.color.black_gray);
			this.start = start;
			this.end = end;
			size = end-start + 1;
			mSuffix = sufix;
		}
		
		@Override
		public int getCount()
		{
			// The row count is effectively unbounded; getItem wraps positions back into the range.
			return Integer.MAX_VALUE;
		}
		
		@Override
		public Integer getItem(int i)
		{
			// Wraps the position into start..end; for the year list, position 53 gives 1960 again.
			return start + i % size;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				txt = new TextView(context);
				txt.setTextColor(colorBlack);
				txt.setWidth(itemW);
				txt.setHeight(itemH);
				txt.setGravity(Gravity.CENTER);
				convertView = txt;
			} else {
				txt = (TextView) convertView;
			}

			txt.setText(getItem(position)+mSuffix);
			// Every row routes its clicks to the dialog's onClick, which uses the tag to find the
			// position.
			txt.setOnClickListener(AlertDlgDate.this);
			txt.setTag(position);
			setView(position, txt);

			return convertView;
		}
		
		public int scopeSize(){
			return size;
		}

	}

	private class ScrollListener implements AbsListView.OnScrollListener
	{
		ListView listView;
		
		public ScrollListener(ListView lv){
			listView = lv;
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// Snaps the list only once scrolling has stopped, not while it is moving.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				int pos = view.getFirstVisiblePosition();
				View v = ((AdapterDate)listView.getAdapter()).getView(pos);
				if (v != null)
				{
					int[] loc = new int[2];
					int[] loc2 = new int[2];
					listView.getLocationInWindow(loc);
					v.getLocationInWindow(loc2);
					// snap to the item that occupies most of the middle row
					if (loc[1] > loc2[1]+v.getHeight()/3)
						pos+=2;
					else
						pos+=1;
					// Example: the first visible row is 10, the list top is at y=100, and that
					// row's top is at y=60 with height 40. Since 100 > 73, pos becomes 12, row 11
					// goes to the top, and the value of row 12 is taken.
					view.setSelection(pos-1);
					
					// The list is identified by reference to decide which date field to update.
					if (listView == listViewYear)
						mDate[0] = adapterYear.getItem(pos);
					else if (listView == listViewMonth)
					{
						mDate[1] = adapterMonth.getItem(pos);
						initDay();
					}
					else if (listView == listViewDay)
						mDate[2] = adapterDay.getItem(pos);
					mTitle.setText(String.format("%d - %02d - %02d", mDate[0],mDate[1],mDate[2]));
				}
			}
		}
		
	}

}
