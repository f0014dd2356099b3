/*
 * Plain holder of five public view references, an icon, three texts and an action image, assigned
 * and read by callers.
 */
package com.bravatro.weibo.ViewPatten;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder5 {
		public ImageView icon;
        public TextView title;
        public TextView des;
        public ImageView btnAction;
        public TextView status;
}
