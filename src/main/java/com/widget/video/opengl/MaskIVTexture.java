/*
 * Declares an empty class with no fields or methods.
 */
package com.widget.video.opengl;

public class MaskIVTexture {
}
