/*
 * Shared constants for the app: Handler message codes, string keys for intents and sessions, user
 * and token markers, upload setting values, time and size units, recording limits, emoticon
 * tables, the preference name, locale codes and user-facing error texts. Message codes sit in
 * 200–208, with separate base values of 300 for HTTP messages and 1000 for custom ones, so one
 * handler's switch can tell them apart. GlobalHandler acts on WHAT_IMAGE_LOAD_OK. Every member is
 * static and is read directly off the class.
 */
package com.widget;

/**
 * 常量配置
 */
public class Const {
	
	/**
	 * 图片加载完成
	 */
	public static final int WHAT_IMAGE_LOAD_OK = 200;

	/**
	 * 自定义消息起始值
	 */
	public static final int MSG_WHAT_SELF_BASE = 1000;

	/**
	 * 强制升级提示信息
	 */
	public static final int MSG_WHAT_UPGRADE_FORCE = 201;

	/**
	 * 定时器
	 */
	public static final int MSG_WHAT_TIMER = 203;

	/**
	 * 未读取消息信息提示
	 */
	public static final int MSG_WHAT_UNREAD_TOAST_SHOW = 202;

	/**
	 * 广告切换显示
	 */
	public static final int MSG_WHAT_AD_SWITCH = 204;

	/**
	 * 内存不足
	 */
	public static final int MSG_WHAT_MEMORY_LOW = 206;
	/**
	 * 升级提示信息
	 */
	public static final int MSG_WHAT_UPGRADE_NOTICE = 207;
	/**
	 * 事件提示信息
	 */
	public static final int MSG_WHAT_EVENT_TOAST = 208;

    /**
	 * http通讯消息起始值
	 */
	public static final int MSG_WHAT_HTTP_TRANSPORT_BASE = 300;
   

	/**
	 * Intent extra keys are compared as plain text, so the side that stores a value and the side
	 * that reads it must both refer to this constant for the literal to match.
	 */
	public static final String STR_REDIRECT_INTENT = "RedirectIntent";
	/**
	 * Differs from STR_REDIRECT_INTENT, so both can be stored in one set of extras without one
	 * replacing the other.
	 */
	public static final String STR_NEXT_INTENT = "NextIntent";

	/**
	 * 游客用户
	 */
	public static final String STR_VISITOR_USER = "Visitor*User";

	/**
	 * OAuth用户
	 */
	public static final String STR_OATH_USER = "OAth*User";

	/**
	 * 未知token标志
	 */
	public static final String STR_TOKEN_UNKNOWN = "token_unknow";


	/**
	 * 设置：--> 发帖是否上传
	 */
	public static final int SET_UPLOAD_STYLE_WIFI = 0;

	/**
	 * Upload setting values 0 (SET_UPLOAD_STYLE_WIFI), 1 (this one) and 2 (SET_UPLOAD_STYLE_CLOSE)
	 * are distinct ints, so a stored setting is told apart by comparing it against these
	 * constants.
	 */
	public static final int SET_UPLOAD_STYLE_ON = 1;

	/**
	 * Last of the three upload setting values 0, 1 and 2; any further setting would need a value
	 * other than these three to stay distinguishable.
	 */
	public static final int SET_UPLOAD_STYLE_CLOSE = 2;

	/**
	 * 结束标志
	 */
	public static final String STR_IS_FINISH = "IsFinish";

	/**
	 * 每页加载条数
	 */
	public static final int PAGE_SIZE = 16;

	/**
	 * 每天ms
	 */
	public static final long DAY_MS = 24L * 60 * 60 * 1000;

	/**
	 * 每小时ms
	 */
	public static final long HOUR_MS = 60L * 60 * 1000;

	/**
	 * 每分钟ms
	 */
	public static final int MIN_MS = 60 * 1000;

	/**
	 * 1MB 字节数
	 */
	public static final long MB_BYTE = 1024L * 1024;

	/**
	 * 列表刷新标记
	 */
	public static final String LIST_REFRESH = "ListRefresh";

	/**
	 * 视图刷新标记
	 */
	public static final String VIEW_REFRESH = "ViewRefresh";

	/**
	 * 界面返回标记
	 */
	public static final String SESSION_ACT_RETURN = "ActReturn";

	/**
	 * 登录访客标识 回复后提示注册
	 */
	public static final String SESSION_GUEST_REIGST_NOTICE = "GuestRegist";

	/**
	 * 拍摄话题标记
	 */
	public static final String SESSION_CAMERA_TOPIC = "CameraTopic";

	/**
	 * 拍摄提交标记
	 */
	public static final String SESSION_CAMERA_COMMIT_LIB = "CameraCommitLib";
	/**
	 * 写信拍摄标记
	 */
	public static final String SESSION_LETTER_CAMERA = "LetterCamera";
	
	/**
	 * 图片浏览器对应的上一个 adapter 标记
	 */
	public static final String SESSION_PREV_ADAPTER = "PrevAdapter";

	/**
	 * JPG压缩质量 
	 */
	public static final int JPG_COMPRESS_QUA_NORMAL = 80;

	/**
	 * xml 缓存路径标记
	 */
	public static String PATH_XML_TAG = "/xml/";

	/**
	 * http 前缀
	 */
	public static String HP_PREFFIX = "http://";

	/**
	 * 存放登录名
	 */
	public static final String FILE_LOGIN = "login_name.txt";

	/**
	 * 存放搜索关键字
	 */
	public static final String FILE_SEARCH_KEY = "search_key.txt";

