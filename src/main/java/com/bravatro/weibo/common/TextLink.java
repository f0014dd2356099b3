/*
 * Shows message text in a TextView whose @nick: mentions are underlined, colored and clickable,
 * and a click opens that user's home page. transferAtHref rewrites each mention as an HTML anchor
 * inside escaped surrounding text and parses the result with Html.fromHtml. setText then swaps
 * each resulting URLSpan for a MyURLSpan over the same range. The Context given to the constructor
 * is what starts the activity on click.
 */
package com.bravatro.weibo.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.bravatro.weibo.user.HomePageAct;

public class TextLink {

	public TextLink(Context c){
		mCur = c;
	}
	Context mCur;

	public void setText(TextView tView, String ori){
		// Text shorter than four characters, or with no '@', can hold no mention, so it is shown
		// as is.
		if (ori == null || ori.length() < 4 || ori.indexOf('@') == -1 ){
			tView.setText(ori);
			return;
		}
		CharSequence cs = transferAtHref(ori);
		if (!(cs instanceof Spannable)){
			tView.setText(cs);
			return;
		}	
        tView.setText(cs);
		tView.setMovementMethod(LinkMovementMethod.getInstance());
		int end = cs.length();

		// replace URLSpan with MyURLSpan
		Spannable sp = (Spannable) cs;
        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);

        SpannableStringBuilder style = new SpannableStringBuilder(cs);
        // Every span is dropped and only MyURLSpans are added back, so the default URLSpan, which
        // would try to open '@nick:' as a link, is left out of the shown text.
        style.clearSpans();  

        for(URLSpan url : urls){
        	MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
           	style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tView.setText(style);
	}
	
	private CharSequence transferAtHref(String ori){
	   	    char[] oc = ori.toCharArray();
	   	    int atPos = -1, colonPos = -1;
	   	    StringBuilder sbBuilder = null;
	   	      
	   	    // Scans for an '@', then for the next ASCII or full-width colon. A colon 3 to 31 chars
	   	    // after the '@' closes a mention, and any other colon resets the search. For 'hi @bob:
	   	    // yo', 'hi ' is emitted, then an anchor for '@bob:', and ' yo' is added after the
	   	    // loop.
	   	    for(int cc=0, j=oc.length; cc<j; cc++){
	   	        if (atPos == -1){
	   	        	if (oc[cc] == '@'){
	   	        		atPos = cc;
	   	        	}
	   	        	continue;
	   	        }

	   	        if (oc[cc] == ':' || oc[cc] == '：'){
	   	          if (cc - atPos >= 3 && cc - atPos <= 31){
		   	        	if (sbBuilder == null)
		   	        		sbBuilder = new StringBuilder();
			            appendEscaped(sbBuilder, oc, colonPos + 1, atPos - colonPos -1);

			            colonPos = cc;
			            sbBuilder.append("<a  href=\"");
			            appendEscaped(sbBuilder, oc, atPos, colonPos - atPos + 1);
			            sbBuilder.append("\">");
			            appendEscaped(sbBuilder, oc, atPos, colonPos - atPos + 1);
			            sbBuilder.append("</a>");
			            atPos = -1;
	   	          }
	   	          else  
	   	            atPos = -1;
		       }
		}
		CharSequence cs = null;
		if (sbBuilder == null){ // no @nick: found
		  	cs = ori;
		}else{
			if (colonPos + 1 < oc.length){
				appendEscaped(sbBuilder, oc, colonPos + 1, oc.length - colonPos -1);				
			}
			cs = Html.fromHtml(sbBuilder.toString());
		}
		return cs;
	}

	/**
	 * Escapes HTML special characters and turns newlines into <br>, so Html.fromHtml shows the
	 * text literally with its line breaks. A len of 0 appends nothing.
	 */
	private static void appendEscaped(StringBuilder sb, char[] oc, int start, int len){
		for (int i = start; i < start + len; i++){
			char c = oc[i];
			if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '&') sb.append("&amp;");
			else if (c == '"') sb.append("&quot;");
			else if (c == '\n') sb.append("<br>");
			else sb.append(c);
		}
	}

    private class MyURLSpan extends ClickableSpan {
            
        private String mUrl;
        MyURLSpan(String url) {
                mUrl = url;
        }

        public void onClick(View widget) {
     	    if(mUrl==null || mUrl.length() < 4 || mUrl.charAt(0) != '@')
     		  return;
     	    char t = mUrl.charAt(mUrl.length() - 1);
     	    if (t != ':' && t != '：')
     		  return;
     		   
     	    Intent intent = new Intent(mCur, HomePageAct.class).putExtra("Nick", mUrl.substring(1, mUrl.length() - 1)); 
     	    mCur.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
            ds.setColor(Color.parseColor("#4777ac"));
        }
    }
}
