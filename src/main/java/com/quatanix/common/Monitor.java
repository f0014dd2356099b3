/*
 * Broadcasts data-change events to listeners grouped by target type. Each type owns a singly
 * linked list of weak references, so a listener stays registered only while something else holds
 * it strongly. registListen prunes cleared entries and pushes new listeners onto the head, and
 * notifyEvent walks the list, skipping cleared ones.
 */
package com.quatanix.common;

import com.widget.Logger;

import java.lang.ref.WeakReference;

public class Monitor {
	public static final int ACTION_UPDATE = 0; 
	public static final int ACTION_DEL = 1; 
	public static final int ACTION_ADD = 2; 
	public static final int TARGET_DRAFT = 0; 
	public static final int TARGET_FODDERCAR = 1;
	public static final int TARGET_USER_INFO = 2;
	public static final int TARGET_OPUS = 3;
	public static final int TARGET_FAV = 4;
	
	public interface DataChangeListener {
		public void onDataChange(int type, int event, Object data);
	}
	
	public class WeakLinkReference<T> extends WeakReference<T> {
		private WeakLinkReference next;

		public WeakLinkReference(T object) {
			super(object);
		}
		
		public boolean hasNext() {
			return next != null;
		}
		
		public WeakLinkReference<T> next() {
			return next;
		}
		
		public void setNext(WeakLinkReference<T> next) {
			this.next = next;
		}
	}
	
	private static Monitor _Monitor;
	static final int COUNT_EVENT = 5;
	/**
	 * Indexed by the TARGET_ constants 0 to 4; any other type throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private WeakLinkReference<DataChangeListener> listeners[] = new WeakLinkReference[COUNT_EVENT];
	
	public static Monitor get() {
		if (_Monitor == null) {
			_Monitor = new Monitor();
		}
		return _Monitor;
	}
	
	/**
	 * Entries are compared by identity, so registering the same listener object twice for one type
	 * adds it once.
	 */
	public void registListen(int type, DataChangeListener lis) {
		//get index
		WeakLinkReference<DataChangeListener> list = listeners[type];
		if (list != null) {
			int count = 0;
			boolean exist = false;
			WeakLinkReference<DataChangeListener> loop = list;
			do {
				if (loop.get() == lis) {
					exist = true;
					break;
				}
				loop = loop.next();
				if (loop != null) ++count;
			} while (loop != null);
			// count leaves out the head, so the warning fires once the list holds more than four
			// entries.
			if (count > 3) {
				Logger.w("Monitor event lister link count exception....count=" + count);				
			}

			//clean null reference
			while (list != null && list.get() == null) { //clean head
				list = list.next;
			}
			if (list != null) { //clean nomral
				WeakLinkReference<DataChangeListener> n1 = list; //last non-null node
				WeakLinkReference<DataChangeListener> n2 = list.next; //loop node 
				while (n2 != null) {
					if (n2.get() == null) {
						n2 = n2.next;
						continue;
					}
					n1.setNext(n2);
					n1 = n2;
					n2 = n2.next;
				}
			}
			
			// New listeners go in front, so the most recently registered one is notified first.
			if (!exist) {
				WeakLinkReference<DataChangeListener> ref = new WeakLinkReference<>(lis);
				ref.setNext(list);
				listeners[type] = ref;
			}
		} else {
			listeners[type] = new WeakLinkReference<>(lis);
		}
	}
	
	/**
	 * event carries one of the ACTION_ values and data is passed through unchanged; a type with no
	 * listeners does nothing.
	 */
	public void notifyEvent(int type, int event, Object data) {
		WeakLinkReference<DataChangeListener> list = listeners[type];
		while (list != null) {
			if (list.get() != null) {
				list.get().onDataChange(type, event, data);
			}
			list = list.next;
		}
	}
}