	/**
	 * 存放库搜索关键字
	 */
	public static final String FILE_SEARCH_LIB_KEY = "search_lib_key.txt";

	/**
	 * 最长录音时长
	 */
	public static final int DURATION_MAX_NORMAL = 5 * 60 * 1000;

	/**
	 * 加长录音时长
	 */
	public static final int DRUATION_MAX_LONGER = 10 * 60 * 1000;

	/**
	 * Gives the same 5-minute limit as DURATION_MAX_NORMAL (5 * 60 * 1000 = 300000 ms), but in
	 * minutes. The two are separate literals, so changing one leaves the other as it is.
	 * DURATION_MAX_CHECK below adds 3000 ms to the millisecond value, giving 303000.
	 */
	public static final int DURATION_MAX_MINU = 5;

	/**
	 * 最长录音时长校验
	 */
	public static final int DURATION_MAX_CHECK = DURATION_MAX_NORMAL + 3 * 1000;

	/**
	 * 最短录音时长
	 */
	public static final int DURATION_MIN_CHECK = 2 * 1000;

	/**
	 * 音频文件后缀
	 */
	public static final String RECORD_FILE_SUFFIX = ".3gp";

	/**
	 * 语音最大文字 逻辑
	 */
	public static final int COUNT_MAX_VB = 140;

	/**
	 * 特殊用户分隔符
	 */
	public static final String SEP_SPECIAL_USER = ",";

	/**
	 * 竖版缩略图 高:宽 照片和视频用封面
	 */
	public static final float SCALE_VPROFILE_WH = 1.4f;

	/**
	 * 竖版缩略图 压缩 高:宽
	 */
	public static final float SCALE_VPROFILE_WH_WIDE = 1.8f;

	/**
	 * 广告显示次数
	 */
	public static final int COUNTS_AD_SHOW = 3;

	/**
	 * 表情
	 */
	public static final int[] EMOTION_RES = { R.drawable.face_bizui,
			R.drawable.face_bulini, R.drawable.face_chanzui,
			R.drawable.face_clock, R.drawable.face_coffe,
			R.drawable.face_zan, R.drawable.face_cool, R.drawable.face_dangao,
			R.drawable.face_lazhu, R.drawable.face_ding, R.drawable.face_ganbei,
			R.drawable.face_guzhang, R.drawable.face_haixiu,
			R.drawable.face_han, R.drawable.face_haose, R.drawable.face_haqian,
			R.drawable.face_heihei, R.drawable.face_hezhuo,
			R.drawable.face_jingya, R.drawable.face_koubi,
			R.drawable.face_kuangtu, R.drawable.face_lvye,
			R.drawable.face_meiyan, R.drawable.face_money, R.drawable.face_niu,
			R.drawable.face_no, R.drawable.face_ohye, R.drawable.face_ruo,
			R.drawable.face_shengbing, R.drawable.face_shengqi,
			R.drawable.face_shiwang, R.drawable.face_shuijiao,
			R.drawable.face_sui, R.drawable.face_taoyan,
			R.drawable.face_tianzhen, R.drawable.face_yiwen,
			R.drawable.face_zuoheng, R.drawable.face_youheng,
			R.drawable.face_weiqu, R.drawable.face_hanxiao,
			R.drawable.face_kuangxiao, R.drawable.face_weixiao,
			R.drawable.face_xiao, R.drawable.face_tkaixin,
			R.drawable.face_xin, R.drawable.face_xinsui, R.drawable.face_xu,
			R.drawable.face_yanjiang, R.drawable.face_yewan,
			R.drawable.face_zhuakuang, R.drawable.face_zhutou };

	/**
	 * Labels for the emoticons in EMOTION_RES, matched by index. Both arrays hold 51 entries, and
	 * position i here names drawable i there: index 0 is 闭嘴 for face_bizui and index 50 is 猪头 for
	 * face_zhutou. Adding, removing or reordering an entry in one array without the other shifts
	 * every label after it.
	 */
	public static final String[] EMOTION_DES = { "闭嘴", "懒得理你", "馋嘴", "闹钟",
			"咖啡", "赞", "很酷", "蛋糕", "蜡烛", "顶", "啤酒", "鼓掌", "害羞", "汗", "好色",
			"大哈气", "嘿嘿", "合作愉快", "吃惊!", "扣鼻屎", "狂吐", "绿叶", "媚眼", "金钱", "强", "NO",
			"哦耶", "差劲", "生病了", "生气", "失望", "睡觉", "哀", "讨厌", "天真", "疑问", "左哼哼",
			"右哼哼", "委屈", "憨笑", "狂笑", "微笑", "呲牙坏笑", "太开心", "心", "心碎了", "嘘", "演讲",
			"夜晚", "抓狂", "猪头" };

	/**
	 * SharePreference name
	 */
	public static final String NAME_SHARE_PREFERENCE = "Bravatro-Vlook";

	/**
	 * Locale code for zh_CN
	 */
	public static final String LOCAL_CN = "zh_CN";

	/**
	 * Locale code for zh_TW
	 */
	public static final String LOCAL_TW = "zh_TW";
	
	/**
	 * 没网提示
	 */
	public static final String STR_NET_ERR = "当前网络不可用,请检查网络设置";

	/**
	 * 连接错误提示
	 */
	public static final String STR_ERR_OP = "连接服务出现错误 ！";

	/**
	 * http 传输数据格式错误
	 */
	public static final String STR_ERR_INVALID_DATA = "服务器返回数据,格式错误！";

}
