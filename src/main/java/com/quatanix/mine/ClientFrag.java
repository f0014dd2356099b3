/*
 * Fragment for the "mine" page shown to a logged-out user. The login button, the sign-up button
 * and the user head all open LoginActivity through onClick. Two tab views, video and like,
 * highlight through selectTab, which keeps the current tab in selectedTabView. The video tab is
 * selected as the view is built.
 */
package com.quatanix.mine;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.user.LoginActivity;
import com.widget.support.BaseActivity;

public class ClientFrag extends Fragment implements View.OnClickListener {

    private ViewGroup selectedTabView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.client_frag, container, false);
        view.findViewById(R.id.login_btn).setOnClickListener(this);
        view.findViewById(R.id.signup_btn).setOnClickListener(this);
        view.findViewById(R.id.user_head).setOnClickListener(this);
        ViewGroup videoTab = (ViewGroup) view.findViewById(R.id.video_tab);
        // Selecting the video tab here, before any click, gives selectTab a previous tab to dim on
        // the first tap.
        selectTab(videoTab);
        videoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(v);
            }
        });
        view.findViewById(R.id.like_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(v);
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        System.out.println("=========start");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Assumes the host is a BaseActivity; any other host fails the cast.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.setTitle(getString(R.string.mine_title));
        activity.setActionBarIconR(R.drawable.icon_setting);
    }

    /**
     * Each tab must be a ViewGroup with a TextView at child 0 and an indicator at child 1. Tapping
     * the current tab returns early; otherwise the old tab is greyed, its indicator hidden, and
     * the new one turned white with its indicator shown.
     */
    private void selectTab(View view) {
        if (selectedTabView != null && selectedTabView == view) return;
        if (selectedTabView != null) {
            ((TextView) selectedTabView.getChildAt(0)).setTextColor(Color.parseColor("#9a9a9a"));
            selectedTabView.getChildAt(1).setVisibility(View.INVISIBLE);
        }

        ViewGroup tabView = (ViewGroup) view;
        ((TextView) tabView.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
        tabView.getChildAt(1).setVisibility(View.VISIBLE);
        selectedTabView = tabView;
    }


    @Override
    public void onClick(View view) {
        Intent toIntent;
        // Every id, including the default branch, leads to LoginActivity.
        switch (view.getId()) {
            case R.id.login_btn:
                toIntent = new Intent(getActivity(), LoginActivity.class);
                break;
            default:
                toIntent = new Intent(getActivity(), LoginActivity.class);
        }
        startActivity(toIntent);
    }
}
