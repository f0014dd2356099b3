package com.quatanix.common;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.user.TaActivity;
import com.quatanix.webview.WebviewAct;
import com.widget.Const;
import com.widget.LibApp;
import com.widget.ViewHelper;
import com.widget.support.BaseActivity;
import com.widget.util.Helper;

import java.util.HashMap;
import java.util.Map;

public class TextFormater {
    /**
     * Target view of the current call; replaced on every static call.
     */
    TextView mTextView;
    boolean linkChanged, emotionChanged;
    /**
     * Text being processed; each pass reads it and, if it changed anything, replaces it with the
     * rewritten HTML.
     */
    char[] mData;
    /**
     * Created by the first static call that needs it and reused afterwards.
     */
    static TextFormater _texTextFormater;
    /**
     * Lazily built lookups between emotion descriptions and drawable ids; mapResDes serves input,
     * mapDesRes serves display.
     */
    SparseArray<String> mapResDes;
    Map<String, Integer> mapDesRes;
    HtmlImageGetter imageGetter = new HtmlImageGetter();
    /**
     * Color.parseColor reads this in updateDrawState, so it must be a color string that method
     * accepts.
     */
    String mLinkColor = COLOR_LINK_STR;
    int mLinkTxtSelectBg;
    String mFontPrefix;
    static final String COLOR_LINK_STR = ViewHelper.getString(R.color.colorAccent);

    /**
     * "#ff" is stripped for the font tag, so an opaque "#ff3f51b5" becomes "#3f51b5".
     */
    private TextFormater() {
        mLinkTxtSelectBg = LibApp.APP_CONTEXT.getResources().getColor(R.color.link_txt_select_bg);
        mFontPrefix = "<font color=" + mLinkColor.replace("#ff", "#") + ">";
    }

    /**
     * Null or empty text is set as it is without creating the formatter. When output finds no link
     * or emotion, the raw src is set, so text like "a<b" is never parsed as HTML.
     */
    public static void formatOutput(TextView textView, String src, boolean addMovementMethod) {
        if (src == null || src.length() == 0) {
            textView.setText(src);
            return;
        }
        if (_texTextFormater == null) {
            _texTextFormater = new TextFormater();
        }
        _texTextFormater.mTextView = textView;
        _texTextFormater.mData = src.toCharArray();
        if (!_texTextFormater.output(addMovementMethod)) {
            textView.setText(src);
        }
    }

    /**
     * The URL is both the href and the visible text, and the intro and suffix are parsed as HTML
     * along with it. The result always goes through addClickUrlSpan, so the link is clickable.
     */
    public static void formatOutput(TextView textView, String itroduction, String url, String suffix) {
        if (_texTextFormater == null) {
            _texTextFormater = new TextFormater();
        }
        _texTextFormater.mTextView = textView;
        StringBuilder stringBuilder = new StringBuilder();
        if (itroduction != null) {
            stringBuilder.append(itroduction);
        }
        stringBuilder.append("<a  href=\"");
        stringBuilder.append(url);
        stringBuilder.append("\">");
        stringBuilder.append(url);
        stringBuilder.append("</a>");
        if (suffix != null) {
            stringBuilder.append(suffix);
        }
        _texTextFormater.mData = stringBuilder.toString().toCharArray();
        _texTextFormater.addClickUrlSpan();
    }

