/*
 * Shows another user's profile as a list whose first row is a header holding name, bio, counts,
 * avatar and follow buttons, followed by that user's works. goTa sends the signed-in user's own id
 * to MineActivity instead of opening this screen. On creation, initTitle starts LoadTaVideoTask to
 * resolve the user and load works, and when a session exists it also fetches the follow and
 * blacklist relation to toggle the header buttons. The header views are captured in fields when
 * row 0 binds and are then used by setUserInfo, setRelation and the follow tasks. An action-bar
 * menu switches blacklisting on or off, opens a report screen or returns home.
 */
package com.quatanix.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.common.IntentFactory;
import com.quatanix.mine.JubaoActivity;
import com.quatanix.mine.MineActivity;
import com.quatanix.model.Follow;
import com.quatanix.model.UserInfo;
import com.quatanix.model.UserStat;
import com.quatanix.rmi.UserService;
import com.quatanix.show.AdapterOpusBig;
import com.widget.AlertDlg;
import com.widget.LoaderAsyncTask;
import com.widget.Session;
import com.widget.User;
import com.widget.image.Gallery;
import com.widget.support.BaseActivity;

import java.util.List;

public class TaActivity  extends BaseActivity implements View.OnClickListener {
    private static final String USER_NACKNAME = "user_nickname";
    private static final String USER_ID = "user_id";
    private RecyclerView viewList;
    private TaVideoAdapter adapterNow;
    private UserInfo user;
    private UserStat userStat;
    private long userId;
    private TextView nicknameView;
    private TextView descView;
    private TextView fansView;
    private TextView followView;
    private TextView videoView;
    private ImageView avatarView;
    private View addView;
    private View delView;
    /**
     * Written by the relation task's background step and read on the UI thread in its
     * onPostExecute.
     */
    private Pair<Follow, Boolean> relationResult;
    /**
     * Decides whether the first menu entry adds to or removes from the blacklist.
     */
    private boolean isBlack=false;

