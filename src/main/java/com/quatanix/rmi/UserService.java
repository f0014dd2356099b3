/*
 * Client-side wrappers for a user-account HTTP API: each public method builds a request against
 * HOST, or IMG_UPLOAD_HOST for image upload, sends it, and turns the JSON reply into a model
 * object, a list or a boolean. Requests go one of two ways: through the inherited invoke helpers,
 * some of which take a page number and a cache key, or by direct calls. A direct call replaces the
 * inherited genericService field with a fresh AppGenericService, sends a URL and a form body, then
 * reads getXml() or getErrCode() from that same instance. Because each direct call overwrites that
 * field, a reply has to be read before the next call on the same UserService. Login differs from
 * the rest: it splits its URL at '?' into address and body and sends without a token.
 */
package com.quatanix.rmi;

import com.quatanix.App;
import com.quatanix.model.BindRecord;
import com.quatanix.model.Captcha;
import com.quatanix.model.CommentMsg;
import com.quatanix.model.DataUp;
import com.quatanix.model.Follow;
import com.quatanix.model.LikeMsg;
import com.quatanix.model.Message;
import com.quatanix.model.MessageStat;
import com.quatanix.model.UserInfo;
import com.quatanix.model.UserStat;
import com.quatanix.model.VOpus;
import com.widget.LibApp;
import com.widget.Logger;
import com.widget.Session;
import com.widget.User;
import com.widget.http.HttpUrl;
import com.widget.service.AbstractService;
import com.widget.service.GenericService;
import com.widget.service.JsonHelper;
import com.widget.util.FileIO;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds no state of its own beyond the genericService field it reassigns, so each request method
 * stands alone apart from reading its own reply.
 */
public class UserService extends AbstractService {

    /**
     * Base address for every endpoint except image upload; the endpoint paths are appended
     * directly after it.
     */
    private static final String HOST = "http://api.service.example:8080/";
    private static final String IMG_UPLOAD_HOST = "http://upload.service.example:8080/";

    /**
     * The cache argument is not used: caching is always requested, under the fixed key
     * "user_movies".
     */
    public List<VOpus> loadUserMovies(long uid, int page, boolean cache) {
        StringBuilder url = new StringBuilder(HOST).append("creation/list?user_id=").append(uid);
        return invoke(url, page, true, "user_movies", VOpus.class);
    }


    /**
     * 获取用户赞过的视频列表
     *
     * @param id    目标用户id
     * @param page  分页页号
     * @param cache 未使用
     * @return 有效的Opus视频集合
     */
    public List<VOpus> loadUserLikeMovies(long id, int page, boolean cache) {
        StringBuilder url = new StringBuilder(HOST).append("creation/list_by_like?user_id=").append(id);
        return invoke(url, page, true, "user_like_movies", VOpus.class);
    }

    /**
     * Returns false when the request fails; otherwise returns the Boolean parsed from the reply.
     */
    public boolean existAccount(String account) {
        StringBuilder url = new StringBuilder(HOST);
        url.append("user/is_account_reged?account=");
        url.append(account);
        genericService = generateGenericService();

        boolean result = false;
        // The full URL, query included, is passed both as the address and as the body argument.
        if (genericService.invoke(url.toString(), url.toString())) {
            result = JsonHelper.parseObject(genericService.getXml(), Boolean.class);
        }

        return result;
    }

    public boolean existNickname(String nike) {
        StringBuilder url = new StringBuilder(HOST);
        url.append("user/is_nickname_reged?nick_name=");
        // Uses the URLEncoder.encode(String) overload, which encodes with the platform default
        // charset.
        url.append(URLEncoder.encode(nike));
        genericService = generateGenericService();

        boolean result = false;
        if (genericService.invoke(url.toString(), url.toString())) {
            result = JsonHelper.parseObject(genericService.getXml(), Boolean.class);
        }
        return result;
    }