    /**
     * Returns the edit box's content as Html.toHtml markup with decimal entities decoded and
     * emotion images turned back into [name] tokens. If either step throws, the value from before
     * that step is kept.
     */
    public static String fromatInput(EditText editText) {
        if (_texTextFormater == null) {
            _texTextFormater = new TextFormater();
        }

        String result = Html.toHtml(editText.getText());
        try {
            result = _texTextFormater.unicodeToGBK(result);
            result = _texTextFormater.imgTagToEmotion(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Strips the <p ...>...</p> wrapper from Html.toHtml; "openEnd" moves from the first <p
        // to the '>' that closes it, and "closeStart" holds the last </p> index. Paragraph breaks
        // and line breaks become spaces, so "<p dir=\"ltr\">a<br>b</p>" gives "a b".
        int openEnd = result.indexOf("<p");
        int closeStart = result.lastIndexOf("</p>");
        if (openEnd != -1 && closeStart > openEnd) {
            openEnd = result.indexOf('>', openEnd + 1);
            if (openEnd != -1 && closeStart > openEnd) {
                result = result.substring(openEnd + 1, closeStart);
                return result.replaceAll("</p>\\s*<p[^>]*>", " ").replace("<br>", " ");
            }
        }
        return result;
    }

    /**
     * Wraps the whole text in a font tag with the resource color, "#ff" stripped as in the
     * constructor.
     */
    public static String formatColorTxt(String src, int colorId) {
        String colorStr = LibApp.APP_CONTEXT.getResources().getString(colorId).replace("#ff", "#");
        return "<font color=" + colorStr + ">" + src + "</font>";
    }

    /**
     * Every occurrence of sub is wrapped. The search resumes after the inserted tag, so the copy
     * of sub inside that tag is not matched again.
     */
    public static String formatColorTxt(String src, String sub, int colorId) {
        String colorStr = LibApp.APP_CONTEXT.getResources().getString(colorId).replace("#ff", "#");
        StringBuilder stringBuilder = new StringBuilder(src);
        String sub2 = "<font color=" + colorStr + ">" + sub + "</font>";
        int start = stringBuilder.indexOf(sub);
        while (start != -1) {
            stringBuilder.replace(start, start + sub.length(), sub2);
            start = stringBuilder.indexOf(sub, start + sub2.length());
        }
        return stringBuilder.toString();
    }

    /**
     * Decodes decimal entities like "&#20320;" into the character with that code point. Named
     * entities other than &nbsp; are left as they are. Up to six digits are read, and the value is
     * appended as a code point.
     */
    private String unicodeToGBK(String input) {
        char[] data = input.replace("&nbsp;", " ").toCharArray();
        int len = data.length;
        int unicodeStart = -1;
        StringBuilder stringBuilder = new StringBuilder();
        int lastValidStart = 0;
        int i = 0;
        while (i < len) {
            // The scan skips past '&#' and the next three characters, so the ';' is seen only when
            // at least three digits follow. lastValidStart stays on the '&', so an entity that
            // never closes is copied unchanged by the next append.
            if (data[i] == '&' && i + 4 < len && data[i + 1] == '#') {
                if (i > lastValidStart) {
                    stringBuilder.append(data, lastValidStart, i - lastValidStart);
                }
                unicodeStart = i + 2;
                lastValidStart = i;
                i += 4;
            } else if (data[i] == ';' && unicodeStart != -1) {
                int unicodeLen = i - unicodeStart;
                // With seven or more characters before ';' nothing is decoded, and the text from
                // the '&' is later copied as it stands.
                if (unicodeLen < 7) {
                    // Non-digits here make parseInt throw, which fromatInput catches.
                    int unicode = Integer.parseInt(String.copyValueOf(data, unicodeStart, unicodeLen));
                    stringBuilder.appendCodePoint(unicode);
                    unicodeStart = -1;
                    lastValidStart = i + 1;
                }
            }
            i++;
        }
        if (len > lastValidStart) {
            stringBuilder.append(data, lastValidStart, len - lastValidStart);
        }
        return stringBuilder.toString();

    }

    /**
     * Replaces each image tag written by Html.toHtml with "[description]", using mapResDes to turn
     * the drawable id back into its name.
     */
    private String imgTagToEmotion(String input) {
        if (mapResDes == null) {
            initMapResDes();
        }
        char[] data = input.toCharArray();
        int len = data.length;
        StringBuilder stringBuilder = new StringBuilder();
        int lastValidStart = 0;
        for (int i = 0; i < len; i++) {
            if (data[i] == '<') {
                // The offsets match '<img src="' followed by a ten-character source and '">':
                // quotes at +9 and +20 and '>' at +21, with the ten characters between parsed as
                // the id.
                if (i + 21 < len && data[i + 9] == '"' && data[i + 20] == '"' && data[i + 21] == '>') {
                    if (i > lastValidStart) {
                        stringBuilder.append(data, lastValidStart, i - lastValidStart);
                    }
                    stringBuilder.append("[");
                    stringBuilder.append(mapResDes.get(Integer.parseInt(String.copyValueOf(data, i + 10, 10))));
                    stringBuilder.append("]");
                    // Copying resumes after the '>' that closed the tag.
                    lastValidStart = i + 21 + 1;
                }
            }
        }

        if (len > lastValidStart) {
            stringBuilder.append(data, lastValidStart, len - lastValidStart);
        }
        return stringBuilder.toString();
    }

    /**
     * The flag comes from formatOutput's addMovementMethod. Links are found first, so emotion
     * tokens are replaced in text that already holds the link markup.
     */
    private boolean output(boolean addClickUrlSpan) {
        linkChanged = false;
        emotionChanged = false;
        // 查找链接并设置字体颜色
        toDoLink(addClickUrlSpan);
        // 根据链接表情设置查找并替换成表情图片
        emotionToImg();
        // formatOutput sets the raw text when this is false.
        boolean change = linkChanged || emotionChanged;
        if (change) {
            if (addClickUrlSpan) {
                addClickUrlSpan();
                mTextView.setFocusable(false);
            } else {
                mTextView.setText(Html.fromHtml(String.valueOf(mData), imageGetter, null));
            }
        }
        // When click handling was requested but no link was found, any existing movement method is
        // removed. An emotion-only change still went through addClickUrlSpan above.
        if (addClickUrlSpan) {
            if (!linkChanged) {
                if (mTextView.getMovementMethod() != null) {
                    mTextView.setMovementMethod(null);
                }
            }
        }
        return change;
    }

    /**
     * Parses mData as HTML and replaces each URLSpan with a MyURLSpan over the same range, so
     * clicks reach MyURLSpan.onClick and colors come from updateDrawState. Neighbouring spans, in
     * the order getSpans returns them, are linked by setNextUrl and setPrevUrl so a mention can be
     * joined with the link before or after it. Start and end are read from the parsed text, which
     * the appended space does not change.
     */
    private void addClickUrlSpan() {
        String str = String.valueOf(mData);
        CharSequence htmlCharSequence = Html.fromHtml(str, imageGetter, null);
        // Replaces any touch listener already on the view. Clicks arrive only through this
        // listener, since no movement method is set here.
        mTextView.setOnTouchListener(new ViewTouchListener());
        int len = htmlCharSequence.length();
        Object[] spans = ((Spannable) htmlCharSequence).getSpans(0, len, URLSpan.class);
        SpannableStringBuilder styledText = new SpannableStringBuilder(htmlCharSequence);
        MyURLSpan lastSpan = null;
        for (Object span : spans) {
            URLSpan urlSpan = (URLSpan) span;
            MyURLSpan myUrlSpan = new MyURLSpan(urlSpan.getURL());

            if(lastSpan != null){
                lastSpan.setNextUrl(urlSpan.getURL());
                myUrlSpan.setPrevUrl(lastSpan.mUrl);
            }
            lastSpan = myUrlSpan;
            styledText.removeSpan(urlSpan);
            int end = ((Spannable) htmlCharSequence).getSpanEnd(urlSpan);
            styledText.setSpan(myUrlSpan, ((Spannable) htmlCharSequence).getSpanStart(urlSpan), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 如果字符串以此链接结尾，则加入一个空格
            if (len == end) {
                styledText.append(" ");
            }
        }
        mTextView.setText(styledText);
    }

    /**
     * A token is '[' plus one to five characters plus ']'. For "[ab]" at index 0, the ']' at 3
     * gives a length of 2. A known name becomes "<img src='id' />", which HtmlImageGetter later
     * turns into the drawable; an unknown name is copied with its brackets. emotionChanged is set
     * on the first such token even if its name is unknown.
     */
    private void emotionToImg() {
        if (mapDesRes == null) {
            initMapDesRes();
        }
        char[] data = mData;
        int len = mData.length;
        StringBuilder stringBuilder = null;

        int lastValidStart = 0;
        int emotionStart = -1;
        for (int i = 0; i < len; i++) {
            if (data[i] == '[') {
                emotionStart = i;
            } else if (data[i] == ']') {
                int emotionLen = i - emotionStart - 1;
                // Empty brackets, and a ']' with no '[' before it, are skipped.
                if (emotionLen == 0 || emotionStart == -1) {
                    continue;
                }
                // Longer contents are dropped, so the next '[' must start a new token.
                if (emotionLen > 5) {
                    emotionStart = -1;
                    continue;
                }
                if (stringBuilder == null) {
                    if (!emotionChanged) {
                        emotionChanged = true;
                    }
                    stringBuilder = new StringBuilder();
                }
                if (emotionStart > lastValidStart) {
                    stringBuilder.append(data, lastValidStart, emotionStart - lastValidStart);
                }
                String emotion = String.valueOf(data, emotionStart + 1, emotionLen);
                Integer emotionImgId = mapDesRes.get(emotion);
                if (emotionImgId == null) {
                    stringBuilder.append(String.valueOf(data, emotionStart, emotionLen + 2));
                } else {
                    stringBuilder.append("<img src='");
                    stringBuilder.append(emotionImgId);
                    stringBuilder.append("' />");
                }
                lastValidStart = i + 1;
            }
        }

        // After any token lastValidStart is at least 1, so the tail is appended only when
        // something was written. With no token, stringBuilder stays null and mData is kept.
        if (len > lastValidStart) {
            if (lastValidStart != 0) {
                stringBuilder.append(data, lastValidStart, len - lastValidStart);
            }
        }
        if (stringBuilder != null) {
            mData = stringBuilder.toString().toCharArray();
        }
    }

    private void toDoLink(boolean replaceToUrl) {
        char c;
        char[] data = mData;
        int len = data.length;
        int last = len - 1;
        StringBuilder stringBuilder = null;
        int lastValidStart = 0;
        int linkStart = -1;
        int httpLinkStart = -1;
        int topicStart = -1;
        for (int i = 0; i < len; i++) {
            c = data[i];
            if ((linkStart == -1)) {
                if (c == '@' || c == '#' || c == '/') {
                    if (c == '@') {
                        linkStart = i;
                    } else if (c == '#') {
                        linkStart = i;
                        topicStart = linkStart;
                    } else if (i - lastValidStart > 5) {
                        if (data[i - 5] == 't' && data[i - 4] == 't' && data[i - 3] == 'p' && data[i - 2] == ':' && data[i - 1] == '/') {
                            linkStart = i - 1 - 5;
                            httpLinkStart = i;
                        }
                    }
                }
                continue;
            }
            boolean isEnd;
            // Reaching the last character of the text with one of these sets isEnd, so that
            // character is kept in the link.
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_') {
                if (i != last) {
                    continue;
                }
                isEnd = true;
            } else if ((c >= 0x4e00 && c <= 0x9fa5)) {
                if (httpLinkStart == -1) {
                    if (i != last) {
                        continue;
                    }
                    isEnd = true;
                } else {
                    isEnd = false;
                }
            } else if (httpLinkStart != -1 && (c > 32 && c < 127 && c != '"' && c != ')' && c != '[')) {
                if (i != last) {
                    continue;
                }
                isEnd = true;
            } else {
                isEnd = false;
            }

            boolean valid;
            // A topic is valid only when it stops at a closing '#'. Mentions and topics need 3 to
            // 31 characters from the opener to the stopping index, and http links need 10 to 200.
            // For example, "@ab " stops at the space with i - linkStart = 3, which is valid.
            if (topicStart == -1 || c == '#') {
                if (httpLinkStart == -1) {
                    valid = (i - linkStart >= 3 && i - linkStart <= 31);
                } else
                    valid = true;
                if (valid) {
                    if (httpLinkStart != -1) {
                        valid = i - linkStart >= 10 && i - linkStart <= 200;
                    }
                }
            } else {
                valid = false;
            }

            if (valid) {
                if (stringBuilder == null) {
                    stringBuilder = new StringBuilder();
                    if (!linkChanged) {
                        linkChanged = true;
                    }
                }
                if (linkStart > lastValidStart) {
                    stringBuilder.append(data, lastValidStart, linkStart - lastValidStart);
                }
                // If the stopping character is not part of the link, i steps back so the link ends
                // before it. The loop's i++ then revisits that character with linkStart cleared,
                // so "@ab@cde" gives the two mentions "@ab" and "@cde".
                i = isEnd || topicStart != -1 ? i : i - 1;
                String link = new String(data, linkStart, i - linkStart + 1);
                // http 链接的显示文本特殊处理
                if (httpLinkStart != -1) {
                    // For http links the visible text is a fixed short prefix plus the link's last
                    // three characters, while the href keeps the full text.
                    link = "http://v.cn/Gn" + link.substring(link.length() - 3);
                }
                // With replaceToUrl an anchor is written for addClickUrlSpan to pick up; otherwise
                // only the link color is applied through mFontPrefix.
                if (replaceToUrl) {
                    stringBuilder.append("<a  href=\"");
                    stringBuilder.append(data, linkStart, i - linkStart + 1);
                    stringBuilder.append("\">");
                    stringBuilder.append(link);
                    stringBuilder.append("</a>");
                } else {
                    stringBuilder.append(mFontPrefix);
                    stringBuilder.append(link);
                    stringBuilder.append("</font>");
                }

                lastValidStart = i + 1;
            }
            linkStart = -1;
            httpLinkStart = -1;
            topicStart = -1;
        }
        // The tail after the last link is appended only when a link was written, as in
        // emotionToImg.
        if (len > lastValidStart) {
            if (lastValidStart != 0) {
                stringBuilder.append(data, lastValidStart, len - lastValidStart);
            }
        }
        if (stringBuilder != null) {
            mData = stringBuilder.toString().toCharArray();
        }
    }

    /**
     * EMOTION_DES and EMOTION_RES are read as parallel arrays, pairing entry i of one with entry i
     * of the other; a repeated description keeps the last id.
     */
    private void initMapDesRes() {
        mapDesRes = new HashMap<>(Const.EMOTION_DES.length);
        int len = Const.EMOTION_DES.length;
        for (int i = 0; i < len; i++) {
            mapDesRes.put(Const.EMOTION_DES[i], Const.EMOTION_RES[i]);
        }
    }

    /**
     * Reverse of initMapDesRes, keyed by drawable id.
     */
    private void initMapResDes() {
        mapResDes = new SparseArray<>(Const.EMOTION_DES.length);
        int len = Const.EMOTION_DES.length;
        for (int i = 0; i < len; i++) {
            mapResDes.put(Const.EMOTION_RES[i], Const.EMOTION_DES[i]);
        }
    }

    /**
     * Holds the href of one link plus the hrefs of the links just before and after it, as set by
     * addClickUrlSpan.
     */
    private class MyURLSpan extends ClickableSpan {

        /**
         * onClick tests links against this with indexOf, so any substring of it, such as one of
         * its @-separated parts, counts as a match.
         */
        final String accountSuffix = "@sina@qq@weixin@douban@kaixin@163@renren";
        private String mUrl;
        String mNextUrl, mPrevUrl;

        MyURLSpan(String url) {
            this.mUrl = url;
        }

        private boolean mPressed;

        public void setNextUrl(String nextUrl) {
            mNextUrl = nextUrl;
        }

        public void setPrevUrl(String prevUrl) {
            mPrevUrl = prevUrl;
        }

        /**
         * Set by ViewTouchListener, which invalidates the view so updateDrawState runs again.
         */
        public void setPressed(boolean isSelected) {
            mPressed = isSelected;
        }

        @Override
        public void onClick(View widget) {
            if (mUrl != null) {
                if (mUrl.length() >= 2) {
                    // Mentions need at least two name chars. If the next link's text occurs in
                    // accountSuffix, it is appended to the nick. If this link's text occurs there
                    // and follows a mention, it is appended to that mention. A web link opens in
                    // WebviewAct. Every link of two or more chars stamps tag_last_time.
                    if (mUrl.charAt(0) == '@') {
                        if (mUrl.length() >= 3) {
                            String nick = mUrl.substring(1, mUrl.length());
                            if (mNextUrl != null && accountSuffix.indexOf(mNextUrl) != -1) {
                                nick += mNextUrl;
                            } else if (mPrevUrl != null && accountSuffix.indexOf(mUrl) != -1
                                    && mPrevUrl.length() >= 3 && mPrevUrl.charAt(0) == '@') {
                                nick = mPrevUrl.substring(1) + mUrl;
                            }
                            TaActivity.goTa(BaseActivity.getTop(), 0, nick);
                        }
                    } else if (Helper.isValidUrl(mUrl)) {
                        WebviewAct.start(BaseActivity.getTop(), mUrl, null);
                    }
                    widget.setTag(R.id.tag_last_time, System.currentTimeMillis());
                }
            }
        }

        /**
         * A pressed span gets mLinkTxtSelectBg behind it; a bgColor of 0 draws no background.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(Color.parseColor(mLinkColor));
            ds.bgColor = mPressed ? mLinkTxtSelectBg : 0;
        }
    }

    /**
     * Handles link taps itself. ACTION_DOWN on a span marks it pressed and ACTION_UP on a span
     * clicks it; a down or up off any span, or ACTION_CANCEL, clears the span still pressed. Only
     * down or up over a span is consumed, and other events, moves included, return false to the
     * TextView.
     */
    private class ViewTouchListener implements View.OnTouchListener {

        private ClickableSpan pressedSpan;

        @Override
        public boolean onTouch(View widget, MotionEvent event) {
            boolean consume = false;
            TextView textView = (TextView) widget;
            CharSequence text = textView.getText();
            // Wraps the current text as a Spannable so getSpans can be called whatever
            // CharSequence type the view holds.
            Spannable style = Spannable.Factory.getInstance().newSpannable(text);
            int act = event.getAction();
            if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_DOWN) {
                // The touch point is moved into layout coordinates by removing the padding and
                // adding the scroll, then mapped to a line and a character offset.
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= textView.getTotalPaddingLeft();
                y -= textView.getTotalPaddingTop();
                x += textView.getScrollX();
                y += textView.getScrollY();
                Layout layout = textView.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                // Every ClickableSpan found is cast to MyURLSpan, so only spans set by
                // addClickUrlSpan may be in the text.
                ClickableSpan[] links = style.getSpans(off, off, ClickableSpan.class);
                if (links.length != 0) {
                    if (act == MotionEvent.ACTION_UP) {
                        ((MyURLSpan) links[0]).setPressed(false);
                        links[0].onClick(widget);// 点击
                        widget.invalidate();
                        pressedSpan = null;
                    } else if (act == MotionEvent.ACTION_DOWN) {
                        ((MyURLSpan) links[0]).setPressed(true);
                        widget.invalidate();
                        pressedSpan = (MyURLSpan) links[0];
                    }
                    consume = true;
                } else {
                    if (pressedSpan != null) {
                        ((MyURLSpan) pressedSpan).setPressed(false);
                        widget.invalidate();
                        pressedSpan = null;
                    }
                }
            } else if (act == MotionEvent.ACTION_CANCEL) {
                if (pressedSpan != null) {
                    ((MyURLSpan) pressedSpan).setPressed(false);
                    widget.invalidate();
                    pressedSpan = null;
                }
            }
            return consume;
        }
    }

    /**
     * Covers the whole text with the drawable at its intrinsic size, aligned to the baseline; the
     * bounds of the passed drawable are changed in place.
     */
    public static Spannable getImageSpan(String text, Drawable drawable) {
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        SpannableString spannableString = new SpannableString(text);
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        spannableString.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Html.fromHtml passes each img source here, and emotionToImg writes that source as a decimal
     * drawable id. A source that is not a number or not a resource is logged and replaced by the
     * transparent color drawable.
     */
    public static class HtmlImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            try {
                int id = Integer.parseInt(source);
                Drawable drawable = LibApp.APP_CONTEXT.getResources().getDrawable(id);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                return drawable;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return LibApp.APP_CONTEXT.getResources().getDrawable(R.color.transparent);
        }
    }
}
