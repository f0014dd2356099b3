/*
 * Renders nickname-and-date overlays for video covers, both as on-screen previews and drawn into a
 * published cover frame. The constructor fixes the padding unit and text sizes once from the
 * justShow mode: density-based dimensions for preview, fixed pixel sizes chosen by output width
 * for publishing. Local themes are picked by comparing FrameEffect.thumbRes against drawable ids,
 * each mapped to a getCoverX builder. Remote themes draw the downloaded cover plus styled text on
 * a 640x480 canvas. showCoverTheme fills an ImageView and rewrites its FrameLayout parameters,
 * while getVideoCoverWithTheme composites onto a copy of a base frame.
 */
package com.bravatro.weibo.video;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.FrameAdornStyle;
import com.bravatro.weibo.model.FrameEffect;

public class EffectCoverFactory
{
	/**
	 * Size of the bitmap getCover builds; right-aligned styled text is also measured from
	 * OUTPUT_COVER_W.
	 */
	public static final int OUTPUT_COVER_W=640;
	public static final int OUTPUT_COVER_H=480;

	/**
	 * Host fragment: source of resources, of the face preview view whose size drives the love
	 * theme, and of the city string for the lbs style.
	 */
	EffectFaceFrg mFaceFrg;
	//true=用于作品预览，false=用于作品发布
	boolean justShow;
	Resources res;
	/**
	 * Fixed 10-pixel padding in publish mode, also reused as the nickname length limit in most
	 * builders.
	 */
	static final int px10=10;
	/**
	 * Padding unit for every layout calculation: MyEnvironment.PxDip10 in preview, px10 in
	 * publish.
	 */
	int pxDip10;
	
	float txtSize30,txtSize24,txtSize20; 
	/**
	 * Publish-mode text sizes in pixels; the _BIG set applies when baseWidth is over 400.
	 */
	final static float TXT_SIZE_20=9,TXT_SIZE_30=12,TXT_SIZE_24=10,TXT_SIZE_20_BIG=19,TXT_SIZE_30_BIG=25,TXT_SIZE_24_BIG=21;
	
	/**
	 * baseWidth only matters when _justShow is false; for example 480 gives sizes 25/21/19 and 320
	 * gives 12/10/9.
	 */
	public EffectCoverFactory(EffectFaceFrg context,boolean _justShow,int baseWidth)
	{
		justShow=_justShow;
		res=context.getResources();
		mFaceFrg=context;
		
		pxDip10= justShow? MyEnvironment.PxDip10: px10;
		
		if(justShow)
		{
			txtSize30=res.getDimension(R.dimen.T30);
			txtSize24=res.getDimension(R.dimen.T24);
			txtSize20=res.getDimension(R.dimen.T20);
		}
		else
		{
			//用于作品发布时，根据作品宽度缩放
			txtSize30=baseWidth>400? TXT_SIZE_30_BIG: TXT_SIZE_30;
			txtSize24=baseWidth>400? TXT_SIZE_24_BIG: TXT_SIZE_24;
			txtSize20=baseWidth>400? TXT_SIZE_20_BIG: TXT_SIZE_20;
		}
	}

	/**
	 * Bitmap width is the nickname width plus two padding units, height a fixed six units; the
	 * nickname and the Helper.getTimeYMD(0) text are both centred horizontally.
	 */
	public Bitmap getCoverReport(String nick)
	{
		// Names over 10 characters become the first 9 plus "...", so a 12-character name shows 9
		// characters and the ellipsis.
		nick=nick.length()>px10?nick.substring(0, px10-1)+"...":nick;
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(txtSize30);
		paint.setColor(res.getColor(R.color.black));
		int w=(int)paint.measureText(nick)+pxDip10*2;
		int h=pxDip10*6;
		Drawable bgDrawable=res.getDrawable(R.drawable.effect_conver_report_bg);
		FontMetrics fontMetrics=paint.getFontMetrics();
		// Baseline at minus the font top puts the top of the text at row 0.
		int baseY=(int)-fontMetrics.top;
		int baseX=(w-(int)paint.measureText(nick))/2;
		Bitmap bp=Bitmap.createBitmap(w, h,Config.ARGB_8888);
		Canvas c=new Canvas(bp);
		// The background spans from y=2 down to one text line's height plus 2, so it sits behind
		// the nickname only, not the second line.
		bgDrawable.setBounds(0, 2, w,(int)(fontMetrics.bottom-fontMetrics.top)+2);
		bgDrawable.draw(c);
		c.drawText(nick, baseX, baseY, paint);
		String txtDraw=Helper.getTimeYMD(0);
		paint.setTextSize(txtSize20);
		paint.setColor(res.getColor(R.color.white));
		fontMetrics=paint.getFontMetrics();
		// The second line's baseline moves down by the smaller font's full height plus half a
		// padding unit.
		baseY+=(int)(fontMetrics.bottom-fontMetrics.top+pxDip10/2);
		c.drawText(txtDraw, (w-(int)paint.measureText(txtDraw))/2, baseY, paint);
		return bp;
	}
	
