/*
 * Shows VBlog items as a grid with cols items per list row. getCount turns the item count into a
 * row count, and getView maps row position to item indices cols*position+i. Each cell ImageView
 * shares one BlogItemClickListener and carries its item index as tag, so the listener can find the
 * clicked item. LoaderService draws each cell, and ViewHolder keeps the cell views in the row's
 * tag for reuse.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.event.BlogItemClickListener;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;

/** 网格形式的视频列表，每行cols个 */
public class BlogListAdapterGrid extends ListBaseAdapter<VBlog> {
	Activity mActivity;
	LayoutInflater mInflater;
	BlogItemClickListener mClickListener;
	LoaderService mLoaderService;
	/**
	 * Must stay at most 3, because getView looks up only three cell view IDs.
	 */
	int cols=3;
	
	public BlogListAdapterGrid(Activity act){
		mActivity=act;
		mInflater=LayoutInflater.from(act);
		mClickListener=new BlogItemClickListener(this,act);
		mLoaderService=LoaderService.getService();
	}
	
	public int getCount(){
        // Ceiling division: 7 items with cols=3 give 2+1=3 rows; 6 items give 2.
        return mData==null?0:( mData.size()%cols==0?mData.size()/cols:mData.size()/cols+1 );
    }
	
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder=null;
        if(convertView==null){
            convertView=mInflater.inflate(R.layout.blog_item_grid, null);
            viewHolder=new ViewHolder();
            int[] vpfIDs=new int[]{R.id.vprofile0,R.id.vprofile1,R.id.vprofile2};
            viewHolder.vprofiles=new ImageView[cols];
            for(int i=0;i<cols;i++){
            	viewHolder.vprofiles[i]=(ImageView)convertView.findViewById(vpfIDs[i]);
            	viewHolder.vprofiles[i].setOnClickListener(mClickListener);
                convertView.setClickable(true);
                ViewGroup.LayoutParams lp=viewHolder.vprofiles[i].getLayoutParams();
                // Cell height is a quarter of screen width; for example, 1080 px wide gives 270
                // px.
                lp.height=MyEnvironment.ScreenW*240/960;//这里没有考虑容器Layout的padding
                viewHolder.vprofiles[i].setLayoutParams(lp);
            }
            convertView.setTag(viewHolder);
       }else{
            viewHolder=(ViewHolder)convertView.getTag();
       }
		viewHolder.layout_ad=mClickListener.adViewCheck(position,viewHolder.layout_ad,convertView);
		int idx=0;
    	for(int i=0;i<cols;i++){
    		// Example: row 2, cell 1 gives idx 3*2+1=7.
    		idx=cols*position+i;
    		if(idx<mData.size()){
    			VBlog vb=getItem(idx);
    			mLoaderService.drawView(viewHolder.vprofiles[i],"Grid",vb);
                if(viewHolder.vprofiles[i].getVisibility()!=View.VISIBLE)
                	viewHolder.vprofiles[i].setVisibility(View.VISIBLE);
                // The tag is the absolute item index, not the row position, which is what the
                // click listener receives.
                viewHolder.vprofiles[i].setTag(idx);
    		}else{
                // INVISIBLE keeps the cell's space so the last row's cells line up; with 7 items,
                // row 2 shows only cell 0.
                viewHolder.vprofiles[i].setVisibility(View.INVISIBLE);//表格占位
    		}
    	}
        return convertView;
    }
	
	private class ViewHolder{
		View layout_ad;
		ImageView[] vprofiles;
	}
}
