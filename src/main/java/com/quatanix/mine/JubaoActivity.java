/*
 * Screen for reporting another user. start puts the user's id in the intent, and getData reads it
 * back into userId during onCreate. canCheck keeps at most one reason row checked in checkedView.
 * jubao sends that row's tag with userId through UserService.jubao in the background and then
 * closes the screen.
 */
package com.quatanix.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quatanix.R;
import com.quatanix.model.UserInfo;
import com.quatanix.rmi.UserService;
import com.widget.LoaderAsyncTask;
import com.widget.support.BaseActivity;

/**
 * 举报 Activity
 */
public class JubaoActivity extends BaseActivity {
    private long userId;
    private ViewGroup checkedView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jubao);
        setTitle(getString(R.string.jubao_title));
        setActionBarBack();
        getData();
    }

    /**
     * Hides the mark on the previously checked row; tapping that same row again clears the choice,
     * and any other row becomes checked with its child 1 shown.
     */
    public void canCheck(View view) {
        if (checkedView != null) checkedView.getChildAt(1).setVisibility(View.GONE);
        if (checkedView != null && checkedView.getId() == view.getId()) checkedView = null;
        else {
            checkedView = (ViewGroup) view;
            checkedView.getChildAt(1).setVisibility(View.VISIBLE);
        }
    }
    /**
     * With no reason checked, a toast is shown and nothing is sent; otherwise the button stays
     * disabled until the task finishes.
     */
    public void jubao(final View view) {
        if (checkedView == null) {
            Toast.makeText(this, "请选择举报原因", Toast.LENGTH_LONG).show();
            return;
        }
        view.setEnabled(false);
        new LoaderAsyncTask(JubaoActivity.this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                mService = new UserService();
                // Each reason row needs a tag, because its string form is sent as the reason.
                return ((UserService) mService).jubao(userId, checkedView.getTag().toString());
            }

            @Override
            public void onPostExecute(Boolean success) {
                // The success message is set before super runs.
                if (success) this.mToastStr = "成功举报";
                super.onPostExecute(success);
                view.setEnabled(true);
                // The screen closes after every attempt, whether or not the report succeeded.
                JubaoActivity.this.finish();
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getData() {
        // userId becomes -1 when the intent carries no "userId" extra.
        userId = getIntent().getLongExtra("userId", -1);
    }

    public static void start(Context context, UserInfo user) {
        Intent intent = new Intent(context, JubaoActivity.class);
        intent.putExtra("userId", user.id);
        context.startActivity(intent);
    }
}
