/*
 * Video post model holding audit state, gene bit flags, visibility, counters, text and link
 * fields, and screenshot URLs. Liked state comes from the gene bit or from a static set of keys
 * built from the video id and the logged-in uid. Link text and url round-trip through a small JSON
 * string via getAffix and setAffix. Static helpers turn audit and visibility codes into display
 * text or icons, and equality and hashing use vId.
 */
package com.bravatro.weibo.model;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class VBlog extends Base{
	private static final long serialVersionUID = -6719731125048168491L;
	public static final int
		CLIENT_TYPE_COMPUTER = 0,
		CLIENT_TYPE_MOBILE = 1;//移动端
	/**视频可见范围：公开,好友，自己,定向*/
	public static final int VISIBILITY_ALL=0,VISIBILITY_FRIEND=1,VISIBILITY_SELF=2,VISIBILITY_SPECIAL=3,VISIBILITY_LETTER=40,VISIBILITY_DEL=4;
	static final String[] VISIBILITY_DESS = new String[]{"公开播放","好友可见","自己可见","特定人选"};
	/**视频列表的扩展类型*/
	public static final int OWNER_HOT=0,OWNER_ALL=1,OWNER_MY=4,OWNER_LIKED=6;
	/**视频审核状态：
	 * 发布中，0；审核中，1；审核通过，2；审核未通过，3
	 * @see #AUDIT_ING
	 * @see #AUDIT_OK
	 * @see #AUDIT_NO
	 * 
	 * **/
	public static final int AUDIT_PRE=0,AUDIT_ING=1,AUDIT_OK=2,AUDIT_NO=3,AUDIT_DEL = 4;
	/** 视频基因位
	 * @see #GENE_BIT_VLOOK_ELITE,#GENE_BIT_LIKE_ED,#GENE_BIT_LIBRARY_TOP,#GENE_BIT_LIBRARY_ELITE 
	 * */
	public static final  int GENE_BIT_VLOOK_ELITE = 1,GENE_BIT_LIKE_ED = 2<<4,GENE_BIT_LIBRARY_TOP=2<<1,GENE_BIT_LIBRARY_ELITE=2,GENE_BIT_SHARE_NO=2<<29;
	
	/**
	 * A new object starts with audit AUDIT_OK and all other counts at 0.
	 */
	public int audit = AUDIT_OK,gene,duration,plays,rotate,visibility,comments,likes,favorites,reHands;
	/**视频地址，播放，提交server*/
	public String videoUrl,des,clientDes,lbs/**carrier：运营商*/,desEdit,vProfile,carrier,linkTxt,linkUrl;
	/**
	 * 视频发表时间
	 * */
	public long timeAt,vId;
	
	/**
	 * Shared by every instance. A key is vId + uid*31, e.g. vId 1000 and uid 7 give 1217; setLiked
	 * empties the set once it exceeds 100 entries.
	 */
	static HashSet<Long> _setLiked=new HashSet<Long>();
	public boolean collected;
	public boolean isLiked(){
		// GENE_BIT_LIKE_ED is 2<<4 = 32, so either that bit or the key in the set marks a like.
		return  (gene&GENE_BIT_LIKE_ED)!=0||_setLiked.contains(vId+CacheService.getUid()*31L);
	}
	public void setLiked(){
		gene|=GENE_BIT_LIKE_ED;
		_setLiked.add(vId+CacheService.getUid()*31L);
		if(_setLiked.size()>100)_setLiked.clear();
	}
	public void cancelLiked(){
		// Clears only bit 32 and keeps the other gene flags.
		gene&=~GENE_BIT_LIKE_ED;
		_setLiked.remove(vId+CacheService.getUid()*31L);
	}
	
	/**标签信息*/
	public Object tag;
	/**来源视频，为null表示非转发视频*/
	public VBlog blogSrc;
	/**视频截图地址数组*/
	public String[] videoProfileArray;
	public Base[] usersLike;
	public Comment[] commentArr;
	
	public String xmlAttach;
	
	/**链接信息封装成的json格式，解析函数{@link #setAffix(String)}*/
	public String getAffix(){
		// Null when linkTxt is null; otherwise e.g. {"LinkTxt":"a","LinkUrl":"b"}, with LinkUrl
		// left out when it is null.
		String jsonS = null;
		if(linkTxt!=null){
			try {
				JSONObject json = new JSONObject(); 
				json.put("LinkTxt",linkTxt);
				if(linkUrl!=null){
					json.put("LinkUrl", linkUrl);
				}
				jsonS = json.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return jsonS;
	}
	public void setAffix(String jsonCache){
		// Null or empty input leaves both link fields as they were. A parse error is printed
		// before any field changes, and present input overwrites both fields, with a missing key
		// giving null.
		if(jsonCache!=null&&jsonCache.length()!=0){
			JSONObject json;
			try {
				json = new JSONObject(jsonCache);
				linkTxt = json.optString("LinkTxt", null);
				linkUrl = json.optString("LinkUrl", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public String getVProfileKey(){
		StringBuilder builder = new StringBuilder();
		// The key is vId then "vp_", plus the hash of the image URL's last 20 characters when it
		// is longer than 20; e.g. vId 9 with no image gives "9vp_".
		builder.append(vId).append("vp_");
		String str = getImgUrl();
		if(str!=null){
			int i=(str.length()-20);
			if(i>0)builder.append(str.substring(i).hashCode());
		}
		return builder.toString();
	}
	public String getImgUrl(){
		// Splits vProfile on ';' only while no array is cached; once set, the array is reused.
		if(videoProfileArray==null&&vProfile!=null){
			videoProfileArray = vProfile.split(";");
		}
		return videoProfileArray!=null&&videoProfileArray.length>0?videoProfileArray[0]:null;
	}
	
	/**转发视频时，使用给视频填充必要属性*/
	public void fillBlogSrcValue(VBlog blogSrc) {
		this.duration = blogSrc.duration; this.clientDes = blogSrc.clientDes;
		this.visibility = blogSrc.visibility;this.videoUrl = blogSrc.videoUrl;
	}
	
	/**可分享时返回null，否则返回原因*/
	public String checkSharePermi(){
		// A video must pass audit first; after that only a public video without the share-block
		// bit (2<<29 = 1<<30) is allowed.
		if(this.audit != VBlog.AUDIT_OK)
			return VBlog.getAuditDes(this.audit)+",不可此操作！";
		if(this.visibility == VBlog.VISIBILITY_ALL&&(this.gene&VBlog.GENE_BIT_SHARE_NO)==0)
			return null;
		return "非公开视频或设限,不可此操作！";
	}
	
	public static String getAuditDes(int audit){
		// Codes below AUDIT_OK (publishing, reviewing) read as under review. Codes above it
		// (rejected, deleted) read as rejected, and OK gives empty text.
		if(audit<AUDIT_OK){
			return "视频审核中";
		}else if(audit>AUDIT_OK){
			return "视频审核未通过";
		}return "";
	}
	
	public static String getVisibilityDes(int visibility){
		// Codes 0 to 3 index VISIBILITY_DESS and 40 is a private letter video. Any other code,
		// including 4, falls back to the public text.
		if(visibility>=VISIBILITY_ALL&&visibility<VISIBILITY_DEL)
			return VISIBILITY_DESS[visibility];
		else if(visibility==VISIBILITY_LETTER)
			return "私频";
		return VISIBILITY_DESS[0];
	}
	
	public static int getVisibilityIcon(int visibility){
		// Friend, self and special each get their own icon; every other code uses the public icon.
		return visibility==VISIBILITY_FRIEND?R.drawable.visible_friend:visibility==VISIBILITY_SELF?R.drawable.visible_me
				:visibility==VISIBILITY_SPECIAL?R.drawable.visible_special:R.drawable.visible_all;
	}
	
	@Override
	public boolean equals(Object o) {
		return ((VBlog)o).vId==this.vId;
	}
	@Override
	public int hashCode() {
		// Folds the high 32 bits of vId into the low ones.
		return (int) (vId ^ (vId >>> 32));
	}
}