    /**
     * Returns true only if the reply parses into a non-null User; that User is then dropped, so
     * callers learn nothing beyond success.
     */
    public boolean reg(String account, String pw, String nike, String icon) {
        StringBuilder url = new StringBuilder(HOST).append("user/reg?");

        genericService = generateGenericService();
        StringBuffer body = new StringBuffer("account=");
        body.append(URLEncoder.encode(account));
        body.append("&password=");
        body.append(URLEncoder.encode(pw));
        body.append("&nick_name=");
        body.append(URLEncoder.encode(nike));
        // The avatar value is appended as given, without encoding.
        if (icon != null && !icon.isEmpty()) {//null或空时不弄参数
            body.append("&avatar=");
            body.append(icon);
        }
        // The client identifier here comes from App, while the private login helper reads LibApp.
        body.append("&client=").append(HttpUrl.encode(App.CLIENT_IDENTIFIER));

        User user = null;
        if (genericService.invoke(url.toString(), body.toString())) {
            user = JsonHelper.parseObject(genericService.getXml(), User.class);
        }

        return user != null;
    }

    /**
     * 获取用户统计信息
     *
     * @param id 要查询的用户id
     * @return 对应的统计数字
     */
    public UserStat getUserStat(long id) {
        // Cached under the fixed key "user_stat".
        StringBuilder url = new StringBuilder(HOST).append("user/stat?id=").append(id);
        return invoke(url, true, "user_stat", UserStat.class);
    }

    /**
     * The account is taken from Session.getUid(), not from a parameter. Success means only that
     * the request succeeded; the reply body is not parsed.
     */
    public boolean resetPassword(String oldPw, String newPw) {
        StringBuilder url = new StringBuilder(HOST).append("user/update_password?");

        genericService = generateGenericService();
        StringBuffer body = new StringBuffer("user_id=");
        body.append(Session.getUid());
        body.append("&current_password=");
        body.append(URLEncoder.encode(oldPw));
        body.append("&new_password=");
        body.append(URLEncoder.encode(newPw));

        if (genericService.invoke(url.toString(), body.toString())) {
            return true;
        }
        return false;
    }

    //忘记密码重置
    public boolean resetPasswordWithSms(String phone, String sms_code, String newPw) {
        StringBuilder url = new StringBuilder(HOST).append("user/update_password?");

        genericService = generateGenericService();
        StringBuffer body = new StringBuffer("phone_no=");
        body.append(phone);
        body.append("&security_code=");
        body.append(URLEncoder.encode(sms_code));
        body.append("&new_password=");
        body.append(URLEncoder.encode(newPw));

        if (genericService.invoke(url.toString(), body.toString())) {
            return true;
        }
        return false;

    }

    /**
     * 发送手机验证码,类型1：创建,2：找回密码
     */
    public boolean smsCodeSendMock(int type, String phone) {
        // Fetches a captcha through a separate UserService instance and passes its salt and code
        // on as if the user had entered them.
        UserService service = new UserService();
        Captcha captcha = service.refreshCaptcha();
        // If no captcha comes back, no SMS request is sent.
        if (captcha == null)
            return false;
        return smsCodeSend(type, phone, captcha.salt, captcha.code);
    }

    public boolean smsCodeSend(int type, String phone, String salt, String imgCode) {
        // Every value travels in the query string and only the salt is encoded; the literal text
        // "mock post" is sent as the form body.
        String postUrl = new StringBuilder(HOST).append("user/gen_sms_code?")
                .append("type=").append(type)
                .append("&phone=").append(phone)
                .append("&pre_code=").append(imgCode)
                .append("&salt=").append(HttpUrl.encode(salt))
                .toString();
        return invokeFormSubmit(postUrl, "mock post");

    }

    /**
     * Returns the Captcha whose salt and code smsCodeSend expects as its salt and imgCode
     * arguments.
     */
    public Captcha refreshCaptcha() {
        StringBuilder url = new StringBuilder(HOST).append("user/pre_sms_code?");
        return invoke(url, Captcha.class);
    }

    /**
     * Calls a different endpoint, generate_sms_code, with no captcha step. The boolean comes
     * straight from the inherited invoke(url).
     */
    public boolean smsCodeSendOld(int type, String phone) {
        StringBuilder url = new StringBuilder(HOST).append("user/generate_sms_code?");
        url.append("type=")
                .append(type)
                .append("&phone=")
                .append(phone);
        return invoke(url);
    }


    public boolean jubao(long dest_user_id, String reason) {
        StringBuilder url = new StringBuilder(HOST).append("kf/illegal_report?");

        genericService = generateGenericService();
        // The target id is sent as user_id, and the reason is URL-encoded.
        StringBuffer body = new StringBuffer("user_id=").append(dest_user_id).append("&reason=").append(URLEncoder.encode(reason));
        return genericService.invoke(url.toString(), body.toString());
    }

