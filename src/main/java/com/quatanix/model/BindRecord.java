/*
 * Record linking a user to an account on an external open site, with its access token.
 */
package com.quatanix.model;

public class BindRecord {
    public long id;
    public String user_id;
    //用户对应oauth的openid
    public String site_uid;
    //开放站点id
    public int opensite_id;
    public String access_token;
    //第三方站点昵称
    public String site_nickname;
}
