package com.bravatro.weibo.common;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.Const;
import com.bravatro.weibo.PublicVideosAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.user.HomePageAct;

import java.util.HashMap;
import java.util.Map;

public class TextFormater {

	/**
	 * Created on first use by the static entry points; its fields are overwritten by every later
	 * call.
	 */
	static TextFormater		sInstance;
	/**
	 * Maps resource id to emotion description; built on the first fromatInput and used only to
	 * turn img tags back into text.
	 */
	SparseArray<String>		mapResDes;
	/**
	 * Maps emotion description to resource id; built on the first emotionToImg call.
	 */
	Map<String, Integer>	mapDesRes;
	char[]					mData;
	HtmlImageGetter			imageGetter	= new HtmlImageGetter();
	TextView				mTextView;
	boolean					linkChanged, emotionChanged;
	String					mLinkColor	= MyEnvironment.getResources().getString(R.color.link_txt);
	String					mFontPrefix;
	int						mLinkTxtSelectBg;

	private TextFormater() {// 防止实例化
		mLinkTxtSelectBg = MyEnvironment.getResources().getColor(R.color.link_txt_select_bg);
		// Dropping "#ff" turns a full-alpha color into a six-digit one for the font tag, e.g.
		// "#ff3366cc" becomes "#3366cc".
		mFontPrefix = "<font color=" + mLinkColor.replace("#ff", "#") + ">";
	}

	/** href=true时生成可点击的超链接；href=false时链接仅以链接颜色显示 */
	public static void formatOutput(TextView tv, String content, boolean href) {
		// Null or empty content is shown as-is and the singleton is not touched.
		if( content == null || content.length() == 0 ) {
			tv.setText(content);
			return;
		}
		if( sInstance == null )
			sInstance = new TextFormater();
		sInstance.mTextView = tv;
		sInstance.mData = content.toCharArray();
		// When no link or emotion was found, output changes nothing and the raw string is shown.
		if( !sInstance.output(href) )
			tv.setText(content);
	}

	public static String formatColorTxt(String txt, int colorRes) {
		String color = MyEnvironment.getResources().getString(colorRes).replace("#ff", "#");
		return "<font color=" + color + ">" + txt + "</font>";
	}

	public static void formatOutput(TextView tv, String strLeft, String nick, String strRight) {
		if( sInstance == null )
			sInstance = new TextFormater();
		sInstance.mTextView = tv;
		StringBuilder sbBuilder = new StringBuilder();
		if( strLeft != null )
			sbBuilder.append(strLeft);
		// The nick is both href and label, so MyURLSpan.onClick routes it by its first character
		// like any other link.
		sbBuilder.append("<a  href=\"").append(nick).append("\">").append(nick).append("</a>");
		if( strRight != null )
			sbBuilder.append(strRight);
		sInstance.mData = sbBuilder.toString().toCharArray();
		// No link or emotion parsing runs here; the built HTML goes straight to Html.fromHtml and
		// span replacement.
		sInstance.addClickUrlSpan();
	}

