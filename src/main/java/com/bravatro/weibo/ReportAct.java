/*
 * Lets the user report a video or a comment whose id, title and content arrive as intent extras.
 * Ten reason options are built as toggleable text views, two per row. Only one reason can be
 * selected at a time. On submit, any typed text and the selected reason are joined into one
 * message. AsyncSubmit sends the message as a blog report if a blog id exists, otherwise as a
 * comment report, and closes the screen on success.
 */
package com.bravatro.weibo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.LinkedList;
import java.util.List;

/** 举报 */
public class ReportAct extends BaseActivity implements View.OnClickListener{
	
	/** 正在执行的任务*/
	AsyncSubmit mAsyncSubmit;
	/** 举报参数*/
	long mBlogId,commentId;
	/** 报告的原内容及标题*/
	String reportContent,reportTitle;
	/** 填写的内容*/
	String sendText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mBlogId = intent.getLongExtra("VBlogId", -1);
		commentId = intent.getLongExtra("CommentId", -1);
		reportTitle = intent.getStringExtra("Title");
		reportContent = intent.getStringExtra("Content");

		// A blog id takes priority over a comment id, both for this title and for the request
		// AsyncSubmit sends.
		new BaseFrameHead(this, R.layout.report_write, BaseFrameUser.BAR_VISIBLE_BACK, mBlogId == -1 ? "举报评论" : "举报视频");
		loadControls();

		if (reportContent != null && reportTitle != null) {
			TextView tView = (TextView) findViewById(R.id.dest_title);
			TextFormater.formatOutput(tView, reportTitle, true);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.submit:
				// Taps are ignored while an earlier submit is still pending or running.
				if (mAsyncSubmit != null && mAsyncSubmit.getStatus() != AsyncTask.Status.FINISHED)
					;
				else {
					// The message is the typed text plus three spaces, then each selected reason
					// followed by ";". For example, "abc" with 冒充我 gives "abc   冒充我;". Text made
					// only of whitespace still counts as text.
					StringBuilder sb = new StringBuilder();

					EditText eText = (EditText) findViewById(R.id.content);
					sendText = eText.getText().toString();

					if (!TextUtils.isEmpty(eText.getText()))
						sb.append(sendText).append("   ");
					//获取具体的条目
					for (TextView tv : lsOptions) {
						if (tv.isSelected())
							sb.append(tv.getText()).append(";");
					}

					// No request is made when the text is empty and no reason is selected.
					if (sb.length() == 0) {
						Toast.makeText(this, "您还没有选择举报原因", Toast.LENGTH_SHORT).show();
						return;
					}

					mAsyncSubmit = new AsyncSubmit(this, sb.toString());
					mAsyncSubmit.execute();
				}
				break;
			case R.id.txt_sel_common:
				// Only one reason can be selected: selecting one clears any other, and tapping the
				// selected one clears it, so at most one reason is appended.
				v.setSelected(!v.isSelected());
				if (v.isSelected()) {
					for (TextView tv : lsOptions) {
						if (tv.isSelected() && tv != v)
							tv.setSelected(false);
					}
				}
				break;
			default:
				break;
		}
	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		setNavigatorNext("发送", this);

		initOptions();
	}

	/** 所有选项 */
	List<TextView> lsOptions;

	private void initOptions() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_group);
		String[] txtArr = new String[] { "垃圾广告", "淫秽色情", "不实信息", "人身攻击我", "泄露我隐私", "敏感信息", "抄袭我内容", "冒充我",
				"骚扰我", "虚假中奖" };
		LinearLayout layoutLine = null;
		lsOptions = new LinkedList<TextView>();

		int txtColor = MyEnvironment.getColor(R.color.base);
		int margin = MyEnvironment.PxDip10 / 2;
		// A new row starts every two options, so the ten reasons fill five rows; zero width with
		// weight 1 splits each row into equal halves.
		for (int i = 0, j = txtArr.length; i < j; i++) {
			if (i % 2 == 0) {
				layoutLine = new LinearLayout(this);
				layoutLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				layout.addView(layoutLine);
			}

			TextView tv = new TextView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, MyEnvironment.PxDip10 * 4, 1.0f);
			layoutParams.setMargins(margin, 0, margin, 0);
			tv.setLayoutParams(layoutParams);
			tv.setGravity(Gravity.CENTER);
			tv.setText(txtArr[i]);
			tv.setTextColor(txtColor);
			// All options share one id so onClick handles them in a single case; lsOptions is what
			// tells them apart.
			tv.setId(R.id.txt_sel_common);
			tv.setBackgroundResource(R.drawable.list_item_selector);
			tv.setOnClickListener(this);
			layoutLine.addView(tv);

			lsOptions.add(tv);
		}
	}

	private class AsyncSubmit extends LoaderAsyncTask {
		String contentStr;

		public AsyncSubmit(Context context, String content) {
			super(context);
			contentStr = content;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService vService=new VBlogService();
			mService=vService;
			
			if(mBlogId!=-1)
				return vService.reportBlog(mBlogId, contentStr);
			else if(commentId!=-1)
				return vService.reportComment(commentId, contentStr);
			else
				return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result becomes false so that unboxing in the next check cannot throw.
			if (result == null)
				result = false;
			
			if (result){
				// On success the toast text is set and the screen closes; on failure the screen
				// stays open so the user can try again.
				mToastStr="举报信息已发送";
				ReportAct.this.finish();
			}
			
			super.onPostExecute(result);
		}
	}
}
