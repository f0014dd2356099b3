/*
 * Builds template endpoint URLs on one host and hands each one to the inherited invoke. Along with
 * the URL it passes the page number, the cache flag, a cache tag and the element type. Only
 * listTemlates varies its tag by input, and aboutVideos adds the template id to both its URL and
 * its tag.
 */
package com.quatanix.rmi;

import com.quatanix.model.Template;
import com.quatanix.model.VOpus;
import com.widget.http.HttpUrl;
import com.widget.service.AbstractService;
import com.widget.service.GenericService;

import java.util.List;

/**
 * description:模板服务
 */

public class TemplateService extends AbstractService {
    /**
     * 搜索模板
     * @param pageno			当前分页
     * @param useCache 			是否优先加载缓存数据
     * @param word				搜索关键词
     */
    public List<Template> searchTemlates(int pageno, boolean useCache, String word){
        StringBuilder url = new StringBuilder("http://media-host.example:8080/");
        url.append("template").append("/").append("search").append("?");
        // The search word is URL-encoded before it is added to the query.
        url.append("word=").append(HttpUrl.encode(word));
        return invoke(url,pageno,useCache,"search",Template.class);
    }

    /**
     * 查询模板列表
     * @param pageno 			当前分页
     * @param useCache 			是否优先加载缓存数据
     * @param tags				标签,可为null
     */
    public List<Template> listTemlates(int pageno, boolean useCache,String tags){
        StringBuilder url = new StringBuilder("http://media-host.example:8080/");
        url.append("template").append("/").append("list").append("?");

        // With tags, their hashCode is added to the tag, so each tag string gets its own cache
        // entry. For example, tags "a" gives "template_list97". With null tags, no parameter is
        // added and the plain tag is used.
        String cacheTag = "template_list";
        if(tags!=null) {
            url.append("tags=");
            url.append(HttpUrl.encode(tags));
            cacheTag+=tags.hashCode();
        }

        return invoke(url,pageno,useCache,cacheTag,Template.class);
    }

    /**
     *  查询模板相关视频列表
     * @param id 			模板id
     * @param pageno 			当前分页
     * @param useCache 			是否优先加载缓存数据
     */
    public List<VOpus> aboutVideos( long id, int pageno, boolean useCache){
        StringBuilder url = new StringBuilder("http://media-host.example:8080/");
        url.append("template").append("/").append("creations").append("?");
        url.append("id=").append(id);
        // The cache tag includes the id, so id 42 gives "template_video42". This overload also
        // receives 300000 as an extra argument.
        return invoke(url,pageno,useCache,"template_video"+id,300*1000L,VOpus.class);
    }

    /**
     * 查询推荐模板列表
     * @param pageno 			当前分页
     * @param useCache 			是否优先加载缓存数据
     */
    public List<Template> listRecomTemlates(int pageno, boolean useCache){
        StringBuilder url = new StringBuilder("http://media-host.example:8080/");
        url.append("template").append("/").append("recommends").append("?");
        return invoke(url,pageno,useCache,"template_recoms",Template.class);
    }

    /**
     * Names AppGenericService as the generic service behind these template requests.
     */
    @Override
    protected GenericService generateGenericService() {
        return new AppGenericService();
    }
}
