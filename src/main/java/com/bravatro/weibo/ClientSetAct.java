/*
 * Builds and runs a five-row settings list whose rows are described by ParamObject entries created
 * once in fillList. ClientSetAdapter draws each row from its style and stored value.
 * onListItemClick uses the same style to choose the action: check rows flip and save 0 or 1, the
 * interval row opens a single-choice dialog that saves the chosen value, and the reminder row
 * opens a multi-choice dialog that saves an OR-ed bit mask. The cache row, matched by list
 * position, asks for confirmation and then clears caches in a background task. Every change is
 * written to Prefers at once, and the ParamObject is updated too, so redrawn rows match the stored
 * values.
 */
package com.bravatro.weibo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.store.DatabaseHelper;
import com.bravatro.weibo.store.VBlogDB;
import com.bravatro.weibo.widget.AutoCompletion;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ClientSetAct extends ListActivity implements View.OnClickListener{
    /**
     * The style constants decide both how getView draws a row and what onListItemClick does when
     * the row is tapped.
     */
    final int STYLE_NORMAL = 0;//正常行样式
    final int STYLE_CHECK = 1;//勾选样式
    final int STYLE_INTO_SINGLE = 2;//单选样式
    final int STYLE_INTO_MULTI = 3;//多选样式
    final int STYLE_CLICK = 4;//单击样式
    /**
     * item_count must not exceed titles.length, because fillList reads titles[i] for each index
     * below it.
     */
    final int item_count = 5;
    
    final String[] titles = new String[] {"自动检测:", "声音提示:", "检测间隔:", "提醒设置", "清除缓存"};
    
    /**
     * This must equal the index of "清除缓存" in titles and the i==4 branch of fillList, because the
     * click handler matches this row by position and not by style.
     */
    final int CLICKER_ROW_CLEAR = 4;// 清除缓存
    
    ClientSetAdapter mAdapter;
    Prefers prefers;
    
    /**
     * The Prefers instance is kept here so the dialog listeners can save to it later.
     */
    public ClientSetAct() {
        prefers = Prefers.getPrefers();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clientset);
        
        loadControls();
        
        fillList();
    }
    
    // =======================Controls ==================
    private void loadControls(){
        findViewById(R.id.back).setOnClickListener(this);
    }
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back:
                finish();
                break;
        }
    }
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final ParamObject paramObject = mAdapter.getItem(position);
        if(paramObject.style==STYLE_CHECK){
            // The row's own CheckBox is flipped first, and the stored 0/1 is taken from its new
            // state, so what the view shows and what is saved cannot differ.
            CheckBox cb = (CheckBox) v.findViewById(R.id.check);
            cb.setChecked(!cb.isChecked());// 点一下组件时状态变化
            paramObject.value = cb.isChecked()?1:0;
            Prefers.getPrefers().setValue(paramObject.key, paramObject.value);
        }else if(paramObject.style==STYLE_INTO_SINGLE){
            // 单项选择
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setSingleChoiceItems(paramObject.items, paramObject.valueIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // valueIndex is updated so the dialog opens on this choice next time; the
                    // saved value is the real value, not the index, e.g. which=2 saves 5.
                    paramObject.valueIndex = which;// 选中位置
                    prefers.setValue(paramObject.key, paramObject.valueArr[which]);// 保存值
                    dialog.dismiss();
                }
            }).setTitle(paramObject.title).setNeutralButton("取 消", null);
            AlertDialog ad = builder.create();
            ad.show();
        }else if(paramObject.style==STYLE_INTO_MULTI){
            //多项选择
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder = builder.setMultiChoiceItems(paramObject.items, paramObject.checkItems, new DialogInterface.OnMultiChoiceClickListener(){
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Toggles change only the in-memory array; nothing is saved until the 确定
                    // button is pressed.
                    paramObject.checkItems[which] = isChecked;// 选中或未选中
                }
            }).setTitle(paramObject.title);
            builder = builder.setNeutralButton("确 定", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    // The mask is rebuilt from zero out of every checked item, e.g. items 0 and 3
                    // checked give 32|4 = 36.
                    int def = 0;
                    for(int i=paramObject.checkItems.length-1; i>-1; i--){
                        if(paramObject.checkItems[i]==true){
                            def |= paramObject.valueArr[i];
                        }
                    }
                    prefers.setValue(paramObject.key, def);// 保存
                }
            });
            AlertDialog ad = builder.create();
            ad.show();
        }else if(position==CLICKER_ROW_CLEAR){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
             builder.setIcon(android.R.drawable.ic_menu_help).setTitle("确认 需要清除缓存吗?")
                 .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The clearing work runs only after the user confirms, and it runs off the
                        // UI thread.
                        new AsyncCleanCache().execute();
                    }
                 })
                 .setNegativeButton("取消", null).show();
        }
    }
    
    /**
     * Returns the index of value in arr, or 0 when it is absent, e.g. a stored 10 gives 3, while a
     * stored 7 falls back to 0 ("1分钟").
     */
    private int getValueArrPos(int value, int[] arr){
        for(int i=0, count=arr.length; i<count; i++){
            if(arr[i]==value){
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Clears the search-key completion history, the VBlogDB table and three cache folders, then
     * sets mToastStr and always returns true.
     */
    private class AsyncCleanCache extends LoaderAsyncTask{
        public AsyncCleanCache(){
            super(ClientSetAct.this);
        }
        protected Boolean doInBackground(Void... params) {
            AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_SEARCH_KEY).clear();
            DatabaseHelper.getInstance().delete(VBlogDB.TABLE);
            FileIO.clearDir(new File(MyEnvironment.PATH_PROFILE));
            FileIO.clearDir(new File(MyEnvironment.PATH_VIDEO));
            FileIO.clearDir(new File(MyEnvironment.PATH_OTHER));
            mToastStr = "已成功清除缓存！";
            return true;
        }
        
    }
    /**---------填充列表项----------*/
    private void fillList() {
        // 创建一个Adapter的实例
        mAdapter = new ClientSetAdapter();
        // 创建一个List集合
        List<ParamObject> list = new ArrayList<ParamObject>(6);
        // Each index gets its own ParamObject, and the branches below fill it according to that
        // row.
        for (int i = 0; i < item_count; i++) {
            ParamObject paramObject = new ParamObject();
            paramObject.title = titles[i];
            if(i==0){//自动检测
            	paramObject.style = STYLE_CHECK;
                paramObject.des = "自动检测新视频,评论和私信等";
            	paramObject.key = "AutoCheck";
                // The default of 1 makes the feature start as enabled when nothing has been
                // stored.
                paramObject.value = prefers.getValue(paramObject.key, 1);
            }else if(i==1){//声音提示
            	paramObject.style = STYLE_CHECK;
            	paramObject.des = "检测到新消息时,声音提示";
            	paramObject.key = "SoundNotice";
                paramObject.value = prefers.getValue(paramObject.key, 1);
            }else if(i==2){//检测间隔
                paramObject.style = STYLE_INTO_SINGLE;
                paramObject.des = "自动检测的间隔时间,间隔长省流量";
                paramObject.key = "CheckInterval";
                paramObject.valueArr = new int[]{1, 2, 5, 10};
                paramObject.items = new String[]{"1分钟", "2分钟", "5分钟", "10分钟"};
                // A missing preference falls back to 10, which getValueArrPos maps to index 3
                // ("10分钟").
                paramObject.valueIndex = this.getValueArrPos(prefers.getValue(paramObject.key, 10), paramObject.valueArr);
            }else if(i==3){//提醒设置
                paramObject.style = STYLE_INTO_MULTI;
                paramObject.des = "可定制提醒新视频,私信等";
                paramObject.key = "Checks";
    	        // valueArr runs parallel to items, so the first item maps to bit 32 and the rest
    	        // map to 1, 2, 4, 8 and 16 in order.
    	        paramObject.valueArr = new int[]{32, 1, 2, 4, 8, 16};
                paramObject.items = new String[]{"视频提醒", "评论提醒", "粉丝提醒", "私信提醒", "公告提醒", "好友请求"};
                paramObject.checkItems = new boolean[paramObject.items.length];// 不选
                // 初始化
                int def = Prefers.getPrefers().getValue("Checks", 31);
                for(int i2=paramObject.valueArr.length-1; i2>-1; i2--){
                    if((paramObject.valueArr[i2]&def)!=0){
                        paramObject.checkItems[i2] = true;// 选中
                    }
                }
            }else if(i==4){//清除缓存题目
                // This row has no key or value; its action comes only from its position.
                paramObject.style = STYLE_CLICK;
                paramObject.des = "包括:视频信息、图片、历史搜索等";
            }
            list.add(paramObject);
        }
        // The adapter gets the finished list before it is attached, so the first draw already has
        // every row.
        mAdapter.setListItems(list);
        this.setListAdapter(mAdapter);
    }
    
    // ===============ViewHolder ===========================
    /**--------参数设置ViewHolder-------------*/
    private class ViewHolder {
        public TextView titleTv;// 题目名称
        public TextView desTv;// 描述
        public CheckBox checkBox;
        public ImageView enterInto;
    }

    /**---------参数设置Adapter----------*/
    private class ClientSetAdapter extends ListBaseAdapter<ParamObject> {
        /**
         * The inflater is created once per adapter and reused for every new row view.
         */
        LayoutInflater mInflater = LayoutInflater.from(ClientSetAct.this);
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new view is inflated only when there is none to recycle; recycled views bring
            // their ViewHolder back through the tag.
            if (convertView == null) {
                // 关联列表项模板
                convertView = mInflater.inflate(R.layout.clientset_item, null);
                // 实例化ViewHolder对象
                holder = new ViewHolder();
                holder.titleTv = (TextView) convertView.findViewById(R.id.title);
                holder.desTv = (TextView) convertView.findViewById(R.id.des);
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.check);
                holder.enterInto = (ImageView)convertView.findViewById(R.id.enter_into);// 右键进入图
                // 记录holder供复用
                convertView.setTag(holder);
            } else {
                // 取得holder
                holder = (ViewHolder) convertView.getTag();
            }

            ParamObject po = getItem(position);
            holder.titleTv.setText(po.title);
            // Rows without a description hide that text, so a recycled view does not show an old
            // description.
            if(po.des!=null){
                holder.desTv.setText(po.des);
                holder.desTv.setVisibility(View.VISIBLE);
            }else{
                holder.desTv.setVisibility(View.GONE);
            }
            // A check row's box shows checked only for value 1, and its arrow image is hidden.
            if(po.style==STYLE_CHECK){
                holder.checkBox.setChecked(po.value==1);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.enterInto.setVisibility(View.GONE);
            }else if(po.style==STYLE_INTO_SINGLE || po.style==STYLE_INTO_MULTI){
                holder.checkBox.setVisibility(View.GONE);
            }else{
                holder.checkBox.setVisibility(View.GONE);
                holder.enterInto.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
    /**---------参数设置项------*/
    private class ParamObject{
        /**
         * style is one of the STYLE_* constants and picks the drawing and click behaviour.
         */
        int style;
        String title;//题目
        String des;//描述
        String key;
        /**
         * For check rows this holds 1 (on) or 0 (off).
         */
        int value;
        /* 选择框数组 */
        String items[];// 项目
        /**
         * checkItems, items and valueArr share the same indexes.
         */
        boolean checkItems[];// 多选时表示是否选中
        /* 用于单选和多选 */
        int valueIndex;//选中值的位置
        int valueArr[];// 对应的值
    }
}
