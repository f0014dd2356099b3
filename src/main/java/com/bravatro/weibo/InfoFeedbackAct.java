/*
 * Lets the user send a feedback message and then uploads a diagnostic log bundle. Tapping submit
 * runs AsyncSubmit in the background. If the text is not empty, it appends operator, network type
 * and proxy markers to it and posts it through UserService.advise. It then starts LogSendThread
 * and returns success, after which the activity finishes. LogSendThread dumps filtered logcat
 * output to sys.log, stages that file and log.txt into sending.log within a size budget, and
 * uploads the result through putLog.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.config.Define;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class InfoFeedbackAct extends Activity implements View.OnClickListener{
	EditText mEditText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BaseFrameHead inflates info_feedback with a back-only bar; loadControls must run after
		// it because it looks up views from that layout.
		new BaseFrameHead(this, R.layout.info_feedback, BaseFrameUser.BAR_VISIBLE_BACK, "信息反馈");
		loadControls();
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			new AsyncSubmit().execute();
			break;
		}
	}
	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		View submit = findViewById(R.id.submit);
		submit.setVisibility(View.VISIBLE);
		submit.setOnClickListener(this);
		mEditText = (EditText)findViewById(R.id.content);
		// Asks for the soft keyboard to be shown so the user can type straight away.
		getWindow().setSoftInputMode(
		       WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);		
	}
	String strThanks = "反馈已发送,感谢您对Vlook的支持!";
	private class AsyncSubmit extends LoaderAsyncTask{
		public AsyncSubmit() {
			super(InfoFeedbackAct.this);
		}
		protected Boolean doInBackground(Void... params) {
			// mToastStr is set before the content check, so it holds the thanks text even when
			// nothing is posted.
			mToastStr = strThanks;
			String content = mEditText.getText().toString().trim();
			// Empty or whitespace-only text skips the advise call, but the log upload below still
			// starts and the task still returns true.
			if (content.length() > 0) {
				mService = new UserService();
				// Example: "app crashes" becomes "app crashes,<operator>,<network type>,1025",
				// with ",proxy" added when the proxy network type is active.
				content += "," + NetManager.getOperator() + ","+ NetManager.getTelNetWrokType() + "," + 1025 ;
				if(NetManager.mNetType == Define.NET_PROXY)
					content += ",proxy";
				// A failed advise call returns false, so the log thread is not started and the
				// activity stays open.
				if (!((UserService)mService).advise(content)){
					return false;
				}
			}
			// The upload runs on its own thread and is not awaited; the task reports success
			// before the upload finishes.
			new LogSendThread().start();
			return true;
		}
		protected void onPostExecute(Boolean result) {
			// A null result is treated as failure so the unboxing in the check below cannot throw.
			if (result == null) result = false;
			if (result)
				finish();
			super.onPostExecute(result);
		}
	}
	
	private class LogSendThread extends Thread{
		public void run(){
			sendLogByService();
		}
		/**
		 * The header line holds the client identifier, app sub value, 1025 and network type, plus
		 * proxy host and port when proxied, and the collected log follows; nothing is sent when
		 * getData returns null.
		 */
		private void sendLogByService(){
			String sendMsg = getData();
			if(sendMsg == null) return;
			StringBuilder sbBuilder = new StringBuilder();
			sbBuilder.append("\n").append(SkinDef.CLIENT_IDENTIFIER).append(","+SkinDef.APP_SUB+",1025")
			 .append(" net="+NetManager.getTelNetWrokType());
			if(NetManager.mNetType == Define.NET_PROXY){
				sbBuilder.append("\nproxy net,host:"+NetManager.mProxyHost+",port:"+NetManager.mProxyPort);
			}
			sbBuilder.append("\n");
			sbBuilder.append(sendMsg);
			UserService service = new UserService();
			service.putLog(sbBuilder.toString());
		}
		private String getData(){
			File fileSend = new File(MyEnvironment.APP_PATH, "sending.log");
			// end is a 50 KB (51200 byte) total budget for sending.log; begin tracks how much of
			// it is left once sys.log has been copied.
			long end = 50*1024;
			long begin = end ;
			
			File file = new File(MyEnvironment.APP_PATH, "sys.log"); 
			try {
				Process logcatProc = null;
				// logcat -d dumps the current buffer and exits; the filter keeps AndroidRuntime
				// errors and every BDtN level and silences all other tags.
				logcatProc = Runtime.getRuntime().exec(new String[] {
						"logcat", "-d", "AndroidRuntime:E BDtN:V *:S" });
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						logcatProc.getInputStream()));
				String line;
				int i=0;
				// false truncates sys.log, so it holds only this dump, capped at 10000 lines.
				FileWriter fileWriter = new FileWriter(file, false);
				while ((line = reader.readLine()) != null) {
					if(i >= 10000) break;
					fileWriter.write(line);
					fileWriter.write("\r\n");
					i++;
				}
				reader.close();
				fileWriter.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The amount copyNew returns for sys.log, given a 10 KB limit, is subtracted from the
			// budget, so a return of 8192 leaves 43008 for log.txt.
			begin -= FileIO.copyNew(file, fileSend, 10*1024);
			file = new File(MyEnvironment.APP_PATH, "log.txt");
			FileIO.copyNew(file, fileSend, begin);
			String data = null;
			// A staged file of 300 bytes or less counts as no useful log, so null is returned and
			// the upload is skipped.
			if(fileSend.exists() && fileSend.length() > 300)
				data = FileIO.readFile(fileSend.getAbsolutePath(), "utf-8");
			// Deleted whether or not it was read, so the staging file does not persist between
			// sends.
			fileSend.delete();
			return data;
		}
	}

}
