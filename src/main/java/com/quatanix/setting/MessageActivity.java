/*
 * Shows a message center with three unread-count badges for likes, comments and notices, all read
 * from the MessageTask singleton's current MessageStat. The badges refresh in onResume and again
 * whenever the message-stat broadcast arrives. The receiver for that broadcast is registered in
 * onCreate and unregistered in onDestroy, so those two calls must stay paired. Tapping an entry
 * opens its list screen and then asks MessageTask to reset that category's count.
 */
package com.quatanix.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.model.MessageStat;
import com.quatanix.user.MessageTask;
import com.widget.support.BaseActivity;

/**
 * 消息中心
 */
public class MessageActivity extends BaseActivity {
    /**
     * The last letter of each badge name matches the count it shows: l for liked_count, c for
     * commented_count and s for notice_count.
     */
    private TextView numBagl, numBagc, numBags;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        setActionBarBack();
        setTitle(getString(R.string.title_activity_message));

        numBagl = (TextView) findViewById(R.id.msg_bag_l);
        numBagc = (TextView) findViewById(R.id.msg_bag_c);
        numBags = (TextView) findViewById(R.id.msg_bag_s);

        // The receiver re-reads the singleton's stat instead of reading intent extras, so the
        // broadcast only signals that something changed.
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
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        MessageStat stat = MessageTask.getInstance().getMessageStat();
        updateMessage(stat);
    }

    /**
     * Each badge is shown only for a positive count, and a null stat hides all three. Example:
     * liked 3, commented 0 and notice 12 shows "3" and "12" and hides the comment badge.
     */
    private void updateMessage(MessageStat stat) {
        if (stat != null) {
            if (stat.commented_count > 0) {
                numBagc.setText("" + stat.commented_count);
                numBagc.setVisibility(View.VISIBLE);
            } else {
                numBagc.setVisibility(View.GONE);
            }

            if (stat.liked_count > 0) {
                numBagl.setText("" + stat.liked_count);
                numBagl.setVisibility(View.VISIBLE);
            } else {
                numBagl.setVisibility(View.GONE);
            }

            if (stat.notice_count > 0) {
                numBags.setText("" + stat.notice_count);
                numBags.setVisibility(View.VISIBLE);
            } else {
                numBags.setVisibility(View.GONE);
            }
        } else {
            numBagl.setVisibility(View.GONE);
            numBagc.setVisibility(View.GONE);
            numBags.setVisibility(View.GONE);
        }

    }

    /**
     * The target screen is started before its count is reset. Any other view id falls through the
     * switch and does nothing.
     */
    public void doPress(View v) {
        switch (v.getId()) {
            case R.id.m_like_btn:
                LikeMessageActivity.start(this);
                MessageTask.getInstance().resetLike();
                break;
            case R.id.m_comment_btn:
                CommentMessageActivity.start(this);
                MessageTask.getInstance().resetComment();
                break;
            case R.id.m_sys_btn:
                SysMessageActivity.start(this);
                MessageTask.getInstance().resetSys();
                break;
        }
    }

}
