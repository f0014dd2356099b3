/*
 * Shows the session user's blacklist in a RecyclerView and lets the user remove entries from it.
 * LoadUserTask pulls a page from UserService.listBlack in the background and hands the shared
 * userAdapter to the base loader task. A long press on a row stores that row in selected and
 * slides the bottom panel up. The panel's remove button then runs removeBlack, which calls
 * delBlack and drops the row only on success. The cancel button toggles the panel through
 * slideToggle, which relies on isOpen to choose the direction.
 */
package com.quatanix.mine;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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

public class BlackActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private RecyBaseAdapter<User, UserAdapter.ItemHolder> userAdapter;
    /**
     * Position and user of the last long-pressed row; it is assigned only by a row's long press
     * and read by the panel's remove button.
     */
    private Pair<Integer, User> selected;
    public static void startBlack(Context context) {
        context.startActivity(new Intent(context, BlackActivity.class));
    }

    /**
     * A null user returns before any task is created; otherwise delBlack runs off the main thread
     * with the user's id, and its Boolean reaches onPostExecute.
     */
    private void removeBlack(final User user) {
        if (user == null) return;
        new LoaderAsyncTask(BlackActivity.this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                mService = new UserService();
                return ((UserService) mService).delBlack(user.id);
            }

            @Override
            public void onPostExecute(Boolean success) {
                // Removes the row of this task's user before super runs, only when delBlack
                // succeeded.
                if (Boolean.TRUE.equals(success)) userAdapter.removeItem(user);
                super.onPostExecute(success);
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        // The pull head, pull foot and refresh views share one path, and the clicked view's id is
        // passed as the load mode.
        switch (view.getId()) {
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
            case R.id.refresh:
                new LoadUserTask(this, view.getId()).execute();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRecycleContentView(R.layout.activity_black);
        // The recycler comes from the base class, so it can only be fetched after
        // setRecycleContentView has set the layout.
        recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this,
                LinearLayoutManager.VERTICAL, ActivityCompat.getDrawable(this, R.drawable.divider)));
        // The adapter must exist before any LoadUserTask is built, because the task's constructor
        // copies userAdapter into taskAdapter.
        userAdapter = new UserAdapter();
        recyclerView.setAdapter(userAdapter);

        setActionBarBack();
        setTitle(getString(R.string.title_activity_black));

        // target must be assigned before slideInUp, slideInDown or slideToggle run, since all of
        // them dereference it.
        target = findViewById(R.id.bottom_pan);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slideToggle();
            }
        });
        target.findViewById(R.id.add_black_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // nothing to remove until an item has been selected
                if (selected != null) removeBlack(selected.second);
            }
        });
        // The first load starts with mode 0 rather than a view id.
        new LoadUserTask(this, 0).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tracks whether the panel was last slid up; it changes the moment an animation starts, not
     * when it ends.
     */
    private boolean isOpen = false;
    private View target;
    /**
     * Length in milliseconds of both panel animations.
     */
    private long DURATION = 500;

    /**
     * Starts the panel one gap below its resting place and animates it to 0; the gap is the
     * parent's height minus the panel's top, e.g. a parent 1000 high with the panel's top at 800
     * starts at translationY 200.
     */
    public void slideInUp() {
        target.setVisibility(View.VISIBLE);
        int translate = ((ViewGroup) target.getParent()).getHeight() - target.getTop();
        AnimatorSet set = new AnimatorSet();
        set.setDuration(DURATION);
        set.playTogether(ObjectAnimator.ofFloat(target, "translationY", translate, 0));
        set.start();
        isOpen = true;
    }

    public void slideToggle() {
        if (isOpen) slideInDown();
        else slideInUp();
    }

    /**
     * Slides from 0 down by the panel's top plus its height, e.g. top 800 and height 200 gives
     * translationY 1000; visibility stays VISIBLE throughout.
     */
    public void slideInDown() {
        int setY = target.getTop() + target.getHeight();
        AnimatorSet set = new AnimatorSet();
        set.setDuration(DURATION);
        set.playTogether(ObjectAnimator.ofFloat(target, "translationY", 0, setY));
        set.start();
        isOpen = false;
    }

    class LoadUserTask extends LoaderAsyncTask {
        /**
         * The session uid is read once, when the task is constructed.
         */
        private long userId = Session.getUid();


        public LoadUserTask(Context context, @LoadMode int mode) {
            super(context, mode);
            taskAdapter = userAdapter;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            mService = new UserService();
            // Requests the page at getPageRowIndex for this user; the task reports failure only
            // when the service returns null.
            mListData = ((UserService) mService).listBlack(userId, getPageRowIndex(), true);
            return mListData != null;
        }

    }

    class UserAdapter extends RecyBaseAdapter<User, UserAdapter.ItemHolder> {

        /**
         * Binds a follow_item row: the nickname text, the avatar, and the click and long-click
         * handlers.
         */
        class ItemHolder extends RecyclerView.ViewHolder {

            public ItemHolder(View itemView) {
                super(itemView);
            }

            /**
             * Listeners are replaced on every bind, so a recycled view always refers to the user
             * it currently shows; tapping the nickname or the avatar opens that user's TaActivity
             * page.
             */
            public void render(final User user, int position) {
                View view = itemView;
                TextView txtView = (TextView) view.findViewById(R.id.user_nick);
                txtView.setText(user.nick_name);
                View.OnClickListener gotoTa = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TaActivity.goTa(BlackActivity.this, user.id, user.nick_name);
                    }
                };
                txtView.setOnClickListener(gotoTa);
                ImageView avatarView = (ImageView) view.findViewById(R.id.user_avatar);
                avatarView.setOnClickListener(gotoTa);
                Gallery.get().drawView(avatarView, user);
                // A long press selects the row for the remove panel.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Records the position passed in at bind time together with the user.
                        selected = new Pair<>(position, user);
                        slideInUp();
                        return true;
                    }
                });
            }
        }

        @Override
        public UserAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = getLayoutInflater().inflate(R.layout.follow_item, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // Each row is drawn from lsData at the adapter position, so getItemCount must stay in
            // step with lsData.
            holder.render(lsData.get(position), position);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return lsData.size();
        }
    }

}
