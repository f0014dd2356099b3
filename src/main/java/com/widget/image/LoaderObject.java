/*
 * Mutable record of one image request, passed from Gallery's queue through a loader thread to the
 * drawing batch.
 */
package com.widget.image;

import android.graphics.drawable.Drawable;
import android.view.View;

public class LoaderObject implements Cloneable {
    public String key;
    public String path;
    public View view;
    public Object origin;
    public int imageUseType;
    public int defaultRes;
    public String url;
    public Drawable drawable;
    public boolean exist;
    public LoaderObject() {
    }
    /**
     * URL request; Gallery.addLoadthing fills in path and view.
     */
    public LoaderObject(int imageLoadType, String url, String key) {
        imageUseType = imageLoadType;
        this.url = url;
        this.key = key;
    }

    /**
     * Request served by o.getBitmap(), with no URL.
     */
    public LoaderObject(Getable o, String key) {
        imageUseType = Gallery.IMAGE_TYPE_GET_ABLE;
        origin = o;
        this.key = key;
    }

    /**
     * Shallow copy: view and drawable are shared, and null is returned if cloning fails.
     */
    @Override
    public Object clone() {
        LoaderObject object = null;
        try {
            object = (LoaderObject) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * True when o's key equals this key; a null o gives false.
     */
    public boolean isSampe(LoaderObject o) {
        if (o == null)
            return false;
        return o.key.equals(key);
    }
}
