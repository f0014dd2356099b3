/*
 * Settings hub that shows the file-cache size, two SwitchView preferences backed by Prefers, and a
 * badge with the total unread message count, and sends taps to sub-screens. The badge updates in
 * onResume and on each message-stat broadcast. The receiver is registered in onCreate and
 * unregistered in onDestroy. Cache clearing runs in AsyncCleanCache and reads the size again
 * afterward. Logout ends the session and starts the main and login screens before finishing.
 */
package com.quatanix.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanix.R;
import com.quatanix.common.IntentFactory;
import com.quatanix.mine.BlackActivity;
import com.quatanix.model.MessageStat;
import com.quatanix.user.MessageTask;
import com.quatanix.view.SwitchView;
import com.widget.LoaderAsyncTask;
import com.widget.Prefers;
import com.widget.Session;
import com.widget.support.BaseActivity;
import com.widget.util.Helper;

/**
 * 设置
 */
public class SettingsActivity extends BaseActivity {
    private TextView numBag;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setActionBarBack();
        setTitle(getString(R.string.action_settings));

        refreshCacheSize();
        init();

        numBag = (TextView) findViewById(R.id.msg_bag);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MessageStat stat = MessageTask.getInstance().getMessageStat();
                updateMessage(stat);
            }
        };
        registerReceiver(receiver, new IntentFilter("com.bravatro.weibo.MESSAGE_STAT"));
    }

    @Override
    public void onResume() {
        super.onResume();
        MessageStat stat = MessageTask.getInstance().getMessageStat();
        updateMessage(stat);
    }

    /**
     * The badge is shown only when totalSum is positive. A null stat or a sum of 0 falls through
     * to hiding it; for example, a sum of 5 shows "5".
     */
    private void updateMessage(MessageStat stat) {
        if (stat != null) {
            int sum = stat.totalSum();
            if (sum > 0) {
                numBag.setText("" + sum);
                numBag.setVisibility(View.VISIBLE);
                return;
            }
        }
        numBag.setVisibility(View.GONE);
    }

    /**
     * Both switches default to on, because a missing preference returns 1 and 1 means opened.
     */
    private void init() {
        SwitchView autoPlay = (SwitchView) findViewById(R.id.m_auto_play);
        autoPlay.setOpened(Prefers.getPrefers().getValue(Prefers.IND_AUTO_PLAY_INWIFI, 1) == 1);

        SwitchView luSave = (SwitchView) findViewById(R.id.m_save);
        luSave.setOpened(Prefers.getPrefers().getValue(Prefers.IND_AUTO_CACHE_INPLAY, 1) == 1);
    }

    public void doPress(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.m_cls_btn:
                new AsyncCleanCache(this).execute();
                break;
            case R.id.m_mpwd_btn:
                // Only a logged-in user without a bound phone is sent to phone binding. Everyone
                // else, including logged-out users, goes straight to ResetPasswordActivity.
                if (!Session.get().isMobileBind() && Session.logined()) {
                    startActivity(IntentFactory.goPhoneBind());
                    Toast.makeText(this, "手机绑定后可修改密码", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(this, ResetPasswordActivity.class));
                }
                break;
            case R.id.m_bind_btn:
                AccountBindActivity.startAccountBind(this);
                break;
            case R.id.m_prv_btn:
                BlackActivity.startBlack(this);
                break;
            case R.id.m_msg_btn:
                startActivity(new Intent(this, MessageActivity.class));
                break;
            case R.id.m_about_btn:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.m_head_btn:
                startActivity(new Intent(this, VideoHeaderActivity.class));
                break;
            case R.id.m_auto_play:
                // The switch state is read from the clicked view and saved as 1 or 0, the same
                // encoding that init() reads back.
                Prefers.getPrefers().setValue(Prefers.IND_AUTO_PLAY_INWIFI, ((SwitchView) v).isOpened() ? 1 : 0);
                break;
            case R.id.m_save:
                Prefers.getPrefers().setValue(Prefers.IND_AUTO_CACHE_INPLAY, ((SwitchView) v).isOpened() ? 1 : 0);
                break;
            case R.id.m_logout_btn:
                // After the session logout, the goMainActivityClear intent is started first and
                // the login intent second, and then this screen finishes.
                Session.get().logout();
                startActivity(IntentFactory.goMainActivityClear());
                startActivity(IntentFactory.goLogin());
                finish();
                break;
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

    private class AsyncCleanCache extends LoaderAsyncTask {
        public AsyncCleanCache(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // doInBackground always returns true and sets the success toast text whatever
            // checkCacheExpire does.
            Session.get().checkCacheExpire(1L);
            mToastStr = "已成功清除缓存！";
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // The size is read again after the base post-execute, once cleaning has finished.
            refreshCacheSize();
        }
    }

    /**
     * Formats Session's file-cache size with Helper.getSize. It is called from onCreate before
     * init and again after each cache clean.
     */
    private void refreshCacheSize() {
        TextView sumView = (TextView) findViewById(R.id.cache_size);
        sumView.setText(Helper.getSize(Session.get().getFileCacheSize()));
    }

    public static void start(Activity act) {
        Intent intent = new Intent(act, SettingsActivity.class);
        act.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

}
