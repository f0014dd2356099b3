/*
 * Lets the user edit the subtitle text of each video fragment in a draft, with a preview player
 * above the list. onCreate takes the Draft from BeanCache, and then init connects the player to
 * the draft's fragments and fills a RecyclerView with one EditText per fragment. Edits go straight
 * into the fragment attributes as the user types, while txtModify keeps each row's text from
 * before its first edit. Pressing the right action-bar text sets isToSave and finishes; on any
 * other exit, onDestroy writes the kept texts back.
 */
package com.quatanix.create;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quatanix.Config;
import com.quatanix.R;
import com.quatanix.model.Draft;
import com.widget.Logger;
import com.widget.RecyBaseAdapter;
import com.widget.ViewHelper;
import com.widget.clientservice.BeanCache;
import com.widget.extend.RecycleEmptyViewHolder;
import com.widget.image.Gallery;
import com.widget.support.BaseActivity;
import com.widget.video.EditorPlayer;
import com.widget.video.editor.EditorScheme;
import com.widget.video.editor.FAttr;
import com.widget.video.player.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改 本地字幕信息。
 */

public class ZimuModifyAct extends BaseActivity implements View.OnFocusChangeListener
        , View.OnClickListener, TextWatcher {
    FAttr[] fAttrs;
    EditText editTextFocus;
    /**
     * Holds each row's text from before its first edit, indexed like lsZimuitem; null marks a row
     * that has not been changed.
     */
    String[] txtModify;
    ZimuAdapter zimuAdapter;
    List<ZimuItem> lsZimuitem;
    EditorPlayer editorPlayer;
    boolean isToSave =false;
    /**
     * The first focus gain in the activity's life does not play; every later focus gain plays that
     * row's span.
     */
    boolean fistFocus =true;

    Draft draft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRecycleContentView(R.layout.zimu_modify_activity);
        setTitle("修改字幕");
        setActionBarTxtR("完成");
        setActionBarBack();

        draft = BeanCache.get().get(Draft.class);
        // Without a Draft nothing can be shown, so the activity closes at once; init is skipped
        // and txtModify stays null, which onDestroy checks.
        if(draft==null){
            Logger.w("no require Object ,into zimuModifyAct.") ;
            finish();
            return ;
        }

        init();
    }

    private void init(){
        fAttrs = draft.getEditorScheme().fragAttrs;
        EditorPlayer editorPlayer = (EditorPlayer) findViewById(R.id.float_palyer);
        String[] vidoes = draft.getVideoUris();
        Player.ParamMedia pm = new Player.ParamMedia(draft.gotDurationUnit());
        editorPlayer.set(vidoes, Config.whScale,false,pm).setFragAttrs(draft.getEditorScheme().fragAttrs);
        editorPlayer.setZimu(EditorScheme.ZIMU_SHOW_TYPE_NEW);
        Gallery.get().drawView(editorPlayer.getPosterImgView(),draft.getFodderFirst());
        editorPlayer.getInnerPlayer() ;

        this.editorPlayer = editorPlayer;


        RecyclerView rcyV = getRecyclerView() ;
        LinearLayoutManager lm = new LinearLayoutManager(this);
        rcyV.setLayoutManager(lm);
        ZimuAdapter zimuAdapter = new ZimuAdapter() ;
        rcyV.setAdapter(zimuAdapter);
        List<ZimuItem> zimuItems = generateZimuItems() ;
        // Sized to the item count so each adapter position has a slot; for example, three
        // fragments give items (0,0), (1,0) and (2,0) and three null slots.
        txtModify = new String[zimuItems.size()];
        zimuAdapter.setListItems(zimuItems);

        this.zimuAdapter = zimuAdapter;
        this.lsZimuitem = zimuItems;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Saved edits are kept, and txtModify is null when onCreate returned before init.
        if(isToSave || txtModify==null) return;
        int n = txtModify.length;
        for(int i=0; i<n; i++){
            if(txtModify[i]!=null){
                // not saved: restore the original text
                ZimuItem zItem = lsZimuitem.get(i) ;
                // zItem.mediaIndex equals i here, so this writes into the same fragment that
                // afterTextChanged edited.
                fAttrs[i].editZimu(txtModify[i], zItem.index);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.edit_txt:
                clickplay(v);
                break;
            case R.id.action_bar_txtR:
                isToSave = true;
                // Runs the focus-loss handling for the row that still has focus, which resets its
                // text colour before closing.
                if(editTextFocus!=null){
                    onFocusChange(editTextFocus,false);
                }
                finish();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText et = (EditText) v;
        if(hasFocus){
            et.setTextColor(ViewHelper.getColor(R.color.colorAccent));
            editTextFocus = et;
            et.setSelection(et.length()) ;
            if(fistFocus){
                fistFocus = false ;
            }else
                clickplay(v);

        }else{
            et.setTextColor(ViewHelper.getColor(R.color.txt_des));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every row shares this watcher, so only changes to the focused row's Editable count; text
        // set on other rows by onBindViewHolder is ignored.
        if(editTextFocus==null || editTextFocus.getText()!=s) return;

        // The tag is the adapter position stored by onBindViewHolder.
        int tag = (int) editTextFocus.getTag() ;
        ZimuItem zItem = zimuAdapter.getItem(tag);

        // Only the first change records the original, so later keystrokes don't overwrite the text
        // that onDestroy restores.
        if(txtModify[tag]==null){
            txtModify[tag] = zItem.getText() ;
        }
        fAttrs[zItem.mediaIndex].editZimu(s.toString(),zItem.index);
    }

    private void clickplay(View v){
        // Plays only the time span of this row's subtitle within its fragment.
        ZimuItem zItem = lsZimuitem.get((int) v.getTag());
        editorPlayer.play(zItem.mediaIndex, zItem.getBeginTime(), zItem.getEndTime());
    }

    private List<ZimuItem> generateZimuItems(){
        List<ZimuItem> zItems  = new ArrayList<>(fAttrs.length);
        int index=0;
        for(FAttr fa: fAttrs ){
            // Each fragment gets one item for its first subtitle entry, index 0, and mediaIndex
            // follows the fragment order.
            zItems.add(new ZimuItem(index++,0));
        }
        return zItems;
    }

    /**
     * Locates one subtitle: mediaIndex picks the fragment attribute and index picks the entry in
     * that fragment's subtitle data. Text and times are read again on each call, so they reflect
     * edits already applied.
     */
    private class ZimuItem {
        public int mediaIndex;
        public int index ;

        public ZimuItem(int mediaIndex, int index) {
            this.mediaIndex = mediaIndex;
            this.index = index;
        }

        public String getText(){
            return fAttrs[mediaIndex].readZimuEdit().txts[index];
        }

        public int getBeginTime(){
            // Timestamps are stored as begin/end pairs, so entry k uses slots 2k and 2k+1; entry 0
            // reads slots 0 and 1.
            return fAttrs[mediaIndex].readZimuEdit().zimuTimestamps[index*2];
        }

        public int getEndTime(){
            return fAttrs[mediaIndex].readZimuEdit().zimuTimestamps[index*2+1];
        }

    }

    private class ZimuAdapter extends RecyBaseAdapter<ZimuItem, RecycleEmptyViewHolder>{
        LayoutInflater inflater = LayoutInflater.from(ZimuModifyAct.this);

        @Override
        public void onBindViewHolder(RecycleEmptyViewHolder holder, int position) {

            ZimuItem mItem = getData(position);

            ((EditText)holder.itemView).setText(mItem.getText());

            // The position tag lets the focus, click and text handlers find the row's item.
            holder.itemView.setTag(position);
        }

        @Override
        public RecycleEmptyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.zimu_modify_item, parent, false);

            // The activity is the single listener for focus, clicks and text changes on every row.
            view.setOnFocusChangeListener(ZimuModifyAct.this);
            view.setOnClickListener(ZimuModifyAct.this);
            ((EditText)view).addTextChangedListener(ZimuModifyAct.this);

            return new RecycleEmptyViewHolder(view);
        }
    }

}
