/*
 * Drives the video publish flow against the publish server. setup sends an XML payload describing
 * the local file and returns a new PublishObject with post_id, upload URL and start index. trace
 * reads the resume index, post sends one segment through PublishUploader, and finish, pause or
 * cancel close out the post_id. publish then creates the blog entry and publishCover picks a cover
 * from an image id returned by uploadVideoProfile. Each request method except post replaces the
 * inherited genericService, so callers read that call's response or errors from it afterwards.
 */
package com.bravatro.weibo.service;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.common.MediaHelper;
import com.bravatro.weibo.http.HttpUrl;
import com.bravatro.weibo.http.PublishUploader;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.video.RecordProfile;

import java.io.File;
import java.io.InputStream;

public class PublishService extends AbstractService {
	/**
	 * Holds the uploader of the latest post call so stopPublishUploading can close it; each post
	 * replaces it.
	 */
	PublishUploader publishUploader;
	
	/**
	 * Returns a fresh PublishObject and leaves po unchanged; null when the request fails, there is
	 * no response, or post_id or post_uri is missing.
	 */
	public PublishObject setup(PublishObject po) {
        StringBuilder sUrl = new StringBuilder(ServerConst.PUBLISH_URL).append("VideoSetupService?");
        String url = sUrl.toString();
        
        StringBuilder sParam = new StringBuilder();
            //设置客户端标识，和参数
        sParam.append(ConstService.XML_HEADER).append("\n").append("<payloads>")
        .append("<client><![CDATA[").append(SkinDef.CLIENT_IDENTIFIER).append("]]></client>")
        .append("<profile>").append(RecordProfile.getRecordProfile(0).toString()).append("</profile>");
        
        //设置上传模式
        if(po.mStorePath.indexOf(SkinDef.APP_NAME)!=-1){
        	// Files whose store path contains APP_NAME send mode 0 for FILE_TYPE_EXIST and 1
        	// otherwise; any other path sends mode 3.
        	sParam.append("<upload_mode>").append(po.mFileType==PublishObject.FILE_TYPE_EXIST?0:1).append("</upload_mode>");
        }else{
        	sParam.append("<upload_mode>").append(3).append("</upload_mode>");
        }
        
        //设置文件名和用户名
        sParam.append("<file><![CDATA[")
        .append(Helper.getUrlTitle(po.mStorePath,true))
        .append("]]>").append("</file>")
        .append("<user_id>").append(CacheService.getUid()).append("</user_id>")
        .append("<channel>mix</channel>");
        //设置md5值
        long start=System.currentTimeMillis();
        // Hashes the whole file before sending, which can be slow on large videos, so runs over
        // 2000 ms are logged as a warning.
        String md5 = Helper.md5File(po.mStorePath);
        if(System.currentTimeMillis()-start>2000){
        	Logger.w("video md5 time="+(System.currentTimeMillis()-start));
        }
        // The vdata element is only added when this id is non-null and non-empty.
        String vPublishedId=new MediaHelper().getVdataPostId(po.mStorePath);
        sParam.append("<md5>").append(md5).append("</md5>")
        //设置文件大小
        .append("<size>").append(new File(po.mStorePath).length()).append("</size>");
         //获取视频时长
        int len=0;
        // Prefers the duration already on the attached ModelVideo and only reads the file when
        // none is attached; a length of 0 or less omits the length element.
        ModelVideo vi=po.mLocalVideo;
        if(vi!=null){
        	len=vi.duration;
        }else{
        	len=AppHelper.getDuration(po.mStorePath);
        }
        if(len>0){
        	sParam.append("<length>").append(len).append("</length>");
        }
        if(vPublishedId!=null&&vPublishedId.length()>0){
        	sParam.append("<vdata>").append(vPublishedId).append("</vdata>");
        }
        sParam.append("</payloads>");
        
        // setCheckUrl is called on this service before invoking, as in the VMallService purchase
        // calls, but not in the other requests here.
        genericService=new GenericService();
        genericService.setCheckUrl();
        if(genericService.invoke(url, sParam.toString(), null)){
        	String xml = genericService.getXml();
        	if(xml!=null){
	        	PublishObject newPo = new PublishObject();
	            newPo.mPostId = Helper.getXmlContent(xml, "post_id");
	            newPo.mPostUrl = Helper.getXmlContent(xml, "post_uri");
	            // A missing startindex leaves newPo.mIndex at its default rather than failing
	            // setup.
	            String index = Helper.getXmlContent(xml, "startindex");
	            if (index != null)
	                newPo.mIndex= Helper.parseInteger(index);
	        	
	            // Both the post id and the upload URL are required, because later trace, post and
	            // finish calls need them.
	            if(newPo.mPostId!=null && newPo.mPostUrl!=null)
	        	    return newPo;
        	}
        }
        return null; 
	}
	