	public static String fromatInput(EditText etInput) {
		if( sInstance == null )
			sInstance = new TextFormater();
		// Html.toHtml wraps the text in paragraph tags, writes non-ASCII characters as numeric
		// entities and emits image spans as img tags; the next two steps undo the entities and the
		// img tags.
		String html = Html.toHtml(etInput.getText());
		try {
			html = sInstance.unicodeToGBK(html);
			html = sInstance.imgTagToEmotion(html);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Strips the outer paragraph tag, e.g. "<p dir=\"ltr\">hi</p>" becomes "hi"; inner
		// paragraph breaks and br tags become single spaces.
		int indexH = html.indexOf("<p");
		int indexT = html.lastIndexOf("</p>");
		if( indexH != -1 && indexT > indexH ) {
			indexH = html.indexOf('>', indexH + 1);
			if( indexH != -1 && indexT > indexH ) {
				html = html.substring(indexH + 1, indexT).replaceAll("</p>\\s*<p[^>]*>", " ").replace("<br>", " ");
			}
		}
		return html;
	}

	/**
	 * Rebuilds the string with each "&#N;" entity replaced by code point N; plain runs between
	 * entities are copied from indexT.
	 */
	private String unicodeToGBK(String html) {
		html = html.replace("&nbsp;", " ");
		char[] data = html.toCharArray();
		int s = 0, indexH = -1, indexT = 0, len = data.length;
		StringBuilder sbBuilder = new StringBuilder();
		for( int i = 0; i < len; i++ ) {
			if( data[i] == '&' && i + 4 < len && data[i + 1] == '#' ) {
				if( i > indexT )
					sbBuilder.append(data, indexT, i - indexT);
				indexT = i;
				indexH = i + 2;
				i += 4;
			}
			else if( data[i] == ';' && indexH != -1 && i - indexH < 7 ) {
				s = Integer.parseInt(String.copyValueOf(data, indexH, i - indexH));
				sbBuilder.appendCodePoint(s);
				indexT = i + 1;
				indexH = -1;
			}
		}
		if( len > indexT )
			sbBuilder.append(data, indexT, len - indexT);
		return sbBuilder.toString();
	}

	/**
	 * Replaces each img tag of fixed shape, with quotes at offsets 9 and 20 and '>' at 21, by
	 * "[description]"; the ten characters after the first quote are parsed as the resource id.
	 */
	private String imgTagToEmotion(String html) {
		if( mapResDes == null )
			initMapResDes();
		char[] data = html.toCharArray();
		StringBuilder sbBuilder = new StringBuilder();
		int indexT = 0, len = data.length;
		for( int i = 0; i < len; i++ ) {
			if( data[i] == '<' && i + 21 < len && data[i + 9] == '"' && data[i + 20] == '"' && data[i + 21] == '>' ) {
				if( i > indexT )
					sbBuilder.append(data, indexT, i - indexT);
				sbBuilder.append("[").append(mapResDes.get(Integer.parseInt(String.copyValueOf(data, i + 10, 10)))).append("]");
				// Resumes copying after the 22-character tag.
				indexT = i + 22;
			}
		}
		if( len > indexT )
			sbBuilder.append(data, indexT, len - indexT);
		return sbBuilder.toString();
	}

	/**
	 * Links are rewritten before emotions, so emotionToImg works on the markup with anchors
	 * already in place; returns whether either step changed the buffer.
	 */
	private boolean output(boolean clickable) {
		linkChanged = false;
		emotionChanged = false;
		toDoLink(clickable);
		emotionToImg();
		if( linkChanged || emotionChanged ) {
			if( clickable ) {// 显示可点击超链式
				addClickUrlSpan();
				mTextView.setFocusable(false);
			} else
				mTextView.setText(Html.fromHtml(String.valueOf(mData), imageGetter, null));
		}
		// In clickable mode with no link found, any movement method already on the view is
		// cleared.
		if( clickable && !linkChanged ) {
			if( mTextView.getMovementMethod() != null )
				mTextView.setMovementMethod(null);
		}
		return linkChanged || emotionChanged;
	}

	/** 动态添加可点击超链式 */
	private void addClickUrlSpan() {
		CharSequence text;
		text = Html.fromHtml(String.valueOf(mData), imageGetter, null);
		mTextView.setOnTouchListener(new ViewTouchListener());
		int end = text.length();
		Spannable sp = (Spannable) text;
		URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		MyURLSpan prevURLSpan = null;
		// Spans are visited in getSpans order; each span records the previous URL and the previous
		// one records it, letting onClick join neighbouring account links.
		for( URLSpan url : urls ) {
			MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
			if( prevURLSpan != null ) {
				prevURLSpan.setNextUrl(url.getURL());
				myURLSpan.setPrevUrl(prevURLSpan.mUrl);
			}
			prevURLSpan = myURLSpan;
			style.removeSpan(url);
			// Offsets come from sp, because style is a separate copy whose spans are being
			// replaced.
			int pos = sp.getSpanEnd(url);
			style.setSpan(myURLSpan, sp.getSpanStart(url), pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if( end == pos )
				style.append(" ");// 链接位于末尾时补一个空格
		}
		mTextView.setText(style);
	}

	/** 将表情转为Html的img表情格式 */
	private void emotionToImg() {
		if( mapDesRes == null )
			initMapDesRes();
		char[] data = mData;
		int s = -1, indexH = -1, indexT = 0, len = data.length;
		StringBuilder sbBuilder = null;
		for( int i = 0; i < len; i++ ) {
			if( data[i] == '[' )
				indexH = i;
			else if( data[i] == ']' && i > indexH + 1 && indexH != -1 ) {
				// Brackets too far apart, e.g. "[abcdef]" where i - indexH is 7, are dropped, and
				// scanning waits for the next '['.
				if( i - indexH > 6 )
					indexH = -1;
				else {
					if( sbBuilder == null )
						sbBuilder = new StringBuilder();
					if( indexH > indexT )
						sbBuilder.append(data, indexT, indexH - indexT);
					s = indexH;
					indexT = i + 1;
					Integer resId = mapDesRes.get(String.valueOf(data, s + 1, i - s - 1));
					if( resId == null )
						sbBuilder.append(String.valueOf(data, s, i - s + 1));
					else {
						sbBuilder.append("<img src='").append(resId).append("' />");
					}
				}
			}
		}
		if( len > indexT && indexT != 0 )
			sbBuilder.append(data, indexT, len - indexT);
		// Any accepted bracket pair, even one with no matching emotion, counts as a change.
		if( sbBuilder != null ) {
			mData = sbBuilder.toString().toCharArray();
			emotionChanged = true;
		}
	}

	/**
	 * 将链接转为Html的a超链式<br/>
	 * 转化有名博主超链接为<a href="@昵称">@昵称</a><br/>
	 * 话题超链接转为<a href="#话题#">#话题#</a><br/>
	 * 链接超链接为<a href="http://xxxxxxx">链接</a></br>
	 * 页链接接为<a href="http://xxxxxxx">页链接</a>
	 * */
	private void toDoLink(boolean clickable) {
		char[] data = mData;
		int s = -1, sharp = -1, http = -1, indexT = 0, len = data.length, end = len - 1;
		boolean finalInclude = false;
		StringBuilder sbBuilder = null;
		char c;
		for( int i = 0; i < len; i++ ) {
			c = data[i];
			if( s == -1 ) {
				if( c == '@' || c == '#' || c == '/' ) {
					if( c == '@' ) {
						s = i;
					} else if( c == '#' ) {
						s = i;
						sharp = i;
					} else if( i - indexT > 5 && data[i - 5] == 't' && data[i - 4] == 't' && data[i - 3] == 'p'
							&& data[i - 2] == ':' && data[i - 1] == '/' ) {
						s = i - 6;
						http = i;
					}
				}
			} else {
				// On the final character the candidate is closed at once, with finalInclude
				// keeping that character in it.
				if( c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' ) {
					if( i != end )
						continue;
					finalInclude = true;
				} else if( c >= '\u4e00' && c <= '\u9fa5' ) {
					if( http == -1 ) {
						if( i != end )
							continue;
						finalInclude = true;
					}
				} else if( http != -1 && c > ' ' && c < '\u007f' && c != '"' && c != ')' && c != '[' ) {
					if( i != end )
						continue;
					finalInclude = true;
				}
				boolean isLink = false;
				// A topic must end at a closing '#'; mentions and topics need i - s from 3 to 31,
				// links from 10 to 200.
				if( sharp == -1 || c == '#' ) {
					if( http != -1 || i - s >= 3 && i - s <= 31 )
						if( http == -1 || i - s >= 10 && i - s <= 200 )
							isLink = true;
				}
				if( isLink ) {
					if( sbBuilder == null )
						sbBuilder = new StringBuilder();
					if( s > indexT )
						sbBuilder.append(data, indexT, s - indexT);// 标签之前的串
					if( sharp == -1 && !finalInclude )
						--i;// 开始和结束没有结构符号的不包含i位置的字母
					String display = new String(data, s, i - s + 1);
					if( http != -1 ) {
						// Links show a fixed prefix plus their last three characters, while the
						// href keeps the full URL.
						display = "http://v.cn/Gn" + display.substring(display.length() - 3);
					}
					if( clickable ) {
						sbBuilder.append("<a  href=\"").append(data, s, i - s + 1).append("\">").append(display).append("</a>");
					} else {
						sbBuilder.append(mFontPrefix).append(display).append("</font>");
					}
					indexT = i + 1;
				}
				s = -1;
				sharp = -1;
				http = -1;
				finalInclude = false;
			}
		}
		// Copies the text after the last link, but only once at least one link was written.
		if( len > indexT && indexT != 0 )
			sbBuilder.append(data, indexT, len - indexT);// 最后标签之后的串
		if( sbBuilder != null ) {
			mData = sbBuilder.toString().toCharArray();
			linkChanged = true;
		}
	}

	private void initMapDesRes() {
		mapDesRes = new HashMap<String, Integer>(Const.EMOTION_DES.length);
		for( int i = 0, len = Const.EMOTION_DES.length; i < len; i++ )
			mapDesRes.put(Const.EMOTION_DES[i], Const.EMOTION_RES[i]);
	}

	private void initMapResDes() {
		mapResDes = new SparseArray<String>(Const.EMOTION_DES.length);
		for( int i = 0, len = Const.EMOTION_DES.length; i < len; i++ )
			mapResDes.put(Const.EMOTION_RES[i], Const.EMOTION_DES[i]);
	}

	/**
	 * Parses the img src as a drawable resource id; any failure falls back to the transparent
	 * color resource.
	 */
	static public class HtmlImageGetter implements Html.ImageGetter {
		@Override
		public Drawable getDrawable(String exp) {
			Drawable drawable;
			try {
				int id = Integer.parseInt(exp);
				drawable = MyEnvironment.context.getResources().getDrawable(id);
				// Drawables start with empty bounds, so without this the image would take no
				// space.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			} catch (Exception e) {
				e.printStackTrace();
				drawable = MyEnvironment.context.getResources().getDrawable(R.color.transparent);
			}
			return drawable;
		}
	}

	private class MyURLSpan extends ClickableSpan {
		String			mUrl;
		private boolean	mPressed;
		String			mPrevUrl, mNextUrl;
		/**
		 * A neighbouring link found in this list is joined onto the clicked nick.
		 */
		final String	accountSuffix	= "@sina@qq@weixin@douban@kaixin@163@renren";

		MyURLSpan(String url) {
			this.mUrl = url;
		}

		public void setNextUrl(String next) {
			mNextUrl = next;
		}

		public void setPrevUrl(String prev) {
			mPrevUrl = prev;
		}

		public void setPressed(boolean isSelected) {
			mPressed = isSelected;
		}

		@Override
		public void onClick(View widget) {
			if( mUrl == null || mUrl.length() < 2 )
				return;
			if( mUrl.charAt(0) == '@' && mUrl.length() >= 3 ) {
				Intent it = new Intent(MyEnvironment.context, HomePageAct.class);
				String nick = mUrl.substring(1, mUrl.length());
				// With links "@foo" then "@sina", clicking either opens nick "foo@sina": the first
				// appends its next URL, the second prefixes its previous one.
				if( mNextUrl != null && accountSuffix.indexOf(mNextUrl) != -1 )
					nick += mNextUrl;
				else if( mPrevUrl != null && accountSuffix.indexOf(mUrl) != -1 ) {
					if( mPrevUrl.length() >= 3 && mPrevUrl.charAt(0) == '@' )
						nick = mPrevUrl.substring(1) + mUrl;
				}
				it.putExtra("Nick", nick);
				BaseFrameUser.instance.getTopActivity().startActivity(it);
			} else if( mUrl.charAt(0) == '#' && mUrl.length() >= 3 ) {
				// Only a topic closed by '#' opens; TopicKey drops both '#' characters.
				if( mUrl.charAt(mUrl.length() - 1) == '#' ) {
					Intent intent = new Intent(MyEnvironment.context, PublicVideosAct.class).putExtra("VideoType", PublicVideosAct.VIDEO_TYPE_TOPIC)
							.putExtra("Title", mUrl).putExtra("TopicKey", mUrl.substring(1, mUrl.length() - 1));
					BaseFrameUser.instance.getTopActivity().startActivity(intent);
				}
			} else if( mUrl.indexOf("ttp://") != -1 ) {
				Intent it = new Intent(MyEnvironment.context, WebviewAct.class);
				it.putExtra("Url", mUrl);
				BaseFrameUser.instance.getTopActivity().startActivity(it);
			} else {
				Intent it = new Intent(MyEnvironment.context, HomePageAct.class);
				it.putExtra("Nick", mUrl);
				BaseFrameUser.instance.getTopActivity().startActivity(it);
			}
			// Records the click time on the view under tag_last_time.
			widget.setTag(R.id.tag_last_time, Long.valueOf(System.currentTimeMillis()));
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);// 取消下划线
			ds.setColor(Color.parseColor(mLinkColor));
			// Pressed spans get the selection background; others stay transparent.
			ds.bgColor = mPressed ? mLinkTxtSelectBg : Color.TRANSPARENT;
		}
	}

	/**
	 * Maps each touch to a character offset; DOWN on a span highlights it, UP on a span clears the
	 * highlight and fires onClick, and true is returned only when a span was hit.
	 */
	private class ViewTouchListener implements View.OnTouchListener {
		private ClickableSpan pressedSpan;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			CharSequence text = ((TextView) v).getText();
			Spannable stext = Spannable.Factory.getInstance().newSpannable(text);
			TextView widget = (TextView) v;
			int action = event.getAction();
			if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN ) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				// Converts view coordinates into layout coordinates by removing padding and adding
				// scroll.
				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();
				x += widget.getScrollX();
				y += widget.getScrollY();
				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);
				ClickableSpan[] link = stext.getSpans(off, off, ClickableSpan.class);
				if( link.length != 0 ) {
					if( action == MotionEvent.ACTION_UP ) {
						((MyURLSpan) link[0]).setPressed(false);
						link[0].onClick(widget);
						v.invalidate();
						pressedSpan = null;
					} else if( action == MotionEvent.ACTION_DOWN ) {
						((MyURLSpan) link[0]).setPressed(true);
						v.invalidate();
						pressedSpan = (MyURLSpan) link[0];
					}
					return true;
				}
				// A DOWN or UP off every span clears any earlier highlight.
				if( pressedSpan != null ) {
					((MyURLSpan) pressedSpan).setPressed(false);
					v.invalidate();
					pressedSpan = null;
				}
			} else if( action == MotionEvent.ACTION_CANCEL ) {
				if( pressedSpan != null ) {
					((MyURLSpan) pressedSpan).setPressed(false);
					v.invalidate();
					pressedSpan = null;
				}
			}
			return false;
		}
	}

	/**
	 * Covers the whole of str with one baseline-aligned image span, so the drawable is drawn in
	 * place of the text.
	 */
	public static Spannable getImageSpan(String str, Drawable d) {
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		SpannableString spannable = new SpannableString(str);
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
		spannable.setSpan(span, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

}
