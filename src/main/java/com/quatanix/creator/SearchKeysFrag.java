/*
 * Shows two FlowLayout rows of tappable keys: search history from AutoCompletion, and hot keys
 * built from the topics that VideoService.loadTopics returns. KeyViewIniter turns each string into
 * a styled TextView, and one shared listener tells the two rows apart by the parent's id. On a hot
 * key, the child index picks the matching Topic from lsTopic, which is stored in BeanCache before
 * TopicFodderAct opens. On a history key, its text is handed to SearchAct.searchHistory. The host
 * must be a SearchAct, because getActivity is cast to it.
 */
package com.quatanix.creator;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.model.Topic;
import com.quatanix.rmi.VideoService;
import com.widget.LoaderAsyncTask;
import com.widget.ViewHelper;
import com.widget.clientservice.BeanCache;
import com.widget.support.AutoCompletion;
import com.widget.support.FlowLayout;

import java.util.List;

public class SearchKeysFrag extends Fragment implements View.OnClickListener{
    SearchAct hostActivity;
    KeyViewIniter keyViewIniter;
    List<Topic> lsTopic;
    View hostView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_key_frag,container,false);
    }

    @Override
    public void onViewCreated(View view,  @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostView=view;
        // hostActivity is the context for the load task and for every key view, so it must be set
        // before init runs.
        hostActivity=(SearchAct)getActivity();
        init();
    }
    private void init(){
        AutoCompletion autoCompletion=AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_SEARCH_KEY);
        String[] searchHistoryKey=autoCompletion.getAutos();

        // KeyViewIniter's field initializers call getResources, so it can only be built once the
        // fragment is attached, as it is here in onViewCreated.
        keyViewIniter =new KeyViewIniter();
        keyViewIniter.setSearchKey(searchHistoryKey);
        hostView.findViewById(R.id.del_history).setOnClickListener(this);
        new LoadAsync(hostActivity,0).execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.del_history:
                AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_SEARCH_KEY).clear();
                // Passing null empties the history row without adding any views.
                keyViewIniter.setSearchKey(null);
                break;
        }
    }
    View.OnClickListener clickKeyListen =new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            ViewGroup viewGroup=(ViewGroup)v.getParent();
            if (viewGroup.getId()==R.id.flow_hot_key){
                // The child index equals the topic position because setHotKey adds one view per
                // topic in lsData order, and lsTopic is then set to that same list.
                int idx=viewGroup.indexOfChild(v);
                Topic topic=lsTopic.get(idx);
                // The chosen topic goes into BeanCache before the activity starts, and no extras
                // are put on the intent.
                BeanCache.get().put(topic);
                startActivity(new Intent(hostActivity,TopicFodderAct.class));
            }else{
                TextView keyTxt=(TextView)v;
                String key=keyTxt.getText().toString();
                hostActivity.searchHistory(key);
            }
        }
    };

    private class KeyViewIniter{
        /**
         * These sizes are read or converted to pixels once per KeyViewIniter: a 10dp side margin,
         * 15dp side padding and a 30dp fixed height.
         */
        ColorStateList colorStateList=getResources().getColorStateList(R.color.state_txt_base);
        float txtDimen=getResources().getDimension(R.dimen.title_body_size);
        int margeW_h=ViewHelper.dip2px(10);
        int padingW=ViewHelper.dip2px(15);
        int height=ViewHelper.dip2px(30);
        private void setHotKey(String[] hotKey){
            FlowLayout flowHotKey=(FlowLayout)hostView.findViewById(R.id.flow_hot_key);
            // Clearing first stops a reload from duplicating keys, which would also break the
            // index match with lsTopic.
            if (flowHotKey.getChildCount()>0){
                flowHotKey.removeAllViews();
            }
            for (String k:hotKey){
                initKeyView(k,flowHotKey);
            }
        }

        private void setSearchKey(String[] searchHistoryKey){
            FlowLayout flowHistoryKey=(FlowLayout)hostView.findViewById(R.id.flow_history_key);
            if (flowHistoryKey.getChildCount()>0){
                flowHistoryKey.removeAllViews();
            }
            // A null or empty history leaves the row blank.
            if (searchHistoryKey != null){
                for (String k: searchHistoryKey){
                    initKeyView(k,flowHistoryKey);
                }
            }
        }

        private void initKeyView(String key,FlowLayout flowLayout){
            ViewGroup.MarginLayoutParams marge = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
            marge.setMargins(margeW_h, 0, margeW_h, 0);

            TextView textKey = new TextView(hostActivity);
            textKey.setPadding(padingW, 0, padingW, 0);
            textKey.setTextColor(colorStateList);
            // getDimension already returns pixels, so the PX unit keeps the size from being scaled
            // a second time.
            textKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtDimen);
            textKey.setText(key);
            textKey.setGravity(Gravity.CENTER_VERTICAL);
            textKey.setLines(1);
            textKey.setBackgroundResource(R.drawable.bg_unit_key);
            textKey.setOnClickListener(clickKeyListen);
            flowLayout.addView(textKey, marge);
        }
    }
    private class LoadAsync extends LoaderAsyncTask {
        List<Topic> lsData;
        public LoadAsync(Context context,int taskType){
            super(context,taskType);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            VideoService service=new VideoService();
            mService=service;
            lsData=service.loadTopics();
            // When loadTopics returns null, the hot row and lsTopic are left as they were.
            return lsData != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result){
                // Copies the topic names in order, so three topics give a three-element array that
                // matches lsData index for index.
                String[] hotKey=new String[lsData.size()];
                int idx=0;
                for (Topic topic:lsData){
                    hotKey[idx]=topic.name;
                    idx++;
                }
                keyViewIniter.setHotKey(hotKey);
                lsTopic=lsData;
            }
            // The base handling runs after the views are updated and lsTopic is set.
            super.onPostExecute(result);
        }
    }
}