    public static void goTa(Context ctx, long userId, String nickName) {
        if (Session.getUid() == userId) {
            MineActivity.start(ctx);
        } else {
            Intent intent = new Intent(ctx, TaActivity.class);
            intent.putExtra(USER_ID, userId);
            intent.putExtra(USER_NACKNAME, nickName);
            ctx.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setOverlayBar(0, 0);
        setRecycleContentView(R.layout.activity_ta);

        viewList = getRecyclerView();
        adapterNow = new TaVideoAdapter();
        viewList.setLayoutManager(new LinearLayoutManager(this));
        viewList.setAdapter(adapterNow);
        setActionBarBack();

        setActionBarIconR(R.drawable.more_icon);
        initTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initTitle() {
        String title = getString(R.string.title_activity_ta);
        Intent intent = getIntent();
        // -1 marks a missing id; an intent with neither id nor nickname closes the screen.
        userId = intent.getLongExtra(USER_ID, -1);
        String nickName = intent.getStringExtra(USER_NACKNAME);
        if (userId == -1 && nickName == null) {
            finish();
        }

        setTitle(nickName != null ? nickName : title);
        // Passes refreshId 0 for the initial load, whereas pull-to-refresh passes the view id.
        new LoadTaVideoTask(this, userId, nickName, 0).execute();
        if (Session.logined()) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    UserService service = new UserService();
                    // getFollow gives the follow record for this user, and setRelation treats null
                    // as not followed.
                    Follow follow = service.getFollow(userId);
                    boolean isBlack = false;
                    // Scans the signed-in user's blacklist for this id; a null list counts as not
                    // blacklisted.
                    List<User> blackList = service.listBlack(Session.getUid(), 0, true);
                    if (blackList != null) {
                        for (User m: blackList) {
                            if (m.id == userId) {
                                isBlack = true;
                                break;
                            }
                        }
                    }
                    relationResult = new Pair<>(follow, isBlack);
                    return true;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // Here isBlack is the activity field, not the local in doInBackground, so the
                    // menu label follows the fetched relation.
                    isBlack = relationResult.second;
                    adapterNow.setRelation(relationResult.first, relationResult.second);
                }
            }.execute();

        }

    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            default:
                break;
            case R.id.action_bar_iconR:
                // image and menu are parallel arrays, so the index `which` in the click listener
                // picks the entry at the same position in both.
                int[] image = new int[]{R.drawable.add_black, R.drawable.icon_jubao, R.drawable.go_home};
                String[] menu = new String[]{"加入黑名单", "举报", "返回首页"};
                if (isBlack) {
                    menu[0] = "删除黑名单";
                }
                new AlertDlg(this).setGridMenu(menu, image, null).setAbleDismissItemclick(true)
                        .setClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which==0) {
                                    if (!isBlack) {
                                        addBlack();
                                    } else {
                                        delBlack();
                                    }
                                } else if (which == 1) {
                                    juBao();
                                } else if (which == 2) {
                                    goHome();
                                }
                            }
                        }).show();

                break;
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
            case R.id.refresh:
                // Reloads with nickname null, so only the resolved userId is looked up; passing
                // the view id lets the task tell which refresh control started it.
                new LoadTaVideoTask(this, userId, null, v.getId()).execute();
                break;
        }
    }

    private void showUser(UserInfo user1, UserStat userStat1) {
        user = user1;
        setTitle(user.nick_name);
        adapterNow.setUserInfo(user, userStat1);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    class LoadTaVideoTask extends LoaderAsyncTask {
        /**
         * Shadows the activity's userId; doInBackground updates both once the user is found.
         */
        private long userId;
        private String nickname;
        public LoadTaVideoTask(Context context, long userId_, String nickname_, int refreshId) {
            super(context, refreshId);
            this.userId = userId_;
            this.nickname = nickname_;
            this.taskAdapter = adapterNow;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            UserService service = new UserService();
            this.mService = service;
            // Looks up by id first. The nickname is a fallback used only when the id is not
            // positive or the id lookup returns null. If no lookup finds the user, user keeps the
            // value from an earlier load.
            UserInfo found = null;
            if (this.userId > 0) {
                found = service.getUser(this.userId);
            }
            if (found == null && nickname != null) {
               found = service.getUser(this.nickname);
            }
            if (found == null) {
                return false;
            }
            user = found;
            // Writes the resolved id back to the task and the activity. For example, a start with
            // id -1 and nickname "x" skips the id lookup, finds the user by nickname, and from
            // then on refreshes and stats use user.id.
            userId = user.id;
            TaActivity.this.userId = userId;
            userStat = service.getUserStat(this.userId);

            mListData = service.loadUserMovies(this.userId, getPageRowIndex(), isClickRefresh());
            // Success depends only on the works list; user and userStat are already set even if
            // the list fails.
            return mListData != null;
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // user is the activity's field, so it is null only if no load has found the user yet.
            if (user == null) {
                finish();
                return;
            }
            showUser(user, userStat);
        }

    }
    class TaVideoAdapter extends AdapterOpusBig {
        private UserInfo user;
        private UserStat userStat;
        private Follow follow;
        private boolean isBlack;

        public TaVideoAdapter() {
            super(1);
            setEmptyTip("Ta还没有发布作品");
        }

        /**
         * Relies on initHead having bound the header first, because it writes to the view fields
         * that initHead assigns.
         */
        public void setUserInfo(UserInfo user1, UserStat userStat1) {
            this.user = user1;
            this.userStat = userStat1;
            nicknameView.setText(user.nick_name);

            descView.setText(user.detail == null || user.detail.isEmpty() ? "这家伙很懒,没留下什么..." : user.detail);
            // The count is turned into a String first, since setText with an int would be read as
            // a resource id.
            fansView.setText(userStat.fans_count + "");
            ((View) fansView.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaRelationActivity.startFans(TaActivity.this, TaActivity.this.user);
                }
            });
            followView.setText("" + userStat.follow_count);
            ((View) followView.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaRelationActivity.startFollow(TaActivity.this, TaActivity.this.user);
                }
            });
            videoView.setText("发布(" + userStat.creation_count + ")");

            Gallery.get().drawView(avatarView, user1);
        }

        public void setRelation(Follow follow, boolean isBlack) {
            this.follow = follow;
            this.isBlack = isBlack;
            // A follow record shows the unfollow button; with none, the follow button appears only
            // when the user is not blacklisted. Neither branch hides the other button.
            if (follow != null) {
                delView.setVisibility(View.VISIBLE);
            } else {
                if (!isBlack) {
                    addView.setVisibility(View.VISIBLE);
                    addView.setEnabled(true);
                }
            }

        }

        @Override
        public ItemHoder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only the header type uses the profile layout; work rows use the base adapter's
            // holders.
            if (viewType == TYPE_HEAD) {
                View v = getLayoutInflater().inflate(R.layout.ta_head_item, parent, false);
                return new ItemHoder(v, viewType);
            }
            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ItemHoder holder, int position) {
            // Position 0 is the header, so every bind of that row captures the header views again
            // into the activity fields.
            if (position == 0) {
                initHead(holder.itemView);
            } else {
                super.onBindViewHolder(holder, position);
            }
        }

        public void initHead(View v) {
            nicknameView = (TextView) v.findViewById(R.id.ta_nickname);
            descView = (TextView) v.findViewById(R.id.ta_desc);
            fansView = (TextView) v.findViewById(R.id.ta_fans);
            followView = (TextView) v.findViewById(R.id.ta_follow);
            videoView = (TextView) v.findViewById(R.id.ta_video);
            avatarView = (ImageView) v.findViewById(R.id.ta_avatar);
            addView =  v.findViewById(R.id.add_follow_btn);
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFollow(v);
                }
            });
            delView =  v.findViewById(R.id.del_follow_btn);
            delView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delFollow(v);
                }
            });
        }

    }

    private void addFollow(View v) {
        new LoaderAsyncTask(this) {
            @Override
            protected void onPreExecute() {
                // The button stays disabled while the request runs so repeated taps cannot send
                // duplicate follows; onPostExecute enables it again whatever the result.
                addView.setEnabled(false);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                UserService service = new UserService();
                this.mService = service;
                // Uses the loaded user's id, which the follow button can only be reached through
                // after setUserInfo has run.
                return service.addFollow(user.id);
            }

            @Override
            public void onPostExecute(Boolean result) {
                addView.setEnabled(true);
                if (result) {
                    // On success the follow button is swapped for the unfollow button, mirroring
                    // delFollow.
                    addView.setVisibility(View.GONE);
                    delView.setVisibility(View.VISIBLE);
                    mToastStr = "关注成功";
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    private void delFollow(View v) {
        new LoaderAsyncTask(this) {
            @Override
            protected void onPreExecute() {
                delView.setEnabled(false);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                UserService service = new UserService();
                this.mService = service;
                return service.delFollow(user.id);
            }

            @Override
            public void onPostExecute(Boolean result) {
                delView.setEnabled(true);
                if (result) {
                    delView.setVisibility(View.GONE);
                    addView.setVisibility(View.VISIBLE);
                    mToastStr = "取消关注成功";
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    private void delBlack() {
        if (user == null) return;
        new LoaderAsyncTask(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                UserService service = new UserService();
                this.mService = service;
                this.mListData = null;
                return service.delBlack(user.id);
            }

            @Override
            public void onPostExecute(Boolean result) {
                isBlack = false;
                // The follow button is shown and enabled only when removal succeeded.
                if (result) {
                    mToastStr = "成功删除黑名单";
                    addView.setVisibility(View.VISIBLE);
                    addView.setEnabled(true);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    private void addBlack() {
        if (user == null) return;
        new LoaderAsyncTask(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                UserService service = new UserService();
                this.mService = service;
                this.mListData = null;
                return service.addBlack(user.id);
            }

            @Override
            public void onPostExecute(Boolean result) {
                if (result) {
                    mToastStr = "成功加入黑名单";
                    // isBlack changes only on success, so a failed request keeps the menu label as
                    // it was.
                    isBlack = true;
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    private void juBao() {
        // Nothing happens until LoadTaVideoTask has found the user.
        if (user != null) {
            JubaoActivity.start(this, user);
        }
    }

    private void goHome() {
        startActivity(IntentFactory.goMainActivityClear());
    }

}