    /**
     * A null argument is left out of the body, so only the fields that are given get sent.
     */
    public boolean updateUserInfo(String nike, String detail) {
        StringBuilder url = new StringBuilder(HOST).append("user/update?");

        genericService = generateGenericService();
        StringBuffer body = new StringBuffer();
        if (nike != null) {
            body.append("nick_name=");
            body.append(HttpUrl.encode(nike));
        }
        if (detail != null) {
            body.append("&detail=");
            body.append(HttpUrl.encode(detail));
        }
        if (genericService.invoke(url.toString(), body.toString()))
            return true;
        return false;
    }

    /**
     * Succeeds only when the request works and the reply parses to the Integer 0. For example, a
     * reply of 0 gives true, while 1 or an unparsable reply gives false.
     */
    public boolean updateBg(String filePath) {
        StringBuilder url = new StringBuilder(HOST).append("user/update_bg_img?");
        StringBuffer body = new StringBuffer("bg_img=").append(URLEncoder.encode(filePath));
        genericService = generateGenericService();
        if (!genericService.invoke(url.toString(), body.toString()))
            return false;
        Integer result = JsonHelper.parseObject(genericService.getXml(), Integer.class);
        return result != null && result == 0;
    }

    /**
     * Posts to the same update endpoint as updateUserInfo; the value is appended without encoding.
     */
    public boolean updateAvstar(String avstar) {
        StringBuilder url = new StringBuilder(HOST).append("user/update?");

        genericService = generateGenericService();
        StringBuffer body = new StringBuffer("avator=");
        body.append(avstar);
        if (genericService.invoke(url.toString(), body.toString()))
            return true;
        return false;

    }

    public UserInfo getUser(long userId) {
        StringBuilder url = new StringBuilder(HOST).append("user/get?")
                .append("id=").append(userId);
        // The cache entry is per user; id 42 gives the key "UserInfo42".
        String cacheKey = "UserInfo" + userId;
        return invoke(url, true, cacheKey, UserInfo.class);
    }

    public UserInfo getUser(String nick) {
        // A null nickname returns null without sending a request.
        if (nick == null)
            return null;

        StringBuilder url = new StringBuilder(HOST).append("user/get_by_nickname?")
                .append("nick_name=").append(HttpUrl.encode(nick));
        // The key is built from the nickname's hashCode rather than its text.
        String cacheKey = "UserInfo" + nick.hashCode();
        return invoke(url, true, cacheKey, UserInfo.class);
    }


    /**
     * type=1 marks the registration check. The phone number is encoded but the code is not. The
     * result is false when the request fails.
     */
    public boolean verifySmsForReg(String phone, String code) {
        StringBuilder url = new StringBuilder(HOST).append("user/verify_sms_code?");

        genericService = generateGenericService();
        StringBuffer body = new StringBuffer("type=1");
        body.append("&code=");
        body.append(code);
        body.append("&phone=");
        body.append(URLEncoder.encode(phone));

        boolean result = false;
        if (genericService.invoke(url.toString(), body.toString())) {
            result = JsonHelper.parseObject(genericService.getXml(), Boolean.class);
        }

        return result;
    }

    /**
     * Same as verifySmsForReg except for type=2.
     */
    public boolean verifySmsForGetPassword(String phone, String code) {
        StringBuilder url = new StringBuilder(HOST).append("/user/verify_sms_code?");

        genericService = generateGenericService();
        StringBuffer body = new StringBuffer("type=2");
        body.append("&code=");
        body.append(code);
        body.append("&phone=");
        body.append(URLEncoder.encode(phone));

        boolean result = false;
        if (genericService.invoke(url.toString(), body.toString())) {
            result = JsonHelper.parseObject(genericService.getXml(), Boolean.class);
        }

        return result;
    }


    /**
     * The credentials are placed in the query string; the private login(StringBuilder) then moves
     * everything after '?' into the POST body.
     */
    public User login(String account, String pw) {
        StringBuilder url = new StringBuilder(HOST).append("user/login?account=").append(URLEncoder.encode(account))
                .append("&password=").append(URLEncoder.encode(pw));

        User user = login(url);
        if (user != null) {
            // Only a non-null User gets the account and plain password stored on it, for the
            // caller's later use.
            user.user = account;
            user.pw = pw;
        }
        return user;
    }


