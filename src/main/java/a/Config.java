package a;

import com.bravatro.weibo.MainFragmentAct;

/** 渠道构建配置 */
public class Config {
	/** 没有其他页面时启动的默认页面 */
	public static final Class<?> DEFAULT_INTENT_CLASS = MainFragmentAct.class;
	/** 是否带新手导引图集 */
	public static final boolean GALLERY_HELP_EXIST = true;
	/** 下载应用时先用应用市场 */
	public static final boolean APK_FROM_MARKET_FIRST = false;
	/** 渠道号，0为官方版 */
	public static final int CP = 0;
}
