/*
 * Collects a nickname, a password with its confirmation, and an optional avatar, and hands them to
 * the host's onSubmit. On attach it takes the shared SignupForm from the host to prefill the
 * nickname. Tapping the avatar opens ImgCropSelectAct, shows the picked bitmap, and uploads the
 * file in the background. After a successful upload the returned path becomes the avatar sent on
 * submit. If the user submits before the upload finishes, or after it fails, the avatar is null.
 */
package com.quatanix.user;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.common.ImgCropSelectAct;
import com.quatanix.model.DataUp;
import com.quatanix.rmi.UserService;
import com.widget.LoaderAsyncTask;

public class Signup3 extends Fragment implements View.OnClickListener {
    /**
     * Taken from the host in regListenter; it is null before the fragment is attached.
     */
    SignupActivity.SignupForm form;
    public Signup3(){

    }
    private OnFragmentInteractionListener mListener;
    public static Signup3 newInstance() {
        Signup3 fragment = new Signup3();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private EditText passwordText;
    private EditText rePasswordText;

    private EditText nickText;

    /**
     * Set only after a successful upload, from the returned path; it stays null until then.
     */
    private String avatar;

    private ImageView avatarView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_signup3, container, false);
        View overView=view.findViewById(R.id.over_step);
        overView.setOnClickListener(this);

        nickText=(EditText)view.findViewById(R.id.nickname);
        // Covers the usual order, where attach runs before the view exists; regListenter covers
        // the case where the view already exists.
        if(form!=null) nickText.setText(form.nickName);
        passwordText=(EditText)view.findViewById(R.id.password);
        rePasswordText=(EditText)view.findViewById(R.id.repassword);
        rePasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any ACTION_DOWN key event on the confirmation field submits, not just the done
                // action.
                if(actionId==EditorInfo.IME_ACTION_DONE||(event!=null&&event.getAction()==KeyEvent.ACTION_DOWN)){
                    submit();
                    return true;
                }
                return false;
            }
        });

        avatarView=((ImageView)view.findViewById(R.id.user_avatar));
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImgCropSelectAct.imgSelect(getActivity(),80,80,new ImgCropSelectAct.ImgSelectCallback() {
                    @Override
                    public void onSelect(Bitmap bitmap,String path) {
                        // The picked bitmap is shown at once, before the upload result arrives.
                        avatarView.setImageDrawable(new BitmapDrawable(getResources(),bitmap));
                        new UploadImgTask(getActivity(),bitmap,path).execute();
                    }
                });
            }
        });

        return view;
    }

    public void onButtonPressed(String nickname,String password,String src) {
        if (mListener != null) {
            mListener.onSubmit(nickname,password,src);
        }
    }

    private void regListenter(Activity activity){
        activity.setTitle("填写基本信息");
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Copying the nickname here also covers a host that prefilled the form from the platform
        // login.
        form=mListener.getSignupForm();
        if(form!=null&&nickText!=null)
            nickText.setText(form.nickName);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        regListenter(activity);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity=(Activity)context;
        regListenter(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        submit();
    }

    private void submit(){
        String nickname=nickText.getText().toString();
        // The checks run in order and stop at the first failure. For example, a password "abc"
        // with confirmation "abd" puts the error on the confirmation field and sends nothing.
        if(nickname.length()==0){
            nickText.setError("昵称不能为空");
            return;
        }
        String password=passwordText.getText().toString();
        if(password.length()==0){
            passwordText.setError("密码不能为空");
            return;
        }
        String repassword=rePasswordText.getText().toString();
        if(!password.equals(repassword)){
            rePasswordText.setError("两次密码不一致");
            return;
        }
        // avatar is null unless an upload has completed before this tap.
        onButtonPressed(nickname,password,avatar);
    }

    class UploadImgTask extends LoaderAsyncTask{

        private Bitmap bitmap;
        private String imagePath;

        private DataUp dataUp;

        public UploadImgTask(Context context,Bitmap bitmap,String imgPath) {
            super(context);
            this.bitmap=bitmap;
            this.imagePath=imgPath;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            UserService userService=new UserService();
            // The upload sends the file at imagePath.
            DataUp res=userService.uploadImg("user",imagePath,null);
            if(res!=null){
                dataUp=res;
                return true;
            }else
                return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                if (result) {
                    // The preview is replaced with an image decoded from the uploaded file.
                    avatarView.setImageDrawable(BitmapDrawable.createFromPath(imagePath));
                    // dataUp is assigned only when doInBackground returns true, so it is set here.
                    avatar= dataUp.path;
                } else {
                    mToastStr = "图片上传失败";
                }
            } finally {
                // super runs even if the lines above throw, so the base class always completes its
                // post-execute step.
                super.onPostExecute(result);
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onSubmit(String nickName,String password,String avatar);

        SignupActivity.SignupForm getSignupForm();
    }
}
