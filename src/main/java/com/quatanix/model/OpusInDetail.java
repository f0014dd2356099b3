/*
 * Extends VOpus with visibility, like state, an optional template and sub sections.
 */
package com.quatanix.model;

import java.util.List;

public class OpusInDetail extends VOpus{

	public static final int PERMISSION_ALL = 1;
	public static final int PERMISSION_ME = 0;
	
	public int permission_mode = PERMISSION_ALL;
	public boolean has_like;
	public Template template;
	public List<Fodder> sub_sections;
	
	/**
	 * True only for PERMISSION_ALL; any other mode, such as PERMISSION_ME, counts as not public.
	 */
	public boolean isPublicVisi(){
		return permission_mode == PERMISSION_ALL;
	}
	public boolean hasTemplate(){
		return template != null;
	}
}
