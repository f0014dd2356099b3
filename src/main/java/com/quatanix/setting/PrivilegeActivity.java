/*
 * Privacy settings screen. goBlack opens the block list, and canCheck keeps at most one option
 * group marked by toggling the visibility of that group's second child.
 */
package com.quatanix.setting;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quatanix.R;
import com.quatanix.mine.BlackActivity;
import com.widget.support.BaseActivity;

/**
 * 权限设置
 */
public class PrivilegeActivity extends BaseActivity {
    private ViewGroup checkedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.setting_pri));
        setActionBarBack();
        setContentView(R.layout.activity_privilege);
    }

    public void goBlack(View view) {
        BlackActivity.startBlack(this);
    }

    /**
     * The previous mark is hidden first, and then the tapped group is marked unless it was already
     * the checked one. Tapping the checked group again clears the selection. Every group passed in
     * must be a ViewGroup with at least two children.
     */
    public void canCheck(View view) {
        if (checkedView != null) {
            checkedView.getChildAt(1).setVisibility(View.GONE);
        }
        if (checkedView == null || checkedView.getId() != view.getId()) {
            checkedView = (ViewGroup) view;
            checkedView.getChildAt(1).setVisibility(View.VISIBLE);
        } else {
            checkedView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
