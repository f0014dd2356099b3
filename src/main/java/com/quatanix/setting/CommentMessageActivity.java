/*
 * Shows a paged list of comment messages and lets the user open the commenter's page, open the
 * commented work, or reply to the comment. onCreate wires the RecyclerView to MessageAdapter and
 * starts a LoadTask, and onClick starts another LoadTask for the refresh, pull-head and pull-foot
 * ids. Each LoadTask hands the adapter to its base class through taskAdapter and fetches one page
 * from UserService. ItemHolder renders each CommentMsg.
 */
package com.quatanix.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.common.IntentFactory;
import com.quatanix.model.Comment;
import com.quatanix.model.CommentMsg;
import com.quatanix.model.Us;
import com.quatanix.rmi.UserService;
import com.quatanix.user.TaActivity;
import com.widget.LoaderAsyncTask;
import com.widget.RecyBaseAdapter;
import com.widget.extend.DividerDecoration;
import com.widget.image.Gallery;
import com.widget.support.BaseActivity;
import com.widget.util.Helper;

public class CommentMessageActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private RecyBaseAdapter<CommentMsg, MessageAdapter.ItemHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarBack();
        setTitle(getString(R.string.comment_title));
        setRecycleContentView();

        recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL, ActivityCompat.getDrawable(this, R.drawable.divider)));
        // The adapter has to exist before the first LoadTask, whose constructor copies it into
        // taskAdapter.
        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);

        new LoadTask(this, R.id.refresh).execute();
    }

    public static void start(Activity from) {
        Intent intent = new Intent(from, CommentMessageActivity.class);
        from.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh_pull_head:
            case R.id.refresh:
            case R.id.refresh_pull_foot:
                // The clicked view's id goes to the task's constructor, so each refresh source
                // starts its own task.
                new LoadTask(this, v.getId()).execute();
                break;
        }
    }

    /**
     * Declared as an inner class so it can read the activity's adapter field. A null list from the
     * service makes the task return false, while an empty list still counts as success but skips
     * the read update.
     */
    class LoadTask extends LoaderAsyncTask {
        public LoadTask(Context context, int viewId) {
            super(context, viewId);
            taskAdapter = adapter;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            UserService userService = new UserService();
            mService = userService;
            mListData = userService.listCommentMessage(getPageRowIndex(), isClickRefresh());
            if (mListData != null && !mListData.isEmpty()) // the newest first: marks them read on the server
                userService.updateReadCommentMsg(((CommentMsg) mListData.get(0)).comment_id);
            return mListData != null;
        }
    }


    /**
     * Reads items from the base class's lsData, and onCreateViewHolder inflates
     * comment_message_item for every row.
     */
    class MessageAdapter extends RecyBaseAdapter<CommentMsg, MessageAdapter.ItemHolder> {
        public int getItemCount() {
            return lsData.size();
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.render(lsData.get(position));
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.comment_message_item, parent, false);
            return new ItemHolder(v);
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            public ItemHolder(View itemView) {
                super(itemView);
            }

            /**
             * Listeners are set again on every bind, because a recycled holder would otherwise
             * keep the previous message's callbacks.
             */
            public void render(final CommentMsg msg) {
                View v = itemView;
                // Shared by the avatar and the nickname so both open the same user page.
                View.OnClickListener goTaListener = new View.OnClickListener() { // 转到TA
                    @Override
                    public void onClick(View v) {
                        TaActivity.goTa(CommentMessageActivity.this, msg.comment_user_id, msg.comment_user_nickname);
                    }
                };
                v.findViewById(R.id.reply).setOnClickListener(new View.OnClickListener() { // 回复评论
                    @Override
                    public void onClick(View v) {
                        replyComment(msg);
                    }
                });

                TextView nicknameText = (TextView) v.findViewById(R.id.nickname);
                TextView commentText = (TextView) v.findViewById(R.id.comment_content);
                TextView timeText = (TextView) v.findViewById(R.id.comment_time);
                ImageView profile = (ImageView) v.findViewById(R.id.profile);
                profile.setOnClickListener(goTaListener);
                ImageView capter = (ImageView) v.findViewById(R.id.capter);
                capter.setOnClickListener(new View.OnClickListener() { // 转到作品详情
                    @Override
                    public void onClick(View v) {
                        // The first argument to goOpusDetail is passed as null; only the work id
                        // comes from the message.
                        Intent intent = IntentFactory.goOpusDetail(null, msg.creation_id);
                        startActivity(intent);
                    }
                });

                nicknameText.setText(msg.comment_user_nickname);
                nicknameText.setOnClickListener(goTaListener);
                commentText.setText(msg.comment_content);
                timeText.setText(Helper.getTimeDes(msg.comment_time));

                // The avatar is drawn from a Us holding just the avatar URL.
                Us us = new Us();
                us.avatar_url = msg.comment_user_avatar;
                Gallery.get().drawView(profile, us);          // 画头像
                Gallery.get().drawView(capter, msg.creation_img_url);  // 画作品
            }
        }
    }

    /**
     * 回复评论
     */
    private void replyComment(CommentMsg msg) {
        // Rebuilds a Comment, with its author as a Us, from the message's comment fields, so the
        // reply screen receives the comment being answered together with the work id.
        Comment comment = new Comment();
        comment.content = msg.comment_content;
        comment.create_time = msg.comment_time;
        comment.id = msg.comment_id;
        Us us = new Us();
        us.avatar_url = msg.comment_user_avatar;
        us.nick_name = msg.comment_user_nickname;
        us.id = msg.comment_user_id;
        comment.user = us;

        Intent intent = IntentFactory.goOpusCommentReply(null, msg.creation_id, comment);
        startActivity(intent);
    }
}
