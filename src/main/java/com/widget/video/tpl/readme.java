/*
 * Declares an empty class with no fields or methods.
 */
package com.widget.video.tpl;

public class readme {
	
}
