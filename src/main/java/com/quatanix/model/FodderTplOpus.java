/*
 * Fodder built from a local video file, optionally seeded with a template's tags, title, id and
 * video_url. As a Getable, its key is the file's hash and its bitmap is a thumbnail of the video.
 */
package com.quatanix.model;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.widget.Logger;
import com.widget.ViewHelper;
import com.widget.image.Getable;
import com.widget.util.Helper;

import java.io.File;

public class FodderTplOpus extends Fodder implements Getable {
	
	public String videoPath;
	public String tags;
	public int idTpl;
	
	public FodderTplOpus(){
		
	}
	public FodderTplOpus(Template tpl, String videoPath){
		
		if(tpl != null){
			tags = tpl.tags;
			film_title = tpl.title;
			idTpl = tpl.id;
			video_url = tpl.video_url;
		}
		this.videoPath = videoPath;
		MediaMetadataRetriever mcr = new MediaMetadataRetriever();
		try {
			mcr.setDataSource(videoPath);
			// Duration comes back in milliseconds and also becomes video_end; a missing or
			// unreadable value is logged and leaves both unchanged.
			video_duration = Integer.parseInt(mcr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			video_end = video_duration;
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	@Override
	public String getLogoKey() {
		return Helper.getFileHashKey(new File(videoPath));
	}

	@Override
	public String getVideoPath() {
		return videoPath;
	}

	@Override
	public Bitmap getBitmap() {
		return ViewHelper.getVideoThumb(videoPath);
	}
}