	//baseWidth，视频的宽度，发布时，如果大于400，用大分辨率的资源
	public Bitmap getCoverSign(String nick,int baseWidth)
	{
		// Names over 8 characters become the first 7 plus "."; the suffix is appended after
		// truncation, so it always shows.
		nick=nick.length()>8?nick.substring(0, 7)+".":nick;
		nick+="作品";
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setTextSize(txtSize30);
		paint.setColor(res.getColor(R.color.white));
		FontMetrics fontMetrics=paint.getFontMetrics();
		Drawable lineDrawable;
		// Preview uses the density-scaled divider; publish uses a nodpi asset, the larger one when
		// baseWidth is over 400.
		if(justShow)
			lineDrawable=res.getDrawable(R.drawable.effect_cover_sign_line);
		else
			lineDrawable= res.getDrawable(baseWidth>400? R.drawable.effect_cover_sign_line_nodpi: R.drawable.effect_cover_sign_line320_nodpi);
		
		int txtWidth=(int)paint.measureText(nick);
		int w=txtWidth+pxDip10;
		// Width is at least the divider's intrinsic width so the divider is never clipped.
		if(w<lineDrawable.getIntrinsicWidth())
			w=lineDrawable.getIntrinsicWidth();
		// Height is nickname text height plus divider height plus two padding units, leaving room
		// for the second line.
		int h=(int)(fontMetrics.bottom-fontMetrics.top)+lineDrawable.getIntrinsicHeight()+pxDip10*2;
		int baseY=(int)-fontMetrics.top;
		int baseX=w/2-txtWidth/2;
		Bitmap bp=Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas c=new Canvas(bp);
		c.drawText(nick, baseX, baseY, paint);
		// The divider starts 3 pixels below the nickname's text box.
		baseY=(int)(fontMetrics.bottom-fontMetrics.top+3);
		
		lineDrawable.setBounds(0,baseY , lineDrawable.getIntrinsicWidth(),  lineDrawable.getIntrinsicHeight()+baseY);
		lineDrawable.draw(c);
		
		paint.setFakeBoldText(false);
		paint.setTextSize(txtSize20);
		paint.setColor(res.getColor(R.color.white));
		fontMetrics=paint.getFontMetrics();
		String txt=Helper.getTimeYMD(0);
		txtWidth=(int)paint.measureText(txt);
		// The second line is right-aligned with one padding unit of margin.
		baseX=w-pxDip10-txtWidth;
		baseY+=lineDrawable.getIntrinsicHeight()+pxDip10;
		c.drawText(txt, baseX, baseY, paint);
		return bp;
	}
	
