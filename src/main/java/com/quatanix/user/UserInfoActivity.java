/*
 * Lets the current user edit their nickname, description and avatar. startProf puts the UserInfo
 * into BeanCache, and onCreate takes it from there, fills the fields and keeps the starting
 * values. submitInfo validates the fields and compares them with those starting values, and only a
 * real change reaches updateInfo, whose success updates the shared UserInfo, the stored "Nick"
 * preference and Monitor listeners. Avatar changes go through ImgCropSelectAct and then
 * UploadImgTask, which uploads the image, records its path on the server and redraws the avatar.
 */
package com.quatanix.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.common.ImgCropSelectAct;
import com.quatanix.common.Monitor;
import com.quatanix.model.DataUp;
import com.quatanix.model.UserInfo;
import com.quatanix.rmi.UserService;
import com.widget.LoaderAsyncTask;
import com.widget.Prefers;
import com.widget.clientservice.BeanCache;
import com.widget.image.Gallery;
import com.widget.support.BaseActivity;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private ImageView avatarView;
    private EditText nicknameView;
    private EditText descView;
    /**
     * The same object passed to startProf; it is changed in place after a successful save so other
     * holders of it see the new values.
     */
    private UserInfo user;
    /**
     * Starting nickname and description, the baseline submitInfo compares against to decide
     * whether anything changed.
     */
    private String oldNickname;
    private String oldDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        setTitle(getString(R.string.title_activity_userinfo));
        setActionBarBack();
        setActionBarTxtR("完成");
        avatarView = (ImageView) findViewById(R.id.user_avatar);
        nicknameView = (EditText) findViewById(R.id.nickname);
        descView = (EditText) findViewById(R.id.desc);

        descView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the Done action or any key-down event submits, with the same checks as
                // the action bar button.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitInfo();
                    return true;
                }
                return false;
            }
        });

        UserInfo info = BeanCache.get().getOnce(UserInfo.class);
        // Without a UserInfo in BeanCache there is nothing to edit, so the screen closes before
        // any field is filled.
        if (info == null) {
            finish();
            return;
        }
        user = info;
        nicknameView.setText(info.nick_name);
        // Places the cursor at the end of the existing nickname.
        nicknameView.setSelection(nicknameView.getText().length());

        descView.setText(info.detail);
        oldNickname = info.nick_name;
        oldDesc = info.detail;

        Gallery.get().drawView(avatarView, info);
    }

    public static void startProf(Activity activity, UserInfo user) {
        BeanCache.get().put(user);
        activity.startActivity(new Intent(activity, UserInfoActivity.class));
    }

    public void selectAvatar(View v) {
        // The picked image is cropped at 140 by 140 before onSelect receives the bitmap and its
        // file path.
        ImgCropSelectAct.imgSelect(this, 140, 140, new ImgCropSelectAct.ImgSelectCallback() {
            @Override
            public void onSelect(Bitmap bitmap, String imgPath) {
                new UploadImgTask(UserInfoActivity.this, bitmap, imgPath).execute();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_txtR:
                submitInfo();
                break;
        }
    }

    private void submitInfo() {
                String nickname = nicknameView.getText().toString().trim();
                String desc = descView.getText().toString().trim();

                // An empty nickname, including one made only of spaces since it is trimmed, is
                // rejected before any request is made.
                if (nickname.isEmpty()) {
                    nicknameView.setError(getString(R.string.error_field_required));
                    nicknameView.requestFocus();
                    return;
                }
                // A null stored description is treated as empty, so submitting an empty field
                // counts as unchanged; for example, detail null and an empty field give "" equals
                // "" and eqDesc is true.
                if (oldDesc == null) {
                    oldDesc = "";
                }
                boolean eqNickname = nickname.equals(oldNickname);
                boolean eqDesc = desc.equals(oldDesc);
                // Nothing changed, so the screen closes without a network call.
                if (eqNickname && eqDesc) {
                    finish();
                    return;
                }

                // an unchanged nickname is sent as null
                updateInfo(eqNickname ? null : nickname, desc);
    }

    private void updateInfo(String nickname, String desc) {
        new LoaderAsyncTask(this) {

            @Override
            protected Boolean doInBackground(Void... params) {
                mService = new UserService();
                return ((UserService) mService).updateUserInfo(nickname, desc);
            }

            @Override
            public void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (success) {
                    // The nickname argument may be null when it was unchanged, so the trimmed
                    // field text is read instead.
                    user.nick_name = UserInfoActivity.this.nicknameView.getText().toString().trim();
                    user.detail = desc;
                    // Keeps the stored "Nick" preference matching the new nickname.
                    Prefers.getPrefers().setValue("Nick", user.nick_name);
                    Monitor.get().notifyEvent(Monitor.TARGET_USER_INFO, Monitor.ACTION_UPDATE, user);
                    finish();
                } else {
                    String errDes = mService.getErrDes();
                    // A failure whose error description mentions the nickname is shown on the
                    // nickname field; any other failure leaves the fields unchanged.
                    if (errDes != null && errDes.indexOf("昵称") != -1) {
                        nicknameView.setError("此昵称已经被占用了！");
                        nicknameView.requestFocus();
                    }
                }
            }

        }.execute();

    }

    /**
     * Uploads the cropped avatar and applies it in two server steps, then updates the local copy.
     */
    class UploadImgTask extends LoaderAsyncTask {

        private Bitmap bitmap;
        private String imagePath;

        public UploadImgTask(Context context, Bitmap bitmap,
                             String imagePath) {
            super(context);
            this.bitmap = bitmap;
            this.imagePath = imagePath;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            mService = new UserService();
            // The current avatar value is passed along with the new file, and a null result ends
            // the task with false.
            DataUp data = ((UserService) mService).uploadImg("user", imagePath, user.avatar);
            // The local profile image is saved only when both the upload and the avatar-path
            // update succeed.
            if (data != null && ((UserService) mService).updateAvstar(data.path)) {
                Gallery.get().saveUProfile(bitmap, imagePath, user);
                return true;
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // The cropped bitmap already in memory is shown directly, without loading the
                // image again.
                avatarView.setImageBitmap(bitmap);
                Monitor.get().notifyEvent(Monitor.TARGET_USER_INFO, Monitor.ACTION_UPDATE, user);
            }
        }
    }
}
