/*
 * Image target describing its URL, cache key and placeholder resource.
 */
package com.widget.image;

public interface Loadable {
    String getImgUri();

    String getLogoKey();

    int getImgDefaultRes();
}
