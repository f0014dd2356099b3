/*
 * Hosts the "mine" page and decides at creation which fragment to place in mine_home: MineFrag for
 * a logged-in session, otherwise ClientFrag. The right action-bar icon and text open settings when
 * logged in, or login when not.
 */
package com.quatanix.mine;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quatanix.R;
import com.quatanix.setting.SettingsActivity;
import com.quatanix.user.LoginActivity;
import com.widget.Session;
import com.widget.support.BaseActivity;

/**
 * 我的 Activity
 */
public class MineActivity extends BaseActivity implements View.OnClickListener {

    public static void start(Context context) {
        context.startActivity(new Intent(context, MineActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOverlayBar(0, 0);
        setContentView(R.layout.activity_mine);
        setActionBarBack();
        setActionBarIconR(R.drawable.icon_setting);
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        Fragment currentFrag;
        if (Session.logined()) {
            currentFrag = new MineFrag();
        } else {
            currentFrag = new ClientFrag();
        }
        // The fragment is added only on a fresh start; on recreation the fragment manager restores
        // what was there before.
        if (savedInstanceState == null) {
            trans.add(R.id.mine_home, currentFrag);
            trans.commit();
        }
        trans.show(currentFrag);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_bar_iconR:
            case R.id.action_bar_txtR:
                // This case falls through to default, which only breaks.
                if (Session.logined()) SettingsActivity.start(this);
                else LoginActivity.start(this);
            default:
                break;
        }
    }
}
