/*
 * Binds a phone number to the account in two steps. First, sendsms validates the number and
 * requests an SMS code in the background. Second, bindPhone validates the number and the code and
 * submits them through ModifyTask. A successful send starts TickTask, which posts a once-a-second
 * countdown to the main-thread handler; the handler swaps the timer for the resend view when the
 * count ends. A successful bind caches the mobile status, sets RESULT_OK and closes the screen.
 */
package com.quatanix.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.rmi.UserService;
import com.quatanix.user.Signup1;
import com.widget.LoaderAsyncTask;
import com.widget.Session;
import com.widget.support.BaseActivity;

public class PhoneBindActivity extends BaseActivity {
    private EditText accountView, verifyCodeView;
    private TextView timeView, reSendView;
    private View smsBtnView;
    /**
     * TickTask and the handler both use this code, and the handler ignores any message with a
     * different what value.
     */
    private static final int TICK_MSG = 1111;
    /**
     * The handler is created with the activity, so its messages run on that thread and TickTask
     * never touches views directly. A missing "tick" value defaults to -1, which is handled the
     * same way as the end of the countdown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TICK_MSG) {
                int tick = msg.getData().getInt("tick", -1);
                if (tick < 1) {//tick for over
                    timeView.setVisibility(View.GONE);
                    reSendView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setText("" + tick);
                }
            }
        }
    };

    /**
     * The screen is started for a result with request code 99, and the result becomes RESULT_OK
     * only after a successful bind.
     */
    public static void start(Activity act) {
        Intent intent = new Intent(act, PhoneBindActivity.class);
        act.startActivityForResult(intent, 99);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_bind);
        setTitle(getString(R.string.bind_phone_title));
        setActionBarBack();

        // The listener reads accountView only when clicked, which is after onCreate has assigned
        // it further down.
        findViewById(R.id.cancel_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        accountView.setText("");
                        accountView.setError(null);
                    }
                });

        accountView = (EditText) findViewById(R.id.phone);
        accountView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    accountView.setError(null);
                }
                // The send button is enabled as soon as Signup1.isPhone accepts the current text.
                if (Signup1.isPhone(editable.toString())) {
                    smsBtnView.setEnabled(true);
                }
            }
        });
        verifyCodeView = (EditText) findViewById(R.id.verify_code);
        verifyCodeView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    verifyCodeView.setError(null);
                }
            }
        });
        timeView = (TextView) findViewById(R.id.tick_time);
        reSendView = (TextView) findViewById(R.id.re_snd_btn);
        smsBtnView = findViewById(R.id.send_sms_btn);
    }

    /**
     * This flag blocks overlapping send requests. It is set just before the task starts and
     * cleared in onPostExecute whatever the outcome.
     */
    private boolean sending = false;

    /**
     * Both the first send button and the resend view call this method; after success, the view's
     * id tells them apart.
     */
    public void sendsms(final View view) {
        if (sending)
            return;

        final String phoneNo = accountView.getText().toString();

        // Check for a valid phone number.
        if (TextUtils.isEmpty(phoneNo)) {
            accountView.setError(getString(R.string.error_field_required));
            accountView.requestFocus();
            return;
        } else if (!Signup1.isPhone(phoneNo)) {
            accountView.setError(getString(R.string.error_invalid_email));
            accountView.requestFocus();
            return;
        }
        sending = true;
        new LoaderAsyncTask(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                UserService service = new UserService();
                mService = service;
                return service.smsCodeSendMock(3, phoneNo);
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                sending = false;
                // Only the first send, from send_sms_btn, hides itself, enables submit and reveals
                // the v_pan panel. A resend only restarts the countdown.
                if (success) {
                    if (view.getId() == R.id.send_sms_btn) {
                        view.setVisibility(View.GONE);
                        findViewById(R.id.submit_btn).setEnabled(true);
                        findViewById(R.id.v_pan).setVisibility(View.VISIBLE);
                    }
                    new TickTask().start();
                }
                super.onPostExecute(success);
            }

        }.execute();
    }

    /**
     * The constructor runs on the calling UI thread, so it may switch the timer and resend views;
     * run() only posts messages. The loop counts x from 59 down to 0, one message per second, so
     * about 60 ticks in all. The last tick, 0, is below 1 and brings back the resend view.
     */
    private class TickTask extends Thread {
        public TickTask() {
            timeView.setVisibility(View.VISIBLE);
            reSendView.setVisibility(View.GONE);
        }

        @Override
        public void run() {
            int x = 59;
            while (x >= 0) {
                Message msg = handler.obtainMessage();
                msg.what = TICK_MSG;
                Bundle data = new Bundle();
                data.putInt("tick", x);
                msg.setData(data);
                handler.sendMessage(msg);
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                x--;
            }
        }
    }

    /**
     * The phone number is checked before the code, and the check stops at the first empty or
     * invalid field and focuses it. Here the code only needs to be non-empty.
     */
    public void bindPhone(View v) {
        Form f = new Form();

        f.phoneNo = accountView.getText().toString();
        f.verifyCode = verifyCodeView.getText().toString();

        // Check for a valid phone number and verify code.
        if (TextUtils.isEmpty(f.phoneNo)) {
            accountView.setError(getString(R.string.error_field_required));
            accountView.requestFocus();
            return;
        } else if (!Signup1.isPhone(f.phoneNo)) {
            accountView.setError(getString(R.string.error_invalid_email));
            accountView.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(f.verifyCode)) {
            verifyCodeView.setError(getString(R.string.error_field_required));
            verifyCodeView.requestFocus();
            return;
        }

        new ModifyTask(f).execute();
    }

    private class ModifyTask extends LoaderAsyncTask {
        /**
         * The field values are captured on the UI thread and carried into the background call
         * through this Form.
         */
        Form formParms;

        public ModifyTask(Form formParm) {
            super(PhoneBindActivity.this);
            this.formParms = formParm;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            UserService service = new UserService();
            mService = service;
            return service.bindPhoneWithSms(formParms.phoneNo, formParms.verifyCode);
        }

        /**
         * The result and the toast text are set before the base onPostExecute runs. The screen
         * finishes only on success, so a failed bind leaves the form open for another try.
         */
        @Override
        public void onPostExecute(final Boolean success) {
            if (success) {
                Session.get().cacheMobileStatus(true);
                setResult(Activity.RESULT_OK);
                mToastStr = "手机绑定成功";
            }
            super.onPostExecute(success);
            if (success) {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class Form {
        String phoneNo, verifyCode;
    }

}
