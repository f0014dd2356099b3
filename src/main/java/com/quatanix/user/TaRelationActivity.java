/*
 * Shows a paged list of the users who follow a given user, or of the users that user follows, and
 * lets the viewer follow or unfollow each listed user. The static start methods put the target
 * user's id and nickname plus a list type into the Intent. onCreate builds the RecyclerView and
 * FansAdapter, then initTask reads the extras and picks LoadFansTask or LoadFollowTask, which
 * onPostCreate runs. Refresh clicks start a fresh task of the same type. Follow buttons in each
 * row call addFollow or cancelFollow, which update the row's User so that a rebind shows the
 * matching button.
 */
package com.quatanix.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.model.UserInfo;
import com.quatanix.rmi.UserService;
import com.widget.LoaderAsyncTask;
import com.widget.RecyBaseAdapter;
import com.widget.User;
import com.widget.extend.DividerDecoration;
import com.widget.image.Gallery;
import com.widget.support.BaseActivity;

public class TaRelationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key for the list type, FANS (1) or FOLLOW (2); initTask falls back to FOLLOW when the
     * extra is absent.
     */
    private static final String TYPE_EXTRA = "m_type";
    private static final int FANS = 1;
    private static final int FOLLOW = 2;
    /**
     * Set once in initTask; onClick reads it to decide which loader a refresh click restarts.
     */
    private int relationType;
    private RecyclerView recyclerView;
    /**
     * One adapter serves both list types; each load task's constructor assigns it to taskAdapter,
     * so it must already exist when a task is created.
     */
    private RecyBaseAdapter<User, FansAdapter.ItemHolder> fansAdapter;
    private long userId;
    private String nickname;
    private LoaderAsyncTask loaderTask;

    /**
     * Writes the two extras that getData reads back under the same keys, "userId" and "nickname".
     */
    private static void popData(Intent intent, UserInfo userInfo) {
        intent.putExtra("userId", userInfo.id);
        intent.putExtra("nickname", userInfo.nick_name);
    }

    private void getData(Intent in) {
        // -1 is the missing-id sentinel; for example, an Intent built without popData yields -1
        // here and the check below calls finish().
        userId = in.getLongExtra("userId", -1);
        nickname = in.getStringExtra("nickname");
        if (userId == -1 || nickname == null) {
            finish();
        }
    }

    public static void startFollow(Context context, UserInfo userInfo) {
        Intent intent = new Intent(context, TaRelationActivity.class);
        intent.putExtra(TYPE_EXTRA, FOLLOW);
        popData(intent, userInfo);
        context.startActivity(intent);
    }

    public static void startFans(Context context, UserInfo userInfo) {
        Intent intent = new Intent(context, TaRelationActivity.class);
        intent.putExtra(TYPE_EXTRA, FANS);
        popData(intent, userInfo);
        context.startActivity(intent);
    }

    /**
     * The button is disabled while the request runs so repeated taps cannot send duplicate
     * requests. On success it hides itself and reveals otherButton, which is the opposite follow
     * button of the same row.
     */
    private void cancelFollow(final long id, final View view, final View otherButton) {
        // The tag is the row's User, set in ItemHolder.render; flipping hasFollowed on it keeps
        // the list data in step with the server.
        final User user = (User) view.getTag();
        new LoaderAsyncTask(this) {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                view.setEnabled(false);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                mService = new UserService();
                return ((UserService) mService).delFollow(id);
            }

            @Override
            public void onPostExecute(Boolean success) {
                view.setEnabled(true);
                if (success) {
                    view.setVisibility(View.GONE);
                    otherButton.setVisibility(View.VISIBLE);
                    // Changing the model, not only the views, matters because recycled holders
                    // re-render from hasFollowed.
                    user.hasFollowed = false;
                    mToastStr = "成功取消关注";
                }
                super.onPostExecute(success);
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // All three refresh ids share one branch, and the clicked id is passed as the task mode;
        // the first load in initTask uses mode 0 instead.
        switch (v.getId()) {
            case R.id.refresh:
            case R.id.refresh_pull_foot:
            case R.id.refresh_pull_head:
                if (relationType == FOLLOW) {
                    new LoadFollowTask(this, v.getId()).execute();
                } else if (relationType == FANS) {
                    new LoadFansTask(this, v.getId()).execute();
                }
                break;
        }
    }

    /**
     * Mirrors cancelFollow: it disables the clicked button during the request, and on success it
     * hides it, shows the opposite button and sets hasFollowed to true.
     */
    private void addFollow(final long id, final View view, final View otherButton) {
        final User user = (User) view.getTag();
        new LoaderAsyncTask(this) {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                view.setEnabled(false);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                mService = new UserService();
                mListData = null;
                return ((UserService) mService).addFollow(id);
            }

            @Override
            public void onPostExecute(Boolean success) {
                view.setEnabled(true);
                if (success) {
                    view.setVisibility(View.GONE);
                    otherButton.setVisibility(View.VISIBLE);
                    user.hasFollowed = true;
                    mToastStr = "成功关注";
                }
                super.onPostExecute(success);
            }
        }.execute();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRecycleContentView();
        recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL,
                ActivityCompat.getDrawable(this, R.drawable.divider)));
        // Created before initTask runs, because the LoadFansTask and LoadFollowTask constructors
        // copy fansAdapter into taskAdapter.
        fansAdapter = new FansAdapter();
        recyclerView.setAdapter(fansAdapter);

        setActionBarBack();

        initTask();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initTask() {
        Intent intent = getIntent();
        // A missing extra gives FOLLOW (2), so the follow list is shown and the title uses the
        // follow suffix.
        int type = intent.getIntExtra(TYPE_EXTRA, FOLLOW);
        getData(intent);
        relationType = type;
        if (relationType == FANS) {
            setTitle(nickname + "的粉丝");
            loaderTask = new LoadFansTask(this, 0);
        } else {
            setTitle(nickname + "的关注");
            loaderTask = new LoadFollowTask(this, 0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The task built in initTask is only executed here, after onCreate has finished wiring the
        // RecyclerView and adapter.
        loaderTask.execute();
    }

    /**
     * Loads one page of the target user's fans; getPageRowIndex and isClickRefresh come from
     * LoaderAsyncTask, and a null list reports failure.
     */
    class LoadFansTask extends LoaderAsyncTask {

        public LoadFansTask(Context context, int mode) {
            super(context, mode);
            taskAdapter = fansAdapter;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            mService = new UserService();
            mListData = ((UserService) mService).listFan(userId, getPageRowIndex(),
                    isClickRefresh());
            return mListData != null;
        }
    }

    /**
     * Same as LoadFansTask but asks listFollow for the users the target user follows.
     */
    class LoadFollowTask extends LoaderAsyncTask {

        public LoadFollowTask(Context context, int mode) {
            super(context, mode);
            taskAdapter = fansAdapter;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            mService = new UserService();
            mListData = ((UserService) mService).listFollow(userId, getPageRowIndex(),
                    isClickRefresh());
            return mListData != null;
        }
    }


    /**
     * Renders the User entries in lsData from RecyBaseAdapter, for both list types, with the
     * follow_item layout.
     */
    class FansAdapter extends RecyBaseAdapter<User, FansAdapter.ItemHolder> {
        @Override
        public int getItemCount() {
            return lsData.size();
        }

        @Override
        public void onBindViewHolder(ItemHolder vh, int i) {
            vh.render(lsData.get(i));
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.follow_item, parent, false);
            return new ItemHolder(itemView);
        }

        class ItemHolder extends RecyclerView.ViewHolder {

            public ItemHolder(View itemView) {
                super(itemView);
            }

            /**
             * Every bind rewires all listeners and visibility from the given User, so nothing from
             * a previously bound row carries over.
             */
            public void render(final User fans) {
                View view = this.itemView;
                TextView nickTv = (TextView) view.findViewById(R.id.user_nick);
                nickTv.setText(fans.nick_name);

                // One listener is shared by the nickname and the avatar, and either opens
                // TaActivity for the tapped user.
                View.OnClickListener lsn = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaActivity.goTa(TaRelationActivity.this, fans.id, fans.nick_name);
                    }
                };
                nickTv.setOnClickListener(lsn);

                ImageView avatar = (ImageView) view.findViewById(R.id.user_avatar);
                Gallery.get().drawView(avatar, fans);
                avatar.setOnClickListener(lsn);

                final View cancelFollow = view.findViewById(R.id.cancel_follow);
                final View addFollow = view.findViewById(R.id.add_follow);
                // Both buttons are hidden first because a recycled row may still show the last
                // user's button, and then exactly one is shown below.
                cancelFollow.setVisibility(View.GONE);
                addFollow.setVisibility(View.GONE);
                // The tags let cancelFollow and addFollow reach this User through the clicked
                // view.
                cancelFollow.setTag(fans);
                addFollow.setTag(fans);

                cancelFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing addFollow as otherButton lets a successful unfollow reveal the
                        // follow button of this same row, and the addFollow listener below does
                        // the reverse.
                        cancelFollow(fans.id, v, addFollow);
                    }
                });

                addFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addFollow(fans.id, v, cancelFollow);
                    }
                });

                // For example, hasFollowed false shows only add_follow, and true shows only
                // cancel_follow.
                if (!fans.hasFollowed) {
                    addFollow.setVisibility(View.VISIBLE);
                } else {
                    cancelFollow.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
