/*
 * Data holder for a user account, including login name, password and third-party platform tokens,
 * that Session saves to and restores from prefs. As a Loadable it gives the image loader the
 * avatar URL, a cache key and a default portrait.
 */
package com.widget;

import com.widget.image.Loadable;

public class User implements Loadable {

    public String nick_name;

    public long id;

    public String token;

    public String avatar_url;

    public String detail;

    public boolean hasFollowed;

    public String user;

    public String pw;

    /**
     * 1 means a bound mobile; any other value means none.
     */
    public int mobile_status;

    public String platformOpenid;//第三方平台的openId

    public String platformUnionID;//第三方平台的UnionID，例如微信的unionID

    public String account;

    public static final String PLAT_ID_WEIBO = "22";

    public static final String PLAT_ID_WEIXIN = "40";

    public static final String PLAT_ID_QQ = "25";

    /**第三方平台id*/
    public String platformId;

    /**第三方平台授权码*/
    public String platformAccessToken;

    public String platformRefreshToken;

    public User() {
    }

    public String getMobile() {
        // account is taken as the mobile number only when mobile_status is 1.
        return mobile_status == 1 ? account : null;
    }

    public static User clientUser() {
        User u = new User();
        // A time-based token keeps the token non-null for this id-0 user.
        u.token = "" + System.currentTimeMillis();
        u.id = 0;
        u.detail = "临时用户";
        u.nick_name = "临时用户";
        return u;
    }

    @Override
    public String getLogoKey() {
        // Hashes the last third of the URL: a 30-character URL uses substring(20), its last 10
        // characters; id 42 gives "user42" plus that hash, or just "user42" when the URL is null.
        String hashCode = avatar_url != null ? "" + avatar_url.substring(avatar_url.length() * 2 / 3).hashCode() : "";
        return "user" + id + hashCode;
    }

    @Override
    public String getImgUri() {
        return avatar_url;
    }

    @Override
    public int getImgDefaultRes() {
        return R.drawable.portrait_default;
    }
}
