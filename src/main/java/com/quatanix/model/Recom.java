/*
 * Holds a recommendation that is either an opus or a topic, chosen by recommend_type. gotOpus and
 * gotTopic copy the shared fields into a VOpus or a Topic, and the Loadable methods switch on the
 * same type.
 */
package com.quatanix.model;

import com.quatanix.R;
import com.widget.User;
import com.widget.image.Loadable;

public class Recom implements Loadable{

	public static int TYPE_OPUS = 1;
	public static int TYPE_TOPIC = 2;
	
	public String detail;
	public int id;
	public String img_url;
	public String title;
	public String video_url;
	public User user;
	public int play_count;
	public int recommend_type = TYPE_OPUS;
	
	// topic fields
	public String name;
	public String words;
	public String thumbnail;
	
	/**
	 * like_count is not carried over and stays 0.
	 */
	public VOpus gotOpus(){
		VOpus ts = new VOpus();
		ts.id = id;
		ts.video_url = video_url;
		ts.title = title;
		ts.user = user;
		ts.img_url = img_url;
		ts.play_count = play_count;		
		ts.detail = detail;
		return ts;
	}
	public Topic gotTopic(){
		Topic tp = new Topic();
		tp.id = id;
		tp.name = name;
		tp.detail = detail;
		tp.thumbnail = thumbnail;
		tp.words = words;
		return tp;
	}
	/**
	 * Any type other than TYPE_OPUS counts as a topic. The keys match VOpus and Topic, e.g. a
	 * topic with id 7 gives "topic7" either way.
	 */
	public String getLogoKey() {
		if(recommend_type == TYPE_OPUS )
			return "Opus"+id;
		else
			return "topic"+id;
	}
	public String getImgUri() {
		return recommend_type == TYPE_OPUS ?  img_url : thumbnail;
	}
	public int getImgDefaultRes() {
		return R.drawable.profile_default;
	}
}
