/*
 * Shows one post (VBlog) taken from CacheService, with its counts, video thumbnail, any forwarded
 * source post and its latest comments, and routes every tap through onClick. onCreate reads the
 * post and the home list adapter from the cache, builds the view, and then starts background
 * tasks. LoaderOther re-reads the audit status while it is below 2. LoadComment fills the comment
 * area. LoaderDynamic, also started on each onResume, reloads the counts and writes them to
 * VBlogDB. Server actions such as collect and delete run through LoadAsyncClick, whose result
 * either bumps a count or removes the post from the previous list and closes the screen; other
 * taps pass the post on through Intent extras or CacheService.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextLink;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.player.ActFullOsplayer;
import com.bravatro.weibo.player.PlayItemInfo;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.store.DatabaseHelper;
import com.bravatro.weibo.store.VBlogDB;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.net.URLEncoder;
import java.util.List;

public class BlogDetailAct extends Activity implements View.OnClickListener {
    VBlog mBlog;
    /**
     * A BaseFrameUser when a token exists, otherwise a BaseFrameVisitor; the same token check
     * later decides which operation bars are hidden.
     */
    BaseFrame mBaseFrame;
    /**
     * Adapter of the previous list, passed through the cache under "AdapterHome"; it may be null
     * and is used only to drop the post after a delete.
     */
    ListBaseAdapter<VBlog> mAdapterPrev;
    /**
     * Local store that receives refreshed counts from LoaderDynamic and changed audit status from
     * LoaderOther.
     */
    VBlogDB mVBlogDB = new VBlogDB();
    LinearLayout mLayoutComments;
    /**
     * Kept so onDestroy can cancel it and so refresh does not start a second comment load while
     * one is running.
     */
    LoadComment mLoadAsyncComment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	if (CacheService.getToken() != null) mBaseFrame = new BaseFrameUser(this, R.layout.blog_detail, 0);
	else mBaseFrame = new BaseFrameVisitor(this, R.layout.blog_detail);
	mBaseFrame.setBar(BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, "信息正文");
	// The key is the class's simple name, "VBlog", the same key that the view_src branch writes
	// before opening another instance of this screen.
	mBlog = (VBlog) CacheService.get(VBlog.class.getSimpleName(), true);
	mAdapterPrev = (ListBaseAdapter<VBlog>) CacheService.get("AdapterHome", true);
	// With no post there is nothing to show, and loadControls and every task dereference mBlog, so
	// finish before touching any views.
	if (mBlog == null) {
	    finish();
	    return;
	}
	mLayoutComments = (LinearLayout) findViewById(R.id.layout_comments);
	loadControls();
	fillValues();
	// Status is re-read only while isStatusOver is false, that is while audit is below 2.
	if (!isStatusOver()) new LoaderOther().execute();
	mLoadAsyncComment = new LoadComment();
	mLoadAsyncComment.execute();
    }
    LoadImgHandler mHandler=new LoadImgHandler();
    @Override
    protected void onResume() {
	// The handler is registered with the shared LoaderService on each resume, so image loads
	// report to whichever screen is in front.
	LoaderService.getService().setHandler(mHandler);
	super.onResume();
	// Counts are reloaded each time the screen returns, for example after commenting or forwarding
	// from another screen.
	if (mBlog != null) new LoaderDynamic().execute();
    }
    @Override
    protected void onDestroy() {
	// Only the comment task is cancelled here.
	if (mLoadAsyncComment != null) mLoadAsyncComment.cancel(true);
	super.onDestroy();
    }
    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.back:
	    finish();
	    break;
	case R.id.layout_profile:
	    Intent i = new Intent(this, HomePageAct.class).putExtra("UId", mBlog.uid);
	    // REORDER_TO_FRONT brings an existing HomePageAct forward instead of stacking a new one.
	    startActivity(i.putExtra("Nick", mBlog.nickName).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	    break;
	case R.id.video_profile:
	    if (!Helper.isValidUrl(mBlog.videoUrl)) Toast.makeText(this, "无效的资源地址", Toast.LENGTH_SHORT).show();
	    else startPlayer();
	    break;
	case R.id.comment_src:
	    i = new Intent(this, WritePublishAct.class);
	    i.putExtra("VBlogId", mBlog.blogSrc.vId);
	    i.putExtra("Func", 0);
	    startActivity(i);
	    break;
	case R.id.rehand_src:
	    i = new Intent(this, RelayBlogAct.class);
	    i.putExtra("VBlogId", mBlog.blogSrc.vId);
	    startActivity(i);
	    break;
	// Both collect buttons go to LoadAsyncClick, which chooses this post's id or the source post's
	// id from the view id.
	case R.id.layout_collect: //收藏本微吧
	case R.id.collect_src://收藏转发微吧
	    new LoadAsyncClick(this, v.getId()).execute();
	    break;
	case R.id.view_src:
	    i = new Intent(this, BlogDetailAct.class);
	    // This changes mBlog.blogSrc in place, giving it the forward's play count, thumbnail,
	    // duration and video URL before it is cached for the new screen.
	    VBlog destBlog = mBlog.blogSrc;
	    destBlog.plays = mBlog.plays;
	    destBlog.vProfile = mBlog.vProfile;
	    destBlog.duration = mBlog.duration;
	    destBlog.videoUrl=mBlog.videoUrl;
	    CacheService.set(VBlog.class.getSimpleName(), destBlog);
	    startActivity(i);
	    break;
	case R.id.email_share:
	    // Sharing needs audit exactly 2; for any other value the toast text comes from
	    // VBlog.getAuditDes.
	    if (mBlog.audit != 2) {
		Toast.makeText(this, VBlog.getAuditDes(mBlog.audit) + ",无法分享", Toast.LENGTH_SHORT).show();
		return;
	    }
	    // Someone other than the owner may share only a public post (visibility 0).
	    if (CacheService.getUid() != mBlog.uid && mBlog.visibility != 0) {
		Toast.makeText(this, "非公开TA人视频无法分享！", Toast.LENGTH_SHORT).show();
		return;
	    }
	    String vId = mBlog.vId;
	    startActivity(new Intent(this, EmailShareAct.class).putExtra("BlogId", vId));
	    break;
	case R.id.sms_share:
	    if (mBlog.audit != 2) {
		Toast.makeText(this, VBlog.getAuditDes(mBlog.audit) + ",无法分享", Toast.LENGTH_SHORT).show();
		return;
	    }
	    if (CacheService.getUid() != mBlog.uid && mBlog.visibility != 0) {
		Toast.makeText(this, "非公开TA人视频无法分享！", Toast.LENGTH_SHORT).show();
		return;
	    }
	    i = new Intent(this, SmsShareAct.class);
	    // SmsShareAct and VisibilityModifyAct read the post from the cache under "VBlog", not from
	    // extras.
	    CacheService.set("VBlog", mBlog);
	    startActivity(i);
	    break;
	case R.id.accusate:
	    i = new Intent(this, WritePublishAct.class).putExtra("VBlogId", mBlog.vId);
	    // Reporting opens the same writer as commenting but with Func 3; the comment buttons pass
	    // Func 0.
	    i.putExtra("Func", 3);
	    startActivity(i);
	    break;
	case R.id.right_modify:
	    CacheService.set("VBlog", mBlog);
	    i = new Intent(this, VisibilityModifyAct.class);
	    startActivity(i);
	    break;
	case R.id.blog_del:
	    // Deletion starts only from the positive button; cancel does nothing.
	    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("删除提示:")
	    .setMessage("确认删除当前视频?").setPositiveButton("确定",
		    new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		    new LoadAsyncClick(BlogDetailAct.this, R.id.blog_del).execute();
		}
	    }).setNegativeButton("取消", null).show();
	    break;
	case R.id.layout_comment:
	    i = new Intent(this, WritePublishAct.class);
	    i.putExtra("VBlogId", mBlog.vId);
	    i.putExtra("Func", 0);
	    startActivity(i);
	    break;
	case R.id.layout_rehand:
	    // Forwarding needs audit 2 and visibility 0 even for the owner, which is stricter than the
	    // sharing checks.
	    if (mBlog.audit != 2) {
		Toast.makeText(this, VBlog.getAuditDes(mBlog.audit) + ",无法转发！", Toast.LENGTH_SHORT).show();
		return;
	    }
	    if (mBlog.visibility != 0) {
		Toast.makeText(this, "非公开视频不可转发！", Toast.LENGTH_SHORT).show();
		return;
	    }
	    i = new Intent(this, RelayBlogAct.class);
	    i.putExtra("VBlogId", mBlog.vId);
	    if (mBlog.blogSrc != null) {//转发微吧需要加入原来的注释
		// A forward of a forward keeps the chain: for nickname "a" and des null, the prefilled
		// content is "//@a:".
		i.putExtra("Content", "//@" + mBlog.nickName + ":" + (mBlog.des==null?"":mBlog.des));
	    }
	    startActivity(i);
	    break;
	case R.id.see_all:
	    i = new Intent(this, CommentListAct.class);
	    i.putExtra("VBlogId", mBlog.vId);
	    startActivity(i);
	    break;
	case R.id.comment_layout:
	    // Each comment row carries its Comment as a tag, set by LoadComment.
	    final Comment comment = (Comment) v.getTag();
	    String[] items = { "回复评论", "个人信息" };
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    AlertDialog click = builder.setItems(items, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    // Item 0 (reply) needs a login and prefills "回复@nick:"; item 1 opens the commenter's
		    // home page.
		    if (which == 0) {
			if (CacheService.getToken() == null) {
			    Toast.makeText(BlogDetailAct.this, "登录后马上可以回复", Toast.LENGTH_SHORT).show();
			    return;
			}
			Intent i = new Intent(BlogDetailAct.this, WritePublishAct.class).putExtra(
				"VBlogId", comment.vid);
			i.putExtra("Func", 0).putExtra(
				"Content", "回复@" + comment.nickName + ":");
			startActivity(i);
		    } else if (which == 1) {
			Intent i = new Intent(BlogDetailAct.this, HomePageAct.class).putExtra("UId",
				comment.uid);
			startActivity(i.putExtra("Nick", comment.nickName));
		    }
		}
	    }).create();
	    click.show();
	    break;
	case R.id.refresh:
	    if (!isStatusOver()) new LoaderOther().execute();
	    new LoaderDynamic().execute();
	    // A new comment task starts only when none exists or the last one has FINISHED, so two
	    // loads never fill the layout at once.
	    if (mLoadAsyncComment == null||mLoadAsyncComment.getStatus()==AsyncTask.Status.FINISHED) {
		mLoadAsyncComment = new LoadComment();
		mLoadAsyncComment.execute();
	    }
	    Toast.makeText(this, "刷新中...", Toast.LENGTH_SHORT).show();
	    break;
	default:
	    break;
	}
    }
    private void startPlayer() {
	String rtspUrl = mBlog.videoUrl;
	if (rtspUrl.indexOf("?") == -1) rtspUrl += "?";
	if (!rtspUrl.endsWith("client=")) rtspUrl += "&client=";
	rtspUrl += URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER);
	NetManager.checkNetWork();
	String netstr = NetManager.getTelNetWrokType().toLowerCase();
	// Any network type other than wifi or 3g is reported as 2g.
	if (!netstr.equals("wifi") && !netstr.equals("3g")) netstr = "2g";
	rtspUrl += "&net=" + netstr;
	if (CacheService.getToken() != null) {
	    rtspUrl += "&user_tocken=" + CacheService.getToken();
	}
	rtspUrl += "&imei=" + URLEncoder.encode(SkinDef.IMEI);
	// The player title comes from the source post's text when this post is a forward, cut by
	// Helper.getStartSub with 20; null becomes "".
	String name = Helper.getStartSub(20, mBlog.blogSrc == null ? mBlog.des : mBlog.blogSrc.des);
	if (name == null) name = "";
	PlayItemInfo itemInfo = new PlayItemInfo(name, rtspUrl);
	Intent i = new Intent(this, ActFullOsplayer.class).putExtras(itemInfo.getBundle());
	startActivity(i);
    }
    /**
     * Wires the click listeners and sets visibility by role. Visitors lose both operation bars.
     * Logged-in non-owners lose modify and delete. Owners lose the report button, and also lose
     * modify when the post is a forward. It then fills the text fields and the forwarded-source
     * block.
     */
    private void loadControls() {
	if (mBlog == null) return;
	this.findViewById(R.id.back).setOnClickListener(this);
	this.findViewById(R.id.refresh).setOnClickListener(this);
	this.findViewById(R.id.layout_profile).setOnClickListener(this);
	this.findViewById(R.id.layout_comment).setOnClickListener(this);
	this.findViewById(R.id.layout_rehand).setOnClickListener(this);
	this.findViewById(R.id.layout_collect).setOnClickListener(this);
	this.findViewById(R.id.see_all).setOnClickListener(this);

	this.findViewById(R.id.video_profile).setOnClickListener(this);
	int[] ids2 = { R.id.sms_share, R.id.email_share, R.id.accusate, R.id.right_modify, R.id.blog_del };
	// The loop bound 5 is the length of ids2.
	for (int i = 0; i < 5; i++) {
	    findViewById(ids2[i]).setOnClickListener(this);
	}
	if (CacheService.getToken() == null) {
	    this.findViewById(R.id.layout_op0).setVisibility(View.GONE);
	    this.findViewById(R.id.layout_op).setVisibility(View.GONE);
	} else if (CacheService.getUid() != mBlog.uid) {
	    findViewById(R.id.right_modify).setVisibility(View.GONE);
	    findViewById(R.id.right_modify_suffix).setVisibility(View.GONE);
	    this.findViewById(R.id.blog_del).setVisibility(View.GONE);
	} else {
	    this.findViewById(R.id.accusate).setVisibility(View.GONE);
	    if(mBlog.blogSrc != null)
	    {
	    findViewById(R.id.right_modify).setVisibility(View.GONE);
	    findViewById(R.id.right_modify_suffix).setVisibility(View.GONE);
	    }
	}

	TextLink tk = new TextLink(this);
	TextView tv = (TextView) this.findViewById(R.id.des);
	tk.setText(tv, mBlog.des);

	tv = (TextView) this.findViewById(R.id.nickname);
	tv.setText(mBlog.nickName);
	//for client-desc
	TextView cdv = (TextView) findViewById(R.id.client_des);
	// A null client description is shown as "手机".
	String clidestxt = mBlog.clientDes == null ? "手机" : mBlog.clientDes;
	cdv.setText("来自：" + clidestxt);
	//for desc_time text
	TextView timedes = (TextView) this.findViewById(R.id.time_des);
	timedes.setText(Helper.getTimeDes(mBlog.timeAt));
	View core = findViewById(R.id.layout_core);

	TextView timestamp = (TextView) findViewById(R.id.time_publish);
	TextView blogsrctxt = (TextView) findViewById(R.id.blogsrc_des);
	TextView blogsrcinvisible = (TextView) findViewById(R.id.blog_src_invisible);
	// For an original post the timestamp is its own time; for a forward, the dashed divider is
	// hidden and the block shows the source post instead.
	if (mBlog.blogSrc == null) {
	    timestamp.setText(Helper.getTimeDes(mBlog.timeAt));
	} else {
	    this.findViewById(R.id.divider_dash).setVisibility(View.GONE);
	    // A source that is not public hides the core block and shows only the source's nickname,
	    // if any, colored, followed by a fixed notice.
	    if (mBlog.blogSrc.visibility != 0) {
		blogsrcinvisible.setVisibility(View.VISIBLE);
		core.setVisibility(View.GONE);
		StringBuilder sBuilder = new StringBuilder();
		if (mBlog.blogSrc.nickName != null && mBlog.blogSrc.nickName.length() > 0) {
		    sBuilder.append("<font color=#0586CA>").append(mBlog.blogSrc.nickName).append(": </font><br><br>");
		}
		sBuilder.append("本视频已删除或取消公开权限。");
		blogsrcinvisible.setText(Html.fromHtml(sBuilder.toString()));
	    }else {
		core.setBackgroundResource(R.drawable.vb_src_bg);
		core.setPadding(5, 0, 0, 5);
		this.findViewById(R.id.layout_src_op).setVisibility(View.VISIBLE);
		//register click event
		int[] ids = { R.id.rehand_src, R.id.comment_src, R.id.collect_src, R.id.view_src };
		// The source's own buttons are wired only when the source is public, which matches where
		// layout_src_op becomes visible.
		for (int i = 0; i < 4; i++) {
		    findViewById(ids[i]).setOnClickListener(this);
		}
		timestamp.setText(Helper.getTimeDes(mBlog.blogSrc.timeAt));
		blogsrctxt.setVisibility(View.VISIBLE);
		tk.setText(blogsrctxt, "@" + mBlog.blogSrc.nickName + ": " + mBlog.blogSrc.des);
	    } 
	}
    }
    /**
     * Re-reads every count from mBlog on each call, so the tasks can update a field such as
     * favorites and then call this to refresh the labels. It is called from onCreate and from each
     * onPostExecute on the UI thread. Source counts are written only for a public source.
     */
    private synchronized void fillValues() {
	if (mBlog == null) return;
	LoaderService loaderService = LoaderService.getService();
	loaderService.drawView((ImageView) findViewById(R.id.profile), mBlog);
	TextView tv = (TextView) findViewById(R.id.visibility);
	tv.setText(VBlog.getVisibilityDes(mBlog.visibility));
	((ImageView) findViewById(R.id.visibility_icon)).setImageResource(VBlog.getVisibilityIcon(mBlog.visibility));
	loaderService.drawView0((ImageView) findViewById(R.id.video_profile), 0, mBlog);

	tv = (TextView) this.findViewById(R.id.duration_des);
	tv.setText(Helper.getDurationDes(mBlog.duration));
	tv = (TextView) findViewById(R.id.count_play);
	tv.setText(mBlog.plays + "次");

	((TextView) findViewById(R.id.comment_view)).setText("评论 " + mBlog.comments);
	((TextView) findViewById(R.id.rehand_view)).setText("转发 " + mBlog.reHands);
	((TextView) findViewById(R.id.collect_view)).setText("收藏 " + mBlog.favorites);

	if (mBlog.blogSrc != null && mBlog.blogSrc.visibility == 0) {
	    ((TextView) findViewById(R.id.comment_src)).setText("评论" + mBlog.blogSrc.comments);
	    ((TextView) findViewById(R.id.rehand_src)).setText("转发" + mBlog.blogSrc.reHands);
	    ((TextView) findViewById(R.id.collect_src)).setText("收藏" + mBlog.blogSrc.favorites);
	}
    }

    /**
     * Audit 2 is the state that allows sharing and forwarding; at 2 or above no further status
     * polling is started.
     */
    private boolean isStatusOver() {
	return mBlog.audit >= 2;
    }

    private class LoadAsyncClick extends LoaderAsyncTask {
	int mViewId;
	public LoadAsyncClick(Context context, int viewid) {
	    super(context);
	    mViewId = viewid;
	}
	@Override
	protected Boolean doInBackground(Void... params) {
	    VBlogService service = new VBlogService();
	    mService = service;
	    // Chooses the server call by view id; any other id returns false without a request.
	    return mViewId == R.id.blog_del ? service.delBlog(mBlog.vId) : mViewId == R.id.layout_collect ? service
		    .favoriteBlog(mBlog.vId) : mViewId == R.id.collect_src ? service.favoriteBlog(mBlog.blogSrc.vId) : false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    // A null result counts as failure; mToastStr is set before the super call runs.
	    if (result == null) result = false;
	    if (result) {
		if (mViewId == R.id.blog_del) {
		    mToastStr = "删除成功！";
		    if (mAdapterPrev != null) {
			mAdapterPrev.removeItem(mBlog);
			mAdapterPrev.notifyDataSetChanged();
		    }
		    // After a successful delete, the post leaves the previous list, DatabaseHelper deletes
		    // on VBlogDB.TABLE, and the screen closes.
		    DatabaseHelper.getInstance().delete(VBlogDB.TABLE);
		    BlogDetailAct.this.finish();
		} else if (mViewId == R.id.layout_collect) {//成功，要修改下面的数字
		    mToastStr = "收藏成功！";
		    // The count is bumped locally rather than reloaded from the server.
		    mBlog.favorites++;
		    fillValues();
		} else if (mViewId == R.id.collect_src) {
		    mToastStr = "收藏成功！";
		    mBlog.blogSrc.favorites++;
		    fillValues();
		}
	    }
	    super.onPostExecute(result);
	}
    }

    /**
     * Calls loadComments with 0 and 5 for this post. A null list leaves the existing rows; any
     * non-null list, even an empty one, replaces them.
     */
    private class LoadComment extends AsyncTask<Void, Void, Boolean> {
	LayoutInflater inflater = LayoutInflater.from(BlogDetailAct.this);
	List<Comment> mListComment;
	@Override
	protected Boolean doInBackground(Void... params) {
	    VBlogService service = new VBlogService();
	    String vId = mBlog.vId;
	    mListComment = service.loadComments(vId, 0, 5);
	    return true;
	}
	@Override
	protected void onPostExecute(Boolean result) {
	    if (mListComment != null) {
		mLayoutComments.removeAllViews();
		for (int i = 0, j = mListComment.size(); i < j; i++) {
		    // Each row is inflated and tagged with its Comment, and its click goes to this
		    // activity's comment_layout case.
		    View viewComment = inflater.inflate(R.layout.comment_enum_item, null);
		    mLayoutComments.addView(viewComment);
		    Comment comment = mListComment.get(i);
		    View owernerLayout = viewComment.findViewById(R.id.comment_layout);
		    owernerLayout.setTag(comment);
		    owernerLayout.setOnClickListener(BlogDetailAct.this);
		    TextView tv = (TextView) viewComment.findViewById(R.id.comment_user);
		    tv.setText(comment.nickName);
		    tv = (TextView) viewComment.findViewById(R.id.comment_time_des);
		    tv.setText(Helper.getTimeDes(comment.timeAt));
		    tv = (TextView) viewComment.findViewById(R.id.comment_des);
		    tv.setText(AppHelper.transferAtColor(comment.txt));
		}
	    }
	}
    }

    /**
     * When true, LoaderDynamic.doInBackground returns false without loading; onPostExecute resets
     * it to false.
     */
    boolean mLoadingDynamic;
    public class LoaderDynamic extends AsyncTask<Void, Void, Boolean> {
	@Override
	protected Boolean doInBackground(Void... params) {
	    if (mLoadingDynamic) return false;
	    VBlogService service = new VBlogService();
	    boolean ret = service.loadDynamicData(mBlog);
	    // The source post is reloaded only after this post's reload succeeds, so the result is
	    // true only when both succeed.
	    if (mBlog.blogSrc != null && ret) ret = service.loadDynamicData(mBlog.blogSrc);
	    return ret;
	}
	@Override
	protected void onPostExecute(Boolean result) {
	    boolean r = result == null ? false : result;
	    if (r) {
		fillValues();
		// Both refreshed posts are persisted only on success, after the labels are repainted.
		mVBlogDB.updateDynamic(mBlog);
		if (mBlog.blogSrc != null) mVBlogDB.updateDynamic(mBlog.blogSrc);
	    }
	    mLoadingDynamic = false;
	}
    }
    private class LoaderOther extends AsyncTask<Void, Void, Boolean> {
	@Override
	protected Boolean doInBackground(Void... params) {
	    VBlogService service = new VBlogService();
	    List<VBlog> ls = service.loadBlogById(mBlog.vId);
	    // Success requires exactly one post in the result; the status is copied and stored only
	    // when it differs. There is no onPostExecute, so the new audit value only affects later
	    // checks such as isStatusOver and the share and forward guards.
	    boolean ret = (ls != null && ls.size() == 1);
	    if (ret) {
		VBlog geted = ls.get(0);
		if (mBlog.audit != geted.audit) {
		    mBlog.audit = geted.audit;
		    mVBlogDB.updateStatusOnce(mBlog);
		}
	    }
	    return ret;
	}
    }
}