	public Bitmap getCoverScene(String nick,int baseWidth)
	{
		// The canvas takes the background's intrinsic size; the nickname starts one fifth across
		// and the getTimeYMDL text follows it on the same baseline.
		nick=nick.length()>px10?nick.substring(0, px10-1)+"...":nick;
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setTextSize(txtSize30);
		paint.setColor(res.getColor(R.color.white));
		
		Drawable bgDrawable;
		if(justShow)
			bgDrawable=res.getDrawable(R.drawable.effect_cover_scene);
		else
			bgDrawable=res.getDrawable(baseWidth>400?R.drawable.effect_cover_scene_nodpi:R.drawable.effect_cover_scene320_nodpi);
		
		int w=bgDrawable.getIntrinsicWidth();
		int h=bgDrawable.getIntrinsicHeight();
		Bitmap bp=Bitmap.createBitmap(w, h,Config.ARGB_8888);
		Canvas c=new Canvas(bp);
		bgDrawable.setBounds(0, 0, w, h);
		bgDrawable.draw(c);
		FontMetrics fontMetrics=paint.getFontMetrics();
		// Roughly centres the text vertically: with h 100 and ascent -20 the baseline is 50+10=60.
		int baseY=h/2+(int)-fontMetrics.ascent/2;
		int baseX=w/5;
		int txtW=(int)paint.measureText(nick);
		
		c.drawText(nick, baseX, baseY, paint);

		paint.setFakeBoldText(false);
		paint.setTextSize(txtSize24);
		paint.setColor(res.getColor(R.color.white));
		// The second text starts after the measured bold nickname plus one padding unit.
		baseX+=txtW+pxDip10;
		c.drawText(Helper.getTimeYMDL(0), baseX, baseY, paint );
		return bp;
	}
	
	//获取封面-新闻播报
	public Bitmap getCoverNews(String nick,int width)
	{
		// Width is the caller's value and height 1.5 times the nickname's text height, filled with
		// the news background colour; both texts share a baseline one padding unit above the
		// bottom.
		nick=nick.length()>px10?nick.substring(0, px10-1)+"...":nick;
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setTextSize(txtSize30);
		paint.setColor(res.getColor(R.color.C3));
		FontMetrics fontMetrics=paint.getFontMetrics();
		int w=width;
		// The cast happens before scaling, so a 30-pixel text height gives 45.
		int h=(int)(fontMetrics.bottom-fontMetrics.top)*3/2;
		Bitmap bp=Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas c=new Canvas(bp);
		c.drawColor(res.getColor(R.color.effect_cover_news_bg));
		int baseY=h-pxDip10;
		int baseX=pxDip10;
		int txtW=(int)paint.measureText(nick);
		
		c.drawText(nick, baseX, baseY, paint);

		paint.setFakeBoldText(false);
		paint.setTextSize(txtSize24);
		paint.setColor(res.getColor(R.color.C3));
		baseX+=txtW+pxDip10;
		c.drawText(Helper.getTimeYMD(0), baseX, baseY, paint );
		return bp;
	}

	//获取封面-悄悄话
	public Bitmap getCoverLove(String nick,int width,int height)
	{
		nick=nick.length()>px10?nick.substring(0, px10-1)+"...":nick;
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setTextSize(txtSize30);
		paint.setColor(res.getColor(R.color.black));
		// The background is stretched to the requested width and height, whatever its decoded
		// size.
		Bitmap bg=BitmapFactory.decodeResource(res, R.drawable.effect_cover_love_nodpi);
		int w=width;
		int h=height;
		Bitmap bp=Bitmap.createBitmap(w, h,Config.ARGB_8888);
		Canvas c=new Canvas(bp);
		c.drawBitmap(bg, new Rect(0,0,bg.getWidth(),bg.getHeight()), new Rect(0,0,w,h), null);
		int baseY=h-pxDip10;
		int baseX=pxDip10;
		int txtW=(int)paint.measureText(nick);
		
		c.drawText(nick, baseX, baseY, paint);

		paint.setFakeBoldText(false);
		paint.setTextSize(txtSize24);
		baseX+=txtW+pxDip10;
		c.drawText(Helper.getTimeYMDL(0), baseX, baseY, paint );
		return bp;
	}
	
