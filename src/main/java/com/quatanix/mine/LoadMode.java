package com.quatanix.mine;

import android.support.annotation.IntDef;

import com.quatanix.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 列表加载方式：0 首次加载，或由刷新控件的 id 发起
 */
@IntDef({0, R.id.refresh, R.id.refresh_pull_head, R.id.refresh_pull_foot})
@Retention(RetentionPolicy.SOURCE)
public @interface LoadMode {
}
