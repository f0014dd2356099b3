/*
 * Shows one video opus, with a header holding the player, author, like state and a gallery of
 * template and sub-sections, and a paged list of comments beneath it. The opus arrives either as a
 * VOpus that start() puts in BeanCache, or as an "OpusId" extra with an optional cached Comment to
 * answer. LoadAsync fetches the detail and a page of comments, then fills the header. Clicks from
 * the header, comment rows and gallery items all come back to onClick, keyed by view id, with
 * adapter positions carried as view tags. Server actions run in ExeAsync (like, visibility,
 * deleting the opus or a comment) and in TaskComment (posting), and they share state through
 * opusNow, opusView, isLiked, headView and commentReply.
 */
package com.quatanix.show;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanix.Config;
import com.quatanix.R;
import com.quatanix.common.IntentFactory;
import com.quatanix.common.Monitor;
import com.quatanix.common.TextFormater;
import com.quatanix.creator.FodderDetailAct;
import com.quatanix.model.Comment;
import com.quatanix.model.Fodder;
import com.quatanix.model.OpusInDetail;
import com.quatanix.model.Template;
import com.quatanix.model.VOpus;
import com.quatanix.openplat.PlatHelper;
import com.quatanix.rmi.AppGenericService;
import com.quatanix.rmi.VideoService;
import com.quatanix.template.TplDetailActivity;
import com.quatanix.user.TaActivity;
import com.widget.AlertDlg;
import com.widget.LibApp;
import com.widget.LoaderAsyncTask;
import com.widget.Logger;
import com.widget.RecyBaseAdapter;
import com.widget.Session;
import com.widget.ViewHelper;
import com.widget.clientservice.BeanCache;
import com.widget.extend.ProgressTextView;
import com.widget.image.Gallery;
import com.widget.service.GenericService;
import com.widget.support.BaseActivity;
import com.widget.support.FloatPlayer;
import com.widget.util.Helper;
import com.widget.util.MapIntStringArray;
import com.widget.util.NetManager;

/**
 * Serves as the single click and long-click listener for the header, the comment rows and the
 * gallery items, dispatching on view id.
 */