	//获取封面-漫画杂志
	public Bitmap getCoverMagazin(String nick,int baseWidth)
	{
		// Background comes from a raw resource; only publish mode with baseWidth under 600 halves
		// it, and the full-size original is recycled once the copy exists.
		nick=nick.length()>px10?nick.substring(0, px10-1)+"...":nick;
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setTextSize(txtSize30);
		paint.setColor(res.getColor(R.color.white));
		Bitmap bg=BitmapFactory.decodeStream(res.openRawResource(R.raw.effect_cover_magazin));
		if(!justShow && baseWidth<600)
		{
			Bitmap bg2=Bitmap.createScaledBitmap(bg, bg.getWidth()/2, bg.getHeight()/2, false);
			bg.recycle();
			bg=bg2;
		}
		
		int w=bg.getWidth();
		int h=bg.getHeight();
		Bitmap bp=Bitmap.createBitmap(w, h,Config.ARGB_8888);
		Canvas c=new Canvas(bp);
		c.drawBitmap(bg, 0, 0, null);
		// Nickname baseline at half height and the second line one seventh lower; for h 400 that
		// is 200 and 257.
		int baseY=h/2;
		int baseX=pxDip10;
		c.drawText(nick, baseX, baseY, paint);
		paint.setFakeBoldText(false);
		paint.setColor(res.getColor(R.color.yellow));
		paint.setTextSize(txtSize24);
		baseY+=h/7;
		c.drawText(Helper.getTimeYMDL(0), baseX, baseY, paint );
		return bp;
	}
	
