/*
 * Wraps the server's account, registration, login, relationship, notice and private-message HTTP
 * actions, and turns their XML replies into model objects. Most methods build a URL with a
 * StringBuilder on ConstService.SER_URL and URL-encode the free-text values. Each then assigns a
 * new GenericService to the inherited genericService field, sets any request flags, calls invoke,
 * and on success parses getXml() with a ParserFactory handler or reads one element with
 * Helper.getXmlContent. Paged loaders store the value returned by GenericService.addPagination in
 * rowStartIndex. Cached loaders pass a cache path or prefix to the inherited invoke/invoke2
 * helpers, or read and write files themselves. All login variants end in the private
 * login(StringBuilder), which adds the device parameters and request flags.
 */
package com.bravatro.weibo.service;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.clientService.AsyncService;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.http.HttpClientManager;
import com.bravatro.weibo.http.HttpUrl;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.Category;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.FriendRequest;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.MsgDynamic;
import com.bravatro.weibo.model.MsgGroup;
import com.bravatro.weibo.model.MsgLike;
import com.bravatro.weibo.model.Notice;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.model.UPrivate;
import com.bravatro.weibo.model.URight;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.Userinfo;
import com.bravatro.weibo.model.VBlogRefer;
import com.bravatro.weibo.parser.AreaHandler;
import com.bravatro.weibo.parser.CategoryHandler;
import com.bravatro.weibo.parser.DynamicinfoHandler;
import com.bravatro.weibo.parser.FriendRequestHandler;
import com.bravatro.weibo.parser.LetterGroupHandler;
import com.bravatro.weibo.parser.LetterHandler;
import com.bravatro.weibo.parser.LoginHandler;
import com.bravatro.weibo.parser.MsgDynamicHandler;
import com.bravatro.weibo.parser.MsgGroupHandler;
import com.bravatro.weibo.parser.MsgLikeHandler;
import com.bravatro.weibo.parser.NoticeHandler;
import com.bravatro.weibo.parser.ParserFactory;
import com.bravatro.weibo.parser.StringArrayHandler;
import com.bravatro.weibo.parser.StringArraysHandler;
import com.bravatro.weibo.parser.SyncAccountHandler;
import com.bravatro.weibo.parser.UPrivateHandler;
import com.bravatro.weibo.parser.UserGeneralHandler;
import com.bravatro.weibo.parser.UserinfoHandler;
import com.bravatro.weibo.parser.VBlogReferHandler;
import com.bravatro.weibo.store.AreaDB;
import com.bravatro.weibo.store.LoginUser;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Declares no fields of its own: genericService, client and rowStartIndex, and the invoke, invoke2
 * and initCachePath helpers, come from AbstractService. Because each call replaces genericService,
 * the reply that getXml() returns always belongs to the request that the same method just sent.
 */
public class UserService extends AbstractService {

	// email != null
	public String checkEmailExist(String email) {
		// Returns null when the server answers "ok" for this email, and otherwise returns the
		// server's description text. The request goes through HttpClientManager directly rather
		// than GenericService, so none of the GenericService flags apply and the raw reply is read
		// here.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oRegistAction!verifyEmailExist.do?")
				.append("email=").append(URLEncoder.encode(email));
		String err = null;
		client = new HttpClientManager();
		String xml = client.requestUrl(sBuilder.toString());
		// When there is no reply at all, err stays null, which is the same return value as an
		// accepted email.
		if (xml != null) {
			String ret = Helper.getXmlContent(xml	, ConstService.ELE_RET_VALUE);
			if (!"ok".equals(ret))
				err = Helper.getXmlContent(xml, ConstService.ELE_RET_DES);
		}
		return err;
	}

	// nick != null
	public boolean checkNickExist(String nick) {
		// The nick is reported as existing only when invoke returns false and a reply XML is still
		// present. A failed call with no reply returns false.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oRegistAction!verifyScreenName.do?")
				.append("name=").append(URLEncoder.encode(nick));
		genericService = new GenericService();
		boolean exist = false;
		if (!genericService.invoke(sBuilder.toString(), null, null)) {
			if (null != genericService.getXml()) {
				exist = true;
			}// end if
		}
		return exist;
	}

	public void deviceActive() {
		// Sends the app sub channel, the client identifier and the IMEI so the server can record
		// this device as active.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oRegistAction!deviceActive.do?")
				.append("sub=").append(SkinDef.APP_SUB)
				.append("&client=").append(
						URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER))
				.append("&imei=").append(URLEncoder.encode(SkinDef.IMEI));
		
