/*
 * Describes a film with id, title, poster image, area type, duration, show time, director and
 * detail, and serves its poster image for loading, keyed by "film" plus id.
 */
package com.quatanix.model;

import com.quatanix.R;
import com.widget.image.Loadable;

/** 影片 */
public class Film implements Loadable {
    public int id;
    public String title;
    public String img_url;
    public String area_type;
    public int duration;
    public String show_time;
    public String director;
    public String detail;
    
    public String getLogoKey() {
        return "film" + id;
    }
    
    public String getImgUri() {
        return img_url;
    }
    
    public int getImgDefaultRes() {
        return R.drawable.profile_default;
    }
}
