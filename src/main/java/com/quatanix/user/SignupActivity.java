/*
 * Drives a three-step phone signup in which each step's fragment reports back through a listener
 * method here, and that method runs a background task and pushes the next step when the task
 * succeeds. The account number goes to existence and SMS checks, the verification code is checked
 * against that account, and the nickname, password and avatar are then sent with it for
 * registration. All steps fill one SignupForm, and the shared doingTask flag lets only one task
 * run at a time. pushFragment and findShownStep keep previewFragment on the visible step as steps
 * are added and popped.
 */
package com.quatanix.user;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.quatanix.R;
import com.quatanix.rmi.UserService;
import com.widget.LoaderAsyncTask;
import com.widget.support.BaseActivity;

public class SignupActivity extends BaseActivity
        implements Signup1.OnFragmentInteractionListener, Signup2.OnFragmentInteractionListener, Signup3.OnFragmentInteractionListener {

    /**
     * Collects signup input across steps: account is set by onNext, and nickName, password and
     * avatar are set by onSubmit just before registering.
     */
    public static class SignupForm {
        String account;
        String nickName;
        String password;
        String avatar;
    }
    private SignupForm signupForm = new SignupForm();
    private FragmentManager fragmentManager;
    /**
     * The step fragment currently shown, which pushFragment hides when adding the next one; null
     * before the first step is pushed.
     */
    private Fragment previewFragment;

    @Override
    public void onNext(String mobileNo) {
        // A second tap while any signup task is in flight is ignored, because doingTask is shared
        // by all four step handlers.
        if (doingTask) {
            return;
        }
        // Stored before the task starts, so onSmsRequest, getTephone and the verify step can use
        // the number even if this check fails.
        signupForm.account = mobileNo;
        doingTask = true;
        new LoaderAsyncTask(this) {
            private int result = 0;
            @Override
            protected Boolean doInBackground(Void... params) {
                UserService service = new UserService();
                mService = service;
                boolean exist = service.existAccount(mobileNo);
                // An existing account stops the flow here with its own message, and no SMS is
                // requested.
                if (exist) {
                    mToastStr = "此手机号码已经注册了";
                    return false;
                }
                return service.smsCodeSendMock(1, mobileNo);
            }

            @Override
            public void onPostExecute(Boolean result) {
                try {
                    if (result) {
                        pushFragment(Signup2.newInstance(), "sms");
                    }
                } finally {
                    super.onPostExecute(result);
                    doingTask = false;
                }
            }
        }.execute();
    }

    private boolean doingTask = false;

    @Override
    public void onVerifySms(final String verifyCode) {
        if (doingTask) {
            return;
        }
        doingTask = true;
        new LoaderAsyncTask(this) {

            @Override
            protected Boolean doInBackground(Void... params) {
                UserService service = new UserService();
                mService = service;
                return service.verifySmsForReg(signupForm.account, verifyCode);
            }

            @Override
            public void onPostExecute(Boolean result) {
                try {
                    if (!result) {
                        mToastStr = "验证码不对";
                        // Returning inside try still runs the finally block, so a wrong code still
                        // clears doingTask and lets the user retry.
                        return;
                    }
                    pushFragment(Signup3.newInstance(), "submit");
                } finally {
                    super.onPostExecute(result);
                    doingTask = false;
                }
            }
        }.execute();
    }

    /**
     * Resends the code to the number already stored by onNext without checking the account again.
     */
    @Override
    public void onSmsRequest() {
        if (doingTask) {
            return;
        }
        doingTask = true;
        new LoaderAsyncTask(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                String mobile = signupForm.account;
                UserService service = new UserService();
                mService = service;
                return service.smsCodeSendMock(1, mobile);
            }

            @Override
            public void onPostExecute(Boolean result) {
                try {
                    // Only failure sets a message; on success the user stays on the current step.
                    if (!result) {
                        mToastStr = "短信发送失败";
                    }
                } finally {
                    super.onPostExecute(result);
                    doingTask = false;
                }
            }
        }.execute();
    }

    @Override
    public String getTephone() {
        return signupForm.account;
    }

    @Override
    public void onSubmit(String nickName, String password, String avatar) {

        if (doingTask) {
            return;
        }
        doingTask = true;
        signupForm.nickName = nickName;
        signupForm.password = password;
        signupForm.avatar = avatar;
        // doingTask is cleared in SignupTask.onPostExecute, which finishes the activity only when
        // registration succeeds.
        new SignupTask(this).execute();
    }

    @Override
    public SignupForm getSignupForm() {
        return signupForm;
    }

    class SignupTask extends LoaderAsyncTask {
        public SignupTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            UserService service = new UserService();
            mService = service;
            return service.reg(signupForm.account, signupForm.password, signupForm.nickName, signupForm.avatar);
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (result) {
                finish();
            }
            super.onPostExecute(result);
            doingTask = false;
        }
    }
    public static void start(LoginActivity loginActivity) {
        loginActivity.startActivity(new Intent(loginActivity, SignupActivity.class));
    }

    /**
     * The first step is added without a back-stack entry, so Back on step one leaves the screen.
     * Each later step hides the previous one and is added to the back stack under its tag, which
     * findShownStep later reads back as the fragment tag.
     */
    private void pushFragment(Fragment nextFragment, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (previewFragment != null) {
            transaction.hide(previewFragment);
            transaction.add(R.id.signu_step, nextFragment, tag);
            transaction.addToBackStack(tag);
        } else {
            transaction.add(R.id.signu_step, nextFragment, tag);
        }
        // Allowing state loss lets a task that finishes after onSaveInstanceState still push its
        // step without an exception.
        transaction.commitAllowingStateLoss();
        previewFragment = nextFragment;
        hideSoftkey();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass handling so previewFragment follows any step that was popped.
        findShownStep();
    }

    private void findShownStep() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            // Uses the top entry's name as a fragment tag. For example, after "sms" and "submit"
            // are pushed, count is 2; one Back leaves count 1, and previewFragment becomes the
            // "sms" fragment.
            previewFragment = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(count - 1).getName());
        } else {
            previewFragment = fragmentManager.findFragmentByTag("first");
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

    private void hideSoftkey() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setOverlayBar(0, 0);
        setContentView(R.layout.activity_signup);
        setActionBarBack();
        setTitle(getString(R.string.title_activity_signup));

        //get fragment manager
        fragmentManager = getFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
            }

        });
        // On a fresh start the first step is pushed. On re-creation the fragment manager restores
        // the steps, so only previewFragment and the account are recovered.
        if (savedInstanceState == null) {
            pushFragment(Signup1.newInstance(), "first");
        } else {
            signupForm.account = savedInstanceState.getString("account");
            findShownStep();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the account is kept; the other form fields are set again when the last step
        // submits.
        outState.putString("account", signupForm.account);
    }
}
