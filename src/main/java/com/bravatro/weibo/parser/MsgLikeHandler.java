/*
 * Parses like actions from SAX callbacks into MsgLike objects, each holding a video and an array
 * of users. Tags are routed by what is open: inside user_list they fill the current Base, inside
 * blog they fill the VBlogTiny plus the action's count and time, and otherwise the action end tag
 * appends the record to the list returned by getValue.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.MsgLike;
import com.bravatro.weibo.model.VBlogTiny;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

	public class MsgLikeHandler extends DefaultHandler {
		StringBuilder builder = new StringBuilder();
		List<MsgLike> mList = new ArrayList<MsgLike>();
		MsgLike action;
		VBlogTiny video;
		List<Base> lsUsers;
		Base user;
		
		public List<MsgLike> getValue(){
			return mList;
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			builder.append(ch, start, length);
		}
		 
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			if(action==null){
				if(localName.equals("action"))
					action = new MsgLike();
			}
			else if(action.video==null && video==null && localName.equals("blog")){
				video = new VBlogTiny();
			}else if(lsUsers!=null && user==null && localName.equals("user")){
				user = new Base();
			}else 
			if(lsUsers==null && localName.equals("user_list")){
				lsUsers = new LinkedList<Base>();
			}
			builder.setLength(0);
		}

		
		public void endElement(String uri, String localName, String name)
				throws SAXException {	
			if(action==null)
				return;
			if(action.type==0 &&  localName.equals("msg_type")){
				action.type = Integer.parseInt(builder.toString());
			}else if(lsUsers!=null){
				if(user!=null){
					if(user.uid==0 && localName.equals("id")){
						user.uid = Long.parseLong(builder.toString());
					}else if(user.profile==null && localName.equals("image")){
						user.profile = builder.toString();
					}else if(localName.equals("user")){
						lsUsers.add(user);
						user = null;
					}
				}else if(localName.equals("user_list")){
					// The linked list is turned into an array and dropped, so a later user_list in
					// the same action starts a new one.
					Base[] users = new Base[lsUsers.size()];
					lsUsers.toArray(users);
					lsUsers = null;
					action.users = users;
				}
			}else if(video!=null){
				if(video.vId==0 && localName.equals("videoblog_id")){
					video.vId = Long.parseLong(builder.toString());
				}else if(video.vProfile==null && localName.equals("splash")){
					video.vProfile = builder.toString();
				}else if(action.count==0 && localName.equals("count")){
					action.count = Integer.parseInt(builder.toString());
				}else if(action.timeAt==0 &&  localName.equals("action_time")){
					action.timeAt = Long.parseLong(builder.toString());
				}else if(localName.equals("blog")){
					action.video = video;
					video = null;
				}
			}else if(localName.equals("action")){
				// An action with no user_list gets an empty array rather than null.
				if(action.users==null)
					action.users = new Base[0];
				mList.add(action);
				action = null;
			}
		}
	
}