	/**
	 * 发布封面图
	 * @param header	封面图数据
	 * @param postId	发布时的视频ID
	 * @return 图片ID，失败返回null
	 */
	public String uploadVideoProfile(byte[] header, String postId) {
		if(header==null || postId==null)
			return null;
		
        StringBuilder sUrl = new StringBuilder(ServerConst.PORTRAIT_URL).append("CoverUploadM?")
        		.append("&post_id=").append(HttpUrl.encode(postId));
        String url = sUrl.toString();
        
        genericService=new GenericService();
        // The image bytes go as the third argument with no parameter string; the result is null if
        // the response lacks image_id.
        if(genericService.invoke(url, null, header)){
        	return Helper.getXmlContent(genericService.getXml(), "image_id");
        }
        return null;
	}
	
	/**
	 * 发起分段传输
	 * @param postUrl	上传地址
	 * @param postId	发布时的视频ID
	 * @param from_index	起始位置
	 * @param len	长度
	 * @param in	数据流
	 * @param withCRC	是否启用CRC32校验
	 * @return 已上传完的文件的进度，-1 失败
	 */
	public int post(String postUrl, String postId, int from_index, int len, InputStream in, boolean withCRC) {
		// Clears errDes and drops the previous genericService so error state read after this call
		// belongs to this segment, which is sent through PublishUploader instead.
		errDes = null;
		genericService = null;
		StringBuilder sUrl=new StringBuilder();
        sUrl.append(postUrl);
        // Chooses the separator from the existing URL: "up" becomes "up?post_id=...", while
        // "up?a=1" becomes "up?a=1&post_id=...".
        if(postUrl.indexOf("?")==-1){
        	sUrl.append("?");
        } else {
        	sUrl.append("&");
        }
        sUrl.append("post_id=").append(postId).append("&channel=mix");
        
        publishUploader=new PublishUploader();
        if(withCRC)
        	publishUploader.setEnableCRC32();
        // Sends len bytes of the stream starting at from_index; a null response leaves the result
        // at -1.
        String xml=publishUploader.upload(in, sUrl.toString(), len, from_index);
        int newIndex = -1;
        if(xml!=null){
            String index = Helper.getXmlContent(xml, "startindex");

        	// A numeric startindex becomes the new progress; otherwise the server's description is
        	// kept in errDes and -1 is returned, and any negative result logs the request and raw
        	// response.
        	if(index!=null&&Helper.isInteger(index)){
        		newIndex=Integer.parseInt(index);
        	}else{
        		errDes=Helper.getXmlContent(xml, ConstService.ELE_RET_DES);
        	}
        	if(newIndex<0){
        		Logger.e("post url ="+postUrl+",id="+postId+",index="+from_index);
        		Logger.e(xml);
        	}
        }
        return newIndex;    
	}
	/**
	 * Closes only the uploader created by the most recent post; it does nothing before the first
	 * post.
	 */
	public void stopPublishUploading() {
		if(publishUploader!=null) {
			publishUploader.close();
		}
	}
	
	/**
	 * 获取已传送的文件长度，断点续传
	 * @param postId	必须,要传的文件,PublishService.setup(...)
	 * @return	-1 失败
	 */
	public int trace(String postId) {
        // Returns the server's startindex for resuming the upload, or -1 when the request fails or
        // the value is not an integer.
        StringBuilder sUrl=new StringBuilder();
        sUrl.append(ServerConst.PUBLISH_URL)
        .append("VideoTraceService?")
        .append("post_id=").append(postId)		//查询要上传的文件的进度
        .append("&channel=mix");
        
        genericService = new GenericService();
        if(genericService.invoke(sUrl.toString(), null, null)){
        	String xml = genericService.getXml();
            String index=Helper.getXmlContent(xml, "startindex");

        	if(index!=null&&Helper.isInteger(index)){
        		return Integer.parseInt(index);
        	}
        }
        return -1;
	}
	
	/**
	 * @param postId	发布时的视频ID
	 * @return boolean 是否完成
	 */
	public boolean pause(String postId) {
		// Success here only means the request completed; the response body is not inspected.
		StringBuilder sUrl=new StringBuilder();
        sUrl.append(ServerConst.PUBLISH_URL)
        .append("VideoPauseService?")
        .append("post_id=").append(postId);
        
        genericService=new GenericService();
        return genericService.invoke(sUrl.toString(), null, null);
	}
	
	
	/**
	 * @param postId	发布时的视频ID
	 * @return boolean 是否完成
	 */
	public boolean cancel(String postId) {
		// Like pause, the result is just whether the request succeeded.
		Logger.w("cancel tranfer postid="+postId);
		StringBuilder sUrl=new StringBuilder();
        sUrl.append(ServerConst.PUBLISH_URL)
        .append("VideoCancelService?")
        .append("post_id=").append(postId);
        
        genericService=new GenericService();
        return genericService.invoke(sUrl.toString(), null, null);
	}
	
	
	