    /**
     * 获取用户的关注列表
     *
     * @param userId 用户ID
     * @return 关注列表
     */
    public List<User> listFollow(long userId, int page, boolean cache) {
        StringBuilder url = new StringBuilder(HOST).append("follow/list?")
                .append("user_id=").append(userId);
        // Honors the cache argument; the key is per user, for example "follow7" for userId 7.
        return invoke(url, page, cache, "follow" + userId, User.class);
    }

    /**
     * 获取用户的粉丝列表
     *
     * @param userId 用户ID
     * @return 用户的粉丝列表
     */
    public List<User> listFan(long userId, int page, boolean cache) {
        StringBuilder url = new StringBuilder(HOST).append("follow/list_fans?")
                .append("user_id=").append(userId);

        return invoke(url, page, cache, "fans" + userId, User.class);
    }


    //关注
    public boolean addFollow(long destUserId) {
        genericService = generateGenericService();
        StringBuilder url = new StringBuilder(HOST).append("follow/create?&dest_user_id=").append(destUserId);
        // Success here means the reply parses to a non-null String.
        if (genericService.invoke(url.toString(), ""))
            return JsonHelper.parseObject(genericService.getXml(), String.class) != null;
        // When the request fails, error code 120003 is still treated as success; any other code
        // returns false.
        return genericService.getErrCode() == 120003;
    }


    /**
     * Parses the reply into a MessageStat and caches it under "unread"; unReadMg calls the same
     * endpoint but parses an Integer.
     */
    public MessageStat unread() {
        StringBuilder url = new StringBuilder(HOST).append("notice/unread?");
        return invoke(url, true, "unread", MessageStat.class);
    }


    //取消关注
    public boolean delFollow(long destUserId) {
        genericService = generateGenericService();
        StringBuilder url = new StringBuilder(HOST).append("follow/delete?dest_user_id=").append(destUserId);
        // Returns only whether the request succeeded; the reply is not parsed.
        return genericService.invoke(url.toString(), "");
    }

    /**
     * The outcome is ignored, and nothing local such as the Session is cleared here.
     */
    public void logout() {
        StringBuilder url = new StringBuilder(HOST).append("user/logout");

        genericService = generateGenericService();
        genericService.invoke(url.toString(), "");
    }

    private User login(StringBuilder url) {
        // Appends the client parameter before the split below, so it ends up in the body.
        url.append("&client=").append(HttpUrl.encode(LibApp.CLIENT_IDENTIFIER));

        genericService = generateGenericService();
        // setNoToken is applied to the new service before invoke, because a service obtained later
        // would not carry it.
        genericService.setNoToken();

        // 查询串之前为地址，之后作为提交内容
        int index = url.indexOf("?");
        User user = null;
        // index + 1 keeps the '?' in the address. For example,
        // ".../user/login?account=a&password=b&client=c" becomes the address ".../user/login?" and
        // the body "account=a&password=b&client=c".
        if (genericService.invoke(url.substring(0, index + 1), url.substring(index + 1))) {
            user = JsonHelper.parseObject(genericService.getXml(), User.class);
        }
        // A User with a null token or an id below 1 is still returned; it is only logged, with the
        // token masked and the raw reply logged only when the token is null.
        if (user != null && (user.token == null || user.id < 1)) {
            Logger.e("login find invalid value token=" + (user.token == null ? "null" : "<hidden>") + ";id=" + user.id);
            if (user.token == null)
                Logger.e(genericService.getXml());
        }

        return user;
    }

    /**
     * Each call returns a new AppGenericService, which is why the direct-call methods reassign
     * genericService before every request.
     */
    @Override
    protected GenericService generateGenericService() {
        return new AppGenericService();
    }

    public List<User> listBlack(long userId, int page, boolean cache) {
        StringBuilder url = new StringBuilder(HOST).append("user/ban_list?user_id=").append(userId);
        // The cache key is the fixed "black", whatever userId is.
        return invoke(url, page, cache, "black", User.class);
    }

    public boolean addBlack(long id) {
        genericService = generateGenericService();
        StringBuilder url = new StringBuilder(HOST).append("user/add_ban?id=").append(id);
        // Uses the same success rule as addFollow: a non-null String reply, or error code 120003
        // after a failed request.
        if (genericService.invoke(url.toString(), ""))
            return JsonHelper.parseObject(genericService.getXml(), String.class) != null;
        return genericService.getErrCode() == 120003;
    }

