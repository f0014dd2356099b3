/*
 * Runs a three-step sign-up for a user who arrives from a third-party platform login: a
 * phone-number step, an SMS-code step, then a nickname and password step, with each step shown on
 * top of the one before it. The start methods write the platform name, uid, access token, nickname
 * and avatar into intent extras, and parseIntent reads them back. The nickname and avatar prefill
 * the shared SignupForm, which Signup3 reads through getSignupForm. Each fragment callback runs
 * one background UserService call behind the doingTask flag, so repeated taps are dropped until
 * onPostExecute clears it. A successful registration opens LoginActivity with the account.
 */
package com.quatanix.user;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.quatanix.R;
import com.quatanix.rmi.UserService;
import com.widget.LoaderAsyncTask;
import com.widget.User;
import com.widget.support.BaseActivity;

/**
 * 使用微信、微博登录后的注册页面，只需要输入手机号等、注册成功直接跳到登录页面
 */
public class OpenPlatRegActivity extends BaseActivity implements Signup1.OnFragmentInteractionListener,Signup2.OnFragmentInteractionListener,Signup3.OnFragmentInteractionListener{

    /**
     * The three platform names are written into the PLAT extra by start and compared
     * case-insensitively in SignupTask to pick the registration call.
     */
    private static final String  WEIBO="WEIBO";
    private static final String  WEIXIN="WEIXIN";
    private static final String  QQ="QQ";
    /**
     * The same keys are written by start and read by parseIntent, so renaming a key on only one
     * side makes that value arrive as null.
     */
    private static final String PLAT_AVATAR = "p_img";
    private static final String PLAT_NICKNAME = "p_name";
    private static final String PLAT_ACCESSTOKEN = "accessToken";
    private static final String PLAT_UID = "p_uid";
    private static final String PLAT = "PLAT_F";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_plat_reg);
        setActionBarBack();
        setTitle(getString(R.string.title_activity_signup));

        // This must be set before pushFragment or findShownStep run, because both use it directly.
        fragmentManager=getFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
            }
        });

        // On a fresh launch the first step is added with tag "first" and no back-stack entry,
        // because previewFragment is still null. After recreation the framework restores the
        // fragments itself, so only the account is restored and the shown step is recomputed from
        // the back stack.
        if (savedInstanceState == null) {
            pushFragment(Signup1.newInstance(), "first");
        } else {
            signupForm.account = savedInstanceState.getString("account");
            findShownStep();
        }
        // This runs on both paths, so after recreation the platform fields, which are not put in
        // outState, are read again from the launching intent.
        parseIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the account is saved here; the nickname and avatar come back through parseIntent,
        // and the password is entered again in the last step.
        outState.putString("account", signupForm.account);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent replaces the platform fields and the form's nickname and avatar, but leaves
        // the current step and the account untouched.
        parseIntent(intent);
    }

    /**
     * These are used only by SignupTask; they stay null when the activity is opened through
     * start(LoginActivity), which sets no extras.
     */
    private String fromPlat;
    private String plat_uid;
    private String plat_accessToken;

    //intent extra 信息
    private void parseIntent(Intent intent) {
        // getStringExtra returns null for a missing key, so any of these fields can be null.
        fromPlat = intent.getStringExtra(PLAT);
        plat_uid = intent.getStringExtra(PLAT_UID);
        plat_accessToken = intent.getStringExtra(PLAT_ACCESSTOKEN);
        signupForm.nickName = intent.getStringExtra(PLAT_NICKNAME);
        signupForm.avatar = intent.getStringExtra(PLAT_AVATAR);
    }

    @Override
    public void onNext(final String mobileNo) {
        // doingTask is shared by all four callbacks, so while any request is running the others
        // are dropped silently rather than queued.
        if (doingTask == true) {
            return;
        }

        // The account is stored before the check, so getTephone returns this number even if the
        // check later fails.
        signupForm.account = mobileNo;
        doingTask = true;

        new LoaderAsyncTask(this) {
            // 0 means the code was sent, -1 means the number is already registered, and 1 means
            // sending failed. It shadows the Boolean parameter of onPostExecute, which is why that
            // method reads this.result.
            private int result = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                UserService userService = new UserService();
                boolean exist = userService.existAccount(mobileNo);
                // For a number that is already registered, no SMS is requested at all.
                if (exist) {
                    result = -1;
                    return false;
                }
                if (userService.smsCodeSendMock(1, mobileNo)) {
                    return true;
                } else {
                    result = 1;
                    return false;
                }
            }

            @Override
            public void onPostExecute(Boolean result) {
                try {
                    // For example, with an existing number, result is -1: the message is left in
                    // mToastStr, no step is pushed, and the finally block still clears doingTask.
                    if (this.result == -1) {
                        mToastStr = "此手机号码已经注册了";
                        return;
                    }
                    if (this.result == 1) {
                        mToastStr = "发送短信失败，稍后重试。";
                        return;
                    }
                    pushFragment(Signup2.newInstance(), "sms");
                } finally {
                    // The finally block runs on every path, including the early returns, so the
                    // flag cannot stay set after a failure.
                    super.onPostExecute(result);
                    doingTask = false;
                }
            }
        }.execute();
    }

    @Override
    public void onVerifySms(final String verifyCode) {
        if (doingTask == true) return;
        doingTask = true;
        new LoaderAsyncTask(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                UserService userService = new UserService();
                // Uses the account stored by onNext and the six characters joined by Signup2.
                return userService.verifySmsForReg(signupForm.account, verifyCode);
            }

            @Override
            public void onPostExecute(Boolean result) {
                try {
                    if (!result) {
                        mToastStr = "验证码不对";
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

    @Override
    public void onSmsRequest() {
        if (doingTask) return;
        doingTask = true;
        new LoaderAsyncTask(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The account is read when the task runs, so a resend goes to the number accepted
                // in step one.
                String mobile = signupForm.account;
                UserService userService = new UserService();
                return userService.smsCodeSendMock(1, mobile);
            }

            @Override
            public void onPostExecute(Boolean result) {
                try {
                    // A successful resend shows nothing; only a failure sets a message.
                    if (result) {
                        return;
                    }
                    mToastStr = "短信发送失败";
                } finally {
                    super.onPostExecute(result);
                    doingTask = false;
                }
            }
        }.execute();
    }


    @Override
    public String getTephone() {
        // Signup2 shows this number in its prompt text.
        return signupForm.account;
    }

    /**
     * Set before each request and cleared in that request's onPostExecute; both happen on the main
     * thread.
     */
    private boolean doingTask=false;

    @Override
    public void onSubmit(String nickName, String password, String avatar) {
        if (doingTask) {
            return;
        }
        doingTask = true;
        // The values from the last step overwrite the nickname and avatar taken from the intent;
        // avatar is null if no upload has finished.
        signupForm.nickName = nickName;
        signupForm.password = password;
        signupForm.avatar = avatar;
        SignupTask task = new SignupTask();
        task.execute(signupForm);
    }

    /**
     * This is a plain AsyncTask rather than a LoaderAsyncTask, so it reports failure with its own
     * Toast.
     */
    class SignupTask extends AsyncTask<SignupActivity.SignupForm,Void,User> {

        @Override
        protected User doInBackground(SignupActivity.SignupForm... params) {
            UserService userService = new UserService();
            SignupActivity.SignupForm form=params[0];
            User result=null;
            // For example, fromPlat "weixin" matches WEIXIN ignoring case and sends "40". A null
            // or unknown fromPlat matches no branch, because equalsIgnoreCase is called on the
            // constant, so no call is made and the result stays null.
            if(WEIBO.equalsIgnoreCase(fromPlat)){
                result = userService.regWithPlatform("22",plat_uid,null,plat_accessToken,form.password,form.nickName,form.account);
            }else if(WEIXIN.equalsIgnoreCase(fromPlat)){
                result = userService.regWithPlatform("40",plat_uid,null,plat_accessToken,form.password,form.nickName,form.account);
            }else if(QQ.equalsIgnoreCase(fromPlat)){
                result = userService.regWithPlatform("25",plat_uid,null,plat_accessToken,form.password,form.nickName,form.account);
            }
            return result;
        }

        @Override
        public void onPostExecute(User result){
            if(result!=null){
                Intent intent = new Intent(OpenPlatRegActivity.this,LoginActivity.class);
                // The account is handed to the login screen under the key "account".
                intent.putExtra("account",signupForm.account);
                startActivity(intent);
            }else{
                Toast.makeText(OpenPlatRegActivity.this,"注册失败",Toast.LENGTH_LONG).show();
            }
            // The flag is cleared on both outcomes, so a failed registration can be submitted
            // again.
            doingTask=false;
        }
    }
    @Override
    public SignupActivity.SignupForm getSignupForm() {
        return signupForm;
    }

    /**
     * This single instance is shared with Signup3 through getSignupForm. The field initializer
     * runs at construction, so it is non-null by the time onCreate writes to it.
     */
    private SignupActivity.SignupForm signupForm =new SignupActivity.SignupForm();

    private FragmentManager fragmentManager;

    /**
     * The Weibo and QQ variants take an Activity, while the Weixin variant accepts any Context.
     */
    public static void  startWeiboReg(Activity context,String uid,String token,String expire,String nickname,String avatar){
        start(context,WEIBO,uid,token,expire,nickname,avatar);
    }
    public static void  startQQReg(Activity context,String uid,String token,String expire,String nickname,String avatar){
        start(context,QQ,uid,token,expire,nickname,avatar);
    }
    public static void  startWeixinReg(Context context,String uid,String token,String expire,String nickname,String avatar){
        start(context,WEIXIN,uid,token,expire,nickname,avatar);
    }
    /**
     * Puts the extras under exactly the keys that parseIntent reads.
     */
    private static void start(Context context,String plat,String uid,String token,String expire,String nickname,String avatar){
        Intent intent = new Intent(context,OpenPlatRegActivity.class);
        intent.putExtra(PLAT,plat);
        intent.putExtra(PLAT_UID,uid);
        intent.putExtra(PLAT_ACCESSTOKEN,token);
        intent.putExtra(PLAT_NICKNAME,nickname);
        intent.putExtra(PLAT_AVATAR,avatar);
        context.startActivity(intent);
    }
    /**
     * Starts the activity with no extras, so fromPlat stays null and SignupTask sends no
     * registration request.
     */
    public static void start(LoginActivity context){
        context.startActivity(new Intent(context,OpenPlatRegActivity.class));
    }


    /**
     * Holds the fragment currently on top, which the next push hides.
     */
    private  Fragment previewFragment;
    private void pushFragment(Fragment fragment,String tag){
        FragmentTransaction transaction=fragmentManager.beginTransaction();
        // The first push has no previous fragment, so it adds no back-stack entry and Back from
        // step one leaves the activity. Later pushes hide the current step and record an entry
        // named by the tag, which findShownStep relies on.
        if(previewFragment!=null){
            transaction.hide(previewFragment);
            transaction.add(R.id.signu_step,fragment,tag);
            transaction.addToBackStack(tag);
        }else{
            transaction.add(R.id.signu_step, fragment, tag);
        }
        // Pushes come from onPostExecute, which can run after state is saved. Allowing state loss
        // avoids an exception there, but such a transaction may be lost on recreation.
        transaction.commitAllowingStateLoss();
        // Updated right away even though the commit runs asynchronously, so a quick second push
        // hides the right fragment.
        previewFragment=fragment;
        hideSoftkey();
    }

    @Override
    public void onBackPressed() {
        // super pops the top entry first, so findShownStep already sees the step now shown.
        super.onBackPressed();
        findShownStep();
    }

    private void findShownStep() {
        // The tag doubles as the back-stack name, which lets the fragment be found by that name.
        int count=fragmentManager.getBackStackEntryCount();
        if(count>0){
            // For example, after pushing "sms" and "submit" the count is 2 and the top name is
            // "submit"; one Back leaves a count of 1, so "sms" is found.
            previewFragment=fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(count-1).getName());
        }else{
            previewFragment=fragmentManager.findFragmentByTag("first");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow goes through onBackPressed, so previewFragment stays in step with
        // the back stack.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void hideSoftkey(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token is used because the focused field may belong to a fragment that
        // has just been hidden.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
}