	/**
	 * 完成文件的上传
	 * @param po		必须的公共参数，此次有用post_id
	 * @param inMd5		随请求发送的数据
	 * @return
	 */
	public boolean finish(PublishObject po, byte[] inMd5) {
		StringBuilder sUrl=new StringBuilder();
        sUrl.append(ServerConst.PUBLISH_URL)
        .append("VideoFinishService?")
        .append("post_id=").append(po.mPostId)
		.append("&mxlen=").append(po.mDurMax/1000+60);		//视频的最大时长（秒）加60
        
        genericService = new GenericService();
        // The inMd5 bytes are sent as the request body.
        return genericService.invoke(sUrl.toString(), null, inMd5);
	}
	
	
	/**
	 * 视频发布
	 * 必须的参数：
	 * clientType 		String 	客户端类型
	 * visibility 	int 	可见性
	 * des 			String	描述
	 * post_id 		String 	发布时的视频ID
	 * cpId			String	SkinDef.APP_CP
	 * 可选的参数：（空均不传）
	 * toUserIds		String	visibility为3时的接收用户
	 * account_id 		String 	发布时同步的帐号Id
	 * position 		String 	发布时的视频的LBS信息
	 * link_id			long	关联ID
	 * @param postId	VideoSetupService or VideoTraceService 返回的post_id
	 * @param video	video.des 视频的描述，成功后写入blogID
	 * @param po	po.visibility 可见性
	 * @return
	 */
	public boolean publish(String postId, ModelVideo video, PublishObject po) {
		if(postId==null) return false;
		
		StringBuilder sUrl=new StringBuilder();
		// The endpoint URL is captured before the builder is cleared and reused for the parameter
		// string passed separately to invoke.
		sUrl.append(ConstService.SER_URL).append("oVideoAction!videoPublish.do?");
        String url=sUrl.toString();
        
        //必须的参数
        sUrl.setLength(0);
        sUrl.append("visibility=").append(po.visibility);
        //描述
        String des= video.des==null?"...":HttpUrl.encode(video.des);
        sUrl.append("&des=").append(des);
        sUrl.append("&post_id=").append(HttpUrl.encode(postId));	//关键
        sUrl.append("&cpId=").append(SkinDef.APP_CP);
        // toUserIds is only sent for VISIBILITY_SPECIAL with a non-empty recipient list.
        if(po.visibility==VBlog.VISIBILITY_SPECIAL && !Helper.isNullEmpty(po.toUids))
			sUrl.append("&toUserIds=").append(po.toUids);
        //可选的参数
        if(!Helper.isNullEmpty(po.syncAccs)){
            sUrl.append("&account_id=").append(po.syncAccs);
        }
		
		if(!Helper.isNullEmpty(po.lbsInfo)) {
			sUrl.append("&position=").append(po.lbsInfo);
		}

		if(video.linkId>0){
			sUrl.append("&link_id=").append(video.linkId);
		}
        
        
        sUrl.append("&clientType=").append(HttpUrl.encode(SkinDef.CLIENT_IDENTIFIER));
        
		boolean result = false;
        genericService=new GenericService();
        // Success depends only on invoke; blogID is set from whatever Helper.parseLong returns for
        // blog_id.
        if(genericService.invoke(url, sUrl.toString())){
        	String xml = genericService.getXml();
            String blogId=Helper.getXmlContent(xml, "blog_id");
            video.blogID = Helper.parseLong(blogId);
            result = true;
        }
        return result;
	}
	
	
	 /**
	 * 发布h5页面
	 * 必须的参数：
	 * out_url 	URLEncode	String	h5页面地址
	 * 可选的参数：
	 * des 				String	描述
	 * cpId		String	SkinDef.APP_CP
	 * logo_url 	URLEncode	String	封面或徽标
	 * @return
	 */
	public boolean publish(String logoUrl, String h5Url, String h5Des) {
		// Publishes a page link instead of an uploaded video, so it always uses VISIBILITY_ALL and
		// post_id 0.
		if(h5Url==null) return false;
		
		StringBuilder sUrl=new StringBuilder();
		sUrl.append(ConstService.SER_URL).append("oVideoAction!videoPublish.do?");
        String url=sUrl.toString();
        
        //必须的参数
        sUrl.setLength(0);
        sUrl.append("visibility=").append(VBlog.VISIBILITY_ALL);
        // A null logo URL is sent as an empty logo_url parameter.
        sUrl.append("&out_url=").append(HttpUrl.encode(h5Url))
        .append("&logo_url=").append((logoUrl!=null?HttpUrl.encode(logoUrl):""));
        //描述
        String txt= h5Des==null?"...":HttpUrl.encode(h5Des);
        sUrl.append("&des=").append(txt);
        sUrl.append("&post_id=").append(0);	
        sUrl.append("&cpId=").append(SkinDef.APP_CP);

        
        
        sUrl.append("&clientType=").append(HttpUrl.encode(SkinDef.CLIENT_IDENTIFIER));
        
        genericService=new GenericService();
		return genericService.invoke(url, sUrl.toString());
	}
	
	/**
	 * 发布封面选择图
	 * @param blogId	视频的blog_id
	 * @param imgId	选定的封面图
	 */
	public boolean publishCover(long blogId, String imgId) {
        // imgId is appended without encoding as cover_index.
        StringBuilder sUrl=new StringBuilder();
        sUrl.append(ConstService.SER_URL).append("oVideoAction!splashPublish.do?")
        .append("blog_id=").append(blogId)
        .append("&cover_index=").append(imgId);
        
        genericService=new GenericService();
        return genericService.invoke(sUrl.toString(), null, null);
	}
}
