/*
 * Holds the current user's unread like, comment and system-notice counts and sends a broadcast
 * with no extras whenever they change; receivers then read getMessageStat.
 * refreshWhenSessionChange compares the logged-in uid with statUid, clears the counts on logout
 * and fetches new ones in the background. The reset methods zero one count locally.
 */
package com.quatanix.user;

import android.content.Intent;

import com.quatanix.model.MessageStat;
import com.quatanix.rmi.UserService;
import com.widget.LibApp;
import com.widget.Session;
import com.widget.clientservice.AsyncExecutor;

/**
 * 未读消息数：向服务端取未读的赞、评论、系统消息数，变化时广播 com.bravatro.weibo.MESSAGE_STAT
 */
public class MessageTask {
    public static final String ACTION_MESSAGE_STAT = "com.bravatro.weibo.MESSAGE_STAT";
    private static MessageTask _instance;
    /**
     * Replaced by the background fetch and set to null on logout, so callers must handle null.
     */
    private volatile MessageStat stat;
    /** 当前统计所属的用户，-1 为未登录 */
    private volatile long statUid = -1;

    private MessageTask() {
    }

    /**
     * Lazy singleton; the lock keeps two threads from creating separate instances.
     */
    public static synchronized MessageTask getInstance() {
        if (_instance == null)
            _instance = new MessageTask();
        return _instance;
    }

    public MessageStat getMessageStat() {
        return stat;
    }

    /**
     * 登录用户变化（或 force）时重新取未读数；未登录时清空
     */
    public void refreshWhenSessionChange(boolean force) {
        final long uid = Session.logined() ? Session.getUid() : -1;
        // Unless forced, nothing happens while the same user, or the same logged-out state, is
        // still in place.
        if (!force && uid == statUid)
            return;
        statUid = uid;
        // A logout clears the counts and broadcasts right away, with no server call.
        if (uid == -1) {
            stat = null;
            notifyStat();
            return;
        }
        // statUid is updated before the fetch starts, so a repeat call for the same uid during the
        // fetch returns early.
        AsyncExecutor.get().submit(new Runnable() {
            @Override
            public void run() {
                MessageStat s = new UserService().unread();
                // A result is dropped if the user changed meanwhile; for example, a fetch for uid
                // 5 that finishes after a logout sees statUid -1 and is ignored. A null result
                // keeps the earlier counts.
                if (s != null && uid == statUid) {
                    stat = s;
                    notifyStat();
                }
            }
        });
    }

    /**
     * These resets change only the local copy and broadcast; they are no-ops while stat is null.
     */
    public void resetLike() {
        if (stat != null) {
            stat.liked_count = 0;
            notifyStat();
        }
    }

    public void resetComment() {
        if (stat != null) {
            stat.commented_count = 0;
            notifyStat();
        }
    }

    public void resetSys() {
        if (stat != null) {
            stat.notice_count = 0;
            notifyStat();
        }
    }

    private void notifyStat() {
        // The intent carries no data, so receivers must call getMessageStat for the counts.
        LibApp.APP_CONTEXT.sendBroadcast(new Intent(ACTION_MESSAGE_STAT));
    }
}