	//预览封面->remote,local
	public void showCoverTheme(ImageView faceThemeShower,FrameEffect effect)
	{
		// Any exception from either path is printed and swallowed, leaving the view as it was.
		try
		{
			if(effect.isLocal())
				showThemeLocal(faceThemeShower, effect);
			else
				showThemeRemote(faceThemeShower, effect);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//预览远程封面
	public void showThemeRemote(ImageView faceThemeShower,FrameEffect effect)
	{
		// Hidden until the cover resource is ready; covers at least 640 wide are stretched to fill
		// the parent, while narrower ones get no image or layout change here.
		if(!effect.isCoverResReady())
			faceThemeShower.setVisibility(View.GONE);
		else
		{
			faceThemeShower.setVisibility(View.VISIBLE);
			//用远程封面时，使用铺满的位置
			if(effect.coverDrawable.getIntrinsicWidth()>=640)
			{
				//如果有艺术字，自己贴上汉字信息
				if(effect.styles!=null && effect.styles.length>0)
					faceThemeShower.setImageBitmap(getCover(effect));
				else
					faceThemeShower.setImageDrawable(effect.coverDrawable);
				
				FrameLayout.LayoutParams layoutParams=(FrameLayout.LayoutParams)faceThemeShower.getLayoutParams();
				layoutParams.gravity=Gravity.CENTER;
				layoutParams.leftMargin=0;
				layoutParams.bottomMargin=0;
				layoutParams.height=FrameLayout.LayoutParams.MATCH_PARENT;
				layoutParams.width=FrameLayout.LayoutParams.MATCH_PARENT;
				faceThemeShower.setScaleType(ScaleType.FIT_XY);
			}
		}
	}
	
	//把远程的封面和艺术文字叠加，返回一张640*480的图片
	private Bitmap getCover(FrameEffect effect)
	{
		// Draws the cover unscaled into 640x480, then text for each style named screem_name, time
		// or lbs; other names are skipped. The Paint is shared across styles, so colour and shadow
		// set by one style carry over to later styles that set none.
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		// coverDrawable must be a BitmapDrawable; it is drawn unscaled at the origin.
		Bitmap bp=Bitmap.createBitmap(OUTPUT_COVER_W, OUTPUT_COVER_H,Config.ARGB_8888);
		Canvas c=new Canvas(bp);
		c.drawBitmap(((BitmapDrawable)effect.coverDrawable).getBitmap(), 0, 0, null);
		//根据艺术文字信息，生成文字
		for(FrameAdornStyle style:effect.styles)
		{
			String txt=null;
			int txtW;
			if("screem_name".equals(style.name))//昵称
				txt=getNick();
			else if("time".equals(style.name))//时间
				txt=getTime();
			else if("lbs".equals(style.name))//定位地点
				txt=getLbs();
			
			if(txt!=null)
			{
				if(style.color!=null)
					paint.setColor(Color.parseColor("#"+style.color));
				if(style.shadow)
					paint.setShadowLayer(5, 3, -3, Color.GRAY);
				paint.setTextSize(style.size);
				
				txtW=(int)paint.measureText(txt);
				
				if("left".equals(style.align))
					c.drawText(txt, style.posX-txtW/2, style.posY, paint);
				else if("right".equals(style.align))
					c.drawText(txt, OUTPUT_COVER_W-(style.posX+txtW), style.posY, paint);
				else
					c.drawText(txt, style.posX-txtW/2, style.posY, paint);
			}
		}
		return bp;
	}
	
	//预览资源封面
	public void showThemeLocal(ImageView faceThemeShower,FrameEffect effect)
	{
		// The cover_ori id hides the view; each known id builds its bitmap and sets placement, and
		// the parameters are written back at the end in every case.
		int themeRes=effect.thumbRes;
		faceThemeShower.setVisibility(themeRes==R.drawable.cover_ori?View.GONE:View.VISIBLE);
		
		String nick=CacheService.getNick();
		FrameLayout.LayoutParams layoutParams=(FrameLayout.LayoutParams)faceThemeShower.getLayoutParams();
		Bitmap bmp;
		
		if(themeRes==R.drawable.cover_report)//报告台
		{
			bmp=getCoverReport(nick);
			faceThemeShower.setImageBitmap(bmp);
			layoutParams.gravity=Gravity.BOTTOM;
			layoutParams.leftMargin=MyEnvironment.PxDip10*2;
			layoutParams.bottomMargin=MyEnvironment.PxDip10*3;
			layoutParams.height=FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.width=FrameLayout.LayoutParams.WRAP_CONTENT;
			faceThemeShower.setScaleType(ScaleType.FIT_CENTER);
		}
		else if(themeRes==R.drawable.cover_sign)//签名
		{
			// The width passed only picks a divider asset when the factory is in publish mode.
			bmp=getCoverSign(nick,640);
			faceThemeShower.setImageBitmap(bmp);
			layoutParams.gravity=Gravity.BOTTOM;
			layoutParams.leftMargin=MyEnvironment.PxDip10*2;
			layoutParams.bottomMargin=MyEnvironment.PxDip10*3;
			layoutParams.height=FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.width=FrameLayout.LayoutParams.WRAP_CONTENT;
			faceThemeShower.setScaleType(ScaleType.FIT_CENTER);
		}
		else if(themeRes==R.drawable.cover_scene)//场
		{
			bmp=getCoverScene(nick,0);
			faceThemeShower.setImageBitmap(bmp);
			layoutParams.gravity=Gravity.BOTTOM;
			layoutParams.leftMargin=0;
			layoutParams.bottomMargin=0;
			layoutParams.height=FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.width=FrameLayout.LayoutParams.WRAP_CONTENT;
			faceThemeShower.setScaleType(ScaleType.FIT_CENTER);
		}
		else if(themeRes==R.drawable.cover_news)//新闻
		{
			bmp=getCoverNews(nick,MyEnvironment.ScreenW);
			faceThemeShower.setImageBitmap(bmp);
			layoutParams.gravity=Gravity.BOTTOM;
			layoutParams.leftMargin=0;
			layoutParams.bottomMargin=0;
			layoutParams.height=FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.width=FrameLayout.LayoutParams.WRAP_CONTENT;
			faceThemeShower.setScaleType(ScaleType.FIT_CENTER);
		}
		else if(themeRes==R.drawable.cover_love)//悄悄话
		{
			ImageView faceShower=mFaceFrg.getFaceShower();
			// Sized to the face preview view's current size; before layout that size is 0 and
			// createBitmap throws, which showCoverTheme catches.
			bmp=getCoverLove(nick,faceShower.getWidth(),faceShower.getHeight());
			faceThemeShower.setImageBitmap(bmp);
			layoutParams.gravity=Gravity.BOTTOM;
			layoutParams.leftMargin=0;
			layoutParams.bottomMargin=0;
			FrameLayout layoutParent=(FrameLayout)faceThemeShower.getParent();
			// Uses the parent's current pixel size rather than MATCH_PARENT.
			layoutParams.height=layoutParent.getHeight();
			layoutParams.width=layoutParent.getWidth();
			faceThemeShower.setScaleType(ScaleType.FIT_XY);
		}
		else if(themeRes==R.drawable.cover_magazin)//漫画杂志
		{
			bmp=getCoverMagazin(nick,0);
			faceThemeShower.setImageBitmap(bmp);
			layoutParams.gravity=Gravity.CENTER_VERTICAL;
			layoutParams.leftMargin=0;
			layoutParams.bottomMargin=0;
			layoutParams.height=FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.width=FrameLayout.LayoutParams.WRAP_CONTENT;
			faceThemeShower.setScaleType(ScaleType.FIT_CENTER);
		}
		
		// Writing the parameters back is what makes the margin, gravity and size changes take
		// effect.
		faceThemeShower.setLayoutParams(layoutParams);
	}
	
	//返回叠加了封面主题的视频封面
	public Bitmap getVideoCoverWithTheme(Bitmap base,FrameEffect effect)
	{
		return effect.isLocal()?getVideoCoverLocal(base,effect):getVideoCoverRemote(base,effect);
	}
	
	private Bitmap getVideoCoverRemote(Bitmap base,FrameEffect effect)
	{
		// The output is always the base's size, with the base copied in first so the input bitmap
		// is left untouched.
		Bitmap bp=Bitmap.createBitmap(base.getWidth(), base.getHeight(),Config.ARGB_8888);
		Canvas c=new Canvas(bp);
		c.drawBitmap(base, 0, 0, null);
		//如果有艺术字，自己贴上汉字信息
		if(effect.isCoverResReady())
			c.drawBitmap(getCover(effect), 0, 0, null);
		return bp;
	}
	
	private Bitmap getVideoCoverLocal(Bitmap base,FrameEffect effect)
	{
		Bitmap bp=Bitmap.createBitmap(base.getWidth(), base.getHeight(),Config.ARGB_8888);
		Canvas c=new Canvas(bp);
		c.drawBitmap(base, 0, 0, null);
		int x,y;
		Bitmap bmp;
		int themeRes=effect.thumbRes;
		// Report and sign sit one tenth of the width from the left with their bottom one tenth of
		// the height above the bottom: a 640x480 base and a 60-pixel overlay give x 64, y 372.
		if(themeRes==R.drawable.cover_report)//报告台
		{
			bmp=getCoverReport(CacheService.getNick());
			x=base.getWidth()/10;
			y=base.getHeight()-base.getHeight()/10-bmp.getHeight();
			c.drawBitmap(bmp, x, y, null);
		}
		else if(themeRes==R.drawable.cover_sign)//签名
		{
			bmp=getCoverSign(CacheService.getNick(),base.getWidth());
			x=base.getWidth()/10;
			y=base.getHeight()-base.getHeight()/10-bmp.getHeight();
			c.drawBitmap(bmp, x, y, null);
		}
		else if(themeRes==R.drawable.cover_scene)//场
		{
			bmp=getCoverScene(CacheService.getNick(),base.getWidth());
			x=0;
			y=base.getHeight()-bmp.getHeight();
			c.drawBitmap(bmp, x, y, null);
		}
		else if(themeRes==R.drawable.cover_news)//新闻
		{
			bmp=getCoverNews(CacheService.getNick(),base.getWidth());
			x=0;
			y=base.getHeight()-bmp.getHeight();
			c.drawBitmap(bmp, x, y, null);
		}
		else if(themeRes==R.drawable.cover_love)//悄悄话
		{
			bmp=getCoverLove(CacheService.getNick(),base.getWidth(),base.getHeight());
			x=0;
			y=0;
			c.drawBitmap(bmp, x, y, null);
		}
		else if(themeRes==R.drawable.cover_magazin)//漫画杂志
		{
			bmp=getCoverMagazin(CacheService.getNick(),base.getWidth());
			x=0;
			// The magazine overlay is centred vertically and left-aligned.
			y=(base.getHeight()-bmp.getHeight())/2;
			c.drawBitmap(bmp, x, y, null);
		}
		return bp;
	}
	
	//艺术字-昵称
	private String getNick()
	{
		String nick=CacheService.getNick();
		// Same limit as the cover builders: over 10 characters becomes 9 plus "...".
		nick=nick.length()>px10?nick.substring(0, px10-1)+"...":nick;
		return nick;
	}

	//艺术字-拍摄时间
	private String getTime()
	{
		return Helper.getTimeYMD(0);
	}
	
	//艺术字-拍摄地点
	private String getLbs()
	{
		return mFaceFrg.getLbsCity();
	}
}
