/*
 * Loads a page in a WebView and, every 500 ms and on each page finish, evaluates caller-given
 * scripts for a title, a cover URL and a video URL. It reports at most once per hookUrl through
 * HookCallback: success when the video script yields a non-empty string, failure after the
 * timeout. The mOver flag stops polling, blocks a second report and lets release cancel a run. A
 * null script is skipped.
 */
package widget;

import android.content.Context;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;

/**
 * 隐藏的网页解析器：加载网页后反复执行给定的js取出标题、封面和视频地址，取到视频地址或超时后回调一次
 */
public class WebviewHook extends WebView {
	public interface HookCallback {
		void onOver(boolean successed, String title, String logoUrl, String videoUrl);
	}

	static final int CHECK_PERIOD = 500;
	String mTitleJs, mLogoJs, mVideoUrlJs;
	int mTimeout = 20 * 1000;
	HookCallback mCallback;
	String mTitle, mLogoUrl;
	/**
	 * Starts true, so a page finish before hookUrl, or after a report, does nothing.
	 */
	boolean mOver = true;
	long mStartTime;
	Runnable mCheck = new Runnable() {
		@Override
		public void run() {
			check();
		}
	};

	public WebviewHook(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				check();
			}
		});
	}

	public void setParseAttrsJs(String titleJs, String logoJs, String videoUrlJs) {
		mTitleJs = titleJs;
		mLogoJs = logoJs;
		mVideoUrlJs = videoUrlJs;
	}

	public void setTimeout(int ms) {
		mTimeout = ms;
	}

	public void setHookCallback(HookCallback callback) {
		mCallback = callback;
	}

	public void hookUrl(String url) {
		removeCallbacks(mCheck);
		mOver = false;
		mTitle = mLogoUrl = null;
		mStartTime = SystemClock.uptimeMillis();
		loadUrl(url);
		postDelayed(mCheck, CHECK_PERIOD);
	}

	void check() {
		removeCallbacks(mCheck);
		if (mOver)
			return;
		// Checked only when a poll runs, so with the defaults the failure comes roughly 20.5 s in:
		// at exactly 20000 ms elapsed the test is not yet greater.
		if (SystemClock.uptimeMillis() - mStartTime > mTimeout) {
			over(false, null);
			return;
		}
		eval(mTitleJs, 0);
		eval(mLogoJs, 1);
		eval(mVideoUrlJs, 2);
		postDelayed(mCheck, CHECK_PERIOD);
	}

	private void eval(String js, final int which) {
		if (js == null)
			return;
		evaluateJavascript(js, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				String v = null;
				try {
					// evaluateJavascript hands back JSON text, so wrapping it in brackets and
					// parsing decodes it; a JS null, a number or an empty string leaves v null and
					// is ignored.
					Object o = new JSONArray("[" + value + "]").opt(0);
					if (o instanceof String && ((String) o).length() > 0)
						v = (String) o;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Results from an earlier poll can arrive after the run ended, so a video value is
				// reported only while mOver is false.
				if (which == 0 && v != null)
					mTitle = v;
				else if (which == 1 && v != null)
					mLogoUrl = v;
				else if (which == 2 && v != null && !mOver)
					over(true, v);
			}
		});
	}

	private void over(boolean ok, String videoUrl) {
		mOver = true;
		removeCallbacks(mCheck);
		if (mCallback != null)
			mCallback.onOver(ok, mTitle, mLogoUrl, videoUrl);
	}

	/** 停止并销毁网页视图 */
	public static void release(WebView view) {
		if (view == null)
			return;
		if (view instanceof WebviewHook) {
			((WebviewHook) view).mOver = true;
			view.removeCallbacks(((WebviewHook) view).mCheck);
		}
		view.stopLoading();
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		view.destroy();
	}
}