public class OpusDetailAct extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Set only from the "OpusId" extra when no VOpus was cached; LoadAsync prefers opusNow.id once
     * opusNow exists.
     */
    long opusID;
    VOpus opusNow;
    /**
     * Full detail returned by loadOpusV; null until the first load completes, so the handlers
     * check it before reading permission, user or sub-sections.
     */
    OpusInDetail opusView;
    /**
     * Taken from the cache only on the open-by-id path; initOpusMoreDetail applies it once as the
     * reply target and then clears it.
     */
    Comment initCommentReply;
    /**
     * Pending reply target set by doReplyComment; the next send reads it and sets it back to null.
     */
    Comment commentReply;

    /**
     * Local like state, reset from opusView.has_like whenever the header is filled and flipped
     * only after a like or unlike request succeeds.
     */
    boolean isLiked;
    MyAdaper adapterNow;
    GalleryAdapter galleryAdapter;
    /**
     * Set when the adapter creates the header row; every later header update reads views through
     * it.
     */
    View headView;

    /**
     * Action id for comment deletion, used in ExeAsync's switch next to R.id values, so it has to
     * differ from those ids for the cases to stay apart.
     */
    static final int R_ID_DEL_COMMENT = 10000;

    /**
     * Passes the opus through BeanCache instead of Intent extras and starts from the top activity;
     * onCreate reads it back with getOnce.
     */
    public static void start(VOpus opus) {
        BeanCache.get().put(opus);
        Activity context = getTop();
        context.startActivity(new Intent(context, OpusDetailAct.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A cached VOpus wins; without one a positive "OpusId" extra is required, so a missing
        // extra (read as 0) finishes the activity at once.
        opusNow = BeanCache.get().getOnce(VOpus.class);
        if (opusNow == null) {
            opusID = getIntent().getLongExtra("OpusId", 0);
            initCommentReply = BeanCache.get().getOnce(Comment.class);
            if (opusID <= 0) {
                finish();
                Logger.e("opus is null,but into OpusDetailAct..");
                return;
            }
        }

        // init must run before LoadAsync is created, because the task's constructor captures
        // adapterNow as its taskAdapter.
        setRecycleContentView(R.layout.opus_detail);
        setActionBarBack();
        init();
        new LoadAsync(OpusDetailAct.this, 0).execute();
    }

    private void init() {
        initOpusRelate();
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapterNow = new MyAdaper();
        recyclerView.setAdapter(adapterNow);
        findViewById(R.id.comment_send).setOnClickListener(this);
    }

    private void initOpusRelate() {
        // Does nothing until opusNow is known; LoadAsync calls it again after loading by id, and
        // only the owner gets the overflow icon that opens the delete and visibility menu.
        if (opusNow == null) return;
        setTitle(opusNow.title);
        if (opusNow.user != null && opusNow.user.id == Session.getUid()) {
            setActionBarIconR(R.drawable.action_bar_more);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.usr_profile:
            case R.id.nickname:
                if (opusView != null && opusView.user != null) {
                    startActivity(IntentFactory.goUserHomepage(opusNow.user.id, null));
                }
                break;
            case R.id.action_bar_iconR:
                // Item 0 is always delete; item 1 offers the opposite of the current mode: "set
                // public" when the opus is private, otherwise "set private", which is also shown
                // while opusView is still null.
                String[] items=new String[2];
                items[0]="删除";
                if(opusView!=null&&opusView.permission_mode==OpusInDetail.PERMISSION_ME){
                    items[1]="设为公开";
                }else{
                    items[1]="设为私有";
                }
                new AlertDlg(this, items, v)
                        .setClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(which==0){
                                    delOpus();
                                    return;
                                }
                                if(opusView==null) return;
                                // which==1 toggles visibility; ExeAsync decides the direction from
                                // opusView.
                                new ExeAsync(getBaseContext(),R.id.switch_opus_visi,0).execute();
                            }
                        }).show();
                break;
            case R.id.layout_frag_series:
                // The tag holds the gallery position; a template takes position 0, so with a
                // template, position 2 maps to sub_sections index 1.
                int index = (int) v.getTag();
                if (opusView.hasTemplate()) {
                    if (index == 0) {
                        BeanCache.get().put(opusView.template);
                        startActivity(new Intent(this, TplDetailActivity.class));
                        return;
                    }
                    index--;
                }
                Fodder mf = opusView.sub_sections.get(index);
                BeanCache.get().put(mf);
                startActivity(new Intent(this, FodderDetailAct.class));
                break;
            case R.id.like:
                new ExeAsync(getBaseContext(),v.getId(),0).execute();
                break;
            case R.id.share:
                if(opusNow!=null)PlatHelper.share(this, opusNow, null,true);
                break;
            case R.id.refresh:
            case R.id.refresh_pull_foot:
            case R.id.refresh_pull_head:
                // Refresh and both pull gestures reload the opus and a comment page; the view id
                // is passed as the clicked view so the task can tell them apart.
                new LoadAsync(OpusDetailAct.this, v.getId()).execute();
                break;
            case R.id.comment_send:
                 // 检测是否绑定手机，
                if(!Session.get().isMobileBind()&& Session.logined()){
                    startActivity(IntentFactory.goPhoneBind());
                    Toast.makeText(this,"手机绑定一个呗",Toast.LENGTH_SHORT).show();
                    return;
                }
                final EditText commentV = (EditText) findViewById(R.id.comment_content);
                commentV.setHint(null);
                // The reply target is taken and cleared before validation, so an empty or
                // duplicate submission also drops it.
                final Comment comment = commentReply;
                commentReply = null;
                String content = commentV.getText().toString().trim();
                if (content.trim().length() > 0) {
                    // Only the newest comment (data index 0) is compared, so repeating an older
                    // own comment is still sent.
                    if(adapterNow!=null&&adapterNow.getDataSize()>0){
                        Comment first = adapterNow.getData(0);
                        if(first.user.id==Session.getUid()&&content.equals(first.content)){
                            Toast.makeText(this,"您已重复评论相同内容",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    TaskComment task = new TaskComment((ProgressTextView) v,commentV,comment);
                    task.execute();
                } else {
                    Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.profile:
                // Row views carry their adapter position as a tag, set in onBindViewHolder.
                Comment comment1 = adapterNow.getItem((int)v.getTag());
                TaActivity.goTa(this,comment1.user.id, comment1.user.nick_name);
                break;
            case R.id.comment_reply:
                Comment mComment2 = adapterNow.getItem((int) v.getTag());
                doReplyComment(mComment2);
                break;
        }
    }


    @Override
    public boolean onLongClick(View v) {
        if(v.getId()==R.id.layout_comment_item){
            // Maps the long-pressed row to its adapter position, which onItemClick passes straight
            // to getItem.
            onItemClick(v,getRecyclerView().getLayoutManager().getPosition(v));
        }
       return true;
    }

    private void doReplyComment(Comment comment) {
        // Sets the reply target, puts "reply to nick:" in the input hint when the author is known,
        // and opens the keyboard on the input.
        if(comment==null) return;
        commentReply = comment;
        final EditText commentV = (EditText) findViewById(R.id.comment_content);
        if (null != comment.user) {
            String str = comment.user.nick_name;
            str = "回复" + str + ":";
            commentV.setHint(str);
        }
        commentV.requestFocus();
        ViewHelper.showSoftInput(this,commentV);
    }

    /**
     * Posts a comment in the background; the constructor runs on the caller's thread, hiding the
     * keyboard, building the final text and starting the button's progress before execute().
     */
    private class TaskComment extends AsyncTask<Void, Void, Boolean>{
        EditText contentView;
        /**
         * Stays 0 when the comment is not a reply.
         */
        long replyToUid;
        ProgressTextView ptv;
        String content;
        Comment mComment;
        VideoService videoService= new VideoService();
        public TaskComment(ProgressTextView tv,EditText input,Comment replyTo) {
            contentView = input;
            ViewHelper.hideSoftInput(input.getWindowToken());
            this.content = contentView.getText().toString().trim();
            // A reply quotes the target's own text cut at its first "回复@" marker so quotes don't
            // nest; e.g. B answering "nice回复@A: hi" with "mine" sends "mine回复@B: nice".
            if (null != replyTo&&replyTo.user!=null) {
                String sub = replyTo.content;
                int end = sub.indexOf("回复@");
                if(end != -1) sub = sub.substring(0, end);
                this.content += "回复@" + replyTo.user.nick_name +": " + sub;
                replyToUid = replyTo.user.id;
            }
            ptv=tv;
            ptv.startProgress();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A null result means failure; the error text is then read from this same service
            // instance in onPostExecute.
            Comment mCom = videoService.comment(opusNow.id, content, replyToUid);
            if (null != mCom) {
                mComment = mCom;
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            ptv.endProgress();
            String str=null;
            if (aBoolean) {
                str="评论已经成功发送！";
                // Data index 0 sits after the header rows, so the inserted adapter position is
                // getHeadCount().
                adapterNow.addItem(0, mComment);
                adapterNow.notifyItemInserted(adapterNow.getHeadCount());
                // The rows below rebind so their tags point at their comments again.
                adapterNow.notifyItemRangeChanged(adapterNow.getHeadCount(), adapterNow.getItemCount() - adapterNow.getHeadCount());
                contentView.setText("");
                // Expires the cached comment list for this opus so the next load fetches it fresh.
                GenericService.expireCache(Comment.class,opusNow.id,"s");
            } else {
                 str = videoService.getErrDes();
                 str=str!=null?str:"评论发布失败！";
            }
            Toast.makeText(getBaseContext(), str, Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Deletion runs only after the positive button of this confirmation dialog.
     */
    private void delOpus(){
        new AlertDialog.Builder(this).setTitle("确认本作品？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ExeAsync(getBaseContext(),R.id.del_opus,0).execute();
                    }
                }).show();
    }

    private void initOpusMoreDetail() {
        // Fills the header from opusView; it runs on every header bind and after each reload, so
        // it re-sets texts and listeners and reuses the gallery adapter.
        if(opusView==null|| opusView.user==null) return;
        TextView tv=(TextView) headView.findViewById(R.id.nickname);
        tv.setText(opusView.user.nick_name);
        tv.setOnClickListener(this);

        ((TextView)headView.findViewById(R.id.user_sign)).setText(opusView.user.detail);

        ImageView iv= (ImageView) headView.findViewById(R.id.usr_profile);
        Gallery.get().drawView(iv,opusView.user);
        iv.setOnClickListener(this);
        isLiked = opusView.has_like;
        headView.findViewById(R.id.like).setSelected(opusView.has_like);
        initGallery();
        // The pending reply from the open-by-id path is applied once, after the header exists.
        if(initCommentReply!=null){
            doReplyComment(initCommentReply);
            initCommentReply=null;
        }
    }

    private void initGallery() {
        // The first call builds a horizontal list; later calls only swap in the new sub-sections.
        if(opusView==null) return;
        if(galleryAdapter!=null){
            galleryAdapter.setListItems(opusView.sub_sections);
            return;
        }
        RecyclerView rv=(RecyclerView) headView.findViewById(R.id.recycle_view_gallery);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(manager);
        GalleryAdapter ga=new GalleryAdapter();

        ga.setListItems(opusView.sub_sections);
        rv.setAdapter(ga);
        galleryAdapter=ga;
        if(opusView.hasTemplate()){
            ((TextView)headView.findViewById(R.id.tv_using)).setText("运用模板");
        }
    }

    public void onItemClick(View v, int index) {
        // Menu keys: 0 reply and 1 homepage for other users' comments, 2 delete for the opus owner
        // or the comment's author; e.g. another user's comment on your own opus gets all three,
        // your own comment gets only delete. The listener below checks which against the same
        // three numbers.
        MapIntStringArray mi = new MapIntStringArray(5);
        final Comment comment = adapterNow.getItem(index);
        long curUid = Session.getUid();
        if (curUid != comment.user.id) {
            mi.put(0, "回复评论");
            mi.put(1, "TA的主页");
        }
        if (curUid == opusNow.user.id || curUid == comment.user.id) {
            mi.put(2, "删除评论");
        }

        // Adapter position kept for ExeAsync, which uses it for getItem and removeItem.
        final int i=index;
        new AlertDlg(this, mi.getArrStr(), mi.getArrInt(), v, false)
                .setClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which==0){
                            doReplyComment(comment);
                        }else if(which==1){
                            TaActivity.goTa(OpusDetailAct.this, comment.user.id, comment.user.nick_name);
                        }else if(which==2){
                            new ExeAsync(getBaseContext(),R_ID_DEL_COMMENT,i).execute();
                        }
                    }
                }).show();
    }

    /**
     * Runs one server action chosen by the clicked id; mService is set for the base class, and
     * onPostExecute applies local changes only on success, then delegates to the base.
     */
    private class ExeAsync extends LoaderAsyncTask {
        int itemPos;

        public ExeAsync(Context c, int clicked, int index) {
            super(c, clicked);
            itemPos=index;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            VideoService service = new VideoService();
            mService = service;
            boolean res = false;
            switch (mViewClicked) {
                case R.id.like:
                    if(isLiked){
                        res = service.unLike(opusNow.id);
                    }else{
                        res = service.like(opusNow.id);
                    }
                    if(!res){
                        int err = mService.getErrCode();
                        // already liked / not liked yet: treat as success
                        if(err==AppGenericService.SEV_CODE_LIKED||err==AppGenericService.SEV_CODE_UNLIKED){
                            res=true;
                        }
                    }
                    break;
                case R.id.switch_opus_visi:
                    // This requests the opposite of the current visibility.
                    res = service.setOpusVisibility(opusNow.id,!opusView.isPublicVisi()?OpusInDetail.PERMISSION_ALL:OpusInDetail.PERMISSION_ME);
                    break;
                case R.id.del_opus:
                    res = service.delOpus(opusNow.id);
                    break;
                case R_ID_DEL_COMMENT:
                    // itemPos is an adapter position, matching how onItemClick obtained it.
                    Comment mComment = adapterNow.getItem(itemPos);
                    res = service.delComment(mComment.id);
                    break;

            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if(aBoolean){
                switch (mViewClicked){
                    case R.id.like:
                        isLiked=!isLiked;
                        headView.findViewById(R.id.like).setSelected(isLiked);
                        break;
                    case R.id.del_opus:
                            mToastStr="已经成功删除 !";
                            // Other screens are told about the deletion before this one closes.
                            Monitor.get().notifyEvent(Monitor.TARGET_OPUS, Monitor.ACTION_DEL, opusNow);
                            finish();
                        break;
                    case R_ID_DEL_COMMENT:
                        // Removes by adapter position, then rebinds the rows below so their
                        // position tags shift down by one.
                        adapterNow.removeItem(itemPos);
                        adapterNow.notifyItemRemoved(itemPos);
                        adapterNow.notifyItemRangeChanged(itemPos, adapterNow.getItemCount() - itemPos);
                        GenericService.expireCache(Comment.class,opusNow.id,"s");
                        break;
                    case R.id.switch_opus_visi:
                        mToastStr="成功设置 !";
                        // Flips the local mode the same way the request did, so the menu label
                        // follows the server.
                        opusView.permission_mode=(!opusView.isPublicVisi()?OpusInDetail.PERMISSION_ALL:OpusInDetail.PERMISSION_ME);
                }
            }
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Loads the detail and one page of comments for opusNow.id, or opusID when opened by id; the
     * comments go into mListData, which the base applies to taskAdapter.
     */
    private class LoadAsync extends LoaderAsyncTask {
        OpusInDetail opusV;
        public LoadAsync(Context c, int clicked) {
            super(c, clicked);
            taskAdapter = adapterNow;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            VideoService service = new VideoService();
            mService = service;
            long id = opusNow == null ? opusID : opusNow.id;
            opusV = service.loadOpusV(id, true);
            // A missing opus aborts before comments are fetched; onPostExecute then finishes the
            // activity.
            if (opusV == null) return false;
            mListData = service.loadComments(id, getPageRowIndex(), isClickRefresh());
            if (null == mListData) return false;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (opusV != null) {
                opusView = opusV;
                // When opened by id, the loaded detail also becomes opusNow; rebinding row 0 then
                // fills the player and header through onBindViewHolder.
                if(opusNow==null){
                    opusNow=opusV;
                    initOpusRelate();
                    adapterNow.notifyItemChanged(0);
                }else{
                    initOpusMoreDetail();
                }
            }else{
                finish();
            }
            super.onPostExecute(aBoolean);
        }
    }


    /**
     * Position 0 binds the opus header; later positions bind comments looked up with
     * getItem(position).
     */
    private class MyAdaper extends RecyBaseAdapter<Comment, ItemHoder> {
        /**
         * Lets the player autoplay only on the first header bind, and only over Wi-Fi.
         */
        boolean first=true;
        public MyAdaper() {
            super(1);
        }

        @Override
        public ItemHoder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_NORMAL) {
                View v = LayoutInflater
                        .from(getBaseContext())
                        .inflate(R.layout.opus_detail_comment_item, parent, false);
                return new ItemHoder(v, viewType);
            } else {
                View v = LayoutInflater
                        .from(LibApp.APP_CONTEXT)
                        .inflate(R.layout.opus_detail_head_item, parent, false);
                // Only like and share are wired here; the avatar and nickname get their listener
                // in initOpusMoreDetail.
                int[] ids=new int[]{R.id.like,R.id.share};
                ViewHelper.setClickListener(v, ids,OpusDetailAct.this);
                headView = v;
                return new ItemHoder(v, viewType);
            }
        }

        @Override
        public void onBindViewHolder(ItemHoder holder, int position) {
            if (position > 0) {
                Comment comment = getItem(position);
                // Tags hold adapter positions so onClick can fetch the comment; they go stale
                // after an insert or removal unless the rows are rebound.
                holder.commentReply.setTag(position);
                if (comment.user != null) {
                    Gallery.get().drawView(holder.profile, comment.user);
                    holder.nick.setText(comment.user.nick_name);
                }
                holder.profile.setTag(position);
                holder.createAt.setText(Helper.getTimeDes(comment.create_time));
                if (null != comment.content) {
                    // With a "回复@" marker, the text before it goes in des; if a ':' follows, the
                    // quote from '@' goes in desReplyTo, so "mine回复@B: nice" shows "mine" and "@B:
                    // nice".
                    int start = comment.content.indexOf("回复@");
                    if (start != -1) {
                        holder.des.setText(comment.content.substring(0, start));
                        if (comment.content.indexOf(":", start + 2) != -1) {
                            String str = comment.content.substring(start + 2);
                            TextFormater.formatOutput(holder.desReplyTo, str, true);
                        }
                        holder.desReplyTo.setVisibility(View.VISIBLE);
                        // Returns early so the plain-text path below does not overwrite des or
                        // hide desReplyTo.
                        return;
                    }
                }
                holder.des.setText(comment.content);
                holder.desReplyTo.setVisibility(View.GONE);
            } else {
                if(opusNow!=null){
                    FloatPlayer player = (FloatPlayer) holder.itemView.findViewById(R.id.float_palyer);
                    player.set(opusNow.video_url, Config.whScale);
                    if (first&&NetManager.get().isWifiConnected()) {
                        player.play();
                        first=false;
                    }
                    Gallery.get().drawView(player.getPosterImgView(), opusNow);
                    ((TextView) holder.itemView.findViewById(R.id.des)).setText(opusNow.detail != null ? opusNow.detail : opusNow.title);
                    // Each header bind also refreshes author, like state and gallery.
                    initOpusMoreDetail();
                }
            }
        }
    }

    /**
     * Comment views are looked up only for TYPE_NORMAL; the header holder leaves them null.
     */
    private class ItemHoder extends RecyclerView.ViewHolder {
        public ImageView profile;
        public TextView nick;
        public TextView des, desReplyTo, createAt;
        public View commentReply;

        public ItemHoder(View v, int type) {
            super(v);
            if (type == RecyBaseAdapter.TYPE_NORMAL) {
                profile = (ImageView) v.findViewById(R.id.profile);
                profile.setOnClickListener(OpusDetailAct.this);//評論者的頭像，點擊查看其主頁
                nick = (TextView) v.findViewById(R.id.nickname);
                createAt = (TextView) v.findViewById(R.id.create_at);
                des = (TextView) v.findViewById(R.id.des);
                commentReply = v.findViewById(R.id.comment_reply);
                commentReply.setOnClickListener(OpusDetailAct.this);
                v.setOnLongClickListener(OpusDetailAct.this);
                desReplyTo = (TextView) v.findViewById(R.id.reply_target);
            }
        }
    }

    /**
     * The constructor reads opusView, so this adapter can only be created after a load; a template
     * adds one leading item.
     */
    public class GalleryAdapter extends RecyBaseAdapter<Fodder, GalleryItemHoder> {
        boolean hasTemplate;

        public GalleryAdapter() {
            hasTemplate=opusView.hasTemplate();
        }

        @Override
        public GalleryItemHoder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater flater = LayoutInflater.from(getBaseContext());
            // Inflated without a parent; right padding spaces the horizontal items.
            View view = flater.inflate(R.layout.frag_series_item, null);
            view.setPadding(0,0, ViewHelper.PX_DIP10,0);
            view.setOnClickListener(OpusDetailAct.this);
            return new GalleryItemHoder(view, viewType);
        }
        @Override
        public void onBindViewHolder(GalleryItemHoder holder, int position) {
            if(position<=0&&hasTemplate){
                Template template=opusView.template;
                holder.des.setText(template.title);
                Gallery.get().drawView(holder.profile,template);
                // The tag is the raw gallery position; onClick subtracts the template slot itself.
                holder.itemView.setTag(position);
            }else{
                // Without a template, the position is the sub_sections index; with one, it is
                // shifted down by one.
                Fodder f = getData(hasTemplate?position-1:position);
                holder.des.setText(f.text);
                Gallery.get().drawView(holder.profile, f);
                holder.itemView.setTag(position);
            }
        }
        @Override
        public int getItemCount() {
            // Adds one to the data count for the template slot.
            return super.getItemCount()+(hasTemplate?1:0);
        }
    }

    private class GalleryItemHoder extends RecyclerView.ViewHolder {
        public ImageView profile;
        public TextView des;

        public GalleryItemHoder(View itemView, int type) {
            super(itemView);
            profile = (ImageView) itemView.findViewById(R.id.imageView);
            des = (TextView) itemView.findViewById(R.id.des);
        }
    }

}
