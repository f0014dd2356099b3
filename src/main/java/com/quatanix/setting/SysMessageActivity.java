/*
 * Shows the user's system messages in a list and lets each message open in-app screens or web
 * pages. onCreate sets up the RecyclerView with a MessageAdapter, then LoadTask fetches a page
 * from UserService in the background and reports the first returned message id through
 * updateReadSysMsg. The refresh controls go through onClick, which starts a new LoadTask carrying
 * the clicked view id. Clicking a row opens a dialog of that message's actions, and the chosen
 * entry is parsed into an Intent and started.
 */
package com.quatanix.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.common.IntentFactory;
import com.quatanix.creator.FodderFavAct;
import com.quatanix.model.Message;
import com.quatanix.rmi.UserService;
import com.widget.AlertDlg;
import com.widget.LoaderAsyncTask;
import com.widget.RecyBaseAdapter;
import com.widget.extend.DividerDecoration;
import com.widget.support.BaseActivity;
import com.widget.util.Helper;

public class SysMessageActivity extends BaseActivity implements View.OnClickListener{
    private RecyclerView recyclerView;
    /**
     * Shared by onCreate and every LoadTask, whose constructor hands it to the base task as
     * taskAdapter, so it must be set before the first task is created.
     */
    private RecyBaseAdapter<Message, MessageAdapter.ItemHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarBack();
        setTitle(getString(R.string.sys_title));
        // Must run before getRecyclerView, which returns the list view from the content installed
        // here.
        setRecycleContentView();

        recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this,
                LinearLayoutManager.VERTICAL, ActivityCompat.getDrawable(this, R.drawable.divider)));

        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);
        // The first load passes the refresh id, so it takes the same path as a click on the
        // refresh control.
        new LoadTask(this, R.id.refresh).execute();
    }

    /**
     * Needs no extras, because the screen fetches its own data in onCreate.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SysMessageActivity.class));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.refresh:
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
                // Each of the three refresh controls starts a fresh task and passes its own id to
                // the base task.
                new LoadTask(this, view.getId()).execute();
                break;
        }
    }

    /**
     * Loads one page of system messages on a background thread, using the page index and refresh
     * flag supplied by the base task.
     */
    class LoadTask extends LoaderAsyncTask {

        public LoadTask(Context context, int viewId) {
            super(context, viewId);
            // Gives the base task this screen's adapter as its target.
            taskAdapter = adapter;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            mService = new UserService();
            mListData = ((UserService)mService).listSysMessage(getPageRowIndex(), isClickRefresh());
            if (mListData != null && !mListData.isEmpty()) // the newest first: marks them read on the server
                ((UserService)mService).updateReadSysMsg(((Message) mListData.get(0)).id);
            // Success means the service returned a list, even an empty one; only null counts as
            // failure.
            return mListData != null;
        }
    }

    class MessageAdapter extends RecyBaseAdapter<Message, MessageAdapter.ItemHolder> {

        @Override
        public int getItemCount() {
            // Counts only lsData, so this list adds no header or empty-state rows.
            return lsData.size();
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.render(lsData.get(position));
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(getLayoutInflater().inflate(R.layout.sys_message_item, parent, false));
        }

        class ItemHolder extends RecyclerView.ViewHolder{

            public ItemHolder(View itemView) {
                super(itemView);
            }

            public void render(final Message data) {
                View view = itemView;
                ((TextView)view.findViewById(R.id.body)).setText(data.body);
                ((TextView)view.findViewById(R.id.title)).setText(data.title);
                TextView timeV = ((TextView)view.findViewById(R.id.time));
                try {
                    // Formatting is guarded so that a create_time Helper cannot handle does not
                    // stop the rest of the row from rendering.
                    timeV.setText(Helper.getTimeDes(data.create_time));
                }catch (Exception e) {
                    e.printStackTrace();
                }

                // The outer activity is captured because the click and dialog callbacks need it to
                // build and start intents.
                final Activity activity = SysMessageActivity.this;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A message with an empty action_list ignores clicks.
                        if (!data.action_list.isEmpty()) {
                            // Each action entry has the form label|flag|target. Only the label
                            // before the first bar is shown, in list order, so dialog index pi
                            // maps back to the same entry of action_list.
                            String[] sArray = new String[data.action_list.size()];
                            int index = 0;
                            for (String item : data.action_list) {
                                sArray[index++] = item.split("\\|")[0];
                            }
                            new AlertDlg(activity, sArray, null,
                                    false).setClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int pi) {
                                    Intent intent = null;
                                    String[] sIn = data.action_list.get(pi).split("\\|");
                                    // Flag 1 opens the target as a web page. Any other flag treats
                                    // the target as an action id, optionally followed by ';' and a
                                    // numeric id.
                                    boolean webview = sIn[1].equals("1");
                                    if (webview) {
                                        intent = IntentFactory.goWebview(sIn[2]);
                                    }else {
                                        // For example, the entry Open|0|TOPIC_DETAIL;42 shows the
                                        // label Open, selects action TOPIC_DETAIL and passes the
                                        // topic id 42 to goTopicDetail.
                                        String actionId = sIn[2].split(";")[0];
                                        if (actionId.equals("REG")) {
                                            intent = IntentFactory.goRegUser();
                                        }else if(actionId.equals("LOGIN")) {
                                            intent = IntentFactory.goLogin();
                                        }else if(actionId.equals("CREATION_DETAIL")) {
                                            intent = IntentFactory.goOpusDetail(null, Integer.parseInt(sIn[2].split(";")[1]));
                                        }else if(actionId.equals("SUBSECTION_DETAIL")) {
                                            intent = IntentFactory.goFodderDetail(null, Integer.parseInt(sIn[2].split(";")[1]));
                                        }else if(actionId.equals("SUBSECTION_SEARCH")) {
                                            intent = IntentFactory.goSearchFodder();
                                        }else if(actionId.equals("CREATION_CREATE")) {
                                            intent = IntentFactory.goFodderCar();
                                        }else if(actionId.equals("TOPIC_DETAIL")) {
                                            intent = IntentFactory.goTopicDetail(Integer.parseInt(sIn[2].split(";")[1]));
                                        }else if(actionId.equals("FAVORITE_LIST")) {
                                            intent = new Intent(activity, FodderFavAct.class);
                                        }else if(actionId.equals("PORTAL")) {
                                            intent = IntentFactory.goMainActivityClear();
                                        }else if(actionId.equals("USER_DETAIL")) {
                                            intent = IntentFactory.goUserHomepage(Integer.parseInt(sIn[2].split(";")[1]), null);
                                        }
                                    }

                                    // An action id that matches none of the branches leaves intent
                                    // null, and the click then does nothing.
                                    if (intent != null)activity.startActivity(intent);
                                }
                            }).show();
                        }
                    }
                });
            }
        }
    }
}
