/*
 * Lists either the signed-in user's fans or the users they follow, chosen by an int extra that
 * startFans and startFollow put in the launch intent. onCreate sets up the list and adapter,
 * initTask reads the extra and builds the first loader, and onPostCreate runs it. Refresh taps
 * then start a new loader of the same kind. Each row offers follow and unfollow buttons that call
 * addFollow or cancelFollow. Their results are kept in followState, so a row that is bound again
 * still shows the changed state.
 */
package com.quatanix.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import com.quatanix.R;
import com.quatanix.rmi.UserService;
import com.quatanix.user.TaActivity;
import com.widget.LoaderAsyncTask;
import com.widget.RecyBaseAdapter;
import com.widget.Session;
import com.widget.User;
import com.widget.extend.DividerDecoration;
import com.widget.image.Gallery;
import com.widget.support.BaseActivity;

public class RelationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key whose value is FANS or FOLLOW.
     */
    private final static String TYPE_EXTRA = "m_type";
    private final static int FANS = 1;
    private final static int FOLLOW= 2;

    private RecyclerView recyclerView;
    /**
     * Shared by both loaders through taskAdapter; each row is a User.
     */
    private RecyBaseAdapter<User, FansAdapter.ItemHolder> fansAdapter;
    /**
     * Used only for the first load; refreshes create new tasks in onClick.
     */
    private LoaderAsyncTask loaderTask;
    /**
     * Set from the intent in initTask and read by onClick and by each row bind.
     */
    private int relationType;
    /**
     * Follow changes made on this screen, keyed by user id: true after a follow and false after an
     * unfollow. Ids that are absent fall back to the list's own data, and entries are never
     * removed.
     */
    private final Map<Long, Boolean> followState = new HashMap<Long, Boolean>();

    public static void startFollow(Context context) {
        Intent intent = new Intent(context, RelationActivity.class);
        intent.putExtra(TYPE_EXTRA, FOLLOW);
        context.startActivity(intent);
    }

    public static void startFans(Context context){
        Intent intent = new Intent(context, RelationActivity.class);
        intent.putExtra(TYPE_EXTRA, FANS);
        context.startActivity(intent);
    }

    /**
     * The button stays disabled during the request so repeated taps cannot send it twice, and it
     * is enabled again whatever the result. On success the pressed button is hidden and
     * otherButton, the opposite button, is shown.
     */
    private void cancelFollow(final long userId, final View view, final View otherButton) {
        new LoaderAsyncTask(this) {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                view.setEnabled(false);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                UserService service = new UserService();
                mService = service;
                // The service's boolean becomes the task result, and onPostExecute acts only on
                // true.
                return service.delFollow(userId);
            }

            @Override
            public void onPostExecute(Boolean result) {
                view.setEnabled(true);
                if(result) {
                    view.setVisibility(View.GONE);
                    otherButton.setVisibility(View.VISIBLE);
                    // A later bind of this row resets both buttons, so recording the change here
                    // is what keeps the add button showing.
                    followState.put(userId, false);
                    mToastStr = "成功取消关注";
                }
                // The base onPostExecute runs only after the buttons, followState and mToastStr
                // are updated.
                super.onPostExecute(result);
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh:
            case R.id.refresh_pull_foot:
            case R.id.refresh_pull_head:
                if(relationType == FOLLOW) {
                    new LoadFollowTask(this, v.getId()).execute();
                } else if(relationType == FANS){
                    new LoadFansTask(this, v.getId()).execute();
                }
                break;
        }
    }

    /**
     * Mirrors cancelFollow: it disables the pressed button during the request and enables it again
     * afterwards. On success it hides that button, shows otherButton and records true in
     * followState.
     */
    private void addFollow(final long userId, final View view, final View otherButton) {
        new LoaderAsyncTask(this) {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                view.setEnabled(false);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                UserService service = new UserService();
                mService = service;
                mListData = null;
                return service.addFollow(userId);
            }

            @Override
            public void onPostExecute(Boolean result) {
                view.setEnabled(true);
                if(result) {
                    view.setVisibility(View.GONE);
                    otherButton.setVisibility(View.VISIBLE);
                    followState.put(userId, true);
                    mToastStr = "成功关注";
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRecycleContentView();
        recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL
                , ActivityCompat.getDrawable(this, R.drawable.divider)));
        fansAdapter = new FansAdapter();
        recyclerView.setAdapter(fansAdapter);
        setActionBarBack();
        // initTask only builds the loader; it runs in onPostCreate, after onCreate has finished.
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
        // A missing extra defaults to FOLLOW, and any value other than FANS takes the follow
        // branch.
        relationType = intent.getIntExtra(TYPE_EXTRA, FOLLOW);
        if (relationType == FANS) {
            setTitle(getString(R.string.fans_title));
            loaderTask = new LoadFansTask(this, 0);
        } else {
            setTitle(getString(R.string.follow_title));
            loaderTask = new LoadFollowTask(this, 0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        loaderTask.execute();
    }

    class FansAdapter extends RecyBaseAdapter<User, FansAdapter.ItemHolder> {

        @Override
        public int getItemCount() {
            // The row count is the size of the loaded list.
            return lsData.size();
        }

        @Override
        public void onBindViewHolder(RelationActivity.FansAdapter.ItemHolder holder, int position) {
            holder.render(lsData.get(position));
        }

        @Override
        public RelationActivity.FansAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = getLayoutInflater().inflate(R.layout.follow_item, parent, false);
            return new ItemHolder(root);
        }

        class ItemHolder extends RecyclerView.ViewHolder {

            public ItemHolder(View itemView) {
                super(itemView);
            }

            /**
             * Called on every bind, so all views and listeners are set again for the given user.
             * Tapping the name or the avatar opens that user's page.
             */
            public void render(final User fans) {
                final View root = itemView;
                TextView userNameV = (TextView) root.findViewById(R.id.user_nick);
                userNameV.setText(fans.nick_name);
                OnClickListener l = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaActivity.goTa(RelationActivity.this, fans.id, fans.nick_name);
                    }
                };
                userNameV.setOnClickListener(l);

                ImageView av = (ImageView) root.findViewById(R.id.user_avatar);
                Gallery.get().drawView(av, fans);
                av.setOnClickListener(l);

                final View cancelF = root.findViewById(R.id.cancel_follow);
                final View addF = root.findViewById(R.id.add_follow);
                // Both buttons start hidden because holders are reused; for the FOLLOW and FANS
                // types exactly one is shown below.
                cancelF.setVisibility(View.GONE);
                addF.setVisibility(View.GONE);
                cancelF.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pressed button and its opposite are passed along so the task can
                        // swap them on success.
                        cancelFollow(fans.id, v, addF);
                    }
                });
                addF.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addFollow(fans.id, v, cancelF);
                    }
                });
                // Every followed user can be unfollowed. A fan shows add or cancel depending on
                // hasFollowed. A change made on this screen takes precedence over both.
                Boolean changed = followState.get(fans.id);
                if (relationType == FOLLOW) {
                    if (changed == null || changed) {
                        cancelF.setVisibility(View.VISIBLE);
                    } else {
                        addF.setVisibility(View.VISIBLE);
                    }
                } else if (relationType == FANS) {
                    // Example: a fan with hasFollowed true and no entry gives !true, which is
                    // false, so cancel shows. After an unfollow here the entry is false, !false is
                    // true, and add shows.
                    if (changed != null ? !changed : !fans.hasFollowed) {
                        addF.setVisibility(View.VISIBLE);
                    } else {
                        cancelF.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Loads one page of the session user's fans into mListData, with the page position and refresh
     * flag taken from the base task. A null list counts as failure.
     */
    class LoadFansTask extends LoaderAsyncTask{

        /**
         * User id read from the session when the task is built.
         */
        private long userId = Session.getUid();

        public LoadFansTask(Context context, int loadM) {
            super(context, loadM);
            taskAdapter = fansAdapter;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            UserService service = new UserService();
            mService = service;
            mListData = service.listFan(userId, getPageRowIndex(), isClickRefresh());
            return mListData != null;
        }
    }

    /**
     * Works like LoadFansTask but lists the users the session user follows.
     */
    class LoadFollowTask extends LoaderAsyncTask{

        private long userId = Session.getUid();

        public LoadFollowTask(Context context, int loadM) {
            super(context, loadM);
            taskAdapter = fansAdapter;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            UserService service = new UserService();
            mService = service;
            mListData = service.listFollow(userId, getPageRowIndex(), isClickRefresh());
            return mListData != null;
        }

    }
}