    public boolean delBlack(long id) {
        genericService = generateGenericService();
        StringBuilder url = new StringBuilder(HOST).append("user/remove_ban?id=").append(id);
        return genericService.invoke(url.toString(), "");
    }

    /**
     * 取指定用户是否被关注
     */
    public Follow getFollow(long destUid) {
        StringBuilder url = new StringBuilder(HOST);
        url.append("follow/get?").append("dest_user_id=").append(destUid);
        // Cached per target user, for example "user_follow_relation_9".
        return invoke(url, true, "user_follow_relation_" + destUid, Follow.class);
    }

    public DataUp uploadImg(String ext, String path, String remotePath) {
        StringBuilder url = new StringBuilder(IMG_UPLOAD_HOST).append("vlook-video-server/up-img?");

        // A flat list of alternating names and values: id, type, path and client.
        ArrayList<String> list = new ArrayList<>(Arrays.asList(new String[]{
                "id", "" + Session.get().userId,
                "type", ext,
                "path", remotePath,
                "client", LibApp.get().CLIENT_IDENTIFIER
        }));

        genericService = generateGenericService();
        // The whole local file is read into memory and sent as the multipart part named "img".
        byte[] content = FileIO.readFile(new File(path));
        DataUp dataUp = null;
        // Returns null if the upload fails; otherwise returns the DataUp parsed from the reply.
        if (genericService.invokeMultipartForm(url.toString(), list, "img", content))
            dataUp = JsonHelper.parseObject(genericService.getXml(), DataUp.class);
        return dataUp;
    }

    //注册
    public User regWithPlatform(String platform, String openid, String unionID, String access_token, String refresh_token, String nick, String avstar) {
        // Everything is sent in the query string. Only nick, avatar, client and union_id are
        // encoded; platform, openid and the tokens are appended as given.
        StringBuilder url = new StringBuilder(HOST);
        url.append("open/login?open=");
        url.append(platform);
        url.append("&uid=");
        url.append(openid);
        url.append("&access_token=");
        url.append(access_token);
        url.append("&refresh_token=");
        url.append(refresh_token);
        url.append("&nick_name=");
        url.append(HttpUrl.encode(nick));
        url.append("&avatar=");
        url.append(HttpUrl.encode(avstar));
        url.append("&client=").append(HttpUrl.encode(App.CLIENT_IDENTIFIER));

        // union_id is added only when it is non-null.
        if (unionID != null) {
            url.append("&union_id=");
            url.append(HttpUrl.encode(unionID));
        }

        User user = invoke(url, User.class);
        // Copies the platform credentials onto the returned User so the caller has them together
        // with the session data.
        if (user != null) {
            user.platformId = platform;
            user.platformAccessToken = access_token;
            user.platformRefreshToken = refresh_token;
            user.platformOpenid = openid;
            user.platformUnionID = unionID;
        }
        return user;
    }

    public BindRecord bindWithWeibo(String id, String access_token, String refresh_token, String nick) {
        StringBuilder url = new StringBuilder(HOST);
        // The open code is fixed at 22, and the result is cached under a fixed key.
        url.append("open/bind?open=22&uid=")
                .append(id).append("&access_token=")
                .append(access_token).append("&nick_name=").append(URLEncoder.encode(nick))
                .append("&refresh_token=")
                .append(refresh_token);

        return invoke(url, true, ("sina_bind_user"), BindRecord.class);
    }

    public boolean unBindPlatform(String openId) {
        StringBuilder url = new StringBuilder(HOST);
        // openId is sent as the open parameter.
        url.append("open/unbind?").append("open=" + openId);
        return invoke(url);
    }

    public BindRecord bindWithWeixin(String open_id, String union_id, String access_token, String refresh_token, String nick) {
        StringBuilder url = new StringBuilder(HOST);
        // The open code is fixed at 40, and union_id is always appended, even when it is null.
        url.append("open/bind?open=40&uid=")
                .append(open_id)
                .append("&union_id=")
                .append(union_id)
                .append("&access_token=")
                .append(access_token).append("&nick_name=").append(URLEncoder.encode(nick))
                .append("&refresh_token=")
                .append(refresh_token);

        return invoke(url, true, ("weixin_bind_user"), BindRecord.class);
    }

