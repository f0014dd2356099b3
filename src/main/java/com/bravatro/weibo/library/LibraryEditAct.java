/*
 * Lets the user create a video library or edit an existing one. All edits go to a working copy, so
 * the cached original changes only after a successful save. onCreate takes the existing library
 * and a list adapter from CacheService, loadControls fills the form and wires the radio groups,
 * and the submit click checks the input and the cover before starting SubmitTask. The cover is
 * either an image the user picks through ImgCropSelectAct or a generated color tile whose index is
 * stored in lSplashDefaultType. SubmitTask copies form values into the model on the UI thread,
 * then in the background checks the name, reserves an ID, uploads the cover and saves the library.
 */
package com.bravatro.weibo.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.ImgCropSelectAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.io.ByteArrayOutputStream;

import widget.RadioGroup;
import widget.RadioGroupPlain;

/**
 * 创建或编辑视频筒
 */
public class LibraryEditAct extends Activity implements View.OnClickListener {
    /**
     * Indices into the two-option radio groups, in the order of the TextView arrays built in
     * loadControls: manual review is 0 and automatic is 1.
     */
    static final int RADIO_PASS_MAN=0;
    static final int RADIO_PASS_AUTO=1;
    /**
     * Direct delivery is index 0 and topic delivery is index 1. On save, direct becomes the stored
     * value "man" and topic becomes "auto", and the form maps them back when filled.
     */
    static final int RADIO_DELIVER_DIRECT=0;
    static final int RADIO_DELIVER_TOPIC=1;
    boolean mCreate;//是否创建状态
    /**
     * Background colors for generated covers. A tile chosen at position i is stored as
     * lSplashDefaultType i+1, so 0 or less means no generated cover.
     */
    String[] SPLASH_COLORS ={"#51c0f5", "#8ec220", "#f29ec2", "#eb6100", "#269baf", "#996c33"};
    SubmitTask mSubmitTask;
    
    /**
     * Name the library had when the screen opened; doInBackground skips the name-exists check and
     * the cover regeneration when the name is unchanged.
     */
    String mNickPrev;
    /**
     * mLibrary is the working copy the form edits. mLibraryExist is the cached object: it is null
     * in create mode and is overwritten only after a successful save.
     */
    Library mLibrary, mLibraryExist;
    ListBaseAdapter<Library> mLibraryAdapter;//数据集合
    