		// Logs the full request URL at warning level, including the IMEI.
		Logger.w(sBuilder.toString());
		genericService = new GenericService();
		// setEncry is set here and in every registration and login path before invoke.
		genericService.setEncry();
		boolean success = genericService.invoke(sBuilder.toString(), null, null);
		// On success, records 1 under the preference key "52". On failure the method only logs and
		// returns nothing, so callers cannot tell which case happened.
		if (success)
			Prefers.getPrefers().setValue("52", 1);
		else {
			Logger.e("deviceActive do fail....");
		}
	}

	public boolean registUser2(String nick, String pwd, int sex, String email,
			String phone) {
		// Nick and password are required, because URLEncoder.encode throws NullPointerException on
		// null. Email and phone are each added only when they are non-null and non-empty.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oRegistAction!registUser2.do?")
				.append("screen_name=").append(URLEncoder.encode(nick))
				.append("&password=").append(URLEncoder.encode(pwd))
				.append("&sex=").append(sex);
		if (email != null && email.length() > 0)
			sBuilder.append("&email=").append(URLEncoder.encode(email));
		if (phone != null && phone.length() > 0)
			sBuilder.append("&phone=").append(URLEncoder.encode(phone));
		// Adds the same sub, cpId, client and imei suffix that regist() adds for registUser and
		// registSms.
		sBuilder.append("&sub=").append(SkinDef.APP_SUB).append("&cpId=")
				.append(SkinDef.APP_CP).append("&client=")
				.append(URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER))
				.append("&imei=").append(URLEncoder.encode(SkinDef.IMEI));

		genericService = new GenericService();
		genericService.setEncry();
		// Returns the invoke result unchanged. Reply fields are not parsed here.
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			return true;
		} else
			return false;
	}

	// 邮箱注册; 回复中带user_tocken与user_id
	public boolean registUser(String email, String pwd) {
		// Both email and pwd must be non-null for URLEncoder. The shared device suffix and the
		// request itself are handled by regist().
		return regist(new StringBuilder(ConstService.SER_URL)
				.append("oRegistAction!registUser.do?")
				.append("email=").append(URLEncoder.encode(email))
				.append("&password=").append(URLEncoder.encode(pwd)));
	}

	// 短信注册; 回复中另带发送验证短信的号码sms_number与内容sms_text
	public boolean registSms(String pwd, AccountInfo info) {
		// Reads nickName and sex from info, so info and its nickName must be non-null. Province
		// and city are not sent here; registUserInfo sends them afterwards.
		return regist(new StringBuilder(ConstService.SER_URL)
				.append("oRegistAction!registSms.do?")
				.append("screen_name=").append(URLEncoder.encode(info.nickName))
				.append("&password=").append(URLEncoder.encode(pwd))
				.append("&sex=").append(info.sex));
	}

	/**
	 * The builder must already hold "?" and a first parameter, because the suffix starts with "&".
	 * The reply fields named in the callers' comments are not parsed here; they remain available
	 * through genericService.getXml() until the next request replaces genericService.
	 */
	private boolean regist(StringBuilder sBuilder) {
		sBuilder.append("&sub=").append(SkinDef.APP_SUB).append("&cpId=")
				.append(SkinDef.APP_CP).append("&client=")
				.append(URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER))
				.append("&imei=").append(URLEncoder.encode(SkinDef.IMEI));
		genericService = new GenericService();
		genericService.setEncry();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// 注册后补充资料: 昵称、性别、地区
	public boolean registUserInfo(AccountInfo info) {
		// The parameters form a body string that goes to the two-argument invoke, instead of being
		// appended to the URL. Province and city are sent only when non-null, so an empty string
		// is still sent.
		StringBuilder sBuilder = new StringBuilder("screen_name=")
				.append(URLEncoder.encode(info.nickName)).append("&sex=").append(info.sex);
		if (info.province != null)
			sBuilder.append("&province=").append(URLEncoder.encode(info.province));
		if (info.city != null)
			sBuilder.append("&city=").append(URLEncoder.encode(info.city));
		genericService = new GenericService();
		// Uses the same updateProfile.do action as updateAccountInfo, but sends only nickname, sex
		// and area.
		return genericService.invoke(ConstService.SER_URL + "updateProfile.do?", sBuilder.toString());
	}

	// 当前用户的资料
	public AccountInfo loadAccountInfo() {
		// Looks the user up by the uid from CacheService with no nick. If that uid is -1,
		// loadUserInfo returns null without any request, and so does this method.
		Userinfo info = loadUserInfo(CacheService.getUid(), null);
		return info == null ? null : info.accountInfo;
	}

	public boolean inviteByOtherAccount(int account, String msg) {
		// The invite message goes in the body as invite_msg, not in the URL. A null msg throws
		// from URLEncoder.encode.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSyncAction!inviteToAccount.do?")
				.append("account_id=").append(account);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(),
				"invite_msg=" + URLEncoder.encode(msg));
	}

	public boolean passwordFindByEmail(String email) {
		// setCheckUrl is applied to all four password-recovery requests: this one,
		// passwordFindByTel, recoverPassword and recoverPasswordByScreenName.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("emailUserReset.do?").append("email=")
				.append(URLEncoder.encode(email));
		genericService = new GenericService();
		genericService.setCheckUrl();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public boolean passwordFindByTel(String email, String tel) {
		// Either argument may be null or empty. Email adds "email=...&" and tel adds
		// "phonenumber=..." without encoding. For example, email "a@b" with an empty tel gives
		// "phoneUserReset.do?email=a%40b&", and two empty arguments give a URL that ends in "?".
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("phoneUserReset.do?");
		if (!Helper.isNullEmpty(email))
			sBuilder.append("email=").append(HttpUrl.encode(email)).append("&");
		if (!Helper.isNullEmpty(tel))
			sBuilder.append("phonenumber=").append(tel);
		genericService = new GenericService();
		genericService.setCheckUrl();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public boolean verifyPwGetCode(String phone, String code) {
		// Phone and code are appended as given, without encoding.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("verifyAndroidRecoverPwd.do?").append("&authcode=")
				.append(code).append("&mobile=").append(phone);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public boolean recoverPassword(String hint) {
		// Matches recoverPasswordByScreenName parameter for parameter and differs only in the
		// action. The hint and the client identifier are encoded with HttpUrl.encode.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("recoverPassword2.do?").append("hint=")
				.append(HttpUrl.encode(hint)).append("&client=")
				.append(HttpUrl.encode(SkinDef.CLIENT_IDENTIFIER))
				.append("&imei=").append(SkinDef.IMEI).append("&cpId=")
				.append(SkinDef.APP_CP);

		genericService = new GenericService();
		genericService.setCheckUrl();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public boolean recoverPasswordByScreenName(String hint) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("recoverByScreenName.do?").append("hint=")
				.append(HttpUrl.encode(hint)).append("&client=")
				.append(HttpUrl.encode(SkinDef.CLIENT_IDENTIFIER))
				.append("&imei=").append(SkinDef.IMEI).append("&cpId=")
				.append(SkinDef.APP_CP);

		genericService = new GenericService();
		genericService.setCheckUrl();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public boolean changePw(String old, String newPw) {
		// Both passwords are encoded with HttpUrl.encode. No request flag is set, so
		// GenericService runs with its default settings.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("changePassword.do?").append("oldpass=")
				.append(HttpUrl.encode(old)).append("&newpass=")
				.append(HttpUrl.encode(newPw));
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public boolean resetPassword(String name, String authcode, String newpass) {
		// The name is encoded only when non-null. A null name is appended by StringBuilder as the
		// text null. The authcode is appended without encoding, and the new password is encoded.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("changePassWord2.do?").append("client=")
				.append(HttpUrl.encode(SkinDef.CLIENT_IDENTIFIER))
				.append("&cpId=").append(SkinDef.APP_CP).append("&imei=")
				.append(SkinDef.IMEI).append("&name=")
				.append(name != null ? HttpUrl.encode(name) : name)
				.append("&authcode=").append(authcode)
				.append("&newpass=").append(HttpUrl.encode(newpass));

		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public String loadBindableAccount(boolean toFindRelation) {
		String ret = null;
		// Returns the raw reply XML, or null when invoke fails. The int overload below calls the
		// same action and parses the reply into SyncAccount objects instead.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSyncAction!loadBindAccount.do?").append("cpId=")
				.append(SkinDef.APP_CP);
		if (toFindRelation) {
			sBuilder.append("&vlookfriends=1");
		}
		sBuilder.append("&client=").append(
				URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER));
		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			ret = genericService.getXml();
		}
		return ret;
	}

	public List<SyncAccount> loadBindableAccount(int target) {
		List<SyncAccount> ret = null;
		// Returns null when invoke fails or the reply cannot be parsed.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSyncAction!loadBindAccount.do?").append("cpId=")
				.append(SkinDef.APP_CP);
		// The target value selects a filter. TARGET_FOR_NORMAL adds no filter. TARGET_FOR_RELATION
		// adds vlookfriends=1. Any other value adds task=true.
		if (target != SyncAccount.TARGET_FOR_NORMAL) { // 默认取所有列表
			if (target == SyncAccount.TARGET_FOR_RELATION)
				sBuilder.append("&vlookfriends=1");
			else
				// 取任务分配信息
				sBuilder.append("&task=true");
		}
		sBuilder.append("&client=").append(
				URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER));
		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			String xml = genericService.getXml();
			SyncAccountHandler handler = new SyncAccountHandler();
			if (ParserFactory.parse(xml, handler)) {
				ret = handler.getValue();
			}
		}
		return ret;
	}

	public boolean followVlookAccountOfficer(int accountId) {
		// The accountId is sent as id, together with cpId, to the fellowVlookWeibo action.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSyncAction!fellowVlookWeibo.do?").append("cpId=")
				.append(SkinDef.APP_CP).append("&id=").append(accountId);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public boolean addBindingAccount(SyncAccount syncAccount, String name,
			String pw, String openid) {
		// The name "OAth*User" is a marker meaning that pw holds an access token, so it is sent as
		// access_tocken. Any other name sends pw as password. openid is added only when non-empty.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSyncAction!addBindedAccount.do?")
				.append("account_id=").append(syncAccount.accoutId)
				.append("&account=").append(URLEncoder.encode(name));
		if ("OAth*User".equals(name)) {
			sBuilder.append("&access_tocken=").append(URLEncoder.encode(pw));
		} else {
			sBuilder.append("&password=").append(URLEncoder.encode(pw));
		}
		if (openid != null && openid.length() > 0) {
			sBuilder.append("&openid=").append(URLEncoder.encode(openid));
		}
		genericService = new GenericService();
		// On success, this changes the argument object: inviteMe becomes true only when the
		// reply's invite_account element equals "1", and a missing element makes it false.
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			String xml = genericService.getXml();
			String value = Helper.getXmlContent(xml, "invite_account");
			syncAccount.inviteMe = "1".equals(value);
			return true;
		} else {
			return false;
		}
	}

	// friendtrans
	public boolean cancelBindedAccount(int accId) {
		// Removes the binding for accId. The server's result is returned as the success flag.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSyncAction!delBindedAccount.do?")
				.append("account_id=").append(accId);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public String[] getLocation() {
		// Serves province names from the local AreaDB. Only when the DB returns null or an empty
		// array is the bundled asset location.xml parsed, inserted and queried again, so later
		// calls are served from the DB.
		AreaDB db = new AreaDB();
		String[] ary = db.getProvinces();
		if ((ary == null) || (ary.length == 0)) {
			String xmlBuf = Helper.readAsset("location.xml");
			// If the asset is missing or fails to parse, the empty or null array from the first
			// query is returned.
			if (xmlBuf != null) {
				AreaHandler lHandler = new AreaHandler();
				if (ParserFactory.parse(xmlBuf, lHandler)) {
					db.insert(lHandler.getValues());
					ary = db.getProvinces();
				}
			}
		}

		return ary;
	}

	// 用户登录
	public LoginUser login(String name, String pw) {
		// The name "Visitor*User" selects the guest login action, which sends no credentials. Any
		// other name is sent as the email parameter together with the password.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL);
		// 是否游客模式?
		if ("Visitor*User".equals(name)) {
			sBuilder.append("oRegistAction!guestLogin.do?");
		} else {
			sBuilder.append("userLogin.do?").append("email=")
					.append(URLEncoder.encode(name)).append("&password=")
					.append(URLEncoder.encode(pw));
		}
		LoginUser ret = login(sBuilder);

		// accountId is set to null to mark a local-account login. The String[] overload tests that
		// same slot to pick this path.
		if (ret != null) {
			ret.user = name;
			ret.pw = pw;
			ret.accountId = null;
		}
		return ret;
	}

	// login from third site
	public LoginUser login(String name, String pw, String openid,
			String syncAccountId) {
		// Uses the same "OAth*User" marker as addBindingAccount to decide whether pw is an access
		// token or a password.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSyncAction!userLoginAccount.do?").append("account=")
				.append(URLEncoder.encode(name)).append("&account_id=")
				.append(syncAccountId);
		if ("OAth*User".equals(name)) {
			sBuilder.append("&access_tocken=").append(URLEncoder.encode(pw));
		} else {
			sBuilder.append("&password=").append(URLEncoder.encode(pw));
		}
		if (openid != null && openid.length() > 0) {
			sBuilder.append("&openid=").append(URLEncoder.encode(openid));
		}
		LoginUser ret = login(sBuilder);
		// Stores name, pw, account id and openid on the result. These four values map to the
		// [user, pw, account_id, openId] layout that login(String[]) accepts.
		if (ret != null) {
			ret.user = name;
			ret.pw = pw;
			ret.accountId = syncAccountId;
			ret.accountOpenId = openid;
		}
		return ret;
	}

	/**
	 * The array needs at least three elements. When element 2 is not null it needs four, because
	 * element 3 is then read as the openid.
	 */
	public LoginUser login(String[] name_pw_account) {
		// [user,pw,account_id,openId]
		LoginUser user = null;
		// A null account id in element 2 means a local login. Otherwise the synced-account login
		// runs, with the arguments reordered as name, pw, openid, account id.
		if (name_pw_account[2] == null) {
			// 本地账号登录
			user = login(name_pw_account[0], name_pw_account[1]);
		} else {
			// 同步账号登录
			user = login(name_pw_account[0], name_pw_account[1],
					name_pw_account[3], name_pw_account[2]);
		}
		return user;
	}

	private LoginUser login(StringBuilder sBuilder) {
		// Every caller's builder already ends with "?" or a parameter, so the suffix starts with
		// "&". The guest URL therefore becomes "guestLogin.do?&client=...".
		sBuilder.append("&client=")
				.append(HttpUrl.encode(SkinDef.CLIENT_IDENTIFIER))
				.append("&sub=").append(SkinDef.APP_SUB).append("&cpId=")
				.append(SkinDef.APP_CP).append("&imei=")
				.append(HttpUrl.encode(SkinDef.IMEI));
		// 发起Service请求
		genericService = new GenericService();
		genericService.setEncry();
		genericService.processAutoLogin = false;// 不进行自动登录
		// The request is sent with setNoToken, setEncry and processAutoLogin set to false.
		genericService.setNoToken();
		LoginUser ret = null;
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			// 返回结果
			String xml = genericService.getXml();
			LoginHandler handler = new LoginHandler();
			if (ParserFactory.parse(xml, handler)) {
				ret = handler.getValue();
			}
		}
		// A missing token or a uid below 1 is only logged together with the raw reply. The
		// LoginUser is still returned, so callers must check userTocken and uid themselves.
		if (ret != null) {
			if (ret.userTocken == null || ret.uid < 1) {
				Logger.e("login find invalid value token=" + ret.userTocken
						+ ";uid=" + ret.uid);
				Logger.e(genericService.getXml());
			}
		}
		return ret;
	}

	// ----------用户登出
	public boolean logOut() {
		// Sends the CacheService token through HttpClientManager and ignores the reply, so this
		// returns true whatever the server answers.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("userLogout.do?")
				.append("user_tocken=").append(CacheService.getToken());
		client = new HttpClientManager();
		client.requestUrl(sBuilder.toString());
		return true;
	}

	public Userinfo loadUserInfo(long uId, String nick) {
		Userinfo ret = null;
		// A uId of -1 means look up by nick. When both a uid and a nick are given, the uid wins.
		// When neither is given, the method returns null without any request.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("loadUserInfo.do?");
		if (uId != -1L) {
			sBuilder.append("other_id=").append(uId);
		} else if (nick != null) {
			sBuilder.append("screen_name=").append(HttpUrl.encode(nick));
		} else {
			return ret;
		}

		// 发起Service请求
		genericService = new GenericService();

		if (genericService.invoke(sBuilder.toString(), null, null)) {
			String xml = genericService.getXml();
			// 返回结果
			UserinfoHandler handler = new UserinfoHandler();
			if (ParserFactory.parse(xml, handler)) {
				ret = handler.getUserinfo();
				if (ret != null) {
					if (ret.accountInfo != null) {
						// When the loaded profile is the current user's own and has accountInfo,
						// its content (the signature) is copied into preferences under
						// IND_LOGIN_SIGN.
						if (CacheService.isSelf(ret.uId)) {
							// 更新个性签名
							Prefers.getPrefers().setValue(Prefers.IND_LOGIN_SIGN,
									ret.accountInfo.content);// 个性签名
						}
					}
				}
			}
		}
		return ret;
	}

	// load主页头像轮播页
	public List<String[]> loadHomeBanner(int startIndex, boolean freshen) {
		// The StringArraysHandler is given the field names image_id and frame_url and the element
		// name frame, and the result is its List<String[]>.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("loadDefaultFrame.do?").append("user_id=")
				.append(CacheService.getUid());
		StringArraysHandler handler = new StringArraysHandler(new String[] {
				"image_id", "frame_url" }, "frame");

		// The cache path comes from initCachePath with the prefix "HomeBanner_". The inherited
		// invoke receives the start index, the freshen flag, this path and a long constant that
		// loadNotices2, getLetterGroupStranger and getMsgAtme also use.
		String path = initCachePath("HomeBanner_", true);
		List<String[]> ret = null;
		if (invoke(sBuilder, startIndex, freshen, path, 172800000L,
				handler)) {
			ret = handler.getValues();
		}
		return ret;
	}

	// 更新主页头像轮播
	public boolean setHomeBanner(String imgID) {
		// The image id is appended without encoding.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("userFramePublish.do?").append("image_id=")
				.append(imgID);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public String uploadImgProfile(String type, byte[] data, long destId,
			String preImgID, int width, int height) {
		String ret = null;
		// A null data array returns null without sending any request.
		if (data == null) {
			return ret;
		}

		StringBuilder sBuilder = new StringBuilder();
		// Sends to the ServerConst.PORTRAIT_URL host, not SER_URL. pre_id is added only when a
		// previous image id is given, and the width and height always follow.
		sBuilder.append(ServerConst.PORTRAIT_URL).append("PicUploadM?")
				.append("class_name=").append(type).append("&object_id=")
				.append(destId);
		if (preImgID != null) {
			sBuilder.append("&pre_id=").append(URLEncoder.encode(preImgID));
		}
		sBuilder.append("&w=").append(width).append("&h=").append(height);

		long startT = System.currentTimeMillis();
		genericService = new GenericService();
		// The image bytes go as the third invoke argument. The returned value is the image_id
		// element of the reply, or null.
		if (genericService.invoke(sBuilder.toString(), null, data)) {
			ret = Helper.getXmlContent(genericService.getXml(), "image_id");
		}
		// The timing log is written only when the upload returned an id and debug logging is on.
		if (ret != null && Logger.isDebug())
			Logger.d("upper upload consume :" + (System.currentTimeMillis() - startT) + " ms,size:" + data.length);
		return ret;
	}

	public boolean updateCfid(String name, String cfid, String cfid1,
			String cfid2) {
		// Only the name is URL-encoded. The three cfid values are appended as given.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("updateCfid.do?")
				.append("name=").append(URLEncoder.encode(name))
				.append("&cfid=").append(cfid).append("&image_cfid1=")
				.append(cfid1).append("&image_cfid2=").append(cfid2);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public boolean updateAccountInfo(AccountInfo accountInfo) {
		// The URL is captured first. The same builder is then cleared with setLength(0) and reused
		// to build the body, so the order of these steps matters.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("updateProfile.do?");
		String url = sBuilder.toString();
		genericService = new GenericService();
		sBuilder.setLength(0);
		// nickName, content, corp, school and tag must all be non-null, because URLEncoder.encode
		// throws on null. corp is sent under the key crop, and birthDay is appended without
		// encoding.
		sBuilder.append("screen_name=")
				.append(URLEncoder.encode(accountInfo.nickName)).append("&sex=")
				.append(accountInfo.sex).append("&birthday=")
				.append(accountInfo.birthDay).append("&content=")
				.append(URLEncoder.encode(accountInfo.content)).append("&crop=")
				.append(URLEncoder.encode(accountInfo.corp)).append("&school=")
				.append(URLEncoder.encode(accountInfo.school)).append("&tag=")
				.append(URLEncoder.encode(accountInfo.tag));
		// Province and city are optional, exactly as in registUserInfo.
		if (accountInfo.province != null) {
			sBuilder.append("&province=").append(
					URLEncoder.encode(accountInfo.province));
		}
		if (accountInfo.city != null) {
			sBuilder.append("&city=").append(
					URLEncoder.encode(accountInfo.city));
		}
		return genericService.invoke(url, sBuilder.toString());
	}

	public boolean updateUserProfile(byte[] data) {
		boolean ret = false;
		// A null array returns false without any request. Otherwise the bytes are posted to
		// ProfileUploadM for the CacheService uid.
		if (data == null) {
			return ret;
		}
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ServerConst.PORTRAIT_URL).append("ProfileUploadM?")
				.append("user_id=").append(CacheService.getUid());
		genericService = new GenericService();
		ret = genericService.invoke(sBuilder.toString(), null, data);
		return ret;
	}

	// ----------获取用户隐私等参数
	public UPrivate getUserPrivate(long uid) {
		// Returns null when invoke fails or UPrivateHandler cannot parse the reply.
		UPrivate ret = null;
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("getUserPrivate.do?").append("user_id=").append(uid);
		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			UPrivateHandler handler = new UPrivateHandler();
			if (ParserFactory.parse(genericService.getXml(), handler)) {
				ret = handler.getUPrivate();
			}
		}
		return ret;
	}

	public boolean setUserPrivate(String params) {
		// params is appended verbatim after "?", so the caller must supply an already formatted
		// and encoded query string.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("setUserPrivate.do?").append(params);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public URight getUserOpRight(long toUid) {
		// Returns null only when invoke fails. On success the raw XML is handed to URight.setXml,
		// which reads the values, so the reply is never checked here.
		URight right = null;
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("getUserOpRight.do?").append("user_id=").append(toUid);
		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			right = new URight();
			right.setXml(genericService.getXml());
		}
		return right;
	}

	// 个人资料已经更新完成
	public boolean notifyProfileChanged(String id) {
		// The image id is sent as headimage_id without encoding.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("updateProfileImage.do?").append("headimage_id=")
				.append(id);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// 用户手机号码绑定
	public boolean bindPhone(String phone) {
		// The phone number is appended without encoding. bindPhone and cancelBindPhone start a
		// flow, and verifyPhone and verifyCancelPhone submit the matching code.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("bindPhone.do?")
				.append("phonenumber=").append(phone);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// 取消已绑定的手机
	public boolean cancelBindPhone(String phone) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("cancelBindPhone.do?")
				.append("phonenumber=").append(phone);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// 验证短信提交
	public boolean verifyPhone(String verifycode) {
		// The code is appended as given.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("verifyPhone.do?")
				.append("verifycode=").append(verifycode);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// 通知取消手机绑定
	public boolean verifyCancelPhone(String verifycode) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("verifyCancelPhone.do?")
				.append("verifycode=").append(verifycode);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// -------------业务-剩余动态数目
	public DynamicInfo loadDynamicInfo() {
		// Parses the reply of oTimelineAction!unRead with DynamicinfoHandler. Returns null when
		// the request or the parse fails.
		DynamicInfo ret = null;
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL)
				.append("oTimelineAction!unRead.do?").append("cpId=")
				.append(SkinDef.APP_CP);
		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			DynamicinfoHandler handler = new DynamicinfoHandler();
			if (ParserFactory.parse(genericService.getXml(), handler)) {
				ret = handler.getValue();
			}
		}

		return ret;
	}

	// 获取啦啦公告
	public List<Notice> loadNotices2(int startIndex, boolean forceFresh) {
		// Cached under the "Notices_" prefix. delNotice expires this same prefix.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oMessageAction!vlookNotice.do?").append("cpId=")
				.append(SkinDef.APP_CP);
		List<Notice> ret = null;
		NoticeHandler handler = new NoticeHandler();
		String path = initCachePath("Notices_", true);
		if (invoke(sBuilder, startIndex, forceFresh, path,
				172800000L, handler)) {
			ret = handler.getValue();
		}
		return ret;
	}

	public boolean delNotice(String noticeID, int group) {
		// The notice id is encoded and the group is sent as type.
		StringBuilder sb = new StringBuilder(ConstService.SER_URL)
				.append("oMessageAction!deleteNotice.do?").append("notice_id=")
				.append(URLEncoder.encode(noticeID)).append("&type=")
				.append(group);
		// The cache is expired before the delete request, using the same prefix and flag that
		// loadNotices2 passes to initCachePath. The next notice load therefore refetches even if
		// the delete fails. Renaming either prefix breaks this link.
		GenericService.expireCache("Notices_", true);
		genericService = new GenericService();
		return genericService.invoke(sb.toString(), null, null);
	}

	// -------------业务-清除某动态数目
	public boolean resetDynamicInfo(int what, long uid) {
		// user_id is added only for a positive uid, so 0 or -1 resets the count without a user
		// filter.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oTimelineAction!resetRead.do?").append("notify_type=")
				.append(what);
		if (uid > 0)
			sBuilder.append("&user_id=").append(uid);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// 获取@对象
	public List<String> loadATObject(boolean forceFresh, boolean sync) {
		List<String> ret = null;
		// Guest sessions get null at once, with no file or network access.
		if (Prefers.getPrefers().isGuestLogin()) {
			return ret;
		}
		File file = new File(initCachePath("ATObjects", true));
		String xml = null;
		// File.lastModified returns 0 for a missing file, so a missing cache counts as expired.
		// The difference is taken with Math.abs, so a file time in the future past the same window
		// also counts as expired.
		boolean expire = (Math.abs(System.currentTimeMillis()
				- file.lastModified()) > (1000 * 60 * 60 * 2));// 2小时过期
		// The cached file is read whenever sync is false, even if it is stale. With sync true it
		// is read only if it is fresh and no refresh is forced.
		if (!sync || (!expire && !forceFresh)) {
			xml = FileIO.readFile(file.getAbsolutePath(), "utf-8");
		}
		// The network is used only on the sync path and only when nothing was read. If that
		// request fails, null is returned even if an expired file exists.
		if (xml == null && sync) {
			// 同步请求
			StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
					.append("loadFriends.do?").append("user_id=")
					.append(CacheService.getUid()).append("&page=1&count=180");
			List<UserGeneral> lsData = new ArrayList<UserGeneral>();
			genericService = new GenericService();
			UserGeneralHandler handler = new UserGeneralHandler();
			if (genericService.invoke(sBuilder.toString(), null, null)) {
				if (ParserFactory.parse(genericService.getXml(), handler)) {
					lsData.addAll(handler.getValues());
				}
			}
			// Fills up from followings, up to ServerConst.FRIEND_MAX names in total. For example,
			// with 150 friends loaded, the second request asks for FRIEND_MAX minus 150 entries.
			if (lsData.size() < ServerConst.FRIEND_MAX) {
				sBuilder.setLength(0);
				sBuilder.append(ConstService.SER_URL)
						.append("loadFollowing.do?").append("user_id=")
						.append(CacheService.getUid()).append("&page=1&count=")
						.append(ServerConst.FRIEND_MAX - lsData.size());
				// Reuses the same GenericService and handler. handler.clear() runs before the
				// second parse so that the friend entries are not added a second time.
				if (genericService.invoke(sBuilder.toString(), null, null)) {
					handler.clear();
					if (ParserFactory.parse(genericService.getXml(), handler)) {
						lsData.addAll(handler.getValues());
					}
				}
			}
			// The file is written only when at least one name was collected. An empty result
			// leaves any old file in place and returns null.
			if (lsData.size() > 0) {
				List<String> names = new ArrayList<String>(lsData.size());
				for (UserGeneral g : lsData) {
					names.add(g.nickName);
				}
				// The names are written under the element "key", which is the element name the
				// StringArrayHandler below reads.
				xml = Helper.getXmlFormatArr("key", names);
				if (xml != null)
					FileIO.writeFile(xml, file.getAbsolutePath());
			}
		}

		// When a non-sync caller finds the data stale or forced, a background SERVIC_ATOBJECTS job
		// is queued and the current cached content is still returned.
		if (!sync && (expire || forceFresh))
			AsyncService.getService().put(AsyncService.SERVIC_ATOBJECTS);
		if (xml != null) {
			StringArrayHandler handler = new StringArrayHandler("key");
			if (ParserFactory.parse(xml, handler)) {
				ret = handler.getValue();
			} else {
				// A file that fails to parse is deleted, so the next call treats the cache as
				// missing.
				file.delete();// 清除解析失败的内容
			}
		}
		return ret;
	}

	// ----------关注好友
	public boolean followingAdd(long uId) {
		// Returns the server's success flag for following the user uId.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("followingAdd.do?")
				.append("user_id=").append(uId);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// 关注多个用户, uids以逗号分隔
	public boolean sumbitAttentionUser(String uids) {
		// Calls followingAdd for each non-empty comma-separated piece. For example, "12,,34,"
		// sends two requests. Because &= does not short-circuit, every id is tried and one failure
		// makes the result false. A piece such as " 34" makes Long.parseLong throw.
		boolean ret = true;
		for (String uid : uids.split(","))
			if (uid.length() > 0)
				ret &= followingAdd(Long.parseLong(uid));
		return ret;
	}

	// ----------取消关注好友
	public boolean followingCancel(long uId) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("followingCancel.do?")
				.append("user_id=").append(uId);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public List<UserGeneral> loadFollowings(long uid, int startIndex) {

		StringBuilder sBuilder = new StringBuilder();
		List<UserGeneral> ret = null;
		sBuilder.append(ConstService.SER_URL).append("loadFollowing.do?")
				.append("user_id=").append(uid);

		// addPagination appends the paging parameters to the builder, and its return value is kept
		// in rowStartIndex on this instance.
		this.rowStartIndex = GenericService.addPagination(sBuilder, startIndex);
		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			UserGeneralHandler vlHandler = new UserGeneralHandler();
			if (ParserFactory.parse(genericService.getXml(), vlHandler)) {
				ret = vlHandler.getValues();
			}
		}
		return ret;
	}

	public boolean followerCancel(long uId) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("followerDelete.do?")
				.append("user_id=").append(uId);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	/**
	 * 获取关注这人的粉丝列表
	 */
	public List<UserGeneral> loadFollowers(long uid, int startIndex) {
		StringBuilder sBuilder = new StringBuilder();
		List<UserGeneral> lsData = null;
		// The builder gives "loadFollower.do?&user_id=", with an "&" straight after the "?".
		sBuilder.append(ConstService.SER_URL).append("loadFollower.do?")
				.append("&user_id=").append(uid);

		this.rowStartIndex = GenericService.addPagination(sBuilder, startIndex);
		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			UserGeneralHandler vlHandler = new UserGeneralHandler();
			if (ParserFactory.parse(genericService.getXml(), vlHandler)) {
				// After a successful parse, the follower notice is cleared through CheckService
				// for any uid passed in, not only the current user.
				CheckService.getThis().mDynamicProcessor.cancelNotice(DynamicInfo.NOTICE_FOLLOWER);
				lsData = vlHandler.getValues();
			}
		}
		return lsData;
	}

	// ----------加载黑名单
	public List<UserGeneral> loadBlackList(int startIndex) {
		StringBuilder sBuilder = new StringBuilder();
		List<UserGeneral> ret = null;
		// Sends no user id parameter, only the paging parameters.
		sBuilder.append(ConstService.SER_URL).append("loadBlackList.do?");
		rowStartIndex = GenericService.addPagination(sBuilder, startIndex);
		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			UserGeneralHandler vlHandler = new UserGeneralHandler();
			if (ParserFactory.parse(genericService.getXml(), vlHandler)) {
				ret = vlHandler.getValues();
			}
		}
		return ret;
	}

	public boolean blackListAdd(long uId) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("blackListAdd.do?")
				.append("user_id=").append(uId);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// -----------从黑名单中去掉
	public boolean blackListDel(long uId) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("blackListDelete.do?")
				.append("user_id=").append(uId);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// 获取好友啦啦关系列表
	public List<UserGeneral> loadAccountRelation(int accountID, int startIndex) {
		StringBuilder sBuilder = new StringBuilder();
		List<UserGeneral> ret = null;
		// Fetches the platform users linked to the bound account accountID, one page at a time.
		sBuilder.append(ConstService.SER_URL)
				.append("oUserAction!loadWeiBoUsers.do?")
				.append("&account_id=").append(accountID);
		rowStartIndex = GenericService.addPagination(sBuilder, startIndex);
		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			UserGeneralHandler vlHandler = new UserGeneralHandler();
			if (ParserFactory.parse(genericService.getXml(), vlHandler)) {
				ret = vlHandler.getValues();
			}
		}
		return ret;
	}

	// 获取手机通讯录好友啦啦列表
	public List<UserGeneral> loadTelRelation(int startIndex) {
		StringBuilder sBuilder = new StringBuilder();
		List<UserGeneral> ret = null;
		// Lists matched users from the phone list that putTels uploaded, one page at a time.
		sBuilder.append(ConstService.SER_URL)
				.append("oUserAction!friendsFromPhoneList.do?");
		rowStartIndex = GenericService.addPagination(sBuilder, startIndex);
		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			UserGeneralHandler vlHandler = new UserGeneralHandler();
			if (ParserFactory.parse(genericService.getXml(), vlHandler)) {
				ret = vlHandler.getValues();
			}
		}
		return ret;
	}

	// 用户分类（索引）
	public List<Category> loadUserCactory(boolean forceFresh) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("loadUserCategory.do?").append("cpId=")
				.append(SkinDef.APP_CP);
		// ----缓存过期处理
		File file = new File(MyEnvironment.PATH_XML + "UserCactory" + ".xml");
		boolean mForceOnLine = (Math.abs(System.currentTimeMillis()
				- file.lastModified()) > (1000 * 60 * 60 * 24));

		String xml = null;
		// The file is used only when it exists, no refresh is forced and it is not stale.
		if (file.exists() && !forceFresh && !mForceOnLine) {
			xml = FileIO.readFile(file.getAbsolutePath(), "utf-8");
		}
		// A fresh reply is written to the file before it is parsed.
		if (xml == null) {
			genericService = new GenericService();
			if (genericService.invoke(sBuilder.toString(), null, null)) {
				xml = genericService.getXml();
				FileIO.writeFile(xml, file.getAbsolutePath());
			}
		}
		List<Category> ret = null;
		// The short value 1 is passed through to CategoryHandler as given.
		CategoryHandler handler = new CategoryHandler((short) 1);
		// If the content does not parse, the file is deleted, so a bad reply is not served from
		// disk on the next call.
		if (ParserFactory.parse(xml, handler)) {
			ret = handler.getValue();
		} else {
			// 删除配置文件
			file.delete();
		}
		return ret;
	}

	// 获取推荐好友
	public List<UserGeneral> loadRecomUser() {
		// Uses the three-argument inherited invoke with start index 0 and no cache path.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oRegistAction!loadRecomendUserInfo.do?")
				.append("user_id=").append(CacheService.getUid());
		List<UserGeneral> ret = null;
		UserGeneralHandler handler = new UserGeneralHandler();
		if (invoke(sBuilder, 0, handler)) {
			ret = handler.getValues();
		}

		return ret;
	}

	// 获取指定推荐信息
	public List<UserGeneral> loadPublicUser(int type, int sex, int start,
			boolean forceFresh) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oUserAction!loadPublicUsers.do?").append("type=")
				.append(type);
		// A sex of 0 sends no sex filter. The forceFresh argument is never passed on.
		if (sex != 0) {
			sBuilder.append("&sex=").append(sex);
		}
		sBuilder.append("&cpId=").append(SkinDef.APP_CP);

		List<UserGeneral> ret = null;
		UserGeneralHandler handler = new UserGeneralHandler();
		if (invoke(sBuilder, start, handler)) {
			ret = handler.getValues();
		}

		return ret;
	}

	// 热门用户
	public List<UserGeneral> loadHotUser(int sex, String local, String time,
			int start, boolean forceFresh) {
		// local is encoded with HttpUrl.encode and time is sent as given. The view type setting
		// changes how UserGeneralHandler parses the entries.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oUserAction!loadHotUsers.do?").append("sex=")
				.append(sex).append("&local=").append(HttpUrl.encode(local))
				.append("&time=").append(time);
		List<UserGeneral> ret = null;
		UserGeneralHandler handler = new UserGeneralHandler();
		handler.setViewType(UserGeneralHandler.VIEW_LIKE_COUNT);
		if (invoke(sBuilder, start, handler)) {
			ret = handler.getValues();
		}
		return ret;
	}

	// 热门地区
	public List<String> loadHotManAreas(String time) {

		// Always passes false for forceFresh. The time value is part of the cache path, so each
		// time window gets its own cache file.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL)
				.append("oRegistAction!loadLbsLocate.do?").append("time=")
				.append(time);
		List<String> ret = null;

		StringArrayHandler handler = new StringArrayHandler("name");
		String path = initCachePath("HotManAreas_" + time, false);
		if (invoke(sBuilder, 0, false, path, 3600000L, handler)) {
			ret = handler.getValue();
		}

		return ret;
	}

	// 从"粉丝"中解除
	public boolean friendCancel(long uId, int following) {
		// following is passed through unchanged as a number.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("friendsDelete.do?")
				.append("user_id=").append(uId).append("&following=")
				.append(following);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// 请求互相关注
	public boolean friendRequest(long uId, String des) {
		// The request description goes in the body as request_des. A null des throws from
		// URLEncoder.encode.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("friendsAdd.do?").append("user_id=").append(uId);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), "request_des="
				+ URLEncoder.encode(des));
	}

	// 好友请求处理接口
	public boolean friendRequestResppone(int operation, long requestId) {
		// operation is passed through as a number, and the server decides what each value means.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("friendsAllow.do?")
				.append("request_id=").append(requestId)
				.append("&operation=").append(operation);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// 加载好友请求列表
	public List<FriendRequest> loadFriendRequest(int startIndex) {
		// Paged like the other list loaders. Returns null when the request or the parse fails.
		StringBuilder sBuilder = new StringBuilder();
		List<FriendRequest> ret = null;
		sBuilder.append(ConstService.SER_URL).append("friendsReqList.do?");
		this.rowStartIndex = GenericService.addPagination(sBuilder, startIndex);
		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			FriendRequestHandler vlHandler = new FriendRequestHandler();
			if (ParserFactory.parse(genericService.getXml(), vlHandler)) {
				ret = vlHandler.getValue();
			}
		}
		return ret;
	}

	// 获取互相关注的好友列表
	public List<UserGeneral> loadFriends(long uid, int startIndex) {

		// This is the paged version. The boolean overload below fetches the list in a single
		// cached request.
		StringBuilder sBuilder = new StringBuilder();
		List<UserGeneral> ret = null;
		sBuilder.append(ConstService.SER_URL).append("loadFriends.do?")
				.append("user_id=").append(uid);

		rowStartIndex = GenericService.addPagination(sBuilder, startIndex);
		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			UserGeneralHandler vlHandler = new UserGeneralHandler();
			if (ParserFactory.parse(genericService.getXml(), vlHandler)) {
				ret = vlHandler.getValues();
			}
		}
		return ret;
	}

	// 获取互关好友所有列表
	public List<UserGeneral> loadFriends(long uid, boolean forceFresh) {

		// Asks for a fixed page=1&count=180 and passes -1 as the start index. The cache is per
		// uid, under "FriendsAll_<uid>_".
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("loadFriends.do?")
				.append("user_id=").append(uid).append("&page=1&count=180");
		UserGeneralHandler handler = new UserGeneralHandler();
		String path = initCachePath("FriendsAll_" + uid + "_", true);
		List<UserGeneral> ret = null;
		if (invoke(sBuilder, -1, forceFresh, path, 3600000L, handler)) {
			ret = handler.getValues();
		}
		return ret;
	}

	// 吐槽
	public boolean advise(String content) {
		// A null or empty content returns false without any request.
		if ((content == null) || (content.length() == 0)) {
			return false;
		}
		StringBuilder sBuilder = new StringBuilder();
		// The client identifier and the phone network type go in the URL, and the text goes in the
		// body.
		sBuilder.append(ConstService.SER_URL)
				.append("oMessageAction!userAdvise.do?").append("client=")
				.append(URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER))
				.append("&net=").append(NetManager.getTelNetWrokType());

		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), "body="
				+ URLEncoder.encode(content));
	}

	public boolean putLog(String content) {
		// cpId is fixed at 0 here. The log text goes unencoded as the second argument of the
		// three-argument invoke.
		StringBuilder sb = new StringBuilder();
		sb.append(ConstService.SER_URL)
				.append("putCrashLogs.do?")
				.append("imei=")
				.append(URLEncoder.encode(SkinDef.IMEI))
				.append("&user_id=")
				.append(CacheService.getUid())
				.append("&client=")
				.append(URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER))
				.append("&cpId=0"); // crash
		genericService = new GenericService();
		return genericService.invoke(sb.toString(), content, null);
	}

	// 建立手机通信录好友关系索引
	public boolean putTels(List<String> ls) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL)
				.append("oUserAction!uploadPhoneList.do?");

		// Wraps each number as <user><phone>...</phone></user> inside <payloads>. An empty list
		// sends only <payloads></payloads>.
		StringBuilder sbTel = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sbTel.append("<payloads>");
		for (String str : ls) {
			sbTel.append("<user><phone>").append(str)
					.append("</phone></user>");
		}
		sbTel.append("</payloads>");

		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), sbTel.toString(),
				null);
	}

	// ----------发送私信
	public long sendLetter(String content, long userId, String parames) {
		// Returns -1 when the request fails. Otherwise it returns the message_id element of the
		// reply, parsed with Helper.parseLong.
		long ret = -1;
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL)
				.append("oMessageAction!sendPrivateMessage.do?")
				.append("toUserId=").append(userId);
		// parames is appended verbatim after an "&", so it must already be encoded.
		if (parames != null)
			sBuilder.append("&").append(parames);

		genericService = new GenericService();
		genericService.setCheckUrl();
		if (genericService.invoke(sBuilder.toString(), "body="
				+ URLEncoder.encode(content))) {
			String value = Helper.getXmlContent(genericService.getXml(),
					"message_id");
			ret = Helper.parseLong(value);
		}
		return ret;
	}

	// ----------获取私信列表
	public List<Letter> getLetters(long uid, int startIndex, boolean forceFresh) {
		// invoke2 takes a cache-name prefix, "Letter_<uid>_", instead of the full path that invoke
		// takes. As a result, each conversation partner has its own cache.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oMessageAction!loadMessages.do?toUserId=")
				.append(uid);
		List<Letter> ret = null;
		LetterHandler handler = new LetterHandler();
		if (invoke2(sBuilder, startIndex, forceFresh, "Letter_" + uid + "_",
				259200000L, handler)) {
			ret = handler.getValues();
		}
		return ret;
	}

	public List<MsgGroup> getLetterGroupStranger(int startIndex,
			boolean forceFresh) {
		// Cached under the fixed prefix "LetterGStrange_".
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oMessageAction!unFollowMessage.do?");
		List<MsgGroup> ret = null;
		LetterGroupHandler handler = new LetterGroupHandler();
		if (invoke2(sBuilder, startIndex, forceFresh, "LetterGStrange_",
				172800000L, handler)) {
			ret = handler.getValues();
		}
		return ret;
	}

	public List<MsgGroup> getMsgGroups(int startIndex, boolean forceFresh) {
		// Cached under the fixed prefix "MsgG_", with the same long constant as getLetters.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oMessageAction!loadMsgGroup.do?");
		List<MsgGroup> ret = null;
		MsgGroupHandler handler = new MsgGroupHandler();
		if (invoke2(sBuilder, startIndex, forceFresh, "MsgG_",
				259200000L, handler)) {
			ret = handler.getValues();
		}
		return ret;
	}

	// 动态的
	public List<MsgDynamic> getMsgDynamic(int image, int startIndex,
			boolean forceFresh) {
		// The image argument is sent as the flat parameter.
		StringBuilder sb = new StringBuilder(ConstService.SER_URL)
				.append("oMessageAction!loadDynamicMessage.do?").append("flat=")
				.append(image);
		List<MsgDynamic> ret = null;
		MsgDynamicHandler handler = new MsgDynamicHandler();

		if (invoke2(sb, startIndex, forceFresh, "MsgDynamic_",
				172800000L, handler)) {
			ret = handler.getValues();
		}
		return ret;
	}

	// 赞和转发消息
	public List<MsgLike> getMsgLikes(int startIndex, boolean forceFresh) {
		StringBuilder sb = new StringBuilder(ConstService.SER_URL)
				.append("oMessageAction!loadPriseTransMsg.do?");
		List<MsgLike> ret = null;
		MsgLikeHandler handler = new MsgLikeHandler();
		// The cache path is built directly under APP_TMP_PATH and includes the current uid, so
		// each logged-in user has a separate file.
		String path = MyEnvironment.APP_TMP_PATH + "MsgLike_"
				+ CacheService.getUid() + ".xml";
		if (invoke(sb, startIndex, forceFresh, path, 14400000L,
				handler)) {
			ret = handler.getValue(); 
		}

		return ret;
	}

	public List<VBlogRefer> getMsgAtme(int startIndex, boolean forceFresh) {
		StringBuilder sb = new StringBuilder(ConstService.SER_URL)
				.append("oTimelineAction!loadAtVideos.do?");
		List<VBlogRefer> ret = null;
		VBlogReferHandler handler = new VBlogReferHandler();
		// Uses the same per-user path scheme as getMsgLikes, with the prefix "MsgAtme_".
		String path = MyEnvironment.APP_TMP_PATH + "MsgAtme_"
				+ CacheService.getUid() + ".xml";
		if (invoke(sb, startIndex, forceFresh, path, 172800000L,
				handler)) {
			ret = handler.getValue();
		}

		return ret;
	}

	// 获取转播相关用户
	public List<UserGeneral> getMsgRelatedUsers(int startIndex,
			int objectType, long id) {
		StringBuilder sb = new StringBuilder(ConstService.SER_URL)
				.append("oUserAction!loadDynamicUsers.do?");

		// An objectType of 19 sends type=prise, and any other value sends type=trans. For example,
		// 19 becomes prise and 5 becomes trans.
		sb.append("type=")
				.append(objectType == 19 ? "prise"
						: "trans").append("&blog_id=").append(id);

		rowStartIndex = GenericService.addPagination(sb, startIndex);
		genericService = new GenericService();
		if (genericService.invoke(sb.toString(), null, null)) {
			UserGeneralHandler vlHandler = new UserGeneralHandler();
			if (ParserFactory.parse(genericService.getXml(), vlHandler)) {
				// The parsed list is returned directly. Returns null when the request or the parse
				// fails.
				return vlHandler.getValues();
			}
		}
		return null;
	}

	// ----------删除消息 (uid=-1时按消息id删除，否则按用户删除)
	public boolean delMessage(long id, long uid) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL)
				.append("oMessageAction!deleteMessage.do?");
		// When uid is -1, the single message with this id is deleted. Otherwise all messages with
		// that user are deleted and id is ignored.
		if (uid == -1) {
			sBuilder.append("messageId=").append(id);
		} else {
			sBuilder.append("user_id=").append(uid);
		}

		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public boolean delLetterVideo(long videoId) {
		// The message is identified by videoId, sent as messageId.
		StringBuilder sb = new StringBuilder();
		sb.append(ConstService.SER_URL)
				.append("oMessageAction!deletePrivateVideo.do?")
				.append("messageId=").append(videoId);
		genericService = new GenericService();
		return genericService.invoke(sb.toString(), null, null);
	}

	public boolean checkVideoMsg(long msgId) {// 检查私信状态，默认是可以播放的
		StringBuilder sb = new StringBuilder();
		sb.append(ConstService.SER_URL)
				.append("oVideoAction!videoMsgStatus.do?").append("message_id=")
				.append(msgId);
		genericService = new GenericService();
		// Returns false only when the request succeeds and the reply's type element equals "1".
		// Every other outcome returns true, including a failed request and a missing element.
		if (genericService.invoke(sb.toString(), null, null)) {
			String str = Helper.getXmlContent(genericService.getXml(), "type");
			if (str == null) {
				return true;
			} else {
				if ("1".equals(str)) {
					return false;
				} else {
					return true;
				}
			}
		} else
			return true;
	}
	
}
