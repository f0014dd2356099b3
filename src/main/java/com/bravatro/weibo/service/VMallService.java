/*
 * Client for mall, badge, task and reward requests. List loaders pass a cache file name, a cache
 * time span and a parser handler to the inherited invoke, then return the handler's parsed values
 * or null on failure. Actions such as purchases and card use create a new GenericService per call
 * and return only whether the request succeeded, leaving the response in genericService.
 * awardVideo signs its query with an MD5 over the same values in a fixed order and parses the
 * reply as JSON.
 */
package com.bravatro.weibo.service;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.http.HttpUrl;
import com.bravatro.weibo.mall.Badge;
import com.bravatro.weibo.mall.VTask;
import com.bravatro.weibo.model.FrameAdornStyle;
import com.bravatro.weibo.model.FrameEffect;
import com.bravatro.weibo.model.RewardTip;
import com.bravatro.weibo.parser.AwardTipHandler;
import com.bravatro.weibo.parser.BadgeHandler;
import com.bravatro.weibo.parser.FrameAdornStyleHandler;
import com.bravatro.weibo.parser.FrameEffectHandler;
import com.bravatro.weibo.parser.VTaskHandler;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class VMallService extends AbstractService {
    /**
     * Used as the cache file name for the frame effects list.
     */
    public static final String TAG_FRAME_EFFECTS="FrameEffectS";
    //FrameEffect
    public List<FrameEffect> loadFrameEffectsList(boolean force) {
        StringBuilder sUrl=new StringBuilder(ConstService.SER_URL).append("loadFrameEffectsList.do?");
        String cacheFile=initCachePath(TAG_FRAME_EFFECTS, true);
        FrameEffectHandler handler=new FrameEffectHandler();
        // 48*3600*1000L is 172,800,000, which in milliseconds is 48 hours.
        if(invoke(sUrl, force, cacheFile, 48*3600*1000L, handler))
            return handler.getValues();
        return null;
    }

    public FrameAdornStyle[] loadFrameAdornStyles(String adornFileUrl, boolean force) {
        // The cache name includes a hash of the URL, so each adorn file URL gets its own cache;
        // 10*24*3600*1000L is ten days in milliseconds.
        String cacheFile=initCachePath("CoverStyle_"+Helper.getUrlHashFileName(adornFileUrl), false);
        FrameAdornStyleHandler handler=new FrameAdornStyleHandler();
        StringBuilder sbUri=new StringBuilder(adornFileUrl);
        // Adds '?' only when the URL has no query yet, so it ends like the other loader URLs.
        if(adornFileUrl.indexOf('?')==-1)
            sbUri.append('?');

        if(invoke(sbUri, force, cacheFile, 10*24*3600*1000L, handler))
            return handler.getValues();
        return null;
    }

    /**
      购买道具
      http://ip:port/EApp/itemOrder.do?item_id=107
     */
    public boolean buyItem(String itemId) {
        // The item id is URL-encoded; setCheckUrl is set as in buyVideo.
        StringBuilder sUrl=new StringBuilder(ConstService.SER_URL).append("itemOrder.do?")
                .append("item_id=").append(URLEncoder.encode(itemId));

        genericService=new GenericService();
        genericService.setCheckUrl();
        return genericService.invoke(sUrl.toString(), null, null);
    }

    public boolean buyVideo(String type, long blogId) {
        StringBuilder sUrl=new StringBuilder(ConstService.SER_URL).append("itemOrder.do?")
                .append("item_id=").append(URLEncoder.encode(type))
                .append("&blog_id=").append(blogId);

        genericService=new GenericService();
        genericService.setCheckUrl();
        return genericService.invoke(sUrl.toString(), null, null);
    }

    public boolean queryItemPrice(String type, String ex) {
        StringBuilder sUrl=new StringBuilder(ConstService.SER_URL).append("itemPrice.do?");
        // type is appended raw while ex is URL-encoded.
        sUrl.append("&type=").append(type).append("&id=").append(URLEncoder.encode(ex));

        genericService=new GenericService();
        return genericService.invoke(sUrl.toString(), null, null);
    }
    /**
     http://<ip>:<port>/EApp/myCard!myCard.do
     	 card_id：查看某一特定的卡的状态
     */
    public boolean queryCardOfMine(String card_id) {
        StringBuilder sUrl=new StringBuilder(ConstService.SER_URL).append("myCard!myCard.do?");
        sUrl.append("&card_id=").append(URLEncoder.encode(card_id));

        genericService=new GenericService();
        return genericService.invoke(sUrl.toString(), null, null);
    }
    /**
     http://<ip>:<port>/EApp/useCard.do
     */
    public boolean useCard(String card_id) {
        StringBuilder sUrl=new StringBuilder(ConstService.SER_URL).append("useCard.do?");
        sUrl.append("&card_id=").append(URLEncoder.encode(card_id));

        genericService=new GenericService();
        return genericService.invoke(sUrl.toString(), null, null);
    }

    /**
        * 使用置顶卡 必须参数：blog_id：blogid classification：频道的英文值
     */
    public boolean useTopCard(long blog_id, String classification) {
        StringBuilder sUrl=new StringBuilder(ConstService.SER_URL).append("useTopCard.do?");
        sUrl.append("&blog_id=").append(blog_id).append("&classification=").append(classification);

        genericService=new GenericService();
        return genericService.invoke(sUrl.toString(), null, null);
    }

    /**
        * 查询blogid在频道的置顶状态
     */
    public boolean queryTopStatus(long blog_id, String classification) {
        StringBuilder sUrl=new StringBuilder(ConstService.SER_URL).append("classificationTopStatus.do?");
        sUrl.append("&classification=").append(classification).append("&blog_id=").append(blog_id);

        genericService=new GenericService();
        return genericService.invoke(sUrl.toString(), null, null);
    }

    public int queryVBeanCountOfMine() {
        StringBuilder sUrl=new StringBuilder(ConstService.SER_URL).append("myVBean.do?");
        sUrl.append("cpId=").append(SkinDef.APP_CP);

        genericService=new GenericService();
        //<vbean>9</vbean>
        String xml,cnt;
        // Reads the count from the vbean element; 0 is returned when the request fails.
        if(genericService.invoke(sUrl.toString(), null, null)){
            xml=genericService.getXml();
            cnt=Helper.getXmlContent(xml, "vbean");
            return Integer.parseInt(cnt);
        }
        return 0;
    }

    /** 获取头像框徽章列表 */
    public List<Badge> loadBadgeList(boolean force, long uid) {
        StringBuilder sUrl=new StringBuilder(ConstService.SER_URL).append("badges!loadBadgeList.do?");
        sUrl.append("cpId=").append(SkinDef.APP_CP).append("&user_id=").append(uid);

        // Each user id gets its own cache file, kept for two hours.
        String cacheFile=initCachePath("BadgeList_"+uid, false);
        BadgeHandler tmpHandler=new BadgeHandler();
        if(invoke(sUrl, force, cacheFile, 2*3600*1000L, tmpHandler))
            return tmpHandler.getList();
        return null;
    }

    /**
     设置用户当前选择的徽章等级框
     http://<ip>:<port>/EApp/badges!setBadges.do?badge=2,3
     */
    public boolean setBadges(String[] items) {
        StringBuilder badge=new StringBuilder();
        // Joins the ids with commas and no trailing comma, e.g. {"2","3"} gives "2,3"; an empty
        // array sends an empty badge value.
        for(int i=0;i<items.length;i++) {
            if(i<items.length-1) {
                badge.append(items[i]).append(",");
            } else {
                badge.append(items[i]);
            }
        }
        StringBuilder sUrl=new StringBuilder(ConstService.SER_URL).append("badges!setBadges.do?");
        sUrl.append("badge=").append(badge.toString());
        sUrl.append("&cpId=").append(SkinDef.APP_CP);

        genericService=new GenericService();
        return genericService.invoke(sUrl.toString(), null, null);
    }

    /**
     删除用户徽章
     http://ip:port/EApp/badges!removeBadge.do?badge_id=2&cpId=xxx
     */
    public boolean delBadge(String badge) {
        StringBuilder sUrl=new StringBuilder(ConstService.SER_URL).append("badges!removeBadge.do?");
        // badge is appended without encoding.
        sUrl.append("badge_id=").append(badge).append("&cpId=").append(SkinDef.APP_CP);

        genericService=new GenericService();
        return genericService.invoke(sUrl.toString(), null, null);
    }

    /**
     获取任务列表
     http://ip:port/EApp/myTask.do
     */
    public List<VTask> loadTask(boolean bForce) {
        StringBuilder sUrl=new StringBuilder(ConstService.SER_URL).append("myTask.do?");
        sUrl.append("cpId=").append(SkinDef.APP_CP)
                .append("&client=").append(HttpUrl.encode(SkinDef.CLIENT_IDENTIFIER));

        // One shared cache file for the task list, kept for two hours.
        String cacheFile=initCachePath("TaskList_", true);
        VTaskHandler tmpHandler=new VTaskHandler();
        if(invoke(sUrl, bForce, cacheFile, 2*3600*1000L, tmpHandler))
            return tmpHandler.getValues();
        return null;
    }

    /**
　　传递参数：　　bid=&v=&shangUid=&shangOid=&token=&sgn=
     sgn=md5(shangUid&shangOid&token&bid&v)
     */
    public JSONObject awardVideo(long blogId, int beans, long toId) {
        // Fixed at -1 and used both in the query and in the signature.
        final int shangOid=-1;
        StringBuilder sUrl=new StringBuilder("http://mall.shop.example")
                .append("/app/zanSdk/prepare?");
        sUrl.append("bid=").append(blogId)
                .append("&v=").append(beans)
                .append("&shangUid=").append(toId)
                .append("&shangOid=").append(shangOid)
                .append("&token=").append(CacheService.getToken());
        // The signature string puts values in a different order from the query: toId, shangOid,
        // token, blogId, beans; e.g. toId 7, token T, blogId 5, beans 10 give "7&-1&T&5&10" before
        // MD5.
        StringBuilder sgn=new StringBuilder("")
                .append(toId).append("&").append(shangOid).append('&')
                .append(CacheService.getToken()).append('&')
                .append(blogId).append('&')
                .append(beans);
        sUrl.append("&sgn=").append(Helper.md5Str(sgn.toString()));

        genericService=new GenericService();
        if(genericService.invoke(sUrl.toString(), null, null)){
            String xml=genericService.getXml();
            try{
                // The reply is parsed as JSON; getString throws when appid is absent, which lands
                // in the catch that logs the raw reply, and any failure returns null.
                JSONObject jReader=new JSONObject(xml);
                String appId=jReader.getString("appid");

                if(appId!=null)
                    return jReader;
                Logger.w("no result_code in prepare awardVideo");
            }catch(Exception e){
                Logger.e("awardvideo ret xml="+xml);
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     http://ip:port/EApp/reward!update.do?notice=xxx&document=yyy
     */
    public boolean awardTxtEdit(String notice, String document) {
        StringBuilder sUrl=new StringBuilder(ConstService.SER_URL).append("reward!update.do?");
        // A null notice or document is not encoded and StringBuilder appends it as the text
        // "null".
        sUrl.append("notice=").append((notice!=null?HttpUrl.encode(notice):notice))
                .append("&document=").append((document!=null?HttpUrl.encode(document):document));

        genericService=new GenericService();
        return genericService.invoke(sUrl.toString(), null, null);
    }

    /**
     　　传递参数：　　string uid
     　　URL：　　　　http://IP:port/EApp/reward!get.do?uid=xxx
     */
    public RewardTip loaAwardTip(long uid, boolean bForce) {
        StringBuilder sUrl=new StringBuilder();
        sUrl.append(ConstService.SER_URL).append("reward!get.do?");
        sUrl.append("uid=").append(uid);
        // Tips are cached per user id for two hours and parsed by AwardTipHandler.
        String cacheFile=initCachePath("RewardTip_"+uid, false);
        AwardTipHandler handler=new AwardTipHandler();
        if(invoke(sUrl, bForce, cacheFile, 2*3600*1000L, handler))
            return handler.getAward();
        return null;
    }
}