    EditText mEditTitle;
    EditText mEditTopic;
    RadioGroupPlain radioGroupDeliver,radioGroupPass;
    Dialog mDialogDefalutCover;
    /**
     * Cover waiting to be uploaded. Either cover path sets it, and it is cleared once the upload
     * succeeds, so a retried submit does not upload it again.
     */
    Bitmap mBitmapProfile;//设置封面值
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 创建model
        new BaseFrameHead(this, R.layout.library_edit, BaseFrameUser.BAR_VISIBLE_BACK|BaseFrameUser.BAR_VISIBLE_SUBMIT, "创建视频筒");
        // A null result selects create mode. Otherwise the cached object is copied rather than
        // edited, so leaving with back leaves it unchanged.
        mLibraryExist=(Library)CacheService.get("Library", true);
        mLibraryAdapter=(ListBaseAdapter<Library>)CacheService.get("LibraryAdapter", true);
        mLibrary=new Library();
        if(mLibraryExist==null){//模式为创建
            mLibrary.fillUserInfo(CacheService.getLoginUser());
        }
        else{//编辑模式,需要复制已存在的对象
            mLibrary.copy(mLibraryExist);
        }
        // Create mode follows the ID, not whether a cached object exists, so a cached library
        // whose lid is still -1 is also created anew.
        mCreate=mLibrary.lid==-1;
        mNickPrev=mLibrary.lname;
        //加载控件
        loadControls();
    }
    /**
     * load基础控件
     */
    private void loadControls() {
        // 文字
        ((TextView) findViewById(R.id.submit)).setText(mCreate ? "完成" : "保存");
        // click事件
        int[] clickIds = new int[] { R.id.submit, R.id.back, R.id.layout_profile_update};
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(this);
        }
        // 编辑内容
        mEditTitle = (EditText) findViewById(R.id.library_title);
        mEditTopic=(EditText)findViewById(R.id.tag_auto_pass);
        // 单选
        radioGroupDeliver = new RadioGroupPlain(new TextView[] { (TextView) findViewById(R.id.radio_deliver_direct),
                (TextView) findViewById(R.id.radio_deliver_topic)},0);
        radioGroupPass = new RadioGroupPlain(new TextView[] { (TextView) findViewById(R.id.radio_pass_man),
                (TextView) findViewById(R.id.radio_pass_auto)},0);
        // Only topic delivery enables the topic field. When direct delivery is selected, the field
        // also loses focusability and takes the hint color, so it cannot be typed into.
        RadioGroup.RadioSelectChangeListener deliverListener=new RadioGroup.RadioSelectChangeListener() {
            @Override
            public void onSelectChange(int id) {
                boolean enable=(id==RADIO_DELIVER_TOPIC);
                mEditTopic.setEnabled(enable);
                mEditTopic.setFocusable(enable);
                mEditTopic.setFocusableInTouchMode(enable);
                mEditTopic.setTextColor(MyEnvironment.getColor(enable ? R.color.edit_input_txt : R.color.edit_input_txt_hint));
                if(enable){
                    mEditTopic.requestFocus();
                }
            }
        };
        radioGroupDeliver.setSelectChangeListener(deliverListener);
        //编辑模式
        if (!mCreate) {
            mEditTitle.setText(mLibrary.lname);
            ((TextView) findViewById(R.id.tag)).setText(mLibrary.tag);
            ((TextView) findViewById(R.id.des)).setText(mLibrary.ldes);
            // Any stored delivery value other than "man" selects topic delivery, and any pass
            // value other than "auto" selects manual review.
            radioGroupDeliver.setSelect("man".equals(mLibrary.deliverStyle)?RADIO_DELIVER_DIRECT : RADIO_DELIVER_TOPIC);
            radioGroupPass.setSelect("auto".equals(mLibrary.passStyle)?RADIO_PASS_AUTO : RADIO_PASS_MAN);
            if(mLibrary.deliverTopic!=null && mLibrary.deliverTopic.length()>0){
                mEditTopic.setText(mLibrary.deliverTopic);
            }
            if (mLibrary.lSplash != null) {
                ImageView view = (ImageView) findViewById(R.id.library_profile);
                view.setVisibility(View.VISIBLE);
                LoaderService.getService().drawViewLibrary(view,"Edit", mLibrary);
            }
        }
        // Runs the listener once by hand so the topic field matches the starting selection,
        // whether that is the default 0 or the one set in edit mode.
        deliverListener.onSelectChange(radioGroupDeliver.getSelected());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_profile_update://选择图片
            ImgCropSelectAct.imgSelect(LibraryEditAct.this,false,profileSaveer);
            break;
        case R.id.back:
            finish();
            break;
        case R.id.submit:
            AppHelper.hideSoftInput(this, mEditTitle.getWindowToken());
            // 检查输入
            String checkError = checkInput();
            if (checkError != null) {
                Toast.makeText(this, checkError, Toast.LENGTH_SHORT).show();
                break;
            }
            // A submit tapped while the previous task is still active is ignored, so the library
            // is not sent twice.
            if (mSubmitTask != null && mSubmitTask.isActive()) {
                break;
            }
            // 检查图片
            if (mBitmapProfile == null && mLibrary.lSplash==null) {
                Toast.makeText(this, "您还没有确定视频筒封面", Toast.LENGTH_SHORT).show();
                selectDefaultCover();
                break;
            }
            // 提交内容
            mSubmitTask = new SubmitTask(LibraryEditAct.this);
            mSubmitTask.execute();
            break;
        default:
            break;
        }
    }
    /**
     * 输入检测
     */
    private String checkInput() {
        // errors[i] belongs to ids[i]. Fields are checked in order, so an empty title is reported
        // and focused before an empty description.
        String[] errors = new String[] { "请输入视频筒标题", "请输入视频筒简介"};
        int[] ids = new int[] { R.id.library_title, R.id.des};
        for (int i = 0; i < ids.length; i++) {
            TextView edit = (TextView) findViewById(ids[i]);
            String value = edit.getText().toString().trim();
            if (value.length() == 0) {
                edit.requestFocus();
                return errors[i];
            }
        }
        return null;// 检查通过
    }

    private void setSelectedCover(Bitmap bmp){
        ImageView imageView = (ImageView) findViewById(R.id.library_profile);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(bmp);
        mBitmapProfile=bmp;
    }
    private void selectDefaultCover(){
        // Six colors at two per row give three rows of tiles. Each tile is drawn with the current
        // trimmed title and tagged with its color index.
        LinearLayout main=new LinearLayout(this);
        main.setBackgroundColor(0xffffffff);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(200,150);
        LinearLayout row=null;
        DefaultConverClickListen itemClickListen = new DefaultConverClickListen();
        
        String title=mEditTitle.getText().toString().trim();
        for(int i=0;i<SPLASH_COLORS.length;i++){
            if(i%2==0){//换行
                row=new LinearLayout(this);
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                row.setOrientation(LinearLayout.HORIZONTAL);
                main.addView(row);
            }
            ImageView item=new ImageView(this);
            Bitmap bmp = getDefaultConver(SPLASH_COLORS[i], title);
            if(bmp!=null){
                item.setImageBitmap(bmp);
                item.setTag(i);
            }
            item.setOnClickListener(itemClickListen);
            row.addView(item,lp);
        }
        // The positive button only closes the dialog; the negative one opens the image picker,
        // whose result arrives in profileSaveer.
        mDialogDefalutCover= new AlertDialog.Builder(this).setTitle("选择默认封面")
            .setPositiveButton("取消",null)
            .setNegativeButton("选择图片",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ImgCropSelectAct.imgSelect(LibraryEditAct.this, false,profileSaveer);
                }
            })
            .setView(main)
            .show();
    }
    private class DefaultConverClickListen implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The tile is redrawn from its index rather than reused, using the title as it stands
            // at the moment of the click.
            int index=(Integer)v.getTag();
            Bitmap bmpSel = getDefaultConver(SPLASH_COLORS[index], mEditTitle.getText().toString().trim());
            if (bmpSel != null) {
                setSelectedCover(bmpSel);
            }
            mLibrary.lSplashDefaultType=index+1;
            if(mDialogDefalutCover!=null){
                mDialogDefalutCover.dismiss();
            }
        }
    }
    /**
     * Draws a 320×240 cover: a solid color, the library icon centered horizontally at y=24 (h/10),
     * and the title in bold white centered at x=160. Titles under 8 characters get one baseline at
     * y=192. Longer ones are split after the fourth character into two lines; with a line height
     * of 30, the baselines are 180 and 210.
     */
    private Bitmap getDefaultConver(String color,String title){
        //创造bitmap
        int w=320,h=240;
        Bitmap bp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bp);
        //绘制背景颜色
        c.drawColor(Color.parseColor(color));
        
        //绘制图标
        Bitmap bitmap =BitmapFactory.decodeResource(getResources(), R.drawable.library_icon);
        int x=(w-bitmap.getWidth())/2,y=h/10;
        c.drawBitmap(bitmap, x, y, null);
        // 3.写字
        Paint paint = new Paint();
        // Screens wider than 480 pixels use txt_size_title, narrower ones txt_size_title_big.
        paint.setTextSize(getResources().getDimension(MyEnvironment.ScreenW>480?R.dimen.txt_size_title:R.dimen.txt_size_title_big));
        paint.setColor(0xffffffff);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        x=w/2;
        if(title.length()<8){
            y=h-48;
            c.drawText(title, x, y, paint);
        }
        else{
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Line height runs from the font's top to its descent, rounded up, so both lines sit
            // above the bottom edge.
            int wordH=(int)Math.ceil(fm.descent - fm.top);
            y=h-wordH*2;
            c.drawText(title.substring(0, 4), x, y, paint);
            y+=wordH;
            c.drawText(title.substring(4), x, y, paint);
        }
        // 4保存数据
        c.save(Canvas.ALL_SAVE_FLAG);
        c.restore();
        return bp;
    }
    /**
     * 设置profile,只设置到client内存中
     */
    ImgCropSelectAct.OnBmpPersistSave profileSaveer=new ImgCropSelectAct.OnBmpPersistSave(){
        @Override
        public void onBmpSave(Bitmap bmp) {
            if (bmp != null) {
                setSelectedCover(bmp);
                mLibrary.lSplashDefaultType=-1;//不适用默认封面
            }
        }
    };
    
    /**
     * 提交信息
     */
    private class SubmitTask extends LoaderAsyncTask {
        /**
         * Runs on the UI thread when the task is built in onClick, so every view read happens here
         * and doInBackground works only on the model.
         */
        public SubmitTask(Context context) {
            super(context);
            // 收集创建内容
            mLibrary.lname = mEditTitle.getText().toString();
            // Tags and the delivery topic are normalized with ';' as separator. A blank topic is
            // stored as null rather than as an empty string.
            mLibrary.tag = Helper.strKeywordNorm(((TextView) findViewById(R.id.tag)).getText().toString(), ';');
            mLibrary.ldes = ((TextView) findViewById(R.id.des)).getText().toString();
            //radio信息
            mLibrary.passStyle=(radioGroupPass.getSelected()==RADIO_PASS_MAN ? "man":"auto");
            mLibrary.deliverStyle=(radioGroupDeliver.getSelected()==RADIO_DELIVER_DIRECT ? "man":"auto");
            if(mEditTopic.getText().toString().trim().length()>0){
                mLibrary.deliverTopic=Helper.strKeywordNorm(mEditTopic.getText().toString(), ';');
            }
            else{
                mLibrary.deliverTopic=null;
            }
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            LibraryService service = new LibraryService();
            mService = service;
            // 名称合法性检测
            if (!mLibrary.lname.equals(mNickPrev)) {
                if (service.checkNameExist(mLibrary.lname)) {
                    return false;
                }
                //检测生成和上传封面
                if(mLibrary.lSplashDefaultType>0){
                    mBitmapProfile=getDefaultConver(SPLASH_COLORS[(mLibrary.lSplashDefaultType-1)%SPLASH_COLORS.length],mLibrary.lname);
                }
            }
            // 创建情况下获取ID
            if (mCreate && mLibrary.lid == -1) {
                mLibrary.lid = service.createLibraryID();
                if (mLibrary.lid == -1) {
                    return false;
                }
            }
            //上传封面
            if (mBitmapProfile != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Compresses to JPEG at quality 80. If compression or upload fails, the bitmap is
                // kept and the library is still saved without a new image ID.
                boolean ret = mBitmapProfile.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                if (ret && service.updateLibraryProfile(byteArrayOutputStream.toByteArray(), mLibrary.lid, mLibrary.profileImgID)) {
                    mLibrary.profileImgID = Helper.getXmlContent(service.getXml(), "image_id");
                    mBitmapProfile = null;
                }
            }
            //提交视频筒
            boolean succ=service.editLibrary(mLibrary,mCreate);
            if(succ){
                // Replaces lSplash only when the response carries a non-empty library_splash
                // value; otherwise the old one stays.
                String ss=Helper.getXmlContent(service.getXml(), "library_splash");
                if(ss!=null && ss.length()>0){
                    mLibrary.lSplash=ss;
                }
            }
            return succ;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                mToastStr = mCreate ? "视频筒创建成功！" : "视频筒修改成功！";
                // A new library is inserted at the top of the cached adapter's list, and an edited
                // one is copied back into the cached object.
                if (mCreate && mLibraryAdapter != null) {
                    mLibraryAdapter.addItem(0, mLibrary);
                    mLibraryAdapter.notifyDataSetChanged();
                }
                if(mLibraryExist!=null){
                    mLibraryExist.copy(mLibrary);//修改内容
                }
                finish();
            }
            super.onPostExecute(result);
        }
    }
    
}
