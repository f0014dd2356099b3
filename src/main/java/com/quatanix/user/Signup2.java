/*
 * Collects a six-digit SMS code through six one-character fields and passes the joined string to
 * the host's onVerifySms. Focus tracking and a shared TextWatcher move the cursor forward after
 * each entry. Filling the sixth field, or pressing the done action, calls submit, which stops at
 * the first empty field. The host must implement the nested interface; it also supplies the phone
 * number shown in the prompt and handles resend requests.
 */
package com.quatanix.user;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanix.R;

import java.util.HashMap;
import java.util.Map;

public class Signup2 extends Fragment implements View.OnFocusChangeListener,TextWatcher, TextView.OnEditorActionListener {

    private OnFragmentInteractionListener mListener;

    /**
     * Filled in onCreateView so that position i here matches value i in numberMap, which
     * onFocusChange uses to set currentPos.
     */
    private EditText numbers[]=new EditText[6];

    /**
     * Index of the field that last gained focus; afterTextChanged advances from here.
     */
    private int currentPos=0;

    private Map<View,Integer> numberMap=new HashMap<>();

    private TextView s_msgView;

    public Signup2() {
    }

    /**
     * Creates a new instance of this fragment.
     */
    public static Signup2 newInstance() {
        Signup2 fragment = new Signup2();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private void setEditTextListener(){
        for(EditText number:numbers){
            number.addTextChangedListener(this);
            number.setOnEditorActionListener(this);
            number.setOnFocusChangeListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_signup2, container, false);
        EditText num1=(EditText)view.findViewById(R.id.phone_1);
        s_msgView=(TextView)view.findViewById(R.id.send_msg);
        numbers[0]=num1;
        numberMap.put(num1,0);
        EditText num2=(EditText)view.findViewById(R.id.phone_2);
        numbers[1]=num2;
        numberMap.put(num2,1);
        EditText num3=(EditText)view.findViewById(R.id.phone_3);
        numbers[2]=num3;
        numberMap.put(num3,2);
        EditText num4=(EditText)view.findViewById(R.id.phone_4);
        numbers[3]=num4;
        numberMap.put(num4,3);
        EditText num5=(EditText)view.findViewById(R.id.phone_5);
        numbers[4]=num5;
        numberMap.put(num5,4);
        EditText num6=(EditText)view.findViewById(R.id.phone_6);
        numbers[5]=num6;
        numberMap.put(num6,5);

        // The shared watcher is added first, so for the sixth field the focus step runs before the
        // extra watcher below calls submit.
        setEditTextListener();
        num6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text in the sixth field triggers submit; if an earlier field is still empty,
                // submit moves focus back to it instead.
                if(s.length()>0){
                    submit();
                }
            }
        });
        view.findViewById(R.id.resend_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendSms();
            }
        });
        return view;
    }

    public void onButtonPressed(String verifyCode) {
        if (mListener != null) {
            mListener.onVerifySms(verifyCode);
        }
    }

    /**
     * Both onAttach overloads come here; a host without the interface makes attaching throw.
     */
    private void regListenter(Activity activity){
        activity.setTitle("短信验证");
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        regListenter(activity);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the Context is an Activity.
        Activity activity=(Activity)context;
        regListenter(activity);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onVerifySms(String verifyCode);
        void onSmsRequest();
        String getTephone();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Deleting text so that a field becomes empty does not move focus.
        if(s==null|| s.length()<1) return;
        EditText mEditText=numbers[5];
        // Focus moves from currentPos rather than from the field that changed. For example, typing
        // in the field at index 2 moves focus to index 3, while at index 5 focus stays on the last
        // field.
        if(currentPos<5) mEditText=numbers[currentPos + 1];
        mEditText.requestFocus();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Submits on the done action or on a key event reporting KEYCODE_UNKNOWN; any other action
        // is left to the default handling.
        if(actionId == EditorInfo.IME_ACTION_DONE ||(event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_UNKNOWN)){
            submit();
            return true;
        }
        return false;
    }

    private void submit(){
        for(EditText number:numbers){
            // Only the first empty field is marked and focused; later empty fields are found on
            // the next attempt.
            if(number.getText().length()==0){
                number.setError("不能为空");
                number.requestFocus();
                return;
            }
        }
        onButtonPressed(getVerifyCode());
    }

    private String getVerifyCode(){
        // Joins each field's full text in order, so fields holding 1 to 6 give "123456".
        StringBuffer stringBuffer=new StringBuffer();
        for(EditText number:numbers){
            stringBuffer.append(number.getText());
        }
        return stringBuffer.toString();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus changes on views that are not in the map are ignored.
        if(hasFocus&&numberMap.containsKey(v)){
            currentPos=numberMap.get(v);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onAttach has already set mListener and onCreateView has built the fields, so both are
        // usable here. The number is the account stored by the host in onNext.
        numbers[0].requestFocus();
        String telphone=mListener.getTephone();
        s_msgView.setText("我们已给手机号码+86 "+telphone+"发送了一个六位数验证码。");
    }

    private void resendSms(){
        // The host ignores this while any other request is running.
        if(mListener!=null) mListener.onSmsRequest();
    }

}
