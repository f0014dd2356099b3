/*
 * Reads task elements into VTask objects for the list from getValues. A task start tag opens a
 * VTask when none is open, leaf end tags fill its fields, and the task end tag decides whether to
 * keep it.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.mall.VTask;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VTaskHandler extends DefaultHandler {
	List<VTask> mList = new ArrayList<VTask>();
	StringBuilder builder = new StringBuilder();
	VTask task;

	public List<VTask> getValues() {
		return mList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The null check means a task tag inside an open task does not replace it.
		if (task == null && localName.equals("task")) {
			task = new VTask();

		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (task != null) {
			if (localName.equals("task_id")) {
				// Numeric fields need integer text; empty text makes Integer.parseInt throw
				// NumberFormatException.
				task.id = Integer.parseInt(builder.toString());
			} else if (localName.equals("page_id")) {
				task.pageId = Integer.parseInt(builder.toString());
			} else if (localName.equals("param_id")) {
				task.paramId = builder.toString();
			} else if (localName.equals("icon")) {
				task.iconUrl = builder.toString();
			} else if (localName.equals("title")) {
				task.title = builder.toString();
			} else if (localName.equals("desc")) {
				task.des = builder.toString();
			} else if (localName.equals("vbean")) {
				task.vbean = Integer.parseInt(builder.toString());
			} else if (localName.equals("exp")) {
				task.exp = Integer.parseInt(builder.toString());
			} else if (localName.equals("finish")) {
				// Only 1 and 0 change isFinish; any other number leaves it as it was.
				int finishNo = Integer.parseInt(builder.toString());
				if(finishNo == 1){
					task.isFinish = true;
				}else if(finishNo == 0){
					task.isFinish = false;
				}
			}  else if (localName.equals("process")) {task.processGuide = builder.toString();
			} else if (localName.equals("type")) {
				task.type = builder.toString();
			} else if (localName.equals("task")) {
				// App store tasks are parsed but never added to the list.
				if(task.pageId != VTask.SKIP_PAGE_APP_STORE){
					mList.add(task);
				}
				// The task is cleared whether kept or not, so the next task tag can open a new
				// one.
				task = null;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

}