    public BindRecord bindWithQQ(String id, String access_token, String refresh_token, String nick) {
        StringBuilder url = new StringBuilder(HOST);
        // The open code is fixed at 25; otherwise this matches bindWithWeibo.
        url.append("open/bind?open=25&uid=")
                .append(id).append("&access_token=")
                .append(access_token).append("&nick_name=").append(URLEncoder.encode(nick))
                .append("&refresh_token=")
                .append(refresh_token);

        return invoke(url, true, ("qq_bind_user"), BindRecord.class);
    }

    public List<BindRecord> bindList() {
        StringBuilder url = new StringBuilder(HOST).append("open/list?");
        // Always requests page 0, with caching on.
        return invoke(url, 0, true, "open_bind_list", BindRecord.class);
    }

    public boolean activeBind(String mobile, String code) {
        StringBuilder url = new StringBuilder(HOST).append("open/active?").append("mobile=").append(mobile)
                .append("&code=").append(URLEncoder.encode(code));
        // Parses the reply into a User cached under "a_user" and reports whether one came back.
        // bindPhoneWithSms calls the same endpoint but reports only whether the request succeeded.
        User user = invoke(url, true, "a_user", User.class);
        return user != null;
    }

    public boolean bindPhoneWithSms(String mobile, String code) {
        StringBuilder url = new StringBuilder(HOST);
        url.append("open/active?")
                .append("mobile=")
                .append(mobile)
                .append("&code=").append(URLEncoder.encode(code));

        if (invoke(url)) {
            return true;
        }
        return false;
    }

    //赞
    public List<LikeMsg> listLikeMessage(int page, boolean cache) {
        // Paged list cached under "lm_list"; the comment and system lists below use "nc_list" and
        // "sys_list".
        StringBuilder url = new StringBuilder(HOST).append("notice/list_by_liked?");
        return invoke(url, page, cache, "lm_list", LikeMsg.class);
    }

    //评论
    public List<CommentMsg> listCommentMessage(int page, boolean cache) {
        StringBuilder url = new StringBuilder(HOST).append("notice/list_by_commented?");
        return invoke(url, page, cache, "nc_list", CommentMsg.class);
    }

    //系统
    public List<Message> listSysMessage(int page, boolean cache) {
        StringBuilder url = new StringBuilder(HOST).append("notice/list_by_notice?");
        return invoke(url, page, cache, "sys_list", Message.class);
    }

    public boolean updateReadLikeMsg(long id) {
        genericService = generateGenericService();
        // Marks like notices read up to the given id. Success follows the addFollow rule, and the
        // two methods below differ only in the parameter name.
        StringBuilder url = new StringBuilder(HOST).append("notice/update_read_status?latest_liked_id=").append(id);
        if (genericService.invoke(url.toString(), ""))
            return JsonHelper.parseObject(genericService.getXml(), String.class) != null;
        return genericService.getErrCode() == 120003;
    }

    public boolean updateReadCommentMsg(long id) {
        genericService = generateGenericService();
        // Sends latest_commented_id to the same endpoint as the like and system variants.
        StringBuilder url = new StringBuilder(HOST).append("notice/update_read_status?latest_commented_id=").append(id);
        if (genericService.invoke(url.toString(), ""))
            return JsonHelper.parseObject(genericService.getXml(), String.class) != null;
        return genericService.getErrCode() == 120003;
    }

    public boolean updateReadSysMsg(long id) {
        genericService = generateGenericService();
        // Sends latest_notice_id to the same endpoint as the like and comment variants.
        StringBuilder url = new StringBuilder(HOST).append("notice/update_read_status?latest_notice_id=").append(id);
        if (genericService.invoke(url.toString(), ""))
            return JsonHelper.parseObject(genericService.getXml(), String.class) != null;
        return genericService.getErrCode() == 120003;
    }

    /**
     * Returns 0 when the request fails, and otherwise the parsed Integer.
     */
    public Integer unReadMg() {
        StringBuilder url = new StringBuilder(HOST).append("notice/unread?");
        genericService = generateGenericService();
        if (genericService.invoke(url.toString(), ""))
            return JsonHelper.parseObject(genericService.getXml(), Integer.class);
        return 0;
    }

}
