/*
 * Changes the account password using three fields. update() checks the fields locally and then
 * calls UserService.resetPassword inside a LoaderAsyncTask. update() runs from the action-bar text
 * button through onClick, or from the editor action on the third field. On success the new
 * password is stored in Prefers under "Pass" and the screen is left. On failure, focus returns to
 * the first field. forget opens the forgotten-password screen.
 */
package com.quatanix.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.rmi.UserService;
import com.quatanix.user.ForgetPasswordActivity;
import com.widget.LoaderAsyncTask;
import com.widget.Prefers;
import com.widget.support.BaseActivity;

/**
 * 修改密码
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These fields are bound to the old_p, new_p and new_p2 layout ids, in that order.
     */
    private EditText cpView, npView, rpView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        setTitle("修改密码");
        setActionBarBack();

        setActionBarTxtR("确定");

        cpView = (EditText) findViewById(R.id.old_p);
        // Each of the three watchers clears its field's error once the field is non-empty, so an
        // old error does not stay after the user types.
        cpView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    cpView.setError(null);
                }
            }
        });
        npView = (EditText) findViewById(R.id.new_p);
        npView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    npView.setError(null);
                }
            }
        });
        rpView = (EditText) findViewById(R.id.new_p2);
        rpView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    rpView.setError(null);
                }
            }
        });
        rpView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The listener fires on the IME done action or on any key-down event. Returning
                // true consumes the event.
                if (id == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    update();
                    return true;
                }
                return false;
            }
        });
    }

    public void forget(View v) {
        startActivity(new Intent(this, ForgetPasswordActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The checks run in this order: the current password's format, the new password's format, then
     * whether the repeat matches. The first failure sets an error, focuses that field and returns
     * before any request is sent. cTxt and nTxt are final so the anonymous task can capture them.
     */
    private void update() {
        final String cTxt = cpView.getText().toString();
        final String nTxt = npView.getText().toString();
        String rTxt = rpView.getText().toString();

        if (!validPassword(cTxt)) {
            cpView.setError("错误的密码格式");
            cpView.requestFocus();
            return;
        }
        if (!validPassword(nTxt)) {
            npView.setError("错误的密码格式");
            npView.requestFocus();
            return;
        }
        if (!nTxt.equals(rTxt)) {
            rpView.setError("两次密码不一样");
            rpView.requestFocus();
            return;
        }

        new LoaderAsyncTask(this) {
            @Override
            protected Boolean doInBackground(Void... voids) {
                UserService service = new UserService();
                mService = service;
                return service.resetPassword(cTxt, nTxt);
            }

            @Override
            public void onPostExecute(final Boolean success) {
                // mToastStr and the stored password are set after onBackPressed but before the
                // base onPostExecute runs.
                if (success) {
                    onBackPressed();
                    mToastStr = "密码修改成功";
                    Prefers.getPrefers().setValue("Pass", nTxt);
                } else {
                    cpView.requestFocus();
                }
                super.onPostExecute(success);
            }

        }.execute();
    }

    /**
     * This check uses length only: "abcd" fails and "abcde" passes.
     */
    private boolean validPassword(String password) {
        return password.length() > 4;
    }

    /**
     * Only the action-bar text button is handled here. Clicks from any other view are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_bar_txtR) {
            update();
        }
    }
}
