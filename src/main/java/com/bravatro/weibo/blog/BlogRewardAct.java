/*
 * Lets a user tip the author of a cached video blog, either by tapping one of six preset amounts
 * in a grid or by typing a whole number from 1 to 200 in a dialog; both paths call preparePay.
 * preparePay runs AsyncExecutor, which asks VMallService for a payment order in the background. On
 * the UI thread it copies the returned JSON fields into a WeChat PayReq and sends it. The blog
 * comes from CacheService and the author nickname from the "Nick" intent extra. With no cached
 * blog the screen closes before any control is wired, and once the payment task completes the
 * activity finishes whatever the outcome.
 */
package com.bravatro.weibo.blog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseActivity;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VMallService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogRewardAct extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Blog being rewarded, taken from CacheService in onCreate; listeners are attached only when
	 * it is non-null, so the handlers can use it without checking.
	 */
	VBlog mBlog;
	String mNick;
	GridAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.blog_reward, BaseFrameUser.BAR_VISIBLE_BACK, "赞赏");
		mBlog = (VBlog)CacheService.get(VBlog.class.getSimpleName(), true);
		mNick = getIntent().getStringExtra("Nick");

		((TextView)findViewById(R.id.title)).setText("赞赏-"+mNick);

		// Without a cached blog there is nothing to reward, so the activity closes and
		// loadControls never wires the buttons or the grid.
		if(mBlog == null)finish();
		else{
			loadControls();
		}
	}

	private void loadControls(){

		if(mBlog != null){
			final int[] ids = {R.id.back, R.id.amount};
			int j = ids.length;
			for (int i = 0; i < j; i++) {
				findViewById(ids[i]).setOnClickListener(this);
			}

			LoaderService.getService().drawRoundView((ImageView)findViewById(R.id.profile_top), mBlog);
			TextView tv = (TextView)findViewById(R.id.nickname);
			tv.setText(mBlog.nickName);

			// Preset amounts, shown as "N元" by GridAdapter; onItemClick parses the tapped string
			// straight to an int, so each entry must stay a plain integer.
			String[] mItems = { "2", "5", "20", "50", "100", "200" };
			GridView gv = (GridView)findViewById(R.id.grid);
			gv.setOnItemClickListener(this);
			adapter = new GridAdapter();
			gv.setAdapter(adapter);
			adapter.setListItems( Arrays.asList(mItems));
		}

	}

	@Override
	public void onClick(View v) {

		if(mBlog != null){
			switch(v.getId()){
				case R.id.back:
					finish();
					break;

				case R.id.amount:
					View layoutQueue = LayoutInflater.from(this).inflate(R.layout.reward_input, null);
					final AlertDialog alert = new AlertDialog.Builder(this).create();
					final EditText input = (EditText) layoutQueue.findViewById(R.id.edit_award);
					Button modifyBtn = (Button) layoutQueue.findViewById(R.id.ok);
					modifyBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String name = input.getText().toString();
							if (name != null && name.length() != 0) {

								// Digits only; empty input was rejected above, so a match means
								// one or more digits, with leading zeros allowed, e.g. "007"
								// becomes 7.
								String regular = "[0-9]*";
								Pattern p = Pattern.compile(regular);
								Matcher m = p.matcher(name);
								if (!m.matches()) {
									Toast.makeText(BlogRewardAct.this, "必须输入整数金额", Toast.LENGTH_SHORT).show();
									return;
								}

								int fee;
								try {
									fee = Integer.parseInt(name);
								} catch (NumberFormatException e) {
									// Too many digits for an int, so outside 1..200 as well.
									fee = 0;
								}
								// Example: "250" parses to 250 and is refused; "99999999999"
								// overflows int, falls to 0 and is refused too; "50" passes.
								if (fee > 200 || fee <= 0) {
									Toast.makeText(BlogRewardAct.this, "输入1-200的金额", Toast.LENGTH_SHORT).show();
									return;
								}
								// Parsing again cannot throw here, because the checks above proved
								// the text is an int in 1..200.
								preparePay(Integer.parseInt(name));
								alert.dismiss();
							}else{
								Toast.makeText(BlogRewardAct.this, "还未输入打赏金额", Toast.LENGTH_SHORT).show();
							}
						}
					});
					Button cancelBtn = (Button) layoutQueue.findViewById(R.id.cancel);
					cancelBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alert.dismiss();
						}
					});
					alert.show();
					// allow the soft keyboard to appear for the EditText in the dialog
					alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					alert.getWindow().setContentView(layoutQueue);

					break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Items come from the preset list, e.g. position 2 gives "20", sent as fee 20.
		String price = adapter.getItem(pos);
		int fee = Integer.parseInt(price);
		preparePay(fee);
	}

	private void preparePay(int fee){
		new AsyncExecutor(this, fee).execute();
	}

	/**
	 * One task per payment attempt: fee is fixed at construction, and jsonObject carries the
	 * server's order from the background thread to onPostExecute.
	 */
	private class AsyncExecutor extends LoaderAsyncTask {
		JSONObject jsonObject;
		int fee;

		public AsyncExecutor(Context context, int fee) {
			super(context);
			this.fee = fee;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VMallService vMallService = new VMallService();
			mService = vMallService;
			jsonObject = vMallService.awardVideo(mBlog.vId, fee, CacheService.getUid());
			// A null order means the request failed; the false result skips the payment step.
			return jsonObject != null ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				JSONObject json = jsonObject;
				PayReq req = new PayReq();
				try {
					// Each key must be present; a missing one throws JSONException, which skips
					// sending and the RewardVideoUID cache write but still reaches finish().
					req.appId = json.getString("appid");
					req.partnerId = json.getString("partnerid");
					req.prepayId = json.getString("prepayid");
					req.nonceStr = json.getString("noncestr");
					req.timeStamp = json.getString("timestamp");
					req.packageValue = json.getString("package");
					req.sign = json.getString("sign");
					IWXAPI msgApi = WXAPIFactory.createWXAPI(BlogRewardAct.this, "YOUR_WX_APP_ID");
					// WeChat must be installed to take the request; otherwise only a toast is
					// shown.
					if (msgApi == null || (!msgApi.isWXAppInstalled())) {
						Toast.makeText(BlogRewardAct.this.getApplicationContext(), "您还没有安装微信客户端，暂不可打赏！", Toast.LENGTH_SHORT).show();
					} else {
						boolean ret = msgApi.sendReq(req);
						if (!ret) {
							Toast.makeText(BlogRewardAct.this, "发起支付请求失败,请查看是否有权限限制！", Toast.LENGTH_SHORT).show();
						}
						Logger.w("wx pay start..." + fee);
					}
					// Written whether or not WeChat was found or sendReq succeeded, as long as
					// every order field parsed.
					CacheService.set("RewardVideoUID", mBlog.uid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
			// Runs after every outcome, so the screen closes even when the order request failed.
			finish();
		}
	}

	private class GridAdapter extends ListBaseAdapter<String>{
		/**
		 * Color and text size are read once when the adapter is built and reused for every cell;
		 * getDimension returns pixels, hence COMPLEX_UNIT_PX below.
		 */
		int color = MyEnvironment.getColor(R.color.red);
		float size = getResources().getDimension(R.dimen.T30);
		public View getView(int position, View convertView, ViewGroup parent){
			TextView view = null;
			// A new TextView is styled only when no recycled view is supplied; a recycled cell
			// keeps its styling and just gets new text.
			if(convertView== null){
				view = new TextView(BlogRewardAct.this);
				view.setTextColor(color);
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				view.setBackgroundResource(R.drawable.bg_admire_red);
				view.setPadding(MyEnvironment.PxDip10*2/3, MyEnvironment.PxDip10*2/3, MyEnvironment.PxDip10*2/3, MyEnvironment.PxDip10*2/3);
				view.setGravity(Gravity.CENTER);
				convertView = view;
			}else{
				view = (TextView)convertView;
			}
			view.setText(getItem(position)+ "元");

			return convertView;
		}
	}

}
