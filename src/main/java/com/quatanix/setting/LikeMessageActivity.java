/*
 * Shows a paged list of like messages and lets the user open the liker's page or the liked work.
 * onCreate wires a RecyclerView to MessageAdapter and starts a LoadTask, and onClick starts
 * another LoadTask for the refresh and pull ids. Each task hands the adapter to its base class
 * through taskAdapter and fetches one page from UserService. ItemHolder renders each LikeMsg.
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
import com.quatanix.model.LikeMsg;
import com.quatanix.model.Us;
import com.quatanix.rmi.UserService;
import com.quatanix.user.TaActivity;
import com.widget.LoaderAsyncTask;
import com.widget.RecyBaseAdapter;
import com.widget.extend.DividerDecoration;
import com.widget.image.Gallery;
import com.widget.support.BaseActivity;
import com.widget.util.Helper;

public class LikeMessageActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private RecyBaseAdapter<LikeMsg, MessageAdapter.ItemHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarBack();
        setTitle(getString(R.string.like_title));
        // Unlike the comment list, this passes its own layout, activity_like_message.
        setRecycleContentView(R.layout.activity_like_message);

        recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL, ActivityCompat.getDrawable(this, R.drawable.divider)));
        // Must be created before the first LoadTask, since LoadTask's constructor copies the
        // adapter into taskAdapter.
        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);

        new LoadTask(this, R.id.refresh).execute();
    }

    public static void start(Activity from) {
        Intent intent = new Intent(from, LikeMessageActivity.class);
        from.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh_pull_head:
            case R.id.refresh:
            case R.id.refresh_pull_foot:
                // Each refresh source starts a new task tagged with the clicked view's id.
                new LoadTask(this, v.getId()).execute();
                break;
        }
    }

    /**
     * A null result fails the task; an empty page still succeeds but skips marking anything read.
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
            mListData = userService.listLikeMessage(getPageRowIndex(), isClickRefresh());
            if (mListData != null && !mListData.isEmpty()) // the newest first: marks them read on the server
                userService.updateReadLikeMsg(((LikeMsg) mListData.get(0)).like_id);
            return mListData != null;
        }
    }


    /**
     * Rows inflate message_item and read their LikeMsg from the base class's lsData.
     */
    class MessageAdapter extends RecyBaseAdapter<LikeMsg, MessageAdapter.ItemHolder> {
        public int getItemCount() {
            return lsData.size();
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.render(lsData.get(position));
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.message_item, parent, false);
            return new ItemHolder(v);
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            public ItemHolder(View itemView) {
                super(itemView);
            }

            /**
             * Rebinding resets every listener, so a recycled row never keeps the previous like's
             * callbacks. Unlike the comment row, there is no reply action here.
             */
            public void render(final LikeMsg msg) {
                View v = itemView;
                // Used by both the avatar and the nickname.
                View.OnClickListener goTaListener = new View.OnClickListener() { // 转到TA
                    @Override
                    public void onClick(View v) {
                        TaActivity.goTa(LikeMessageActivity.this, msg.like_user_id, msg.like_user_nickname);
                    }
                };
                TextView nicknameText = (TextView) v.findViewById(R.id.nickname);
                TextView timeText = (TextView) v.findViewById(R.id.like_time);
                ImageView profile = (ImageView) v.findViewById(R.id.profile);
                profile.setOnClickListener(goTaListener);
                ImageView capter = (ImageView) v.findViewById(R.id.capter);
                capter.setOnClickListener(new View.OnClickListener() { // 转到作品详情
                    @Override
                    public void onClick(View v) {
                        // Only the work id comes from the message; the first argument is null.
                        Intent intent = IntentFactory.goOpusDetail(null, msg.creation_id);
                        startActivity(intent);
                    }
                });

                nicknameText.setText(msg.like_user_nickname);
                nicknameText.setOnClickListener(goTaListener);
                timeText.setText(Helper.getTimeDes(msg.like_time));

                // The avatar is drawn through a Us carrying only the avatar URL, the same way as
                // in the comment list.
                Us us = new Us();
                us.avatar_url = msg.like_user_avatar;
                Gallery.get().drawView(profile, us);          // 画头像
                Gallery.get().drawView(capter, msg.creation_img_url);  // 画作品
            }
        }
    }
}
